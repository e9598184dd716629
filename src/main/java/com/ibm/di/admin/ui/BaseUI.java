/*
 * Base class for editor panels of a config item. It stores the item being edited and the object
 * that holds the panel, and gives every drag-source, drag-gesture and drop-target callback an
 * empty body, so a subclass overrides only the callbacks it needs. Subclasses build their
 * components in createUI.
 */
package com.ibm.di.admin.ui;

import com.ibm.di.config.interfaces.BaseConfiguration;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JPanel;

/**
 * An editor panel for a config item, held by a container panel. Drag and drop does nothing
 * unless a subclass overrides it.
 */
public abstract class BaseUI extends JPanel implements DragGestureListener, DragSourceListener, DropTargetListener
{
    /**
     * Stays null after the no-argument constructor until setConfig is called.
     */
    private BaseConfiguration config;
    /**
     * Only stored and returned; this class never reads it.
     */
    private Object container;

    public BaseUI()
    {
    }

    public BaseUI(BaseConfiguration config, Object container)
    {
        this.config = config;
        this.container = container;
    }

    /**
     * Neither constructor here calls this; the subclasses shown call it from their own
     * constructors, after super has stored the config.
     */
    public abstract void createUI();

    public BaseConfiguration getConfig()
    {
        return config;
    }

    public void setConfig(BaseConfiguration config)
    {
        this.config = config;
    }

    public Object getContainer()
    {
        return container;
    }

    /**
     * Because the class implements source, gesture and target listeners, one panel can serve as
     * both drag source and drop target. Nothing in this class registers it with a DragSource or
     * DropTarget.
     */
    public void dragGestureRecognized(DragGestureEvent e)
    {
    }

    public void dragEnter(DragSourceDragEvent e)
    {
    }

    public void dragOver(DragSourceDragEvent e)
    {
    }

    public void dropActionChanged(DragSourceDragEvent e)
    {
    }

    public void dragExit(DragSourceEvent e)
    {
    }

    public void dragDropEnd(DragSourceDropEvent e)
    {
    }

    public void dragEnter(DropTargetDragEvent e)
    {
    }

    public void dragOver(DropTargetDragEvent e)
    {
    }

    public void dropActionChanged(DropTargetDragEvent e)
    {
    }

    public void dragExit(DropTargetEvent e)
    {
    }

    public void drop(DropTargetDropEvent e)
    {
    }
}
