/*
 * Lets the user pick one chip-programming option (station number, sector count, time window,
 * reset, pause length, PIN, or a plain mode from the radio group), checks its inputs, turns it
 * into a command and shows the outcome. Values read by restoreState are kept in fields and reach
 * the views only when onCreateView runs later without a saved bundle, so the host must call
 * restoreState first. The host then calls canProcess, which runs checkInput and in turn
 * createCommand. Then showResult or showError runs, which can start a countdown that ends with a
 * notification sound. Handlers for the option radios share the updating flag, and the time buttons
 * keep their value in seconds of the day as view tags.
 */
package ru.jallatec.tit.sfrreader.manage;

import app.course.ReadingSession;
import app.course.RecordList;
import app.course.Team;

import app.dialog.DateTimeDialog;
import app.dialog.DialogDispatch;

import app.log.Logger;

import app.nfc.CommandProvider;

import app.sfr.chip.ReadDumpCommand;

import app.util.ClickPreventer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.jallatec.tit.sfrreader.BasePermActivity;
import ru.jallatec.tit.sfrreader.License;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.TeamsListActivity;

/**
 * Serves as both a manage tab for the host activity and the listener that DateTimeDialog reports
 * picked times to.
 */
public class ManageStationFragment extends Fragment implements ManageActivity.ManageTab, DateTimeDialog.Listener {

    /**
     * Lets selectRadio receive the setter that shows or hides the inputs of one option.
     */
    private interface BoolCallback {
        void accept(boolean state);
    }

    /**
     * Filled by restoreState and copied into the views by onCreateView; pwd holds three bytes
     * packed as high, mid and low.
     */
    String savedStation;
    boolean oldStation;
    int pwd;
    String pin;
    int savedPause;

    /**
     * Only one timer runs at a time, because startCountdown cancels the previous one before
     * creating another.
     */
    CountDownTimer countDownTimer;
    /**
     * Created on the first sound and reused by later ones, then released by stopPlayer when the
     * fragment pauses.
     */
    MediaPlayer player = null;

    RadioGroup modeGroup;
    RadioButton stationRadio;
    EditText stationField;
    CheckBox incrementCheck;
    RadioButton sectorRadio;
    Spinner sectorSpinner;
    RadioButton pinRadioFirst;
    RadioButton pinRadioSecond;
    EditText pinField;
    RadioButton pauseRadio;
    EditText pauseField;
    TextView pauseLabel;
    RadioButton dateRangeRadio;
    Button sinceButton;
    Button tillButton;
    RadioButton resetRadio;
    CheckBox oldCheck;
    EditText pwdHighField;
    EditText pwdMidField;
    EditText pwdLowField;

