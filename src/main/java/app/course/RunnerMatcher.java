/*
 * Matches a chip's marks, in punch order, against course blocks, one block per match call, and
 * builds a Result for each. State carries across calls: position is the next unused mark, steps
 * records matched, skipped and joker controls, and pending holds punches that earlier blocks
 * flagged NotInCourse or Duplicate, so each call starts where the previous one stopped. Direct
 * blocks are aligned by a dynamic-programming search; Rogaine, Choice, Choice1 and MarkRoute
 * blocks are scanned greedily by matchLinear. buildResult then turns the block's steps into
 * punches, classifies the leftover punches and sets DNS, DNF or DSQ.
 */
package app.course;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.chip.Mark;
import app.log.Logger;

public class RunnerMatcher {

    private enum MatchAction {
        Index,  // control was matched and index is set
        Skip,  // control was skipped
        Joker  // control was taken from the jokers set
    }

    /**
     * One control's outcome; index is the matched mark index and stays -1 for Skip and Joker
     * steps.
     */
    private static class MatchStep {
        Control control;
        int index = -1;

        MatchAction kind = MatchAction.Index;

        MatchStep(Control c, int i) {
            control = c;
            index = i;
        }

        MatchStep(Control c, MatchAction a) {
            control = c;
            kind = a;
        }
    }

    /**
     * Where the current block begins: start is its first mark index and count the number of steps
     * recorded before it, so only steps from count on and marks from start on belong to this
     * block.
     */
    private static class MatchSnapshot {
        int start;
        int count;

        MatchSnapshot(RunnerMatcher matcher) {
            capture(matcher);
        }

        void capture(RunnerMatcher matcher) {
            start = matcher.position;
            count = matcher.steps == null ? 0 : matcher.steps.size();
        }
    }

    private final Mark[] marks;

    private final ArrayList<MatchStep> steps;

    private int position = 0;
    /**
     * Skipped controls of the current block, reset by match; any value above zero disqualifies a
     * Direct block.
     */
    private int skipCount = 0;
    private int lastIndex = -1;

    private final MatchSnapshot cursor;

    /**
     * Punches set to NotInCourse or Duplicate by earlier blocks; a later block that skips the same
     * code turns the first such punch into OutOfOrder and drops it from this list.
     */
    private final ArrayList<PunchResult> pending;

    public RunnerMatcher(Mark[] marks) {
        this.marks = marks == null ? new Mark[0] : marks;
        steps = new ArrayList<>();
        cursor = new MatchSnapshot(this);
        pending = new ArrayList<>();
    }

    private void addJoker(Control c) {
        steps.add(new MatchStep(c, MatchAction.Joker));
    }

    /**
     * Adds a Joker step for each joker code still in bucket, that is never punched, and deletes it
     * so it is neither added twice nor reported as skipped.
     */
    private void flushMatched(ArrayList<Control> group, HashSet<Integer> jokers, SparseIntArray bucket) {
        if (jokers != null)
            for (int code: jokers) {
                int idx = bucket.get(code, -1);
                if (idx < 0) continue;
                addJoker(group.get(idx));
                bucket.delete(code);
            }
    }

    private void addMatched(Control c) {
        steps.add(new MatchStep(c, position));
        lastIndex = position;
        position++;
    }

    private void addSkipped(Control c) {
        steps.add(new MatchStep(c, MatchAction.Skip));
        skipCount++;
    }

