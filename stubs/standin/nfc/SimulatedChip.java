// Stand-in for a physical NFC chip (this host has no NFC reader): a simulated tag with a byte memory.
package standin.nfc;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * A real {@link Tag} whose {@link INfcTag} answers from {@link #memory}: ISO 15693 frames for NfcV
 * (read multiple blocks, write single block, TI write two blocks, select, get system info, plain,
 * selected or UID-addressed), MIFARE Classic authenticate/read/write, MIFARE Ultralight
 * read/write page.
 */
public class SimulatedChip implements InvocationHandler {
    /** NfcV: 4-byte blocks; Classic: 16-byte blocks; Ultralight: 4-byte pages. */
    public final byte[] memory;
    public final Tag tag;
    /** Set false, the chip answers nothing more (taken off the reader). */
    public volatile boolean present = true;
    /** Set true, MIFARE Classic authentication fails. */
    public volatile boolean refuseAuth;
    private final int tech;
    private int sector = -1;
    private boolean selected;

    private SimulatedChip(byte[] uid, int size, int tech, int sak) {
        memory = new byte[size];
        this.tech = tech;
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) sak);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, this);
        tag = tech == TagTechnology.NFC_V ? new Tag(uid, new int[]{tech}, new Bundle[]{new Bundle()}, 1, 0, service)
                : new Tag(uid, new int[]{TagTechnology.NFC_A, tech}, new Bundle[]{nfcA, new Bundle()}, 1, 0, service);
        // Robolectric's shadow of connect() does not reach INfcTag: the tag starts connected.
        tag.setConnectedTechnology(tech);
    }

    /** An ISO 15693 chip; uid as Tag.getId gives it (uid[7] 0xE0, uid[6] the IC maker, 0x07 TI). */
    public static SimulatedChip nfcV(byte[] uid, int blocks) {
        return new SimulatedChip(uid, blocks * 4, TagTechnology.NFC_V, 0);
    }

    /** A MIFARE Classic 1K chip: 64 blocks of 16 bytes, 4 blocks a sector. */
    public static SimulatedChip mifareClassic(byte[] uid) {
        return new SimulatedChip(uid, 1024, TagTechnology.MIFARE_CLASSIC, 0x08);
    }

    /** A MIFARE Ultralight chip; uid[0] 0x04 (NXP). */
    public static SimulatedChip mifareUltralight(byte[] uid, int pages) {
        return new SimulatedChip(uid, pages * 4, TagTechnology.MIFARE_ULTRALIGHT, 0);
    }

    @Override
    public synchronized Object invoke(Object proxy, Method m, Object[] a) {
        switch (m.getName()) {
            case "transceive":
                byte[] r = !present ? null : tech == TagTechnology.NFC_V ? iso15693((byte[]) a[1]) : mifare((byte[]) a[1]);
                return new TransceiveResult(r != null ? TransceiveResult.RESULT_SUCCESS
                        : present && tech != TagTechnology.NFC_V ? TransceiveResult.RESULT_FAILURE : TransceiveResult.RESULT_TAGLOST, r);
            case "connect":
                tag.setTechnologyDisconnected();
                return present ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_CONNECT;
            case "isPresent":
                return present;
            case "isTagUpToDate":
                return true;
            case "getMaxTransceiveLength":
                return 253;
            default:
                return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
        }
    }

    /** null: no answer (another UID addressed, or selected flag while not selected). */
    private byte[] iso15693(byte[] f) {
        int cmd = f[1] & 0xff, p = cmd == 0xA2 ? 3 : 2;
        byte[] uid = tag.getId();
        if ((f[0] & 0x20) != 0) {
            if (!Arrays.equals(uid, Arrays.copyOfRange(f, p, p + 8))) return null;
            p += 8;
        } else if ((f[0] & 0x10) != 0 && !selected) return null;
        if (cmd == 0x25) {
            selected = true;
            return new byte[1];
        }
        if (cmd == 0x2B) {
            byte[] info = new byte[15];
            info[1] = 0x0F;
            System.arraycopy(uid, 0, info, 2, 8);
            info[12] = (byte) (memory.length / 4 - 1);
            info[13] = 3;
            return info;
        }
        int block = f[p] & 0xff, n = cmd == 0x23 ? (f[p + 1] & 0xff) + 1 : cmd == 0x21 ? 1 : 2;
        if (cmd != 0x23 && cmd != 0x21 && cmd != 0xA2) return new byte[]{1, 0x01};
        if ((block + n) * 4 > memory.length) return new byte[]{1, 0x10};
        if (cmd != 0x23) {
            System.arraycopy(f, p + 1, memory, block * 4, n * 4);
            return new byte[1];
        }
        byte[] out = new byte[n * 4 + 1];
        System.arraycopy(memory, block * 4, out, 1, n * 4);
        return out;
    }

    /** null: the chip refuses (authentication, or a block outside the authenticated sector). */
    private byte[] mifare(byte[] f) {
        int cmd = f[0] & 0xff, addr = f[1] & 0xff;
        boolean classic = tech == TagTechnology.MIFARE_CLASSIC;
        int at = addr * (classic ? 16 : 4);
        if (classic && (cmd == 0x60 || cmd == 0x61)) {
            sector = refuseAuth ? -1 : addr / 4;
            return refuseAuth ? null : new byte[0];
        }
        if (classic && addr / 4 != sector || at >= memory.length) {
            sector = -1;
            return null;
        }
        if (cmd == 0x30) return Arrays.copyOfRange(memory, at, at + 16);
        System.arraycopy(f, 2, memory, at, f.length - 2);
        return new byte[0];
    }
}
