/*
 * Binds a text area to one String property of a config item through reflection. The getter fills
 * the text, and each insert or remove in the document passes the whole text to the setter. The
 * updating flag separates reloads from user edits, so loading text never writes it back.
 */
package com.ibm.di.admin.ui;

import com.ibm.di.admin.UserPreferences;
import com.ibm.di.config.interfaces.BaseConfiguration;

import java.awt.BorderLayout;
import java.lang.reflect.Method;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A script editor bound to the String property get&lt;property&gt;/set&lt;property&gt; of a
 * config item; each edit is stored.
 */
public class EditorUI extends JPanel implements DocumentListener
{
    private BaseConfiguration config;
    /**
     * Found by name at construction: for example, property Script resolves getScript() and
     * setScript(String). getMethod finds public methods only, including inherited ones.
     */
    private Method getter;
    private Method setter;
    private JTextArea text = new JTextArea();
    private boolean updating = false;

    public EditorUI(BaseConfiguration config, String property)
    {
        super(new BorderLayout());
        this.config = config;
        try
        {
            getter = config.getClass().getMethod("get" + property);
            setter = config.getClass().getMethod("set" + property, String.class);
        }
        catch (Exception e)
        {
            Util.messageError(e);
        }
        text.setFont(UserPreferences.getDefaultInstance().getEditorFont());
        add(BorderLayout.CENTER, new JScrollPane(text));
        updateEditor();
        // The listener is attached after the first load, so filling in the initial text stores
        // nothing.
        text.getDocument().addDocumentListener(this);
    }

    /** Reloads the text from the config item. */
    public void updateEditor()
    {
        // setText fires remove and insert events; the flag makes store ignore them, so a reload
        // does not rewrite the property. A null value is shown as empty text.
        updating = true;
        try
        {
            Object value = getter.invoke(config);
            text.setText(value == null ? "" : value.toString());
        }
        catch (Exception e)
        {
            Util.messageError(e);
        }
        // The flag is reset after the catch, so a failing getter does not leave the editor
        // ignoring later edits.
        updating = false;
    }

    private void store()
    {
        if (updating)
            return;
        try
        {
            // The complete text is stored on every insert or remove, rather than just the change.
            setter.invoke(config, text.getText());
        }
        catch (Exception e)
        {
            Util.messageError(e);
        }
    }

    public void insertUpdate(DocumentEvent e)
    {
        store();
    }

    public void removeUpdate(DocumentEvent e)
    {
        store();
    }

    /**
     * Attribute changes leave the text as it is, so there is nothing to store.
     */
    public void changedUpdate(DocumentEvent e)
    {
    }
}
