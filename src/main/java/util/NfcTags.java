/*
 * Probes a tag for NfcV, then MIFARE Classic, then MIFARE Ultralight, and builds the page executor
 * from whichever technology answers first.
 */
package util;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;

import app.nfc.TagExecutor;
import app.nfc.classic.MifareClassicBase;
import app.nfc.commands.NfcVPageWriter;

/**
 * The technology and executor of a chip: NfcV for SFR chips, MIFARE Classic or Ultralight for
 * duino chips; null for any other tag.
 */
public class NfcTags {
    public static TagTechnology technologyOf(Tag tag) {
        NfcV nfcV = NfcV.get(tag);
        // A tag that offers NfcV is always treated as an SFR chip, whatever else it offers.
        if (nfcV != null) return nfcV;
        MifareClassic classic = MifareClassic.get(tag);
        return classic != null ? classic : MifareUltralight.get(tag);
    }

    public static TagExecutor executorOf(Tag tag) {
        TagTechnology tech = technologyOf(tag);
        // Both MIFARE kinds get MifareClassicBase, built from the tag itself rather than from the
        // technology.
        return tech instanceof NfcV ? new NfcVPageWriter((NfcV) tech) : tech != null ? new MifareClassicBase(tag) : null;
    }
}
