/*
 * Main screen of the reader. It turns NFC chip reads into records, lists and filters them, imports
 * course, team and backup files, exports results, and keeps the license and update state current.
 * A tag arrives through foreground dispatch in onNewIntent, handleNfcTag starts a TagReadTask, and
 * onResult passes the session to handleChipRead, which labels the session, picks a course, adds it
 * to RecordList and inserts it into TeamsAdapter. Files take the path handleSendIntent or the
 * picker result, then processFile, detectFileType and one of the import methods. The static
 * license is assigned only in its initialiser and in setLicense, and static timestamps mirrored in
 * preferences throttle server and notification work. Search text and course filters feed
 * buildFilteredList and matchesRecord, which decide what the adapter shows.
 */
package ru.jallatec.tit.sfrreader;

import app.log.Logger;

import app.course.Course2;
import app.course.CourseParseException;
import app.course.RecordList;
import app.course.ReadingSession;
import app.course.Result;
import app.course.ScanDatabase;
import app.course.Team;

import app.dialog.AboutDialog;
import app.dialog.ConfirmDialog;
import app.dialog.NameEditDialog;
import app.dialog.SortDialog;

import app.nfc.CommandProvider;
import app.nfc.TagReadTask;

import app.sfr.chip.ReadRecordsCommand;

import app.util.DbHelper;
import app.util.HttpRequest;
import app.util.HttpTask;
import app.util.SwipeActivity;
import util.TeamsFileDetector;

import ocad.io.CharsetDetector;
import ocad.io.FileSource;
import ocad.io.Source;
import ocad.io.UriSource;

import pelsavia.duino.ChipReader;

import ru.jallatec.tit.sfrreader.course.CourseListActivity;
import ru.jallatec.tit.sfrreader.manage.ManageActivity;
import ru.jallatec.tit.sfrreader.search.CourseFilterFragment;
import ru.jallatec.tit.sfrreader.search.RecordsSuggestionProvider;
import ru.jallatec.tit.sfrreader.search.SearchFilters;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity is the callback target for the tag read task, the name and sort dialogs, the course
 * filter fragment and the export popup menu, so each of them reports straight back into the
 * methods below.
 */
