import java.util.Vector;

public final class MenuScreen extends BaseCanvas {
    public byte mode = 0;
    public GameContext game;
    public MenuSprite panelSprite;
    private MenuSprite extraSprite;
    public MenuSprite infoSprite;
    public MenuSprite dialogSprite;
    private MenuSprite mapSprite;
    private MenuSprite markerSprite;
    public Vector ownedItems = new Vector<>();
    public Vector bagItems = new Vector<>();
    public Vector shopItems = new Vector<>();
    private int mapScrollX;
    private int mapScrollY;
    private int markerX;
    private int markerY;
    private int mapWidth;
    private int mapHeight;
    public int pendingAction = 0;
    private MenuItem currentMenu;
    private Vector pendingItems = new Vector<>();
    private Vector[] groupedItems = new Vector[4];
    private Vector[] groupedExtras = new Vector[4];
    private Vector extraItems = new Vector<>();
    public Vector rewardItems = new Vector<>();
    public Vector soldItems = new Vector<>();

    public MenuScreen() {
        pendingState = -99;
        scrollOffset = 0;
        groupedItems = new Vector[4];
        groupedExtras = new Vector[4];
        // Every group slot gets its own vector, so the grouped arrays never hold null.
        for (int i = 0; i < 4; i++) {
            groupedItems[i] = new Vector<>();
            groupedExtras[i] = new Vector<>();
        }
    }

    /**
     * Replaces the touch regions for the given state. Unlisted states keep whatever regions were
     * set before.
     */
    public final void setupHitAreas(byte state) {
        switch (state) {
            case 0:
                BaseCanvas.ui.hitAreas = null;
                BaseCanvas.ui.hitAreas = new HitArea[8];
                BaseCanvas.ui.hitAreas[0] = new HitArea(0, 290, 40, 20);
                BaseCanvas.ui.hitAreas[1] = new HitArea(200, 290, 40, 20);
                BaseCanvas.ui.hitAreas[2] = new HitArea(66, 302, 18, 18);
                BaseCanvas.ui.hitAreas[3] = new HitArea(88, 302, 18, 18);
                BaseCanvas.ui.hitAreas[4] = new HitArea(110, 302, 18, 18);
                BaseCanvas.ui.hitAreas[5] = new HitArea(132, 302, 18, 18);
                BaseCanvas.ui.hitAreas[6] = new HitArea(154, 302, 18, 18);
                BaseCanvas.ui.hitAreas[7] = new HitArea(210, 0, 30, 30);
                return;
            case 5:
                BaseCanvas.ui.hitAreas = null;
                BaseCanvas.ui.hitAreas = new HitArea[1];
                BaseCanvas.ui.hitAreas[0] = new HitArea(0, 260, 240, 60);
                return;
            case 27:
                BaseCanvas.ui.hitAreas = null;
                BaseCanvas.ui.hitAreas = new HitArea[6];
                BaseCanvas.ui.hitAreas[0] = new HitArea(200, 290, 40, 30);
                BaseCanvas.ui.hitAreas[1] = new HitArea(0, 78, 60, 22);
                BaseCanvas.ui.hitAreas[2] = new HitArea(0, 117, 78, 16);
                BaseCanvas.ui.hitAreas[3] = new HitArea(0, 140, 78, 16);
                BaseCanvas.ui.hitAreas[4] = new HitArea(0, 163, 78, 16);
                BaseCanvas.ui.hitAreas[5] = new HitArea(0, 186, 78, 16);
                return;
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
                BaseCanvas.ui.hitAreas = null;
                BaseCanvas.ui.hitAreas = new HitArea[2];
                BaseCanvas.ui.hitAreas[0] = new HitArea(0, 290, 40, 30);
                BaseCanvas.ui.hitAreas[1] = new HitArea(200, 290, 40, 30);
                break;
            case 40:
                BaseCanvas.ui.hitAreas = null;
                BaseCanvas.ui.hitAreas = new HitArea[1];
                BaseCanvas.ui.hitAreas[0] = new HitArea(200, 290, 40, 30);
                return;
            default:
                break;
        }
    }

