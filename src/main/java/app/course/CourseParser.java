/*
 * Reads a binary file from a Source and turns its participant records into a list of Team objects.
 * Its header gives the base of a set of section tables. Each table lists record offsets and ends
 * with a zero. The reader can only move forward, so the tables are read once in order of position.
 * The collected offsets are then sorted, and a second stream walks forward through them. That pass
 * decodes course records and participant records, and buildTeams joins each participant to its
 * course name by index. Any IOException is logged, and parse then returns null.
 */
package app.course;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import ocad.io.Source;
import app.log.Logger;

public abstract class CourseParser {
	/**
	 * Tags each collected offset with the table it came from, so the sorted pass knows how to
	 * decode the record there.
	 */
	private enum SectionType {
		Head,
		Participant,
		Team,
		Group,
		Course,
		CP,
		Result
	}

	private static class SectionEntry {
		private final long offset;
		private final SectionType type;

		private SectionEntry(long offset, SectionType type) {
			this.offset = offset;
			this.type = type;
		}
	}

	private static class CourseRecord {
		public int    id;
		public String name;
		public int    type;
		public int    maxTime;
		public int    graceTime;
		public int    maxCp;
		public int    minCp;
		public int    pointPerMin;
		public int    penaltyUnit;
		public int    flags;
		public int    mode;
		public int    extra;
	}

	/**
	 * Forward-only little-endian reader. The position field counts the bytes consumed, so seekTo
	 * can reach a later offset by skipping but can never go back.
	 */
	private static class BinaryReader {
		final InputStream stream;
		/**
		 * Both buffers are reused by every call, so each read overwrites the bytes of the previous
		 * one.
		 */
		private final byte[] intBuffer = new byte[Integer.SIZE / Byte.SIZE];
		private final byte[] stringBuffer = new byte[16];
		long position;

		private BinaryReader(@NonNull InputStream input) {
			this.stream = input;
			this.position = 0;
		}

		/** Fills buf from the stream; what the stream's end leaves unread stays zero. */
		private void readFully(@NonNull byte[] buf) throws IOException {
			// Clearing first means a read cut short at end of stream yields zeros, so readInt
			// returns 0 there and the zero-terminated table loop stops.
			Arrays.fill(buf, (byte) 0);
			int r = 0, n;
			while (r < buf.length && (n = stream.read(buf, r, buf.length - r)) > 0) r += n;
			position += r;
		}

		private int readInt() throws IOException {
			readFully(intBuffer);
			final byte[] buffer = intBuffer;
			// Little-endian decoding: the bytes 0x00 0x01 0x00 0x00 give 256, and 0xFF 0xFF 0xFF
			// 0xFF gives -1.
			return buffer[0] & 0xff | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff) << 16 | (buffer[3] & 0xff) << 24;
		}

		private String readFixedString(@NonNull byte[] buf) throws IOException {
			readFully(buf);
			// The field is a fixed 16 bytes. trim removes every leading and trailing char up to
			// U+0020, which covers NUL padding as well as spaces.
			return new String(buf, "Windows-1251").trim();
		}

		private String readString() throws IOException {
			return readFixedString(stringBuffer);
		}

		private long skipBytes(long len) throws IOException {
			// skip may stop short of len, so it is called until len is skipped or the stream ends.
			long r = 0, n;
			while (r < len && (n = stream.skip(len - r)) > 0) r += n;
			position += r;
			return r;
		}

		/**
		 * A target behind the current position throws, which aborts the whole parse.
		 */
		private long seekTo(long position) throws IOException {
			if (position >= this.position) {
				return skipBytes(position - this.position);
			} else {
				throw new IOException(String.format("Can't skip stream to %d at %d", position, this.position));
			}
		}

