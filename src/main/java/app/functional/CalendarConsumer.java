package app.functional;

import java.util.Calendar;

/**
 * This is a functional interface whose
 * functional method is handleDate(Calendar date)
 *
 */

public interface CalendarConsumer {
    /**
     * Receives a chosen date. Each implementation decides what to do with it.
     */
    void handleDate(Calendar date);
}
