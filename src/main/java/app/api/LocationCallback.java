/*
 * Callback for location lookups: it reports a position or an error message meant for display.
 */
package app.api;

/**
 * Result of a location lookup: the position, or an error message to show.
 */
public interface LocationCallback<T> {
    void onSuccess(T location);

    void onError(String error);
}
