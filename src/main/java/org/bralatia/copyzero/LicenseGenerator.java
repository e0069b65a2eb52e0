/*
 * Runs a Swing dialog that fills in a licence text: each fixed paragraph comes from
 * licensegenerator.properties, while the user supplies a name, titles, years, a date, a SHA-1
 * fingerprint of a chosen file and sixteen option checkboxes. The dialog switches between an
 * editable form and a read-only preview by flipping isForm and rebuilding the whole scrolled
 * panel, so each builder method reads isForm and, in preview, the values snapshot taken by
 * readVariable. Preview must come before Save, because savePanel writes plain text from that
 * snapshot. Back restores the form fields from the snapshot through setData after the rebuild.
 */
package org.bralatia.copyzero;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bralatia.util.ApduData;

/**
 * One instance is both the window and the listener for the five bottom buttons; actionPerformed
 * tells them apart by comparing the event source with each button field.
 */
public class LicenseGenerator extends JDialog implements ActionListener {
    /**
     * Start folder for both the digest chooser and the save chooser; it is applied only when not
     * null, and it is set from outside through setCurrentDir.
     */
    File currentDir = null;
    /**
     * True while the dialog shows editable fields, false in preview. buildMainPanel and its helper
     * panels use it to choose between text fields and read-only labels, so it must be set before
     * rebuildPanel is called.
     */
    boolean isForm = true;

    /**
     * Holds the hex fingerprint of the chosen file and is not editable. buildMainPanel clears it
     * on every form-mode build, which is why Back calls setData after rebuilding.
     */
    private JTextField jtf_DIGEST = new JTextField(30);
    /**
     * Each form-mode build replaces this with a new button carrying a new listener, so the button
     * on screen is always the latest one created.
     */
    private JButton jb_DIGEST = null;

    private JTextField jtf_UNDERSIGNED = new JTextField(10);
    private JTextField jtf_COPYRIGHT_WORK_TITLE = new JTextField(10);
    private JTextField jtf_COPYRIGHT_CREATION_YEAR = new JTextField(10);
    private JTextField jtf_COPYRIGHT_AUTHOR = new JTextField(10);

    private JTextField jtf_COPYRIGHT_ORGINAL_TITLE = new JTextField(10);
    private JTextField jtf_COPYRIGHT_ORGINAL_CREATION_YEAR = new JTextField(10);
    private JTextField jtf_COPYRIGHT_ORGINAL_AUTHOR = new JTextField(10);

    private JTextField jtf_DATE_TEXT = new JTextField(10);

    /**
     * The bottom-bar buttons are added once in the constructor and survive every rebuild, because
     * rebuildPanel only swaps the centre component.
     */
    JButton preview = new JButton("Anteprima");
    JButton save = new JButton("Salva");
    JButton reload = new JButton("Ricarica");
    JButton exit = new JButton("Esci");
    JButton back = new JButton("Indietro");

    /**
     * The scroll pane currently in the CENTER slot; rebuildPanel needs this reference to remove
     * the old pane before adding the new one.
     */
    Component mainPanel = null;

    /**
     * Snapshot filled by readVariable. Text fields are stored as the String read at that moment,
     * but checkboxes are stored as the JCheckBox objects themselves, so those entries keep
     * following later clicks and the clearing done by clean.
     */
    Hashtable values = new Hashtable();

    /**
     * Text source for every caption and for the saved file. When loading fails it stays empty, so
     * each getProperty returns null.
     */
    private Properties properties;

    /**
     * The same sixteen checkbox instances are re-added to every new panel, so their selection
     * carries across switches between form and preview.
     */
    private JCheckBox ckb_RIGHTS_REPRODUCTION = new JCheckBox();
    private JCheckBox ckb_RIGHTS_DISTRIBUTION = new JCheckBox();
    private JCheckBox ckb_RIGHTS_PUBBLICATION = new JCheckBox();
    private JCheckBox ckb_RIGHTS_EXECUTION = new JCheckBox();
    private JCheckBox ckb_RIGHTS_MODIFICATION = new JCheckBox();
    private JCheckBox ckb_RIGHTS_ELABORATION = new JCheckBox();
    private JCheckBox ckb_RIGHTS_TRANSCRIPTION = new JCheckBox();
    private JCheckBox ckb_RIGHTS_DIRECT_PROFIT_USAGE = new JCheckBox();
    private JCheckBox ckb_RIGHTS_TRANSLATION = new JCheckBox();
    private JCheckBox ckb_RIGHTS_UNDIRECT_PROFIT_USAGE = new JCheckBox();
    private JCheckBox ckb_RIGHTS_COMMUNICATION = new JCheckBox();
    private JCheckBox ckb_RIGHTS_COLLECTION = new JCheckBox();
    private JCheckBox ckb_RIGHTS_HIRING = new JCheckBox();
    private JCheckBox ckb_RIGHTS_LENDING = new JCheckBox();
    private JCheckBox ckb_DERIVED_WORKS = new JCheckBox();
    private JCheckBox ckb_PROTECTION_TECHNOLOGIES = new JCheckBox();

    /**
     * The file last fingerprinted through the Scegli button; clean resets it to null. The saved
     * text uses the hex string held in jtf_DIGEST, not this file.
     */
    protected File file_DIGEST = null;

    /**
     * loadProperties must run before buildMainPanel, because every caption is looked up in
     * properties while the panel is built. enableButtons(true) also makes the checkboxes
     * transparent so they show the panel's green background. Back and Save start disabled, which
     * leaves Preview as the way to take a snapshot first.
     */
    public LicenseGenerator(Frame owner) {
        super(owner);
        // Fixed starting size; the scroll pane built by buildMainPanel absorbs the much taller
        // form.
        setSize(700, 700);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        loadProperties();

        mainPanel = buildMainPanel();
        enableButtons(true);
        Container cont = this.getContentPane();
        cont.setLayout(new BorderLayout());
        // The CENTER slot is the one rebuildPanel later replaces, while the bottom bar added to
        // SOUTH stays in place.
        cont.add(mainPanel, BorderLayout.CENTER);
        JPanel bottom = new JPanel();

        bottom.add(preview);
        preview.addActionListener(this);
        bottom.add(back);
        back.addActionListener(this);
        bottom.add(save);
        save.addActionListener(this);
        bottom.add(reload);
        reload.addActionListener(this);
        bottom.add(exit);
        exit.addActionListener(this);
        back.setEnabled(false);
        save.setEnabled(false);
        cont.add(bottom, BorderLayout.SOUTH);
    }

