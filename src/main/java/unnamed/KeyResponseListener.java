package unnamed;

/**
 * Told whether the Dart side handled a key event.
 */
public interface KeyResponseListener {
    void onResponse(boolean handled);
}
