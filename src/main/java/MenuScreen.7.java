public final class MenuScreen extends BaseCanvas {
    public GameContext session;
    public MenuSprite cursorImage;
    private MenuSprite cursorSprite;
    private MenuSprite mapLayer;

    public final void reset() {
        state = 0;
        for (int i = 0; i < BaseCanvas.shared.primaryCache.length; i++) {
            BaseCanvas.shared.primaryCache[i] = null;
        }
        for (int i = 0; i < BaseCanvas.shared.secondaryCache.length; i++) {
            BaseCanvas.shared.secondaryCache[i] = null;
        }
        mapLayer = null;
        cursorImage = null;
        cursorSprite = null;
        session.selection.index = -1;
        session.primaryData = null;
        session.secondaryData = null;
        session.extraData = null;
    }

    // Maps a tap on an on-screen button to the key code it stands for.
    public final void handleTouch() {
        if (touchX < 0 || touchY < 0) {
            return;
        }
        // Coordinates up to 240 x 320 inclusive are accepted. Anything beyond is ignored and left
        // uncleared.
        if (touchX > 240 || touchY > 320) {
            return;
        }
        // Only state 0 builds its hit areas here. The other states test whatever hitAreas[0] and
        // [1] already hold.
        switch (state) {
            case 0:
                // Two wide soft buttons sit at the bottom corners, with a row of five 18-pixel
                // keys between them 22 pixels apart, and a 30-pixel square at the top right.
                BaseCanvas.shared.hitAreas[0] = new HitArea(0, 290, 40, 20);
                BaseCanvas.shared.hitAreas[1] = new HitArea(200, 290, 40, 20);
                BaseCanvas.shared.hitAreas[2] = new HitArea(66, 302, 18, 18);
                BaseCanvas.shared.hitAreas[3] = new HitArea(88, 302, 18, 18);
                BaseCanvas.shared.hitAreas[4] = new HitArea(110, 302, 18, 18);
                BaseCanvas.shared.hitAreas[5] = new HitArea(132, 302, 18, 18);
                BaseCanvas.shared.hitAreas[6] = new HitArea(154, 302, 18, 18);
                BaseCanvas.shared.hitAreas[7] = new HitArea(210, 0, 30, 30);
                // The first area that contains the tap wins. At most one key is sent per tap.
                if (BaseCanvas.shared.hitAreas[0].contains(touchX, touchY)) {
                    pendingKey = -6;
                    handleInput();
                } else if (BaseCanvas.shared.hitAreas[1].contains(touchX, touchY)) {
                    pendingKey = -7;
                    handleInput();
                } else if (BaseCanvas.shared.hitAreas[2].contains(touchX, touchY)) {
                    // 42, 51, 55, 57, 35 and 48 are the character codes of '*', '3', '7', '9', '#'
                    // and '0'.
                    pendingKey = 42;
                    handleInput();
                } else if (BaseCanvas.shared.hitAreas[3].contains(touchX, touchY)) {
                    pendingKey = 51;
                    handleInput();
                } else if (BaseCanvas.shared.hitAreas[4].contains(touchX, touchY)) {
                    pendingKey = 55;
                    handleInput();
                } else if (BaseCanvas.shared.hitAreas[5].contains(touchX, touchY)) {
                    pendingKey = 57;
                    handleInput();
                } else if (BaseCanvas.shared.hitAreas[6].contains(touchX, touchY)) {
                    pendingKey = 35;
                    handleInput();
                } else if (BaseCanvas.shared.hitAreas[7].contains(touchX, touchY)) {
                    pendingKey = 48;
                    handleInput();
                }
                break;
            case 5:
                if (BaseCanvas.shared.hitAreas[0].contains(touchX, touchY)) {
                    pendingKey = 53;
                    handleInput();
                }
                break;
            case 27:
                if (BaseCanvas.shared.hitAreas[0].contains(touchX, touchY)) {
                    pendingKey = -7;
                    handleInput();
                }
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 38:
            case 98:
                if (BaseCanvas.shared.hitAreas[0].contains(touchX, touchY)) {
                    pendingKey = -6;
                    handleInput();
                } else if (BaseCanvas.shared.hitAreas[1].contains(touchX, touchY)) {
                    pendingKey = -7;
                    handleInput();
                }
                break;
            case 40:
                if (BaseCanvas.shared.hitAreas[0].contains(touchX, touchY)) {
                    pendingKey = -7;
                    handleInput();
                }
                break;
        }
        // Clearing to -1 makes later calls return early until a new touch is recorded, so one tap
        // is not handled twice.
        touchX = -1;
        touchY = -1;
    }

    public final void selectDefaultKey() {
        // 53 is the character code of '5'.
        defaultKey = 53;
        resetPending();
    }
}
