/*
 * Ties shared app state to the Android lifecycle: it loads courses, records and teams into static
 * stores, saves and restores them through the instance-state bundle, and keeps one process-wide
 * SoundPool alive. A reference count for that pool is raised by onCreate, onRestart and onResume
 * and lowered by onPause and onStop. The pool plays one alert sample; playback waits for the
 * sample to finish loading when needed. Helpers for toasts, snackbars, permission prompts,
 * animated show/hide and sharing a UTF-8 file through a chooser build on the same sound and
 * storage paths. License data lives in one static DataHelper shared by all subclasses.
 */
package ru.jallatec.tit.sfrreader;

import common.DataHelper;
import app.log.Logger;

import app.course.Course2;
import app.course.RecordList;
import app.course.ScanDatabase;
import app.course.Team;
import app.dialog.ConfirmDialog;
import app.util.ClickPreventer;
import app.util.CrashHandler;
import app.util.DbHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Abstract base; subclasses inherit the lifecycle hooks below and may override getSnackbarView and
 * onConfirmed.
 */
@SuppressWarnings("WeakerAccess")
abstract public class BasePermActivity extends AppCompatActivity implements ConfirmDialog.Listener {

    static {
        new CrashHandler();
        new ScanDatabase();
    }

    /**
     * Shared by every activity instance; created lazily in reloadSound and released when
     * soundPoolRefCount drops to zero.
     */
    static SoundPool soundPool;
    /**
     * Counts activities holding the pool. For one activity, onCreate +1 and onResume +1 give 2,
     * then onPause and onStop each subtract 1 back to 0, which releases the pool; onRestart and
     * onResume bring it back to 2.
     */
    private static Integer soundPoolRefCount = 0;
    protected final ClickPreventer appState = new ClickPreventer();
    static private final DataHelper dataHelper = new DataHelper();
    /**
     * Sample id from the most recent load on this instance; playLoadedSound plays it.
     */
    int soundId;

    /**
     * Returns true and logs when the time since startTimeMillis reaches normalMillis. Example:
     * started at 1000 ms, now 1250, normal 200 gives elapsed 250, which is not below 200, so it
     * logs "tag took 250 ms" and returns true.
     */
    public static boolean logIfSlow(long startTimeMillis, long normalMillis, String tag) {
        long elapsed = System.currentTimeMillis() - startTimeMillis;
        if (elapsed < normalMillis) return false;
        Logger.info("%1$s took %2$d ms", tag, elapsed);
        return true;
    }

    /**
     * Plays at the notification stream's current volume fraction so the sound follows the user's
     * setting. Returns -1 without playing when that stream is effectively muted; otherwise returns
     * the SoundPool stream id, which is 0 when play fails, for example while the sample is still
     * loading.
     */
    private int playSound(SoundPool sp, int id, boolean warnOnZero) {
        float streamVolume = getVolumeFraction(this, AudioManager.STREAM_NOTIFICATION);
        if (streamVolume < 0.0001) return -1;
        int streamId = sp.play(id, streamVolume, streamVolume, 1, 0, 1.0f);
        if (warnOnZero && streamId == 0) {
            Logger.warn("zero play sound %d, volume %f", id, streamVolume);
        }
        return streamId;
    }

