/*
 * Shows one directory at a time as a flat, root-hidden Swing tree and sends every menu, popup and
 * double-click action to a single FileActionListener. The constructor picks the start directory
 * from the first argument and loads browser.properties. It then starts a background version check
 * and builds the navigation field, listener, tree, popup and menu bar, in that order. currentDir
 * is the shared state: typing a path, double-clicking a folder and refresh all replace it or
 * rebuild the tree model from it, and the text field mirrors its path. A file named on the command
 * line is selected and verified at startup.
 */
package org.bralatia.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.bralatia.util.FileNode;

public  class FileBrowser {
  
  JFrame frame = null;

  FilePopupMenu popup = null;
  JMenu menu = null;
  ActionListener al = null;
  /**
   * Set only when the COPYZERO property equals "y". It decides whether the CopyZero items are
   * wired to the listener and added to both the menu bar and the popup.
   */
  boolean copyZero = false;
  
  /**
   * Menu bar items. Each gets its action command from a FileActionListener constant in
   * buildActionListener, so a label and its command can differ.
   */
  JMenuItem menuExit = new JMenuItem("Exit");
  JMenuItem menuInfo = new JMenuItem("Info");
  JMenuItem menuIdentity = new JMenuItem("Identity");
  JMenuItem menuCopyZero = new JMenuItem("Generate CopyZero License");
  JMenuItem menuOpen = new JMenuItem("Open");
  JMenuItem menuSign = new JMenuItem("Sign");
  JMenuItem menuVerify = new JMenuItem("Verify", new ImageIcon(getClass().getResource("star.gif")));
  JMenuItem menuM7mTimestamp = new JMenuItem("M7m Timestamp");
  JMenuItem menuTimestamp = new JMenuItem("Detached Timestamp");
  JMenuItem menuAuth = new JMenuItem("Authentication");
  JMenuItem menuOptions = new JMenuItem("Options...");
  
  /**
   * Popup counterparts of the bar items, wired to the same listener with the same commands. There
   * is no Exit, Info or Options entry here.
   */
  JMenuItem pmenuIdentity = new JMenuItem("Identity");
  JMenuItem pmenuCopyZero = new JMenuItem("Generate CopyZero License");
  JMenuItem pmenuOpen = new JMenuItem("Open");
  JMenuItem pmenuSign = new JMenuItem("Sign");
  JMenuItem pmenuVerify = new JMenuItem("Verify", new ImageIcon(getClass().getResource("star.gif")));
  JMenuItem pmenuTimestamp = new JMenuItem("Detached Timestamp");
  JMenuItem pmenuM7mTimestamp = new JMenuItem("M7m Timestamp");
  JMenuItem pmenuAuth = new JMenuItem("Authentication");
  
  JTree tree = null;
  JTextField navigation = null;

