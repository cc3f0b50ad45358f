package app.sfr.chip;

import app.chip.Mark;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Typically a chip memory area unit has 4 bytes.
 * It contains a record in the order: second, minute, hour, mark
 * Time is encoded in BCD format.
 */
public class SfrRecord extends Mark {
    public SfrRecord(byte data[], int index) {
        // Null or short data leave the code and time unset.
        if (data == null || index < 0 || data.length <= index + 3) return;
        setCode(data[index + 3]);
        // The date is today. Only hour, minute and second come from the chip.
        time = new GregorianCalendar();
        time.set(Calendar.HOUR_OF_DAY, decodeBcd(data[index + 2]));
        time.set(Calendar.MINUTE, decodeBcd(data[index + 1]));
        time.set(Calendar.SECOND, decodeBcd(data[index]));
        time.set(Calendar.MILLISECOND, 0);
    }

    public static byte encodeBcd(int n) {
        // Valid for 0..99: 59 gives 0x59.
        return (byte)(n % 10 | (n /10 << 4) & 0xff);
    }

    private byte decodeBcd(byte d) {
        // Bytes up to 0x79 decode as expected, for example 0x23 gives 23. Higher bytes are
        // sign-extended.
        return (byte)((d >> 4) * 10 + (d & 0xf));
    }

    public static byte[] encodeRecord(byte q, GregorianCalendar c) {
        byte rb[] = new byte[4];
        rb[0] = encodeBcd(c.get(Calendar.SECOND));
        rb[1] = encodeBcd(c.get(Calendar.MINUTE));
        rb[2] = encodeBcd(c.get(Calendar.HOUR_OF_DAY));
        rb[3] = q;
        return rb;
    }
}
