/*
 * Encodes, decodes or HMACs a byte array by mode number, using a table of encoder and decoder
 * lambdas indexed by mode. Callers set the input, mode and options, call process or decode, then
 * read the result through getResult or getDecodedResult. The result is kept in memory, or in a
 * temp file when useTempFile is set, until the first fetch reads it back and deletes the file. Any
 * failure of a step comes back as ParseException2.
 */
package RalveLin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/** Encodes and decodes bytes in one of the modes CodecUtil.TYPE_0 to TYPE_11. */
public class Base64Codec
{
    /**
     * One direction of one mode; it may throw anything, and run wraps that with the mode number.
     */
    private interface Step
    {
        byte[] run(byte[] data) throws Exception;
    }

    // The modes: { encode, decode } by number. 0 (UU) has none; 10 (HMAC) is keyed and one-way.
    private static final Step[][] MODES = {
        /* 0  UU                  */ { null, null },
        /* 1  Base64              */ { b -> Base64.getEncoder().encode(b), b -> Base64.getDecoder().decode(b) },
        /* 2  Base64 URL-safe     */ { b -> Base64.getUrlEncoder().encode(b), b -> Base64.getUrlDecoder().decode(b) },
        /* 3  Base64 MIME lines   */ { b -> Base64.getMimeEncoder().encode(b), b -> Base64.getMimeDecoder().decode(b) },
        /* 4  Base64, no padding  */ { b -> Base64.getEncoder().withoutPadding().encode(b), b -> Base64.getDecoder().decode(b) },
        /* 5  Base64 URL, no pad  */ { b -> Base64.getUrlEncoder().withoutPadding().encode(b), b -> Base64.getUrlDecoder().decode(b) },
        /* 6  hex, lower case     */ { b -> ascii(HexFormat.of().formatHex(b)), b -> HexFormat.of().parseHex(text(b)) },
        /* 7  hex, upper case     */ { b -> ascii(HexFormat.of().withUpperCase().formatHex(b)), b -> HexFormat.of().parseHex(text(b)) },
        /* 8  URL percent-coding  */ { b -> ascii(URLEncoder.encode(new String(b, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1)),
                                       b -> URLDecoder.decode(text(b), StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1) },
        /* 9  gzip                */ { b -> deflate(b, true), b -> new GZIPInputStream(new java.io.ByteArrayInputStream(b)).readAllBytes() },
        /* 10 HMAC (options)      */ { null, null },
        /* 11 deflate (zlib)      */ { b -> deflate(b, false), b -> new InflaterInputStream(new java.io.ByteArrayInputStream(b)).readAllBytes() },
    };

    /**
     * Filled by setOption; hmac reads HMACKey and HMACAlgorithm from it.
     */
    private final Map<String, String> options = new HashMap<String, String>();
    private byte[] input;
    private byte[] encodedInput;
    private int mode;
    private String tempPath;
    private boolean useTempFile;
    private byte[] result;
    private Path resultFile;

    public void setOption(String option)
    {
        // Splits at the first '=', so "HMACKey=a=b" stores HMACKey with the value "a=b"; text with
        // no '=' makes substring throw.
        int eq = option.indexOf('=');
        options.put(option.substring(0, eq), option.substring(eq + 1));
    }

    public void setInput(byte[] input)
    {
        this.input = input;
    }

    public void setEncodedInput(byte[] encodedInput)
    {
        this.encodedInput = encodedInput;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setTempPath(String tempPath)
    {
        this.tempPath = tempPath;
    }

    public void setUseTempFile(boolean useTempFile)
    {
        this.useTempFile = useTempFile;
    }

    /** Encodes the input in the mode. */
    public void process() throws ParseException2
    {
        // Mode 10 has no lambdas in the table; it takes its key and algorithm from the options.
        if (mode == CodecUtil.TYPE_10)
        {
            store(hmac(input));
        }
        else
        {
            // Column 0 holds the encoder; mode 0 has none, so run returns null and the stored
            // result is null, with no error.
            store(run(MODES[mode][0], input, mode));
        }
    }

    /** Decodes the encoded input in the mode. */
    public void decode() throws ParseException2
    {
        if (mode == CodecUtil.TYPE_10)
        {
            throw new ParseException2("Base64Codec", "An HMAC can not be decoded.");
        }
        // Column 1 holds the decoder, which reads encodedInput, not input.
        store(run(MODES[mode][1], encodedInput, mode));
    }

    public byte[] getResult() throws ParseException2
    {
        return fetch();
    }

    public byte[] getDecodedResult() throws ParseException2
    {
        // Gives the same stored result as getResult; once a temp file has been read, both return
        // the in-memory copy.
        return fetch();
    }

    private byte[] hmac(byte[] data) throws ParseException2
    {
        String key = options.get("HMACKey");
        // With no HMACAlgorithm option the MAC is HmacSHA256.
        String algorithm = options.getOrDefault("HMACAlgorithm", "SHA-256");
        if (StringUtil.isEmpty(key))
        {
            throw new ParseException2("Base64Codec", "HMAC needs an HMACKey.");
        }
        // "SHA-256" -> HmacSHA256, "SHA3-256" -> HmacSHA3-256, "MD5" -> HmacMD5
        String name = algorithm.startsWith("Hmac") ? algorithm : "Hmac" + algorithm.replaceFirst("^SHA-", "SHA");
        try
        {
            // A name that already starts with Hmac, such as HmacSHA1, is used as given.
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance(name);
            // The key is the option's text encoded as UTF-8.
            mac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), name));
            return mac.doFinal(data);
        }
        catch (java.security.GeneralSecurityException e)
        {
            // An unknown algorithm or an unusable key ends here, with the algorithm as given in
            // the options.
            throw new ParseException2("Base64Codec", "HMAC " + algorithm + ": " + e.getMessage(), e);
        }
    }

    private static byte[] run(Step step, byte[] data, int mode) throws ParseException2
    {
        if (step == null)
        {
            // A mode with no step yields null, which store keeps in memory.
            return null;
        }
        try
        {
            return step.run(data);
        }
        catch (Exception e)
        {
            throw new ParseException2("Base64Codec", "Mode " + mode + ": " + e, e);
        }
    }

    // With a temp file the result is kept on disk (in the temp path) until it is fetched.
    private void store(byte[] data) throws ParseException2
    {
        // A null result is never written to disk, so fetch returns it directly.
        if (!useTempFile || data == null)
        {
            result = data;
            return;
        }
        try
        {
            // An empty tempPath falls back to the JVM's java.io.tmpdir.
            Path dir = Paths.get(StringUtil.isEmpty(tempPath) ? System.getProperty("java.io.tmpdir") : tempPath);
            // Files.write returns the path it wrote, and fetch reads from that path.
            resultFile = Files.write(Files.createTempFile(dir, "codec", ".tmp"), data);
        }
        catch (IOException e)
        {
            throw new ParseException2("Base64Codec", "Temp file: " + e.getMessage(), e);
        }
    }

    private byte[] fetch() throws ParseException2
    {
        if (resultFile == null)
        {
            return result;
        }
        try
        {
            result = Files.readAllBytes(resultFile);
            // The file is deleted and resultFile cleared, so a second fetch returns the bytes kept
            // in result and does not read a file that is gone.
            Files.delete(resultFile);
            resultFile = null;
            return result;
        }
        catch (IOException e)
        {
            throw new ParseException2("Base64Codec", "Temp file: " + e.getMessage(), e);
        }
    }

    private static byte[] deflate(byte[] data, boolean gzip) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream through try-with-resources finishes the compressed data, and the gzip
        // trailer, before the bytes are taken; without the close the output would be cut short.
        try (DeflaterOutputStream z = gzip ? new GZIPOutputStream(out) : new DeflaterOutputStream(out))
        {
            z.write(data);
        }
        return out.toByteArray();
    }

    private static byte[] ascii(String s)
    {
        // Hex, Base64 and percent-coded text are all ASCII.
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static String text(byte[] b)
    {
        return new String(b, StandardCharsets.US_ASCII);
    }
}
