/*
 * Immutable hour and minute pair used as a bound of a TimeWindow; neither value is range-checked.
 */
package app.api;

/**
 * A time of day in 24-hour form.
 */
public class TimeOfDay {
    public final int hour;
    public final int minute;

    public TimeOfDay(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }
}
