package app.course;

import java.util.ArrayList;
import java.util.HashSet;

import app.chip.Mark;

public class Result {
	public static enum Status {
		OK,
		TIME_LIMIT,
		DSQ,
		NECP,
		DNF,
		DNS,
	}

	public ArrayList<PunchResult> punches = new ArrayList<PunchResult>();
	public ArrayList<Integer> warnings = new ArrayList<Integer>();
	public int rank;
	public int competitorCount;

	Status status = Status.OK;

	private long timeMillis = 0L;
	private int checkedCount = 0;
	int bonusPoints = 0;
	int penaltyPoints = 0;

	/**
	 * Punches whose status is neither Ok nor Manual are kept in the list but not counted. A finish
	 * punch returns at once, so later punches are dropped. Time is the finish punch (or else the
	 * last punch) minus the first, less breaks: 50 minutes with one 10-minute break gives 40.
	 */
	private Result compute(PunchResult[] punches) {
		this.timeMillis = 0L;
		this.checkedCount = 0;
		this.bonusPoints = 0;
		this.penaltyPoints = 0;

		if (punches == null || punches.length == 0) return this;
		this.punches = new ArrayList<>(punches.length);

		this.timeMillis = punches[punches.length - 1].time.getTimeInMillis()
				- punches[0].time.getTimeInMillis();

		HashSet<Integer> cpCodes = new HashSet<>();
		PunchResult lastAdded = punches[0];
		long breaks = 0; // ms
		for (PunchResult pr: punches) {
			if (pr.status != PunchResult.PunchStatus.Ok && pr.status != PunchResult.PunchStatus.Manual) {
				this.punches.add(pr);
				lastAdded = pr;
				continue;
			}
			switch (pr.type) {
				case 1:
					// discard any results so far
					this.checkedCount = 0;
					this.bonusPoints = 0;
					cpCodes.clear();
					this.penaltyPoints = 0;
					breaks = 0;
					break;
				case 0:
					// checkpoint
					this.checkedCount++;
					if (cpCodes.add(pr.code)) {
						// Bonus counts each distinct code once, for example code 47 gives 4.
						// Penalty adds up on every checkpoint punch, including repeats.
						this.bonusPoints += pr.code / 10;
					}
					this.penaltyPoints += pr.penalty;
					break;
				case 2:
					// finish
					this.punches.add(pr);
					this.timeMillis = pr.time.getTimeInMillis() - punches[0].time.getTimeInMillis() - breaks;
					return this;
				case 4:
					// time since the previous punch is not counted
					if (lastAdded != null && lastAdded != pr) {
						breaks += pr.time.getTimeInMillis() - lastAdded.time.getTimeInMillis();
					}
					break;
			}
			this.punches.add(pr);
			lastAdded = pr;
		}
		this.timeMillis -= breaks;
		return this;
	}

	public static Result fromRecords(Mark[] records) {
		return Result.fromPunches(PunchResult.fromArray(records));
	}

	public static Result fromPunches(PunchResult[] punches) {
		return new Result().compute(punches);
	}

	/**
	 * Counts are summed, and status keeps the first non-OK value.
	 */
	public Result merge(Result other) {
		this.timeMillis += other.timeMillis;
		this.checkedCount += other.checkedCount;
		this.bonusPoints += other.bonusPoints;
		this.penaltyPoints += other.penaltyPoints;
		if (this.status == Status.OK) {
			this.status = other.status;
		}
		this.punches.addAll(other.punches);
		this.warnings.addAll(other.warnings);

		return this;
	}

	public void addWarnings(ArrayList<Integer> ws) {
		this.warnings.addAll(ws);
	}

	public  void addTime(long millis) {
		this.timeMillis += millis;
	}

	public int getCheckedCount() {
		return checkedCount;
	}

	public int getPenaltyPoints() {
		return penaltyPoints;
	}

	public int getBonusPoints() {
		return bonusPoints;
	}

	public Status getStatus() {
		return status;
	}

	public long getTimeMillis() {
		return timeMillis;
	}

	public void setCheckedCount(int checkedCount) {
		this.checkedCount = Math.max(0, checkedCount);
	}
}