    /**
     * True while checkOnly unchecks options in code, so that the change listeners fired by those
     * setChecked calls return early instead of recursing.
     */
    boolean updating;
    /**
     * Overwritten by createCommand from the chip's isSupported and read by showResult to choose
     * between the short station path and the full result handling.
     */
    boolean chipSupported = true;
    /**
     * Each time button passes its own key to preventRepeat, and a true result skips opening
     * another dialog.
     */
    private final ClickPreventer clickPreventer = new ClickPreventer();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                    Bundle savedInstanceState) {
        // Views are bound and listeners attached before any value is written, so writing saved
        // values runs the listeners while they are already in place.
        View v = inflater.inflate(R.layout.station_manage_fragment, parent, false);

        modeGroup = v.findViewById(R.id.m_mode_rg);

        stationRadio = v.findViewById(R.id.m_station_rb);
        stationField = v.findViewById(R.id.m_stationnum);
        incrementCheck = v.findViewById(R.id.m_station_inc);

        sectorRadio = v.findViewById(R.id.m_sector_rb);
        sectorSpinner = v.findViewById(R.id.m_sectors);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.sector_counts,
                R.layout.spinner_line);
        adapter.setDropDownViewResource(R.layout.spinner_line_dropdown);
        sectorSpinner.setAdapter(adapter);
        // Position 1 maps to 5 sectors in sectorCount, the same count it returns when no spinner
        // exists.
        sectorSpinner.setSelection(1);
        setSectorEnabled(false);

        pinRadioFirst = v.findViewById(R.id.m_pin1_rb);
        pinRadioSecond = v.findViewById(R.id.m_pin2_rb);
        pinField = v.findViewById(R.id.m_pin_number);
        pauseRadio = v.findViewById(R.id.m_pause_rb);
        pauseField = v.findViewById(R.id.m_pause_field);
        pauseLabel = v.findViewById(R.id.m_pause_lbl);

        dateRangeRadio = v.findViewById(R.id.m_datetime_rb);
        sinceButton = v.findViewById(R.id.m_since);
        tillButton = v.findViewById(R.id.m_till);
        setDateRangeEnabled(false);

        resetRadio = v.findViewById(R.id.m_reset_rb);
        oldCheck = v.findViewById(R.id.m_old_is_active);
        setResetEnabled(false);

        pwdHighField = v.findViewById(R.id.m_key_edit_high);
        pwdMidField = v.findViewById(R.id.m_key_edit_mid);
        pwdLowField = v.findViewById(R.id.m_key_edit_low);

        bindListeners();

        if (savedInstanceState == null) {
            // An empty stored station number leaves the field with its layout text.
            if (!"".equals(savedStation))
                stationField.setText(savedStation);
            oldCheck.setChecked(oldStation);
            setPassword(pwd);
            pinField.setText(pin);
            pauseField.setText(Integer.toString(savedPause));
        } else {
            // Only the two time tags come from the bundle; the keys match those written in
            // onSaveInstanceState.
            if (savedInstanceState.containsKey("STFM_Since")) {
                setTimeButton(sinceButton,
                        savedInstanceState.getInt("STFM_Since", 0));
            }
            if (savedInstanceState.containsKey("STFM_Till")) {
                setTimeButton(tillButton,
                        savedInstanceState.getInt("STFM_Till", 0));
            }
        }

        License license = TeamsListActivity.license;
        applyLicenseViews(v, license);

        // Stays false until createCommand reads the real value from a chip command.
        chipSupported = false;
        return v;
    }

    /**
     * Always hides the raw and default-checking options. It shows the sector and format options
     * only with an SFR licence, and the PIN section only with the "showPins" feature. When the PIN
     * section shows, the pause radio gets a 20 dp top margin, which is 40 px at density 2.0.
     */
    private void applyLicenseViews(View v, License license) {
        modeGroup.findViewById(R.id.m_raw_rb).setVisibility(View.GONE);
        modeGroup.findViewById(R.id.m_default_checking).setVisibility(View.GONE);

        boolean showFormat = license.isSfr();
        int format_visibility = showFormat ? View.VISIBLE : View.GONE;
        modeGroup.findViewById(R.id.m_rb_all_sectors).setVisibility(format_visibility);
        modeGroup.findViewById(R.id.m_sector_rb).setVisibility(format_visibility);
        modeGroup.findViewById(R.id.m_format).setVisibility(format_visibility);

        boolean showPin = license.hasFeature("showPins");
        v.findViewById(R.id.m_pin_section).setVisibility(showPin ? View.VISIBLE : View.GONE);
        if (showPin) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)pauseRadio.getLayoutParams();
            lp.topMargin = Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
            pauseRadio.setLayoutParams(lp);
        }
    }

    private void bindListeners() {
        // The fragment is passed as the dialog target so the picked time comes back through
        // onTimeSet.
        sinceButton.setOnClickListener((v) -> {
            onSinceClick(this, v);
        });
        tillButton.setOnClickListener((v) -> {
            onTillClick(this, v);
        });
        modeGroup.setOnCheckedChangeListener((rg, id) -> {
            onModeChanged(rg, id);
        });
        stationRadio.setOnCheckedChangeListener((v, act) -> {
            onStationChecked(v, act);
        });
        sectorRadio.setOnCheckedChangeListener((v, act) -> {
            onSectorChecked(v, act);
        });
        dateRangeRadio.setOnCheckedChangeListener((v, act) -> {
            onDateRangeChecked(v, act);
        });
        resetRadio.setOnCheckedChangeListener((v, act) -> {
            onResetChecked(v, act);
        });
        pauseRadio.setOnCheckedChangeListener((v, act) -> {
            onPauseChecked(v, act);
        });
        pinRadioFirst.setOnCheckedChangeListener((v, act) -> {
            onPinFirstChecked(v, act);
        });
        pinRadioSecond.setOnCheckedChangeListener((v, act) -> {
            onPinSecondChecked(v, act);
        });
    }

    /**
     * Only a change to checked matters; the second PIN radio is unchecked by setPinState, and the
     * shared field moves beside this radio.
     */
    private void onPinFirstChecked(CompoundButton v, boolean enabled) {
        if (!updating && enabled) {
            checkOnly(pinRadioFirst);
            setPinState(true, false);
        }
    }

    private void onPinSecondChecked(CompoundButton v, boolean enabled) {
        if (!updating && enabled) {
            checkOnly(pinRadioSecond);
            setPinState(false, true);
        }
    }

    private void onPauseChecked(CompoundButton v, boolean enabled) {
        selectRadio(enabled, pauseRadio, this::setPauseEnabled);
    }

    private void onResetChecked(CompoundButton v, boolean enabled) {
        selectRadio(enabled, resetRadio, this::setResetEnabled);
    }

    private void onDateRangeChecked(CompoundButton v, boolean enabled) {
        selectRadio(enabled, dateRangeRadio, this::setDateRangeEnabled);
    }

    private void onSectorChecked(CompoundButton v, boolean enabled) {
        selectRadio(enabled, sectorRadio, this::setSectorEnabled);
    }

    private void onStationChecked(CompoundButton v, boolean enabled) {
        selectRadio(enabled, stationRadio, this::setStationEnabled);
    }

    /**
     * When an option becomes checked, checkOnly first unchecks every other option, and then the
     * callback shows this option's inputs. A user uncheck only hides them. Calls made while
     * updating is set are ignored.
     */
    private void selectRadio(boolean enabled, RadioButton radio, BoolCallback callback) {
        if (updating)
            return;
        if (enabled && radio != null)
            checkOnly(radio);
        if (callback != null)
            callback.accept(enabled);
    }

    /**
     * A pick in the radio group itself passes null to checkOnly, which matches no option, so every
     * extra option is switched off. The clearCheck inside checkOnly also fires this handler, but
     * updating is then true.
     */
    private void onModeChanged(RadioGroup rg, int id) {
        if (!updating)
            checkOnly(null);
    }

    /**
     * With no end time set yet, the default is the start time plus 59:59. For example, a start of
     * 36000 (10:00) gives 39599, and the dialog shows 10:59. With neither time set, the default is
     * one second before the current minute. The dialog receives only hours and minutes.
     */
    private void onTillClick(Fragment target, View v) {
        if (clickPreventer.preventRepeat("till btn"))
            return;

        int time;
        if (tillButton.getTag() != null) {
            time = ((Integer)tillButton.getTag());
        } else {
            if (sinceButton.getTag() != null)
                time = ((Integer)sinceButton.getTag()) + 59 * 60 + 59;
            else
                time = currentTimeOfDay() - 1;
            time = clampTime(time);
        }
        DateTimeDialog dlg = new DateTimeDialog();
        dlg.withTime(false, time / 3600, time / 60 % 60)
                .withTarget(target).show(getParentFragmentManager(), "till dlg");
    }

    /**
     * With no start time set, the default is the end time minus 59:59, so 39599 gives 36000
     * (10:00). Otherwise it is one hour before now. At 00:30 that is 1800 - 3600 = -1800, which
     * clampTime raises to 0.
     */
    private void onSinceClick(Fragment target, View v) {
        if (clickPreventer.preventRepeat("since btn"))
            return;

        int time;
        if (sinceButton.getTag() != null) {
            time = ((Integer)sinceButton.getTag());
        } else {
            if (tillButton.getTag() != null)
                time = ((Integer)tillButton.getTag()) - 59 * 60 - 59;
            else
                time = currentTimeOfDay() - 3600;
            time = clampTime(time);
        }
        DateTimeDialog dlg = new DateTimeDialog();
        dlg.withTime(true, time / 3600, time / 60 % 60)
                .withTarget(target).show(getParentFragmentManager(), "since dlg");
    }

    /**
     * Returns -1 for an unset button, and checkInput rejects that negative value.
     */
    private int getTimeTag(boolean isSince) {
        Button btn = isSince ? sinceButton : tillButton;
        return btn != null && btn.getTag() != null ?
                (Integer)btn.getTag() : -1;
    }

    /**
     * Keeps a default time inside one day. Negative values become 0, and values above 86400 become
     * 86399.
     */
    private int clampTime(int time) {
        if (time < 0)
            return 0;
        if (time > 24 * 3600)
            return 24 * 3600 - 1;
        return time;
    }

    /**
     * Checks the radio and enables the spinner together, so createCommand sees the sector option
     * as chosen.
     */
    private void setSectorEnabled(boolean enabled) {
        sectorSpinner.setEnabled(enabled);
        sectorRadio.setChecked(enabled);
        animateView(sectorSpinner, enabled);
        animateView(modeGroup.findViewById(R.id.m_sector_section), enabled);
    }

    /**
     * The radio follows the argument, but the time controls appear and become enabled only with an
     * SFR licence.
     */
    private void setDateRangeEnabled(boolean enabled) {
        dateRangeRadio.setChecked(enabled);
        License license = TeamsListActivity.license;
        enabled = enabled && license.isSfr();
        animateView(modeGroup.findViewById(R.id.m_datetime_middle), enabled);
        animateView(sinceButton, enabled).setEnabled(enabled);
        animateView(modeGroup.findViewById(R.id.m_datetime_dash), enabled);
        animateView(tillButton, enabled).setEnabled(enabled);
    }

    private void setResetEnabled(boolean enabled) {
        resetRadio.setChecked(enabled);
        animateView(oldCheck, enabled).setEnabled(enabled);
    }

    private void setPauseEnabled(boolean enabled) {
        pauseRadio.setChecked(enabled);
        animateView(pauseField, enabled);
        animateView(pauseLabel, enabled);
    }

    private void setStationEnabled(boolean enabled) {
        stationRadio.setChecked(enabled);
        stationField.setEnabled(enabled);
        incrementCheck.setEnabled(enabled);
    }

    /**
     * Passing false for both hides the PIN field. Otherwise the field's baseline is tied to the
     * chosen PIN radio, so it lines up with that row.
     */
    private void setPinState(boolean first, boolean second) {
        boolean enabled = first || second;
        animateView(pinField, enabled).setEnabled(enabled);
        pinRadioFirst.setChecked(first);
        pinRadioSecond.setChecked(second);
        if (enabled) {
            ConstraintLayout.LayoutParams lp =
                    (ConstraintLayout.LayoutParams) pinField.getLayoutParams();
            lp.baselineToBaseline = (first ? pinRadioFirst : pinRadioSecond).getId();
            pinField.requestLayout();
        }
    }

    /**
     * The radio group's own selection is cleared only when a specific extra option is picked.
     * Every option other than selected is then switched off, and both PIN radios count as one
     * option.
     */
    private void checkOnly(RadioButton selected) {
        if (updating) return;
        updating = true;
        if (selected != null)
            modeGroup.clearCheck();

        if (selected != stationRadio)
            setStationEnabled(false);
        if (selected != sectorRadio)
            setSectorEnabled(false);
        if (selected != dateRangeRadio)
            setDateRangeEnabled(false);
        if (selected != resetRadio)
            setResetEnabled(false);
        if (selected != pauseRadio)
            setPauseEnabled(false);
        if (selected != pinRadioSecond && selected != pinRadioFirst)
            setPinState(false, false);
        updating = false;
    }

    /**
     * Returns the view so that callers can chain setEnabled.
     */
    private static View animateView(View v, boolean visible) {
        BasePermActivity.animateVisibility(v, visible);
        return v;
    }

    /**
     * Seconds since midnight at minute resolution, so 14:35 gives 52500.
     */
    private int currentTimeOfDay() {
        Calendar cur = new GregorianCalendar();
        return cur.get(Calendar.HOUR_OF_DAY) * 3600
                + cur.get(Calendar.MINUTE) * 60;
    }

    /**
     * The tag keeps the exact seconds, while the text shows H:MM, so 39599 shows "10:59".
     */
    private void setTimeButton(Button btn, int time) {
        String tstr = String.format("%d:%02d", time / 3600,
                time / 60 % 60);
        btn.setTag(time);
        btn.setText(tstr);
    }

    /**
     * Stores the value even before the views exist, because onCreateView pushes pwd into them
     * later. For example, 0x0A0B0C fills in 10, 11 and 12.
     */
    private void setPassword(int packedPwd) {
        pwd = packedPwd;
        if (pwdHighField == null)
            return;
        pwdHighField.setText(String.valueOf((packedPwd >> 16) & 0xFF));
        pwdMidField.setText(String.valueOf((packedPwd >> 8) & 0xFF));
        pwdLowField.setText(String.valueOf(packedPwd & 0xFF));
    }

    /**
     * return packed password value
     */
    private int readPassword() {
        // Without views, returns 0 and leaves pwd unchanged.
        if (pwdHighField == null)
            return 0;
        // Each field is masked to one byte, so an empty field gives 0 and 300 gives 44.
        int high = parseIntOr(pwdHighField, 0) & 0xFF;
        int mid = parseIntOr(pwdMidField, 0) & 0xFF;
        int low = parseIntOr(pwdLowField, 0) & 0xFF;
        pwd = (high << 16) | (mid << 8) | low;
        return pwd;
    }

    /**
     * Keeps today's date and the current milliseconds, and takes hour, minute and second from the
     * button tag, so a tag of 39599 gives 10:59:59.
     */
    private GregorianCalendar buildTime(boolean isSinceTime) {
        GregorianCalendar dt = new GregorianCalendar();
        if (sinceButton == null)
            return dt;

        int time = getTimeTag(isSinceTime);
        dt.set(Calendar.HOUR_OF_DAY, time / 3600);
        dt.set(Calendar.MINUTE, time / 60 % 60);
        dt.set(Calendar.SECOND, time % 60);
        return dt;
    }

    private void showToast(String text, boolean longToast) {
        Context c = getContext();
        if (c != null)
            Toast.makeText(c, text, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * The option group and the countdown swap places: one is hidden while the other shows. The
     * caption and counter views belong to the activity layout.
     */
    private void setCountdownVisible(boolean visible) {
        modeGroup.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        Activity v = getActivity();
        if (v == null)
            return;
        View e;
        e = v.findViewById(R.id.tv_return);
        if (e != null)
            e.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        e = v.findViewById(R.id.countdown_time);
        if (e != null)
            e.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A zero is drawn in semi-transparent red, and any other value in grey.
     */
    private void showCountdown(int value) {
        Activity a = getActivity();
        if (a == null)
            return;
        View ctView = a.findViewById(R.id.countdown_time);
        if (ctView == null)
            return;
        ((TextView) ctView).setText(Long.toString(value));
        ((TextView) ctView).setTextColor(value == 0 ? 0x8AFF0000 : 0xFF808080);
    }

    /**
     * The countdown runs until 3.5 s after the chip's finish time, and never for less than 0.7 s.
     * For a finish time 1000 ms ago that gives 2500 ms, which first shows as 3 after rounding.
     */
    private void startCountdown(String txt, long finishTime) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        long duration = Math.max(finishTime + 3500 - System.currentTimeMillis(),
                700);
        countDownTimer = new CountDownTimer(duration, 250) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks come every 250 ms, and the sound plays once the rounded value reaches 0,
                // unless the player is already playing.
                int secValue = (int)Math.round(millisUntilFinished / 1000.0);
                showCountdown(secValue);
                FragmentActivity a = getActivity();
                if (secValue == 0 && a != null &&
                        (player == null || !player.isPlaying())) {
                    float vol = BasePermActivity.getVolumeFraction(a, AudioManager.STREAM_NOTIFICATION);
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    playRingtone(vol, uri);
                }
            }

            @Override
            public void onFinish() {
                setCountdownVisible(false);
            }

        };

        ((TextView) getActivity().findViewById(R.id.tv_return)).setText(txt);
        showCountdown(((int) Math.round(duration / 1000.0)));
        setCountdownVisible(true);
        countDownTimer.start();
    }

    private void playRingtone(float volume, Uri ringtone) {
        // Near-zero notification volume means no sound and no player.
        if (volume < 0.0001)
            return;

        if (player == null) {
            Context a = getContext();
            if (a == null || ringtone == null)
                return;

            // The first sound creates the player, and it starts once prepared.
            player = MediaPlayer.create(a, ringtone);
            if (player == null) {
                Logger.log("error creating media player for ringtone uri: '%s'", ringtone.toString());
                return;
            }

            player.setVolume(volume, volume);
            player.setOnPreparedListener(MediaPlayer::start);
        } else {
            // Rewound, not reset: a reset player has no data source and cannot start.
            player.seekTo(0);
            player.setVolume(volume, volume);
            player.start();
        }
    }

    /**
     * Clearing the reference makes the next playRingtone create a fresh player.
     */
    private void stopPlayer() {
        if (player == null)
            return;
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
        player = null;
    }

    /**
     * Any text that is not an integer, including an empty field, yields the default.
     */
    private int parseIntOr(EditText e, int _default) {
        try {
            return Integer.parseInt(e.getText().toString());
        } catch (NumberFormatException e_) {
            return _default;
        }
    }

    @Override
    public void onPause() {
        // Stops the notification sound when the fragment leaves the foreground.
        stopPlayer();
        super.onPause();
    }

    /**
     * Maps spinner positions 0 to 3 to 2, 5, 9 and 15 sectors; any other position, or no spinner,
     * gives 5.
     */
    private int sectorCount() {
        if (sectorSpinner == null)
            return 5;
        switch (sectorSpinner.getSelectedItemPosition()) {
        case 3:
            return 15;
        case 2:
            return 9;
        case 0:
            return 2;
        default:
        case 1:
            return 5;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Only the two time tags are kept across recreation; the other values go through saveState
        // and restoreState.
        super.onSaveInstanceState(savedState);
        if (sinceButton != null && sinceButton.getTag() != null)
            savedState.putInt("STFM_Since", (Integer)sinceButton.getTag());
        if (tillButton != null && tillButton.getTag() != null)
            savedState.putInt("STFM_Till", (Integer)tillButton.getTag());
    }

    @Override
    public void restoreState(SharedPreferences preferences) {
        // Defaults apply when no preferences were saved: an empty station number and PIN, password
        // 0 and pause 0.
        savedStation = preferences.getString("STFM_StationNum", "");
        oldStation = preferences.getBoolean("STFM_Old", false);
        setPassword(preferences.getInt("STFM_Pwd", 0));
        pin = preferences.getString("STFM_Pin", "");
        savedPause = preferences.getInt("STFM_Pause", 0);
    }

    @Override
    public boolean canProcess(ManageActivity.ChipCommands cmd) {
        // Refuses when the fragment is detached or when checkExpired returns true. A licence that
        // is not extended shows a warning and refuses before any input check.
        FragmentActivity a = getActivity();
        if (a != null && !TeamsListActivity.checkExpired(a, a.findViewById(
            R.id.i_compiledate_footer), true)) {
            License license = TeamsListActivity.license;
            if (!license.isExtended()) {
                ManageActivity.showMessage(a, getString(R.string.BadChipWarning1),
                        true, true);
                return false;
            }
            return checkInput(cmd);
        }
        return false;
    }

    /** The checks of the chosen option's inputs, run once the licence allows programming. */
    boolean checkInput(ManageActivity.ChipCommands cmd) {
        // stationRadio is null until onCreateView has run.
        if (stationRadio == null) {
            // detached?
            Logger.log("stationManage::checkValid on detached? fragment");
            return false;
        }
        // Builds the command only to find out whether it is supported. This also sets chipSupported
        // as a side effect.
        try {
            createCommand(cmd);
        } catch (UnsupportedOperationException e) {
            showToast(getString(R.string.m_operation_unsupported), true);
            return false;
        }
        // An unparsable station number becomes -1 before the chip's hasSector check.
        if (stationRadio.isChecked() && !cmd.hasSector(stationNumberOr(-1))) {
            showToast(getString(R.string.m_sector_bad_num,
                    cmd.getCardSize()), true);
            return false;
        }
        // The time window is checked only for supported chips: both ends must be set, and the end
        // must not come before the start.
        if (dateRangeRadio.isChecked() && cmd.isSupported()) {
            int sinceTime = getTimeTag(true);
            int tillTime = getTimeTag(false);
            if (sinceTime < 0 || tillTime < 0) {
                showToast(getString(R.string.m_datetime_notset), true);
                return false;
            }
            if (tillTime < sinceTime) {
                showToast(getString(R.string.m_datetime_badrange), true);
                return false;
            }
        }
        if (pinRadioFirst.isChecked() || pinRadioSecond.isChecked()) {
            // The PIN must be exactly four characters.
            if (pinField.getText().toString().length() != 4) {
                showToast(getString(R.string.m_bad_pin), true);
                return false;
            }
        }
        if (pauseRadio.isChecked()) {
            // A negative or unparsable pause resets the field to "0" and still passes; only values
            // above 5999 are refused.
            int v = parseIntOr(pauseField, -1);
            if (v < 0)
                pauseField.setText("0");
            if (v > 5999) {
                showToast(getString(R.string.m_bad_pause_len, 5999), true);
                return false;
            }
        }
        return true;
    }

    private int stationNumberOr(int _default) {
        return parseIntOr(stationField, _default);
    }

    @Override
    public void saveState(SharedPreferences.Editor e) {
        // Each view is guarded separately because saveState can run with no views created.
        if (stationField != null)
            e.putString("STFM_StationNum", stationField.getText().toString());
        if (oldCheck != null)
            e.putBoolean("STFM_Old", oldCheck.isChecked());
        e.putInt("STFM_Pwd", readPassword());
        if (pinField != null)
            e.putString("STFM_Pin", pinField.getText().toString());
        if (pauseField != null)
            e.putInt("STFM_Pause", parseIntOr(pauseField, 0));
    }

    @Override
    public void setProgressVisible(boolean visible) {
        if (modeGroup == null)
            return;
        // The raw and default-checking options stay hidden whatever the visible flag is. The
        // sector controls and the time section become usable only when visible is true and their
        // own radio is checked.
        animateView(modeGroup.findViewById(R.id.m_default_checking), false);
        animateView(modeGroup.findViewById(R.id.m_raw_rb), false).setEnabled(false);
        animateView(modeGroup.findViewById(R.id.m_rb_all_sectors), visible).setEnabled(visible);
        animateView(modeGroup.findViewById(R.id.m_sector_rb), visible).setEnabled(visible);
        modeGroup.findViewById(R.id.m_sector_section).setEnabled(visible && sectorRadio.isChecked());
        modeGroup.findViewById(R.id.m_sectors).setEnabled(visible && sectorRadio.isChecked());
        animateView(modeGroup.findViewById(R.id.m_format), visible).setEnabled(visible);
        animateView(modeGroup.findViewById(R.id.m_datetime_section), visible && dateRangeRadio.isChecked());
        animateView(modeGroup.findViewById(R.id.m_memset), visible);
        modeGroup.findViewById(R.id.m_reset_rb).setEnabled(visible);
    }

    @Override
    public void showError(String txt, boolean fatal) {
        if (getActivity() == null || !isAdded())
            return;

        // Records a failure label through BasePermActivity.setLicenseName before the toast.
        BasePermActivity.setLicenseName("program failed");
        // The passed text is shown only when fatal; otherwise a generic failure message
        // appears as a short toast.
        showToast(fatal ? txt : getString(R.string.m_generic_op_failed), fatal);
    }

    @Override
    public void showStatus(String text) {}

    @Override
    public CommandProvider createCommand(ManageActivity.ChipCommands chipCmd) {
        if (stationRadio == null)
            return null; // on detached fragment

        // The packed password is passed to getSectorSelector before any option is chosen. The
        // options are then tested in a fixed order, and checkOnly keeps at most one of them
        // checked.
        chipSupported = chipCmd.isSupported();
        chipCmd.getSectorSelector(readPassword());
        if (stationRadio.isChecked())
            return chipCmd.commandLoadKey(stationNumberOr(31));
        if (sectorRadio.isChecked())
            return chipCmd.commandSelectSector(sectorCount());
        if (dateRangeRadio.isChecked()) {
            return chipCmd.commandForDateRange(
                    buildTime(true), buildTime(false));
        }
        if (resetRadio.isChecked()) {
            return chipCmd.commandReset();
        }
        if (pauseRadio.isChecked()) {
            return chipCmd.commandIncrement(parseIntOr(pauseField, 0));
        }
        if (pinRadioFirst.isChecked()) {
            return chipCmd.getSectorSelector(parseIntOr(pinField, 0)).commandReadValue();
        }
        if (pinRadioSecond.isChecked()) {
            return chipCmd.getSectorSelector(parseIntOr(pinField, 0)).commandPing();
        }
        // With no extra option checked, the radio group's selection picks the command, and an
        // unmatched id returns null.
        switch (modeGroup.getCheckedRadioButtonId()) {
        case R.id.m_raw_rb:
            return chipCmd.commandAuthenticate();
        case R.id.m_tmp_rb:
            return chipCmd.commandReadTrailer();
        case R.id.m_default:
            return chipCmd.commandDefault();
        case R.id.m_rb_all_sectors:
            return chipCmd.commandReadAll();
        case R.id.m_rb_sector:
            return chipCmd.commandReadSector();
        case R.id.m_format_init:
            return chipCmd.commandInit();
        case R.id.m_rb_key_D:
            return chipCmd.commandReadAllKeys();
        case R.id.m_format:
            return chipCmd.commandFormat();
        default:
            return null;
        }
    }

    private void showDump(ReadDumpCommand dump) {
        // Times are adjusted with the old-records flag and the chosen window before any record is
        // formatted.
        boolean oldRecords = oldCheck != null && oldCheck.isChecked();
        dump.normalizeTimes(oldRecords, getTimeTag(true), getTimeTag(false));
        View vf = getView();
        View show_records = vf.findViewById(R.id.m_show_text);
        animateView(show_records, true);

        ((TextView) vf.findViewById(R.id.m_second_result))
                .setText(getString(R.string.m_wiped_no_data, dump.getStation()));

        String dataString;
        int records = dump.getRecordCount();
        // The capacity is only a starting size, and the builder grows as records are appended.
        StringBuilder sb = new StringBuilder(3 + records);
        if (records > 0) {
            sb.append(getResources().getQuantityString(R.plurals.m_statistics_text,
                    records, records));
            sb.append(getString(R.string.m_records_heading));
            for (int i = 0; i < records; i++) {
                // A record gets a name only when findTeamLabel resolves one without ambiguity;
                // otherwise the number-only format is used.
                String teamName = findTeamLabel(dump.getTeam(i), oldRecords);
                String minutes = dump.getMinuteText(i);
                if (!"".equals(minutes))
                    minutes = getString(R.string.m_minutes_left, minutes);

                if (teamName != null) {
                    sb.append(getString(R.string.m_record_named,
                            i + 1, dump.formatTime(i),
                            dump.getTeam(i), teamName, minutes));
                } else {
                    sb.append(getString(R.string.m_record_noname,
                            i + 1, dump.formatTime(i),
                            dump.getTeam(i), minutes));
                }
            }
            if (dump.isTruncated())
                sb.append(getString(R.string.m_records_truncated));

            dataString = sb.toString();
        } else {
            dataString = getString(R.string.m_card_has_nothing);
        }
        ((TextView) vf.findViewById(R.id.m_records)).setText(dataString);

        NestedScrollView sv = vf.findViewById(R.id.m_wiping_scrollview);
        // The scroll offset grows by 10 px per record, so 5 records scroll to 90.
        sv.smoothScrollTo(0, records * 10 + 30 + 10);
    }

    @Override
    public void showResult(String text, CommandProvider resultCmd) {
        if (getActivity() == null)
            return;

        BasePermActivity.setLicenseName("program ok");
        // In station mode, a finished write starts a countdown naming the station. With
        // incrementing on, the number then steps up, so "12" becomes "13", and unparsable text is
        // left alone.
        if (stationRadio.isChecked()) {
            BasePermActivity.setLicenseName("program station");
            if (resultCmd.isFinished()) {
                startCountdown(getString(R.string.m_station_write_ok,
                        stationField.getText().toString()), resultCmd.getFinishTime());
            }
            if (incrementCheck.isChecked())
                try {
                    int value = Integer.parseInt(stationField.getText().toString());
                    stationField.setText(Integer.toString(value + 1));
                } catch (NumberFormatException ignored) {
                }

            // With chipSupported set, the station case stops here and the dump and mode reset below
            // are skipped.
            if (chipSupported)
                return;
        }

        // Only a dump result shows its records; any other result hides the records area.
        if (resultCmd instanceof ReadDumpCommand) {
            showDump(((ReadDumpCommand) resultCmd));
        } else {
            animateView(getView().findViewById(R.id.m_show_text), false);
        }

        int selectedButtonId = modeGroup.getCheckedRadioButtonId();
        // A date-range command with chipSupported set selects reset next. Otherwise the group is
        // cleared, except for the station, raw, format and PIN options, which stay selected for
        // repeated use.
        if (dateRangeRadio.isChecked() && chipSupported)
            resetRadio.setChecked(true);
        else if (!stationRadio.isChecked() && selectedButtonId != R.id.m_raw_rb
                && selectedButtonId != R.id.m_format
                && !pinRadioFirst.isChecked() && !pinRadioSecond.isChecked()) {
            modeGroup.clearCheck();
        }

        // With chipSupported unset the countdown runs with no caption.
        if (resultCmd.isFinished()) {
            startCountdown(chipSupported ? getString(
                    selectedButtonId == R.id.m_tmp_rb ?
                            R.string.m_operation_allcard_done : R.string.m_operation_success)
                    : "", resultCmd.getFinishTime());
            BasePermActivity.setLicenseName("program station");
        } else {
            // A command that is not finished shows the not-supported message instead of a
            // countdown.
            BasePermActivity.showMessage(getActivity(), getString(R.string.not_supported),
                    Toast.LENGTH_LONG);
        }
    }

    /**
     * With pinConsidered, teams match on the number modulo 200, so 205 and 5 match. More than one
     * matching team, or more than one matching reading session, means no label. A single session's
     * label is used when no team matches or when the label equals the team's full name. Otherwise
     * the team's full name is returned, or null when no team matches.
     */
    private String findTeamLabel(int forTeamNum, boolean pinConsidered) {
        Team[] teams;
        if (pinConsidered) {
            teams = Team.findMatching(((a, b) -> {
                if (a == null && b == null)
                    return true;
                if (a != null && b != null)
                    return a.number % 200 == b.number % 200;
                return false;
            }), new Team(forTeamNum));
        } else {
            teams = Team.findByNumber(forTeamNum);
        }
        if (teams.length > 1)
            return null;

        ReadingSession session = null;
        for (ReadingSession r : RecordList.records) {
            if (r.chipState.getNumber() != forTeamNum
                    && (!pinConsidered
                        || r.chipState.getNumber() != forTeamNum % 200))
                continue;

            if (session != null)
                return null;
            else
                session = r;
        }

        if (session != null &&
                (teams.length == 0 ||
                    session.getLabel()
                            .equals(teams[0].getFullName())))
            return session.getLabel();

        return teams.length > 0 ?
                teams[0].getFullName() : null;
    }

    @Override
    public void onTimeSet(boolean isSince, int hour, int minute) {
        if (sinceButton == null)
            return;
        // An end time gets 59 extra seconds so the whole minute is covered; picking 10:59 stores
        // 39599, which is 10:59:59.
        int time = hour * 3600 + minute * 60;
        if (!isSince)
            time += 59;
        Button toSet = isSince ? sinceButton : tillButton;
        setTimeButton(toSet, time);
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        // Date picks are not used here and are forwarded to DialogDispatch.
        DialogDispatch.dispatchDate(this, year, month, day);
    }
}
