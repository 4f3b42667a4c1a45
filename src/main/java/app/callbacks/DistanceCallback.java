/*
 * Receives a string result of a distance check, or an error message.
 */
package app.callbacks;

public interface DistanceCallback {
    void onResult(String distance);

    void onFailure(String errorMessage);
}
