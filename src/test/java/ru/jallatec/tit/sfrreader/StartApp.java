/*
 * Works as a runnable screen dump, not an assertion test. It makes NFC present and launches
 * whatever activity the launcher intent names. When a chip number is given, it writes that number
 * and four punch records into a SimulatedChip and hands its tag to the activity. It then prints
 * visible texts depth-first and renders the decor view with native graphics to a PNG.
 */
package ru.jallatec.tit.sfrreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.nfc.TagReadTask;
import app.sfr.chip.CreateChipCommand;
import app.sfr.chip.SfrRecord;
import standin.nfc.SimulatedChip;

/**
 * Starts the app as a phone with NFC switched on would: the Application, then the activity of the
 * launcher intent. Prints the texts on the screen and saves a picture of it to target/screen.png.
 * With -Dchip=N it then holds an SFR chip number N (the chip stand-in) with punches at the start,
 * controls 31 and 32 and the finish to the phone.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dchip=1234]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // NFC is made present at three levels: the hardware, the declared system feature and a
        // switched-on default adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        String number = System.getProperty("chip");
        if (number != null) {
            SimulatedChip chip = SimulatedChip.nfcV(new byte[]{1, 2, 3, 4, 5, 6, 0x07, (byte) 0xE0}, 64);
            // The write task runs on this thread, so the chip memory holds the number before the
            // punch records are copied in.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            new TagReadTask(null, new CreateChipCommand(Integer.parseInt(number))).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chip.tag);
            GregorianCalendar time = new GregorianCalendar();
            // The first punch is 40 minutes ago and each next one is 10 minutes later: start at
            // -40, controls 31 and 32 at -30 and -20, finish at -10.
            time.add(Calendar.MINUTE, -40);
            for (int i = 0, codes[] = {0xF1, 31, 32, 0xF0}; i < 4; i++, time.add(Calendar.MINUTE, 10))
                System.arraycopy(SfrRecord.encodeRecord((byte) codes[i], time), 0, chip.memory, 24 + 4 * i, 4);
            // Delivering the tag as a tech-discovered intent takes the same path as a tap, and
            // idling lets the read and its screen updates finish.
            controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, chip.tag));
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(app.getClass().getSimpleName() + " / " + controller.get().getClass().getSimpleName());
        View root = controller.get().getWindow().getDecorView();
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A reading may open a dialog in its own window, which the walk over the activity's decor
        // view would miss.
        if (dialog != null && dialog.isShowing()) print(dialog.getWindow().getDecorView());
        // setup has laid out the decor view, so its width and height give the picture size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * isShown also checks every ancestor, so returning early skips whole hidden subtrees. Texts
     * print in depth-first order of the view tree.
     */
    static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
