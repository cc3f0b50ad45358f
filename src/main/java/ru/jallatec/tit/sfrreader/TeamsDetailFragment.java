/*
 * Shows one team's reading result, or a help panel when no team is given. onCreate reads the
 * arguments from newInstance or newHelpInstance and looks the team up by id. onCreateView then
 * either inflates the help text, or sets the title, wires the dates switch and calls bindViews.
 * bindViews fills the summary, result, course and warning lines, saves note edits back to the
 * team, and installs a new PunchAdapter whose rows the nested view holder draws. Toggling the
 * switch calls bindViews again.
 */
package ru.jallatec.tit.sfrreader;

import app.course.Course2;
import app.course.PunchResult;
import app.course.Result;
import app.course.ReadingSession;
import app.course.RecordList;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.Calendar;

import ru.jallatec.tit.sfrreader.course.ChoiceLabelFormatter;
import ru.jallatec.tit.sfrreader.course.CourseListActivity;

/**
 * Team detail fragment.
 */
public class TeamsDetailFragment extends Fragment {
	private ReadingSession team;
	private boolean sortAsRogain;
	private boolean showHelp;
	private boolean showAdv;
	private boolean nothingFound;

	/**
	 * Does nothing once the fragment is detached, because the inflater comes from the host
	 * activity.
	 */
	private void addHelpView(FragmentActivity activity, ViewGroup rootView) {
		if (activity != null && isAdded()) {
			//noinspection ConstantConditions
			LayoutInflater li = activity.getLayoutInflater();
			// Inflating with a root attaches the help layout to rootView and returns rootView,
			// which updateEmptyViews then fills.
			TeamsListActivity.updateEmptyViews(
					li.inflate(R.layout.empty_text, rootView),
					showAdv, nothingFound
			);
		}
	}

