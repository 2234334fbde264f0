/**
 * Frees the shared pictures that the screen loads again by itself when it needs them, so that
 * loading a saved game starts from a lean heap: the panel sprites (reloaded on entering states
 * 0, 101 and 104), the screen's panel sprite, the portraits (reloaded by state 5) and the
 * common image that those states reload (app.images[0]). The HUD images, frames and the alert
 * icon stay, because nothing reloads them.
 */
public final class AssetCache {
    private AssetCache() {
        throw new AssertionError("static only");
    }

    /** Drops the reloadable images and sprites and asks the VM to reclaim them. */
    public static void clear() {
        BaseCanvas.cornerSprite = null;
        BaseCanvas.frameSprite = null;
        GameMIDlet app = BaseCanvas.app;
        if (app != null) {
            if (app.menuScreen != null) {
                app.menuScreen.panelSprite = null;
            }
            if (app.portraits != null) {
                for (int i = 0; i < app.portraits.length; i++) {
                    app.portraits[i] = null;
                }
            }
            if (app.images != null && app.images.length > 0) {
                app.images[0] = null;
            }
        }
        System.gc();
    }
}
