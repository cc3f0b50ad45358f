/*
 * Keeps one process-wide list of teams in the static teams field and moves it between the
 * database, Android Bundle state and imported files. importFile picks a Fetchable from the file
 * name or MIME type (SFR, sfrst, or text read as semicolon-separated lines), and loadWith runs it,
 * replaces the list and saves it to the database. JSON arrays of strings go through the same
 * buildTeam path as text lines. Lookups scan the list with a TeamMatcher against a prototype Team,
 * and sortTeams reorders it in place.
 */
package app.course;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

import ocad.io.CharsetDetector;
import ocad.io.Source;
import app.util.Fetchable;
import app.log.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.ReportFormatter;

public class Team implements Parcelable
{
	public interface TeamMatcher
	{
		boolean matches(Team item, Team prototype);
	}

	/**
	 * Set from the first field when it parses as a plain integer; teams built from a name alone
	 * keep 0.
	 */
	public int number;
    String name;
	String club;
	public boolean enabled;
	GregorianCalendar date;
	public byte[] data;
	/**
	 * Stays null until the constructor for stored rows or setDbId fills it; saveTeam reads null as
	 * a team not yet in the list.
	 */
	private Long dbId;
	public String note;

	/**
	 * Set by restoreState so saved state is applied at most once per process.
	 */
	private static boolean teamsLoaded = false;
	public static final ArrayList<Team> teams = new ArrayList<>();

	public static boolean hasTeams()
	{
		return teams != null && teams.size() > 0;
	}

	/**
	 * Nulls sort first and two negative numbers count as equal; otherwise the result is n1 - n2,
	 * so 3 against 7 gives -4.
	 */
	private static int compareByNumber(Team t1, Team t2)
	{
		if (t1 == null && t2 == null)
			return 0;

		if (t1 == null)
			return -1;

		if (t2 == null)
			return 1;

		int n1 = t1.number;
		int n2 = t2.number;

		if (n1 < 0 && n2 < 0)
			return 0;

		return n1 - n2;
	}

	/**
	 * Orders by club and name joined as in getFullName, ignoring case.
	 */
	private static int compareByName(Team t1, Team t2)
	{
		if (t1 == null)
			return -1;

		String s1 = t1.getFullName();
		String s2 = t2.getFullName();
		return s1.compareToIgnoreCase(s2);
	}

	/**
	 * Long.signum turns the long difference into -1, 0 or 1, so ids 5 and 12 give -1 without int
	 * overflow.
	 */
	private static int compareByDbId(Team t1, Team t2)
	{
		if (t1 == null && t2 == null)
			return 0;

		if (t1 == null)
			return -1;

		if (t2 == null)
			return 1;

		long id1 = t1.dbId;
		long id2 = t2.dbId;
		long diff = id1 - id2;
		return Long.signum(diff);
	}

    /**
     * Shared by findByNumber and findByData, which pass their prototype as the second argument.
     */
    private static final TeamMatcher idMatcher = (Team t1, Team t2) -> matchesId(t1, t2);
    private static final TeamMatcher dataMatcher = (Team t1, Team t2) -> matchesData(t1, t2);

	private static boolean matchesId(Team t1, Team t2)
	{
		if (t1 == null && t2 == null)
			return true;

		if (t1 == null || t2 == null)
			return false;

		return t1.number == t2.number;
	}

	/**
	 * Compares byte by byte; two teams that both lack data count as a match.
	 */
	private static boolean matchesData(Team t1, Team t2)
	{
		if (t1 == null && t2 == null)
			return true;

		if (t1 == null || t2 == null)
			return false;

		if (t1.data == null && t2.data == null)
			return true;

		if (t1.data == null || t2.data == null)
			return false;

		if (t1.data.length != t2.data.length)
			return false;

		for (int i = 0; i < t1.data.length; ++i)
			if (t1.data[i] != t2.data[i])
				return false;

		return true;
	}

	/**
	 * The list is cleared only after the database is found, so a missing database leaves the
	 * current teams in place.
	 */
	public static void loadFromDb()
	{
		ScanDatabase db = ScanDatabase.getInstance();
		if (db == null)
		{
			Logger.report(new Exception("null db"), "Team::load");
			return;
		}

		clearTeams();
		List<Team> list = db.getTeams();
		teams.addAll(list);
	}

	/**
	 * Puts the club and name together with a space, then the note after a comma, both through
	 * joinNonEmpty.
	 */
	public static String combine(String club, String name, String note)
	{
		String text = ReportFormatter.joinNonEmpty(club, " ", name);
		text = ReportFormatter.joinNonEmpty(text, ", ", note);
		return text;
	}

