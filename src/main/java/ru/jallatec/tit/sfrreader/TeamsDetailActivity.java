/*
 * Hosts the detail fragment for one team and lets the user share that team or go back to the list.
 * The team id and the sortAsRogain flag go from start into the intent, and showFragment and
 * shareTeam read them from there. NFC foreground dispatch is turned on in onResume with the
 * pending intent built in onCreate, and turned off in onPause. Any tag found while this screen is
 * open is forwarded up to the list screen.
 */
package ru.jallatec.tit.sfrreader;

import app.course.ReadingSession;
import app.course.RecordList;
import app.util.SwipeActivity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Team detail screen.
 */
public class TeamsDetailActivity extends SwipeActivity {

	/**
	 * Relaunches this same activity with SINGLE_TOP, so tag intents arrive through onNewIntent
	 * instead of starting a new instance.
	 */
	PendingIntent pendingIntent;
	/**
	 * Null on devices without NFC; it is passed unchanged to the list screen's enable and disable
	 * helpers.
	 */
	NfcAdapter nfcAdapter;

	private void applyPendingTransition() {
		// Exit animation: this screen slides out to the right while the one beneath stays in
		// place.
		overridePendingTransition(R.anim.activity_stay, R.anim.activity_right_out);
	}

	private void onFabClick(View v) {
		shareTeam();
	}

	private boolean navigateToList() {
		NavUtils.navigateUpTo(this,
				new Intent(this, TeamsListActivity.class));
		applyPendingTransition();
		return true;
	}

	/**
	 * sortAsRogain travels under the "sortAsRogain" extra, which showFragment and shareTeam
	 * read back.
	 */
	public static void start(Context context, long id, boolean sortAsRogain) {
		Intent intent = new Intent(context, TeamsDetailActivity.class)
				.putExtra("item_id", id)
				.putExtra("sortAsRogain", sortAsRogain);
		context.startActivity(intent);
	}

	/**
	 * add is used on first creation; replace is used after a restore, so the restored fragment is
	 * swapped out rather than stacked under a new one.
	 */
	private void showFragment(boolean add) {
		Intent i = this.getIntent();
		TeamsDetailFragment fragment = TeamsDetailFragment.newInstance(
				i.getLongExtra("item_id", -1),
				i.getBooleanExtra("sortAsRogain", false)
		);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (add) ft.add(R.id.block_detail_container, fragment);
		else ft.replace(R.id.block_detail_container, fragment);
		ft.commit();
	}

	/**
	 * Share selected team.
	 */
	private void shareTeam() {
		if (appState.preventRepeat("share split")) return;
		Intent i = getIntent();
		ReadingSession team = RecordList.findById(
				i.getLongExtra("item_id", -1)
		);
		// The team is looked up again by id; if no team is found, nothing is shared.
		if (team == null) return;
		// Sharing needs a valid license. Otherwise the blocked attempt goes to setLicenseName and
		// a sound plays instead.
		if (TeamsListActivity.verifyLicense(this, getSnackbarView(), getString(R.string.msg_license_share), false)) {
			ReportFormatter.share(this, team, i.getBooleanExtra("sortAsRogain", false));
		} else {
			setLicenseName("share split blocked");
			playLoadedSound();
		}
	}

	@Override
	protected View getSnackbarView() {
		return findViewById(R.id.block_container);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A gesture accepted by handleTouch returns to the list unless preventRepeat blocks it;
		// the event is then consumed and never reaches child views.
		if (handleTouch(ev) && !appState.preventRepeat("swipe back"))
			return navigateToList();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		applyPendingTransition();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_block_detail);
		setSupportActionBar(findViewById(R.id.toolbar));
		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(view -> onFabClick(view));
		Intent i = this.getIntent();
		long id = i.getLongExtra("item_id", -1);
		// The share button is hidden when no team id was passed, since -1 is the default.
		fab.setVisibility(id == -1 ? View.GONE : View.VISIBLE);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
		// On recreation the fragment is rebuilt in onRestoreInstanceState, so it is added here
		// only on first creation.
		if (savedInstanceState == null) {
			initAppState();
			showFragment(true);
		}
		// NFC
		int pendingIntentFlags = 0;
		// From Android 12 a PendingIntent must declare its mutability; this one is mutable so the
		// system can fill in the tag extras.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntentFlags |= PendingIntent.FLAG_MUTABLE;
		}
		pendingIntent = PendingIntent.getActivity(
				this, 0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				pendingIntentFlags
		);
		NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
		nfcAdapter = nfcManager.getDefaultAdapter();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Tags are not handled here: the list screen receives the action and the tag extra.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
			NavUtils.navigateUpTo(this, new Intent(this, TeamsListActivity.class)
					.setAction(intent.getAction())
					.putExtra(NfcAdapter.EXTRA_TAG, (Parcelable) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)));
		} else super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			return navigateToList();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		TeamsListActivity.disableNfcDispatch(this, nfcAdapter);
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) showFragment(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		TeamsListActivity.enableNfcDispatch(this, nfcAdapter, pendingIntent);
	}
}
