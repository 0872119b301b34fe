/*
 * Checks DateConverter.create and convert, which turn date, time or datetime text into either text
 * or a date object, depending on the type code passed. The results show the codes: 12 gives text,
 * 91 a date, 92 a time and 93 a datetime. The options helper reads its arguments as name, value
 * pairs into ConnectionOptions. An Attribute carries the column name, its type code and a flag
 * that decides what empty input becomes.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DateConverterTest {
    static ConnectionOptions options(String... pairs) {
        ConnectionOptions o = new ConnectionOptions();
        // Arguments alternate name, value.
        for (int i = 0; i < pairs.length; i += 2) o.set(pairs[i], pairs[i + 1]);
        return o;
    }

    @Test
    void convertsEachColumnTypeInItsFormat() throws Exception {
        DateConverter date = DateConverter.create(options(), new Attribute("d", 91, true));
        // With code 12 the text comes back as a String; with 91 it comes back as a date object
        // whose toString is the same ISO text.
        assertEquals("2024-03-05", date.convert("2024-03-05", 12, 0));
        assertEquals("2024-03-05", date.convert("2024-03-05", 91, 0).toString());

        DateConverter time = DateConverter.create(options(), new Attribute("t", 92, true));
        // A TIME attribute gets the TimeColumn subtype, and its text output keeps the
        // milliseconds.
        assertTrue(time instanceof TimeColumn);
        assertEquals("10:20:30.125", time.convert("10:20:30.125", 12, 0));

        ConnectionOptions gmt = options("ConvertDatetimeToGMT", "true", "DateStringFormat", "dd/MM/yyyy", "TimeStringFormat", "HH.mm");
        DateConverter both = DateConverter.create(gmt, new Attribute("dt", 93, true));
        // Datetime text output uses DateStringFormat and TimeStringFormat joined by a space, and
        // shows the hour as written in the Z value, 10.20. Asking for the same value as 92 or 93
        // gives a time or a timestamp object instead.
        assertEquals("05/03/2024 10.20", both.convert("2024-03-05T10:20:30.000Z", 12, 0));
        assertEquals("10:20:30", both.convert("2024-03-05T10:20:30.000Z", 92, 0).toString());
        assertEquals("2024-03-05 10:20:30", both.convert("2024-03-05T10:20:30.000Z", 93, 0).toString());
    }

    @Test
    void emptyDataGivesNullOrTheZeroDate() throws Exception {
        // Empty input gives null when the attribute's flag is true and 0001-01-01 00:00:00 when it
        // is false. MinimumDateTime gives that zero datetime for null input even with the flag
        // true, while null options, or a time asked of a datetime attribute, give null.
        assertNull(DateConverter.create(options(), new Attribute("d", 91, true)).convert("", 91, 0));
        assertEquals("0001-01-01 00:00:00", DateConverter.create(options(), new Attribute("d", 91, false)).convert("", 91, 0).toString());
        assertEquals("0001-01-01 00:00:00", DateConverter.create(options("MinimumDateTime", "true"), new Attribute("d", 93, true)).convert(null, 93, 0).toString());
        assertNull(DateConverter.create(null, new Attribute("d", 93, true)).convert("", 93, 0));
        assertNull(DateConverter.create(options(), new Attribute("dt", 93, true)).convert("", 92, 0));
    }

    @Test
    void independentTimeKeepsTheTimeAsWritten() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // Kolkata is UTC+5:30, so the default conversion moves 10:20:30Z to 15:50:30. The finally
        // block restores the JVM default zone so other tests are not shifted.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Attribute attribute = new Attribute("dt", 93, true);
            assertEquals("2024-03-05 15:50:30", DateConverter.create(options(), attribute).convert("2024-03-05T10:20:30.000Z", 93, 0).toString());
            // useIndependentTime on the attribute keeps the wall-clock time exactly as written in
            // the text.
            attribute.setProperty("useIndependentTime", "true");
            assertEquals("2024-03-05 10:20:30", DateConverter.create(options(), attribute).convert("2024-03-05T10:20:30.000Z", 93, 0).toString());
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    void invalidDateIsAnErrorOrNull() throws Exception {
        // Unparseable text throws, unless ReplaceInvalidDatesWithNull is set, which turns it into
        // null.
        assertThrows(ParseException2.class, () -> DateConverter.create(options(), new Attribute("d", 91, true)).convert("soon", 91, 0));
        assertNull(DateConverter.create(options("ReplaceInvalidDatesWithNull", "true"), new Attribute("d", 91, true)).convert("soon", 91, 0));
    }
}