    /**
     * Plays now if possible; if play returns 0 it installs a load listener so the sample plays
     * once loading completes. A -1 (muted) result is not retried.
     */
    private void playWhenLoaded(final int id) {
        if (soundPool == null) {
            // Oops this is an error
            String tag = getClass().getSimpleName();
            String stackTrace = Logger.getStackTrace(new Exception());
            Logger.warn("null SoundPool %s cnt: %d\n%s", tag, soundPoolRefCount, stackTrace);
            return;
        }
        int streamId = playSound(soundPool, id, false);
        if (streamId != 0) return;
        // SoundPool keeps a single load listener, so this replaces any earlier one; the listener
        // ignores completions of other samples and plays only when status is 0, meaning success.
        soundPool.setOnLoadCompleteListener(
                new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        if (sampleId != id) return;
                        if (status == 0) playSound(soundPool, sampleId, true);
                        else Logger.warn("err load sound %d res %d", sampleId, status);
                    }
                }
        );
    }

    /**
     * Does nothing below Android 8.0, where notification channels don't exist; priority is passed
     * as the channel importance.
     */
    protected static void createNotificationChannel2(Context context, String channelId, int priority, CharSequence name, String description) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(channelId, name, priority);
        channel.setDescription(description);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Only the last holder releases the pool; nulling it lets the next reloadSound build a fresh
     * one.
     */
    private synchronized void releaseSoundPool() {
        soundPoolRefCount--;
        if (soundPoolRefCount > 0) return;
        if (soundPool != null) soundPool.release();
        soundPool = null;
    }

    /**
     * Silently does nothing for a null context; otherwise shows the toast and then plays the
     * default notification ringtone.
     */
    public static void showMessage(Context context, String text, int duration) {
        if (context == null) return;
        Toast.makeText(context, text, duration).show();
        // Play system notification sound
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
        // null when the sound can't be opened (none set)
        if (ringtone != null) ringtone.play();
    }

    private static boolean isBeforeKitKat() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    /**
     * Shrinks or grows the view vertically over 200 ms and sets the final visibility when the
     * animation ends. Hiding a view that is already GONE returns at once.
     */
    public static View animateVisibility(final View view, final boolean show) {
        boolean isGone = view.getVisibility() == View.GONE;

        if (!show && isGone) {
            return view;
        }

        // A gone view is made visible at zero vertical scale so the show animation grows it from
        // nothing.
        if (show && isGone) {
            view.setScaleY(0);
            view.setVisibility(View.VISIBLE);
        }

        // view.animate() returns the view's own animator, so the listener is cleared in
        // onAnimationEnd to keep it from firing for later animations of the same view.
        final ViewPropertyAnimator animator = view.animate();

        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                view.setVisibility(show ? View.VISIBLE : View.GONE);

                animator.setListener(null);
            }
        });

        animator.scaleY(show ? 1 : 0).setDuration(200);

        return view;
    }

    /**
     * Before Lollipop the legacy constructor binds to the notification stream; later versions
     * describe the same use through sonification audio attributes.
     */
    private static SoundPool createSoundPool(int maxStreams) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            return new SoundPool(maxStreams, AudioManager.STREAM_NOTIFICATION, 0);
        } else {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .build();

            return new SoundPool.Builder()
                    .setMaxStreams(maxStreams)
                    .setAudioAttributes(audioAttributes)
                    .build();
        }
    }

    /**
     * One private preferences file shared by all subclasses.
     */
    protected static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("BasePermCommonPrefs", MODE_PRIVATE);
    }

    public static String getLicenseInfo() {
        return dataHelper.getLicenseInfo();
    }

    /**
     * Ratio of the stream's current volume index to its maximum; for example, index 3 of 7 gives
     * about 0.43. With no context or AudioManager it returns 1.0, so callers play at full volume.
     */
    public static float getVolumeFraction(Context context, int streamType) {
        if (context == null) return 1.0f;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return 1.0f;
        float gainDb = (float) am.getStreamVolume(streamType);
        float maxDb = (float) am.getStreamMaxVolume(streamType);
        return gainDb / maxDb;
    }

    public static void setLicenseName(String contact) {
        dataHelper.setLicenseName(contact);
    }

    /**
     * Creates the shared pool on first use with up to 5 simultaneous streams, then loads the alert
     * sample again and stores its new id. With keepRefCount true the sample is loaded without
     * counting a new holder; initSound relies on this to reload without changing the count.
     */
    private synchronized void reloadSound(boolean keepRefCount) {
        if (soundPool == null) {
            soundPool = createSoundPool(5);
        }
        if (!keepRefCount) soundPoolRefCount++;
        soundId = soundPool.load(this, R.raw.pin, 1);
    }

    protected void initSound() {
        reloadSound(true);
    }

    public void playLoadedSound() {
        playWhenLoaded(soundId);
    }

    /**
     * Loads courses, records and teams from storage only when their in-memory stores are empty.
     * Records are refreshed once afterwards, and only if courses or records were just loaded;
     * reloaded teams alone don't trigger it. The shared DataHelper is initialised last.
     */
    protected void initAppState() {
        // load stored records here
        boolean reloadRecords = false;
        if (!Course2.hasCourses()) {
            Course2.loadAll();
            reloadRecords = true;
        }
        if (!RecordList.hasRecords()) {
            RecordList.load();
            reloadRecords = true;
        }
        if (!Team.hasTeams()) Team.loadFromDb();
        if (reloadRecords) RecordList.refreshAll();
        BasePermActivity.dataHelper.init(this);
    }

    /**
     * Writes content as UTF-8, prefixed by a byte order mark, to a file in the share directory.
     * Any earlier file of that name is replaced, and the new one is marked for deletion when the
     * VM exits. Returns the file, or null when writing fails.
     */
    protected File writeTempFile(String fileName, String content) {
        File filePath = new File(getShareDir(), fileName);
        if (filePath.exists()) filePath.delete();
        filePath.deleteOnExit();
        OutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            // UTF-8 byte order mark
            byte utf8Bom[] = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
            out.write(utf8Bom);
            out.write(content.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            Logger.error(e, "ExternalStorage: Error writing " + filePath);
            // Closes the stream on the error path, since the close inside the try was skipped; a
            // failure here is ignored.
            if (out != null) try { out.close(); } catch (IOException ignore) { }
            // Callers take null as the attachment error, not a missing or cut-off file to share.
            return null;
        }
        return filePath;
    }

    /**
     * Share a file
     *
     * @param resText     Text to share, attached only if shorter than 15360 chars
     * @param tempFile    File you want to share (should be visible by FileProvider)
     * @param subject     Subject to share
     * @param chooseTitle Title for chooser dialog
     */
    protected void shareFile(String resText, File tempFile, String subject, String chooseTitle) {
        // Before KitKat the share directory is external storage, reached by a plain file URI.
        // Later it is the private cache, which other apps can only read through a FileProvider
        // content URI for this authority.
        Uri fileUri;
        if (isBeforeKitKat()) {
            fileUri = Uri.fromFile(tempFile);
        } else {
            fileUri = FileProvider.getUriForFile(this, "ru.jallatec.tit.sfrreader.fileprovider", tempFile);
        }

        // ACTION_SEND with the file as a stream and a read grant, so the receiving app can open
        // the content URI.
        final Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_STREAM, fileUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The text extra is only attached below a size limit
        if (resText != null) {
            // The limit is 15 * 1024; for example, 20000 characters of text are dropped and only
            // the file is sent.
            if (resText.length() < 15 * 1024)
                intent.putExtra(Intent.EXTRA_TEXT, resText);
        }

        // From Jelly Bean on, the URI is also put in ClipData, which carries the read grant along
        // when the chooser forwards the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            intent.setClipData(ClipData.newRawUri("", fileUri));

        startActivity(Intent.createChooser(intent, chooseTitle));
    }

    /**
     * Shows a short or long toast from a string resource and plays the alert sample.
     */
    protected void showErrorWithSound(int message_id, boolean longMessage) {
        Toast.makeText(this, message_id, longMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        playLoadedSound();
    }

    /**
     * Returns Granted when the permission is held; otherwise it returns Requesting. Below Android
     * 6.0, or when no rationale needs showing, it first calls onConfirmed straight away with
     * reqCode and tag. Otherwise it shows a confirm dialog with the message and leaves the next
     * step to that dialog.
     */
    protected BasePermActivity.PermissionResult checkPermission(String permission, String messageString, int reqCode, int tag) {
        int grantResult = ContextCompat.checkSelfPermission(this, permission);
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            return BasePermActivity.PermissionResult.Granted;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !shouldShowRequestPermissionRationale(permission)) {
            onConfirmed(reqCode, tag);
            return PermissionResult.Requesting;
        }
        // Permission is not granted
        new ConfirmDialog()
                .newInstance(reqCode, messageString, DialogInterface.BUTTON_POSITIVE, tag)
                .setPositiveButton(2131886176)
                .show(getSupportFragmentManager(), "request permission");
        return PermissionResult.Requesting;
    }

    @Override
    public void onConfirmed(int code, long data) {
        Logger.debug("call to BasePermCompatActivity::onConfirm code: %d, tag: %d", code, data);
    }

    public void checkLicense() {
        dataHelper.checkLicense(this);
    }

    /**
     * Logs e under errTag when given. Shows text as an indefinite snackbar on vg, or as a long
     * toast when vg is null. Then it reloads and plays the alert sample and asks for the options
     * menu to be rebuilt.
     */
    protected void showSnackbar(View vg, String text, Exception e, String errTag) {
        if (e != null) {
            Logger.error(e, errTag);
        }
        if (vg != null) {
            Snackbar.make(vg, text, Snackbar.LENGTH_INDEFINITE)
                    .show();
        } else {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
        initSound();
        playLoadedSound();
        invalidateOptionsMenu();
    }

    public enum PermissionResult {
        Denied, Requesting, Granted
    }

    /**
     * With the base getSnackbarView returning null, this falls back to a toast.
     */
    protected void showSnackbarMessage(String text) {
        showSnackbar(getSnackbarView(), text, null, null);
    }

    /**
     * Empties courses, records and teams first, so initAppState's load-when-empty checks run
     * against the cleared stores.
     */
    protected void reloadAppState() {
        RecordList.clear(false);
        Course2.courses.clear();
        Team.clearTeams();
        initAppState();
    }

    protected View getSnackbarView() {
        return null;
    }

    /**
     * Before KitKat returns the app's external files directory; later, a "shares" folder under the
     * cache directory, created if missing. Returns null when the cache directory is unavailable.
     */
    public File getShareDir() {
        if (isBeforeKitKat()) {
            return getExternalFilesDir(null);
        } else {
            File cacheDir = getCacheDir();
            if (cacheDir == null) {
                Logger.warn("null cache dir");
                return null;
            }
            File shareDir = new File(cacheDir, "shares");
            if (!shareDir.exists()) shareDir.mkdir();
            return shareDir;
        }
    }

    /**
     * Reloads the sample without touching the reference count.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        initSound();
    }

    /**
     * The window feature must be requested before super.onCreate sets up the content, and it is
     * requested only above Lollipop. Then the database helper is set up and a pool reference
     * taken.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        DbHelper.init(this);
        reloadSound(false);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initSound();
    }

    /**
     * Drops this activity's pool reference and releases the shared DataHelper before flushing the
     * log.
     */
    @Override
    protected void onPause() {
        releaseSoundPool();
        dataHelper.release(this);
        Logger.flush(false, this);
        super.onPause();
    }

    /**
     * After a stop, the database helper and the pool reference given up in onStop are taken again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        DbHelper.init(this);
        reloadSound(false);
    }

    /**
     * Courses, records and teams come back from the bundle; records are refreshed only when
     * courses were restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        boolean coursesLoaded = Course2.restoreFromBundle(savedInstanceState);
        RecordList.restoreState(savedInstanceState);
        Team.restoreState(savedInstanceState);
        if (coursesLoaded) RecordList.refreshAll();

        dataHelper.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadSound(false);
    }

    /**
     * State is written into the bundle before super, in the same order that onRestoreInstanceState
     * reads it back.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        Course2.saveToBundle(bundle);
        RecordList.saveState(bundle);
        Team.saveToBundle(bundle);
        dataHelper.saveState(bundle);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Closes the scan database and drops the second pool reference. Together with onPause, this
     * returns the count taken in onCreate or onRestart and in onResume to zero.
     */
    @Override
    protected void onStop() {
        ScanDatabase.getInstance().close();
        releaseSoundPool();
        dataHelper.release(this);
        super.onStop();
    }
}
