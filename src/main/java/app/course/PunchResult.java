package app.course;

import androidx.annotation.Nullable;

import app.chip.Mark;

public class PunchResult extends Mark {
	public enum PunchStatus {
		Ok,
		Manual,
		SchedStart,
		OutOfOrder,
		Duplicate,
		NotInCourse,
		Extra,
		Unknown
	}

	public PunchStatus status;

	public PunchResult(Mark m) {
		this(m, PunchStatus.Ok);
	}

	public PunchResult(Mark m, PunchStatus status) {
		super(m, m.type);
		this.status = status;
	}

	public PunchResult(PunchStatus ps, int lineNo, int date, long time, int course) {
		super(date, time, lineNo);
		status = ps;
		penalty = course;
	}

	public boolean isPunched() {
		return Mark.isStartStatus(type);
	}

	public boolean isDisqualified() {
		return type == 4;
	}

	public boolean isNotFinished() {
		return type == 2;
	}

	public PunchResult withPosition(int pos) {
		this.penalty = pos;
		return this;
	}

	@Nullable
	public static PunchResult[] fromArray(@Nullable Mark[] r) {
		if (r == null) {
			return null;
		}
		PunchResult[] ret = new PunchResult[r.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new PunchResult(r[i]);
		}
		return ret;
	}
}
