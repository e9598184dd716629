/*
 * Tests TriggerUI, the form for the OnNewFile event handler of the example config. The first test
 * selects the second entry of the template combo box. It expects exactly one INHERIT_FROM property
 * change naming that template, the template's pollInterval shown on the form with value 10 in the
 * config, and text typed into the directory field written straight to the config, marking it
 * modified. The second test removes javaclass and triggers help, and expects nothing written to
 * System.err.
 */
package com.ibm.di.admin.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.di.admin.Configs;
import com.ibm.di.admin.Swing;
import com.ibm.di.config.interfaces.EventHandlerConfig;
import com.ibm.di.config.interfaces.MetamergeConfig;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TriggerUITest
{
    @TempDir
    Path dir;

    /**
     * The texts of all JLabels on the form tell which parameters it shows.
     */
    private List<String> labels(TriggerUI ui)
    {
        List<String> texts = new ArrayList<>();
        for (JLabel l : Swing.find(ui, JLabel.class))
            texts.add(l.getText());
        return texts;
    }

    @Test
    void chooseTemplateAndEdit() throws Exception
    {
        MetamergeConfig mc = Configs.open(dir);
        EventHandlerConfig eh = mc.getEventHandler("OnNewFile");
        TriggerUI ui = new TriggerUI(eh);
        List<String> inheritance = new ArrayList<>();
        // Records every new inherit-from value, so the check after the selection can see exactly
        // what was fired.
        ui.addPropertyChangeListener(TitledPanel.INHERIT_FROM, e -> inheritance.add((String) e.getNewValue()));
        assertTrue(labels(ui).contains("directory"));
        assertFalse(labels(ui).contains("pollInterval"));

        ComboBoxUI template = Swing.find(ui, ComboBoxUI.class).get(0);
        assertEquals("system:/EventHandlers/PollingTemplate", template.getItemAt(1));
        // Selecting in the combo box is the only step; the inheritance, the new field and the
        // config value below all follow from it.
        template.setSelectedIndex(1);

        // the form now shows the template's parameters too
        assertEquals(List.of("system:/EventHandlers/PollingTemplate"), inheritance);
        assertTrue(labels(ui).contains("pollInterval"));
        // Reads the config model, not the form, to show that the template value reached the
        // handler's connection config.
        assertEquals("10", eh.getConnectionConfig().getStringParameter("pollInterval"));

        JTextField directory = null;
        List<JTextField> fields = Swing.find(ui, JTextField.class);
        for (JTextField f : fields)
            if ("incoming".equals(f.getText()))
                directory = f;
        directory.setText("inbox");
        // setText alone, with no action event, must update the config.
        assertEquals("inbox", eh.getConnectionConfig().getStringParameter("directory"));
        assertTrue(mc.getModified());
    }

    @Test
    void helpWithoutForm() throws Exception
    {
        MetamergeConfig mc = Configs.open(dir);
        EventHandlerConfig eh = mc.getEventHandler("OnNewFile");
        // Removing javaclass before building the UI sets up the case named by the test.
        eh.getConnectionConfig().removeParameter("javaclass");
        TriggerUI ui = new TriggerUI(eh);

        // errors are shown through Util.messageError, which prints them
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // Autoflush sends each print straight into the buffer. The original stream is restored in
        // finally even if the action throws.
        System.setErr(new PrintStream(err, true));
        try
        {
            ui.actionPerformed(new ActionEvent(ui, ActionEvent.ACTION_PERFORMED, "general.help"));
        }
        finally
        {
            System.setErr(old);
        }
        // An empty buffer means no error was reported.
        assertEquals("", err.toString());
    }
}
