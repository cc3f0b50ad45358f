/*
 * Formats bytes as spaced uppercase hex and defines two value types passed between tag code: a
 * read request made of a start byte and a count, and a matcher that pairs an opcode with the bytes
 * a response must contain.
 */
package app.nfc;

public abstract class HexUtil {

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    /**
     * Each byte takes three chars, two digits and a space, so {0x1F, -1} becomes "1F FF " with a
     * trailing space; the sign-extended int is masked per nibble, giving F and F for -1, and null
     * gives an empty string.
     */
    public static String toHex(byte b[]) {
        if (b == null)
            return "";
        char out[] = new char[b.length * 3];
        int j = 0;
        for (int i = 0; i < out.length; i += 3) {
            int v = b[j++];
            out[i] = HEX_DIGITS[(v >> 4) & 0xf];
            out[i + 1] = HEX_DIGITS[v & 0x0f];
            out[i + 2] = ' ';
        }
        return new String(out);
    }

    public static class ReadRequest {
        public byte start;
        public int count;

        public ReadRequest(byte start, int count) {
            this.start = start;
            this.count = count;
        }
    }

    public static class ResponseMatcher {
        public byte opcode;
        public byte[] expected;
        public boolean verify;
        public boolean forward;

        public ResponseMatcher(byte opcode, byte[] expected) {
            this.opcode = opcode;
            this.expected = expected;
            this.verify = true;
            this.forward = true;
        }

        /**
         * Returns null when verify is off or when expected matches responseData starting at pos,
         * otherwise a text describing the mismatch.
         */
        public String findMismatch(byte[] responseData, int pos) {
            if (!verify)
                return null;

            // The response needs at least expected.length bytes from pos: with 4 expected bytes, a
            // 6-byte response and pos 3 leaves only 3, so it reports a length mismatch.
            if (responseData == null || pos < 0 || responseData.length - pos < expected.length)
                return "length not match";

            for (int i = 0; i < expected.length; ++i) {
                // The message gives the first differing index and dumps both full arrays in hex.
                if (expected[i] != responseData[i + pos])
                    return String.format("at src pos %d (offset %d)\n%s vs\n%s",
                            i, pos, HexUtil.toHex(expected), HexUtil.toHex(responseData));
            }

            return null; //it's matched
        }
    }
}
