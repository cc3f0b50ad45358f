/*
 * Packs 26 data bits into a 32-bit word and back. encode spreads the data over positions 3 to 31
 * that are not powers of two, sets parity bits 1 to 16 so that the XOR of all set positions
 * becomes 0, then sets bit 0 for even overall parity. decode uses the same syndrome to find and
 * flip a single bad bit. A failed double-error check sets a flag that stays until isValid reads
 * and resets it, so one instance can check a batch of words.
 */
package app.sfr.codec;

/**
 * Extended Hamming code in a 32-bit word: 26 data bits at the bit positions that are not powers
 * of two, parity bits at positions 1, 2, 4, 8 and 16, the overall parity at bit 0. Decoding
 * corrects one flipped bit and detects two.
 */
public class HammingCodec {
    private boolean valid = true;

    /** Encodes the low 26 bits of data. */
    public int encode(int data) {
        int word = 0;
        for (int pos = 3; pos < 32; pos++)
            if ((pos & (pos - 1)) != 0 && (data >> bitIndex(pos) & 1) != 0)
                word |= 1 << pos;
        int syndrome = syndrome(word);
        for (int i = 0; i < 5; i++)
            if ((syndrome >> i & 1) != 0)
                word |= 1 << (1 << i);
        if (Integer.bitCount(word) % 2 != 0)
            word |= 1;
        return word;
    }

    /** The 26 data bits of word, with one flipped bit corrected. */
    public int decode(int word) {
        int syndrome = syndrome(word);
        // An odd bit count means one flip at the syndrome position, and syndrome 0 then points at
        // bit 0 itself. An even count with a non-zero syndrome means two flips, which cannot be
        // corrected.
        if (Integer.bitCount(word) % 2 != 0)
            word ^= 1 << syndrome;
        else if (syndrome != 0)
            valid = false;
        int data = 0;
        for (int pos = 3; pos < 32; pos++)
            if ((pos & (pos - 1)) != 0 && (word >>> pos & 1) != 0)
                data |= 1 << bitIndex(pos);
        return data;
    }

    /** Whether no word decoded since the last call had two flipped bits; the check starts over. */
    public boolean isValid() {
        boolean result = valid;
        valid = true;
        return result;
    }

    /** The data bit index of a non-power-of-two position. */
    private static int bitIndex(int pos) {
        // Subtracts the parity positions below pos: position 3 is index 0, 5 is index 1 and 31 is
        // index 25.
        return pos - 1 - (32 - Integer.numberOfLeadingZeros(pos));
    }

    private static int syndrome(int word) {
        int s = 0;
        for (int pos = 1; pos < 32; pos++)
            if ((word >>> pos & 1) != 0)
                s ^= pos;
        return s;
    }
}