    /**
     * Reads licensegenerator.properties from the process working directory. Any failure, such as a
     * missing file, is only printed. properties is then an empty set, most captions come out
     * blank, and savePanel writes the word null for each missing key, because StringBuffer.append
     * turns a null String into that text.
     */
    private void loadProperties() {
        properties = new Properties();
        try {
            FileInputStream in = new FileInputStream(new File("licensegenerator.properties"));
            properties.load(in);
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the full licence page as one FormLayout grid inside a scroll pane. The columns are a
     * 4dlu margin, a pref column for checkboxes, a 4dlu gap and a text column at least 220dlu
     * wide; cc.xyw(2, row, 3) spans the last three. The row spec alternates a 4dlu gap with a
     * content row, so content sits on even rows and row advances by 2 each step.
     */
    private Component buildMainPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(new Color(228, 254, 216));
        String columnsSpec = "4dlu,pref,4dlu,MAX(220dlu;min)";
        // The row spec must hold at least as many rows as the highest index used. Tracing the
        // steps below, the date panel lands on row 122 in form mode and on row 120 in preview, and
        // FormLayout throws for a cell placed beyond its last row.
        String rowsSpec = "4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,top:pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu";
        panel.setLayout(new FormLayout(columnsSpec, rowsSpec));
        CellConstraints cc = new CellConstraints();
        //riga 0
        int row = 4;
        // The StringBuffer round trip turns a missing LICENCE_NAME into the text null, so unlike
        // the other captions this heading still shows something when the key is absent.
        panel.add(buildTitleLabel(new StringBuffer().append(
                properties.getProperty("LICENCE_NAME")).toString()),
                  cc.xyw(2, row, 3));
        row = row + 2;

        //riga 1
        JPanel jp_UNDERSIGNED = new JPanel();
        jp_UNDERSIGNED.setOpaque(false);
        jp_UNDERSIGNED.add(buildLabel(properties.getProperty("UNDERSIGNED")));

        if (isForm) {
            jp_UNDERSIGNED.add(jtf_UNDERSIGNED, cc.xy(4, row));
        }
        else {
            jp_UNDERSIGNED.add(buildLabel((String) values.get("UNDERSIGNED")));
        }
        // The undersigned row spans the three right-hand columns and holds its own two-column form
        // from getUndersignedPanel.
        panel.add(getUndersignedPanel(), cc.xyw(2, row, 3));
        row = row + 2;
        //riga 2
        panel.add(buildLabel(properties.getProperty("DIGEST")), cc.xyw(2, row, 3));
        row = row + 2;
        //riga 3
        if (isForm) {
            JPanel choPanel = new JPanel();
            choPanel.setOpaque(false);
            jtf_DIGEST.setText("");
            jtf_DIGEST.setEditable(false);
            choPanel.add(jtf_DIGEST);
            jb_DIGEST = new JButton("Scegli");
            jb_DIGEST.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {

                    // The chosen file is hashed synchronously on the event thread before the field
                    // updates. Cancelling changes nothing. On a hashing error codifyFile returns
                    // an empty string, and that empty string replaces the field text.
                    JFileChooser fc = new JFileChooser();
                    if (currentDir != null) {
                        fc.setCurrentDirectory(currentDir);
                    }
                    int returnVal = fc.showOpenDialog(new JFileChooser());
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        // file_DIGEST and the hex text are set together, but only the text is
                        // copied into the snapshot by readVariable.
                        file_DIGEST = fc.getSelectedFile();
                        jtf_DIGEST.setText(codifyFile(file_DIGEST));
                    }

                }
            });
            choPanel.add(jb_DIGEST);