  /**
   * Directory whose entries the tree lists. Navigation replaces it first, and refresh then
   * rebuilds the model from it.
   */
  FileNode currentDir = null;
  Properties properties = null;
  
  
  public FileBrowser(String[] args) {
    frame = new JFrame("Java Sign");
    File currentFile = null;
    // With no argument, or a path that does not exist, browsing starts at "/". An existing file
    // opens its folder and is remembered so it can be selected below.
    if(args.length>0) {
      // Absolute, so a bare file name still has its folder as parent.
      File f = new File(args[0]).getAbsoluteFile();
      if(f.exists()) {
        if(f.isDirectory())
          currentDir = new FileNode(f);
        else {
          currentDir = new FileNode(f.getParentFile());
          currentFile = f;
        }
      } else
        currentDir = new FileNode(new File("/"));
    } else
      currentDir = new FileNode(new File("/"));
    
    properties = new Properties();
    // The file is read from the working directory. If it is missing or unreadable the error is
    // only printed, properties stays empty, COPYZERO reads null and copyZero stays false.
    try {
    	FileInputStream in = new FileInputStream("browser.properties");
    	properties.load(in);
    	in.close();
    } catch(Exception e) {
      e.printStackTrace();
    }
    // Runs on its own thread, so startup does not wait for the network.
    checkVersion();
    String c0 = properties.getProperty("COPYZERO");
    if("y".equals(c0))
      copyZero = true;

    int WIDTH = 400;
    int HEIGHT = 600;
    // Centres the 400x600 frame. On a 1920x1080 screen, x=(1920-400)/2=760 and y=(1080-600)/2=240.
    int xFrame = (Toolkit.getDefaultToolkit().getScreenSize().width-WIDTH)/2;
    int yFrame = (Toolkit.getDefaultToolkit().getScreenSize().height-HEIGHT)/2;
    frame.setBounds(xFrame, yFrame, WIDTH, HEIGHT);            
    frame.getContentPane().setLayout(new BorderLayout());

    // The builders run after copyZero is set because three of them read it. Navigation comes first
    // because buildTree ends by calling updateNavigation.
    buildNavigation();
    buildActionListener();
    buildTree();
    buildPopupMenu();
    buildMenu();
    frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    // Closing the window ends the whole JVM, not just this frame.
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) { System.exit(0); }
    });
    // The file is selected in the tree first, and VERIFY is then dispatched as if chosen from the
    // menu.
    if(currentFile!=null) {
      selectFile(currentFile);
      fireActionEvent(FileActionListener.VERIFY);
    }
  }
  
  // Looks up the latest published version in the background and tells the user if it is newer
  private void checkVersion() {
    Thread starter = new Thread() {
      public void run() {
        try{
          URL url = new URL("http://bralatia.sourceforge.net/VERSION");
          byte[] webBuffer = new byte[100];
          URLConnection uConn = url.openConnection();
          InputStream is = uConn.getInputStream();
          // A single read of at most 100 bytes, decoded with the platform charset.
          int readed = is.read(webBuffer);
          String version = new String(webBuffer, 0, readed);
          // Versions are compared as strings, so a notice appears only when the fetched text sorts
          // after About.VERSION.
          if(version.compareTo(About.VERSION)>0) {
            final String fversion = version;
            // The dialog is posted to the event dispatch thread because this code runs on the
            // background thread.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(frame, "A new version ("+fversion+") is available at http://bralatia.sourceforge.net");              
            }} );
          }
        } catch(Throwable ex) {
          ex.printStackTrace();
        }  
      }};
    starter.start();
  }

  /**
   * Scans only the root's direct children, comparing path strings, and selects the first match.
   * Because the root is hidden and no node has children, child index i is also row i, with the
   * ".." entry at row 0 when present. No match leaves the selection unchanged.
   */
  private void selectFile(File file) {
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)((DefaultTreeModel)tree.getModel()).getRoot();
    for(int i=0; i<root.getChildCount(); i++) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getChildAt(i);
      FileNode fn = (FileNode)node.getUserObject();
      if(file.getPath().equals(fn.getFile().getPath())) {
        tree.setSelectionRow(i);
        tree.scrollRowToVisible(i);
        break;
      }
    }
  }
  
  private void buildMenu() {
    JMenuBar bar = new JMenuBar();
    JMenu menuFile = new JMenu("File");
    menuFile.add(menuOpen);
    menuFile.addSeparator();
    menuFile.add(menuSign);
    menuFile.add(menuVerify);
    menuFile.addSeparator();
    menuFile.add(menuM7mTimestamp);
    menuFile.add(menuTimestamp);
    menuFile.addSeparator();
    menuFile.add(menuIdentity);
    // The CopyZero entry and its separator appear only when copyZero is set, matching the
    // condition under which buildActionListener wires the item.
    if(copyZero) {
      menuFile.addSeparator();
      menuFile.add(menuCopyZero);
    }
    menuFile.addSeparator();
    menuFile.add(menuExit);

    // This local menu hides the field of the same name, hence this.menuOptions for the item.
    JMenu menuOptions = new JMenu("Options");
    menuOptions.add(menuAuth);
    menuOptions.addSeparator();
    menuOptions.add(this.menuOptions);

    JMenu menuAbout = new JMenu("About");
    menuAbout.add(menuInfo);
    
    bar.add(menuFile);
    bar.add(menuOptions);
    bar.add(menuAbout);
    
    frame.setJMenuBar(bar);
  }
  
  private void buildNavigation() {
    navigation = new JTextField();
    frame.getContentPane().add(navigation, BorderLayout.NORTH);
    // Enter switches to the typed directory. Text naming a file or nothing that exists is ignored
    // and stays in the field.
    navigation.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        File f = new File(navigation.getText());
        if(f.exists() && f.isDirectory()) {
          currentDir = new FileNode(f);
          refresh();
        }
      }
    });
  }
  
  /**
   * Sends a command straight to the shared listener with a throwaway menu item as source, so a
   * programmatic action takes the same path as a click. al must already be built.
   */
  void fireActionEvent(String action) {
    JMenuItem me = new JMenuItem(action);
    me.setActionCommand(action);
    ActionEvent ae = new ActionEvent(me, 0, action);
    al.actionPerformed(ae);
  }
  
  /**
   * Bar and popup items that share a command constant get the same listener, so either menu
   * triggers the same action.
   */
  private void buildActionListener() {
    al = new FileActionListener(this);
    menuExit.addActionListener(al);
    menuExit.setActionCommand(FileActionListener.EXIT);
    menuIdentity.addActionListener(al);
    menuIdentity.setActionCommand(FileActionListener.IDENTITY);
    menuOpen.addActionListener(al);
    menuOpen.setActionCommand(FileActionListener.OPEN);
    menuInfo.addActionListener(al);
    menuInfo.setActionCommand(FileActionListener.ABOUT);
    menuSign.addActionListener(al);
    menuSign.setActionCommand(FileActionListener.SIGN);
    menuVerify.addActionListener(al);
    menuVerify.setActionCommand(FileActionListener.VERIFY);
    menuM7mTimestamp.addActionListener(al);
    menuM7mTimestamp.setActionCommand(FileActionListener.M7MTIMESTAMP);
    menuTimestamp.addActionListener(al);
    menuTimestamp.setActionCommand(FileActionListener.TIMESTAMP);
    menuAuth.addActionListener(al);
    menuAuth.setActionCommand(FileActionListener.AUTH);
    menuOptions.addActionListener(al);
    menuOptions.setActionCommand(FileActionListener.OPTIONS);
    
    pmenuIdentity.addActionListener(al);
    pmenuIdentity.setActionCommand(FileActionListener.IDENTITY);
    pmenuOpen.addActionListener(al);
    pmenuOpen.setActionCommand(FileActionListener.OPEN);
    pmenuSign.addActionListener(al);
    pmenuSign.setActionCommand(FileActionListener.SIGN);
    pmenuVerify.addActionListener(al);
    pmenuVerify.setActionCommand(FileActionListener.VERIFY);
    pmenuM7mTimestamp.addActionListener(al);
    pmenuM7mTimestamp.setActionCommand(FileActionListener.M7MTIMESTAMP);
    pmenuTimestamp.addActionListener(al);
    pmenuTimestamp.setActionCommand(FileActionListener.TIMESTAMP);
    pmenuAuth.addActionListener(al);
    pmenuAuth.setActionCommand(FileActionListener.AUTH);

    if(copyZero) {
      pmenuCopyZero.addActionListener(al);
      pmenuCopyZero.setActionCommand(FileActionListener.COPYZERO);
      menuCopyZero.addActionListener(al);
      menuCopyZero.setActionCommand(FileActionListener.COPYZERO);
    }
  }
  
  private void buildPopupMenu() {
    // The popup stores the frame as its invoker, but showPopupMenu displays it relative to the
    // tree.
    popup = new FilePopupMenu(frame);
    popup.add(pmenuOpen);
    popup.addSeparator();
    popup.add(pmenuSign);
    popup.add(pmenuVerify);
    popup.addSeparator();
    popup.add(pmenuM7mTimestamp);
    popup.add(pmenuTimestamp);
    popup.addSeparator();
    popup.add(pmenuIdentity);
    popup.addSeparator();
    if(copyZero) {
      popup.add(pmenuCopyZero);
      popup.addSeparator();
    }
    popup.add(pmenuAuth);
  }
  
  /**
   * Rebuilds the tree from currentDir, then rewrites the navigation field. Callers set currentDir
   * before calling.
   */
  public void refresh() {
    refreshTree();
    updateNavigation();
  }
  
  void updateNavigation() {
    navigation.setText(currentDir.getAbsolutePath()); 
  }
  
  void refreshTree() {
    tree.setModel(buildTreeModel());
    tree.repaint();
  }
  
  /**
   * Lists currentDir one level deep. The hidden root holds currentDir, a ".." node for the parent
   * comes first if one exists, then each entry in listFiles order. For /home/a the children are
   * ".." (/home) and then a's entries; at "/" there is no parent and so no ".." node.
   */
  DefaultTreeModel buildTreeModel() {
    File[] files = currentDir.listFiles();
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    root.setUserObject(currentDir);
    DefaultTreeModel model = new DefaultTreeModel(root);
    // The parent is taken from the absolute path, so a relative currentDir still gets a ".."
    // entry.
    String path = currentDir.getAbsolutePath();
    File pp = new File(path).getParentFile();
    if(pp!=null) {
      FileNode filenode = new FileNode(pp);
      filenode.setNodeInfo("..");
      DefaultMutableTreeNode parent = new DefaultMutableTreeNode(filenode);
      root.add(parent);
    }
    for(int i=0; i<files.length; i++) {
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(new FileNode(files[i]));
      root.add(node);
    }
    return model;
  }

  void buildTree() {
    DefaultTreeCellRenderer renderer = new CellRender(this);
    tree = new JTree(buildTreeModel());
    tree.setRootVisible(false);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.setCellRenderer(renderer);
    tree.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // A double-click acts on the selected node: a file dispatches OPEN, while a directory,
        // including "..", becomes currentDir and the view is rebuilt.
        if(e.getClickCount()==2) {
          DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
          if(node==null) return;
          FileNode dir = (FileNode)node.getUserObject();
          if(!dir.isDirectory()) {
            fireActionEvent(FileActionListener.OPEN);
            return;
          }
          currentDir = dir;
          refresh();
        } else if((e.getModifiers()&InputEvent.BUTTON3_MASK)!=0) {
          showPopupMenu(tree.getLastSelectedPathComponent(), e.getPoint().x, e.getPoint().y);
        }
      }
    });
    JScrollPane sp = new JScrollPane(tree);
    frame.getContentPane().add(sp, BorderLayout.CENTER);
    // Fills the field for the starting directory.
    updateNavigation();
  }
  
  public void show() { frame.setVisible(true); }
  
  /**
   * Shows the popup only when a file is selected; a null node or a directory returns quietly. The
   * point is also stored, so a later showPopup reuses it.
   */
  public void showPopupMenu(Object node, int x, int y) {
    if(node==null) return;
    FileNode file  = (FileNode)((DefaultMutableTreeNode)node).getUserObject();
    if(file.isDirectory()) return;
    popup.setPosition(new Point(x, y));
    popup.show(tree, x, y);
  }
  
  public static void main(String[] args) {
    FileBrowser win = new FileBrowser(args);
    win.show();
  }

  /**
   * Picks an icon per node: folders, files ending .p7m, .tsr or .m7m, and other files. The label
   * is the FileNode's node info, which is ".." for the parent entry.
   */
  static class CellRender extends DefaultTreeCellRenderer {
    
    Icon folderIcon, fileIcon, bralatiaFileIcon;
    final FileBrowser browser;
    
    CellRender(final FileBrowser browser) {
      this.browser = browser;
      // All three icons load from this class's package.
      folderIcon = new ImageIcon(CellRender.class.getResource("folder.gif"));
      fileIcon = new ImageIcon(CellRender.class.getResource("file.gif"));
      bralatiaFileIcon = new ImageIcon(CellRender.class.getResource("bralatia_file.gif"));
    }
  
    public Component getTreeCellRendererComponent(JTree tree, 
     Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      // The superclass call sets colours and selection state first; the icon and text are then
      // replaced.
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
      FileNode nodeInfo = (FileNode)node.getUserObject();
      if(nodeInfo.isDirectory())
        setIcon(folderIcon);
      else {
        String name = nodeInfo.getFile().getName();
        // The suffix test is case-sensitive, so "x.P7M" gets the plain file icon.
        if(name.endsWith(".p7m") || name.endsWith(".tsr") || name.endsWith(".m7m"))
          setIcon(bralatiaFileIcon);
        else
          setIcon(fileIcon);
      }
      setText(nodeInfo.getNodeInfo());
      return this;
    }
  }
  
  public JTree getTree() {
    return tree;
  }

  public JFrame getFrame() {
    return frame;
  }
}
