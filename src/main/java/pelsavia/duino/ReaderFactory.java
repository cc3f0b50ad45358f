/*
 * Adapts ManageActivity.ChipCommands to this chip type. A handful of its operations become 16-byte
 * ChipCommand frames, and most of the rest throw UnsupportedOperationException. getSectorSelector
 * stores a session code that each ChipCommand built afterwards embeds, so it must be called before
 * the command methods for that code to be anything but 0. commandWriteBlock hands off to
 * AddMarksPlan, and commandDecrement builds an InitPlan that uses the amount as the chip code.
 */
package pelsavia.duino;

import app.nfc.CommandProvider;
import app.nfc.HexUtil;
import app.nfc.TagExecutor;
import ru.jallatec.tit.sfrreader.manage.ManageActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ReaderFactory implements ManageActivity.ChipCommands {
    private int sessionCode = 0x0;
    @Override
    public CommandProvider commandForDateRange(GregorianCalendar start, GregorianCalendar end) {
        // Mode -3 ignores both dates and sends value 0.
        return new ChipCommand(sessionCode, -3, 0);
    }

    @Override
    public CommandProvider commandReadAll() {
        throw new UnsupportedOperationException();

    }

    @Override
    public CommandProvider commandReadBlock(int addr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandProvider commandWriteBlock(int addr) {
        return new AddMarksPlan(addr);
    }

    @Override
    public CommandProvider commandReadSector() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandProvider commandAuthenticate() {
        return commandLoadKey(0xf0);
    }

    @Override
    public CommandProvider commandLoadKey(int keyType) {
        return new ChipCommand(sessionCode, -5, keyType);
    }

    @Override
    public int getSectorCount() {
        return 65535;
    }

    @Override
    public CommandProvider commandReadTrailer() {
        // The wake time is three seconds from now, encoded as GMT calendar fields by writeTime.
        GregorianCalendar wakeTime = new GregorianCalendar();
        wakeTime.add(Calendar.SECOND, 3);
        return new ChipCommand(sessionCode, -6, wakeTime).setFinished(true);
    }

    @Override
    public CommandProvider commandReadValue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getCardSize() {
        return 0xff;
    }

    @Override
    public CommandProvider commandIncrement(int amount) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandProvider commandDecrement(int amount) {
        // The amount becomes the chip code written into header bytes 0-1.
        return new InitPlan(amount);
    }

    @Override
    public CommandProvider commandFormat() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public CommandProvider commandPing() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandProvider commandSelectSector(int sector) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandProvider commandReset() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandProvider commandInit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandProvider commandReadAllKeys() {
        return new ChipCommand(sessionCode, -4, 0);
    }

    @Override
    public boolean hasSector(int addr) {
        // Accepts 1 to 255 inclusive, following getCardSize.
        return addr > 0 && addr <= getCardSize();
    }

    @Override
    public ManageActivity.ChipCommands getSectorSelector(int sectorToGet) {
        // Mutates this instance and returns it, so the code applies to every frame built
        // afterwards.
        sessionCode = sectorToGet;
        return this;
    }

    @Override
    public CommandProvider commandDefault() {
        return commandLoadKey(0xf5);
    }

    /**
     * Every frame carries flag byte 0xff and format 103, so a chip holding one reads back with
     * isSpecial() true.
     */
    private static class ChipCommand extends CommandProvider {
        byte[] message;
        ChipCommand(int sessionId, int mode, int value) {
            message = buildFrame(sessionId, mode);
            // Only the low byte of value survives: both 0xf5 and 0x1f5 are stored as 0xf5.
            message[8] = (byte)(value & 0xff);
        }

        ChipCommand(int sessionId, int mode, GregorianCalendar time) {
            message = buildFrame(sessionId, mode);
            writeTime(message, 8, time);
        }

        static void writeTime(byte[] data, int offset, GregorianCalendar time) {
            // make sure the time is computed before switching the zone
            time.getTimeInMillis();
            // The fields below are therefore the GMT fields of the same instant, and the caller's
            // calendar stays in GMT afterwards. Byte offset + 3 is not written and stays zero in a
            // new frame.
            time.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The month is stored 1-based, and the year as its difference from 2000.
            data[offset + 0] = (byte)(time.get(Calendar.MONTH) + 1);// month [0..11]
            data[offset + 1] = (byte)(time.get(Calendar.YEAR) - 2000);// years
            data[offset + 2] = (byte)(time.get(Calendar.DAY_OF_MONTH) + 0);// day
            data[offset + 4] = (byte)(time.get(Calendar.HOUR_OF_DAY));// hour
            data[offset + 5] = (byte)(time.get(Calendar.MINUTE));// minute
            data[offset + 6] = (byte)(time.get(Calendar.SECOND));// sec
        }

        @Override
        public HexUtil.ResponseMatcher[] getCommands(TagExecutor tag) {
            // Sent with code 4, the same code InitPlan uses for its header frame.
            return new HexUtil.ResponseMatcher[]{
                    new HexUtil.ResponseMatcher((byte) 4, message)
            };
        }

        byte[] buildFrame(int sessionId, int mode) {
            byte[] frame = new byte[16];
            // Byte 0 is zero, byte 1 the mode (-5 is stored as 0xfb), byte 2 0xff, byte 3 version
            // 103, and bytes 4-6 the session code. Bytes 7-15 stay zero until a constructor fills
            // byte 8 or bytes 8-14.
            frame[0] = 0;
            frame[1] = (byte)(mode & 0xff);
            frame[2] = -1;
            frame[3] = 103;
            writeInt24(frame, 4, sessionId);
            return frame;
        }


        void writeInt24(byte[] word, int offset, int value) {
            // Big-endian 24 bits with higher bits dropped, so 0x1234567 is stored as 23 45 67.
            word[offset] = (byte)((value >> 16) & 0xff);
            word[offset + 1] = (byte)((value >> 8) & 0xff);
            word[offset + 2] = (byte)(value & 0xff);
        }
    }
}
