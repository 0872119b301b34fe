package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodecUtilTest
{
    private static final byte[] DATA = "Grüße, tables & codecs?\n\u0000\u00ff".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    @Test
    void everyReversibleModeRoundTrips() throws Exception
    {
        assertArrayEquals(Base64.getEncoder().encode(DATA), CodecUtil.encode(DATA, CodecUtil.TYPE_1));
        for (int mode : new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 11 })
        {
            byte[] encoded = CodecUtil.encode(DATA, mode);
            assertFalse(java.util.Arrays.equals(DATA, encoded), "mode " + mode);
            assertArrayEquals(DATA, CodecUtil.decode(encoded, mode), "mode " + mode);
        }
        assertNull(CodecUtil.encode(null, CodecUtil.TYPE_1));
        assertNull(CodecUtil.decode(null, CodecUtil.TYPE_1));
    }

    @Test
    void hmacTakesAlgorithmAndVersionFromOptions() throws Exception
    {
        assertArrayEquals(mac("HmacSHA256"), CodecUtil.encodeWithOptions(DATA, CodecUtil.TYPE_10, "k3y", "SHA", "256", null));
        assertArrayEquals(mac("HmacSHA512"), CodecUtil.encodeWithOptions(DATA, CodecUtil.TYPE_10, "k3y", "SHA-512", null, null));
    }

    private static byte[] mac(String name) throws Exception
    {
        Mac mac = Mac.getInstance(name);
        mac.init(new SecretKeySpec("k3y".getBytes(StandardCharsets.UTF_8), name));
        return mac.doFinal(DATA);
    }

    @Test
    void uuEncodingIsRefused()
    {
        ParseException2 e = assertThrows(ParseException2.class, () -> CodecUtil.encode(DATA, CodecUtil.TYPE_0));
        assertEquals("The UUencoding is not supported.", e.getMessage());
        e = assertThrows(ParseException2.class, () -> CodecUtil.decode(DATA, CodecUtil.TYPE_0));
        assertEquals("UUdecode", e.getCode());
    }

    @Test
    void tempPathWorksThroughATempFile() throws Exception
    {
        byte[] encoded = CodecUtil.encodeWithOptions(DATA, CodecUtil.TYPE_6, null, null, null, dir.toString());
        assertArrayEquals(DATA, CodecUtil.decode(encoded, CodecUtil.TYPE_6));
        try (var files = Files.list(dir))
        {
            assertEquals(0, files.count());
        }
        String missing = dir.resolve("missing").toString();
        assertThrows(ParseException2.class, () -> CodecUtil.encodeWithOptions(DATA, CodecUtil.TYPE_1, null, null, null, missing));
    }

    private static TableRow[] rows()
    {
        TableRow[] rows = new TableRow[2];
        for (int i = 0; i < rows.length; i++)
        {
            TableRow row = rows[i] = new TableRow();
            row.setKey(("key " + i + " \u0001").getBytes(StandardCharsets.UTF_8));
            row.setLabel("Läbel " + i);
            row.setNote("note " + i);
            row.setRemark("remark " + i);
            row.setSource("source " + i);
            row.setFormat("format " + i);
            row.setPattern("p*" + i);
            row.setTag("tag ü" + i);
            row.setOrigin("origin " + i);
            row.setFlags("flags " + i);
        }
        return rows;
    }

    @Test
    void tableWithHeadersReadsBackFromBytes()
    {
        TableResult table = CodecUtil.buildTable(rows(), true, "UTF-8", null);
        assertTrue(table.getHeaders().contains("multipart/mixed"));

        ResultSetData data = CodecUtil.readResult(table.getRows(), "t.mime", "UTF-8");
        assertTrue(data.getInfo().contains("Content-Type: multipart/mixed"));
        assertEquals(2, data.getRows().length);
        for (int i = 0; i < 2; i++)
        {
            TableRow row = data.getRows()[i];
            assertArrayEquals(("key " + i + " \u0001").getBytes(StandardCharsets.UTF_8), row.getKey());
            assertEquals("Läbel " + i, row.getLabel());
            assertEquals("note " + i, row.getNote());
            assertEquals("remark " + i, row.getRemark());
            assertEquals("source " + i, row.getSource());
            assertEquals("format " + i, row.getFormat());
            assertEquals("p*" + i, row.getPattern());
            assertTrue(row.getTag().startsWith("=?UTF-8?"), row.getTag());
            assertNull(row.getFlags());
        }
    }

    @Test
    void tableWithoutHeadersReadsBackFromFileThroughTempPath() throws Exception
    {
        Path file = dir.resolve("table.mime");
        Files.write(file, CodecUtil.buildTable(rows(), false, null, dir.toString()).getRows());

        ResultSetData data = CodecUtil.readFile(file.toString(), "table.mime", "UTF-8", dir.toString());
        assertEquals(2, data.getRows().length);
        TableRow row = data.getRows()[1];
        assertEquals("tag ü1", row.getTag());
        assertEquals("origin 1", row.getFlags());
        assertEquals("Läbel 1", row.getLabel());
        try (var files = Files.list(dir))
        {
            assertEquals(1, files.count());
        }
    }
}