	/**
	 * Names longer than 255 characters are cut to their first 255.
	 */
	public void setName(String name)
	{
		if (name != null && name.length() > 255)
			name = name.substring(0, 255);
		this.name = name;
	}

	/**
	 * Skips the byte order mark found by the charset detector, then turns each non-blank,
	 * non-comment line into a Team. Returns null on an IO error, which loadWith treats as a failed
	 * load.
	 */
	private static ArrayList parseCsv(Source source)
	{
		BufferedReader reader = null;
		ArrayList list = new ArrayList(20);
		try
		{
			CharsetDetector.CharsetResult cd = CharsetDetector.detect(source);

			InputStream stream = source.openStream();
			stream.skip(cd.bomLength);

			reader = new BufferedReader(new InputStreamReader(stream, cd.charset));

			String line;
			while ((line = reader.readLine()) != null)
			{
				Team t = parseTeamLine(line);
				if (t != null)
					list.add(t);
			}
			reader.close();
			return list;
		}
		catch (IOException ex)
		{
			if (reader != null)
			{
				try { reader.close(); } catch (IOException ignored) {}
			}
			Logger.error(ex, "parse csv");
			return null;
		}
	}

	public static boolean removeTeam(Team team)
	{
		// The database row is deleted only when the team was actually in the list.
		if (teams == null || !teams.remove(team))
			return false;

		ScanDatabase db = ScanDatabase.getInstance();
		if (db != null)
			db.deleteTeam(team);

		return true;
	}

	public static void saveToDb()
	{
		ScanDatabase db = ScanDatabase.getInstance();
		if (db == null)
		{
			Logger.report(new Exception("null db"), "Team::save");
			return;
		}

		db.saveTeams(teams);
	}

	public static boolean saveTeam(Team team)
	{
		if (team == null)
			return false;

		ScanDatabase db = ScanDatabase.getInstance();
		if (db == null)
		{
			Logger.report(new Exception("null db"), "Team::save");
			return false;
		}

		// dbId is read before the save, so only a team that had none is appended; teams that had
		// an id are not added twice.
		boolean wasNew = team.getDbId() == null;
		db.saveTeam(team);

		if (wasNew)
			teams.add(team);

		return true;
	}

	public static void sortTeams(int order, boolean reverse)
	{
		Comparator comparator = comparatorFor(order);
		if (reverse)
			comparator = Collections.<Team>reverseOrder(comparator);

		Collections.sort(teams, comparator);
	}

	public void setDbId(long id)
	{
		dbId = id;
	}

	public Team(int number)
	{
		this.number = number;
	}
	
	public Team(int number, String name)
	{
		this.number = number;
		setName(name);
	}

	public Team(String name)
	{
		setName(name);
	}
	
	public Team(byte[] data)
	{
		this.data = data;
	}

    /**
     * Used for stored rows; assigns name directly, so the 255-character cap of setName does not
     * apply.
     */
    public Team(long itemId, String name, String club, boolean enabled, GregorianCalendar cal, int number, byte[] data, String note)
	{
		dbId = itemId;
        this.name = name;
        this.club = club;
		this.enabled = enabled;
		this.date = cal;
		this.number = number;
		this.data = data;
		this.note = note;
    }

	// Сохранение в Bundle
	public static void saveToBundle(Bundle outState)
	{
		// Above 1250 teams only a reload flag is stored instead of parcelling the whole list, and
		// restoreState then reads the teams back from the database.
		if (teams.size() > 1250)
		{
			outState.putBoolean("sfr_reader_teams_reload", true);
		}
		else
		{
			ArrayList<Parcelable> list = new ArrayList<Parcelable>(teams);
			outState.putParcelableArrayList("sfr_reader_teams", list);
		}
	}

	// Adds the part before "//" to the buffer; returns false once a comment was met
	private static boolean collectLine(ArrayList<String> buffer, String text)
	{
		if (text == null)
			return true;

		String line;
		int pos = text.indexOf("//");
		if (pos < 0)
			line = text;
		else
			line = text.substring(0, pos);

		line = line.trim();
		if (!TextUtils.isEmpty(line))
		{
			buffer.add(line);
		}

		// A null line counts as having no comment. For "12 // x" the buffer gets "12" and false
		// comes back, so parseJson stops reading that row.
		return pos < 0;
	}

	// Загрузка команд из JSON
	public static Fetchable jsonLoader(final Context context, final JSONArray array)
	{
		return new Fetchable()
		{
			@Override
			public String getName()
			{
				return "json";
			}

			@Override
			public ArrayList execute() throws CourseParseException
			{
				return parseJson(context, array);
			}
		};
	}

