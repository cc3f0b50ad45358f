/*
 * Wraps a Mark with a PunchStatus that records how a punch was judged, and adds type checks and a
 * penalty setter. fromArray converts a whole array of marks, giving each the status Ok.
 */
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

	public PunchResult(PunchStatus status, int type, int code, long time, int penalty) {
		super(code, time, type);
		this.status = status;
		this.penalty = penalty;
	}

	public boolean isStart() {
		return Mark.isStartStatus(type);
	}

	public boolean isGroupPunch() {
		return type == 4;
	}

	public boolean isFinish() {
		return type == 2;
	}

	/**
	 * Changes this object in place and returns it, so a call can be chained after construction.
	 */
	public PunchResult withPenalty(int penalty) {
		this.penalty = penalty;
		return this;
	}

	/**
	 * A null input gives null; otherwise each element is wrapped in order with the status Ok.
	 */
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
