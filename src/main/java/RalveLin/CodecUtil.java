/*
 * Static helpers that wrap two engines: Base64Codec turns byte arrays into encoded output and back
 * under a numeric mode, and TableBuilder either fills a table from TableRow values or parses bytes
 * or a file into rows. Each call creates a fresh engine and first turns its GUI option off. It
 * then applies a string option only when its argument is non-empty, so null and empty both keep
 * the engine's default. Shorter overloads forward to the longest one with nulls, and every read
 * path ends in readStream; readFile wraps that call with a buffered stream it closes itself.
 */
package RalveLin;

public class CodecUtil
{
    /**
     * Mode values passed straight to Base64Codec.setMode; only TYPE_0 and TYPE_10 get special
     * handling in this class.
     */
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;
    public static final int TYPE_10 = 10;
    public static final int TYPE_11 = 11;
  
    /**
     * Plain encoding, with no HMAC key or algorithm and no temp file.
     */
    public static byte[] encode(byte[] input, int mode) throws ParseException2
    {
        return encodeWithOptions(input, mode, null, null, null, null);
    }
    
    public static byte[] encodeWithOptions(byte[] input, int mode, String key, String algorithm, String version, String tempPath) throws ParseException2
    {
        // A null input returns null at once, before any codec is created.
        if (input == null)
        {
            return input;
        }
        
        Base64Codec codec = new Base64Codec();
        codec.setOption("GUIAvailable=false");
        
        // mode 10 is HMAC
        if (mode == TYPE_10)
        {
            // Key, algorithm and version are applied only in mode TYPE_10 and are ignored in every
            // other mode.
            if (!StringUtil.isEmpty(key))
            {
                codec.setOption("HMACKey=" + key);
            }
            if (!StringUtil.isEmpty(algorithm))
            {
                // The version is appended after a dash, so algorithm X with version 2 gives
                // HMACAlgorithm=X-2; a version given without an algorithm is dropped.
                if (StringUtil.isEmpty(version))
                {
                    codec.setOption("HMACAlgorithm=" + algorithm);
                }
                else
                {
                    codec.setOption("HMACAlgorithm=" + algorithm + "-" + version);
                }
            }
        }
        
        // A temp file is used only when a temp path is given.
        if (!StringUtil.isEmpty(tempPath))
        {
            codec.setTempPath(tempPath);
            codec.setUseTempFile(true);
        }
        
        codec.setInput(input);
        codec.setMode(mode);
        // The TYPE_0 check comes after process, so in that mode the input is processed and the
        // call then throws; no result is returned for it.
        codec.process();
        
        // mode 0 is UUencoding
        if (mode == TYPE_0)
        {
            throw new ParseException2("UUdecode", "The UUencoding is not supported.");
        }
        
        return codec.getResult();
    }
    
    public static byte[] decode(byte[] input, int mode) throws ParseException2
    {
        if (input == null)
        {
            return input;
        }
        
        Base64Codec codec = new Base64Codec();
        codec.setOption("GUIAvailable=false");
        // Decoding always turns the temp file on without setting a temp path, and applies no HMAC
        // options even in mode TYPE_10.
        codec.setUseTempFile(true);
        
        codec.setEncodedInput(input);
        codec.setMode(mode);
        // Unlike encode, this path uses setEncodedInput and getDecodedResult; TYPE_0 again throws
        // only after decoding has run.
        codec.decode();
        
        if (mode == TYPE_0)
        {
            throw new ParseException2("UUdecode", "The UUencoding is not supported.");
        }
        
        return codec.getDecodedResult();
    }
    
    public static TableResult buildTable(TableRow[] rows)
    {
        return buildTable(rows, false, null, null);
    }
    
    public static TableResult buildTable(TableRow[] rows, String charset)
    {
        return buildTable(rows, false, charset, null);
    }
    