    /**
     * Hit areas are set before the state-specific reset, so input regions always match the state
     * being entered.
     */
    public final void enterState(byte state) {
        setupHitAreas(state);
        switch (state) {
            case 0:
                selection = 0;
                gridX = 0;
                gridY = 0;
                if (BaseCanvas.ui.busy) {
                    BaseCanvas.ui.reset();
                    return;
                }
                return;
            case 3:
            case 4:
            case 21:
            case 22:
            case 23:
                selection = 1;
                gridX = 0;
                gridY = 0;
                return;
            case 5:
            case 19:
                selection = 1;
                gridX = 0;
                gridY = 0;
                return;
            case 11:
                return;
            case 20:
                // For text states, gridX holds the line count and gridY holds the widest line in
                // pixels.
                gridX = textLines[0].length;
                gridY = 0;
                // widest line of the text
                for (int i = 0; i < textLines[0].length; i++) {
                    if (TextRenderer.getInstance().measure(textLines[0][i]) > gridY) {
                        gridY = TextRenderer.getInstance().measure(textLines[0][i]);
                    }
                }
                selection = 25;
                return;
            case 24:
                selection = 0;
                return;
            case 25:
                frameCounter = 0;
                selection = 0;
                gridX = 0;
                gridY = 0;
                scrollOffset = 0;
                // The bag grid is 5 columns wide, so the cell index is row * 5 + column. Row and
                // column are both zero here, so the first item is shown.
                showItemDescription(bagItems, gridY * 5 + gridX);
                return;
            case 26:
                frameCounter = 0;
                selection = 0;
                gridX = 0;
                gridY = 0;
                scrollOffset = 0;
                // This state uses a 4-column grid, so the index is row * 4 + column.
                showItemDescription(bagItems, (gridY << 2) + gridX);
                return;
            case 27:
                selection = lastSelection;
                return;
            case 29:
                selection = 0;
                scrollOffset = 0;
                // Cleared first, so having no weapon leaves no description from an earlier state.
                descriptionText = null;
                if (game.player.weapon != null) {
                    showDescription(Item.descriptions[game.player.weapon.descriptionId]);
                    return;
                }
                return;
            case 30:
                scrollOffset = 0;
                selection = 0;
                gridX = 0;
                gridY = 0;
                frameCounter = 0;
                showItemDescription(shopItems, gridY * 5 + gridX);
                return;
            case 31:
                selection = 0;
                // A description appears only when the current script entry has type 11. Otherwise
                // the previous description stays.
                if (BaseCanvas.script.entries[BaseCanvas.script.current].type == 11) {
                    showDescription(BaseCanvas.script.texts[BaseCanvas.script.entries[BaseCanvas.script.current].param]);
                    return;
                }
                return;
            case 32:
                selection = storedSelection;
                scrollOffset = 0;
                return;
            case 33:
                scrollOffset = 0;
                selection = 0;
                gridX = 0;
                gridY = 0;
                showItemDescription(bagItems, gridY * 5 + gridX);
                return;
            case 34:
                frameCounter = 0;
                return;
            case 35:
                // The dialog action depends on whether the UI is busy: 6 when idle, 7 when busy.
                if (!BaseCanvas.ui.busy) {
                    dialogSprite.setAction(6);
                    return;
                }
                dialogSprite.setAction(7);
                return;
            case 36:
                frameCounter = 0;
                allocateTextLines(1);
                // The message is wrapped to a width of 150 pixels.
                textLines[0] = TextRenderer.getInstance().wrap(BaseCanvas.strings[44], 150);
                dialogSprite.setAction(8);
                return;
            case 37:
                frameCounter = 0;
                return;
            case 40:
                {
                    frameCounter = 0;
                    mapSprite.setPosition(0, 0);
                    int[] mapBounds = mapSprite.getBounds(0);
                    mapWidth = mapBounds[2];
                    mapHeight = mapBounds[3];
                    // Bounds entry 0 is the whole map, so location markers start at entry 1. Each
                    // entry is read as {x, y, width, height}. Bounds {100, 60, 20, 10} put the
                    // marker at (110, 65).
                    int[] markerBounds = mapSprite.getBounds(BaseCanvas.locationIndex + 1);
                    this.markerX = markerBounds[0] + markerBounds[2] / 2;
                    this.markerY = markerBounds[1] + markerBounds[3] / 2;
                    int markerX = this.markerX;
                    int markerY = this.markerY;
                    int centerX = markerX;
                    MenuScreen screen = this;
                    // center the 240x320 view on the marker, kept inside the map
                    int scrollX = centerX - 120;
                    int scrollY = markerY - 160;
                    // The low bound is checked first. A map narrower than 240 can therefore still
                    // end up with a negative scroll from the else branch.
                    if (scrollX < 0) {
                        scrollX = 0;
                    } else if (scrollX > screen.mapWidth - 240) {
                        scrollX = screen.mapWidth - 240;
                    }
                    if (scrollY < 0) {
                        scrollY = 0;
                    } else if (scrollY > screen.mapHeight - 320) {
                        scrollY = screen.mapHeight - 320;
                    }
                    screen.mapScrollX = scrollX;
                    screen.mapScrollY = scrollY;
                    mapSprite.setPosition(-mapScrollX, -mapScrollY);
                    return;
                }
            case 98:
                dialogSprite.setFrame(0);
                scrollOffset = 0;
                selection = 0;
                gridX = 0;
                gridY = 0;
                break;
            // Resets the player to level 1 with no equipment. In these two states the pending
            // action is set to 17.
            case 99:
            case 100:
                pendingAction = 17;
                setLevel((byte) 1);
                game.player.equipmentBonus = 0;
                if (game.player.weaponId != -1) {
                    // The item is handed back before the slot is cleared, because the reference is
                    // lost once it is set to null. An id of -1 marks an empty slot.
                    BaseCanvas.returnItem(game.player.weapon);
                    game.player.weaponId = -1;
                    game.player.weapon = null;
                }
                if (game.player.armorId != -1) {
                    BaseCanvas.returnItem(game.player.armor);
                    game.player.armorId = -1;
                    game.player.armor = null;
                }
                if (game.player.helmetId != -1) {
                    BaseCanvas.returnItem(game.player.helmet);
                    game.player.helmetId = -1;
                    game.player.helmet = null;
                }
                if (game.player.bootsId != -1) {
                    BaseCanvas.returnItem(game.player.boots);
                    game.player.bootsId = -1;
                    game.player.boots = null;
                }
                if (game.player.accessoryId != -1) {
                    BaseCanvas.returnItem(game.player.accessory);
                    game.player.accessoryId = -1;
                    game.player.accessory = null;
                }
                break;
            case 101:
                mode = 0;
                pendingAction = 0;
                selection = 0;
                gridX = 0;
                gridY = 0;
                if (BaseCanvas.ui.busy) {
                    BaseCanvas.ui.reset();
                    return;
                }
                return;
            case 102:
                pendingAction = 0;
                // Same reset as states 99 and 100, but it leaves no pending action.
                setLevel((byte) 1);
                game.player.equipmentBonus = 0;
                if (game.player.weaponId != -1) {
                    BaseCanvas.returnItem(game.player.weapon);
                    game.player.weaponId = -1;
                    game.player.weapon = null;
                }
                if (game.player.armorId != -1) {
                    BaseCanvas.returnItem(game.player.armor);
                    game.player.armorId = -1;
                    game.player.armor = null;
                }
                if (game.player.helmetId != -1) {
                    BaseCanvas.returnItem(game.player.helmet);
                    game.player.helmetId = -1;
                    game.player.helmet = null;
                }
                if (game.player.bootsId != -1) {
                    BaseCanvas.returnItem(game.player.boots);
                    game.player.bootsId = -1;
                    game.player.boots = null;
                }
                if (game.player.accessoryId != -1) {
                    BaseCanvas.returnItem(game.player.accessory);
                    game.player.accessoryId = -1;
                    game.player.accessory = null;
                }
                frameCounter = 0;
                return;
            case 103:
                pendingAction = 0;
                return;
            case 104:
                pendingAction = 0;
                selection = 0;
                gridX = 0;
                gridY = 0;
                if (BaseCanvas.ui.busy) {
                    BaseCanvas.ui.reset();
                    return;
                }
                return;
            default:
                return;
        }
        // Reached only by the states that break instead of returning, which are 98, 99 and 100.
        frameCounter = 0;
    }