    private void markStatus(Result preview, ArrayList<Control> group, boolean hasMarks, boolean direct) {
        HashSet<Integer> courseCodes = new HashSet<>(group.size());
        for(Control c : group) {
            if (c.getType() == 0)
                courseCodes.add(c.number);
        }
        ArrayList<Integer> skip = collectSkipped();
        preview.addWarnings(skip);

        // Each entry of the skip list reclaims at most one pending punch from an earlier block,
        // marking it OutOfOrder.
        if (pending.size() > 0) {
            for (int s : skip) {
                for(PunchResult u : pending)
                    if (u.code == s) {
                        u.status = PunchResult.PunchStatus.OutOfOrder;
                        pending.remove(u);
                        break;
                    }
            }
        }

        // For Direct blocks, counts how often each code was skipped; each count lets that many
        // extra punches of the code become OutOfOrder instead of Duplicate.
        HashMap<Integer, Integer> okSkip = new HashMap<>();
        if (direct) {
            for (int s : skip) {
                Integer c = okSkip.get(s);
                if (c == null) c = 0;
                c += 1;
                okSkip.put(s, c);
            }
        }

        for(int i = 0; i < preview.punches.size(); i++) {
            PunchResult punch = preview.punches.get(i);
            // Only punches still Unknown, such as the extra marks buildPunches put between or
            // after matched ones, are classified.
            if (punch.status != PunchResult.PunchStatus.Unknown) continue;
            // courseCodes holds the numbers of the block's normal controls, so a code missing from
            // it does not belong to the course.
            if (!courseCodes.contains(punch.code)) {
                punch.status = PunchResult.PunchStatus.NotInCourse;
            } else {
                if (direct) {
                    Integer ok = okSkip.get(punch.code);
                    if (ok == null) ok = 0;
                    // Example: 32 skipped once gives a count of 1, so the first extra 32 is
                    // OutOfOrder and the count drops to 0; a second extra 32 is Duplicate unless
                    // an Ok or Manual 32 follows it.
                    if (ok > 0 || hasOkAfter(preview.punches, punch.code, i))
                        punch.status = PunchResult.PunchStatus.OutOfOrder;
                    else
                        punch.status = PunchResult.PunchStatus.Duplicate;
                    okSkip.put(punch.code, ok - 1);
                } else {
                    punch.status = PunchResult.PunchStatus.Duplicate;
                }

            }
            if (punch.status == PunchResult.PunchStatus.NotInCourse || punch.status == PunchResult.PunchStatus.Duplicate) pending.add(punch);
        }
    }

    private Result buildResult(ArrayList<Control> group, boolean collect, boolean direct, Mark origin) {
        PunchResult[] remain = buildPunches(group, collect, origin);
        Result result = Result.fromPunches(remain);
        result = applyTimeOffset(result, remain);

        markStatus(result, group, collect, direct);
        // The DNS and DNF checks below override this DSQ; an empty punch list also fails them.
        if (direct && skipCount != 0) result.status = Result.Status.DSQ;

        int size = group.size();
        if (size > 0) {
            if (group.get(0).getType() == 1 && (remain.length == 0 || !remain[0].isStart()))
                result.status = Result.Status.DNS;
            else if (group.get(size - 1).getType() == 2 && (remain.length == 0 || !remain[remain.length - 1].isFinish()))
                result.status = Result.Status.DNF;
        }
        return result;
    }

    private Result applyTimeOffset(Result result, PunchResult[] punches) {
        // Adds the gap from the mark before the block to the block's first punch, e.g. 10:00:00
        // and 10:02:00 add 120000 ms; nothing is added when the block begins at the first mark,
        // past the end or on a finish mark.
        if (cursor.start > 0 && cursor.start < marks.length && marks[cursor.start].type != 2 && punches.length > 0)
            result.addTime(punches[0].time.getTimeInMillis() - marks[cursor.start - 1].time.getTimeInMillis());
        return result;
    }

