/*
 * Callback interface pairing an onStart and an onEnd notification.
 */
package app.ads.lifecycle;

public interface StickerCallback {
    public void onStart();
    public void onEnd();
}
