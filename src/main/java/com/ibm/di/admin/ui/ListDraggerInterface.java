package com.ibm.di.admin.ui;

/**
 * An interface used by ListDragger to inform callers what
 * items were dragged.
 */
public interface ListDraggerInterface {

  /**
   * Called with the dragged item's index and the index it was dropped on. The two always differ
   * and are never -1.
   */
  public void moveItem(int fromIndex, int toIndex); 
 
}
