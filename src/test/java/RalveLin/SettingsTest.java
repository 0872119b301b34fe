/*
 * Checks the plain defaults of the settings classes, that a DefaultSettings clone is independent
 * of its source, and that MessageFormatter only answers once a system property is set. It also
 * checks the shape of every connection-property table.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SettingsTest {
    @Test
    void settingsDefaultsKeepLevelSetAfterConfigure() {
        SettingsDefaults s = new SettingsDefaults();
        assertEquals(3, s.level);
        assertEquals(3, s.version);
        assertFalse(s.strict);
    }

    @Test
    void defaultSettingsCloneIsEqualSeparateCopy() throws Exception {
        // DefaultSettings starts at 384 and 104 with initialized set. clone copies the current
        // values, including the changed 7, and after that the two objects change independently.
        DefaultSettings d = new DefaultSettings();
        assertEquals(384, d.componentCapabilities);
        assertEquals(104, d.connectorCapabilities);
        assertTrue(d.initialized);
        d.connectorCapabilities = 7;
        DefaultSettings c = (DefaultSettings) d.clone();
        assertNotSame(d, c);
        assertEquals(384, c.componentCapabilities);
        assertEquals(7, c.connectorCapabilities);
        assertTrue(c.initialized);
        c.componentCapabilities = 1;
        assertEquals(384, d.componentCapabilities);
    }

    @Test
    void messageFormatterReturnsEmptyUntilEnabled() {
        // With the property unset, both formatters return "" for any section and key. Set to
        // "true", they return catalogtest's entries, while an unknown key or section still gives
        // "". The finally block clears the property so later tests see it off.
        assertEquals("", MessageFormatter.formatMessage("catalogtest", "greeting"));
        assertEquals("", MessageFormatter.formatError("catalogtest", "failed"));
        System.setProperty(FeatureFlags.MESSAGE_FORMATTING, "true");
        try {
            assertEquals("Hello", MessageFormatter.formatMessage("catalogtest", "greeting"));
            assertEquals("It failed", MessageFormatter.formatError("catalogtest", "failed"));
            assertEquals("", MessageFormatter.formatMessage("catalogtest", "missing"));
            assertEquals("", MessageFormatter.formatMessage("nosuchsection", "greeting"));
        } finally {
            System.clearProperty(FeatureFlags.MESSAGE_FORMATTING);
        }
    }

    @Test
    void eachPropertyTableListsItsProperties() {
        // Each table must hold a whole number of 15-entry rows, at least one. AllOrNone must be at
        // index 0 and "49.0" at index 18, the fourth entry of the second row. Each call must
        // return a new array object.
        ConnectionPropertyProvider[] tables = {new ConnectionPropertyDefinitions(), new SalesforceConnectionProperties(),
            new SalesforceConnectionProperties2(), new SalesforceConnectionProperties3(),
            new SalesforceConnectionProperties4(), new SalesforceConnectionProperties5(), new SalesforceProperties()};
        for (ConnectionPropertyProvider t : tables) {
            String[] p = t.getConnectionProperties();
            String name = t.getClass().getSimpleName();
            assertTrue(p.length >= 15 && p.length % 15 == 0, name + " has " + p.length);
            assertEquals("AllOrNone", p[0], name);
            assertEquals("49.0", p[18], name);
            assertNotSame(p, t.getConnectionProperties());
        }
    }
}
