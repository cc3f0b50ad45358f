/*
 * Turns punch results into display strings using resource labels from the given context, and
 * decides which punches count.
 */
package ru.jallatec.tit.sfrreader;

import app.course.PunchResult;

import android.content.Context;

@SuppressWarnings("WeakerAccess")
public class RecordFormatter {

    private final Context context;

    RecordFormatter(Context context) {
        this.context = context;
    }

    /**
     * A null result counts; Duplicate, OutOfOrder, NotInCourse and Extra punches don't, and every
     * other status does.
     */
    public boolean isCountable(PunchResult pr) {
        return pr == null || !(pr.status == PunchResult.PunchStatus.Duplicate
                || pr.status == PunchResult.PunchStatus.OutOfOrder
                || pr.status == PunchResult.PunchStatus.NotInCourse
                || pr.status == PunchResult.PunchStatus.Extra);
    }

    /**
     * Types 1 to 4 show the start, finish, personal and group punch labels, and any other type
     * shows the numeric code. pr must not be null here.
     */
    String formatCode(PunchResult pr) {
        switch (pr.type) {
            case 1:
                return context.getString(R.string.labelStart);
            case 2:
                return context.getString(R.string.labelFinish);
            case 3:
                return context.getString(R.string.labelPersonalPunch);
            case 4:
                return context.getString(R.string.labelGroupPunch);
            default:
                return Integer.toString(pr.code);
        }
    }

    /**
     * Returns "" for null and for statuses without a label.
     */
    String describeStatus(PunchResult pr) {
        String status;
        if (pr == null) { return ""; }
        switch (pr.status) {
            case Manual:
                status = context.getString(R.string.labelManual);
                break;
            case Duplicate:
                status = context.getString(R.string.labelDup);
                break;
            case OutOfOrder:
                status = context.getString(R.string.labelErr);
                break;
            case NotInCourse:
                status = context.getString(2131886419);
                break;
            case Extra:
                status = context.getString(R.string.labelExtra);
                break;
            default:
                status = "";
                break;
        }
        return status;
    }

    /**
     * "%tT" formats the time as 24-hour hours:minutes:seconds; null gives "".
     */
    public String formatTime(PunchResult p) {
        return p == null ? "" : String.format("%tT", p.time);
    }
}
