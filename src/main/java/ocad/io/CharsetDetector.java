/*
 * Guesses the text encoding of a Source from its first bytes. A byte order mark decides it
 * directly; otherwise counts of two Cyrillic UTF-8 lead bytes and of zero bytes choose UTF-8,
 * UTF-16 or cp1251. readWith wraps each read: it opens the stream, applies the function, closes
 * the stream, and turns any IOException into a given fallback value.
 */
package ocad.io;

import app.log.Logger;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

public abstract class CharsetDetector {
    public static class CharsetResult {
        public String charset;
        /**
         * Bytes to skip before decoding: 3 or 2 when a byte order mark was found, otherwise 0.
         */
        public long bomLength;

        CharsetResult(String charset) {
            this.charset = charset;
            this.bomLength = 0;
        }

        CharsetResult(String charset, long bomLength) {
            this.charset = charset;
            this.bomLength = bomLength;
        }
    }

    public static CharsetResult detect(Source file) {
        return detect(file, 200);
    }

    public static CharsetResult detect(Source file, int maxSamples) {
        // This default object is also the fallback when the stream cannot be opened or read, so
        // failures report UTF-8 with no BOM.
        CharsetResult detected = new CharsetResult("UTF-8");
        return (CharsetResult)readWith(file, (source, args) ->
                detectFromStream(detected, source, (Integer) args), maxSamples, detected, null);
    }

    private  static CharsetResult detectFromStream(CharsetResult detected, InputStream source, Integer maxSamples) throws IOException {
        final byte[] buffer = new byte[maxSamples];
        // Only one read call is made, so at most maxSamples bytes, possibly fewer, are examined; a
        // result of -1 at end of stream falls under the short-read check.
        long read = source.read(buffer, 0, maxSamples);
        if (read < 3) return  detected; // 0 - default
        if (buffer[0] == (byte)0xEF && buffer[1] == (byte)0xBB && buffer[2] == (byte)0xBF) {
            detected.bomLength = 3;
            return  detected; // UTF-8
        }
        if (buffer[0] == (byte)0xFE && buffer[1] == (byte)0xFF) return new CharsetResult("UTF-16BE", 2);
        if (buffer[0] == (byte)0xFF && buffer[1] == (byte)0xFE) return new CharsetResult("UTF-16LE", 2);


        int cyrillicLeads = 0;
        int zeros = 0;

        // 0xD0 and 0xD1 are lead bytes of Cyrillic letters in UTF-8
        for (int i = 0; i < read; i++) {

            byte b = buffer[i];
            if (b == (byte)0xD0 || b == (byte)0xD1)
                cyrillicLeads++;
            else if (b == (byte)0x00) {
                zeros++;
            }
        }

        // With 200 bytes read: 30 lead bytes and no zeros give UTF-8; 10 leads and 60 zeros give
        // 72 > 66, so UTF-16; 5 leads and 1 zero give cp1251.
        if (cyrillicLeads > read/8 && zeros < 2) return detected;
        if (zeros + cyrillicLeads + 2 > read / 3)
            return new CharsetResult("UTF-16"); // UTF-16 without BOM

        return new CharsetResult("cp1251");
    }

    public interface StreamFunction {
        Object apply(InputStream stream, Object args) throws IOException;
    }

    private static Boolean hasUtf8Bom(InputStream stream, Object args) throws IOException {
        byte[] signature = new byte[3];
        return stream.read(signature, 0, 3) >= 3
            && signature[0] == (byte)0xEF
            && signature[1] == (byte)0xBB
            && signature[2] == (byte)0xBF;
    }

    public static Object readWith(Source source, StreamFunction func, Object onFailValue) {
        return readWith(source, func, null, onFailValue, null);
    }

    public static Object readWith(Source source, StreamFunction func, Object args, Object onFailValue, String logMessage) {
        InputStream stream = null;
        try {
            stream = source.openStream();
            // FileNotFoundException from openStream is also an IOException, so a missing source
            // likewise returns onFailValue.
            Object result = func.apply(stream, args);
            stream.close();
            return result;
        }
        catch (IOException e) {
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException ignored) {}
            // Logs only when a non-empty message is given; the three-argument overload passes
            // null, so its failures are not logged.
            if (!TextUtils.isEmpty(logMessage))
                Logger.log(e, logMessage);
            return  onFailValue;
        }
    }

    public static boolean hasUtf8Bom(Source source) {
        return (Boolean) readWith(source, CharsetDetector::hasUtf8Bom, Boolean.FALSE);
    }
}
