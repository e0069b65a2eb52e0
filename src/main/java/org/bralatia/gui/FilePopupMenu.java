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
   * setPosition must be called first. Adds the invoker's origin: invoker at (10,20) and position
   * (5,5) show at (15,25).
   */
  void showPopup() {
    show(caller, (int)caller.getBounds().getX()+position.x, (int)caller.getBounds().getY()+position.y);
  }
  
  public Point getPosition() { return position; } 
}