	public static void clearTeams()
	{
		teams.clear();
	}

	/**
	 * Passes each list item first and the sample second; the result is empty, not null, when
	 * nothing matches.
	 */
	public static Team[] findMatching(TeamMatcher matcher,  Team sample)
	{
		ArrayList<Team> found = new ArrayList<>(4);
		for (Team t : teams)
			if (matcher.matches(t, sample))
				found.add(t);

		return found.toArray(new Team[0]);
	}

	public static Team[] findByNumber(int number)
	{
		Team sample = new Team(number);
		return findMatching(idMatcher, sample);
	}

	public static Team[] findByData(byte[] data)
	{
		Team sample = new Team(data);
		return findMatching(dataMatcher, sample);
	}

	public static void importFile(Context context, Source file) throws CourseParseException
	{
		Fetchable loader =pickLoader(context, file);
		if (loader == null)
			throw new CourseParseException(context.getString(R.string.err_unknown_file_type_s, file.getName()));

		loadWith(context, loader, file);
	}

	/**
	 * Returns early when the state was already applied or neither key is present; otherwise either
	 * reloads from the database or adds the parcelled list.
	 */
	public static void restoreState(Bundle savedState)
	{
		if (savedState == null || teamsLoaded)
			return;

		if (!savedState.containsKey("sfr_reader_teams") && !savedState.containsKey("sfr_reader_teams_reload"))
			return;

		teams.clear();
		if (savedState.getBoolean("sfr_reader_teams_reload", false))
			loadFromDb();
		else
		{
			ArrayList saved = savedState.getParcelableArrayList("sfr_reader_teams");
			if (saved != null)
				teams.addAll(saved);
		}
		teamsLoaded = true;
	}

	/**
	 * Each element must itself be an array; other elements are skipped. Its strings up to the
	 * first "//" become the fields for buildTeam, so ["5","Red","late"] gives number 5, name Red
	 * and note late. A failing getString aborts with the row index.
	 */
	public static ArrayList parseJson(final Context context, JSONArray array) throws CourseParseException
	{
		ArrayList list = new ArrayList();
		String[] dummy = new String[0];

		ArrayList<String> text = new ArrayList<>(5);
		int rows = array.length();
		for (int ix = 0; ix < rows; ix++)
		{
			JSONArray item = array.optJSONArray(ix);
			if (item == null)
				continue;

			text.clear();

			int lines = item.length();
			for (int ixLine = 0; ixLine < lines; ixLine++)
			{
				String line;
				try
				{
					line = item.getString(ixLine);
				}
				catch (JSONException e)
				{
					String message = context.getString(R.string.err_parse_s, Integer.valueOf(ixLine));
					String details = item.toString();
					throw new CourseParseException(message, details, ix);
				}
				if (!collectLine(text, line))
					break;
			}
			if (text.size() > 0)
			{
				Team t = buildTeam(text.toArray(dummy), "");
				list.add(t);
			}
		}
		return list;
	}

	private static Team parseTeamLine(String str)
	{
		// Blank lines and lines starting with "//" yield no team.
		if (str == null || "".equals(str.trim()))
			return null;

		str = str.trim();
		if (str.startsWith("//"))
			return null;

		String patternSplitter = "\\s*;\\s*";
		String[] parts = str.split(patternSplitter);
		// Splitting a line of only semicolons such as ";;" leaves no parts, so the whole line
		// becomes the name.
		if (parts.length == 0)
			return new Team(str);

		return buildTeam(parts, str);
	}

	/**
	 * Single field: name only. Otherwise "12;Red;late" gives number 12, name Red, note late;
	 * "Red;late" gives name Red, note late; ";Red" skips the empty first field. Fields after the
	 * note are ignored.
	 */
	private static Team buildTeam(String[] parts, String str)
	{
		Team t;
		if (parts.length == 1)
			t = new Team(parts[0].trim());
		else
		{
			String csNumber = parts[0].trim();

			boolean isNumber = false;
			int n = -1;
			try
			{
				n = Integer.parseInt(csNumber);
				// The round trip rejects forms like "007" or "+7", which parse but are then kept
				// as a name instead.
				isNumber = String.valueOf(n).equals(csNumber);
			}
			catch (NumberFormatException ex)
			{
				isNumber = false;
			}

			int ixName = isNumber ? 1 : 0;
			if (!isNumber && "".equals(csNumber))
				ixName = 1;

			if (isNumber)
				t = new Team(n, parts[1].trim());
			else
				t = new Team(parts[ixName].trim());

			if (ixName < parts.length - 1)
			{
				String csExtra = parts[ixName + 1];
				if (csExtra != null && !"".equals(csExtra.trim()))
					t.note = parts[ixName + 1].trim();
			}
		}
		return t;
	}