    /**
     * A null rows array throws a NullPointerException at rows.length; an empty array skips the
     * loop, so finish runs with no rows added.
     */
    public static TableResult buildTable(TableRow[] rows, boolean includeHeaders, String charset, String tempPath)
    {
        TableResult result = new TableResult();
        
        TableBuilder builder = new TableBuilder();
        
        builder.addOption("GUIAvailable=false");
        
        if (includeHeaders)
        {
            builder.addOption("IncludeHeaders=true");
        }
        if (!StringUtil.isEmpty(tempPath))
        {
            builder.setTempPath(tempPath);
        }
        if (!StringUtil.isEmpty(charset))
        {
            builder.setCharSet(charset);
        }
        
        // Each setter addresses row i, so addRow is called once per element before any setter for
        // it, keeping the builder's row indexes in step with the loop index.
        for (int i=0; i<rows.length; i++)
        {
            builder.addRow();
            
            TableRow row = rows[i];

            // The key is tested only for null, so an empty key is still set; the string fields
            // below are skipped when null or empty.
            if (row.getKey() != null)
            {
                builder.setKey(i, row.getKey());
            }
            if (!StringUtil.isEmpty(row.getLabel()))
            {
                builder.setLabel(i, row.getLabel());
            }
            if (!StringUtil.isEmpty(row.getNote()))
            {
                builder.setNote(i, row.getNote());
            }
            if (!StringUtil.isEmpty(row.getRemark()))
            {
                builder.setRemark(i, row.getRemark());
            }
            if (!StringUtil.isEmpty(row.getSource()))
            {
                builder.setSource(i, row.getSource());
            }
            if (!StringUtil.isEmpty(row.getFormat()))
            {
                builder.setFormat(i, row.getFormat());
            }
            if (!StringUtil.isEmpty(row.getPattern()))
            {
                builder.setPattern(i, row.getPattern());
            }
            if (!StringUtil.isEmpty(row.getTag()))
            {
                builder.setTag(i, row.getTag());
            }
            if (!StringUtil.isEmpty(row.getOrigin()))
            {
                builder.setOrigin(i, row.getOrigin());
            }
            
            // Flags are copied for every row, with no emptiness check.
            builder.setFlags(i, row.getFlags());
        }
       
        builder.finish();
        
        result.setRows(builder.getRows());
        result.setHeaders(builder.getHeaders());
        
        return result;
    }

    public static ResultSetData readResult(byte[] content)
    {
        return readResult(content, null);
    }
    
    public static ResultSetData readResult(byte[] content, String fileName)
    {
        return readResult(content, fileName, null);
    }
    
    public static ResultSetData readResult(byte[] content, String fileName, String charset)
    {
        return readResult(content, fileName, charset, null);
    }
    
    /**
     * The content is wrapped in a ByteArrayInputStream, which needs no closing; a null array
     * throws a NullPointerException there.
     */
    public static ResultSetData readResult(byte[] content, String fileName, String charset, String tempPath)
    {
        return readStream(
            new java.io.ByteArrayInputStream(content),
            fileName,
            charset,
            tempPath
        );
    }
    
    public static ResultSetData readFile(String path, String fileName, String charset) throws java.io.FileNotFoundException
    {
        return readFile(path, fileName, charset, null);
    }
    
    /**
     * FileNotFoundException comes from opening the path, before any parsing; a 10240-byte buffer
     * sits between the file and the parser.
     */
    public static ResultSetData readFile(String path, String fileName, String charset, String tempPath) throws java.io.FileNotFoundException
    {
        java.io.InputStream stream = new java.io.BufferedInputStream(
            new java.io.FileInputStream(path),
            10240
        );
        
        try
        {
            return readStream(stream, fileName, charset, tempPath);
        }
        finally
        {
            // The stream is closed whether readStream returns or throws, and any error from close
            // is discarded so it cannot replace the result or the original exception.
            try
            {
                stream.close();
            }
            catch (Throwable t)
            {
                
            }
        }
    }
    
    /**
     * Unlike buildTable, charset and temp path go in as CharSet= and TempFilePath= option strings
     * rather than through setters. setInput is called before getCount, and the rows array is sized
     * from the count read at that point.
     */
    private static ResultSetData readStream(java.io.InputStream stream, String fileName, String charset, String tempPath)
    {
        ResultSetData result = new ResultSetData();
            
        TableBuilder builder = new TableBuilder();
        
        builder.addOption("GUIAvailable=false");
        if (!StringUtil.isEmpty(fileName))
        {
            builder.setFileName(fileName);
        }
        if (!StringUtil.isEmpty(charset))
        {
            builder.addOption("CharSet=" + charset);
        }
        if (!StringUtil.isEmpty(tempPath))
        {
            builder.addOption("TempFilePath=" + tempPath);
        }
        
        builder.setInput(stream);

        TableRow[] rows = new TableRow[builder.getCount()];

        // getCount is read again on each pass, so the loop relies on it still matching the array's
        // length.
        for (int i=0; i<builder.getCount(); i++)
        {
            TableRow row = new TableRow();

            row.setTag(builder.getKey(i));
            row.setSource(builder.getSource(i));
            row.setNote(builder.getNote(i));
            row.setLabel(builder.getLabel(i));
            row.setTag(builder.getTag(i));
            row.setRemark(builder.getRemark(i));
            row.setFormat(builder.getFormat(i));
            row.setPattern(builder.getPattern(i));            
            row.setKey(builder.getRaw(i));
            
            // With a temp path the row's flags come from getOrigin; without one, its tag is
            // replaced by getRawTag.
            if (!StringUtil.isEmpty(tempPath))
            {
                row.setFlags(builder.getOrigin(i));
            }
            else
            {
                row.setTag(builder.getRawTag(i));
            }

            rows[i] = row;
        }
        
        result.setRows(rows);
        result.setInfo(builder.getInfo());
        
        return result;
    }
}