	public static TeamsDetailFragment newInstance(long id, boolean sortAsRogain) {
		Bundle arguments = new Bundle();
		arguments.putLong("item_id", id);
		arguments.putBoolean("sortAsRogain", sortAsRogain);
		TeamsDetailFragment fragment = new TeamsDetailFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Sets no item_id, so onCreate leaves team null and onCreateView shows the help view.
	 */
	public static TeamsDetailFragment newHelpInstance(boolean showAdv, boolean nothingFound) {
		Bundle arguments = new Bundle();
		arguments.putBoolean("showHelp", true);
		arguments.putBoolean("showAdv", showAdv);
		arguments.putBoolean("nothingFound", nothingFound);
		TeamsDetailFragment fragment = new TeamsDetailFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Event handler for show dates switch.
	 *
	 * @param rootView view container.
	 * @param button   button state.
	 * @param isOn     the current state.
	 */
	private void onSwitchChanged(View rootView, CompoundButton button, boolean isOn) {
		// Rebuilds every line and a new adapter; isOn chooses whether punches show dates.
		bindViews(rootView, isOn);
	}

	/**
	 * Update contents of title view.
	 */
	private void updateTitle() {
		// Called from both onCreate and onCreateView; the title is set only when the host layout
		// has the collapsing toolbar and a team was found.
		Activity activity = getActivity();
		CollapsingToolbarLayout appBarLayout = activity.findViewById(R.id.toolbar_layout);
		if (appBarLayout != null && team != null) {
			ReportFormatter formatter = new ReportFormatter(activity, team);
			appBarLayout.setTitle(formatter.getHeaderTitle());
		}
	}

	/**
	 * A hidden view keeps its old text, because text is set only when visible.
	 */
	private void setTextIfVisible(View rootView, int id, String text, boolean visible) {
		TextView tv = rootView.findViewById(id);
		tv.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) tv.setText(text);
	}

	/**
	 * Bind team info.
	 *
	 * @param rootView  View container.
	 * @param showDates Show dates
	 */
	private void bindViews(View rootView, boolean showDates) {
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		ReportFormatter formatter = new ReportFormatter(activity, team);
		Course2 course = team.findCourse();
		boolean rogaine = Course2.isRogaine(course, sortAsRogain);
		String summaryHeader = formatter.getStatsLine(rogaine);
		String timeSummary = formatter.getTimeSummary(rogaine);
		String courseSummary;
		boolean timeVisible = !"".equals(timeSummary);
		boolean courseVisible = course != null;
		boolean showWarning = courseVisible && CourseListActivity.isTooLong(course);
		Result report = null;
		int warnings = 0;
		if (courseVisible) {
			report = team.getReport();
			// Warnings are counted only when the result is not OK; an OK result or a null warning
			// list counts zero. For example, a status that is not OK with three warnings gives 3,
			// and the warnings line is shown.
			warnings = team.getResult() == Result.Status.OK || report.warnings == null ? 0 : report.warnings.size();
		}
		// The too-long notice goes on a second line under the course title; an empty string is
		// passed when the course is within the limit.
		String title = ReportFormatter.joinNonEmpty(formatter.getTitleOrDefault(course), "\n",
				showWarning ? getString(R.string.too_long, CourseListActivity.maxCourseLength()) : "");

		setTextIfVisible(rootView, R.id.title, summaryHeader + " @ " + title, true);
		EditText note = rootView.findViewById(R.id.note);
		String r = team.getNote();
		note.setText(TextUtils.isEmpty(r) ? "" : r);
		// Each edit stores the trimmed text on the team at once, so there is no separate save
		// step.
		note.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s != null ? s.toString().trim() : "";
				team.setNote(text);
			}
		});

		setTextIfVisible(rootView, R.id.summary, timeSummary, timeVisible);

		courseSummary = formatter.getCourseSummary(warnings);
		// The comma joins the result text to the course summary and is left out when that summary
		// is empty.
		setTextIfVisible(rootView, R.id.result, formatter.getResultText() + (courseSummary.length() > 0 ? ", " : ""), courseVisible);
		setTextIfVisible(rootView, R.id.course, courseSummary, courseVisible);
		// Shown only when a course exists and at least one warning was counted.
		setTextIfVisible(rootView, R.id.warnings, ChoiceLabelFormatter.joinNumbers(getActivity(), report != null ? report.warnings : null, -1), courseVisible && warnings > 0);

		RecyclerView recyclerView = rootView.findViewById(R.id.punches);
		// A new adapter is built on every bind, so a change of the dates switch takes effect by
		// replacing the whole list.
		recyclerView.setAdapter(new PunchAdapter(team, showDates));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		sortAsRogain = arguments.getBoolean("sortAsRogain", false);
		showHelp = arguments.getBoolean("showHelp", false);
		showAdv = arguments.getBoolean("showAdv", false);
		nothingFound = arguments.getBoolean("nothingFound", false);
		// Only a team instance carries item_id, so a help instance keeps team null here and
		// onCreateView shows the help panel.
		if (arguments.containsKey("item_id")) {
			team = RecordList.findById(arguments.getLong("item_id"));
			updateTitle();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.block_detail_content, container, false);
		FragmentActivity activity = getActivity();

		if (team == null) {
			if (showHelp)
				addHelpView(activity, rootView.findViewById(R.id.empty_layout));
			return rootView;
		}
		updateTitle();
		SwitchMaterial showDates = rootView.findViewById(R.id.showDates);
		// The dates switch is visible only with a valid license, but the list starts with dates on
		// either way.
		showDates.setVisibility(TeamsListActivity.license.isValid() ? View.VISIBLE : View.GONE);
		showDates.setOnCheckedChangeListener((button, isOn) -> onSwitchChanged(rootView, button, isOn));
		bindViews(rootView, true);
		return rootView;
	}

	/**
	 * Adapter over the team's punches. When there are none, it holds a single null entry that is
	 * drawn as the empty-points row.
	 */
	public class PunchAdapter extends RecyclerView.Adapter {
		final ReadingSession team;
		final RecordFormatter formatter;
		boolean showDates;
		PunchResult[] punches;

		PunchAdapter(ReadingSession team, boolean showDates) {
			this.team = team;
			PunchResult[] m = showDates ? team.getFilteredMarks() : team.getFilteredPoints();
			punches = m;
			// A one-slot array holding null keeps one row visible; the view holder shows the
			// null_points text for it.
			if (m == null || m.length == 0) punches = new PunchResult[1];
			formatter = new RecordFormatter(getContext());
			this.showDates = showDates;
		}

		/**
		 * Two nulls count as the same day, and one null as a different day. Otherwise the day
		 * differs when earlier is more than a day after current, or when the day of year differs.
		 * For example, 23:50 followed by 00:10 the next day differ in DAY_OF_YEAR.
		 */
		private boolean isDifferentDay(PunchResult current, PunchResult earlier) {
			return current == null && earlier == null ? false
					: current == null || earlier == null ? true
					: earlier.time.getTimeInMillis() - current.time.getTimeInMillis() > DateUtils.DAY_IN_MILLIS
					|| earlier.time.get(Calendar.DAY_OF_YEAR) != current.time.get(Calendar.DAY_OF_YEAR);
		}

		public void bindItem(PunchViewHolder holder, int position) {
			if (punches != null && position >= 0 && position < punches.length) {
				PunchResult p = punches[position];
				// With dates on, the first row always shows its date; later rows show it only when
				// the day differs from the row above.
				boolean differentDate = showDates && (position < 1 || isDifferentDay(p, punches[position - 1]));
				holder.bind(formatter, p, differentDate);
			}
		}

		@Override
		public PunchViewHolder onCreateViewHolder(ViewGroup view, int viewType) {
			View v = LayoutInflater.from(view.getContext())
					.inflate(R.layout.block_detail_punch_item, view, false);
			return new PunchViewHolder(v);
		}

		@Override
		public int getItemCount() {
			return punches != null ? punches.length : 0;
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			bindItem((PunchViewHolder) holder, position);
		}

		class PunchViewHolder extends RecyclerView.ViewHolder {
			TextView codeView;
			TextView timeView;
			TextView dateView;
			TextView infoView;

			void bind(RecordFormatter formatter, PunchResult punch, boolean differentDate) {
				// Called before the null check, so the null placeholder row is passed in too; an
				// empty result hides the info line.
				String status = formatter.describeStatus(punch);
				boolean outOfOrder = false;
				boolean duplicate = false;
				boolean extra = false;
				boolean notInCourse = false;
				if (punch != null) {
					codeView.setText(formatter.formatCode(punch));
					// %tT prints hours:minutes:seconds; the date line is the day of the month
					// followed by the abbreviated month.
					timeView.setText(String.format("%tT", punch.time));
					dateView.setText(String.format("%1$te %1$tb", punch.time));
					infoView.setText(status);
					PunchResult.PunchStatus s = punch.status;
					outOfOrder = s == PunchResult.PunchStatus.OutOfOrder;
					duplicate = s == PunchResult.PunchStatus.Duplicate;
					extra = s == PunchResult.PunchStatus.Extra;
					notInCourse = s == PunchResult.PunchStatus.NotInCourse;
				} else codeView.setText(R.string.null_points);
				timeView.setVisibility(punch != null ? View.VISIBLE : View.GONE);
				dateView.setVisibility(punch != null && differentDate ? View.VISIBLE : View.GONE);
				infoView.setVisibility(TextUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
				// Out-of-order, duplicate and extra punches get the warning oval, and punches not
				// in the course get the success oval. All others get the plain oval, including the
				// null row.
				int bkId = outOfOrder || duplicate || extra ? R.drawable.oval_shape_warning : notInCourse ? R.drawable.oval_shape_success : R.drawable.oval_shape;
				itemView.setBackgroundResource(bkId);
			}

			PunchViewHolder(View view) {
				super(view);
				codeView = view.findViewById(R.id.code);
				timeView = view.findViewById(R.id.time);
				dateView = view.findViewById(R.id.punchDate);
				infoView = view.findViewById(R.id.info);
			}
		}
	}
}
