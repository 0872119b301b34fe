/*
 * Builds a MIME multipart body from rows and parses such a body back into rows. Rows live in two
 * parallel lists, fields and keys, which addRow and setInput keep the same length. The setters
 * fill a row by index. finish turns each row into a part whose headers are its fields and whose
 * base64 content is its key. setInput appends the parts of a body to the same lists, keeping
 * header values encoded until the getters decode them.
 */
package RalveLin;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes table rows as a MIME multipart body, one part a row: the row's fields are the part's
 * headers (non-ASCII text as RFC 2047 encoded words in the CharSet) and its key is the part's
 * content. Reads such a body back. Options: CharSet, IncludeHeaders, TempFilePath.
 */
public class TableBuilder
{
    /**
     * Looked up by exact name, so CharSet, IncludeHeaders and TempFilePath must be spelled with
     * this case.
     */
    private final Map<String, String> options = new HashMap<String, String>();
    /**
     * One insertion-ordered map a row, so a row's headers are written in the order its fields were
     * first set; index i belongs with keys index i.
     */
    private final List<Map<String, String>> fields = new ArrayList<Map<String, String>>();
    /**
     * Null until setKey; finish writes a null key as empty content.
     */
    private final List<byte[]> keys = new ArrayList<byte[]>();
    private String fileName;
    private byte[] rows;
    private String headers;
    /**
     * Preamble of the last body read, which holds the body's own headers when they were written
     * with it.
     */
    private String info;

    public void addOption(String option)
    {
        // The option must contain '='; without one eq is -1 and substring throws. The name ends at
        // the first '=', so "Name=x=y" maps Name to "x=y".
        int eq = option.indexOf('=');
        options.put(option.substring(0, eq), option.substring(eq + 1));
    }

    public void setCharSet(String charSet)
    {
        options.put("CharSet", charSet);
    }