    private PunchResult[] buildPunches(ArrayList<Control> group, boolean collect, Mark origin) {
        // Punches are built step by step only when this block added steps; otherwise the result is
        // empty, or with collect every mark from the block start as Unknown.
        if (marks != null && steps != null && cursor.count >= 0 && cursor.count < steps.size()) {
            int size = steps.size();
            int last = cursor.start;
            ArrayList<PunchResult> array = new ArrayList<>(size - cursor.count);
            long time = 0;

            for (int i = cursor.count; i < steps.size(); i++) {
                MatchStep step = steps.get(i);
                // Marks between the previous match and this one become Unknown punches for
                // markStatus, except type-4 marks, which are built from the mark alone and update
                // the reference time.
                int start = last;
                for (int j = last; j < step.index; j++)
                    if (marks[j].type != 4) {
                        array.add(new PunchResult(marks[j], PunchResult.PunchStatus.Unknown));
                    } else {
                        array.add(new PunchResult(marks[j]));
                        time = marks[j].time.getTimeInMillis();
                        start = j + 1;
                    }
                int offset = step.control != null ? step.control.penalty - step.control.bonus : 0;
                if (step.kind == MatchAction.Index) {
                    array.add(new PunchResult(marks[step.index]).withPenalty(offset));
                    time = marks[step.index].time.getTimeInMillis();
                    last = step.index + 1;
                } else {
                    // Skip and Joker steps have index -1, so the loop above adds nothing for them;
                    // a joker becomes a SchedStart punch at the origin time when its code is the
                    // origin code, otherwise a Manual punch at the time of the latest real punch.
                    if (step.kind == MatchAction.Joker) {
                        if (origin != null && step.control.number == origin.code)
                            array.add(new PunchResult(PunchResult.PunchStatus.SchedStart, 1, step.control.number, origin.time.getTimeInMillis(), offset));
                        else
                            array.add(new PunchResult(PunchResult.PunchStatus.Manual, 0, step.control.number, time, offset));
                    }
                    last = start;
                }
            }

            if (collect)
                array.addAll(remainingPunches(last));

            // With no real punch seen, the current time truncated to whole seconds is used; this
            // time then fills every punch still at 0, such as a Manual joker placed before any
            // real punch.
            if (time == 0)
                time = (System.currentTimeMillis() / 1000) * 1000;

            for(PunchResult p : array)
                if (p.time.getTimeInMillis() == 0)
                    p.time.setTimeInMillis(time);

            return array.toArray(new PunchResult[0]);
        } else if (!collect) {
            return new PunchResult[0];
        } else {
            return remainingPunches(cursor.start).toArray(new PunchResult[0]);
        }
    }

    private ArrayList<Integer> collectSkipped() {
        ArrayList<Integer> skip = new ArrayList<>();
        for(int i = cursor.count; i < steps.size(); i++) {
            MatchStep s = steps.get(i);
            if (s.kind == MatchAction.Skip) {
                int t = s.control.getType();
                // Non-normal controls are recorded as their negated type, so a skipped finish
                // (type 2) appears as -2.
                skip.add(t == 0 ? s.control.number : -t);
            }
        }
        return skip;
    }

    private boolean hasOkAfter(ArrayList<PunchResult> punches, int number, int notBefore) {
        for (int i = punches.size() - 1; i > notBefore; i--) {
            PunchResult p = punches.get(i);
            if ((p.status == PunchResult.PunchStatus.Ok || p.status == PunchResult.PunchStatus.Manual) && p.code == number) return true;
        }
        return false;
    }

    /**
     * Normal and type-3 controls match by code; start and finish controls match any mark of the
     * same type, whatever its code.
     */
    private static boolean matches(Control control, Mark m) {
        return (m.code == control.number && (control.getType() == 0 || control.getType() == 3))
                || (m.type == 1 && control.getType() == 1)
                || (m.type == 2 && control.getType() == 2);
    }

    private void advance() {
        position++;
    }

    /**
     * Inserting at cursor.count lets matchAlignment add steps from the last control backwards
     * while the list ends in course order: adding B and then A gives A, B. An Index step also
     * moves position past the highest matched mark.
     */
    private void addStep(Control c, MatchAction v, int index) {
        MatchStep m = new MatchStep(c, v);
        if (v == MatchAction.Skip)
            skipCount++;
        else if (v == MatchAction.Index) {
            m.index = index;
            if (index > lastIndex) lastIndex = index;
            if (index > position - 1) position = index + 1;
        }
        steps.add(cursor.count, m);
    }

