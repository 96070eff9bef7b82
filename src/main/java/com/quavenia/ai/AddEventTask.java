/*
 * Turns a JSON event from the page into a prefilled new-event screen in the calendar app. Text
 * fields go through ScannerController.putIf under the CalendarContract.Events column names. Times
 * and the all-day flag are added only when they carry a usable value. Bad JSON or a failed launch
 * is reported as an openFailed event with uri "calendar".
 */
package com.quavenia.ai;

import android.content.Intent;
import android.provider.CalendarContract;

import org.json.JSONObject;

public final class AddEventTask implements Runnable {
    public final ScannerController scanner;
    public final String json;

    public AddEventTask(ScannerController scanner, String json) {
        this.scanner = scanner;
        this.json = json;
    }

    @Override public void run() {
        try {
            JSONObject j = new JSONObject(json);
            Intent i = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
            ScannerController.putIf(i, CalendarContract.Events.TITLE, j.optString("title"));
            ScannerController.putIf(i, CalendarContract.Events.EVENT_LOCATION, j.optString("location"));
            ScannerController.putIf(i, CalendarContract.Events.DESCRIPTION, j.optString("description"));
            // begin and end are epoch milliseconds, as the calendar extras expect. A missing key
            // defaults to 0, and any value of 0 or below is left out so the calendar app picks its
            // own time.
            long begin = j.optLong("begin", 0), end = j.optLong("end", 0);
            if (begin > 0) i.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
            if (end > 0) i.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
            // allDay is sent only when true. False or absent adds no extra.
            if (j.optBoolean("allDay", false)) i.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
            scanner.act.startActivity(i);
        } catch (Exception e) { scanner.emit(ScannerController.ev("openFailed").put2("uri", "calendar").put2("message", "Could not open Calendar: " + e.getMessage())); }
    }
}
