/*
 * Changes the link criteria of the CopyUsers output Connector through the config model while a
 * LinkCriteriaUI table shows them. The cell helper reads each cell through the table's own
 * renderer and appends " (inherited)" when the rendered font is italic, so the checks see both the
 * text and how the row is marked. The test expects inherited rows to appear after inheriting from
 * Connectors/UserFile, a renamed criterion to stay visible, and an own advanced script to end the
 * inheritance.
 */
package com.ibm.di.admin.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.di.admin.Configs;
import com.ibm.di.admin.Swing;
import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.config.interfaces.LinkCriteriaConfig;
import com.ibm.di.config.interfaces.LinkCriteriaItem;
import com.ibm.di.config.interfaces.MetamergeConfig;

import java.awt.Component;
import java.awt.Font;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkCriteriaUITest
{
    @TempDir
    Path dir;

    private String cell(JTable table, int row, int col)
    {
        // Going through the renderer instead of getValueAt gives the text and font as the user
        // sees them.
        Component c = table.getCellRenderer(row, col).getTableCellRendererComponent(table, table.getValueAt(row, col), false, false, row, col);
        return ((JLabel) c).getText() + (c.getFont().isItalic() ? " (inherited)" : "");
    }

    @Test
    void editLinkCriteria() throws Exception
    {
        MetamergeConfig mc = Configs.open(dir);
        ConnectorConfig output = (ConnectorConfig) mc.lookup("AssemblyLines/CopyUsers/output");
        LinkCriteriaConfig lc = output.getLinkCriteria();
        LinkCriteriaUI ui = new LinkCriteriaUI(output);
        JTable table = Swing.find(ui, JTable.class).get(0);
        assertEquals(1, table.getRowCount());

        // inherit the criteria of Connectors/UserFile, as the chooser does
        lc.updateInheritsFrom("Connectors/UserFile");
        // One own row plus one inherited row makes the count go from 1 to 2.
        assertEquals(2, table.getRowCount());
        assertEquals("mail (inherited)", cell(table, 1, 0));
        // The own row comes first at index 0, and the inherited row follows it.
        assertEquals("uid", cell(table, 0, 0));

        // a renamed criteria is still shown
        LinkCriteriaItem item = lc.getCriteria("byUid");
        item.setName("byUidRenamed");
        item.setStringParameter("value", "$employeeNumber");
        // Column 2 shows the value parameter of the criterion in row 0.
        assertEquals("$employeeNumber", cell(table, 0, 2));

        // a script of its own ends the inheritance and switches to advanced mode
        lc.setAdvancedLinkCriteria("ret.filter = \"(uid=x)\";");
        assertNull(lc.getInheritsFromRef());
        assertTrue(lc.getAdvancedLinkMode());
        // With the inheritance gone, only the own row is left.
        assertEquals(1, table.getRowCount());
        assertTrue(mc.getModified());
    }
}