		public void close() throws IOException {
			stream.close();
		}
	}

	private static class ParticipantRecord {
		private int rowId;
		private int dbId;
		private String code;
		private String participantName;
		private int courseIndex;
		private int sortKey;
		private int startIndex;
		private int number;
		private String fullName;
		private int clubId;
		private boolean enabled;
	}

	/**
	 * The record layout is 11 little-endian ints plus one 16-byte name, 60 bytes in all; the order
	 * of reads must match the file exactly.
	 */
	private static CourseRecord readCourseRecord(@NonNull BinaryReader f) throws IOException {
		CourseRecord record = new CourseRecord();
		record.id = f.readInt();
		record.name = f.readString();
		record.type = f.readInt();
		record.maxTime = f.readInt();
		record.graceTime = f.readInt();
		record.minCp = f.readInt();
		record.maxCp = f.readInt();
		int v = f.readInt();
		f.readInt();
		record.extra = f.readInt();
		// One word packs two fields. For example, v = 0x00030005 gives flags 5 (low byte) and mode
		// 3 (bits 16 to 23).
		record.flags = v & 0xff;
		record.mode = v >> 16 & 0xff;
		record.pointPerMin = f.readInt();
		record.penaltyUnit = f.readInt();
		return record;
	}

	/**
	 * The record layout is 9 ints and four 16-byte strings, 100 bytes in all, read in file order.
	 */
	private static ParticipantRecord readParticipant(@NonNull BinaryReader f) throws IOException {
		ParticipantRecord record = new ParticipantRecord();
		record.rowId = f.readInt();
		record.dbId = f.readInt();
		record.code = f.readString();
		record.participantName = f.readString();
		record.courseIndex = f.readInt();
		record.sortKey = f.readInt();
		record.startIndex = f.readInt();
		record.number = f.readInt();
		// Each 16-byte half is trimmed separately before the two are joined.
		record.fullName = f.readString() + f.readString();
		f.readInt();
		record.clubId = f.readInt();
		record.enabled = f.readInt() == 1;
		return record;
	}

	/**
	 * Returns the sign of the difference instead of casting the long to int, since a cast could
	 * drop or flip the sign.
	 */
	private static int compare(SectionEntry a, SectionEntry b) {
		long v = a.offset - b.offset;
		return v < 0 ? -1 : v > 0 ? 1 : 0;
	}

	/// Reads the record offsets of one section table, up to the terminating zero
	private static ArrayList<SectionEntry> readSectionEntries(@NonNull BinaryReader f, int offset, SectionType type) throws IOException {
		f.seekTo(offset);
		ArrayList<SectionEntry> sections = new ArrayList<>(100);
		int o;
		while ((o = f.readInt()) != 0) {
			sections.add(new SectionEntry(o, type));
		}
		return sections;
	}

	/**
	 * Parses sfr file
	 *
	 * @param source - source file
	 * @return teams list
	 */
	@Nullable
	public static ArrayList<Team> parse(@NonNull Source source) {
		BinaryReader f = null;
		try {
			f = new BinaryReader(source.openStream());
			// The first 4 bytes are skipped; the next int is the base that all table offsets are
			// added to.
			f.skipBytes(4);
			int tableOffset = f.readInt();
			ArrayList<SectionEntry> sections = new ArrayList<>();

			// The tables must be read at rising offsets, because the reader cannot seek backwards.
			// If one table runs past the start of the next, that seekTo throws.
			sections.addAll(readSectionEntries(f, tableOffset, SectionType.Group));
			sections.addAll(readSectionEntries(f, tableOffset + 0x1000, SectionType.Course));
			sections.addAll(readSectionEntries(f, tableOffset + 0x5000, SectionType.CP));
			sections.addAll(readSectionEntries(f, tableOffset + 0x6000, SectionType.Team));
			sections.addAll(readSectionEntries(f, tableOffset + 0x8000, SectionType.Participant));
			sections.addAll(readSectionEntries(f, tableOffset + 0x1c000, SectionType.Result));

			// The first stream has already moved past the tables. A fresh stream starts again at
			// position 0, so records before the tables can still be reached.
			f.close();

			SectionEntry[] orderedSections = sections.toArray(new SectionEntry[0]);
			// Sorting by offset lets a single forward pass visit every record. The sort is stable,
			// so course records end up in ascending offset order, and courseIndex is resolved
			// against that order.
			Arrays.sort(orderedSections, (a, b) -> compare(a, b));
			ArrayList<CourseRecord> courseRecords = new ArrayList<>();
			ArrayList<ParticipantRecord> participants = new ArrayList<>();

			f = new BinaryReader(source.openStream());
			for (SectionEntry entry : orderedSections) {
				// If two entries overlap, so that one record starts inside the previous one, this
				// seek goes backwards and throws.
				f.seekTo(entry.offset);
				switch (entry.type) {
					case Group:
						courseRecords.add(readCourseRecord(f));
						break;
					case Participant:
						participants.add(readParticipant(f));
						break;
					default:
						break;
				}
			}
			f.close();
			return buildTeams(participants, courseRecords);
		} catch (IOException e) {
			// The stream that was open when the failure happened is closed before logging; the
			// method then falls through to return null.
			if (f != null) {
				try {
					f.close();
				} catch (IOException ex) {
					// ignore
				}
			}
			Logger.error(e, "parse SFR");
		}
		return null;
	}

	@NonNull
	private static ArrayList<Team> buildTeams(ArrayList<ParticipantRecord> records, ArrayList<CourseRecord> courseList) {
		ArrayList<Team> teams = new ArrayList<  >(records.size());
		for (ParticipantRecord rec : records) {
			// A participant number is passed on only when it is positive; otherwise an empty
			// string is used.
			String teamName = Team.combine(rec.participantName, rec.code, rec.number > 0 ? Integer.toString(rec.number) : "");
			// A record is kept if it has a positive database id or a non-empty combined name; any
			// other record is dropped.
			if (rec.dbId > 0 || !TextUtils.isEmpty(teamName)) {
				Team team = new Team(rec.dbId, teamName);
				// courseIndex is checked against the list bounds so that out-of-range values leave
				// the note unset.
				if (rec.courseIndex >= 0 && courseList != null && rec.courseIndex < courseList.size()) {
					team.note = courseList.get(rec.courseIndex).name;
				}
				teams.add(team);
			}
		}
		return teams;
	}
}