public class TeamsListActivity extends SwipeActivity implements TagReadTask.ReadCallback, NameEditDialog.Listener,
        SortDialog.Listener, CourseFilterFragment.CourseFilterHost, PopupMenu.OnMenuItemClickListener {
    /**
     * Server list handed to every HttpRequest built here, for both the license fetch and the
     * update check.
     */
    public static final String[] urls = {"https://server.example"};
    /**
     * Process-wide license read by all the static helpers. It starts as the demo license and is
     * replaced only through setLicense.
     */
    public static License license = License.createDemo();
    /**
     * Static, so the account chooser is launched at most once per process until the result for
     * request 8 resets the flag in onActivityResult.
     */
    private static boolean accountChooserShown = false;
    /**
     * Set when the server, or the stored reply read in onCreate, reports a version above 177. It
     * drives the help menu item and the update notification.
     */
    public static boolean updateAvailable = false;
    /**
     * Time in ms of the last successful update check. checkForUpdate skips any check that falls
     * within 24 hours of it.
     */
    private static long lastUpdateCheck = 0;
    /**
     * Reason text from the update reply, shown as the notification content when it is not empty.
     */
    private static String updateReason = "";
    /**
     * Time of the last update notice. It limits the notice to one per 24 hours and is also stored
     * in preferences.
     */
    private static long lastUpdateNotify = 0;
    /**
     * Zero means the value has not yet been read from preferences. showExpiringReminder loads it
     * on first use and then allows one reminder per 12 hours.
     */
    private static long lastExpiringNotify = 0;
    /**
     * Time of the last license fetch that parsed. scheduleLicenseCheck compares it with the
     * current time to decide whether to ask the server again.
     */
    private static long lastLicenseCheck = 0;

    /**
     * Null on devices without NFC. checkNfcEnabled and the dispatch helpers test for null, and
     * checkLicense tells the server about it with the nonfc parameter.
     */
    NfcAdapter nfcAdapter;
    /**
     * Relaunches this activity as single top, so foreground-dispatched tags arrive in onNewIntent
     * instead of creating a new instance.
     */
    PendingIntent pendingIntent;

    /**
     * Free-text search. Null means no text filter; it is split into terms by
     * SearchFilters.splitTerms on each use.
     */
    private String searchQuery;
    /**
     * Raw set of course database ids kept as strings. getFilteredIds maps ids with no matching
     * course to null, which stands for records without a course.
     */
    private HashSet courseFilters = new HashSet<>();
    /**
     * A new helper is built on each call, with the suggestion provider's class name as its
     * authority, so saving and clearing history go to the same store.
     */
    private SearchRecentSuggestions getSearchSuggestions() {
        return new SearchRecentSuggestions(this, "ru.jallatec.tit.sfrreader.search.RecordsSuggestionProvider", 3);
    }

    /**
     * When true, a new record that no team matched opens the name dialog. It is persisted under
     * AutoRequestTeamKey and changed from onNameSubmitted.
     */
    private boolean autoRequestTeam = true;
    /**
     * True when the layout has a teamsDetail container. Clicks then show details in that pane
     * instead of starting TeamsDetailActivity.
     */
    private boolean hasDetailPane;
    /**
     * Sort mode 4 also switches ranking, export, the detail views and row binding to rogaine
     * scoring.
     */
    private int sortMode = 1;
    /**
     * Passed with sortMode to RecordList.sort and persisted with it in saveListState.
     */
    private boolean sortOrder = false;
    /**
     * First visible row, captured when a row is clicked, written by onStop and read back in
     * onResume, after which it is reset.
     */
    private int lastVisiblePosition = RecyclerView.NO_POSITION;
    /**
     * Id of the last clicked record. It is saved to preferences so that onResume can select it
     * again.
     */
    private long lastHighlightId = -1L;
    /**
     * Reads the id at the adapter's selected position, or -1 when no adapter has been set yet.
     */
    private long selectedId() {
        TeamsAdapter ta = getTeamAdapter();
        return ta != null ? ta.getItemIdAt(ta.getSelectedPosition()) : -1L;
    }
    /**
     * One list reused by every adapter build: buildFilteredList clears and refills it, and
     * setupAdapter passes this same instance to each new TeamsAdapter.
     */
    private final ArrayList<ReadingSession> filteredList = new ArrayList<>();
    /**
     * The running read task. onResult clears it, and onStop cancels it unless the stop comes from
     * a configuration change.
     */
    private TagReadTask nfcTask = null;

    /**
     * Builds the foreground dispatch tech lists from the license flags: an NfcV entry for an sfr
     * license, and MifareClassic and MifareUltralight entries for a duino license. Each inner
     * array is a separate alternative, so a tag matching any one of them is dispatched. For
     * example, both flags give three entries, and neither flag gives an empty outer array.
     */
    private static String[][] buildNfcTechLists() {
        int total = 0;
        if (license.isSfr()) total++;
        // Two slots are reserved here, matching the two arrays filled in the duino branch below.
        if (license.isDuino()) total += 2;
        String[][] techListsArray = new String[total][];
        int idx = 0;
        if (license.isSfr())
            techListsArray[idx++] = new String[]{NfcV.class.getName()};
        if (license.isDuino()) {
            techListsArray[idx++] = new String[]{MifareClassic.class.getName()};
            techListsArray[idx] = new String[]{MifareUltralight.class.getName()};
        }
        return techListsArray;
    }
    /**
     * A null value is ignored, so a failed load keeps the current license. Otherwise the license
     * is replaced, and Course2.notifyAllChanged(false) is called only when one of the four flags
     * compared below differs.
     */
    private static void setLicense(License value)
    {
        if (value == null) {
            return;
        }
        // изменились ли признаки лицензии: триал, расширенная, валидность, просрочка
        boolean changed = license == null
                || value.isTrial() != license.isTrial()
                || value.isExtended() != license.isExtended()
                || value.isValid() != license.isValid()
                || value.isExpired() != license.isExpired();
        license = value;
        if (changed) {
            Course2.notifyAllChanged(false);
        }
    }

    /**
     * Routes a launch or new intent by its action: the manage shortcut, NFC tag discovery, a
     * shared or opened file, or a search. Any other action, including a null one, is ignored
     * because each test calls equals on the constant.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if ("manage".equals(action)) {
            startActivity(new Intent(this, ManageActivity.class));
            BasePermActivity.setLicenseName("shortcut " + action);
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            // The tag comes from the extras of the intent that foreground dispatch delivers
            // through pendingIntent.
            handleNfcTag(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        } else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            handleSendIntent(intent);
        } else if (Intent.ACTION_SEARCH.equals(action)) {
            onNewSearch(intent);
        }
    }

    private void refreshList() {
        refreshViews(false);
    }
    /**
     * Ranks are computed before the adapter is rebuilt, so the rows bind with current places. The
     * export button is shown only while RecordList holds records.
     */
    private void refreshViews(boolean initial) {
        computePlaces();
        setupAdapter(findViewById(R.id.teamsList), initial);
        findViewById(R.id.fab_float).setVisibility(RecordList.hasRecords() ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Loads the stored license for the first device account, but only while no loaded license is
     * present and only if GET_ACCOUNTS is already granted; this method never asks for the
     * permission. getGoogleAccount may launch the chooser and return null, and the load then runs
     * with a null name.
     */
    public static void loadLicense(AppCompatActivity activity) {
        // License loaded only once
        if (license != null && license.isLoaded()) return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String accountName = TeamsListActivity.getGoogleAccount(activity);
        setLicense(License.LicenseStore.load(activity, accountName));
    }

    /**
     * Gates a feature named by action. It returns false and shows a license snackbar when the
     * license is blocked, when it has expired, when an extended feature (enabled true) meets a
     * license without the extended tier, or when a plain feature is asked for on a trial. For
     * example, a trial license with enabled false fails, while a full non-extended license with
     * enabled false passes and may only show the expiring reminder.
     */
    public static boolean verifyLicense(Context context, final View view, String action, boolean enabled) {
        if (context == null || view == null) {
            Logger.logWarning("verifyLicense: null view or context");
            return false;
        }
        if (checkBlocked(context, view)) {
            return false;
        }
        if (license.isExpired() || (enabled && !license.isExtended()) || (!enabled && license.isTrial())) {
            // tell user to get a license
            showLicenseSnackbar(context, view,
                    context.getString(R.string.premiumForFeature,
                            license.isExpired() ? context.getString(R.string.trialNowExpired) + " " : "",
                            action,
                            license.isExpired() ? context.getString(R.string.getFullLicense) : "",
                            enabled
                                    ? context.getString(R.string.getExtendedLicense)
                                    : ""
                    ).replace("  ", " ").replace("\"> ", "\">").replace(" </", "</"),
                    enabled, true);
            return false;
        } else {
            // licensed, but let user know it's expiring
            showExpiringNotification(context, view);
            return true;
        }

    }

    /**
     * A valid license returns false with no UI. Otherwise the log is dumped, an indefinite
     * snackbar with a renew action is shown when a context is given, and true is returned.
     * Snackbar.make then needs a non-null view.
     */
    public static boolean checkBlocked(Context context, final View view) {
        if (license.isValid()) return false;

        Logger.logInfo("lic blocked!");
        Logger.dumpLog(false, context);

        if (context != null)
            Snackbar.make(view,
                    context.getString(R.string.licensed, context.getString(R.string.brandName)),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.renewNow, view1 -> openLicenseUrl(context, view1))
                    .show();
        return true;
    }
    /**
     * Unlike verifyLicense, only a blocked or expired license counts here, so trial licenses pass.
     * extendedFunction only changes the snackbar's action label and the page it opens.
     */
    public static boolean checkExpired(Context context, final View view, boolean extendedFunction) {
        if (checkBlocked(context, view)) {
            return true;
        }
        if (license.isExpired()) {
            Logger.logInfo("expired");
            Logger.dumpLog(false, context);
            if (context != null)
                showLicenseSnackbar(context, view,
                        context.getString(R.string.trialNowExpired),
                        extendedFunction, true);
            return true;
        } else {
            showExpiringNotification(context, view);
            return false;
        }
    }

    /**
     * Before Android O there are no channels, so the app-wide switch decides. From O on, an empty
     * id, a channel that does not exist and a channel with importance NONE all count as disabled.
     */
    public static boolean isChannelEnabled(Context context, NotificationManagerCompat pref, String channelId) {
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) return pref.areNotificationsEnabled();
        if (TextUtils.isEmpty(channelId)) return false;
        NotificationChannel channel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channelId);
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    // 3 - файл дистанций, 1 - список команд
    private static Integer detectFormat(InputStream in, CharsetDetector.CharsetResult header) throws IOException {
        // Skips the byte order mark, then counts tabs, semicolons, dashes, dots and digits over at
        // most five lines, and classifies the text from these counts. The bytes are decoded with
        // the charset that CharsetDetector found.
        in.skip(header.bomLength);
        final int MAX_LINES = 5;
        int semicolns = 0;
        int tabs = 0;
        int dashes = 0;
        int dots = 0;
        int digits = 0;
        int lines = 0;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, header.charset));
        String line;
        // The next line is read before the count is tested, so a sixth line may be read but is
        // never counted.
        while ((line = reader.readLine()) != null && lines < MAX_LINES) {
            lines++;
            for (int i = line.length() - 1; i >= 0; i--) {
                switch (line.charAt(i)) {
                    case '\t':
                        tabs++;
                        break;
                    case ';':
                        semicolns++;
                        break;
                    case '-':
                        dashes++;
                        break;
                    case '.':
                        dots++;
                        break;
                    default:
                        // Subtracting '0' maps only the ASCII digits into 0..9. Any other
                        // character falls outside that range and is not counted.
                        int d = line.charAt(i) - '0';
                        if (d >= 0 && d <= 9) digits++;
                        break;
                }
            }
        }
        // Tab-separated text with no semicolons, more than three tabs and more than two dashes per
        // line counts as a course file. For example, 5 lines with 20 tabs and 12 dashes pass,
        // since 20 > 15 and 12 > 10.
        if (semicolns == 0 && tabs > lines * 3 && dashes > lines * 2) {
            return 3;
        }
        // Semicolon text with few tabs counts as a course file when digits beyond seven per line
        // outweigh the semicolons beyond five per line, and dots cover the semicolons beyond four
        // per line. For example, 2 lines with 10 semicolons, 30 digits and no dots give 32 > 0 and
        // 2 <= 2, so the result is 3.
        if (tabs <= 4 && semicolns > lines * 4 && (digits - lines * 7) * 2 > (semicolns - lines * 5) * 5
                && semicolns - lines * 4 <= dots * 2 + lines) {
            return 3;
        }
        return 1;
    }

    /**
     * Builds the renewal link from the brand name and an href made from the license name, and
     * opens it with ACTION_VIEW.
     */
    private static void openLicenseUrl(Context context, View view) {
        String url = context.getString(R.string.licenseUrl,
                context.getString(R.string.brandName),
                context.getString(R.string.licenseHref, license.getName()));
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the purchase page. The URL parameters come from license.buildUrlParams with the
     * onlyExtended flag.
     */
    private static void startLicenseIntent(Context context, boolean onlyExtended, View view) {
        context.startActivity(createLicenseIntent(context, onlyExtended));
    }

    private static void startIntent(Context context, Intent intent, View view) {
        context.startActivity(intent);
    }

    /**
     * Snackbar action target for the update notice. It opens the same help page as the
     * notification's action.
     */
    private void openUpdatePage(View view) {
        startActivity(createHelpIntent());
    }

    private void showExportMenu(View view) {
        // appState ignores repeated taps.
        if (appState.preventRepeat("export res")) return;

        // The choice comes back through onMenuItemClick, since this activity is the popup's
        // listener.
        PopupMenu pop = new PopupMenu(this, view);
        pop.setOnMenuItemClickListener(this);

        pop.inflate(R.menu.menu_export_teams);

        pop.show();
    }

    /**
     * Counts the records whose elapsed time is negative and logs all their export texts in one
     * error entry. The builder is created on the first hit only, so nothing is logged when no time
     * is negative.
     */
    private int countNegativeTimes() {
        StringBuilder neg = null;
        int numNegTimes = 0;
        for (ReadingSession r : RecordList.records) {
            if (r.getElapsedTime() < 0) {
                if (neg == null) {
                    neg = new StringBuilder();
                }
                neg.append("\n");
                neg.append(r.exportText());
                numNegTimes++;
            }
        }
        if (neg != null) {
            Logger.logError("neg time %s", neg.toString());
        }
        return numNegTimes;
    }
    /**
     * The order of the tests matters: not valid first, then expired with its end date, then trial,
     * dated or personal. Extended and debug suffixes are added only in the last case. For example,
     * a dated extended license gives the till text followed by ", " and the premium features text.
     */
    public static String describeLicense(Context context) {
        Resources res = context.getResources();
        if (!license.isValid())
            return res.getString(R.string.notLicensed);
        else if (license.isExpired())
            return res.getString(R.string.licenseExpired, license.getTill());
        else {
            String lic = license.isTrial()
                    ? res.getString(R.string.licenseTrial)
                    : (license.getTill() != null
                    ? res.getString(R.string.licenseTill, license.getTill())
                    : res.getString(R.string.licensePersonal));
            if (license.isExtended())
                lic += ", " + res.getString(R.string.premiumFeatures);
            if (license.isDebug())
                lic += ", " + res.getString(R.string.testChannel);
            return lic;
        }
    }
    /**
     * needAction gives an indefinite snackbar, otherwise a long one, and anchors in the text
     * become tappable. The action reads get license for a trial license or a missing extended
     * tier, and about premium otherwise; both open the license page.
     */
    public static void showLicenseSnackbar(Context context, View view, String premiumText, boolean extended, boolean needAction) {
        if (context != null && view != null) {
            linkifySnackbar(Snackbar.make(view, premiumText,
                            needAction ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG),
                    premiumText)
                    .setAction(license.isTrial() || (extended && !license.isExtended()) ? R.string.getLicense : R.string.aboutPremium,
                            view1 -> startLicenseIntent(context, extended, view1))
                    .show();
        } else {
            Logger.logWarning("null view or activity");
        }
    }
    /**
     * Writes a usage snapshot to the log. onConfirmed calls it just before RecordList.clear, so
     * the logged counts are those from before the clear.
     */
    private void logDebugInfo() {
        int negTimes = countNegativeTimes();
        String negTxt = negTimes > 0 ? String.format("\nneg time: %d", negTimes) : "";

        Logger.logInfo("clear records\nDark theme: %b\nNotifications: %s\nUsage stat\ncourses: %d\npoints: %s\nteams: %d\nrecords: %d%s\n%s",
                (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES,
                notificationStatus(),
                Course2.count(), Course2.describeAll(),
                Team.teams.size(),
                RecordList.records.size(), negTxt, BasePermActivity.getLicenseInfo());

        Logger.dumpLog(false, this);
    }

    /**
     * Used by the adapter to decide whether a changed or pinned record still belongs in the
     * filtered list. A null record never matches, and with no text and no course filter every
     * other record matches. The course ids are recomputed on each call.
     */
    private boolean matchesFilter(ReadingSession r) {
        if (r == null) return false;
        String[] searchWords = SearchFilters.splitTerms(searchQuery);
        if ((searchWords.length == 0) && (courseFilters == null || courseFilters.size() == 0)) {
            return true;
        }
        final HashSet<Long> courseIds = getFilteredIds();
        // remove(null) both reports the "no course" marker and strips it, so courseIds afterwards
        // holds only real course ids.
        final boolean withoutCourse = courseIds.remove(null);
        return matchesRecord(r, searchWords, courseIds, withoutCourse);
    }
    /**
     * Runs two tests. The course test passes when no course filter is in effect, when the record's
     * course is selected, or when it has no course and the no-course marker was selected. The text
     * test passes when every term occurs in the upper-cased label plus chip label. For example,
     * filter {5} and a record on course 7 fail before the text is checked.
     */
    private boolean matchesRecord(ReadingSession r, String[] searchWords, HashSet<Long> courseIds, boolean withoutCourse) {
        Long cId = r.getCourseId();
        if (!((courseIds.isEmpty() && !withoutCourse) || courseIds.contains(cId) || (withoutCourse && cId == null))) {
            return false;
        }
        String txt = (r.getLabel() + " " + r.chipState.getChipLabel()).toUpperCase();
        if (searchWords.length > 0) {
            for (String w : searchWords) {
                if (!txt.contains(w)) return false;
            }
        }
        return true;
    }
    /**
     * Up to Android N only the app-wide switch can be read. Later versions report disabled or
     * active, and Q and later can also report paused. The result is used only in the debug log.
     */
    private String notificationStatus() {
        String value = "disabled";
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            NotificationManagerCompat n = NotificationManagerCompat.from(this);
            if (n.areNotificationsEnabled()) {
                value = "enabled";
            }
            return value;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (!nm.areNotificationsEnabled()) {
            return "disabled";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && nm.areNotificationsPaused()) {
            return "paused";
        }
        return "active";
    }
    /**
     * A quick guard before the reminder: it returns without a context, or when the license does
     * not report a reminder as due.
     */
    private static void showExpiringNotification(Context context, View view) {
        if (context == null || !license.isNotifyDue()) {
            return;
        }
        showExpiringReminder(context, view);
    }

    /** The reminder itself, once the license says it is due. */
    static void showExpiringReminder(Context context, View view) {
        // Lazy read from preferences, so the 12-hour limit holds across process restarts.
        if (lastExpiringNotify == 0) {
            lastExpiringNotify = BasePermActivity.getPrefs(context).getLong("LastExpiringNotifyKey", 0);
        }
        // 12 × 60 × 60 × 1000 = 43,200,000 ms, so at most one reminder per 12 hours.
        if (lastExpiringNotify + 12L * 60 * 60 * 1000 > System.currentTimeMillis()) {
            return; // don't check too frequently
        }
        Resources res = context.getResources();
        String channelId = "expiringChannel";
        // The channel is created before canNotify runs, because on O and later a channel that does
        // not exist counts as disabled.
        BasePermActivity.createNotificationChannel2(context, channelId, NotificationManager.IMPORTANCE_DEFAULT,
                res.getString(R.string.expiringChannel), res.getString(R.string.expiringNotifyDesc, res.getString(R.string.process_name)));

        boolean useNotifications = true;
        // On Android 13 and later, posting needs the POST_NOTIFICATIONS runtime permission.
        // Without it the reminder can fall back to a snackbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            useNotifications = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        useNotifications = useNotifications && canNotify(context, channelId);

        if (!useNotifications) {
            BasePermActivity.setLicenseName("fallback expiring");
        }
        // With neither notifications nor a view to host a snackbar, nothing is shown and the
        // timestamp is left as it was, so the reminder is tried again on the next call.
        if (useNotifications || view != null) {

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(R.drawable.me_enroute)
                            .setContentTitle(res.getString(R.string.premium_expiring, license.getExpireText()))
                            .setPriority(0);
            builder.setAutoCancel(true);

            Intent intent = createLicenseIntent(context, license.isExtended());
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            // Before KitKat the page opens from the content intent, as there is no action button.
            // Later versions add an about premium action instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                builder.setContentText(context.getString(R.string.licenseTitle)).setContentIntent(pi);
            } else {
                builder.addAction(0, res.getString(R.string.aboutPremium), pi);
            }

            lastExpiringNotify = System.currentTimeMillis();
            // The id is 1 plus the day number times 86400. For example, 1.5 days after the epoch
            // gives day 1 and id 86401, which is one more than the update notice id for that day,
            // and a repeat on the same day replaces the earlier one.
            int id = 1 + 24 * 60 * 60 * (int) (lastExpiringNotify / 1000 / 24 / 60 / 60);

            if (useNotifications) {

                NotificationManagerCompat.from(context)
                        .notify(id, builder.build());
            } else {
                Snackbar.make(view, res.getString(R.string.premium_expiring, license.getExpireText()),
                                Snackbar.LENGTH_LONG)
                        .setAction(R.string.aboutPremium, view1 ->
                                startIntent(context, intent, view1)).show();
            }
            // Stored only after something was shown, so the 12-hour window starts from an actual
            // reminder.
            BasePermActivity.getPrefs(context).edit()
                    .putLong("LastExpiringNotifyKey", lastExpiringNotify).apply();
        }
    }

    /**
     * Acts only when an update is flagged and 24 hours have passed since the last notice. On
     * Android 13 and later it may first ask for the notification permission and leave the notice
     * to onRequestPermissionsResult with request 9.
     */
    private void checkUpdateNotification() {
        if (updateAvailable && lastUpdateNotify + 24 * 60 * 60 * 1000 <= System.currentTimeMillis()) {
            // Created first: the notification after the permission result needs it.
            String channelId = "updChannel";
            BasePermActivity.createNotificationChannel2(this, channelId, NotificationManager.IMPORTANCE_DEFAULT,
                    getString(R.string.updateChannel),
                    getString(R.string.updateNotifyDesc,
                            getString(R.string.process_name)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkPermission(Manifest.permission.POST_NOTIFICATIONS,
                        getString(R.string.notifyPermission),
                        9, 0)
                        == PermissionResult.Requesting) {
                    // Запрашиваем разрешение и не показываем уведомление,
                    // ожидаем обработки onRequestPermissionsResult
                    return;
                }
            }
            showUpdateNotification(false);
        }
    }

    /**
     * Falls back to a snackbar when asked to (the permission was denied) or when the channel
     * cannot notify. Otherwise it posts a notification whose action opens the help page. Both
     * paths stamp lastUpdateNotify and store it, which starts a new 24-hour window.
     */
    private void showUpdateNotification(boolean useSnackbar) {
        String channelId = "updChannel";
        boolean fallback = useSnackbar || !canNotify(this, channelId);

        Intent intent = createHelpIntent();
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setContentTitle(getString(R.string.updateAvailable, getString(R.string.process_name)))
                        .setPriority(0);
        builder.setAutoCancel(true);

        if (!TextUtils.isEmpty(updateReason)) {
            builder.setContentText(updateReason);
        }
        // On pre-KitKat versions this content text replaces the reason set just above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            builder.setContentText(getString(R.string.showUpdatePage))
                    .setContentIntent(pi);
        } else {
            builder.addAction(0, getString(R.string.download), pi);
        }

        lastUpdateNotify = System.currentTimeMillis();
        // One id per day, the day number times 86400, so a second notice on the same day replaces
        // the first.
        int id = 24 * 60 * 60 * (int) (lastUpdateNotify / 1000 / 24 / 60 / 60);
        if (fallback) {
            BasePermActivity.setLicenseName("fallback hasUpdate");
            Snackbar.make(getSnackbarView(),
                    getString(R.string.updateAvailable, getString(R.string.process_name)),
                            Snackbar.LENGTH_LONG)
                    .setAction(R.string.download, this::openUpdatePage)
                    .show();
        } else {
            NotificationManagerCompat.from(this)
                    .notify(id, builder.build());
        }
        getPreferences(Context.MODE_PRIVATE).edit()
                .putLong("LastUpdateNotifyKey", lastUpdateNotify).apply();
    }

    /**
     * Clears nfcTask first, so onStop does not cancel a task that has finished. Only
     * ReadRecordsCommand results go on to handleChipRead; other commands return here. A null
     * session is replaced by a new ReadingSession built on an eight-byte array, so handleChipRead
     * never gets null.
     */
    @Override
    public void onResult(boolean success, String message, String details, CommandProvider command) {
        nfcTask = null;
        if (!(command instanceof ReadRecordsCommand)) {
            return;
        }
        ReadingSession r = ((ReadRecordsCommand) command).getResult();
        // Message and details are joined, so the substring tests in handleChipRead see the text of
        // both.
        handleChipRead(success, r == null ? new ReadingSession(new byte[8], null, null) : r, message + " " + details);
    }

    /**
     * Chooses one of four outcomes: a failed read, an active chip state, an empty chip, or a
     * record with data. A record already in RecordList is only selected. A new one is labelled
     * from the loaded teams, given a course, added at the top, ranked and shown, after which the
     * name dialog may open.
     */
    private void handleChipRead(boolean success, ReadingSession r, String message) {
        String errMsg;
        boolean showTip;
        if (!success) {
            Logger.logError(message);
        }
        // A negative chip number is handled as a failed read even when the task reported success.
        if (!success || r.getChipNumber() < 0) {
            // Two known error texts get a specific message in a long toast. Any other failure gets
            // the generic error in a short toast.
            if (message.contains("getHeader: cannot authenticate")) {
                errMsg = getString(R.string.cannotAuthHeader);
                showTip = true;
            } else if (message.contains("old sportIduino chip format")) {
                errMsg = getString(R.string.old_sportiduino_error);
                showTip = true;
            } else {
                errMsg = getString(R.string.chipReadError);
                showTip = false;
                BasePermActivity.setLicenseName("chip read fail");
            }

            Toast.makeText(this, errMsg,
                            showTip ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
                    .show();
            playLoadedSound();
        } else if (r.isChipStateActive()) {
            showErrorWithSound(R.string.stateIsActive, false);
        } else {
            if (!r.hasData()) {
                BasePermActivity.setLicenseName("chip read fail");
                showErrorWithSound(R.string.emptyChipError, false);
                return;

            }
            BasePermActivity.setLicenseName("chip read ok");
            // RecordList.indexOf finds an earlier read of the same chip, so reading a chip again
            // selects the existing record instead of adding a copy.
            int idx = RecordList.indexOf(r);
            if (idx >= 0) {
                Toast.makeText(this,
                                R.string.chipAlreadyLoaded,
                                Toast.LENGTH_SHORT)
                        .show();

                selectRecord(RecordList.get(idx));
                return;
            } else {
                // new record, not in database
                boolean autoAssign = assignCourse(r);
                Course2 c = r.findCourse();

                // If the team lookup gave no course, or isLicenseValid refuses the course (and may
                // show a snackbar), the course is guessed by detectCourse and may end up null.
                if (c == null || !isLicenseValid(c)) {
                    r.setCourseId(detectCourse(r));
                }
                // add to database
                RecordList.add(0, r);
                computePlaces();
                // notify adapter
                TeamsAdapter teamsAdapter = getTeamAdapter();
                if (teamsAdapter != null) {
                    teamsAdapter.insertTeam(r);
                }
                invalidateOptionsMenu();

                // The name dialog opens only when no team matched automatically and auto requests
                // are turned on.
                if (!autoAssign && autoRequestTeam) {
                    chooseName("", r);
                }
            }
        }
    }


    /**
     * Shared by the chooser result and the permission result. On success the license is fetched
     * with errors shown to the user.
     */
    private void onAccountPermission(boolean granted, int failureMessageId) {
        if (granted) {
            checkLicense(true);
        } else {
            Toast.makeText(this, failureMessageId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The course list slides in from the right, the same direction as the left swipe that also
     * opens it.
     */
    private void openCourseList() {
        Intent intent = new Intent(this, CourseListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }
    private void openLoadedTeams() {
        startActivity(new Intent(this, LoadedTeamsActivity.class));
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * The toast counts every team loaded in Team.teams, and the loaded teams screen opens only
     * when there are any.
     */
    private void onImported() {
        Resources res = getResources();
        int num = Team.teams.size();
        Toast.makeText(this, res.getQuantityString(R.plurals.teamsImportedMsg, num, num),
                Toast.LENGTH_SHORT).show();
        if (Team.hasTeams()) {
            openLoadedTeams();
        }
        invalidateOptionsMenu();
    }

    /**
     * A null or unsupported uri gives an error with sound and no import. DbHelper.init runs before
     * the import, and ScanDatabase is closed after it whatever the file type.
     */
    private void processFile(Intent intent, Uri data) {
        Source src = getFileSource(this, data);
        if (src == null) {
            Logger.logError("null provider in procesExternFile, data: %s", data != null ? data.toString() : "-null-");
            showErrorWithSound(R.string.attachmentError, true);
            return;
        }
        DbHelper.init(this);
        importByType(src, intent.getAction());
        ScanDatabase.getInstance().close();
    }

    /**
     * Needs the app-wide switch, an enabled channel and, on Q and later, notifications that are
     * not paused. Anything missing returns false.
     */
    private static boolean canNotify(Context context, String channelId) {
        NotificationManagerCompat pref = NotificationManagerCompat.from(context);
        if (pref.areNotificationsEnabled()) {
            if (isChannelEnabled(context, pref, channelId)) {
                // check pause state
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    NotificationManager nm = context.getSystemService(NotificationManager.class);
                    return !nm.areNotificationsPaused();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Progress is not shown on this screen.
     */
    @Override
    public void onProgress(int progress, int total) {
    }

    /**
     * Null until setupAdapter has set an adapter on the list, so callers test for null.
     */
    TeamsAdapter getTeamAdapter() {
        return (TeamsAdapter) ((RecyclerView) findViewById(R.id.teamsList)).getAdapter();
    }
    /**
     * Ranks the records of one course, or with course null and isOther, the records without a
     * course. For a course, Course2.isRogaine gets sortMode 4 as its default; unassigned records
     * use that flag as it is.
     */
    private void updatePlace(Course2 course, boolean isOther) {
        boolean rogaine = sortMode == 4;
        if (course != null) {
            RecordList.assignRanks(course.getDbId(), Course2.isRogaine(course, rogaine));
        } else if (isOther) {
            RecordList.assignRanks(null, rogaine);
        }
    }
    /**
     * Ranks every course and then the group without a course, and logs when this takes more than
     * 300 ms.
     */
    private void computePlaces() {
        long startTime = System.currentTimeMillis();
        for (Course2 course : Course2.courses) updatePlace(course, false);
        // check "other" teams
        updatePlace(null, true);
        BasePermActivity.logIfSlow(startTime, 300, "compute places");
    }
    /**
     * notEmpty shows the info text. empty hides the spacer and picks the common info text instead
     * of the help text.
     */
    public static void updateEmptyViews(View parent, boolean notEmpty, boolean empty) {
        TextView infoTextView = parent.findViewById(R.id.emptyViewText);
        if (infoTextView != null) {
            infoTextView.setVisibility(notEmpty ? View.VISIBLE : View.GONE);
            setHtmlResource(infoTextView, R.string.infoText);
        }

        parent.findViewById(R.id.spaceTextVb).setVisibility(empty ? View.GONE : View.VISIBLE);
        setHtmlResource(parent.findViewById(R.id.emptyViewTextVb), empty
                ? R.string.commonInfo: R.string.helpInfo);
    }

    /**
     * Picks a course for a freshly read record. If there are no courses or the record is null, the
     * result is null. Without an extended license, or with exactly one course, the first course is
     * taken as is. Otherwise every course is scored with buildReport.
     */
    private Long detectCourse(ReadingSession r) {
        // The first course is the starting best. It also stands when there is a single course or
        // no extended license.
        Course2 best = Course2.getByIndex(0);
        if (best != null && r != null) {
            if (Course2.count() != 1 && license.isExtended()) {
                long startTime = System.currentTimeMillis();
                Result bestResult = r.buildReport(best);
                int points = bestResult.getCheckedCount();
                for (Course2 course : Course2.courses) {
                    if (course != best) {
                        Result result = r.buildReport(course);
                        // A course replaces the best only when it checks more points, or on a tie
                        // with a positive count when its order is smaller. For example, best with
                        // 5 points and order 2 loses to a course with 5 points and order 1, but a
                        // course with 4 points never wins.
                        if (result.getCheckedCount() <= bestResult.getCheckedCount()
                                && (points <= 0 || result.getCheckedCount() != points || best.getOrder() <= course.getOrder())) {
                            continue;
                        }
                        points = result.getCheckedCount();
                        best = course;
                        bestResult = result;
                    }
                }
                if (BasePermActivity.logIfSlow(startTime, 200, "detect course id")) {
                    Logger.logInfo("rec cp: %1$d, courses: %2$d", r.chipState.getPointCount(), Course2.count());
                    Logger.dumpLog(false, this);
                }
                // When no course checks any point the result is null, so the record stays without
                // a course.
                return points > 0 ? best.getDbId() : null;
            }
            return best.getDbId();
        }
        return null;
    }

    @Override
    protected View getSnackbarView() {
        return findViewById(R.id.snackbar_coordinator);
    }
    /**
     * Null when the layout has no filter container. onNewSearch then only clears the query before
     * refreshing.
     */
    CourseFilterFragment getFilterFragment() {
        return (CourseFilterFragment) getSupportFragmentManager().findFragmentById(R.id.filtersFragmentContainer);
    }

    /**
     * Once an update is known no further server check is made; only the notification limit
     * applies. Otherwise the server is asked at most once per 24 hours and only when a network is
     * available.
     */
    protected void checkForUpdate() {

        if (updateAvailable) {
            // re-check and show notification
            checkUpdateNotification();
            return;
        }
        if (lastUpdateCheck + 24 * 60 * 60 * 1000 > System.currentTimeMillis()) {
            return; // don't check too frequently
        }
        if (!HttpTask.isNetworkAvailable(this)) return;

        HashMap<String, String> prms = HttpRequest.defaultParams();
        prms.put("app", "sfrReader");
        String owner = license.getName();
        prms.put("owner", "dev".equals(owner) ? "dev" : owner);
        prms.put("channel", license.isDebug() ? "latest" : "stable");
        prms.put("license", license.describe());
        Locale locale = getResources().getConfiguration().locale;
        // Sent as language_country, for example ru_RU.
        prms.put("locale", String.format("%s_%s", locale.getLanguage(), locale.getCountry()));
        HttpRequest req = new HttpRequest(Logger.makeTag("checkAppVer"),
                HttpRequest.ErrorType.LogError, prms, null)
                .setUrls(urls);

        new HttpTask(new HttpTask.Callback() {
            @Override
            public void onSuccess(HttpRequest request) {
                try {
                    JSONObject res = request.getResponse();
                    // The value is not used, but a missing url key throws, so such a reply is
                    // logged as an exception and nothing is stored.
                    res.getString("url");
                    int version = res.getInt("ver");
                    updateReason = res.optString("reason");

                    updateAvailable = version > 177;
                    lastUpdateCheck = System.currentTimeMillis();
                    // commit writes synchronously, so the stored version and time are on disk
                    // before the notice and menu refresh below.
                    getPreferences(Context.MODE_PRIVATE).edit()
                            .putInt("updateKey", version)
                            .putLong("LastCheckForUpdateKey", lastUpdateCheck)
                            .putString("updateReasonKey", updateReason)
                            .commit();

                    checkUpdateNotification();
                    invalidateOptionsMenu();

                } catch (Exception e) {
                    Logger.logException(e, "tryCheckForUpdate");
                }


            }

            // Failures are silent, and lastUpdateCheck is left as it was, so the next start tries
            // again.
            @Override
            public void onError(String message) {
            }
        }, null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
    }
    /**
     * Fetches the license for the device account. It stops when no account name is available, for
     * example while the permission is being requested or the chooser is open. Background checks
     * (showError false) also stop when offline; checks the user starts go ahead and report
     * failures as toasts.
     */
    protected void checkLicense(final boolean showError) {
        String accountName = getAccountName(true);
        if (accountName == null) return;
        if (!showError) {
            if (!HttpTask.isNetworkAvailable(this)) return;
        }

        HashMap<String, String> prms = HttpRequest.defaultParams();
        prms.put("name", accountName);
        prms.put("enc", "1");
        prms.put("key", License.LicenseStore.hashContacts(accountName));
        if (nfcAdapter == null) {
            prms.put("nonfc", "1");
        }
        HttpRequest req = new HttpRequest(Logger.makeTag("getLicense"),
                HttpRequest.ErrorType.LogError, prms, null)
                .setUrls(urls);

        final TeamsListActivity activity = this;

        new HttpTask(new HttpTask.Callback() {
            @Override
            public void onSuccess(HttpRequest request) {
                try {
                    JSONObject res = request.getResponse();
                    // The raw string is parsed before it is stored. A null parse result is dropped
                    // without a toast and without updating lastLicenseCheck.
                    String license = res.getString("license");
                    long lt = res.getLong("tm") * 1000;
                    License parsed = License.parse(accountName, license);
                    if (parsed != null) {
                        License.LicenseStore.save(activity, license, lt);
                        // loadOnce is false here, so reading back the saved license never starts
                        // another server request.
                        loadSavedLicense(false, showError, true);
                        lastLicenseCheck = System.currentTimeMillis();
                        getPreferences(Context.MODE_PRIVATE).edit()
                                .putLong("LastCheckLicenseKey", lastLicenseCheck)
                                .apply();
                    }

                } catch (Exception e) {
                    if (showError && !activity.isFinishing()) {
                        Toast.makeText(activity, R.string.licenseError, Toast.LENGTH_LONG).show();
                    }
                    Logger.logException(e, "tryGetLicense decode");
                }
            }

            @Override
            public void onError(String message) {
                if (showError && !activity.isFinishing()) {
                    Toast.makeText(activity, R.string.licenseError, Toast.LENGTH_LONG).show();
                }
                Logger.logError("tryGetLicense: " + message);
            }
        }, null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
    }
    /**
     * A new adapter is built on each refresh. It is in placeholder mode when RecordList is empty
     * and in filtered mode when a search term or course filter is active. The list is registered
     * for context menus, whose choices come back to onContextItemSelected.
     */
    private void setupAdapter(RecyclerView recyclerView, boolean initial) {
        String searchString[] = SearchFilters.splitTerms(searchQuery);
        ArrayList<ReadingSession> list = buildFilteredList(searchString, initial);
        boolean isEmpty = !RecordList.hasRecords();
        TeamsAdapter adapter =
                new TeamsAdapter(list, isEmpty, searchString.length > 0
                    || (courseFilters != null && !courseFilters.isEmpty()));
        recyclerView.setAdapter(adapter);
        registerForContextMenu(recyclerView);
    }
    protected boolean selectRecord(ReadingSession r) {
        TeamsAdapter adapter = getTeamAdapter();
        return adapter != null && adapter.select(r);
    }
    /**
     * Delegates to the course list check, which may show a snackbar on this screen's coordinator.
     */
    public boolean isLicenseValid(Course2 r) {
        return CourseListActivity.checkCourse(this, getSnackbarView(), r);
    }
    /**
     * With no filter, every record is copied in RecordList order. Otherwise records are matched,
     * but on an initial build the adapter's selected record is kept even when it no longer
     * matches, so the selection survives the rebuild. Before any adapter exists the selected id is
     * null and every record is matched.
     */
    ArrayList buildFilteredList(String[] searchWords, boolean initial) {
        filteredList.clear();
        if (searchWords.length == 0 && (courseFilters == null || courseFilters.isEmpty())) {
            for (ReadingSession r : RecordList.records) {
                filteredList.add(r);
            }
        } else {
            final HashSet<Long> courseIds = getFilteredIds();
            final boolean withoutCourse = courseIds.remove(null);
            TeamsAdapter adapter = getTeamAdapter();
            Long selectedId = adapter != null ? adapter.getSelectedId() : null;
            for (ReadingSession r : RecordList.records) {
                if (!initial || !r.getStateId().equals(selectedId)) {

                    if (!matchesRecord(r, searchWords, courseIds, withoutCourse)) {
                        continue;
                    }
                }
                filteredList.add(r);
            }
        }
        return filteredList;
    }

    /**
     * Only asks for confirmation with action 1; the teams are cleared in onConfirmed.
     */
    public void clearAllTeams() {
        if (!Team.hasTeams()) {
            Toast.makeText(this, R.string.nothing, Toast.LENGTH_SHORT).show();
            return;
        }
        new ConfirmDialog().newInstance(1,
                        getString(R.string.clearTeamsQ), R.string.confirmDelete, 0)
                .show(getSupportFragmentManager(), "clear all");
    }

    /**
     * Builds the report, writes it to a temp file and shares it. The message says all or some
     * depending on whether the exported count equals the record count, so a capped export of 10
     * out of 25 reads as some.
     */
    public void shareResults(boolean asCSV) {
        ExportResult result = buildExport(asCSV);
        File file = writeTempFile(result.fileName, result.report);
        if (file != null && file.exists() && file.canRead()) {
            int plural = result.count == RecordList.records.size() ? R.plurals.exportedAll : R.plurals.exportedSome;
            Resources res = getResources();
            String message = res.getQuantityString(plural, result.count, result.count);
            Logger.logInfo(message + String.format(" of %d, negative: %d, as CSV: %b", RecordList.records.size(),
                    countNegativeTimes(), asCSV));
            Logger.dumpLog(false, this);
            // CSV text is also passed as the share body; HTML goes out only as the file.
            shareFile(asCSV ? result.report : "", file, message, getString(R.string.shareResults));
            return;
        }
        Toast.makeText(this, "Attachment Error", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns 2 for a database backup, which is accepted only with a debug license. Returns 1 for
     * .sfr and .sfrst names and detected teams files, 3 for IOF XML. Any other file is sniffed by
     * detectFormat, using the first 2048 bytes for charset detection.
     */
    protected int detectFileType(Source src) {
        // The name is lower-cased, so the extension checks ignore case and a name such as X.SFR is
        // accepted.
        String name = src.getName().toLowerCase();
        // A .sqlite file without a debug license falls through to the checks below.
        if (name.endsWith(".sqlite") && license.isDebug()) {
            return 2;
        }
        if ("text/xml".equals(src.getMimeType())) return 3;
        if (!name.endsWith(".sfr") && !name.endsWith(".sfrst") && !TeamsFileDetector.isTeamsFile(src)) {
            CharsetDetector.CharsetResult header = CharsetDetector.detect(src, 2048);
            // detectFormat's Integer comes back as an Object from readWith, hence the cast.
            return (Integer) CharsetDetector.readWith(src,
                    (in, result) -> detectFormat(in, (CharsetDetector.CharsetResult) result), header, 0, null);
        }
        return 1;
    }

    /**
     * The file name embeds the count, for example count 10 and ext csv give results-10-teams.csv.
     */
    private static class ExportResult {
        String report;
        int count;
        String fileName;
        public ExportResult(String report, int count, String ext) {
            this.report = report;
            this.count = count;
            this.fileName = String.format("results-%d-teams.%s", count, ext);
        }
    }
    /**
     * Expired and trial licenses cap the output at ten records, with a demo suffix and an advert;
     * other licenses pass -1, which the count logic below treats as no cap. Places are recomputed
     * first, so the report shows current ranks. For example, 25 records on a trial give a count of
     * 10.
     */
    private ExportResult buildExport(boolean asCSV) {
        final int MAX_EXPORT = 10;
        String suffix = "";
        String advert = "";
        // checkExpired may show its own snackbar, so a capped export also shows why.
        boolean expired = checkExpired(this, getSnackbarView(), false);
        int maxRecords = -1;
        if (expired) {
            maxRecords = MAX_EXPORT;
            suffix = getString(R.string.demoFn, maxRecords);
            advert = getString(R.string.aboutPremiumBtn,
                    getString(R.string.license_url));
        } else if (license.isTrial()) {
            maxRecords = MAX_EXPORT;
            suffix = getString(R.string.demoLinesFn, maxRecords);
            advert = getString(R.string.promoLicense,
                    getString(R.string.license_url));
        }

        String header = getString(R.string.demoTitle,
                getString(R.string.process_name),
                getString(R.string.help_url));

        computePlaces();
        boolean rogaine = sortMode == 4;

        // The CSV export gets the header and advert, while the HTML export gets the expired flag
        // instead.
        String report = asCSV
                ? RecordList.exportAll(
                        new ReportFormatter(this), rogaine,
                        false,
                        maxRecords, header, suffix, advert)
                : RecordList.exportHtml(
                        new ReportFormatter(this), rogaine,
                maxRecords, suffix,
                expired);
        int count = RecordList.records.size();
        // The count is capped the same way as the export, so the message and the file name match
        // what was written.
        if (maxRecords >= 0) {
            count = Math.min(maxRecords, count);
        }

        return new ExportResult(report, count, asCSV ? "csv" : "html");
    }
    /**
     * Only text with an anchor is rendered again as HTML, so plain messages keep the snackbar's
     * default text.
     */
    private static Snackbar linkifySnackbar(Snackbar summary, String text) {
        if (text.contains("<a href=")) {
            View view = summary.getView();
            TextView ltv = view.findViewById(R.id.snackbar_text);
            setHtmlText(ltv, text);
        }
        return summary;
    }
    private static void setHtmlResource(TextView tv, int resId) {
        if (tv == null) return;
        setHtmlText(tv, tv.getContext().getString(resId));
    }
    /**
     * Uses the flag-taking fromHtml on N and later. The link movement method makes the anchors
     * tappable.
     */
    private static void setHtmlText(TextView tv, String text) {
        if (tv != null && text != null) {
            tv.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(text));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    /**
     * Returns the first account of the Google account type. With none, on O and later it launches
     * the chooser once with request 8 and returns null; the flag is reset when the chooser result
     * arrives.
     */
    private static String getGoogleAccount(AppCompatActivity activity) {
        Account[] accounts = AccountManager.get(activity)
                .getAccountsByType("com.google");
        if (accounts.length > 0) {
            return accounts[0].name;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !accountChooserShown) {
                accountChooserShown = true;
                activity.startActivityForResult(AccountManager.newChooseAccountIntent(
                        null, null, new String[]{"com.google"},
                        null, null, null, null), 8);
            }
        }
        return null;
    }

    /**
     * withPermChk false returns null at once unless GET_ACCOUNTS is already granted. true lets
     * checkPermission ask for it with request 8, and null is returned while that request is
     * pending. Otherwise the first account name is returned.
     */
    private String getAccountName(boolean withPermChk) {

        if (!withPermChk && ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        if (checkPermission(
                Manifest.permission.GET_ACCOUNTS,
                getString(R.string.licenseAccount),
                8,
                0) == PermissionResult.Requesting) {
            return null; // request permission
        }
        return getGoogleAccount(this);
    }

    private Intent createHelpIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url)));
    }


    /**
     * Without an adapter, an indefinite snackbar with sound appears on the first start only. With
     * NFC turned off, every call offers the NFC settings through confirm action 5.
     */
    private void checkNfcEnabled(boolean firstStart) {
        if (nfcAdapter == null) {
            if (firstStart) {
                String msg = getString(R.string.noNfc);
                linkifySnackbar(Snackbar.make(getSnackbarView(), msg, Snackbar.LENGTH_INDEFINITE), msg).show();
                playLoadedSound();
                Logger.logInfo("no nfc support (null adapter)");
            }
        } else if (!nfcAdapter.isEnabled()) {
            new ConfirmDialog().newInstance(5, getString(R.string.checkNfcEnabled), R.string.nfcSettings, 0)
                    .setTitle(getString(R.string.nfcSettingsTitle))
                    .show(getSupportFragmentManager(), "goto nfc settings");
        }
    }

    /**
     * The interval is 5 minutes for a trial or expired license, 60 minutes when a reminder is due,
     * and 60 × 60 minutes (60 hours) otherwise. A lastLicenseCheck in the future, for example
     * after the clock was set back, also forces a check.
     */
    private void scheduleLicenseCheck() {

        long MIN = 60 * 1000;
        long checkInterval = license.isTrial() || license.isExpired()
                ? 5 * MIN
                : license.isNotifyDue() ? 60 * MIN
                : 60 * 60 * MIN;
        long now = System.currentTimeMillis();
        if (lastLicenseCheck + checkInterval < now || lastLicenseCheck > now) {
            checkLicense(false);
        }
    }



    /**
     * A file uri needs a readable path, and a content uri goes through the content resolver. Any
     * other scheme, or a null uri, gives null.
     */
    public static Source getFileSource(BasePermActivity context, Uri fileUri) {
        if (fileUri == null) {
            return null;
        }
        Source result = null;
        if ("file".equals(fileUri.getScheme())) {
            String path = fileUri.getPath();
            if (path != null) {
                File file = new File(path);
                if (file.canRead()) {
                    result = new FileSource(file);
                }
            }
        } else if ("content".equals(fileUri.getScheme())) {
            result = new UriSource(context.getContentResolver(), fileUri);
        }
        return result;
    }

    /**
     * The license page with parameters from license.buildUrlParams appended for the extended flag.
     */
    private static Intent createLicenseIntent(Context context, boolean extended) {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse(context.getString(R.string.license_url) +
                        license.buildUrlParams(extended)));
    }

    /**
     * Foreground NFC dispatch and single-top relaunches arrive here instead of in onCreate.
     */
    @Override
    public void onNewIntent(final Intent intent){
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * With a saved state (a recreation such as a rotation), courses and records come back from the
     * bundle and only the instance fields from preferences; the static timers keep their values.
     * On a first run everything is read from the database and preferences. Then NFC, the launch
     * intent, the license check and the update check are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teams_list_activity);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        findViewById(R.id.fab_float).setOnClickListener(v -> showExportMenu(v));

        boolean isFirstRun = savedInstanceState == null;
        if (!isFirstRun) {
            try {
                Course2.restoreFromBundle(savedInstanceState);
                RecordList.restoreState(savedInstanceState);
                // Instance fields: read back what was saved to the preferences.
                SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
                sortMode = sp.getInt("sortModeKey", 1);
                sortOrder = sp.getBoolean("sortOrderKey", false);
                autoRequestTeam = sp.getBoolean("AutoRequestTeamKey", true);
            } catch (Exception e) {
                Logger.logException(e, "restore from instance");
            }
        } else {
            try {
                long startTime = System.currentTimeMillis();
                initAppState();
                Logger.logTiming("read data from db in %d ms", System.currentTimeMillis() - startTime);

                SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
                // onSortChosen both sorts RecordList and builds the first adapter.
                onSortChosen(sp.getInt("sortModeKey", 1),
                        sp.getBoolean("sortOrderKey", false));
                // Same threshold as in the update reply, so a stored newer version keeps the
                // update flag after a restart.
                updateAvailable = sp.getInt("updateKey", 0) > 177;
                lastUpdateCheck = sp.getLong("LastCheckForUpdateKey", 0);
                lastUpdateNotify = sp.getLong("LastUpdateNotifyKey", 0);
                lastLicenseCheck = sp.getLong("LastCheckLicenseKey", 0);
                updateReason = sp.getString("updateReasonKey", "");
                autoRequestTeam = sp.getBoolean("AutoRequestTeamKey", true);
            } catch (Exception e) {
                Logger.logException(e, "restore from shared pref");
            }
        }
        nfcAdapter = ((NfcManager) getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();
        if ("dev".equals(license.getName())) {
            try {
                // loadOnce true, so nothing stored leads to a server request.
                loadSavedLicense(true, false, false);
            } catch (Exception e) {
                Logger.logException(e, "read saved License");
            }
        }
        if (findViewById(R.id.teamsDetail) != null) {
            hasDetailPane = true;
        }

        // FLAG_MUTABLE is needed on S and later because foreground dispatch fills the tag into
        // this intent.
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // The launch intent is handled only on the first creation, so a rotation does not import
        // the file again or read the tag again.
        if (isFirstRun) {
            handleIntent(getIntent());
        }
        checkNfcEnabled(isFirstRun);

        try {
            scheduleLicenseCheck();
        }
        catch (Exception e) {
            Logger.logException(e, "try get on create");
        }

        checkForUpdate();
    }
    /**
     * byFeature false returns without an account name. byFeature true goes on to load even with a
     * null name. confirm shows a toast describing the result, and loadOnce asks the server when
     * nothing was stored.
     */
    private void loadSavedLicense(boolean loadOnce, boolean confirm, boolean byFeature) {
        String accountName = getAccountName(byFeature);
        if (accountName == null && !byFeature) return;
        License saved = License.LicenseStore.load(this, accountName);
        setLicense(saved);
        if (confirm)
            Toast.makeText(this,
                            saved != null
                                    ? getString(R.string.licenseConfirmed,
                                            describeLicense(this))
                                    : getString(R.string.licenseUnconfirmed),
                            Toast.LENGTH_LONG)
                    .show();
        if (loadOnce && saved == null) {
            checkLicense(confirm);
        }
    }

    /**
     * Maps each filter string to a course id. Ids with no matching course become null, the marker
     * for records without a course, and non-numeric strings are skipped. For example, with course
     * 5 present and no course -1, {"5", "-1", "x"} gives {5, null}.
     */
    private HashSet getFilteredIds() {
        final HashSet<Long> courseIds = new HashSet<>();
        if (courseFilters == null || courseFilters.isEmpty()) return courseIds;
        for (String s : ((HashSet<String>) courseFilters)) {
            try {
                Course2 course = Course2.findByDbId(Long.valueOf(s));
                courseIds.add(course != null ? course.getDbId() : null);
            } catch (NumberFormatException e) {    // ignore
            }
        }
        return courseIds;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeated taps are consumed by appState, keyed by this class name. Each branch below
        // returns true, and unknown ids go to super.
        if (appState.preventRepeat(getClass().getName())) return true;
        final int id = item.getItemId();

        if (id == R.id.menu_action_sort) {
            new SortDialog().setSort(sortMode, sortOrder).show(getFragmentManager(), "choose sort");
            return true;
        } else if (id == R.id.menu_action_clear_records) {
            clearAllRecords();
            return true;
        } else if (id == R.id.menu_action_clear) {
            clearAllTeams();
            return true;
        } else if (id == R.id.menu_action_manage) {
            startActivity(new Intent(this, ManageActivity.class));
            return true;
        } else if (id == R.id.menu_action_help) {
            startActivity(createHelpIntent());
            return true;
        } else if (id == R.id.menu_action_about) {
            new AboutDialog().show(getFragmentManager(), "about dialog");
            return true;
        } else if (id == R.id.menu_action_license) {
            checkLicense(true);
            return true;
        } else if (id == R.id.menu_action_get_file) {

            // Any file type is offered. The chosen file comes back to onActivityResult with
            // request 10.
            Intent target = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");

                startActivityForResult(Intent.createChooser(target, null), 10);
            return true;
        } else if (id == R.id.menu_preset_teams) {
            openLoadedTeams();
            return true;
        } else if (id == R.id.menu_action_course_list) {
            openCourseList();
            return true;
        } else if (id == R.id.menu_action_backup) {
            // The database is copied to the share directory before the file is shared.
            File bkpFile = new File(getShareDir(), "SFRReader_bkp.sqlite");
            ScanDatabase.getInstance().backupTo(bkpFile);
            shareFile("db backup", bkpFile, Build.MODEL + " SFR Reader db backup", "db backup");
            return true;
        } else if (id == R.id.menu_search) {
            BasePermActivity.setLicenseName("search results attempt");
            // The course filters are reset before the search UI opens.
            SearchFilters.reset(courseFilters);
            onSearchRequested();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the filter fragment read the search intent and update the course filters. A suggestion
     * that points at a record becomes a search for its chip number and label, for example "123
     * Team A". The record's course, or "-1" when it has none, is added to the filter only when
     * other course filters are active and do not hold it. After the rebuild the record is
     * selected.
     */
    protected void onNewSearch(Intent intent) {
        ReadingSession r = null;
        searchQuery = null;
        CourseFilterFragment filtersFragment = getFilterFragment();
        if (filtersFragment != null) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            String extraData = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
            searchQuery = filtersFragment.handleSearchIntent(intent, courseFilters, getSearchSuggestions());
            if (RecordsSuggestionProvider.isRecordUri(query)) {
                // if opening record, convert Uri to search string
                try {
                    // Long.parseLong throws NumberFormatException for both null and non-numeric
                    // text, so a missing id leaves r null.
                    r = RecordList.findById(Long.parseLong(extraData));
                } catch (NumberFormatException e) {
                    // ignore
                }
                searchQuery = null;
                String filterId = null;
                boolean update = false;
                // set filter by record and sync list with filter panel
                if (r != null) {
                    searchQuery = Integer.toString(r.getChipNumber());
                    if (!TextUtils.isEmpty(r.getLabel())) {
                        searchQuery += " " + r.getLabel();
                    }
                    Course2 course = r.findCourse();
                    filterId = course != null ? course.getDbId().toString() : "-1";
                    // With no course filter the record already shows, so nothing is added. With
                    // other courses selected, its own course is added to keep it visible.
                    update = !courseFilters.isEmpty() && !courseFilters.contains(filterId);
                }
                if (update) {
                    courseFilters.add(filterId);
                    filtersFragment.setQueryAndCourse(searchQuery, filterId);
                } else {
                    filtersFragment.setQuery(searchQuery);
                }
            }
            BasePermActivity.setLicenseName("search results");
        }
        refreshList();
        if (r != null) {
            SelectableAdapter teamsAdapter = getTeamAdapter();
            if (teamsAdapter != null)
                teamsAdapter.select(r);
        }
    }

    /**
     * loaded is the growth in Course2.count(), and the course list opens only when it is positive.
     * Parse errors show a snackbar whose log text carries the failing position and line.
     */
    protected void importCourses(Source src) {
        int before = Course2.count();
        int loaded;
        try {
            Course2.importFile(this, src);
            loaded = Course2.count() - before;
            Toast.makeText(this, getResources().getQuantityString(R.plurals.coursesLoaded, loaded, loaded),
                    Toast.LENGTH_SHORT).show();
        } catch (CourseParseException e) {
            showSnackbar(getSnackbarView(), e.formatMessage(this), e,
                    String.format("load from ocad at line %d\n%s", e.position, e.line));
            return;
        } catch (XmlPullParserException e) {
            showSnackbar(getSnackbarView(), e.getMessage(), e, "load from iof");
            return;
        } catch (IOException e) {
            showSnackbar(getSnackbarView(), e.getMessage(), e, "load from iof");
            return;
        }
        invalidateOptionsMenu();
        if (loaded > 0) {
            openCourseList();
        }
    }

    /**
     * Restores from the stream, reloads all state and clears the search, so the list shows the
     * restored records. The toast reports success or failure.
     */
    protected void importDatabase(Source src) {
        try {
            Toast.makeText(this, "db import " + (ScanDatabase.getInstance().restore(src.openStream())
                    ? "succeeded!" : "FAILED"), Toast.LENGTH_LONG).show();
            reloadAppState();
            clearQuery();
            invalidateOptionsMenu();
        } catch (FileNotFoundException e) {
            showSnackbar(null, "error reading backup: " + e.getMessage(), e, "error reading backup");
        }
    }

    /**
     * A course file is imported as courses whether it was opened (ACTION_VIEW) or shared
     * (ACTION_SEND); other files go to importTeams.
     */
    protected void importByType(Source src, String action) {
        // Type 2 restores a backup and type 3 loads courses; type 1 and any other value go to the
        // team import.
        int type = detectFileType(src);
        if (type == 2) {
            importDatabase(src);
        } else if (type == 3) {
            importCourses(src);
        } else {
            importTeams(src);
        }
    }

    /**
     * ACTION_SEND carries the file in EXTRA_STREAM, ACTION_VIEW in the data. For a file uri,
     * storage permission is asked first with request 7, and when it is granted
     * onRequestPermissionsResult processes the activity's intent again.
     */
    protected void handleSendIntent(Intent intent) {
        Uri uri;
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else {
            uri = intent.getData();
        }
        if (uri != null && "file".equals(uri.getScheme())
                && checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.storagePermission), 7, 0)
                == PermissionResult.Requesting) {
            return;
        }
        processFile(intent, uri);
    }

    /**
     * An NfcV tag gets the record reading command and a Mifare tag gets ChipReader. The task runs
     * on the thread pool and reports back through onResult.
     */
    protected void handleNfcTag(Tag tag) {
        NfcV nfcV = NfcV.get(tag);
        if (nfcV == null && MifareClassic.get(tag) == null && MifareUltralight.get(tag) == null) {
            // Tags with none of the three supported technologies only get a short toast and no
            // read.
            Toast.makeText(this, "\u0431\u0435\u0434\u0430-\u0431\u0435\u0434\u0430 \u044d\u0442\u043e NfcA", Toast.LENGTH_SHORT).show();
        } else {
            (nfcTask = new TagReadTask(this, nfcV != null ? new ReadRecordsCommand() : new ChipReader()))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Tag[]{tag});
        }
    }

    /**
     * A file recognised as a teams file is loaded by LoadedTeamsActivity, which calls onImported
     * when done. Other files are parsed here, and a parse error shows its message instead.
     */
    protected void importTeams(Source src) {
        if (TeamsFileDetector.isTeamsFile(src)) {
            LoadedTeamsActivity.loadTeams(this, src, () -> onImported());
            return;
        }
        try {
            Team.importFile(this, src);
        } catch (CourseParseException e) {
            showSnackbarMessage(e.getMessage());
            return;
        }
        onImported();
    }

    /**
     * Request 8 is the account chooser; its flag is reset so it can be shown again. Request 10 is
     * the file picker, processed only when a file was chosen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 8:
                accountChooserShown = false;
                onAccountPermission(resultCode == RESULT_OK, R.string.noAccountGranted);
                break;
            case 10:
                if (resultCode == RESULT_OK) {
                    processFile(intent, intent.getData());
                }
                break;
        }
    }

    /**
     * Looks the chip number up among the loaded teams, then the raw chip data; only a single match
     * counts. The match's full name becomes the label, and its note is looked up as a course code.
     * It returns true even when no course matches, so the name dialog is skipped while
     * detectCourse still runs.
     */
    protected boolean assignCourse(ReadingSession ts) {
        Team[] candidate = Team.findByNumber(ts.getChipNumber());
        if (candidate == null || candidate.length != 1) {
            candidate = Team.findByData(ts.getRawData());
            if (candidate == null || candidate.length != 1) {
                return false;
            }
        }
        ts.setLabel(candidate[0].getFullName());
        Course2 course = Course2.findByCode(candidate[0].note);
        if (course != null) {
            ts.setCourseId(course.getDbId());
        }
        return true;
    }

    /**
     * Only asks for confirmation with action 3; onConfirmed does the clearing.
     */
    public void clearAllRecords() {
        if (!RecordList.hasRecords()) {
            Toast.makeText(this, R.string.nothing, Toast.LENGTH_SHORT).show();
            return;
        }
        new ConfirmDialog().newInstance(3,
                        getString(R.string.clearRecordsQ), R.string.confirmDelete, 0)
                .show(getSupportFragmentManager(), "clear all results");
    }

    /**
     * Acts on the selected row, since a long press selects its position before the menu opens.
     * Sharing one team needs a plain license check, and removal asks for confirmation with action
     * 4 and the record id.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        long recordId = selectedId();
        ReportFormatter helper;
        ReadingSession record = RecordList.findById(recordId);

        // Returns true even without a record, so the share item never falls through to super.
        if (id == R.id.menuExportTeam) {
            if (record != null) {
                if (verifyLicense(this, getSnackbarView(), getString(R.string.premium_share), false)) {
                    ReportFormatter.share(this, record, sortMode == 4);
                } else {
                    playLoadedSound();
                }
            }
            return true;
        } else if (id == R.id.menuChooseName && record != null) {
            chooseName(record.getLabel(), record);
            return true;
        } else if (id == R.id.menuRemoveTeam && record != null) {
            helper = new ReportFormatter(this, record);
            final ConfirmDialog dialog = new ConfirmDialog().newInstance(4,
                    getString(R.string.teamRemoveQ, helper.getHeaderTitle()), R.string.confirmDelete, recordId);
            dialog.show(getSupportFragmentManager(), "remove one team");
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    // the context menu is built by the list items
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_teams_list, menu);
        return true;
    }

    /**
     * Handles the export popup: HTML or CSV. Other ids return false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.export_html) {
            shareResults(false);
            return true;
        }
        if (id == R.id.export_csv) {
            shareResults(true);
            return true;
        }
        return false;
    }

    /**
     * Runs after each invalidateOptionsMenu in this class. The help item shows only while an
     * update is flagged, backup only for a debug license, and the export button follows the
     * records as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean hasRecords = RecordList.hasRecords();
        menu.findItem(R.id.menu_search).setVisible(hasRecords);
        menu.findItem(R.id.menu_action_sort).setVisible(hasRecords);
        menu.findItem(R.id.menu_action_help).setVisible(updateAvailable);
        menu.findItem(R.id.menu_action_clear).setVisible(Team.hasTeams());
        menu.findItem(R.id.menu_action_backup).setVisible(license.isDebug());
        findViewById(R.id.fab_float).setVisibility(hasRecords ? View.VISIBLE : View.GONE);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty default means a fresh record, where the dialog also offers the auto-suggest toggle.
     * The answer comes back to onNameSubmitted keyed by the state id.
     */
    private void chooseName(String defValue, ReadingSession record) {
        NameEditDialog dlg = new NameEditDialog()
                .setNameAndTag(defValue, record.getStateId())
                .setCourse(record.getCourseId());
        if (TextUtils.isEmpty(defValue)) dlg.setAutoSuggest(autoRequestTeam);
        dlg.show(getFragmentManager(), "chooseName");
    }

    /**
     * Handles confirm dialogs by action code. Codes 1, 3 and 4 change data and end with a menu
     * refresh. Codes 5, 7, 8 and 9 open settings or request a permission and return; the request
     * codes match the action numbers, so onRequestPermissionsResult can tell them apart.
     */
    @Override
    public void onConfirmed(int action, long param) {
        switch(action) {
            case 1: // clear teams
                Team.clearTeams();
                Team.saveToDb();
                break;
            case 3: // clear records
                logDebugInfo();
                RecordList.clear(true);
                if (HttpTask.isNetworkAvailable(this)) {
                    checkLicense();
                }
                clearQuery();
                // Search history is cleared along with the records.
                getSearchSuggestions().clearHistory();
                break;
            case 4: // remove one team
                ReadingSession record = RecordList.findById(param);
                Course2 course = null;
                if (record != null) {
                    course = record.findCourse();
                }
                // A record not removed ends here, without re-ranking or a menu refresh.
                if (!RecordList.remove(record)) {
                    return;
                }
                // Re-ranks the course the record was on, or the group without a course when it had
                // none.
                updatePlace(course, course == null);
                TeamsAdapter adapter = getTeamAdapter();
                if (adapter != null) {

                    adapter.removeTeam(param);
                }
                break;
            case 5:
                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                return;

            case 8:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 8);
                return;
            case 7:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 7);
                return;
            case 9:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9);
                return;
            default:
                return;
        }
        invalidateOptionsMenu();
    }
    /**
     * A null autoSuggest means the dialog did not offer the toggle, so the preference is kept. The
     * label is set from name, and the course changes only when the license check accepts the new
     * course; places are recomputed only when it differs. The record is saved, and its row, or
     * every row when ranks may have moved, is rebound.
     */
    @Override
    public void onNameSubmitted(String name, long stateId, Boolean autoSuggest, Long courseId) {
        boolean factorsChanged = false;
        if (autoSuggest != null) {
            autoRequestTeam = autoSuggest;
            getPreferences(Context.MODE_PRIVATE).edit().putBoolean("AutoRequestTeamKey", autoSuggest).apply();
        }
        ReadingSession r = RecordList.findById(stateId);
        if (r == null) return;
        r.setLabel(name);
        Course2 newCourse = Course2.findByDbId(courseId);
        if (isLicenseValid(newCourse)) {
            factorsChanged = r.findCourse() != newCourse;
            r.setCourseId(courseId);
        }
        if (factorsChanged) {
            computePlaces();
        }
        ScanDatabase.getInstance().saveRecord(r);
        TeamsAdapter adapter = getTeamAdapter();
        if (adapter != null) {
            adapter.updateTeam(r, factorsChanged);
        }
    }
    /**
     * Sorts the shared list in place and rebuilds the adapter. onCreate also calls it with the
     * stored values, which saveListState writes.
     */
    @Override
    public void onSortChosen(int sortMode, boolean sortOrder) {
        this.sortMode = sortMode;
        this.sortOrder = sortOrder;
        RecordList.sort(sortMode, sortOrder);
        refreshList();
    }
    @Override
    public ArrayList getChips() {
        return SearchFilters.courseChips(courseFilters);
    }

    /**
     * Keeps the selected record selected across the rebuild when it still shows. Otherwise, in a
     * two-pane layout, the detail pane is reset with id -1.
     */
    @Override
    public void removeCourse(long courseKey) {
        ReadingSession r = RecordList.findById(selectedId());
        courseFilters.remove(String.valueOf(courseKey));
        refreshList();
        if (!selectRecord(r) && hasDetailPane) {
            getTeamAdapter().showTeamDetail(-1L);
        }
    }

    @Override
    public String getQuery() {
        return searchQuery;
    }
    /**
     * Same selection handling as removeCourse, after dropping the text search.
     */
    @Override
    public void clearQuery() {
        ReadingSession r = RecordList.findById(selectedId());
        searchQuery = null;
        refreshList();
        if (!selectRecord(r) && hasDetailPane) {
            getTeamAdapter().showTeamDetail(-1L);
        }
    }

    /**
     * Sort settings and list position go to preferences, not the bundle, so onResume can restore
     * them after a full restart too.
     */
    protected void saveListState() {
        getPreferences(Context.MODE_PRIVATE).edit()
                .putInt("sortModeKey", sortMode)
                .putBoolean("sortOrderKey", sortOrder)
                .putInt("LastVisiblePosition", lastVisiblePosition)
                .putLong("LastHighlightId", lastHighlightId)
                .remove("LastHighlightPosition")
                .apply();
    }

    @Override
    public void onPause() {
        // Foreground dispatch is allowed only while the activity is resumed, so it is turned off
        // before super.onPause.
        disableNfcDispatch(this, nfcAdapter);
        super.onPause();
    }

    /**
     * Only the query and the course filters go to the bundle; sort and position live in
     * preferences.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("RecSearchQueryKey", searchQuery);
        savedInstanceState.putStringArray("RecCourseFiltersKey", (String[]) (courseFilters.toArray(new String[0])));
    }

    /**
     * Refills the same filter set instance, so the filter fragment, which reads it through
     * getChips, sees the restored ids after SearchFilters.reset.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("RecSearchQueryKey");
            courseFilters.clear();
            String[] arr = savedInstanceState.getStringArray("RecCourseFiltersKey");
            if (arr != null) {
                courseFilters.addAll(Arrays.asList(arr));
            }
            SearchFilters.reset(courseFilters);
        }

    }

    /**
     * Saves sort and position for the next onResume. A running read is cancelled unless the
     * activity is being recreated for a configuration change.
     */
    @Override
    protected void onStop() {
        saveListState();
        if (nfcTask != null && !isChangingConfigurations()) {
            nfcTask.cancel(false);
        }
        super.onStop();
    }
    /**
     * Static, so other screens can pass their own adapter and intent. The tech lists follow the
     * current license, so a license change takes effect at the next resume.
     */
    public static void enableNfcDispatch(AppCompatActivity activity, NfcAdapter nfcAdapter,
                                            PendingIntent pendingIntent) {
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent,
                    new IntentFilter[]{
                            new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
                    }, buildNfcTechLists());
        } else {
            Logger.logError("null nfcAdapter in enableFgDispatch for %s",
                    activity.getClass().getName());
        }
    }
    /**
     * A null adapter only logs, and the log is dumped for diagnosis.
     */
    public static void disableNfcDispatch(AppCompatActivity activity, NfcAdapter nfcAdapter) {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        } else {
            Logger.logInfo("null nfcAdapter in disableFgDispatch for %s",
                    activity.getClass().getName());
            Logger.dumpLog(false, activity);
        }
    }
    /**
     * With no adapter yet the list is built with initial true; otherwise the rows are only
     * rebound. Then NFC dispatch is turned on, and scroll and selection come back from the values
     * onStop stored. The fields are reset so old values are not saved again.
     */
    @Override
    public void onResume() {
        super.onResume();
        RecyclerView.Adapter adapter = getTeamAdapter();
        if (adapter == null) {
            refreshViews(true);
        } else {
            adapter.notifyDataSetChanged();
        }

        enableNfcDispatch(this, nfcAdapter, pendingIntent);
        scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt(
                "LastVisiblePosition", RecyclerView.NO_POSITION));
        selectRecord(RecordList.findById(getPreferences(Context.MODE_PRIVATE).getLong(
                "LastHighlightId", -1L)));
        lastHighlightId = -1L;
        lastVisiblePosition = RecyclerView.NO_POSITION;
    }

    /**
     * Scrolls only for a position inside the current item count, so NO_POSITION or a stale index
     * from a longer list does nothing.
     */
    protected void scrollToPosition(int scrollTo) {
        TeamsAdapter adapter = getTeamAdapter();
        if (adapter != null && scrollTo >= 0 && scrollTo < adapter.getItemCount()) {
            ((RecyclerView) findViewById(R.id.teamsList)).scrollToPosition(scrollTo);
        }
    }

    /**
     * Only a LinearLayoutManager can report the first visible row; with other managers the field
     * is left as it was.
     */
    protected void saveVisiblePosition() {
        RecyclerView view = findViewById(R.id.teamsList);
        RecyclerView.LayoutManager lm = view.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            lastVisiblePosition = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
        }

    }

    // swipes switch to the loaded teams or to the course list
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // A right swipe opens the loaded teams and a left swipe the course list. The event is
        // passed on to super in every case, so taps still reach the list.
        if (handleTouch(e)) {
            if (swipeListener.isSwipeRight()) {
                openLoadedTeams();
            } else if (swipeListener.isSwipeLeft()) {
                openCourseList();
            }
        }
        return super.dispatchTouchEvent(e);
    }

    /**
     * An empty result array, as from a cancelled request, counts as denied. 8 goes on with the
     * license check, 7 retries the file import from the activity's intent, and 9 shows the update
     * notice as a notification, or as a snackbar when denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 8:
                onAccountPermission(granted, R.string.noAccount);
                break;
            case 7:
                if (granted) {
                    handleSendIntent(getIntent());
                } else {
                    initSound();
                    showErrorWithSound(R.string.noStorage, true);
                }
                break;
            case 9:
                showUpdateNotification(!granted);
                break;
        }
    }

    /**
     * When there are no rows, items is the placeholder list. freezeSelection is set while there are no
     * records.
     */
    public class TeamsAdapter extends SelectableAdapter {

        /**
         * Rows are keyed by the session's state id, which is what lastHighlightId and selectedId
         * hold.
         */
        @Override
        protected long getItemId(Object item) {
            return getTeamId((ReadingSession) item);
        }

        protected long getTeamId(ReadingSession team) {
            return team.getStateId();

        }
        /**
         * A blank session is the placeholder item the base adapter shows when there are no rows.
         */
        public TeamsAdapter(List items, boolean isPlaceholder, boolean filtered) {
            super(items, new ReadingSession(null, null, null), isPlaceholder, filtered);
        }
        private class HeaderViewHolder extends BaseViewHolder {
            final View headerView;

            HeaderViewHolder(View v) {
                super(v);
                headerView = v.findViewById(R.id.teamsListHeader);
            }

            /**
             * The header is hidden in two-pane mode, where onCreateViewHolder shows help in the
             * detail pane instead. bindViewHolder passes the selection-mode tip flag as
             * recordsEmpty and the nothing-found flag as resultsEmpty. updateEmptyViews runs last,
             * so its visibility for emptyViewText is the one that stands.
             */
            private void bindHeader(boolean recordsEmpty, boolean resultsEmpty) {
                headerView.setVisibility(hasDetailPane
                        ? View.GONE // in two panes mode we don't show headerView
                        : View.VISIBLE);
                boolean replace = !resultsEmpty && !hasDetailPane && recordsEmpty;
                TextView emptyView = headerView.findViewById(R.id.emptyViewText);
                if (emptyView != null) {
                    emptyView.setVisibility(replace ? View.GONE : View.VISIBLE);
                }
                updateEmptyViews(headerView, replace, resultsEmpty);
            }
            @Override
            public void bind(ReadingSession item, boolean recordsEmpty, boolean resultsEmpty) {
                bindHeader(recordsEmpty, resultsEmpty);
            }

        }
        /**
         * One list row for a record. Each row inflates the record context menu itself.
         */
        public class TeamViewHolder extends BaseViewHolder implements View.OnCreateContextMenuListener {
            public final TextView nameView;
            public final TextView infoView;
            public final TextView subtitleView;
            final TextView extraView;
            final TextView badgeView;
            final TextView placeView;
            final TextView noteView;

            public ReportFormatter helper;

            public TeamViewHolder(final View v) {
                super(v);
                nameView = v.findViewById(R.id.item_title);
                infoView = v.findViewById(R.id.text1);
                subtitleView = v.findViewById(R.id.text2);
                extraView = v.findViewById(R.id.text_extra);
                badgeView = v.findViewById(R.id.place_badge);
                placeView = v.findViewById(R.id.text_place);
                noteView = v.findViewById(R.id.text_note);
                // Created once per holder and pointed at each new record in bind, since holders
                // are recycled.
                helper = new ReportFormatter(getBaseContext());
                v.setOnCreateContextMenuListener(this);

            }

            @Override
            public void setListeners(View.OnClickListener onClick, View.OnLongClickListener onLongClick) {
                itemView.setOnClickListener(onClick);
                itemView.setOnLongClickListener(onLongClick);

            }

            /**
             * Converts density-independent pixels with the current metrics, for example 8dp at
             * density 2 gives 16 px.
             */
            private int dpToPx(float dp) {
                return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        dp,
                        getResources().getDisplayMetrics()));
            }

            /**
             * Like dpToPx but follows the font scale, so the podium badge grows with large text.
             */
            private int spToPx(float sp) {
                return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        sp,
                        getResources().getDisplayMetrics()));
            }
            /**
             * Fills the count line, label, time and splits, start line, course title, place badge
             * and note. The visibility rules keep rows aligned: the subtitle stays INVISIBLE
             * (keeping its space) only when there is neither a start line nor a course title, and
             * the course title is INVISIBLE when empty while a start line exists.
             */
            @Override
            public void bind(ReadingSession r, boolean recordsEmpty, boolean resultsEmpty) {
                if (r == null) return;
                helper.setSession(r);
                nameView.setText(helper.getCountLine());
                String name = r.getLabel();
                infoView.setText(name == null || "".equals(name) ? "" : name);
                Course2 course = r.findCourse();
                // Rogaine scoring is decided per course, with sort mode 4 as the default.
                boolean rogaine = Course2.isRogaine(course, sortMode == 4);
                String text2 = helper.getTimeSummary(rogaine);
                String splitsLine = helper.getSplitsLine();
                text2 = ReportFormatter.joinNonEmpty(text2, "\t\t ", splitsLine);
                String text3 = helper.getStartLine(rogaine);
                Result result = r.getReport();
                String text4 = helper.getTitleOrDefault(course);
                // The badge text comes from RecordList.rankOf and is hidden when the place is zero
                // or less.
                int place = RecordList.rankOf(r, sortMode == 4);
                boolean multiLine = !TextUtils.isEmpty(text3);
                subtitleView.setText(text2);
                boolean hasText = !"".equals(text2);
                subtitleView.setVisibility(hasText ? View.VISIBLE
                        :  !multiLine && "".equals(text4)
                           ? View.INVISIBLE
                           : View.GONE);
                extraView.setText(text3);
                extraView.setVisibility(multiLine ? View.VISIBLE : View.GONE);
                badgeView.setText(String.valueOf(place));
                badgeView.setVisibility(place > 0 ? View.VISIBLE : View.GONE);

                // The badge colour follows rank 1 to 3. Any other value clears the
                // background.
                switch (result.rank) {
                    case 1:
                        badgeView.setBackgroundResource(R.drawable.internal_red);
                        break;
                    case 2:
                        badgeView.setBackgroundResource(R.drawable.internal_orange);
                        break;
                    case 3:
                        badgeView.setBackgroundResource(R.drawable.internal_yellow);
                        break;
                    default:
                        badgeView.setBackgroundResource(0);
                        break;
                }
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) badgeView.getLayoutParams();
                int padEnd;
                // Podium badges are centred with a 22sp minimum size and a 2sp end margin. Plain
                // ranks are aligned to the end with an 8dp margin.
                if (result.rank >= 1
                        && result.rank <= 3) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        badgeView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        badgeView.setGravity(Gravity.CENTER_HORIZONTAL);
                    }
                    badgeView.setMinimumHeight(spToPx(22));
                    badgeView.setMinimumWidth(spToPx(22));
                    padEnd = spToPx(2);
                } else {
                    padEnd = dpToPx(8);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        badgeView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                    } else{
                        badgeView.setGravity(Gravity.END);
                    }
                }

                params.setMargins(params.leftMargin, params.topMargin,
                        padEnd,
                        params.bottomMargin);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.setMarginEnd(padEnd);
                }
                badgeView.setLayoutParams(params);

                placeView.setText(text4);
                placeView.setVisibility(!"".equals(text4) ? View.VISIBLE
                        : "".equals(text3) ? View.GONE : View.INVISIBLE);

                noteView.setText(r.getNote());
                noteView.setVisibility(!TextUtils.isEmpty(r.getNote()) ? View.VISIBLE : View.GONE);

                // A result whose status is not OK gets the error background.
                boolean ok = r.getResult() == Result.Status.OK;
                itemView.setBackgroundResource(!ok ? R.drawable.list_item_bkg_error :
                        R.drawable.list_item_bkg);



            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
                new MenuInflater(v.getContext()).inflate(R.menu.menu_team_record, menu);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + infoView.getText() + "'";
            }

        }

        /**
         * Header and row holders share bind. The default setListeners does nothing, so the header
         * row ignores clicks.
         */
        private abstract class BaseViewHolder extends RecyclerView.ViewHolder {
            BaseViewHolder(View itemView) {
                super(itemView);
            }
            public abstract void bind(ReadingSession item, boolean recordsEmpty, boolean resultsEmpty);
            public void setListeners(View.OnClickListener onClick, View.OnLongClickListener onLongClick) { }

        }

        /**
         * Item in list selected by user
         */
        @Override
        public void onItemSelected(Object item) {
            // Opens the details of the item the base adapter reports as selected.
            ReadingSession r = (ReadingSession) item;
            onTeamDetail(r);
        }
        /**
         * Shows team details in the detail pane, if the activity has one.
         */
        public void onTeamDetail(ReadingSession team) {
            // Nothing is shown in single-pane mode, or while the list is frozen with no records.
            if (!hasDetailPane || freezeSelection) {
                return;
            }
            showTeamDetail(team.getStateId());
        }
        /**
         * Selects and records the row, then shows its details in the pane, or opens the detail
         * activity with a slide from the left.
         */
        private void onItemClick(BaseViewHolder holder, View v) {
            selectPosition(holder.getAdapterPosition());
            if (hasDetailPane) {
                showTeamDetail(lastHighlightId);
            } else {
                TeamsDetailActivity.start(v.getContext(), lastHighlightId, sortMode == 4);
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        }
        /**
         * True while the list is frozen with no records and the license is a trial or expired. It
         * picks the help variant and the tip.
         */
        private boolean isSelectionMode() {
            return freezeSelection && (license.isTrial() || license.isExpired());
        }
        /**
         * Returns false so the long click is not consumed and the row's context menu still opens.
         */
        private boolean onItemLongClick(BaseViewHolder holder, View v) {
            selectPosition(holder.getAdapterPosition());
            if (hasDetailPane) {
                showTeamDetail(lastHighlightId);
            }
            return false;
        }

        /**
         * The id is read after the selection is set, and the scroll position is saved, so onStop
         * can store both.
         */
        private void selectPosition(int pos) {
            setSelectedPosition(pos);
            lastHighlightId = getItemIdAt(pos);
            saveVisiblePosition();
        }

        private void showDetailFragment(boolean selectionMode, boolean resultsEmpty) {
            TeamsDetailFragment fragment = TeamsDetailFragment.newHelpInstance(selectionMode, resultsEmpty);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.teamsDetail, fragment)
                    .commit();
        }
        /**
         * Replaces the pane's fragment. removeCourse and clearQuery pass -1 to reset it.
         */
        public void showTeamDetail(long id) {
            TeamsDetailFragment fragment = TeamsDetailFragment.newInstance(id, sortMode == 4);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.teamsDetail, fragment)
                    .commit();
        }

        /**
         * selectedId is a record pinned at row 0 although it does not match the filter. When
         * another record changes while it is pinned, that row is dropped first and every row is
         * rebound. A record that no longer matches and is not pinned is removed; otherwise its
         * row, or every row when relative, is rebound.
         */
        public void updateTeam(ReadingSession team, boolean relative) {
            if (team == null) return;
            boolean teamSelected = team.getStateId().equals(selectedId);
            int selIdx = findSelectedIndex();
            // if selected and not selected are displayed, remove first
            if (selIdx >= 0 && !teamSelected) {
                items.remove(selIdx);
                notifyItemRemoved(selIdx);
                selectedId = null;
                relative = true;
            }
            if (!matchesFilter(team) && !teamSelected) {
                removeTeam(team.getStateId());
            } else if (relative) {
                notifyItemRangeChanged(0, getItemCount());
            } else {
                int idx = indexOfId(team.getStateId());
                notifyItemChanged(idx);
            }
        }

        /**
         * Does nothing for an unknown id or while the placeholder is shown. A pinned row is
         * dropped first and the index looked up again, since positions shift. After removal, an
         * empty store or an empty list switches to the placeholder; otherwise the row now at that
         * index, or the last when the removed one was last, is selected. For example, removing
         * index 4 of 5 rows selects index 3.
         */
        public void removeTeam(long id) {
            int idx = indexOfId(id);
            if (idx >= 0 && items != placeholderList) {
                int selIdx = findSelectedIndex();
                // if selected and not selected are displayed, remove first
                if (selIdx >= 0 && selIdx != idx) {
                    items.remove(selIdx);
                    notifyItemRemoved(selIdx);
                    selectedId = null;
                    idx = indexOfId(id);
                }
                items.remove(idx);
                notifyItemRemoved(idx);
                // The list freezes once RecordList is empty, which turns the single placeholder
                // row into the header.
                freezeSelection = RecordList.records.size() == 0;
                if (freezeSelection || items.size() == 0) {
                    items = placeholderList;
                    selectedPosition = RecyclerView.NO_POSITION;
                    notifyItemInserted(0);
                    if (hasDetailPane) {
                        showDetailFragment(isSelectionMode(), filtered && items == placeholderList);
                    }
                }
                else {
                    idx = Math.min(idx, getItemCount() - 1);
                    setSelectedPosition(idx);
                    notifyItemRangeChanged(0, getItemCount());
                    select(items.get(idx));
                }
                selectedId = null;
            }
        }

        /**
         * A pinned row exists only at index 0, and only when its record no longer matches the
         * filter; otherwise NO_POSITION is returned.
         */
        int findSelectedIndex() {
            if (items != null && items.size() > 0 && selectedId != null
                    && selectedId.equals(((ReadingSession) items.get(0)).getStateId())
                    && !matchesFilter((ReadingSession) items.get(0))) {
                return 0;
            } else {
                return RecyclerView.NO_POSITION;
            }
        }

        /**
         * New reads go on top. The placeholder is swapped for a real list, a pinned row is
         * dropped, and the new record is selected and pinned through selectedId, so it stays
         * visible even when it does not match the filter.
         */
        public void insertTeam(ReadingSession team) {
            if (team == null) return;

            freezeSelection = false;
            selectedPosition = RecyclerView.NO_POSITION;
            if (items == placeholderList) {
                items = new ArrayList<ReadingSession>();
                notifyItemRemoved(0);
            } else {
                int selIdx = findSelectedIndex();
                if (selIdx >= 0) {
                    items.remove(selIdx);
                    notifyItemRemoved(selIdx);
                }
                // The existing rows are rebound because their positions shift by one when the new
                // row goes in at index 0.
                notifyItemRangeChanged(0, items.size());
            }
            selectedPosition = 0;
            items.add(0, team);
            notifyItemInserted(0);
            select(team);
            selectedId = team.getStateId();
        }

        @Override
        public int getItemViewType(int position) {
            // The header layout is used while there are no records, or while the placeholder is
            // shown with filtered set. Layout ids serve as the view types.
            boolean isHeader = filtered &&  (items == null || items == placeholderList);
            return !freezeSelection && !isHeader ? R.layout.teams_list_content : R.layout.teams_list_header;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int res) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            final View v = li.inflate(res, parent, false);

            boolean isHeader = res == R.layout.teams_list_header;
            boolean nothingFound = this.filtered &&
                    (TeamsAdapter.this.items == null || items == placeholderList);
            if (isHeader && hasDetailPane) {
                // the header shows the help fragment in the detail pane
                showDetailFragment(isSelectionMode(), nothingFound);
            }
            return isHeader ? new HeaderViewHolder(v) : new TeamViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            bindViewHolder((BaseViewHolder) holder, pos);
        }
        /**
         * Passes the tip flag and the nothing-found flag to the holder, marks the row selected
         * when its position is selectedPosition, and sets the click listeners again on each bind
         * because holders are recycled.
         */
        public void bindViewHolder(BaseViewHolder holder, int pos) {
            ReadingSession item = (ReadingSession) items.get(pos);

            boolean showTip = !hasDetailPane && isSelectionMode();
            boolean nothingFound = filtered && (item == placeholder);
            holder .bind(item, showTip, nothingFound);
            holder.itemView.setSelected(selectedPosition == pos);

            holder.setListeners(v -> onItemClick(holder,v), v -> onItemLongClick(holder, v));
        }

    }
}