    public void setTempPath(String tempPath)
    {
        options.put("TempFilePath", tempPath);
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void addRow()
    {
        // A row and its null key are added together so both lists stay the same length; rows are
        // numbered from 0 in the order added.
        fields.add(new LinkedHashMap<String, String>());
        keys.add(null);
    }

    public void setKey(int row, byte[] key)
    {
        // The row must already exist, else the list throws IndexOutOfBoundsException; the array is
        // stored as given.
        keys.set(row, key);
    }

    public void setLabel(int row, String value)
    {
        set(row, "Label", value);
    }

    public void setNote(int row, String value)
    {
        set(row, "Note", value);
    }

    public void setRemark(int row, String value)
    {
        set(row, "Remark", value);
    }

    public void setSource(int row, String value)
    {
        set(row, "Source", value);
    }

    public void setFormat(int row, String value)
    {
        set(row, "Format", value);
    }

    public void setPattern(int row, String value)
    {
        set(row, "Pattern", value);
    }

    public void setTag(int row, String value)
    {
        set(row, "Tag", value);
    }

    public void setOrigin(int row, String value)
    {
        set(row, "Origin", value);
    }

    public void setFlags(int row, String value)
    {
        set(row, "Flags", value);
    }

    private void set(int row, String name, String value)
    {
        // Null is ignored, so it cannot clear a field set earlier; a second value replaces the
        // first and keeps its place in the order.
        if (value != null)
        {
            fields.get(row).put(name, value);
        }
    }

    /** Writes the rows added so far into the body (getRows) and its headers (getHeaders). */
    public void finish()
    {
        Path temp = null;
        try
        {
            MimeMultipart body = new MimeMultipart();
            for (int i = 0; i < keys.size(); i++)
            {
                MimeBodyPart part = new MimeBodyPart();
                for (Map.Entry<String, String> field : fields.get(i).entrySet())
                {
                    // All-ASCII values pass unchanged; others become RFC 2047 encoded words in the
                    // CharSet.
                    String value = MimeUtility.encodeText(field.getValue(), charSet(), null);
                    // Folding counts the name, colon and space as already used, so a Label value
                    // folds as if 7 characters were on its line.
                    part.setHeader(field.getKey(), MimeUtility.fold(field.getKey().length() + 2, value));
                }
                // A row with no key gets an empty part.
                byte[] key = keys.get(i) == null ? new byte[0] : keys.get(i);
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(key, "application/octet-stream")));
                // Set explicitly so each part declares octet-stream content in base64, which
                // getInputStream in setInput decodes back to the key bytes.
                part.setHeader("Content-Type", "application/octet-stream");
                part.setHeader("Content-Transfer-Encoding", "base64");
                body.addBodyPart(part);
            }
            // The content type carries the boundary this body is written with, so these headers
            // describe exactly the bytes written below.
            headers = "MIME-Version: 1.0\r\nContent-Type: " + body.getContentType() + "\r\n";

            ByteArrayOutputStream memory = new ByteArrayOutputStream();
            String tempPath = options.get("TempFilePath");
            // With a TempFilePath the body is spooled to a new file in that directory, read back
            // and deleted in finally; otherwise it stays in memory.
            if (!StringUtil.isEmpty(tempPath))
            {
                temp = Files.createTempFile(Paths.get(tempPath), "table", ".tmp");
            }
            try (OutputStream out = temp == null ? memory : Files.newOutputStream(temp))
            {
                if ("true".equalsIgnoreCase(options.get("IncludeHeaders")))
                {
                    // The extra CRLF leaves a blank line between these headers and the body;
                    // setInput then sees these headers as the preamble.
                    out.write((headers + "\r\n").getBytes(StandardCharsets.US_ASCII));
                }
                body.writeTo(out);
            }
            // The file is read only after the try has closed its stream, so every byte is flushed.
            rows = temp == null ? memory.toByteArray() : Files.readAllBytes(temp);
        }
        catch (IOException | MessagingException e)
        {
            // headers may already be set when writing fails.
            throw new IllegalStateException("Table not written: " + e.getMessage(), e);
        }
        finally
        {
            // Runs on success and on failure; delete ignores null and any error.
            delete(temp);
        }
    }

    public byte[] getRows()
    {
        return rows;
    }

    public String getHeaders()
    {
        return headers;
    }

    /** Reads a body written by finish(), with or without its headers, into the rows. */
    public void setInput(InputStream stream)
    {
        Path temp = null;
        try
        {
            DataSource source;
            String tempPath = options.get("TempFilePath");
            // Without TempFilePath the whole stream is read into memory; with it the stream is
            // copied to a temp file that is deleted once parsing ends.
            if (StringUtil.isEmpty(tempPath))
            {
                ByteArrayDataSource bytes = new ByteArrayDataSource(stream, "multipart/mixed");
                bytes.setName(fileName);
                source = bytes;
            }
            else
            {
                temp = Files.createTempFile(Paths.get(tempPath), "table", ".tmp");
                Files.copy(stream, temp, StandardCopyOption.REPLACE_EXISTING);
                source = new jakarta.activation.FileDataSource(temp.toFile());
            }
            // With no boundary given, the first "--" line is the boundary; what precedes it
            // (the body's headers, when written with them) is the preamble.
            MimeMultipart body = new MimeMultipart(source);
            // Parts are read fully inside the try, because the temp file behind them is deleted in
            // finally.
            for (int i = 0; i < body.getCount(); i++)
            {
                BodyPart part = body.getBodyPart(i);
                Map<String, String> row = new LinkedHashMap<String, String>();
                // Only these names are read back; a header a part lacks is stored as null, which
                // get returns as null.
                for (String name : new String[] { "Label", "Note", "Remark", "Source", "Format", "Pattern", "Tag", "Origin" })
                {
                    String[] value = part.getHeader(name);
                    // Only the first value of a repeated header is kept, unfolded but still
                    // encoded; get decodes it on each read.
                    row.put(name, value == null ? null : MimeUtility.unfold(value[0]));
                }
                // Rows are appended after any rows already held.
                fields.add(row);
                try (InputStream content = part.getInputStream())
                {
                    // getInputStream undoes the base64 transfer encoding, so the key comes back as
                    // the bytes written; an empty part reads as an empty array.
                    keys.add(content.readAllBytes());
                }
            }
            info = body.getPreamble();
        }
        catch (IOException | MessagingException e)
        {
            // The file name, when set, leads the message so the failing input can be told apart.
            throw new IllegalArgumentException((fileName == null ? "" : fileName + ": ") + "Table not read: " + e.getMessage(), e);
        }
        finally
        {
            delete(temp);
        }
    }

    public int getCount()
    {
        return keys.size();
    }

    /** The row's key as text in the CharSet. */
    public String getKey(int row)
    {
        // Charset.forName throws for a CharSet name Java does not know.
        return new String(keys.get(row), java.nio.charset.Charset.forName(charSet()));
    }

    public byte[] getRaw(int row)
    {
        return keys.get(row);
    }

    public String getLabel(int row)
    {
        return get(row, "Label");
    }

    public String getNote(int row)
    {
        return get(row, "Note");
    }

    public String getRemark(int row)
    {
        return get(row, "Remark");
    }

    public String getSource(int row)
    {
        return get(row, "Source");
    }

    public String getFormat(int row)
    {
        return get(row, "Format");
    }

    public String getPattern(int row)
    {
        return get(row, "Pattern");
    }

    public String getTag(int row)
    {
        return get(row, "Tag");
    }

    public String getOrigin(int row)
    {
        return get(row, "Origin");
    }

    /** The tag as it stands in the body, encoded words not decoded. */
    public String getRawTag(int row)
    {
        return fields.get(row).get("Tag");
    }

    public String getInfo()
    {
        return info;
    }

    private String get(int row, String name)
    {
        // Values from setInput are still encoded and values set directly are plain; decodeText
        // returns plain text as it is and decodes encoded words.
        String value = fields.get(row).get(name);
        try
        {
            return value == null ? null : MimeUtility.decodeText(value);
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            // An encoded word in a charset Java lacks is reported with the field's name.
            throw new IllegalArgumentException(name + ": " + e.getMessage(), e);
        }
    }

    private String charSet()
    {
        String charSet = options.get("CharSet");
        // UTF-8 when the option is absent or empty.
        return StringUtil.isEmpty(charSet) ? "UTF-8" : charSet;
    }

    private static void delete(Path temp)
    {
        try
        {
            if (temp != null)
            {
                // Errors are swallowed so cleanup never hides the result or the first error.
                Files.deleteIfExists(temp);
            }
        }
        catch (IOException e)
        {
            // the temp file stays behind
        }
    }
}