            panel.add(choPanel, cc.xyw(2, row, 3));
            row = row + 2;
        }
        else {
            // Preview shows the stored hex string as a plain label on the row after the DIGEST
            // caption.
            panel.add(buildLabel((String) values.get("DIGEST")), cc.xyw(2, row, 3));
        }

        //riga 4
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DECLARE_TITLE")), cc.xyw(2, row, 3));
        //riga 5
        row = row + 2;
        panel.add(buildTitleLabel(properties.getProperty("DEFINITIONS_TITLE")),
                  cc.xyw(2, row, 3));
        //riga 6
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DEFINITIONS_COMUNICATION")),
                  cc.xyw(2, row, 3));
        //riga 7
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DEFINITIONS_DOCUMENT")), cc.xyw(2, row, 3));
        //riga 8
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DEFINITIONS_RELATED_RIGHTS")),
                  cc.xyw(2, row, 3));

        //riga 9
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DEFINITIONS_DISTRIBUTION")), cc.xyw(2, row, 3));
        //riga 10
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DEFINITIONS_ELABORATION")), cc.xyw(2, row, 3));
        //riga 11
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DEFINITIONS_LICENCING")), cc.xyw(2, row, 3));
        //riga 12
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DEFINITIONS_LICENSEE")), cc.xyw(2, row, 3));
        //riga 13
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DEFINITIONS_PROTECTION_TECHNOLOGIES")),
                  cc.xyw(2, row, 3));
        //riga 14
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DEFINITIONS_HIRING")), cc.xyw(2, row, 3));
        //riga 15
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DEFINITIONS_WORK")), cc.xyw(2, row, 3));
        //riga 16
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DEFINITIONS_DERIVED_WORK")), cc.xyw(2, row, 3));
        //riga 17
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DEFINITIONS_LOAN")), cc.xyw(2, row, 3));
        //riga 18
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DEFINITIONS_REPRODUCTION")),
                  cc.xyw(2, row, 3));
        //riga 19
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DEFINITIONS_TRANSLATION")), cc.xyw(2, row, 3));
        //riga 20
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DEFINITIONS_TRANSCRIPTION")),
                  cc.xyw(2, row, 3));
        //riga 21
        row = row + 2;
        // Section headings go through buildTitleLabel, and the body paragraphs under them go
        // through buildLabel across the full width.
        panel.add(buildTitleLabel(properties.getProperty("RIGHTS_TITLE")), cc.xyw(2, row, 3));
        //riga 22
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("RIGHTS_SUMMARY")), cc.xyw(2, row, 3));

        //riga 23
        row = row + 2;
        // Each option row puts its checkbox in column 2 and the description in column 4, so long
        // texts take only the wide column and the boxes line up on the left.
        panel.add(ckb_RIGHTS_REPRODUCTION, cc.xy(2, row));
        panel.add(buildLabel(properties.getProperty("RIGHTS_REPRODUCTION")),
                  cc.xy(4, row));
        //riga 24
        row = row + 2;
        panel.add(ckb_RIGHTS_DISTRIBUTION, cc.xy(2, row));
        panel.add(buildLabel(properties.getProperty("RIGHTS_DISTRIBUTION")),
                  cc.xy(4, row));
        //riga 25
        row = row + 2;
        panel.add(ckb_RIGHTS_PUBBLICATION, cc.xy(2, row));
        panel.add(buildLabel(properties.getProperty("RIGHTS_PUBBLICATION")),
                  cc.xy(4, row));
        //riga 26
        row = row + 2;
        panel.add(ckb_RIGHTS_COLLECTION, cc.xy(2, row));
        panel.add(buildLabel(properties.getProperty("RIGHTS_COLLECTION")), cc.xy(4, row));
        //riga 27
        row = row + 2;
        panel.add(ckb_RIGHTS_COMMUNICATION, cc.xy(2, row));
        panel.add(buildLabel(properties.getProperty("RIGHTS_COMMUNICATION")),
                  cc.xy(4, row));
        //riga 28
        row = row + 2;
        panel.add(ckb_RIGHTS_EXECUTION, cc.xy(2, row));
        panel.add(buildLabel(properties.getProperty("RIGHTS_EXECUTION")), cc.xy(4, row));
        //riga 29
        row = row + 2;
        panel.add(ckb_RIGHTS_HIRING, cc.xy(2, row));
        panel.add(buildLabel(properties.getProperty("RIGHTS_HIRING")),
                  cc.xy(4, row));
        //riga 30
        row = row + 2;
        panel.add(ckb_RIGHTS_LENDING, cc.xy(2, row));
        panel.add(buildLabel(properties.getProperty("RIGHTS_LENDING")), cc.xy(4, row));
        //riga 31
        row = row + 2;
        panel.add(ckb_RIGHTS_DIRECT_PROFIT_USAGE, cc.xy(2, row));
        panel.add(buildLabel(properties.getProperty("RIGHTS_DIRECT_PROFIT_USAGE")),
                  cc.xy(4, row));
        //riga 32
        row = row + 2;
        panel.add(ckb_RIGHTS_UNDIRECT_PROFIT_USAGE, cc.xy(2, row));
        panel.add(buildLabel(properties.getProperty("RIGHTS_UNDIRECT_PROFIT_USAGE")),
                  cc.xy(4, row));
        //riga 33
        row = row + 2;
        panel.add(ckb_RIGHTS_TRANSCRIPTION, cc.xy(2, row));
        panel.add(buildLabel(properties.getProperty("RIGHTS_TRANSCRIPTION")),
                  cc.xy(4, row));
        //riga 34
        row = row + 2;
        panel.add(ckb_RIGHTS_TRANSLATION, cc.xy(2, row));
        panel.add(buildLabel(properties.getProperty("RIGHTS_TRANSLATION")), cc.xy(4, row));
        //riga 35
        row = row + 2;
        panel.add(ckb_RIGHTS_ELABORATION, cc.xy(2, row));
        panel.add(buildLabel(properties.getProperty("RIGHTS_ELABORATION")), cc.xy(4, row));
        //riga 36
        row = row + 2;
        panel.add(ckb_RIGHTS_MODIFICATION, cc.xy(2, row));
        panel.add(buildLabel(properties.getProperty("RIGHTS_MODIFICATION")), cc.xy(4, row));
        //riga 37
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("RIGHTS_OTHER")), cc.xyw(2, row, 3));
        //riga 38
        row = row + 2;
        panel.add(buildTitleLabel(properties.getProperty("RELATED_RIGHTS_TITLE")),
                  cc.xyw(2, row, 3));
        //riga 39
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("RELATED_RIGHTS")), cc.xyw(2, row, 3));
        //riga 40
        row = row + 2;
        panel.add(buildTitleLabel(properties.getProperty("DERIVED_WORKS_TITLE")),
                  cc.xyw(2, row, 3));
        //riga 41
        row = row + 2;
        panel.add(ckb_DERIVED_WORKS, cc.xy(2, row));
        // The DERIVED_WORKS checkbox sits only beside the first paragraph; the second and third
        // paragraphs follow in column 4 without a box, lined up under the first one's text.
        panel.add(buildLabel(properties.getProperty("DERIVED_WORKS_FIRST_PARAGRAPH")),
                  cc.xy(4, row));
        //riga 42
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DERIVED_WORKS_SECOND_PARAGRAPH")),
                  cc.xy(4, row));
        //riga 43
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DERIVED_WORKS_THIRD_PARAGRAPH")),
                  cc.xy(4, row));
        //riga 44
        row = row + 2;
        panel.add(buildTitleLabel(properties.getProperty("PROTECTION_TECHNOLOGIES_TITLE")),
                  cc.xyw(2, row, 3));
        //riga 45
        row = row + 2;
        panel.add(ckb_PROTECTION_TECHNOLOGIES, cc.xy(2, row));
        panel.add(buildLabel(properties.getProperty("PROTECTION_TECHNOLOGIES")),
                  cc.xy(4, row));
        //riga 46
        row = row + 2;
        panel.add(buildTitleLabel(properties.getProperty("INTERMEDIATION_INSTITUTIONS_TITLE")),
                  cc.xyw(2, row, 3));
        //riga 47
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("INTERMEDIATION_INSTITUTIONS")),
                  cc.xyw(2, row, 3));
        //riga 48
        row = row + 2;
        panel.add(buildTitleLabel(properties.getProperty("LICENSE_CANCELLATION_TITLE")),
                  cc.xyw(2, row, 3));
        //riga 49
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("LICENSE_CANCELLATION")), cc.xyw(2, row, 3));
        //riga 50
        row = row + 2;
        panel.add(buildTitleLabel(properties.getProperty("LIABILITY_LIMITS_TITLE")),
                  cc.xyw(2, row, 3));
        //riga 51
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("LIABILITY_LIMITS_FIRST_PARAGRAPH")),
                  cc.xyw(2, row, 3));
        //riga 52
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("LIABILITY_LIMITS_SECOND_PARAGRAPH")),
                  cc.xyw(2, row, 3));

        //riga 53
        row = row + 2;
        panel.add(buildTitleLabel(properties.getProperty("RELATED_LAWS_TITLE")), cc.xyw(2, row, 3));
        //riga 54
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("RELATED_LAWS")), cc.xyw(2, row, 3));
        //riga 55
        row = row + 2;
        panel.add(buildTitleLabel(properties.getProperty("COMPETENT_COURT_TITLE")),
                  cc.xyw(2, row, 3));
        //riga 56
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("COMPETENT_COURT")), cc.xyw(2, row, 3));

        //riga 57
        row = row + 2;
        panel.add(buildCopyrightPanel(), cc.xyw(2, row, 3));

        //riga 58
        row = row + 2;
        panel.add(getDatePanel(), cc.xyw(2, row, 3));

        // The scroll pane lets the long grid fit the dialog. rebuildPanel replaces this whole
        // scroll pane, so each switch between form and preview starts from a new pane.
        JScrollPane jsc = new JScrollPane(panel);
        return jsc;
    }

    /**
     * Two-row block: the DATE_TITLE heading on row 1, then on row 3 the DATE_TEXT caption beside
     * either the editable jtf_DATE_TEXT or, in preview, the stored date string. Row 2 and column 2
     * only add 4dlu of spacing.
     */
    private Component getDatePanel() {

        JPanel panel = new JPanel();
        panel.setOpaque(false);
        String columnsSpec = "pref,4dlu,pref:grow";
        String rowsSpec = "pref,4dlu,pref:grow";
        panel.setLayout(new FormLayout(columnsSpec, rowsSpec));
        CellConstraints cc = new CellConstraints();
        int row = 1;
        panel.add(buildTitleLabel(properties.getProperty("DATE_TITLE")), cc.xy(1, row));
        row = row + 2;
        panel.add(buildLabel(properties.getProperty("DATE_TEXT")), cc.xy(1, row));
        if (isForm) {
            panel.add(jtf_DATE_TEXT, cc.xy(3, row));
        }
        else {
            panel.add(buildLabel((String) values.get("DATE_TEXT")), cc.xy(3, row));
        }
        return panel;
    }

    /**
     * Returns count HTML non-breaking spaces for use inside label markup. For count 3 the result
     * is &nbsp;&nbsp;&nbsp;, and a count of zero or less gives an empty string.
     */
    private String getBlancks(int count) {
        StringBuffer blanks = new StringBuffer();
        for (int index = 0; index < count; index++) {
            blanks.append("&nbsp;");

        }
        return blanks.toString();
    }

    /**
     * Builds the undersigned row as a caption in column 1 and, in column 3, either the shared
     * jtf_UNDERSIGNED field or, in preview, a label holding the stored name. A missing stored
     * value makes buildLabel return an empty label rather than fail.
     */
    private Component getUndersignedPanel() {
        CellConstraints cc = new CellConstraints();
        JPanel jp_UNDERSIGNED = new JPanel();
        String columnsSpec = "pref,4dlu,pref:grow";
        String rowsSpec = "pref:grow";
        jp_UNDERSIGNED.setLayout(new FormLayout(columnsSpec, rowsSpec));
        jp_UNDERSIGNED.setOpaque(false);
        jp_UNDERSIGNED.add(buildLabel(properties.getProperty("UNDERSIGNED")), cc.xy(1, 1));
        if (isForm) {
            jp_UNDERSIGNED.add(jtf_UNDERSIGNED, cc.xy(3, 1));
        }
        else {
            jp_UNDERSIGNED.add(buildLabel((String) values.get("UNDERSIGNED")), cc.xy(3, 1));
        }
        return jp_UNDERSIGNED;
    }

    public JPanel buildCopyrightPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        String columnsSpec = "pref,4dlu,pref:grow";
        String rowsSpec = "4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow,4dlu,pref:grow";
        panel.setLayout(new FormLayout(columnsSpec, rowsSpec));

        CellConstraints cc = new CellConstraints();
        panel.add(buildTitleLabel(properties.getProperty("COPYRIGHT_TITLE")), cc.xy(1, 2));
        panel.add(buildLabel(properties.getProperty("COPYRIGHT_WORK_TITLE")), cc.xy(1, 4));

        if (isForm) {
            panel.add(jtf_COPYRIGHT_WORK_TITLE, cc.xy(3, 4));
        }
        else {
            panel.add(buildLabel((String) values.get("COPYRIGHT_WORK_TITLE")), cc.xy(3, 4));
        }

        panel.add(buildLabel(properties.getProperty("COPYRIGHT_CREATION_YEAR")), cc.xy(1, 6));
        if (isForm) {
            panel.add(jtf_COPYRIGHT_CREATION_YEAR, cc.xy(3, 6));
        }
        else {
            panel.add(buildLabel((String) values.get("COPYRIGHT_CREATION_YEAR")), cc.xy(3, 6));
        }

        panel.add(buildLabel(properties.getProperty("COPYRIGHT_AUTHOR")), cc.xy(1, 8));
        if (isForm) {
            panel.add(jtf_COPYRIGHT_AUTHOR, cc.xy(3, 8));
        }
        else {
            panel.add(buildLabel((String) values.get("COPYRIGHT_AUTHOR")), cc.xy(3, 8));
        }

        panel.add(buildLabel(properties.getProperty("COPYRIGHT_ORGINAL_TITLE")), cc.xy(1, 10));
        if (isForm) {
            panel.add(jtf_COPYRIGHT_ORGINAL_TITLE, cc.xy(3, 10));
        }
        else {
            panel.add(buildLabel((String) values.get("COPYRIGHT_ORGINAL_TITLE")), cc.xy(3, 10));
        }

        panel.add(buildLabel(properties.getProperty("COPYRIGHT_ORGINAL_CREATION_YEAR")),
                  cc.xy(1, 12));
        if (isForm) {
            panel.add(jtf_COPYRIGHT_ORGINAL_CREATION_YEAR, cc.xy(3, 12));
        }
        else {
            panel.add(buildLabel((String) values.get("COPYRIGHT_ORGINAL_CREATION_YEAR")),
                      cc.xy(3, 12));
        }

        panel.add(buildLabel(properties.getProperty("COPYRIGHT_ORGINAL_AUTHOR")), cc.xy(1, 14));
        if (isForm) {
            panel.add(jtf_COPYRIGHT_ORGINAL_AUTHOR, cc.xy(3, 14));
        }
        else {
            panel.add(buildLabel((String) values.get("COPYRIGHT_ORGINAL_AUTHOR")), cc.xy(3, 14));
        }

        return panel;
    }

    /**
     * Wraps the text in minimal HTML so JLabel renders it as markup, which lets property texts
     * carry their own HTML. Null gives an empty label; that is how a missing property or an unset
     * value shows on screen.
     */
    private JLabel buildLabel(String string) {
        JLabel label = new JLabel();
        String header = "<html><body><p>";
        String footer = "</p></body></html>";
        if (string == null) {
            return label;
        }
        // indexOf must return more than 0, so text containing _TITLE after its first character,
        // such as a value WORK_TITLE, is bolded, while text that starts with _TITLE or lacks it
        // stays plain.
        if (string.indexOf("_TITLE") > 0) {
            string = new StringBuffer().append("<strong>").append(string).append("</strong>").
                    toString();
        }
        label.setText(new StringBuffer()
                     .append(header)
                     .append(string)
                     .append(footer)
                     .toString());
        return label;
    }

    /**
     * Uses the same HTML wrapping as buildLabel but always colours the text blue through an inline
     * div style. It serves the section headings, and null again yields an empty label.
     */
    private JLabel buildTitleLabel(String string) {
        JLabel label = new JLabel();
        String header = "<html><body><p>";
        String footer = "</p></body></html>";
        if (string == null) {
            return label;
        }
        string = new StringBuffer().append(
                "<div style='color:blue'>").append(string).append(
                "</div>").
                toString();
        label.setText(new StringBuffer()
                     .append(header)
                     .append(string)
                     .append(footer).
                     toString());
        return label;
    }

    /**
     * Standalone start: a new Frame that is never shown serves as owner, and the constructor has
     * already built everything, so showing the dialog is the only step left.
     */
    public static void main(String[] args) {
        LicenseGenerator generator = new LicenseGenerator(new Frame());
        generator.setVisible(true);
    }

    /**
     * Drives a two-state cycle. Preview snapshots the inputs, then switches to read-only and
     * rebuilds. Back switches to the form, rebuilds, then refills the text fields from the
     * snapshot. Reload snapshots, clears every input and rebuilds an empty form. Save writes the
     * last snapshot, and Exit disposes the dialog. The checks are independent ifs, but each event
     * source equals one button at most.
     */
    public void actionPerformed(ActionEvent event) {

        Object source = event.getSource();
        if (source == preview) {
            // readVariable must run while the form fields are still the ones on screen, so that
            // the preview labels built next read the values just typed.
            readVariable();
            isForm = false;
            preview.setEnabled(false);
            back.setEnabled(true);
            save.setEnabled(true);
            // Disabling the checkboxes instead of hiding them keeps the chosen options visible in
            // preview while preventing changes.
            enableButtons(false);
            rebuildPanel();
        }

        if (source == reload) {
            // Because values holds the checkbox objects, clean below also clears the checkbox
            // entries in this snapshot, while the text entries keep the strings read here.
            readVariable();
            isForm = true;
            preview.setEnabled(true);
            save.setEnabled(false);
            back.setEnabled(false);
            enableButtons(true);
            // clean empties the inputs before rebuildPanel; the form-mode rebuild then blanks
            // jtf_DIGEST, which clean does not touch.
            clean();
            rebuildPanel();
        }

        if (source == back) {
            isForm = true;
            preview.setEnabled(true);
            back.setEnabled(false);
            save.setEnabled(false);
            enableButtons(true);
            rebuildPanel();
            // setData must follow rebuildPanel: building in form mode blanks jtf_DIGEST, so
            // reversing these calls would lose the fingerprint. It relies on a snapshot from an
            // earlier Preview, and Back is only enabled by the Preview branch.
            setData();

        }
        if (source == save) {
            savePanel();
        }

        if (source == exit) {
            exit();
        }
    }

    /**
     * Copies the snapshot back into the shared text fields. A key missing from values makes the
     * JCheckBox lines below call isSelected on null and throw, so readVariable must have run
     * first.
     */
    public void setData() {
        jtf_UNDERSIGNED.setText((String) values.get("UNDERSIGNED"));
        jtf_COPYRIGHT_AUTHOR.setText((String) values.get("COPYRIGHT_AUTHOR"));
        jtf_COPYRIGHT_CREATION_YEAR.setText((String) values.get("COPYRIGHT_CREATION_YEAR"));
        jtf_COPYRIGHT_ORGINAL_AUTHOR.setText((String) values.get("COPYRIGHT_ORGINAL_AUTHOR"));
        jtf_COPYRIGHT_ORGINAL_CREATION_YEAR.setText((String) values.get(
                "COPYRIGHT_ORGINAL_CREATION_YEAR"));
        jtf_COPYRIGHT_ORGINAL_TITLE.setText((String) values.get("COPYRIGHT_ORGINAL_TITLE"));
        jtf_COPYRIGHT_WORK_TITLE.setText((String) values.get("COPYRIGHT_WORK_TITLE"));
        jtf_DIGEST.setText((String) values.get("DIGEST"));

        // Each value read here is the same checkbox object being set, so these lines leave every
        // selection as it already is.
        ckb_DERIVED_WORKS.setSelected(((JCheckBox) values.get("DERIVED_WORKS")).isSelected());
        ckb_PROTECTION_TECHNOLOGIES.setSelected(((JCheckBox) values.get("PROTECTION_TECHNOLOGIES")).
                                                isSelected());
        ckb_RIGHTS_COLLECTION.setSelected(((JCheckBox) values.get("RIGHTS_COLLECTION")).
                                          isSelected());
        ckb_RIGHTS_COMMUNICATION.setSelected(((JCheckBox) values.get("RIGHTS_COMMUNICATION")).
                                             isSelected());
        ckb_RIGHTS_DIRECT_PROFIT_USAGE.setSelected(((JCheckBox) values.get(
                "RIGHTS_DIRECT_PROFIT_USAGE")).isSelected());
        ckb_RIGHTS_DISTRIBUTION.setSelected(((JCheckBox) values.get("RIGHTS_DISTRIBUTION")).
                                            isSelected());
        ckb_RIGHTS_ELABORATION.setSelected(((JCheckBox) values.get("RIGHTS_ELABORATION")).
                                           isSelected());
        ckb_RIGHTS_EXECUTION.setSelected(((JCheckBox) values.get("RIGHTS_EXECUTION")).isSelected());
        ckb_RIGHTS_HIRING.setSelected(((JCheckBox) values.get("RIGHTS_HIRING")).isSelected());
        ckb_RIGHTS_LENDING.setSelected(((JCheckBox) values.get("RIGHTS_LENDING")).isSelected());
        ckb_RIGHTS_MODIFICATION.setSelected(((JCheckBox) values.get("RIGHTS_MODIFICATION")).
                                            isSelected());
        ckb_RIGHTS_PUBBLICATION.setSelected(((JCheckBox) values.get("RIGHTS_PUBBLICATION")).
                                            isSelected());
        ckb_RIGHTS_REPRODUCTION.setSelected(((JCheckBox) values.get("RIGHTS_REPRODUCTION")).
                                            isSelected());
        ckb_RIGHTS_TRANSCRIPTION.setSelected(((JCheckBox) values.get("RIGHTS_TRANSCRIPTION")).
                                             isSelected());
        ckb_RIGHTS_TRANSLATION.setSelected(((JCheckBox) values.get("RIGHTS_TRANSLATION")).
                                           isSelected());
        ckb_RIGHTS_UNDIRECT_PROFIT_USAGE.setSelected(((JCheckBox) values.get(
                "RIGHTS_UNDIRECT_PROFIT_USAGE")).isSelected());

    }

    /**
     * Closes and releases the dialog; the window close button does the same through
     * DISPOSE_ON_CLOSE.
     */
    private void exit() {

        dispose();
    }

    /**
     * Writes the licence as plain text in an order that mirrors the screen: the property text of
     * each paragraph, stored user values after their captions, and the readCheckbox mark before
     * each option. Entries end in two newlines and the last entry of a section in three, which
     * leaves a gap between sections. Only the snapshot in values is used, so edits made after the
     * last Preview are not included.
     */
    private void savePanel() {

        StringBuffer save = new StringBuffer();
        // A null property or value is appended as the text null by StringBuffer, so a missing key
        // shows up in the output instead of stopping the save.
        save.append(new StringBuffer().append(properties.getProperty("LICENCE_NAME")).append("\n\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("UNDERSIGNED")).
                    append(" ").append((String) values.get("UNDERSIGNED")).append("\n\n").
                    toString());
        save.append(new StringBuffer().append(properties.getProperty("DIGEST")).
                    append(" ").append((String) values.get("DIGEST")).append("\n\n").
                    toString());
        save.append(new StringBuffer().append(properties.getProperty("DECLARE_TITLE")).
                    append("\n\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("DEFINITIONS_TITLE")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty(
                "DEFINITIONS_COMUNICATION")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("DEFINITIONS_DOCUMENT")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty(
                "DEFINITIONS_RELATED_RIGHTS")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty(
                "DEFINITIONS_DISTRIBUTION")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("DEFINITIONS_ELABORATION")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("DEFINITIONS_LICENCING")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("DEFINITIONS_LICENSEE")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty(
                "DEFINITIONS_PROTECTION_TECHNOLOGIES")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("DEFINITIONS_HIRING")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("DEFINITIONS_WORK")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty(
                "DEFINITIONS_DERIVED_WORK")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("DEFINITIONS_LOAN")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("DEFINITIONS_REPRODUCTION")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("DEFINITIONS_TRANSLATION")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("DEFINITIONS_TRANSCRIPTION")).
                    append("\n\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("RIGHTS_TITLE")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("RIGHTS_SUMMARY")).
                    append("\n\n").toString());
        // Each option starts with readCheckbox's mark: a ticked reproduction box yields " X "
        // followed by the RIGHTS_REPRODUCTION text, and an unticked one yields just the text.
        save.append(new StringBuffer()
                    .append(readCheckbox(values.get("RIGHTS_REPRODUCTION")))
                    .append(properties.getProperty("RIGHTS_REPRODUCTION"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer()
                    .append(readCheckbox(values.get("RIGHTS_DISTRIBUTION")))
                    .append(properties.getProperty("RIGHTS_DISTRIBUTION"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer()
                    .append(readCheckbox(values.get("RIGHTS_PUBBLICATION")))
                    .append(properties.getProperty("RIGHTS_PUBBLICATION"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer()
                    .append(readCheckbox(values.get("RIGHTS_COLLECTION")))
                    .append(properties.getProperty("RIGHTS_COLLECTION"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer()
                    .append(readCheckbox(values.get("RIGHTS_COMMUNICATION")))
                    .append(properties.getProperty("RIGHTS_COMMUNICATION"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer()
                    .append(readCheckbox(values.get("RIGHTS_EXECUTION")))
                    .append(properties.getProperty("RIGHTS_EXECUTION"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer()
                    .append(readCheckbox(values.get("RIGHTS_HIRING")))
                    .append(properties.getProperty("RIGHTS_HIRING"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer()
                    .append(readCheckbox(values.get("RIGHTS_LENDING")))
                    .append(properties.getProperty("RIGHTS_LENDING"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer()
                    .append(readCheckbox(values.get("RIGHTS_DIRECT_PROFIT_USAGE")))
                    .append(properties.getProperty("RIGHTS_DIRECT_PROFIT_USAGE"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer()
                    .append(readCheckbox(values.get("RIGHTS_UNDIRECT_PROFIT_USAGE")))
                    .append(properties.getProperty("RIGHTS_UNDIRECT_PROFIT_USAGE"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer()
                    .append(readCheckbox(values.get("RIGHTS_TRANSCRIPTION")))
                    .append(properties.getProperty("RIGHTS_TRANSCRIPTION"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer()
                    .append(readCheckbox(values.get("RIGHTS_TRANSLATION")))
                    .append(properties.getProperty("RIGHTS_TRANSLATION"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer()
                    .append(readCheckbox(values.get("RIGHTS_ELABORATION")))
                    .append(properties.getProperty("RIGHTS_ELABORATION"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer()
                    .append(readCheckbox(values.get("RIGHTS_MODIFICATION")))
                    .append(properties.getProperty("RIGHTS_MODIFICATION"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer().append(properties.getProperty("RIGHTS_OTHER")).
                    append("\n\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("RELATED_RIGHTS_TITLE")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("RELATED_RIGHTS")).
                    append("\n\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("DERIVED_WORKS_TITLE")).
                    append("\n\n").toString());
        // The saved text takes DERIVED_WORKS_FIRST_PARAGRAPH_EXPORT here,
        // PROTECTION_TECHNOLOGIES_EXPORT below and DATE_TEXT_EXPORT near the end, while the screen
        // shows the keys without the _EXPORT suffix, so both variants need entries in the
        // properties file.
        save.append(new StringBuffer()
                    .append(readCheckbox(values.get("DERIVED_WORKS")))
                    .append(properties.
                            getProperty("DERIVED_WORKS_FIRST_PARAGRAPH_EXPORT"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer().append(properties.
                                              getProperty("DERIVED_WORKS_SECOND_PARAGRAPH")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.
                                              getProperty("DERIVED_WORKS_THIRD_PARAGRAPH")).
                    append("\n\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("PROTECTION_TECHNOLOGIES_TITLE")).
                    append("\n\n").toString());
        save.append(new StringBuffer()
                    .append(readCheckbox(values.get("PROTECTION_TECHNOLOGIES")))
                    .append(properties.
                            getProperty("PROTECTION_TECHNOLOGIES_EXPORT"))
                    .append("\n\n\n")
                    .toString());
        save.append(new StringBuffer().append(properties.getProperty("INTERMEDIATION_INSTITUTIONS_TITLE")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("INTERMEDIATION_INSTITUTIONS")).
                    append("\n\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("LICENSE_CANCELLATION_TITLE")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("LICENSE_CANCELLATION")).
                    append("\n\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("LIABILITY_LIMITS_TITLE")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("LIABILITY_LIMITS_FIRST_PARAGRAPH")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("LIABILITY_LIMITS_SECOND_PARAGRAPH")).
                    append("\n\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("RELATED_LAWS_TITLE")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("RELATED_LAWS")).
                    append("\n\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("COMPETENT_COURT_TITLE")).
                    append("\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("COMPETENT_COURT")).
                    append("\n\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("COPYRIGHT_TITLE")).
                    append(
                "\n\n").toString());
        save.append(new StringBuffer().
                    append(properties.getProperty("COPYRIGHT_WORK_TITLE")).
                    append(" ")
                    .append((String) values.get("COPYRIGHT_WORK_TITLE"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer().
                    append(properties.getProperty("COPYRIGHT_CREATION_YEAR")).
                    append(" ")
                    .append((String) values.get("COPYRIGHT_CREATION_YEAR"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer().
                    append(properties.getProperty("COPYRIGHT_AUTHOR")).
                    append(" ")
                    .append((String) values.get("COPYRIGHT_AUTHOR"))
                    .append("\n\n")
                    .toString());
        save.append(new StringBuffer().
                    append(properties.getProperty("COPYRIGHT_ORGINAL_TITLE")).
                    append(
                " ").append((String) values.get("COPYRIGHT_ORGINAL_TITLE")).
                    append(
                "\n\n").toString());
        save.append(new StringBuffer().
                    append(
                properties.getProperty("COPYRIGHT_ORGINAL_CREATION_YEAR")).
                    append(" ").append((String) values.get(
                "COPYRIGHT_ORGINAL_CREATION_YEAR")).
                    append(
                "\n\n").toString());
        save.append(new StringBuffer().
                    append(properties.getProperty("COPYRIGHT_ORGINAL_AUTHOR")).
                    append(
                " ").append((String) values.get("COPYRIGHT_ORGINAL_AUTHOR")).
                    append(
                "\n\n\n").toString());
        save.append(new StringBuffer().append(properties.getProperty("DATE_TITLE")).
                    append(
                "\n\n").toString());
        save.append(new StringBuffer().
                    append(properties.getProperty("DATE_TEXT_EXPORT")).
                    append(
                " ").append((String) values.get("DATE_TEXT")).append("\n\n").toString());

        // The target is picked with an open dialog whose approve button reads Salva. Cancelling or
        // closing it leaves saveFile null and returns without writing, after the text has already
        // been assembled.
        File saveFile = null;
        JFileChooser fc = new JFileChooser();
        if (currentDir != null) {
            fc.setCurrentDirectory(currentDir);
        }
        fc.setApproveButtonText("Salva");
        int returnVal = fc.showOpenDialog(new JFileChooser());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            saveFile = fc.getSelectedFile();
        }
        if (saveFile == null) {
            return;
        }
        try {
            // An existing file at this path is overwritten. A write error is printed and shown to
            // the user, and the text is echoed to stdout even when the write fails.
            PrintWriter pw = new PrintWriter( new FileOutputStream(new File(saveFile.toString())));
            // A PrintWriter over a raw FileOutputStream encodes the characters with the platform
            // default charset.
            pw.write(save.toString());
            pw.close();
           }
        catch (Exception e) {
          e.printStackTrace();
          JOptionPane.showMessageDialog(this, "Licenza non salvata: " + e.getMessage());
        }
        System.out.println(save.toString());
    }

    /**
     * Replaces values with a new Hashtable, so no key survives from an older snapshot. Text fields
     * contribute their current String, and checkboxes contribute the live JCheckBox objects, which
     * readCheckbox and setData later query. Each text-field key has the same name as the property
     * key of its caption on screen.
     */
    private void readVariable() {

        values = new Hashtable();
        values.put("UNDERSIGNED", jtf_UNDERSIGNED.getText());
        values.put("COPYRIGHT_AUTHOR", jtf_COPYRIGHT_AUTHOR.getText());
        values.put("COPYRIGHT_CREATION_YEAR", jtf_COPYRIGHT_CREATION_YEAR.getText());
        values.put("COPYRIGHT_ORGINAL_AUTHOR", jtf_COPYRIGHT_ORGINAL_AUTHOR.getText());
        values.put("COPYRIGHT_ORGINAL_CREATION_YEAR", jtf_COPYRIGHT_ORGINAL_CREATION_YEAR.getText());
        values.put("COPYRIGHT_ORGINAL_TITLE", jtf_COPYRIGHT_ORGINAL_TITLE.getText());
        values.put("COPYRIGHT_WORK_TITLE", jtf_COPYRIGHT_WORK_TITLE.getText());
        // DIGEST stores the displayed hex string, not file_DIGEST, so a later clean that nulls the
        // file leaves this entry intact.
        values.put("DIGEST", jtf_DIGEST.getText());
        values.put("DERIVED_WORKS", ckb_DERIVED_WORKS);
        values.put("PROTECTION_TECHNOLOGIES", ckb_PROTECTION_TECHNOLOGIES);
        values.put("RIGHTS_COLLECTION", ckb_RIGHTS_COLLECTION);
        values.put("RIGHTS_COMMUNICATION", ckb_RIGHTS_COMMUNICATION);
        values.put("RIGHTS_DIRECT_PROFIT_USAGE", ckb_RIGHTS_DIRECT_PROFIT_USAGE);
        values.put("RIGHTS_DISTRIBUTION", ckb_RIGHTS_DISTRIBUTION);
        values.put("RIGHTS_ELABORATION", ckb_RIGHTS_ELABORATION);
        values.put("RIGHTS_EXECUTION", ckb_RIGHTS_EXECUTION);
        values.put("RIGHTS_HIRING", ckb_RIGHTS_HIRING);
        values.put("RIGHTS_LENDING", ckb_RIGHTS_LENDING);
        values.put("RIGHTS_MODIFICATION", ckb_RIGHTS_MODIFICATION);
        values.put("RIGHTS_PUBBLICATION", ckb_RIGHTS_PUBBLICATION);
        values.put("RIGHTS_REPRODUCTION", ckb_RIGHTS_REPRODUCTION);
        values.put("RIGHTS_TRANSCRIPTION", ckb_RIGHTS_TRANSCRIPTION);
        values.put("RIGHTS_TRANSLATION", ckb_RIGHTS_TRANSLATION);
        values.put("RIGHTS_UNDIRECT_PROFIT_USAGE", ckb_RIGHTS_UNDIRECT_PROFIT_USAGE);

        values.put("DATE_TEXT", jtf_DATE_TEXT.getText());

    }

    /**
     * Sets the enabled state of all sixteen option checkboxes; the text fields are not touched
     * because preview replaces them with labels.
     */
    public void enableButtons(boolean isEnabled) {
        ckb_DERIVED_WORKS.setEnabled(isEnabled);

        ckb_PROTECTION_TECHNOLOGIES.setEnabled(isEnabled);
        ckb_RIGHTS_COLLECTION.setEnabled(isEnabled);
        ckb_RIGHTS_COMMUNICATION.setEnabled(isEnabled);
        ckb_RIGHTS_DIRECT_PROFIT_USAGE.setEnabled(isEnabled);
        ckb_RIGHTS_DISTRIBUTION.setEnabled(isEnabled);
        ckb_RIGHTS_ELABORATION.setEnabled(isEnabled);
        ckb_RIGHTS_EXECUTION.setEnabled(isEnabled);
        ckb_RIGHTS_HIRING.setEnabled(isEnabled);
        ckb_RIGHTS_LENDING.setEnabled(isEnabled);
        ckb_RIGHTS_MODIFICATION.setEnabled(isEnabled);
        ckb_RIGHTS_PUBBLICATION.setEnabled(isEnabled);
        ckb_RIGHTS_REPRODUCTION.setEnabled(isEnabled);
        ckb_RIGHTS_TRANSCRIPTION.setEnabled(isEnabled);
        ckb_RIGHTS_TRANSLATION.setEnabled(isEnabled);
        ckb_RIGHTS_UNDIRECT_PROFIT_USAGE.setEnabled(isEnabled);

        // Transparency is set on every call whatever isEnabled is, and the constructor's call is
        // what first applies it, letting the green panel background show through each box.
        ckb_RIGHTS_REPRODUCTION.setOpaque(false);
        ckb_RIGHTS_DISTRIBUTION.setOpaque(false);
        ckb_RIGHTS_PUBBLICATION.setOpaque(false);
        ckb_RIGHTS_EXECUTION.setOpaque(false);
        ckb_RIGHTS_MODIFICATION.setOpaque(false);
        ckb_RIGHTS_ELABORATION.setOpaque(false);
        ckb_RIGHTS_TRANSCRIPTION.setOpaque(false);
        ckb_RIGHTS_DIRECT_PROFIT_USAGE.setOpaque(false);
        ckb_RIGHTS_TRANSLATION.setOpaque(false);
        ckb_RIGHTS_UNDIRECT_PROFIT_USAGE.setOpaque(false);
        ckb_RIGHTS_COMMUNICATION.setOpaque(false);
        ckb_RIGHTS_COLLECTION.setOpaque(false);
        ckb_RIGHTS_HIRING.setOpaque(false);
        ckb_RIGHTS_LENDING.setOpaque(false);
        ckb_DERIVED_WORKS.setOpaque(false);
        ckb_PROTECTION_TECHNOLOGIES.setOpaque(false);

    }

    /**
     * Ticks or clears all sixteen option checkboxes at once; clean passes false. The parameter
     * controls selection, not enablement.
     */
    public void checkButtons(boolean isEnabled) {
        ckb_DERIVED_WORKS.setSelected(isEnabled);
        ckb_PROTECTION_TECHNOLOGIES.setSelected(isEnabled);
        ckb_RIGHTS_COLLECTION.setSelected(isEnabled);
        ckb_RIGHTS_COMMUNICATION.setSelected(isEnabled);
        ckb_RIGHTS_DIRECT_PROFIT_USAGE.setSelected(isEnabled);
        ckb_RIGHTS_DISTRIBUTION.setSelected(isEnabled);
        ckb_RIGHTS_ELABORATION.setSelected(isEnabled);
        ckb_RIGHTS_EXECUTION.setSelected(isEnabled);
        ckb_RIGHTS_HIRING.setSelected(isEnabled);
        ckb_RIGHTS_LENDING.setSelected(isEnabled);
        ckb_RIGHTS_MODIFICATION.setSelected(isEnabled);
        ckb_RIGHTS_PUBBLICATION.setSelected(isEnabled);
        ckb_RIGHTS_REPRODUCTION.setSelected(isEnabled);
        ckb_RIGHTS_TRANSCRIPTION.setSelected(isEnabled);
        ckb_RIGHTS_TRANSLATION.setSelected(isEnabled);
        ckb_RIGHTS_UNDIRECT_PROFIT_USAGE.setSelected(isEnabled);

    }

    /**
     * Turns a stored checkbox into its mark for the saved text: " X " with surrounding spaces when
     * ticked, an empty string otherwise. The argument must be a JCheckBox, and a missing values
     * entry arrives as null and makes the isSelected call throw.
     */
    public String readCheckbox(Object checkBox) {
        JCheckBox jcb = (JCheckBox) checkBox;
        String text = "";
        if (jcb.isSelected()) {
            text = " X ";
        }
        return text;

    }

    public void clean() {
        checkButtons(false);

        jtf_UNDERSIGNED.setText("");
        file_DIGEST=null;
        jtf_COPYRIGHT_WORK_TITLE.setText("");
        jtf_COPYRIGHT_CREATION_YEAR.setText("");
        jtf_COPYRIGHT_AUTHOR.setText("");
        jtf_COPYRIGHT_ORGINAL_TITLE.setText("");
        jtf_COPYRIGHT_ORGINAL_CREATION_YEAR.setText("");
        jtf_COPYRIGHT_ORGINAL_AUTHOR.setText("");
        jtf_DATE_TEXT.setText("");
    }

    //CODIFICA FILE
    private String codifyFile(File file) {
        // Runs on every call; Security.addProvider returns -1 and changes nothing once a provider
        // with that name is installed, so repeated fingerprints do not stack providers. The SHA-1
        // lookup below names BC explicitly and depends on this registration.
        Security.addProvider(new BouncyCastleProvider());
        // Stays empty when any step fails, so after the error dialog the caller's field shows
        // nothing.
        String result = "";
        try {

            MessageDigest sha = null;

            sha = MessageDigest.getInstance("SHA-1", "BC");

            // The file is hashed in 4096-byte chunks, so memory use stays the same whatever the
            // file size.
            byte[] buff = new byte[4096];

            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            int read = -1;

            while ( (read = bis.read(buff)) >= 0) {
                // A full read passes the whole buffer, while a short read is copied into an array
                // of exact size, so stale bytes from the previous chunk are never hashed. A
                // 10000-byte file might be read as 4096, 4096 and 1808 bytes, with the last chunk
                // copied. The loop ends when read returns -1 at end of file.
                if (read == buff.length) {
                    sha.update(buff);
                }
                else {
                    byte[] tmp = new byte[read];
                    System.arraycopy(buff, 0, tmp, 0, read);
                    sha.update(tmp);

                }
            }
            bis.close();
            // digest yields the 20-byte SHA-1 value. ApduData.toHexString turns it into the string
            // shown in jtf_DIGEST, which savePanel later writes, and the same string is also
            // echoed to stdout.
            byte[] digest = sha.digest();
            System.out.println(new StringBuffer().append("digest : ").
                               append(ApduData.toHexString(digest)).toString());
            result = ApduData.toHexString(digest);

        }
        catch (Exception e) {

            // A missing provider, an unreadable file and a read error all end here: the stack
            // trace is printed and the message is shown to the user.
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Impronta non calcolata: " + e.getMessage());
        }

        return result;
    }

    //FINE CODIFICA FILE
    public static byte[] getBytesFromFile(File file) throws IOException {

        // Reads a whole file into one array sized from file.length(). read may return fewer bytes
        // than asked, so the loop keeps reading at the advancing offset until the array is full or
        // the stream ends. An empty file gives a zero-length array without any read.
        InputStream is = new FileInputStream(file);

        long length = file.length();

        byte[] bytes = new byte[ (int) length];

        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
               && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ending short, for example when a file shrank after its length was taken, raises an
        // IOException that names the file.
        if (offset < bytes.length) {
            throw new IOException(new StringBuffer().append(
                    "Could not completely read file ").append(file.getName()).
                                  toString());
        }

        is.close();
        return bytes;

    }

    /**
     * Swaps the centre scroll pane for a freshly built one that reflects the current isForm and
     * values, so callers set both before calling. JDialog forwards remove and add to its content
     * pane, where the constructor placed mainPanel under BorderLayout.
     */
    private void rebuildPanel() {
        remove(mainPanel);
        mainPanel = buildMainPanel();
        add(mainPanel, BorderLayout.CENTER);
        setVisible(true);

    }

    /**
     * Returns the folder both file choosers start in, or null when none has been set.
     */
    public File getCurrentDir() {
        return currentDir;
    }

    /**
     * Sets the folder that both file choosers open in; null leaves each chooser at its default
     * folder.
     */
    public void setCurrentDir(File currentDir) {
        this.currentDir = currentDir;
    }

}
