package ru.jallatec.tit.sfrreader.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.course.ScanDatabase;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.TeamsListActivity;

@RunWith(RobolectricTestRunner.class)
public class ManageActivityTest {
    /** Opens the manage screen from the main screen's menu, or by the "manage" shortcut action. */
    static ManageActivity open(boolean shortcut) {
        Intent launch = shortcut ? new Intent("manage") : new Intent(Intent.ACTION_MAIN);
        TeamsListActivity main = Robolectric.buildActivity(TeamsListActivity.class, launch).setup().get();
        if (!shortcut) main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_manage));
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ManageActivity.class, next).setup().get();
    }

    /** Whether a view under the activity's window shows the text (snackbars included). */
    static boolean shows(Activity a, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return find(a.getWindow().getDecorView(), text);
    }

    private static boolean find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (find(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Before
    public void demoLicence() {
        TeamsListActivity.license = ru.jallatec.tit.sfrreader.License.createDemo();
    }

    @Test
    public void exportsTheWriteLogOfThe72HoursBehindTheLicence() throws Exception {
        ManageActivity a = open(false);
        int now = (int) (System.currentTimeMillis() / 1000);
        ScanDatabase.getInstance().saveLogEntry(3, null, now - 73 * 3600);
        ScanDatabase.getInstance().saveLogEntry(907, null, now - 100);
        ScanDatabase.getInstance().saveLogEntry(908, null, now - 50);
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(R.id.fab_export_log).performClick();
        assertTrue(shows(a, a.getString(R.string.log_export_licence)));
        assertNull(shadowOf(a).getNextStartedActivity());

        a.shareChipLog();
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String csv = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(csv, csv.startsWith("time;chip\n" + f.format(new Date((now - 50) * 1000L)) + ";908\n"
                + f.format(new Date((now - 100) * 1000L)) + ";907\n"));
        assertTrue(!csv.contains(";3\n"));
    }
}
