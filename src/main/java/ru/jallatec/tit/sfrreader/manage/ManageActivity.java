/*
 * Hosts management tabs in a ViewPager and sends each NFC tag found while in the foreground to the
 * visible tab. processTag wraps the tag as ChipCommands through ChipFactory, asks the current
 * ManageTab whether it can process it, and gets a CommandProvider from it. That provider runs in a
 * TagReadTask, which reports back through onProgress and onResult. Those look up the current tab
 * again to show status, result or error. Tabs 0 and 1 restore their state from the activity's
 * private preferences on a fresh onCreate and save it in onStop. The activity also exports the
 * recent chip log as a shared CSV file, subject to licence checks.
 */
package ru.jallatec.tit.sfrreader.manage;

import app.sfr.chip.NfcvTestCommand;
import app.sfr.chip.AddRecordsCommand;
import app.sfr.chip.CreateChipCommand;
import app.sfr.chip.ReadRecordsCommand;
import app.sfr.chip.ReadDumpCommand;
import app.chip.LogEntry;

import util.ChipFactory;
import app.log.Logger;

import app.course.ScanDatabase;

import app.nfc.CommandProvider;
import app.nfc.HexUtil;
import app.nfc.TagReadTask;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;

import ru.jallatec.tit.sfrreader.BasePermActivity;
import ru.jallatec.tit.sfrreader.License;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.TeamsListActivity;

/**
 * Activity that processes scanned NFC tags on the currently shown management tab.
 */
public class ManageActivity extends BasePermActivity implements TagReadTask.ReadCallback {
	private ViewPager mViewPager;
	private SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Set in onCreate. onResume enables foreground dispatch with nfcPendingIntent and onPause
	 * disables it.
	 */
	NfcAdapter nfcAdapter;
	PendingIntent nfcPendingIntent;


	/**
	 * The task in flight. onResult clears it, and onStop cancels it unless the activity is only
	 * changing configuration.
	 */
	private TagReadTask readTask = null;
	static void showMessage(FragmentActivity activity, String msg, boolean is_error, boolean can_snackbar) {
		if (activity != null) {
			// The appBar view anchors the message shown by TeamsListActivity.
			TeamsListActivity.showLicenseSnackbar(activity, activity.findViewById(R.id.appBar), msg, is_error, can_snackbar);
		}
	}

	private void processTag(Tag tag) {
		ChipCommands chip = ChipFactory.fromTag(tag);
		ManageTab fragment = getCurrentFragment();
		// A null chip means ChipFactory could not wrap this tag.
		if ((fragment == null) || (chip == null)) {
			Toast.makeText(this, "not ready to process", Toast.LENGTH_LONG).show();
			return; // пока не отображено окно управления чипом
		}
		// Progress shows only for supported chips, before canProcess is asked. If the tab refuses
		// the chip, only the sound plays and no command runs.
		fragment.setProgressVisible(chip.isSupported());
		if (!fragment.canProcess(chip)) {
			playLoadedSound();
			return;
		}
		runCommand(fragment, chip, tag);
	}

