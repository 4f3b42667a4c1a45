/*
 * Callbacks reporting whether adding or removing a cart item succeeded, with a failure reason.
 */
package app.callbacks;

public interface CartChangeListener {

    void onAdded();
    void onAddFailed(String reason);

    void onRemoved();
    void onRemoveFailed(String reason);
}
