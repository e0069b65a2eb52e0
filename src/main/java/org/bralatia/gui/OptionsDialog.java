/*
 * Shows a modal dialog for editing a shared set of string preferences, laid out over seven tabs,
 * and writes them to a properties file when Ok is pressed. The constructor keeps the caller's
 * Properties object and calls buildGui. Each tab builder creates its fields, fills them from the
 * stored values and assigns them to the instance fields. The Ok listener later reads those same
 * fields back, so every tab must be built before Ok can be clicked. The CA tab can also start a
 * download straight from its URL field, apart from the Ok/Cancel flow.
 */
package org.bralatia.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.bralatia.util.AuthorityManager;

/**
 * Dialog to change and save to file the preferences
 */
public class OptionsDialog extends JDialog {
    /**
     * Holds the caller's own object, not a copy, so values set by the Ok handler change the
     * caller's preferences even if writing the file fails.
     */
    Properties properties;

    /**
     * Control what to do while opening corresponding CRL
     */
    JRadioButton crl_ignore = null;
    /**
     * Each radio button stands for one value of the CRL key: crl_ignore is "2", crl_check_file is
     * "1" and crl_download_always is "0".
     */
    JRadioButton crl_download_always = null;
    JRadioButton crl_check_file = null;
    /**
     * Read both by the Ok handler, to save CA_URL, and by the CA tab's Download button, which uses
     * the text as typed even if it was never saved.
     */
    JTextField ca_url = null;
    JTextField tss_url = null;

    /**
     * Settings for identity driver:
     */
    JTextField identity_driver = null;
    /**
     * Settings for cryptoki
     */
    JTextField crypt_driver = null;
    /**
     * Stored under USER_PIN; its label on the tab is "PIN AUTH".
     */
    JTextField user_pin = null;
    JTextField pin_sign = null;
    JTextField key_label = null;
    /**
     * Settings for APDU driver
     */
    JTextField driver = null;
    /*
     * Settings for P12
     */
    JTextField file = null;
    JTextField password = null;
    /*
     * Settings for APDU identity driver
     */
    JTextField cert = null;
    /**
     * These four fields map to ID_SEO, ID_BSO, PIN and ID_PIN in that order, so bso_pin is the one
     * shown as "ID PIN" and saved under ID_PIN.
     */
    JTextField seo = null;
    JTextField bso = null;
    JTextField pin = null;
    JTextField bso_pin = null;

    /**
     * @param f
     *            Frame which owns this dialog
     * @param p
     *            Properties to display in dialog
     */
    public OptionsDialog(Frame f, Properties p) throws HeadlessException {
        super(f);
        this.setResizable(false);
        this.setModal(true);
        // Must be assigned before buildGui, because every tab builder reads its initial values
        // through getProperty.
        properties = p;
        buildGui();
        // The dialog opens 20 pixels right of and below the owner's top-left corner. For an owner
        // at (100, 50), that is (120, 70) with a fixed size of 320 by 270.
        int xf = ((int) this.getOwner().getBounds().getX());
        int yf = ((int) this.getOwner().getBounds().getY());
        setBounds(xf + 20, yf + 20, 320, 270);
    }

    /**
     * Build GUI with tabbed panel and action buttons
     */
    void buildGui() {
        Container cp = this.getContentPane();
        getContentPane().setLayout(new BorderLayout());
        JTabbedPane tabs = new JTabbedPane();
        // The tab order only sets what the user sees. The build calls are what create the text
        // fields and radio buttons that the Ok handler later dereferences.
        tabs.addTab("Identity", buildIdentityPanel());
        tabs.addTab("SC cryptoki", buildCryptokiPanel());
        tabs.addTab("SC apdu", buildApduPanel());
        tabs.addTab("P12 file", buildP12Panel());
        tabs.addTab("Timestamp", buildTSPanel());
        tabs.addTab("CA", buildCAPanel());
        tabs.addTab("CRL", buildCRLPanel());
        cp.add(tabs, BorderLayout.CENTER);
        cp.add(buildCmdPanel(), BorderLayout.SOUTH);
    }