	/** Runs the tab's command on the tag, once the tab's checks have passed. */
	void runCommand(ManageTab fragment, ChipCommands chip, Tag tag) {
		CommandProvider acp = fragment.createCommand(chip);
		if (acp == null) {
			// A tab that returns no command gets an error with sound instead of a task.
			showErrorWithSound(2131886400, true);
		} else {
			readTask = new TagReadTask(this, acp);
			// THREAD_POOL_EXECUTOR runs the task in parallel rather than on AsyncTask's default
			// serial executor.
			readTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag);
		}
	}

	/**
	 * Each page fragment implements this. getCurrentFragment, onCreate and onStop cast the
	 * adapter's fragments to it.
	 */
	public interface ManageTab {
		void saveState(SharedPreferences.Editor editor);
		void restoreState(SharedPreferences prefs);
		boolean canProcess(ChipCommands chip);
		CommandProvider createCommand(ChipCommands chip);
		void showResult(String message, CommandProvider acp);
		void showError(String message, boolean fatal);
		void showStatus(String message);
		void setProgressVisible(boolean visible);
	}

	/**
	 * Returns null when the tab is not a ManageTab or is still reported by isDetached after one retry. The
	 * sleep blocks the calling thread for 300 ms.
	 */
	private ManageTab getCurrentFragment() {
		int pos = mViewPager.getCurrentItem();
		try {
			// getItem returns the cached fragment, or creates one if the slot is empty. A newly
			// created fragment is not detached.
			Fragment fragment = mSectionsPagerAdapter.getItem(pos);
			if (fragment.isDetached()) {
				Logger.log("detached");
				// повторная попытка после паузы
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {}
				fragment = mSectionsPagerAdapter.getItem(pos);
				if (fragment.isDetached()) {
					Logger.log("still detached");
					return null;
				}
			}
			return (ManageTab) fragment;
		} catch (ClassCastException e) {
			return null;
		}
	}
	/**
	 * Adapter that returns a fragment for each of the tabs.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Cached per position. Index 3 or more throws before the switch. instantiateItem overwrites an entry
		 * with whatever super.instantiateItem returns.
		 */
		Fragment[] fragments = new Fragment[3];
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The activity calls getItem directly too. The cache makes those calls return the same
			// instance the pager uses.
			if (fragments[position] == null) {
				switch (position) {
					case 0:
						fragments[position] = new ChipManageFragment();
						break;
					case 1:
						fragments[position] = new ManageStationFragment();
						break;
					case 2:
						fragments[position] = new ModeManageFragment();
						break;
					default:
						break;
				}
			}
			return fragments[position];
		}

		@Override
		public int getCount() {
			// The third tab exists only under a debug licence, while the array always has three
			// slots.
			return TeamsListActivity.license.isDebug() ? 3 : 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(2131886484);
				case 1:
					return getString(2131886486);
				case 2:
					return getString(2131886485);
			}
			// Fallback title for any position outside 0 to 2.
			return "SECTION 3";
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object result = super.instantiateItem(container, position);
			// After recreation the FragmentManager may return a restored fragment without calling
			// getItem. Storing it keeps the cache pointing at the fragment actually shown.
			fragments[position] = (Fragment) result;
			return result;
		}
	}

	public boolean hasRecentChips() {
		// The window is 60*60*72 = 259200 seconds, which is 72 hours. A null result counts as no
		// chips.
		LogEntry[] logs = ScanDatabase.getInstance().getLogs(60*60*72, 1);
		return logs != null && logs.length > 0;
	}

	public void exportChipLog() {
		// The blocked check comes first. An expired or trial licence then shows a message instead
		// of sharing.
		if (TeamsListActivity.checkBlocked(this, findViewById(R.id.appBar))) {
			playLoadedSound();
		} else {
			License license = TeamsListActivity.license;
			if (license.isExpired() || license.isTrial()) {
				showMessage(this, getString(2131886406), false, true);
				playLoadedSound();
			} else {
				shareChipLog();
			}
		}
	}

	/** Writes and shares the last 72 hours of the write log; called once the licence allows it. */
	void shareChipLog() {
		LogEntry[] logs = ScanDatabase.getInstance().getLogs(60*60*72, -1);
		// The capacity guess allows 25 characters per entry plus 60 for the header.
		StringBuilder txt = new StringBuilder(logs.length * 25 + 60);
		txt.append(getString(2131886273));
		if (logs.length == 0) {
			txt.append(getString(2131886407));
		}
		GregorianCalendar gc = new GregorianCalendar();
		for (LogEntry r: logs) {
			// Entry times are in seconds, so they are multiplied by 1000 for milliseconds. The
			// Calendar is passed as a format argument, and the resource's pattern decides how it
			// prints.
			gc.setTimeInMillis(r.time * 1000L);
			txt.append(getString(2131886274, gc, r.count));
		}
		final String text = txt.toString();
		File attachment = writeTempFile("chip_log.csv", text);
		// Sharing goes ahead only if the temp file was written, exists and can be read.
		if ((attachment == null) || (!attachment.exists()) || (!attachment.canRead())) {
			Toast.makeText(this, "Attachment Error", Toast.LENGTH_LONG).show();
		} else {
			Logger.info("журнал чипов: %d записей", logs.length);
			Logger.setEnabled(false, this);
			this.shareFile(text, attachment, getString(2131886275), getString(2131886480));
		}
	}

	@Override //ReadCallback
	public void onResult(boolean success, String what, String info, CommandProvider acp) {
		// The tab is looked up again because the user may have switched pages while the task ran.
		ManageTab fragment = getCurrentFragment();
		readTask = null;
		if (fragment == null) {
			Toast.makeText(this, "nowhere to show res", Toast.LENGTH_LONG).show();
			playLoadedSound();
		} else {
			if (success) {
				fragment.showResult(what, acp);
			} else {
				// Any error containing "cannot authenticate" is replaced by a resource message and
				// marked fatal. Other errors show as they are, marked non-fatal.
				boolean no_auth = what.contains("cannot authenticate");
				fragment.showError(no_auth ? getString(2131886321) : what, no_auth);
				Logger.log(what);
				playLoadedSound();
			}
		}
		// Logging here is limited to the station tab with the showPins feature, skipping the
		// listed command types. A getCommands error is ignored, and verbose logging is always
		// turned off afterwards.
		if (TeamsListActivity.license.hasFeature("showPins")
				&& (fragment instanceof ManageStationFragment)
				&& (acp != null)
				&& !(acp instanceof AddRecordsCommand)
				&& !(acp instanceof CreateChipCommand)
				&& !(acp instanceof ReadRecordsCommand)
				&& !(acp instanceof ReadDumpCommand)
				&& !(acp instanceof NfcvTestCommand)) {
			// With exactly one command, the hex of its expected bytes is logged. Otherwise only
			// the command count is logged.
			HexUtil.ResponseMatcher[] matchers = null;
			try {
				matchers = acp.getCommands(null);
			} catch (IOException ignore) {}
			if (matchers != null) {
				if (matchers.length == 1) {
					Logger.warn("%s for write command: %s commands", success ? "Success!" : "Error!",
							HexUtil.toHex(matchers[0].expected));
				} else {
					Logger.warn("%s for unusual write command: %d commands", success ? "Success!" : "Error!",
							matchers.length);
				}
			}
			Logger.setVerbose(false);
		}
		// The detailed log runs only when a tab exists. Failures are always logged except the
		// exact text "analyze chip: Transceive failed", and successes only under a debug licence.
		if ((fragment != null) && (!success || TeamsListActivity.license.isDebug()) && (!"analyze chip: Transceive failed".equals(what))) {
			if (success) {
				Logger.info(info);
			} else {
				Logger.warn(what + ",\n" + info);
			}
		}
	}

	@Override //ReadCallback
	public void onProgress(int receivedRecords, int totalRecords) {
		// show message about progress
		ManageTab fragment = getCurrentFragment();
		if (fragment != null) {
			// Arguments are passed as total first, then received.
			fragment.showStatus(getString(2131886543, totalRecords, receivedRecords));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131492897);
		// чтоб сдвигались все табы целиком
		((ViewPager.LayoutParams)findViewById(R.id.layout).getLayoutParams()).isDecor = true;

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The licence must be loaded before the adapter is set, because getCount reads it.
		TeamsListActivity.loadLicense(this);

		// Adapter that returns a fragment for each tab of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// State is restored only on a fresh start, and only for tabs 0 and 1. The casts throw if
		// those fragments are not ManageTab.
		if (savedInstanceState == null) {
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			((ManageTab)mSectionsPagerAdapter.getItem(0)).restoreState(prefs);
			((ManageTab)mSectionsPagerAdapter.getItem(1)).restoreState(prefs);
		}

		NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
		nfcAdapter = manager.getDefaultAdapter();

		Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// From Android 12 (API 31) a PendingIntent must declare mutability. It is mutable so the
		// system can add the tag extras to it.
		nfcPendingIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
				PendingIntent.FLAG_MUTABLE : 0);

		// When the activity is launched by a tag, that first tag is handled from the launching
		// intent.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(this.getIntent().getAction())) {
			processTag(getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// FLAG_ACTIVITY_SINGLE_TOP on the dispatch intent sends later tags here instead of
		// starting a new instance.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
			processTag(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// This menu item is consumed with no action.
			case 2131296348:
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Foreground dispatch is disabled before super.onPause, while the activity is still
		// resumed.
		TeamsListActivity.disableNfcDispatch(this, nfcAdapter);

		super.onPause();

	}


	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle e) {
		super.onRestoreInstanceState(savedInstanceState, e);
	}

	@Override
	public void onResume() {
		super.onResume();
		TeamsListActivity.enableNfcDispatch(this, nfcAdapter, nfcPendingIntent);
	}

	@Override
	public void onStop() {
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		((ManageTab)mSectionsPagerAdapter.getItem(0)).saveState(editor);
		((ManageTab)mSectionsPagerAdapter.getItem(1)).saveState(editor);
		// apply writes the preferences asynchronously.
		editor.apply();
		if ((readTask != null) && !isChangingConfigurations()) {
			// cancel(false) does not interrupt the running thread. During a configuration change
			// the task is left running so its result can still arrive.
			readTask.cancel(false);
		}
		super.onStop();
	}

	/**
	 * ChipFactory produces this per tag. Tabs build their CommandProvider from it, and processTag
	 * uses isSupported to decide whether to show progress.
	 */
	public interface ChipCommands {
		CommandProvider commandReadAll();
		CommandProvider commandReadBlock(int block);
		CommandProvider commandWriteBlock(int block);
		CommandProvider commandReadSector();
		CommandProvider commandAuthenticate();
		CommandProvider commandLoadKey(int sector);
		int getSectorCount();
		CommandProvider commandReadTrailer();
		CommandProvider commandReadValue();
		int getCardSize();
		boolean hasSector(int sector); // то, какие сектора есть в зависимоти от varianta чипа, обрабатывается этим классом
		ChipCommands getSectorSelector(int sectorNumber);
		CommandProvider commandReadAllKeys();
		CommandProvider commandDefault();
		CommandProvider commandIncrement(int blockNum);
		CommandProvider commandDecrement(int blockNum);
		CommandProvider commandFormat();
		boolean isSupported();
		CommandProvider commandPing();
		CommandProvider commandSelectSector(int sector);
		CommandProvider commandReset();
		CommandProvider commandInit();
		CommandProvider commandForDateRange(GregorianCalendar dateFrom, GregorianCalendar dateTo);
	}
}
