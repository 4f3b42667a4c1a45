/*
 * Holds one day's start and end times and tests a calendar's time against them.
 */
package app.api;

import java.util.Calendar;

/**
 * Opening hours of one day, from start (included) to end (excluded).
 */
public class TimeWindow {
    public final TimeOfDay start;
    public final TimeOfDay end;

    public TimeWindow(TimeOfDay start, TimeOfDay end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Reads the hour and minute in the calendar's own zone.
     */
    public boolean isWithinRange(Calendar time) {
        int now = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
        // Both sides are minutes since midnight: 9:30 to 17:00 gives 570 to 1020, so 17:00 itself
        // falls outside. A window that ends before it starts matches nothing.
        return now >= start.hour * 60 + start.minute && now < end.hour * 60 + end.minute;
    }
}