    /**
     * Ok / Cancel buttons panel
     */
    JPanel buildCmdPanel() {
        JPanel cp = new JPanel();
        JButton ok = new JButton("Ok");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // Each check compares the field text with the stored value, where a missing key
                // counts as "". Only keys that differ are written. For example, an absent TSS_URL
                // with an empty field stays absent, but typing any text adds it.
                boolean changed = false;
                if (!getProperty("TSS_URL").equals(tss_url.getText())) {
                    properties.setProperty("TSS_URL", tss_url.getText());
                    changed = true;
                }
                if (!getProperty("CA_URL").equals(ca_url.getText())) {
                    properties.setProperty("CA_URL", ca_url.getText());
                    changed = true;
                }
                // The three checks are exclusive because the ButtonGroup allows at most one
                // selected button. If none is selected, which happens when the stored CRL value
                // was missing or not 0, 1 or 2, the key is left as it was.
                if (crl_ignore.isSelected()
                        && !getProperty("CRL").equals("2")) {
                    properties.setProperty("CRL", "2");
                    changed = true;
                }
                if (crl_check_file.isSelected()
                        && !getProperty("CRL").equals("1")) {
                    properties.setProperty("CRL", "1");
                    changed = true;
                }
                if (crl_download_always.isSelected()
                        && !getProperty("CRL").equals("0")) {
                    properties.setProperty("CRL", "0");
                    changed = true;
                }

                if (!getProperty("IDENTITY_DRIVER").equals(
                        identity_driver.getText())) {
                    properties.setProperty("IDENTITY_DRIVER",
                            identity_driver.getText());
                    changed = true;
                }

                if (!getProperty("CRYPTOKI_DRIVER").equals(
                        crypt_driver.getText())) {
                    properties.setProperty("CRYPTOKI_DRIVER",
                            crypt_driver.getText());
                    changed = true;
                }
                
                if (!getProperty("KEY_LABEL").equals(
                        key_label.getText())) {
                    properties.setProperty("KEY_LABEL",
                            key_label.getText());
                    changed = true;
                }

                if (!getProperty("USER_PIN").equals(
                        user_pin.getText())) {
                    properties.setProperty("USER_PIN",
                            user_pin.getText());
                    changed = true;
                }
                
                if (!getProperty("PIN_SIGN").equals(
                        pin_sign.getText())) {
                    properties.setProperty("PIN_SIGN",
                            pin_sign.getText());
                    changed = true;
                }

                if (!getProperty("P12_FILE").equals(file.getText())) {
                    properties.setProperty("P12_FILE", file.getText());
                    changed = true;
                }
                if (!getProperty("APDU_DRIVER").equals(driver.getText())) {
                    properties.setProperty("APDU_DRIVER", driver.getText());
                    changed = true;
                }
                if (!getProperty("PASSWORD").equals(password.getText())) {
                    properties.setProperty("PASSWORD", password.getText());
                    changed = true;
                }
                if (!getProperty("ID_CERTIFICATE").equals(cert.getText())) {
                    properties.setProperty("ID_CERTIFICATE", cert.getText());
                    changed = true;
                }
                if (!getProperty("ID_BSO").equals(bso.getText())) {
                    properties.setProperty("ID_BSO", bso.getText());
                    changed = true;
                }
                if (!getProperty("ID_SEO").equals(seo.getText())) {
                    properties.setProperty("ID_SEO", seo.getText());
                    changed = true;
                }
                if (!getProperty("ID_PIN").equals(bso_pin.getText())) {
                    properties.setProperty("ID_PIN", bso_pin.getText());
                    changed = true;
                }
                if (!getProperty("PIN").equals(pin.getText())) {
                    properties.setProperty("PIN", pin.getText());
                    changed = true;
                }
                // The file is rewritten only when at least one key changed, so pressing Ok with
                // nothing edited leaves it untouched.
                if (changed) {
                    try {
                        // The file name is relative, so it lands in the process working directory.
                        FileOutputStream out = new FileOutputStream("browser.properties");
                        // Writes every key in the Properties object, including keys this dialog
                        // never shows, with an empty comment line as the header.
                        properties.store(out, "");
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure, the in-memory values have already been updated; only the
                        // file copy is missing.
                        JOptionPane.showMessageDialog(OptionsDialog.this,
                                "Settings not saved: " + e.getMessage(), "Error",
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
                // Runs whether or not saving succeeded, so the dialog always closes on Ok after
                // any error message has been dismissed.
                dispose();
            }
        });
        cp.add(ok);
        JButton cancel = new JButton("Cancel");
        cancel.setBounds(110, 150, 80, 30);
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // Closes without reading any field, so edits made in any tab are dropped and the
                // Properties object stays unchanged.
                dispose();
            }
        });
        cp.add(cancel);
        return cp;
    }

    /**
     * Panel to select identity driver: SC cryptoki or APDU or P12
     */
    JPanel buildIdentityPanel() {
        JPanel p = new JPanel();
        // With a null layout, every child needs explicit bounds. The tabs share one grid: labels
        // at x=10, 80 wide, and fields at x=90, 180 wide, with rows 20 high.
        p.setLayout(null);
        int y = 10;
        JLabel ldr = new JLabel("Id Driver:");
        ldr.setBounds(10, y, 80, 20);
        p.add(ldr);
        identity_driver = new JTextField();
        // getProperty never returns null, so setText always gets a string and an absent key shows
        // as an empty field.
        identity_driver.setText(getProperty("IDENTITY_DRIVER"));
        identity_driver.setBounds(90, y, 180, 20);
        p.add(identity_driver);
        return p;
    }

    /**
     * panel to change smart card cryptoki settings
     */
    JPanel buildCryptokiPanel() {
        JPanel p = new JPanel();
        p.setLayout(null);
        int y = 10;
        JLabel ldr = new JLabel("Library:");
        ldr.setBounds(10, y, 80, 20);
        p.add(ldr);
        crypt_driver = new JTextField();
        crypt_driver.setText(getProperty("CRYPTOKI_DRIVER"));
        crypt_driver.setBounds(90, y, 180, 20);
        p.add(crypt_driver);
        // Each new row moves down 24 pixels, a 20 pixel row plus a 4 pixel gap, giving rows at
        // y=10, 34, 58 and 82 on this tab.
        y += 24;
        JLabel lc = new JLabel("Key label:");
        lc.setBounds(10, y, 80, 20);
        p.add(lc);
        key_label = new JTextField();
        key_label.setText(getProperty("KEY_LABEL"));
        key_label.setBounds(90, y, 180, 20);
        p.add(key_label);
        
        y += 24;
        JLabel lp = new JLabel("PIN AUTH:");
        lp.setBounds(10, y, 80, 20);
        p.add(lp);
        user_pin = new JTextField();
        user_pin.setText(getProperty("USER_PIN"));
        user_pin.setBounds(90, y, 180, 20);
        p.add(user_pin);

        y += 24;
        JLabel lps = new JLabel("PIN SIGN:");
        lps.setBounds(10, y, 80, 20);
        p.add(lps);
        pin_sign = new JTextField();
        pin_sign.setText(getProperty("PIN_SIGN"));
        pin_sign.setBounds(90, y, 180, 20);
        p.add(pin_sign);
        return p;
    }

    /**
     * panel to change apdu settings
     */
    JPanel buildApduPanel() {
        JPanel p = new JPanel();
        p.setLayout(null);
        // Starts at 4 instead of 10 because this tab holds six rows. With 24 pixel steps they sit
        // at y=4, 28, 52, 76, 100 and 124.
        int y = 4;
        JLabel ldr = new JLabel("Driver:");
        ldr.setBounds(10, y, 80, 20);
        p.add(ldr);
        driver = new JTextField();
        driver.setText(getProperty("APDU_DRIVER"));
        driver.setBounds(90, y, 180, 20);
        p.add(driver);
        y += 24;

        JLabel lc = new JLabel("ID certificate:");
        lc.setBounds(10, y, 80, 20);
        p.add(lc);
        cert = new JTextField();
        cert.setText(getProperty("ID_CERTIFICATE"));
        cert.setBounds(90, y, 180, 20);
        p.add(cert);
        y += 24;

        JLabel ls = new JLabel("ID SEO:");
        ls.setBounds(10, y, 80, 20);
        p.add(ls);
        seo = new JTextField();
        seo.setText(getProperty("ID_SEO"));
        seo.setBounds(90, y, 180, 20);
        p.add(seo);

        y += 24;
        JLabel lb = new JLabel("ID BSO:");
        lb.setBounds(10, y, 80, 20);
        p.add(lb);
        bso = new JTextField();
        bso.setText(getProperty("ID_BSO"));
        bso.setBounds(90, y, 180, 20);
        p.add(bso);

        y += 24;
        JLabel li = new JLabel("ID PIN:");
        li.setBounds(10, y, 80, 20);
        p.add(li);
        bso_pin = new JTextField();
        // Filled from ID_PIN, matching the key the Ok handler saves this field under. The pin
        // field below uses the separate PIN key.
        bso_pin.setText(getProperty("ID_PIN"));
        bso_pin.setBounds(90, y, 180, 20);
        p.add(bso_pin);

        y += 24;
        JLabel lp = new JLabel("PIN:");
        lp.setBounds(10, y, 80, 20);
        p.add(lp);
        pin = new JTextField();
        pin.setText(getProperty("PIN"));
        pin.setBounds(90, y, 180, 20);
        p.add(pin);
        return p;
    }

    /**
     * panel to change p12 preferences
     */
    JPanel buildP12Panel() {
        JPanel p = new JPanel();
        p.setLayout(null);

        int y = 10;
        JLabel lf = new JLabel("P12 file:");
        lf.setBounds(10, y, 80, 20);
        p.add(lf);
        file = new JTextField();
        file.setText(getProperty("P12_FILE"));
        file.setBounds(90, y, 180, 20);
        p.add(file);

        y += 24;
        JLabel lp = new JLabel("password:");
        lp.setBounds(10, y, 80, 20);
        p.add(lp);
        password = new JTextField();
        password.setText(getProperty("PASSWORD"));
        password.setBounds(90, y, 180, 20);
        p.add(password);

        return p;
    }

    /**
     * panel to modify the TSS server url
     */
    JPanel buildTSPanel() {
        JPanel p = new JPanel();
        p.setLayout(null);
        int y = 10;
        JLabel ldr = new JLabel("TSS URL:");
        ldr.setBounds(10, y, 80, 20);
        p.add(ldr);
        tss_url = new JTextField();
        tss_url.setText(getProperty("TSS_URL"));
        tss_url.setBounds(90, y, 180, 20);
        p.add(tss_url);
        return p;
    }

    /**
     * panel to change and update the CA url
     */
    JPanel buildCAPanel() {
        JPanel p = new JPanel();
        p.setLayout(null);
        int y = 10;
        JLabel ldr = new JLabel("CA URL:");
        ldr.setBounds(10, y, 80, 20);
        p.add(ldr);
        ca_url = new JTextField();
        ca_url.setText(getProperty("CA_URL"));
        // This field is 190 wide, 10 more than the other tabs' fields.
        ca_url.setBounds(90, y, 190, 20);
        p.add(ca_url);

        // Leaves a 30 pixel step instead of 24, so the button sits at y=40 below the URL field.
        y += 30;
        JButton download = new JButton("Download");
        download.setBounds(90, y, 120, 20);
        download.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                String url = ca_url.getText();
                // An empty field makes the click do nothing, with no message shown.
                if (url != null && !url.equals("")) {
                    AuthorityManager am = new AuthorityManager(url);
                    // Called directly inside the event handler, so the dialog does not respond
                    // until processCA returns. The boolean result decides which message is shown.
                    boolean success = am.processCA();
                    if (success) {
                        JOptionPane.showMessageDialog(OptionsDialog.this,
                                "Download completed");
                    } else {
                        JOptionPane.showMessageDialog(OptionsDialog.this,
                                "Download error", "Error",
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
        p.add(download);
        return p;
    }

    /**
     * panel to change how to manage the CRLs
     */
    JPanel buildCRLPanel() {
        JPanel p = new JPanel();
        p.setLayout(null);

        int y = 10;
        crl_ignore = new JRadioButton("Ignore CRL");
        crl_ignore.setBounds(10, y, 150, 20);
        // Each button is selected only if CRL holds its value. With the key missing, getProperty
        // gives "", so all three stay unselected until the user picks one.
        crl_ignore.setSelected(getProperty("CRL").equals("2"));
        p.add(crl_ignore);

        y += 24;
        crl_download_always = new JRadioButton("Download CRL");
        crl_download_always.setBounds(10, y, 150, 20);
        crl_download_always.setSelected(getProperty("CRL").equals("0"));
        p.add(crl_download_always);

        y += 24;
        crl_check_file = new JRadioButton("Check CRL from file");
        crl_check_file.setBounds(10, y, 150, 20);
        crl_check_file.setSelected(getProperty("CRL").equals("1"));
        p.add(crl_check_file);

        // Grouping makes picking one button clear the others, which the Ok handler relies on to
        // write a single CRL value.
        ButtonGroup bg = new ButtonGroup();
        bg.add(crl_ignore);
        bg.add(crl_download_always);
        bg.add(crl_check_file);

        return p;
    }

    /**
     * Possible Properties:
     * IDENTITY_DRIVER - APDU_DRIVER - ID_CERTIFICATE - ID_BSO - ID_SEO -
     * ID_PIN - PIN - KEY_LABEL - CRYPTOKI_DRIVER - PIN_SIGN - USER_PIN -
     * TSS_URL - P12_FILE - PASSWORD - CA_URL - CRL
     */
    String getProperty(String key) {
        // Turning a missing key into "" lets callers call equals on the result and pass it to
        // setText without null checks.
        String p = properties.getProperty(key);
        if (p == null)
            p = "";
        return p;
    }
}
