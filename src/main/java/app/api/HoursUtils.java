/*
 * Parses opening-hours text and checks times against it. A map holds one entry per day, keyed by a
 * three-letter abbreviation that is matched ignoring case. Each value is either "closed" or
 * windows such as "09:00 AM - 05:00 PM" joined by "|". getHoursForDay turns a day's text into
 * TimeWindow objects of two TimeOfDay values, and isOpenAt reports whether a Calendar falls in any
 * window of its weekday. The other helpers format, build, compare and truncate Calendar values.
 */
package app.api;

import app.order.StoreConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HoursUtils {

    /**
     * Turns a Calendar.DAY_OF_WEEK value into the key used in the hours map; for example
     * Calendar.FRIDAY (6) gives "FRI". Any value outside SUNDAY (1) to SATURDAY (7) gives
     * "INVALID".
     */
    public static String dayAbbreviation(int dow) {
        String abrv = "INVALID";


        switch (dow) {
            case Calendar.MONDAY:
                abrv = "MON";
                break;
            case Calendar.TUESDAY:
                abrv = "TUE";
                break;
            case Calendar.WEDNESDAY:
                abrv = "WED";
                break;
            case Calendar.THURSDAY:
                abrv = "THU";
                break;
            case Calendar.FRIDAY:
                abrv = "FRI";
                break;
            case Calendar.SATURDAY:
                abrv = "SAT";
                break;
            case Calendar.SUNDAY:
                abrv = "SUN";
                break;

        }
        return abrv;
    }


    /**
     * The formatter's zone is taken from the calendar, so the text shows that calendar's local
     * time rather than the device zone; day and month names follow the default locale.
     */
    public static String formatDate(Calendar time) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd, MMM yyyy hh:mm a", Locale.getDefault());
        sdf.setCalendar(time);
        sdf.setTimeZone(time.getTimeZone());
        return sdf.format(time.getTime());
    }

    /**
     * Splits on "|" and each piece on "-", so "09:00 AM-01:00 PM|05:00 PM-09:00 PM" gives two
     * windows. A piece with no "-" is skipped, text after a second "-" is ignored, and empty text
     * gives an empty list. One bad time throws and discards every window.
     */
    public static ArrayList<TimeWindow> parseHours(String text) throws ParseException {
        ArrayList<TimeWindow> list = new ArrayList<TimeWindow>();
        String[] parts = text.trim().split("\\|");
        for (String part : parts) {
            String[] bounds = part.trim().split("-");
            if (bounds.length > 1) {
                TimeOfDay start = parseTime(bounds[0].trim());
                TimeOfDay end = parseTime(bounds[1].trim());
                list.add(new TimeWindow(start, end));
            }
        }
        return list;
    }


    /**
     * Returns null for a missing day, for "closed" and for text that fails to parse, so callers
     * cannot tell these apart; a non-null result may still be empty.
     */
    public static ArrayList<TimeWindow> getHoursForDay(String day, HashMap<String, String> map) {
        String text = findValueIgnoreCase(day, map);
        if (text != null) {
            if (text.equalsIgnoreCase("closed"))
                return null;
            else
                try {
                    return parseHours(text);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
        }
        return null;
    }

    public static Calendar now() {
        return Calendar.getInstance();
    }

    /**
     * The zone is set before the time, so fields read back are in that zone. An unknown zone id
     * falls back to GMT. When clearSeconds is true, seconds and milliseconds are zeroed. A null
     * clearSeconds throws on unboxing.
     */
    public static Calendar createCalendar(Date time, String timeZone, Boolean clearSeconds) {
        Calendar calendar = now();
        calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
        calendar.setTime(time);
        if (clearSeconds) {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        return calendar;
    }

    /**
     * Each calendar's fields are read in its own zone, so two calendars for the same instant in
     * different zones can compare unequal.
     */
    public static boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The weekday comes from now in its own zone, and the first window whose isWithinRange accepts
     * now ends the search. A closed, missing or unparsable day is never open.
     */
    public static boolean isOpenAt(Calendar now, HashMap<String, String> map) {
        String day = HoursUtils.dayAbbreviation(now.get(Calendar.DAY_OF_WEEK));
        boolean open = false;
        ArrayList<TimeWindow> windows = getHoursForDay(day, map);
        if (windows != null) {
            for (TimeWindow timeWindow : windows) {
                if (timeWindow.isWithinRange(now)) {
                    open = true;
                    break;
                }
            }
        }
        return open;
    }

    /**
     * Reads a 12-hour time and rewrites it as 24-hour "HH:mm" to split out the numbers: "05:30 PM"
     * gives 17 and 30, and "12:15 AM" gives 0 and 15. The AM/PM marker is read in the default
     * locale.
     */
    public static TimeOfDay parseTime(String s) throws ParseException {
        SimpleDateFormat reader = new SimpleDateFormat("hh:mm a");
        SimpleDateFormat writer = new SimpleDateFormat("HH:mm");
        String formattedString = writer.format(reader.parse(s));
        String[] part = formattedString.split(":");
        int hrs = Integer.parseInt(part[0].trim());
        int mins = Integer.parseInt(part[1].trim());
        return new TimeOfDay(hrs, mins);
    }

    /**
     * Linear scan over the map; when keys differ only in case, HashMap iteration order decides
     * which value is returned.
     */
    public static String findValueIgnoreCase(String key, HashMap<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static String formatTime(Calendar time) {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        sdf.setCalendar(time);
        sdf.setTimeZone(time.getTimeZone());
        return sdf.format(time.getTime());
    }

    /**
     * Compares against the current menu's time; each calendar's month, year and date are read in
     * its own zone.
     */
    public static Boolean isToday(Calendar calendar) {
        Calendar now = StoreConfig.getCurrentMenu().getCurrentTime();
        return now.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                && now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && now.get(Calendar.DATE) == calendar.get(Calendar.DATE);
    }

    /**
     * Mutates and returns the same instance, so the caller's calendar changes too.
     */
    public static Calendar truncateToDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
