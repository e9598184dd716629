/*
 * Checks that RecentFilesMenu follows the recently used list in UserPreferences. Paths added with
 * addLRU show up newest first, a path to a file that does not exist is left out, and clicking an
 * item hands the listener an OpenConfigEvent whose action command is that path.
 */
package com.ibm.di.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.di.admin.event.OpenConfigEvent;

import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecentFilesMenuTest
{
    @TempDir
    Path dir;

    @Test
    void recentFilesAreListedAndOpened() throws Exception
    {
        // Loading Configs runs its static block, which points the preferences at a temporary file
        // before UserPreferences is first used.
        Configs.open(dir);
        String a = Files.writeString(dir.resolve("a.xml"), "<MetamergeConfig/>").toString();
        String b = Files.writeString(dir.resolve("b.xml"), "<MetamergeConfig/>").toString();
        List<ActionEvent> opened = new ArrayList<>();
        RecentFilesMenu menu = new RecentFilesMenu();
        menu.setResource("miadmin.menu.File.Recent");
        menu.setListener(opened::add);
        // The menu is built before any addLRU call, so the checks below show that it follows later
        // changes to the list.
        menu.getMenuItem();

        UserPreferences prefs = UserPreferences.getDefaultInstance();
        prefs.addLRU(a);
        // gone.xml is never written, so this path names a missing file.
        prefs.addLRU(dir.resolve("gone.xml").toString());
        prefs.addLRU(b);
        // the latest first; a file that does not exist is left out
        assertEquals(b, menu.getItem(0).getText());
        assertEquals(a, menu.getItem(1).getText());
        assertEquals(2, menu.getItemCount());

        // Item 1 is a.xml, because b.xml was added last and is listed first.
        menu.getItem(1).doClick();
        assertEquals(1, opened.size());
        assertTrue(opened.get(0) instanceof OpenConfigEvent);
        assertEquals(a, opened.get(0).getActionCommand());
    }
}
