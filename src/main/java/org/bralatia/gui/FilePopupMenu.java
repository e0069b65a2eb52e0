package org.bralatia.gui;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JPopupMenu;

public class FilePopupMenu extends JPopupMenu{
  
  Point position = null;
  Component caller = null;
  
  public FilePopupMenu(Component invoker) {
    caller = invoker;
  }
  
  void setPosition(Point p) {
    position = p;
  }
  
  /**
   * setPosition must be called first. The position is already relative to the invoker, so
   * position (5,5) shows 5 pixels right of and below the invoker's origin.
   */
  void showPopup() {
    show(caller, position.x, position.y);
  }
  
  public Point getPosition() { return position; } 
}
