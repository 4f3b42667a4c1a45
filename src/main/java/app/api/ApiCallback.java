/*
 * Receives one request's outcome: the parsed data, or an error message with a code.
 */
package app.api;

/**
 * Result of a request: the parsed data, or an error message with its code ("0" when the request
 * or its parsing failed before the server answered with one).
 */
public interface ApiCallback<T> {
    void onSuccess(T data);

    void onError(String message, String code);
}
