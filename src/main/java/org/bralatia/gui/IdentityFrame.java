/*
 * Shows a vector of identity values in a scrollable one-column table with a blank title, one row
 * per element.
 */
package org.bralatia.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Toolkit;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class IdentityFrame extends JFrame {

  Vector identity = null;

  public IdentityFrame(Vector identity) {
    this.identity = identity;
    setTitle("Identity record");
    buildGui();
  }
  
  void buildGui() {
    int WIDTH = 240;
    int HEIGHT = 300;
    // Places the window 40 pixels right of and below centre. On 1920x1080, x=(80+1920-240)/2=880
    // against 840 centred, and y=(80+1080-300)/2=430.
    int xFrame = (80+Toolkit.getDefaultToolkit().getScreenSize().width-WIDTH)/2;
    int yFrame = (80+Toolkit.getDefaultToolkit().getScreenSize().height-HEIGHT)/2;
    setBounds(xFrame, yFrame, WIDTH, HEIGHT);
    
    Container cp = getContentPane();
    cp.setLayout(new BorderLayout());
    Vector cols = new Vector();
    cols.addElement("");
    Vector data = new Vector();
    
    // Each value is wrapped in its own one-item row, because JTable's Vector constructor takes a
    // Vector of row Vectors.
    for(int i=0; i<identity.size(); i++) {
      Vector record = new Vector();
      record.addElement(identity.elementAt(i));
      data.addElement(record);
    }
    JTable table = new JTable(data,cols);
    
    JScrollPane sp = new JScrollPane(table);
    cp.add(sp, BorderLayout.CENTER);
  }
}
