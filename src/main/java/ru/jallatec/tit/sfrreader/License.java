/*
 * Turns an encoded license string into a License. The steps are Base64 decode, XOR with the
 * repeating Bytes.EMPTY key, byte order reversal and gunzip, which yields JSON whose name must
 * equal the user's contacts. LicenseStore keeps the encoded string and the last launch time in
 * preferences. On load, a clock more than two hours behind the stored time makes expiry and
 * feature checks use the stored time instead. Flags such as valid, trial or extended are read as
 * stored, while features carry their own optional since/till windows checked against that same
 * clock.
 */
package ru.jallatec.tit.sfrreader;

import app.log.Logger;

import app.course.Bytes;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class License {
    /**
     * Default owner name; buildUrlParams omits the owner parameter while the name is "dev".
     */
    String name = "dev";
    boolean valid;
    boolean verified;
    boolean trial;
    /**
     * When set, now() returns this instead of the system clock; LicenseStore.load sets it when the
     * clock lags the stored last launch.
     */
    Long overrideTime; // for debug
    GregorianCalendar till = null;
    // License should be updated/notified in the app this time
    GregorianCalendar notify = null;
    /**
     * These defaults hold only until parse, which overwrites them with the JSON values (false when
     * absent); createDemo sets its own.
     */
    boolean extended = true;
    boolean sfr = true;
    boolean duino = true;
    Feature[] features = null;
    /**
     * Set only by parse, so createDemo licenses report not loaded.
     */
    private boolean loaded = false;

    /**
     * With debug true the license gets one unbounded "debug" feature, which makes isDebug true.
     */
    private License(boolean debug) {
        if (!debug) return;
        features = new Feature[1];
        features[0] = new Feature("debug");
    }

    private static class Feature {
        private final GregorianCalendar since, till;
        String name;

        Feature(String name) {
            this.name = name;
            since = null;
            till = null;
        }

        /**
         * Matches when the name is equal and now lies within since..till, both ends inclusive; a
         * missing bound is open. Example: till at 1000 ms matches now = 1000 but not 1001.
         */
        public boolean matches(String sought, long now) {
            if (sought == null || !sought.equals(name)) return false;
            if (since != null && since.getTimeInMillis() > now) return false;
            //noinspection RedundantIfStatement
            if (till != null && till.getTimeInMillis() < now) return false;
            return true;
        }

        /**
         * A feature without a "name" key keeps a null name and so never matches.
         */
        public Feature(JSONObject object) throws JSONException {
            if (object.has("name"))
                name = object.getString("name");
            since = parseDate(object, "since");
            till = parseDate(object, "till");
        }
    }

    /**
     * Each byte is XORed with the key byte at its index modulo the key length, and the array is
     * then reversed in place. The result must be a gzip stream, whose inflated bytes are read in 1
     * KB chunks and returned as UTF-8 text. A bad gzip header is reported as a plain IOException.
     */
    private static String decodeLicense(String licenseStr) throws IOException {
        byte[] encrData = Base64.decode(licenseStr, Base64.DEFAULT);
        // De-obfuscate
        int dataLen = encrData.length;
        int ecLen = Math.max(Bytes.EMPTY.length, 1);
        for (int i = 0; i < dataLen; i++) {
            encrData[i] ^= Bytes.EMPTY[i % ecLen];
        }
        // Reverse
        dataLen--;
        // Swaps from both ends inward; with 5 bytes it swaps positions 0 and 4, then 1 and 3, and
        // leaves 2 in place.
        for (int i = 0, k = dataLen; i < k; i++, k--) {
            byte tmp = encrData[i];
            encrData[i] = encrData[k];
            encrData[k] = tmp;
        }
        final int BUFLEN = 1024;
        GZIPInputStream gis;
        try {
            gis = new GZIPInputStream(new ByteArrayInputStream(encrData));
        } catch (IOException e) {
            throw new IOException("error decoding license");
        }
        byte[] buf = new byte[BUFLEN];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (true) {
            int bytesRead = gis.read(buf, 0, BUFLEN);
            if (bytesRead == -1) break;
            bos.write(buf, 0, bytesRead);
        }
        bos.close();
        return bos.toString("UTF-8");
    }

    /**
     * A null date is never past.
     */
    private boolean isPast(GregorianCalendar date) {
        return date != null && now() > date.getTimeInMillis();
    }

    private long now() {
        return overrideTime != null ? overrideTime : System.currentTimeMillis();
    }

    /**
     * Returns null, after a warning, when the decoded name differs from contacts. That includes a
     * null contacts and JSON with no name, which is read as "". Missing booleans become false and
     * missing dates null. An empty features array leaves features null, so hasFeature returns
     * false.
     */
    public static License parse(String contacts, String licenseEnc) throws IOException, JSONException {
        String licenseStr = decodeLicense(licenseEnc);
        JSONObject licenseObj = new JSONObject(licenseStr);
        String name = licenseObj.optString("name");
        if (!name.equals(contacts)) {
            Logger.warn("License name '%s' doesn't match contacts: '%s'", name, contacts == null ? "<empty>" : contacts);
            return null;
        }
        License result = new License(false);
        result.name = name;
        result.valid = licenseObj.optBoolean("valid");
        result.verified = licenseObj.optBoolean("verified");
        result.sfr = licenseObj.optBoolean("sfr");
        result.duino = licenseObj.optBoolean("duino");
        result.extended = licenseObj.optBoolean("extended");
        result.trial = licenseObj.optBoolean("trial");
        result.till = parseDate(licenseObj, "till");
        result.notify = parseDate(licenseObj, "notify");
        JSONArray jsonFeatures = licenseObj.optJSONArray("features");
        if (jsonFeatures != null &&
                jsonFeatures.length() > 0) {
            result.features = new Feature[jsonFeatures.length()];
            for (int nf = jsonFeatures.length() - 1; nf >= 0; nf--) {
                result.features[nf] = new Feature(jsonFeatures.getJSONObject(nf));
            }
        }
        result.loaded = true;
        return result;
    }

    /**
     * Trial license limited to sfr; with no till it never expires, and isLoaded stays false.
     */
    public static License createDemo() {
        License license = new License(false); // No debug
        license.trial = true;
        license.valid = true;
        license.sfr = true;
        license.duino = false;
        license.extended = false;
        return license;
    }

    /**
     * The JSON value is seconds since the epoch, scaled to milliseconds; for example, 90 becomes
     * 90000 ms. A missing or non-numeric value yields null, which callers treat as no bound.
     */
    private static GregorianCalendar parseDate(JSONObject licenseObj, String name) {
        if (!licenseObj.has(name)) return null;

        try {
            long timestampSec = licenseObj.getLong(name);
            GregorianCalendar result = new GregorianCalendar();
            result.setTimeInMillis(timestampSec * 1000L);
            return result;
        } catch (JSONException e) {
            // ignore
        }
        return null;
    }

    public String describe() {
        return String.format("valid: %b,%s expire: %s, extended: %b, debug: %b",
                isValid(), isTrial() ? " trial" : "", getExpireText(), isExtended(), isDebug());

    }

    public GregorianCalendar getTill() {
        return till;
    }

    /**
     * Shows the end date as day.month.year, or "eternal" when there is none.
     */
    public String getExpireText() {
        return till != null ?
                DateFormat.format("dd.MM.yyyy", till).toString()
                : "eternal";
    }

    public String getName() {
        return name;
    }

    public abstract static class LicenseStore {
        /**
         * Returns a 64-character uppercase hex string. Even positions come from the SHA-256 of
         * contacts, and odd positions from the SHA-256 of that first hex string. If SHA-256 is
         * unavailable, contacts is returned unchanged.
         */
        public static String hashContacts(String contacts) {
            MessageDigest md;

            try {
                md = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                return contacts;
            }
            md.reset();

            byte[] digest = md.digest(contacts.getBytes());

            BigInteger bigInt = new BigInteger(1, digest);
            // The width is twice the digest length, 64 for SHA-256's 32 bytes, so leading zeros
            // are kept.
            String hashText1 = String.format("%0" + (digest.length * 2) + "X", bigInt);

            digest = md.digest(hashText1.getBytes());
            bigInt = new BigInteger(1, digest);
            String hashText2 = String.format("%0" + (digest.length * 2) + "X", bigInt);

            String hashText = "";
            for (int i = 0; i < hashText1.length(); i++) {
                char c = ((i % 2) == 0) ? hashText1.charAt(i) : hashText2.charAt(i);
                hashText += c;
            }
            return hashText;
        }

        /**
         * Returns null for a missing context or contacts, or when the stored license can't be
         * decoded or parsed, or doesn't match contacts. The last-launch time is still checked and
         * advanced even when no license results.
         */
        public static License load(Context context, String contacts) {
            License license = null;
            if (context == null) return null;
            SharedPreferences pref = context.getSharedPreferences("store", Context.MODE_PRIVATE);
            if (pref == null || contacts == null) {
                Logger.warn("read License pref isNull:  %b, contacts isNull: %b",
                        pref == null, contacts == null);
                return null;
            }
            if (pref.contains("licenseKey")) {
                try {
                    String licenseStr = pref.getString("licenseKey", "");
                    license = License.parse(contacts, licenseStr);
                } catch (JSONException | IOException e) {
                    // ignore
                }
            }
            if (pref.contains("timeKey")) {
                long lastLaunch = pref.getLong("timeKey", 0);
                long now = System.currentTimeMillis();
                // Example: the stored last launch is 3 hours later than the current clock, which
                // exceeds the 2-hour margin, so the license treats the stored time as now.
                if (license != null &&
                        now + TimeUnit.HOURS.toMillis(2) < lastLaunch) {
                    //noinspection ConstantConditions
                    license.overrideTime = lastLaunch;
                }
                // The stored time only moves forward, so setting the clock back can't lower it.
                if (now > lastLaunch) {
                    pref.edit().putLong("timeKey", now).apply();
                }
            }
            return license;
        }

        /**
         * commit writes synchronously, so both values are stored before this returns.
         */
        public static void save(Context context, String licEncStr, long lastLaunch) {
            if (context == null) return;
            SharedPreferences pref = context.getSharedPreferences("store", Context.MODE_PRIVATE);
            pref.edit().putString("licenseKey", licEncStr).putLong("timeKey", lastLaunch).commit();
        }

    }

    /**
     * Builds "#s=" plus a code and an optional owner. For example, extended and unverified gives
     * "#s=ey", while verified and not extended with promiseMoney false gives "#s=bmv". The owner
     * is appended as "&owner=" plus the name unless the name is "dev".
     */
    public String buildUrlParams(boolean promiseMoney) {
        String ownerName = "dev".equals(getName()) ? "" : "&owner=" + getName();
        String s = isExtended() || promiseMoney ? "e" : "b";
        String v = !isVerified() && (isExtended() || promiseMoney) ? "y" : "m";
        v = s + v;
        v = isVerified() ? v + "v" : v;
        return String.format("#s=%s%s", v, ownerName);
    }

    public boolean isDuino() {
        return duino;
    }

    /**
     * Every feature is checked against the same now(), so an overridden clock applies here too.
     */
    public boolean hasFeature(String feature) {
        long now = now();
        if (features == null) return false;
        for (Feature item : features) {
            if (item.matches(feature, now)) return true;
        }
        return false;
    }

    public boolean isSfr() {
        return sfr;
    }

    public boolean isDebug() {
        return hasFeature("debug");
    }

    public boolean isExpired() {
        return isPast(till);
    }

    public boolean isExtended() {
        return extended;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isTrial() {
        return trial;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * True only for a license with an end date whose notify time has passed; without a notify date
     * it is false.
     */
    public boolean isNotifyDue() { return till != null && isPast(notify);    }
}
