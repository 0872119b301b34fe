/*
 * Tests QueryParameterContext's process-wide state and its per-instance parameter lookup.
 * initialize fills two static fields, primarySettings and secondarySettings, and sets up logging,
 * so the BeforeEach hook clears those fields by reflection. Without that, settings from an earlier
 * test would leak into the next one. Other tests check how parameters are found by name, what
 * happens when none are assigned, and how date and time escape codes change the way a value
 * prints.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryParameterContextTest {
  @TempDir
  Path dir;

  /**
   * Nulling both static fields before each test makes the first initialize in a test the one that
   * sets them. Without this, the set-once check below would see settings left by an earlier test.
   */
  @BeforeEach
  void clearSharedSettings() throws Exception {
    for (String name : new String[] {"primarySettings", "secondarySettings"}) {
      Field f = QueryParameterContext.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, null);
    }
  }

  @Test
  void dateSettingsSetOnceLoggingEveryCall() throws Exception {
    Path log = dir.resolve("sql.log");
    QueryParameterContext.initialize(DateConverterTest.options("ReplaceInvalidDatesWithNull", "true",
        "ConvertDateTimeToGmt", "true", "Verbosity", "5", "LogFile", log.toString()));
    // Both the primary (true) and the secondary (false) settings carry the two flags given in the
    // options.
    DateFormatSettings first = QueryParameterContext.getSettings(true);
    for (DateFormatSettings s : new DateFormatSettings[] {first, QueryParameterContext.getSettings(false)}) {
      assertTrue(s.isReplaceInvalidDatesWithNull());
      assertTrue(s.isConvertDateTimeToGmt());
    }
    QueryParameterContext.logInfo("select one");
    QueryParameterContext.logMessage("select two", 3);
    List<String> lines = Files.readAllLines(log);
    // Both the info call and the level-3 message are written at Verbosity 5, so the file holds
    // exactly two lines.
    assertEquals(2, lines.size());
    assertTrue(lines.get(0).contains("\t6\tSQL \tMessag\tselect one"), lines.get(0));

    DateFormatSettings managed = DateFormatSettings.DEFAULT.clone();
    ManagedConnectionOptions quiet = new ManagedConnectionOptions(4, managed, managed);
    quiet.set("LogFile", log.toString());
    // A second initialize with verbosity 4 keeps the settings from the first call, which
    // assertSame proves. It does switch logging off, so the next logInfo adds no line.
    QueryParameterContext.initialize(quiet);
    assertSame(first, QueryParameterContext.getSettings(true));
    assertFalse(QueryParameterContext.isLoggingEnabled());
    QueryParameterContext.logInfo("not logged");
    assertEquals(2, Files.readAllLines(log).size());
  }

  @Test
  void managedOptionsGiveTheirSettings() throws Exception {
    DateFormatSettings primary = DateFormatSettings.DEFAULT.clone(), secondary = DateFormatSettings.DEFAULT.clone();
    ManagedConnectionOptions managed = new ManagedConnectionOptions(5, primary, secondary);
    managed.set("LogFile", dir.resolve("sql.log").toString());
    // With ManagedConnectionOptions, getSettings returns the very objects that were handed in, not
    // copies.
    QueryParameterContext.initialize(managed);
    assertSame(primary, QueryParameterContext.getSettings(true));
    assertSame(secondary, QueryParameterContext.getSettings(false));
    assertTrue(QueryParameterContext.isLoggingEnabled());
  }

  @Test
  void findsParametersByStrippedName() throws Exception {
    ParameterList list = new ParameterList();
    list.add(new Parameter("@Id", 4, "1"));
    list.add(new Parameter("?Name", 12, "Acme"));
    // Lookup ignores a leading @ or ? and ignores case. So "id" finds "@Id", and both "@NAME" and
    // "?name" find "?Name". An absent name throws with the name quoted in the message.
    QueryParameterContext ctx = new QueryParameterContext(null, list, ParameterValidator.EXECUTE, null, null);
    assertEquals("1", ctx.findParameter("id").getValue());
    assertEquals("Acme", ctx.findParameter("@NAME").getValue());
    assertEquals("Acme", ctx.findParameter("?name").getValue());
    assertTrue(assertThrows(Exception.class, () -> ctx.findParameter("Phone")).getMessage().contains("'Phone' not found"));
  }

  @Test
  void missingParametersAllowedOnlyWhereTheCommandTypeSays() throws Exception {
    // With EXECUTE and an empty list, the lookup throws "Parameters not assigned". With
    // SCHEMA_ONLY and a null list, it returns a new parameter under the asked name with value "0".
    QueryParameterContext run = new QueryParameterContext(null, new ParameterList(), ParameterValidator.EXECUTE, null, null);
    assertEquals("Parameters not assigned", assertThrows(Exception.class, () -> run.findParameter("@x")).getMessage());
    Parameter p = new QueryParameterContext(null, null, ParameterValidator.SCHEMA_ONLY, null, null).findParameter("@x");
    assertEquals("@x", p.getName());
    assertEquals("0", p.getValue());
  }

  @Test
  void escapesMarkDateOrTime() throws Exception {
    // The escape code decides how the same value prints: 93 gives date and time, 92 the time
    // alone, 91 the date alone. Each call replaces the earlier choice, which is why the date comes
    // back after the time-only form.
    DateTimeValue d = new DateTimeValue(2024, 1, 2, 3, 4, 5, 0);
    QueryParameterContext.applyEscape(d, 93);
    assertEquals("2024-01-02 03:04:05", d.toString());
    QueryParameterContext.applyEscape(d, 92);
    assertEquals("03:04:05", d.toString());
    QueryParameterContext.applyEscape(d, 91);
    assertEquals("2024-01-02", d.toString());
  }
}