    /**
     * Walks punches from position. tryMatch tests marks[position], so pos and position must
     * move together: a successful tryMatch advances position and continue advances pos; otherwise
     * advance() does.
     */
    private void matchLinear(ArrayList<Control> group, HashSet<Integer> jokers, boolean sift, boolean collect) {
        int size = group.size();
        SparseIntArray bucket = new SparseIntArray();
        Control first = null, last = null;

        // bucket maps each normal control code to its group index; a repeated code keeps only its
        // last index, so only that copy can match or be reported skipped.
        for(int i = 0; i < size; i++) {
            Control c = group.get(i);
            switch (c.getType()) {
                case 1 : first = c; break;
                case 2 : last = c; break;
                case 0: bucket.put(c.number, i); break;
                default: break;
            }
        }

        int markCount = marks.length;
        int pos = position;

        for (; pos < markCount; pos++) {
            switch (marks[pos].type) {
                case 1: // start
                    if (first != null && tryMatch(first)) { first = null; continue; }
                    break;
                case 2: // finish
                    if (last != null && matches(last, marks[pos])) {
                        flushMatched(group, jokers, bucket);
                        // After the finish, leftover jokers are flushed and jokers is cleared, so
                        // later marks add no more.
                        tryMatch(last); last = null; jokers = null;
                        continue;
                    }
                    break;
                case 0: // normal control
                    // The start is taken as a joker when its number is in jokers; the set is
                    // copied before the removal, so the caller's set is untouched and the joker is
                    // added only once.
                    if (first != null && jokers != null && jokers.contains(first.number)) {
                        addJoker(first);
                        jokers = new HashSet<>(jokers);
                        jokers.remove(first.number);
                    }

                    int j = bucket.get(marks[pos].code, -1);
                    // Deleting the code after a match lets each control match once; a later punch
                    // of the same code falls through as an extra mark.
                    if (j >= 0 && tryMatch(group.get(j))) { bucket.delete(marks[pos].code); continue; }
                    break;
                default:
                    break;
            }

            advance();
        }

        // Without collect, position rewinds to just after the last matched mark, leaving unmatched
        // trailing marks for the next block.
        if (!collect)
            position = lastIndex + 1;
        flushMatched(group, jokers, bucket);

        if (!sift) {// candidates left unmatched are registered as skipped
            for (int i = 0; i < size; i++) {
                Control c = group.get(i);
                // Comparing the stored index with i reports a repeated code once, at its last
                // position.
                if (bucket.get(c.number, -1) == i)
                    addSkipped(c);
            }
        }
    }

