/*
 * Checks the network work TeamsListActivity does on start and on demand: licence requests, update
 * checks, their schedule and the notices they lead to. setUp points the first server URL at a
 * ServerStandIn, installs the demo licence and runs requests on the calling thread. It also grants
 * account and notification permissions, adds one account and reports a validated network. Requests
 * are told apart by the "app" field, which only update checks carry, and tearDown puts the first
 * URL back.
 */
package ru.jallatec.tit.sfrreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServerChecksTest {
    private static final String ACCOUNT = "racer@example.org";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServerStandIn server;
    /**
     * Field initializers run before setUp, so this keeps the original first URL for tearDown after
     * setUp overwrites it.
     */
    private final String url = TeamsListActivity.urls[0];

    @Before
    public void setUp() throws Exception {
        server = new ServerStandIn();
        TeamsListActivity.urls[0] = server.url();
        TeamsListActivity.license = License.createDemo();
        // The request runs at once on the calling thread; its result is posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.POST_NOTIFICATIONS);
        // This account's name later arrives as the licence request's "name" field.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        setNetwork(true);
    }

    @After
    public void tearDown() {
        server.stop();
        TeamsListActivity.urls[0] = url;
    }

    private void setNetwork(boolean up) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A down network is modelled as capabilities with neither INTERNET nor VALIDATED, not as
        // the absence of a network.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (up) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private TeamsListActivity start() {
        // Building from the launcher intent mirrors a real start, and idling afterwards lets the
        // requests and results posted during start finish.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TeamsListActivity a = Robolectric.buildActivity(TeamsListActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private List<Map<String, String>> requests(boolean update) {
        // Passing true keeps update checks and false keeps licence requests.
        return server.requests.stream().filter(r -> r.containsKey("app") == update).collect(Collectors.toList());
    }

    private List<Notification> notifications(String channel) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> channel.equals(n.getChannelId())).collect(Collectors.toList());
    }

    private boolean helpShown(TeamsListActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_action_help).isVisible();
    }

    @Test
    public void refusedLicenceKeepsTheDemoAndSaysSoWhenAsked() {
        TeamsListActivity a = start();
        // The start alone sends a licence request, and nothing shows a toast at start.
        assertFalse(requests(false).isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());

        // Remembering the count lets the next recorded request be read as the one the menu click
        // sent.
        int sent = server.requests.size();
        shadowOf(a).clickMenuItem(R.id.menu_action_license);
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> asked = server.requests.get(sent);
        assertEquals(ACCOUNT, asked.get("name"));
        // The key is hashContacts of the same account name, so the server gets both the name and
        // its hash.
        assertEquals(License.LicenseStore.hashContacts(ACCOUNT), asked.get("key"));
        assertEquals(a.getString(R.string.licenseError), ShadowToast.getTextOfLatestToast());
        // After the refusal the demo licence stays in place, still trial and not loaded.
        assertTrue(TeamsListActivity.license.isTrial());
        assertFalse(TeamsListActivity.license.isLoaded());
    }

    @Test
    public void newerVersionIsNotifiedAndKeptOverARestart() {
        // A stable release 178 counts as newer than the app, while 177 in the test below does not.
        server.publish("sfrReader", "stable", 178);
        TeamsListActivity a = start();
        assertEquals(1, requests(true).size());
        assertEquals(1, notifications("updChannel").size());
        assertTrue(helpShown(a));

        // Clearing the static flag leaves only what start restores by itself, so a visible help
        // item shows the update was kept. The request count staying at 1 shows the restart did not
        // check again.
        TeamsListActivity.updateAvailable = false;
        a = start();
        assertTrue(helpShown(a));
        assertEquals(1, requests(true).size());
    }

    @Test
    public void withoutNotificationsTheUpdateIsShownInASnackbar() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server.publish("sfrReader", "stable", 180);
        TeamsListActivity a = start();
        // Without the notification permission the start asks for it, and answering with a denial
        // turns the notice into a snackbar.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(9, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = a.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(a.getString(R.string.updateAvailable, a.getString(R.string.process_name)), text.getText().toString());
        assertTrue(notifications("updChannel").isEmpty());
    }

    @Test
    public void noOtherVersionIsAnUpdate() {
        server.publish("sfrReader", "stable", 177);
        // Only the "stable" entry for this app is compared, so a higher "latest" and another app's
        // higher stable are both ignored.
        server.publish("sfrReader", "latest", 300);
        server.publish("otherApp", "stable", 300);
        TeamsListActivity a = start();
        assertEquals(1, requests(true).size());
        assertFalse(TeamsListActivity.updateAvailable);
        assertFalse(helpShown(a));
        assertTrue(notifications("updChannel").isEmpty());
    }

    /**
     * Moves both last-check times back by the given amounts, clears the recorded requests, starts
     * the activity and returns {update checks, licence requests}.
     */
    private int[] sentOnStart(long sinceUpdateCheck, long sinceLicenceCheck) {
        long now = System.currentTimeMillis();
        app.getSharedPreferences("TeamsListActivity", Context.MODE_PRIVATE).edit()
                .putLong("LastCheckForUpdateKey", now - sinceUpdateCheck)
                .putLong("LastCheckLicenseKey", now - sinceLicenceCheck).commit();
        server.requests.clear();
        start();
        return new int[]{requests(true).size(), requests(false).size()};
    }

    @Test
    public void checksFollowTheirSchedule() {
        long h = 3600_000L, m = 60_000L;
        // With no licence saved, the start fetches it once besides the schedule.
        assertArrayEquals(new int[]{0, 1}, sentOnStart(23 * h, 4 * m));
        // At 25 hours and 6 minutes both checks are due, so the licence count is the scheduled
        // request plus the extra fetch. At 23 hours and 4 minutes neither was due.
        assertArrayEquals(new int[]{1, 2}, sentOnStart(25 * h, 6 * m));
        // A last licence check one hour in the future counts as due, while one hour since the
        // update check does not.
        assertArrayEquals(new int[]{0, 2}, sentOnStart(h, -h));
        setNetwork(false);
        // With no validated network nothing is sent, not even the extra licence fetch.
        assertArrayEquals(new int[]{0, 0}, sentOnStart(25 * h, 6 * m));
    }

    @Test
    public void expiryReminderIsShownOnlyBehindTheDueCheck() {
        // checkExpired with a null argument and false reports nothing expired and posts nothing.
        assertFalse(TeamsListActivity.checkExpired(app, null, false));
        assertTrue(notifications("expiringChannel").isEmpty());

        // Two calls leave a single notification on the channel, so repeating the reminder does not
        // stack it.
        TeamsListActivity.showExpiringReminder(app, null);
        TeamsListActivity.showExpiringReminder(app, null);
        List<Notification> shown = notifications("expiringChannel");
        assertEquals(1, shown.size());
        // With the null argument the title is filled with "eternal".
        assertEquals(app.getString(R.string.premium_expiring, "eternal"),
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
