/*
 * Uses the technology that NfcTags.technologyOf picks, so NfcV wins over MIFARE; every other
 * technology it returns is MIFARE Classic or Ultralight, and both get ReaderFactory.
 */
package util;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;

import app.sfr.chip.SfrCommandFactory;
import pelsavia.duino.ReaderFactory;
import ru.jallatec.tit.sfrreader.manage.ManageActivity;

/**
 * The chip commands of a tag's chip system: SFR for NfcV, duino for MIFARE; null for other tags.
 */
public class ChipFactory {
    public static ManageActivity.ChipCommands fromTag(Tag tag) {
        TagTechnology tech = NfcTags.technologyOf(tag);
        return tech instanceof NfcV ? new SfrCommandFactory() : tech != null ? new ReaderFactory() : null;
    }
}