    public static int calls;
    /**
     * Aligns the block's controls with the marks from cursor.start using an edit-distance table:
     * keep[i][j] stores the action chosen for mark i and control j, and cost holds only two
     * rolling rows. Leaving a mark unused costs 0, skipping control j costs 1 + 0.6/j², so early
     * skips weigh slightly more, and a joker costs a small fraction of the gap it fills.
     */
    private void matchAlignment(ArrayList<Control> group, HashSet<Integer> jokers) {
        int size = group.size();
        int pos = cursor.start;
        int markCount = marks.length - pos;
        calls++;

        // actions: 1 candidate skipped, 2 matched and previous control taken, 3 matched to the same control again,
        // 4 control not punched, 5 candidate taken as joker
        byte[][] keep = new byte[markCount + 1][size + 1];
        double[][] cost=  new double[2][size + 1];

        double[] c0 = cost[0];
        keep[0][0] = 1;
        c0[0] = 0;
        // Row 0 has no marks, so every control is skipped: costs 1.6, then 1.6 + 1.15, and so on.
        for(int j = 1; j <= size; j++) {
            keep[0][j] = 1;
            c0[j] = c0[j - 1] + 1 + (0.6F / j / j);
        }

        double c = 0, skip = 0;
        // jpow is below 1 and falls as size grows, about 0.028 for one control, so a joker costs
        // far less than a skip.
        double jpow = (2 * (size + 2) - 1) * 0.6F / ((size + 2) * (size + 2) * (size + 1) * (size + 1)) / (size + 2);
        int astart = markCount;

        for (int i = 1; i <= markCount; i++) {
            Mark cc = marks[pos + i - 1];
            double[] ca = cost[(i + 1) % 2];
            double[] cb = cost[i % 2];
            cb[0] = 0;
            keep[i][0] = 4;
            boolean matched = false;

            for(int j = 1; j <= size; j++) {
                Control cs = group.get(j - 1);
                double ins = cb[j - 1] + 1 + 0.6F / j / j;
                double del = ca[j];
                byte vdel = 1;
                if (del < ins) {
                    ins = del;
                    vdel = 4;
                }
                del = ca[j - 1];
                // Diagonal move: this mark matches control j after earlier marks matched the
                // controls before it.
                if (del < ins && matches(cs, cc)) {
                    ins = del;
                    vdel = 2;
                }
                del = cb[j - 1];
                // Reuses this mark for control j as well, allowed only while no lower-numbered
                // control in this row has chosen action 2 or 3.
                if (del < ins && !matched && matches(cs, cc)) {
                    ins = del;
                    vdel = 3;
                }
                // Checked after the other options, so a joker control can still replace any
                // costlier choice.
                if (del < ins && jokers.contains(cs.number)) {
                    ins = del + (ins - del) * jpow;
                    vdel = 5;
                }
                c = ins;
                cb[j] = c;
                keep[i][j] = vdel;
                matched |= vdel == 2 || vdel == 3;
            }

            // astart becomes the earliest mark with the lowest full-course cost; marks after it
            // are left for the next block.
            if (skip <= c && i > 1) continue;
            skip = c;
            astart = i;
        }

        // Traces the table back from row astart and the last control, with pos + astart - 1
        // turning a row into a mark index. Action 4 moves to the previous mark and retries the
        // same control, action 3 keeps the mark for the control before, and once astart reaches 0
        // the remaining controls are skipped.
        for(int i = size; i >= 1; i--) {
            Control cc = group.get(i - 1);
            byte action = keep[astart][i];
            switch (action) {
                case 5:
                    addStep(cc, MatchAction.Joker, -1);
                    break;
                case 4:
                    astart--;
                    i++;
                    break;
                case 3:
                    addStep(cc, MatchAction.Index, pos + astart - 1);
                    break;
                case 2:
                    addStep(cc, MatchAction.Index, pos + astart - 1);
                    astart--;
                    break;
                case 1:
                    addStep(cc, MatchAction.Skip, -1);
                    break;
                default:
                    Logger.warn("matchContext unkn type");
                    i++;
                    break;
            }
        }
    }

    private void resetCursor() {
        cursor.capture(this);
    }

    private boolean tryMatch(Control c) {
        if (position >= 0 && position < marks.length && matches(c, marks[position])) {
            addMatched(c);
            return true;
        } else
            return false;
    }

    private ArrayList<PunchResult> remainingPunches(int last) {
        ArrayList<PunchResult> array = new ArrayList<>(marks.length - last);
        for(int i = last; i < marks.length; i++)
            array.add(new PunchResult(marks[i], PunchResult.PunchStatus.Unknown));
        return array;
    }

    /**
     * Matches one block. limit caps how many of the block's controls are used. The origin code
     * is added to jokers, and this changes the caller's set when one is passed. Rogaine leaves
     * unmatched controls unrecorded; Choice, Choice1 and MarkRoute record them as skipped.
     */
    public Result match(Course block, boolean collectPunches, int limit, HashSet<Integer> jokers, Mark origin) {
        // Steps and marks from this point on belong to this block; buildPunches, collectSkipped
        // and applyTimeOffset read only those.
        resetCursor();
        skipCount = 0;
        ArrayList<Control> group = block.getControlsUpTo(limit) ;
        jokers = jokers == null ? new HashSet<>() : jokers;
        if (origin != null) jokers.add(origin.code);

        switch (block.type) {
        case Rogaine:
            matchLinear(group, jokers, true, collectPunches);
            break;
        case Choice:
        case Choice1:
        case MarkRoute:
            matchLinear(group, jokers, false, collectPunches);
            break;
        case Direct:
            matchAlignment(group, jokers);
            break;
        }

        // Only Direct blocks get DSQ for skipped controls and the skip-count OutOfOrder rule in
        // markStatus.
        Result preview = buildResult(group, collectPunches, block.type == Course.CourseType.Direct, origin);
        block.applyRules(preview);
        return preview;
    }
}