    /**
     * Shows the description of the item at index. An empty vector leaves descriptionText as it
     * was, and a non-empty one needs index below its size.
     */
    private void showItemDescription(Vector items, int index) {
        if (items.size() > 0) {
            Item item = (Item) items.elementAt(index);
            descriptionText = Item.descriptions[item.descriptionId];
            int width = TextRenderer.getInstance().measure(descriptionText);
            // Starting x for the description. For example, with a margin of 4 and a text width of
            // 30, this gives 240 - 4 - 30 - 176 = 30.
            descriptionX = 240 - Layout.margin - width - 176;
            descriptionScroll = 0;
        }
    }

    private void showDescription(int[] text) {
        descriptionText = text;
        int width = TextRenderer.getInstance().measure(descriptionText);
        // Uses the same placement rule as showItemDescription, so both entry paths lay the text
        // out alike.
        descriptionX = 240 - Layout.margin - width - 176;
        descriptionScroll = 0;
    }

    public final void loadStateResources(byte state) {
        BaseCanvas canvas = this;
        // previousState -1 means there is no earlier state, so nothing is kept. Otherwise the
        // current set moves to previousResources so releaseStateResources can compare the two.
        if (previousState == -1) {
            canvas.loadedResources = null;
        } else {
            canvas.previousResources = null;
            canvas.previousResources = canvas.loadedResources;
        }
        switch (state) {
            case 0:
            case 101:
            case 104:
                // Entering the top-level states drops the sprites used only by the map, info and
                // dialog states.
                markerSprite = null;
                infoSprite = null;
                dialogSprite = null;
                mapSprite = null;
                loadedResources = new int[1];
                loadImages(BaseCanvas.ui.commonImages, loadedResources, "often");
                // These shared sprites are loaded once and kept across states and screens.
                // panelSprite is per screen but is also loaded only once.
                if (BaseCanvas.cornerSprite == null) {
                    BaseCanvas.cornerSprite = BaseCanvas.loadSprite("/other", 100);
                }
                if (BaseCanvas.frameSprite == null) {
                    BaseCanvas.frameSprite = BaseCanvas.loadSprite("/other", 95);
                }
                if (panelSprite == null) {
                    panelSprite = BaseCanvas.loadSprite("/other", 98);
                }
                break;
            case 5:
                // A negative param means no head image. loadedResources then stays the same array
                // as previousResources, so the release pass marks every entry as kept.
                if (currentMenu.entries[currentMenu.current].param >= 0) {
                    loadedResources = new int[]{currentMenu.entries[currentMenu.current].param};
                    loadImages(BaseCanvas.ui.headImages, loadedResources, "head");
                }
                break;
            case 40:
                if (markerSprite == null) {
                    markerSprite = BaseCanvas.loadSprite("/menu", 4);
                }
                // This reads markerX and the map scroll that enterState(40) computes. The marker
                // lands right only if that ran before this call.
                markerSprite.setPosition(markerX - mapScrollX, markerY - mapScrollY);
                break;
            default:
                break;
        }
        // The state becomes current only after its resources are loaded.
        currentState = state;
    }

    public final void releaseStateResources() {
        BaseCanvas canvas = this;
        if (previousState == -1) {
            canvas.previousResources = null;
        } else if (canvas.previousResources != null) {
            // keep only resources the new state does not reuse
            for (int i = 0; i < canvas.previousResources.length; i++) {
                for (int j = 0; j < canvas.loadedResources.length; j++) {
                    if (canvas.previousResources[i] == canvas.loadedResources[j]) {
                        // -1 marks an entry the new state still uses. It must not be released.
                        canvas.previousResources[i] = -1;
                        break;
                    }
                }
            }
        }
        // Only leaving state 5 clears the head images. Leaving state 0 returns before any cleanup.
        switch (previousState) {
            case 0:
                return;
            case 5:
                for (int i = 0; i < BaseCanvas.ui.headImages.length; i++) {
                    BaseCanvas.ui.headImages[i] = null;
                }
                break;
            default:
                break;
        }
    }
}