	// Загрузка команд через wrapper
	public static void loadWith(Context context, Fetchable wrapper, Source file) throws CourseParseException
	{
		ArrayList list = null;
		try
		{
			list = (ArrayList) wrapper.execute();
		}
		catch (CourseParseException ex)
		{
			Logger.report(ex, "%s at line %d of %s (%d)Kb\n%s", wrapper.getName(), ex.position, file.getName(), (file.getLength() == null ? 0L : file.getLength() + 512L)/1024L, ex.line);
		}

		if (list == null || list.size() <= 0)
			throw new CourseParseException(context.getString(R.string.err_load_teams));

		Logger.info("loaded teams: %d from %s", list.size(), wrapper.getName());
		Logger.update(false, context);

		// The old list is dropped only after a non-empty result, and the new one is written back
		// to the database.
		clearTeams();
		teams.addAll(list);

		Team.saveToDb();
	}

	public static Team findById(long id)
	{
		// Linear scan comparing against the unboxed database id.
		for (Team team : teams)
			if (id == team.getDbId())
				return team;

		return null;
	}

	private static Comparator<Team> comparatorFor(int order)
	{
		Comparator<Team> byNumber = (Team t1, Team t2) -> compareByNumber(t1, t2);
		Comparator<Team> byName = (Team t1, Team t2) -> compareByName(t1, t2);
		Comparator<Team> byCreated = (Team t1, Team t2) -> compareByDbId(t1, t2);

        // 2 sorts by name, 3 by number; any other value falls back to creation order by database
        // id.
        switch (order)
        {
		case 2: return byName;
		case 3: return byNumber;
		}
		return byCreated;
	}

	private static Fetchable pickLoader(Context context, final Source file)
	{
		final String name = file.getName();
		String type = file.getMimeType();

		// The extension is checked case-insensitively before the MIME type; text types other than
		// text/xml go to the CSV parser, and null means the format is unknown.
		String fn = name.toLowerCase();
		if (fn.endsWith(".sfr"))
		{
			return new Fetchable()
			{
				@Override
				public String getName()
				{
					return "SFR";
				}

				@Override
				public ArrayList execute()
				{
					return CourseParser.parse(file);
				}
			};
		}

		if (fn.endsWith(".sfrst"))
		{
			return new Fetchable()
			{
				@Override
				public String getName()
				{
					return "newSFR";
				}

				@Override
				public ArrayList execute() throws CourseParseException
				{
					return SfrstParser.parseFile(file);
				}
			};
		}
		else if (type != null && type.startsWith("text/") && !"text/xml".equals(type))
		{
			return new Fetchable()
			{
				@Override
				public String getName()
				{
					return "text";
				}

				@Override
				public ArrayList execute()
				{
					return parseCsv(file);
				}
			};
		}

		return null;
	}

	//
	// Parcelable
	//

    public static final Creator<Team> CREATOR = new Creator<Team>()
    {
        @Override
        public Team createFromParcel(Parcel in)
        {
            return new Team(in);
        }

        @Override
        public Team[] newArray(int size)
        {
            return new Team[size];
        }
    };

	public Long getDbId()
	{
		return dbId;
	}

    /**
     * Must read the fields in exactly the order writeToParcel writes them.
     */
    private Team(Parcel in)
    {
        name = in.readString();
		club = in.readString();
        enabled = in.readByte() == 1;
		date = RecordList.readCalendar(in);
		number = in.readInt();
        data = in.createByteArray();
		dbId = (Long) in.readValue(Long.class.getClassLoader());
		note = in.readString();
    }

    public String getFullName()
    {
        return ReportFormatter.joinNonEmpty(club, " ", name);
    }

    /**
     * Falls back to "#" and the number when club and name are both empty, e.g. "#12".
     */
    public String getLabel()
    {
        String s = getFullName();
        if (TextUtils.isEmpty(s))
            s = "#" + number;
        return s;
    }

	@Override
    public int describeContents()
    {
        return 0;
    }

	@Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeString(club);
        dest.writeByte((byte) (enabled ? 1 : 0));
		RecordList.writeCalendar(dest, date);
		dest.writeInt(number);
		dest.writeByteArray(data);
		// writeValue keeps a null dbId distinct from a real id across the parcel.
		dest.writeValue(dbId);
		dest.writeString(note);
    }
}
