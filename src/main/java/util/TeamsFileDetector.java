/*
 * Decides in three steps, cheapest first: the file name, then the MIME type, then a
 * charset-detected read of the opening lines through hasTeamLines.
 */
package util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ocad.io.CharsetDetector;
import ocad.io.Source;

/**
 * Recognises the team lists that Team.importFile reads: ".sfr" and ".sfrst" files by name, and
 * text files (a text/* type other than text/xml) whose first five lines, blank and "//" lines
 * aside, are team lines "number;name;note" (at most three ';' fields) and at least one of them
 * starts with a chip number (a plain positive integer).
 */
public abstract class TeamsFileDetector {

    public static boolean isTeamsFile(Source src) {
        String name = src.getName().toLowerCase();
        // Lower-casing first lets "TEAMS.SFR" match too.
        if (name.endsWith(".sfr") || name.endsWith(".sfrst")) return true;
        String type = src.getMimeType();
        if (type == null || !type.startsWith("text/") || "text/xml".equals(type)) return false;
        CharsetDetector.CharsetResult charset = CharsetDetector.detect(src);
        return (Boolean) CharsetDetector.readWith(src, (in, args) -> hasTeamLines(in, charset), null, false, null);
    }

    private static Boolean hasTeamLines(InputStream in, CharsetDetector.CharsetResult charset) throws IOException {
        // Skipping the byte order mark keeps it out of the first field, where it would stop a
        // leading number from matching.
        in.skip(charset.bomLength);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset.charset));
        boolean numbered = false;
        String line;
        int lines = 0;
        // Only counted lines stop the loop, so blank and "//" lines are skipped without limit; the
        // lines "//x", "" and "12;Anna;M21" count as one line and return true.
        while (lines < 5 && (line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("//")) continue;
            lines++;
            // The spaces around each ';' go with it, and trailing empty fields are dropped, so
            // "1;a;;;" has two fields.
            String[] fields = line.split("\\s*;\\s*");
            if (fields.length > 3) return false;
            // "012", "-3" and "0" don't count as chip numbers.
            numbered |= fields.length > 0 && fields[0].matches("[1-9]\\d*");
        }
        return numbered;
    }
}
