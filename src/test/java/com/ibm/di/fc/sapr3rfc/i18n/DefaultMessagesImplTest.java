/*
 * Loads the aboutdi bundle through DefaultMessagesImpl, fills the placeholder of Line2 with "7",
 * and reads Line1 unchanged. It expects an unknown bundle name to fail in the constructor with
 * MissingResourceException.
 */
package com.ibm.di.fc.sapr3rfc.i18n;

import static org.junit.jupiter.api.Assertions.*;

import java.util.MissingResourceException;

import org.junit.jupiter.api.Test;

class DefaultMessagesImplTest
{
    @Test
    void messagesFromBundle()
    {
        Messages m = new DefaultMessagesImpl("aboutdi");
        assertEquals("Version 7", m.getMessage("Line2", new Object[] {"7"}));
        assertEquals("Config Editor", m.getMessage("Line1"));
        assertThrows(MissingResourceException.class, () -> new DefaultMessagesImpl("no.such.bundle"));
    }
}
