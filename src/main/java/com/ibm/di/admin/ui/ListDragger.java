/*
 * Lets the user reorder a JList by drag and drop. The list is set up both as a drag source and as
 * a drop target, with this object as listener. A drag carries the selected index as text, and the
 * row under the pointer is selected while dragging. On drop, the source and target indexes go to
 * the ListDraggerInterface, which does the move; the list model is not touched here.
 */
package com.ibm.di.admin.ui;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.JList;

/**
 * Allows items in a JList to be reordered using drag-and-drop.
 */
public class ListDragger extends BaseUI {

  private static final String COPYRIGHT =
    "Licensed Materials - Property of Example Vendor \n" +
    "(c) Copyright Example Vendor 2003, 2006     All Rights Reserved. \n" +
    "US Government Users Restricted Rights - Use, duplication or \n" +
    "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n";

	private ListDraggerInterface mover;

	public ListDragger(JList list, ListDraggerInterface mover) {
	  super();
	  this.mover = mover;
      DragSource dragSource = DragSource.getDefaultDragSource();
      // Only move gestures on the list start a drag.
      dragSource.createDefaultDragGestureRecognizer(list, DnDConstants.ACTION_MOVE, this);
      new DropTarget(list, this);
    }
  
    public void createUI() {
	  // NOP - we're supposed to be a BaseUI but we only implement the constructor
	}
  
    public void dragGestureRecognized(DragGestureEvent evt) {
	  JList list = (JList)evt.getComponent();
	  int fromIndex = list.getSelectedIndex();
	  if(fromIndex == -1) {
		return;
	  }
      // The source row travels as its decimal index in a plain string, which drop parses back.
      StringSelection transferable = new StringSelection("" + fromIndex);
      evt.startDrag(DragSource.DefaultCopyDrop, transferable, this);
    }

    public void dragOver(DropTargetDragEvent evt) {
 	  Point dragPoint = evt.getLocation();
	  JList list = (JList)evt.getDropTargetContext().getComponent();
	  // The row under the pointer is selected as feedback; locationToIndex gives the nearest row,
	  // and -1 only for an empty list.
	  list.setSelectedIndex(list.locationToIndex(dragPoint));
    }

    public void drop(DropTargetDropEvent evt) {
	  Point dragPoint = evt.getLocation();
	  JList list = (JList)evt.getDropTargetContext().getComponent();
	  // A drop below the last row maps to the last index.
	  int toIndex = list.locationToIndex(dragPoint);
	  try {
    	DataFlavor stringFlavor = DataFlavor.stringFlavor;
    	Transferable tr = evt.getTransferable();
    	if(evt.isDataFlavorSupported(DataFlavor.stringFlavor)) {
      	  evt.acceptDrop(DnDConstants.ACTION_MOVE);
      	  String in = (String)tr.getTransferData(DataFlavor.stringFlavor);
		  
		  int fromIndex = Integer.parseInt(in);
		  // A missing index on either side ends the drop as failed.
		  if((fromIndex == -1) || (toIndex == -1)) {
			evt.dropComplete(false);
			return;
		  }
		  // Dropping onto the same row completes without calling moveItem.
		  if(fromIndex != toIndex) {
		    mover.moveItem(fromIndex, toIndex);	  
		  }		  
		  evt.dropComplete(true);
    	} else {
      	  evt.rejectDrop();
    	}
  	  } catch(Exception e) {
    	e.printStackTrace();
    	evt.dropComplete(false);
  	  }
    }
}
