import java.util.Vector;

public final class MenuScreen extends BaseCanvas {

    /**
     * Selects a screen cover that paint draws after the messages and before the state's panel: 1
     * blacks the whole 240x320 screen, 2 leaves a 160 px band between black bars of 80 px at the
     * top and bottom, 3 blacks both halves, and 4 shades the screen with an alpha derived from
     * counter. State 11 sets it when a fade-out finishes. Opcode 24, enterState 101, update state
     * 103 and resetAll clear it, and handleAction ignores every key while it is non-zero.
     */
    public byte fillMode = 0;
    /**
     * World and player this screen works on. paint, update and most input branches read
     * session.player without a check, so the session has to be assigned before this screen
     * updates, paints or handles keys.
     */
    public GameContext session;
    /**
     * Panel sprite loaded once from "/other" when state 0, 101 or 104 loads its resources. Unlike
     * the other menu sprites it is not cleared by resetAll, reset or the free-play entry states.
     */
    public MenuSprite panelSprite;
    /**
     * Script sprite loaded by opcode 1. Each paint call draws it over the scene and the cover and
     * then updates it. State 2 waits until it finishes, opcode 6 drops it, and resetAll clears it.
     */
    private MenuSprite overlay;
    /**
     * Sprite "/menu" 1 placed at the screen centre, whose frame is the page on show. State 27
     * picks frames 0 to 4 for its five options, and in state 32 the frame follows selection 0 to
     * 3, so the sprite itself draws the highlighted option.
     */
    public MenuSprite systemMenu;
    /**
     * Sprite "/menu" 0 at the screen centre, whose frame picks the panel: 0 to 3 are the tabs
     * cycled in state 98, 4 and 5 the buy and sell pages, 6 and 7 the sound page off and on, 8 the
     * help page and 10 the equipment list. handleAction creates it on first use, and resetAll and
     * reset do not clear it.
     */
    public MenuSprite commandMenu;
    /**
     * Scrolling map sprite "/menu" 3. The bounds of frame 0 give the map size, and the bounds of
     * frame locationIndex + 1 give the marker that enterState 40 centres the view on.
     */
    private MenuSprite mapLayer;
    /**
     * Marker sprite "/menu" 4. Each paint of state 40 moves it to the marker's map position minus
     * the scroll offset.
     */
    private MenuSprite cursorSprite;

    /**
     * Up to five int[2] entries {kind, value}, drawn by paint in rows 15 px apart. Kinds 0 and 1
     * draw a number with a trailing icon, 2 draws the icon row of item id value, and 3 draws a
     * notice image. addEvent appends and trims to five, and update drops the oldest entry every 20
     * frames.
     */
    public Vector messages = new Vector<>();
  /**
   * When fillItemList fills it, it holds the very Card objects of cards, so a quantity that
   * removeCard lowers shows in both. For buying it holds new Card objects built from the shop
   * stock. States 25, 26 and 33 page it ten entries at a time, at position page * 10 + index.
   */
  public Vector itemList = new Vector(); // ITENS DA LISTA ATUAL

    /**
     * Shown as a grid by paintThirdTab.
     */
    public Vector cards = new Vector();
  /**
   * Clamped to 0..mapWidth - 240 by enterState 40 and the left and right keys of state 40, so the
   * view's 240 px width stays over the map.
   */
  private int scrollX; // DESLOCAMENTO HORIZONTAL DO MAPA
  /**
   * Clamped to 0..mapHeight - 320 in the same way, for the 320 px view height.
   */
  private int scrollY; // DESLOCAMENTO VERTICAL DO MAPA
    /**
     * Marker centre in map pixels: the left edge of its bounds plus half its width. With bounds x
     * 200 and width 16 it is 208.
     */
    private int markerX;
    private int markerY;
    /**
     * Map width in pixels, taken from the bounds of mapLayer frame 0 in enterState 40 and used as
     * the limit for horizontal scrolling.
     */
    private int mapWidth;
    private int mapHeight;

    /**
     * Step counter for screen transitions, read by paint. Bars grow 8 or 16 px per step, the alpha
     * shade loses 15 per step, and the fade-in and fade-out covers change by 32 px per step.
     * States 11, 12 and 101 to 104 move it towards 0, 10, 12 or 17, whichever ends their
     * transition. enterState and opcodes 23 and 24 set the start value.
     */
    public int counter = 0;
    /**
     * Mission that state 1 is running. Its index moves on when each command completes.
     * handleAction or update state 0 sets it just before entering state 1, and it is nulled when a
     * side mission reaches opcode 99.
     */
    private MenuItem cursor;
    /**
     * Scratch list of the subjects of the current script command. Opcodes 9, 16, 17, 20 and 25
     * fill it, and waiting states 6, 9 and 10 read it again on later ticks. Refilling it while one
     * of those states runs changes which subjects that state moves or waits on.
     */
    private Vector targets = new Vector<>();

    // objects moved by the running script, grouped by kind, with their move parameters
    private Vector[] movers = new Vector[4];

    /**
     * Parallel to movers: entry j of moveParams[k] is the int[4] {target x, target y, axis order,
     * step} for entry j of movers[k]. Both are appended together by opcode 34 and removed together
     * by state 42. Group 0 holds the player, 1 figures, 2 tokens and 3 NPCs.
     */
    private Vector[] moveParams = new Vector[4];

    /**
     * Extra sprite for opcode 25. That opcode empties the list and adds at most one sprite. Paint
     * state 10 draws element 0, and update state 10 ends the command when that sprite reaches its
     * last frame.
     */
    private Vector pendingSprites = new Vector();

    /**
     * Accepted side missions. Update state 0 and handleAction try to run them, the fourth tab
     * lists their current objective texts, opcode 29 moves the running mission here from
     * otherMissions, and opcodes 96 and 99 take them out.
     */
    public Vector children = new Vector();
    /**
     * Side missions loaded by opcode 27 and not yet accepted through opcode 29. handleAction and
     * update state 0 still run them when canRun accepts their current command.
     */
    public Vector otherMissions = new Vector<>();

    public MenuScreen() {
        // -99 is the no-key value for heldKey, keyCode and simulatedKey throughout the class.
        // resetPending compares heldKey with it before clearing the player's held action.
        heldKey = -99;
        subState = 0;
        // Builds the four mover groups, each with a Vector for subjects and one for their
        // parameters, so opcodes 33 and 34 and state 42 can use groups 0 to 3 without null checks.
        movers = new Vector[4];
        moveParams = new Vector[4];
        for (int i = 0; i < 4; i++) {
            movers[i] = new Vector<>();
            moveParams[i] = new Vector<>();
        }
    }

    /**
     * Replaces app.hitAreas with the touch rectangles that handleTouch tests in this state. States
     * without a case keep the previous array. The order of the entries matters, because
     * handleTouch maps each index to a fixed key code for the state.
     */
    public final void setupHitAreas(byte state) {
        switch (state) {
            case 0:
                BaseCanvas.app.hitAreas = null;
                BaseCanvas.app.hitAreas = new HitArea[8];
                // The soft-key strips, 40x20 at the bottom-left and bottom-right corners, come
                // first: handleTouch maps index 0 to -6 and index 1 to -7.
                BaseCanvas.app.hitAreas[0] = new HitArea(0, 290, 40, 20);
                BaseCanvas.app.hitAreas[1] = new HitArea(200, 290, 40, 20);
                // Five 18x18 buttons along the bottom edge, 22 px apart at x 66, 88, 110, 132 and
                // 154. handleTouch turns them into KEY_STAR, KEY_NUM3, KEY_NUM7, KEY_NUM9 and
                // KEY_POUND, in that order.
                BaseCanvas.app.hitAreas[2] = new HitArea(66, 302, 18, 18);
                BaseCanvas.app.hitAreas[3] = new HitArea(88, 302, 18, 18);
                BaseCanvas.app.hitAreas[4] = new HitArea(110, 302, 18, 18);
                BaseCanvas.app.hitAreas[5] = new HitArea(132, 302, 18, 18);
                BaseCanvas.app.hitAreas[6] = new HitArea(154, 302, 18, 18);
                // Top-right 30x30 corner, mapped to KEY_NUM0, which opens the map from free play.
                BaseCanvas.app.hitAreas[7] = new HitArea(210, 0, 30, 30);
                return;
            case 5:
                BaseCanvas.app.hitAreas = null;
                BaseCanvas.app.hitAreas = new HitArea[1];
                // One strip over the bottom 60 px, where the dialogue box is drawn. A tap there
                // acts as KEY_NUM5 and pages the text.
                BaseCanvas.app.hitAreas[0] = new HitArea(0, 260, 240, 60);
                return;
            case 27:
                BaseCanvas.app.hitAreas = null;
                BaseCanvas.app.hitAreas = new HitArea[6];
                // Six rectangles are built, but in state 27 handleTouch tests only index 0, the
                // bottom-right corner, and sends -7 for it.
                BaseCanvas.app.hitAreas[0] = new HitArea(200, 290, 40, 30);
                BaseCanvas.app.hitAreas[1] = new HitArea(0, 78, 60, 22);
                BaseCanvas.app.hitAreas[2] = new HitArea(0, 117, 78, 16);
                BaseCanvas.app.hitAreas[3] = new HitArea(0, 140, 78, 16);
                BaseCanvas.app.hitAreas[4] = new HitArea(0, 163, 78, 16);
                BaseCanvas.app.hitAreas[5] = new HitArea(0, 186, 78, 16);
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
                // The panel states 28 to 38 and the tab bar 98 share two 40x30 soft-key corners.
                // This case ends with break instead of return, which has the same effect because
                // nothing follows the switch.
                BaseCanvas.app.hitAreas = null;
                BaseCanvas.app.hitAreas = new HitArea[2];
                BaseCanvas.app.hitAreas[0] = new HitArea(0, 290, 40, 30);
                BaseCanvas.app.hitAreas[1] = new HitArea(200, 290, 40, 30);
                break;
            case 40:
                BaseCanvas.app.hitAreas = null;
                BaseCanvas.app.hitAreas = new HitArea[1];
                // The map offers only the back corner. Scrolling is done with keys.
                BaseCanvas.app.hitAreas[0] = new HitArea(200, 290, 40, 30);
                return;
            default:
                break;
        }
    }

    /**
     * Resets the cursor fields, counters and sprite frames a state expects on entry, after
     * building its touch areas. Most cases return at once. Cases 98 and 99/100 break instead and
     * reach the last line, which also zeroes delay.
     */
    public final void enterState(byte state) {
        setupHitAreas(state);
        switch (state) {
            case 0:
                // Free play clears selection, index and page, and restarts the sound if it is
                // enabled.
                selection = 0;
                index = 0;
                page = 0;
                if (BaseCanvas.app.soundEnabled) {
                    BaseCanvas.app.startSound();
                    return;
                }
                return;
            case 3:
            case 4:
            case 21:
            case 22:
            case 23:
                // selection is the textLines block being paged. For the prompt states 21 to 23,
                // block 0 holds the speaker's name, which paintPrompt draws on its own, so paging
                // starts at block 1.
                selection = 1;
                index = 0;
                page = 0;
                return;
            case 5:
            case 19:
                // Dialogue states 5 and 19 start at block 1 for the same reason: opcode 5 puts the
                // speaker name in block 0 and the text in block 1.
                selection = 1;
                index = 0;
                page = 0;
                return;
            case 11:
                return;
            case 20:
                // For text states, index holds the line count and page holds the widest line in
                // pixels.
                index = textLines[0].length;
                page = 0;
                // widest line of the text
                for (int i = 0; i < textLines[0].length; i++) {
                    if (Fonts.getInstance().measure(textLines[0][i]) > page) {
                        page = Fonts.getInstance().measure(textLines[0][i]);
                    }
                }
                // selection is left at 25. Neither the key handler nor paint of state 20 reads it,
                // since paint draws textLines[0] in one frame sized from index and page.
                selection = 25;
                return;
            case 24:
                // The buy/sell choice opens on option 0, buy.
                selection = 0;
                return;
            case 25:
                // The shop list opens on its first entry with no footer message, and the first
                // item's description shows at once. page and index are both 0 here, so the
                // position passed is 0.
                delay = 0;
                selection = 0;
                index = 0;
                page = 0;
                subState = 0;
                selectFromList(itemList, page * 5 + index);
                return;
            case 26:
                delay = 0;
                selection = 0;
                index = 0;
                page = 0;
                subState = 0;
                // Same entry for the sell list. (page << 2) + index is also 0 at this point.
                selectFromList(itemList, (page << 2) + index);
                return;
            case 27:
                // Reopens the five-option menu on the option last entered, which handleInput saved
                // in lastSelection before it left.
                selection = lastSelection;
                return;
            case 29:
                selection = 0;
                subState = 0;
                // The equipment tab opens on the weapon slot. The description is cleared first, so
                // an empty slot shows none.
                descriptionText = null;
                if (session.player.weapon != null) {
                    showDescription(Card.descriptions[session.player.weapon.id]);
                    return;
                }
                return;
            case 30:
                subState = 0;
                selection = 0;
                index = 0;
                page = 0;
                delay = 0;
                // Items tab: the first card's description is shown, or the previous description is
                // kept when cards is empty, because selectFromList does nothing then.
                selectFromList(cards, page * 5 + index);
                return;
            case 31:
                selection = 0;
                // Quest tab opens on the main mission. Its text is shown only while the mission's
                // current command is an objective (opcode 11), whose param indexes the mission's
                // texts.
                if (mainMission.commands[mainMission.index].opcode == 11) {
                    showDescription(mainMission.texts[mainMission.commands[mainMission.index].param]);
                    return;
                }
                return;
            case 32:
                // The system page opens on chosenOption, which handleAction resets to 0 and
                // handleInput sets to the last option confirmed.
                selection = chosenOption;
                subState = 0;
                return;
            case 33:
                selection = 0;
                index = 0;
                page = 0;
                selectFromList(itemList, page * 5 + index);
                return;
            case 34:
                delay = 0;
                return;
            case 35:
                // The sound page's frame shows the current setting, 6 for off and 7 for on, the
                // same frames toggleSound sets when it flips it.
                if (!BaseCanvas.app.soundEnabled) {
                    commandMenu.setFrame(6);
                    return;
                }
                commandMenu.setFrame(7);
                return;
            case 36:
                delay = 0;
                // Help text is wrapped to 150 px into textLines[0]. scrollHelpText then scrolls it
                // with subState as the first visible line.
                allocateLines(1);
                textLines[0] = Fonts.getInstance().wrap(BaseCanvas.texts[44], 150);
                commandMenu.setFrame(8);
                return;
            case 37:
                delay = 0;
                return;
            case 40:
                {
                    delay = 0;
                    // The layer is placed at the origin before its bounds are read, so the bounds
                    // are map coordinates rather than screen coordinates.
                    mapLayer.setPosition(0, 0);
                    // Bounds entries 2 and 3 are read as width and height, and entries 0 and 1 as
                    // the left and top edges, as the marker centre below shows.
                    int[] mapBounds = mapLayer.getBounds(0);
                    mapWidth = mapBounds[2];
                    mapHeight = mapBounds[3];
                    // Frame locationIndex + 1 holds the marker of the current location, while
                    // frame 0's bounds give the map size.
                    int[] markerBounds = mapLayer.getBounds(BaseCanvas.locationIndex + 1);
                    markerX = markerBounds[0] + markerBounds[2] / 2;
                    markerY = markerBounds[1] + markerBounds[3] / 2;
                    // center the 240x320 view on the marker, kept inside the map
                    scrollX = markerX - 120;
                    scrollY = markerY - 160;
                    // On a 480 px wide map the limit is 240, so markerX 450 gives 330, which is
                    // clamped to 240. markerX 90 gives -30, which is clamped to 0.
                    if (scrollX < 0) {
                        scrollX = 0;
                    } else if (scrollX > mapWidth - 240) {
                        scrollX = mapWidth - 240;
                    }
                    if (scrollY < 0) {
                        scrollY = 0;
                    } else if (scrollY > mapHeight - 320) {
                        scrollY = mapHeight - 320;
                    }
                    // The layer is drawn at minus the scroll offset, so map point (scrollX,
                    // scrollY) lands on the screen's top-left corner.
                    mapLayer.setPosition(-scrollX, -scrollY);
                    return;
                }
            case 98:
                // The tab bar is entered with the tab frame handleAction or a back key chose. Here
                // the sprite's animation is reset and the cursor fields cleared before the break
                // to delay = 0.
                commandMenu.setAnimation(0);
                subState = 0;
                selection = 0;
                index = 0;
                page = 0;
                break;
            case 99:
            case 100:
                // States 99 and 100 put the player back at level 1 with all gear in the inventory.
                // counter 17 feeds the countdown of update state 99, which ticks the world until
                // the counter reaches 0.
                counter = 17;
                // Going back to level 1 refills HP and MP and subtracts the growth of every level
                // lost from each stat. See setLevel.
                setLevel((byte) 1);
                session.player.equipmentBonus = 0;
                // Each filled gear slot (id other than -1) gives its card back to cards through
                // addCard, which stacks it onto an owned card of the same id. The slot's id
                // becomes -1 and its card null. equipmentBonus is set to 0 just before.
                if (session.player.weaponId != -1) {
                    addCard(session.player.weapon);
                    session.player.weaponId = -1;
                    session.player.weapon = null;
                }
                if (session.player.armorId != -1) {
                    addCard(session.player.armor);
                    session.player.armorId = -1;
                    session.player.armor = null;
                }
                if (session.player.helmetId != -1) {
                    addCard(session.player.helmet);
                    session.player.helmetId = -1;
                    session.player.helmet = null;
                }
                if (session.player.bootsId != -1) {
                    addCard(session.player.boots);
                    session.player.bootsId = -1;
                    session.player.boots = null;
                }
                if (session.player.accessoryId != -1) {
                    addCard(session.player.accessory);
                    session.player.accessoryId = -1;
                    session.player.accessory = null;
                }
                break;
            case 101:
                // Entry from the load path clears any screen cover and the transition counter, so
                // paintFadeIn starts from a fully black screen.
                fillMode = 0;
                counter = 0;
                selection = 0;
                index = 0;
                page = 0;
                if (BaseCanvas.app.soundEnabled) {
                    BaseCanvas.app.startSound();
                    return;
                }
                return;
            case 102:
                // State 102, entered from the confirm of state 34, resets level and gear like 99
                // and 100, but starts counter at 0 for the 12-tick cover of update state 102.
                counter = 0;
                setLevel((byte) 1);
                session.player.equipmentBonus = 0;
                if (session.player.weaponId != -1) {
                    addCard(session.player.weapon);
                    session.player.weaponId = -1;
                    session.player.weapon = null;
                }
                if (session.player.armorId != -1) {
                    addCard(session.player.armor);
                    session.player.armorId = -1;
                    session.player.armor = null;
                }
                if (session.player.helmetId != -1) {
                    addCard(session.player.helmet);
                    session.player.helmetId = -1;
                    session.player.helmet = null;
                }
                if (session.player.bootsId != -1) {
                    addCard(session.player.boots);
                    session.player.bootsId = -1;
                    session.player.boots = null;
                }
                if (session.player.accessoryId != -1) {
                    addCard(session.player.accessory);
                    session.player.accessoryId = -1;
                    session.player.accessory = null;
                }
                delay = 0;
                return;
            case 103:
                // State 103, entered from the confirm of state 38, starts counter at 0. Update
                // state 103 resets the game when that counter reaches 10.
                counter = 0;
                return;
            case 104:
                // Arrival state 104 starts counter at 0, so paintFadeIn begins fully black and
                // uncovers 32 px per tick.
                counter = 0;
                selection = 0;
                index = 0;
                page = 0;
                if (BaseCanvas.app.soundEnabled) {
                    BaseCanvas.app.startSound();
                    return;
                }
                return;
            default:
                return;
        }
        // Reached only by cases 98 and 99/100, which break instead of returning.
        delay = 0;
    }

    /**
     * Shows the description of the card at position index in items and resets its scroll. An empty
     * list leaves the previous description. index has to be below items.size(), because elementAt
     * throws otherwise.
     */
    private void selectFromList(Vector items, int index) {
        if (items.size() > 0) {
            Card item = (Card) items.elementAt(index);
            descriptionText = Card.descriptions[item.id];
            int width = Fonts.getInstance().measure(descriptionText);
            // Derived from the screen width 240, the margin and the text's width: with a margin of
            // 5 and a 30 px text it is 240 - 5 - 30 - 176 = 29. Wider texts give smaller values,
            // down to negative ones.
            descriptionX = 240 - Layout.margin - width - 176;
            descriptionScroll = 0;
        }
    }

    /**
     * Shows any text, such as a mission objective or an equipped card's description, and resets
     * its scroll the same way selectFromList does.
     */
    private void showDescription(int[] text) {
        descriptionText = text;
        int width = Fonts.getInstance().measure(descriptionText);
        // Uses the same placement rule as selectFromList, so both entry paths lay the text
        // out alike.
        descriptionX = 240 - Layout.margin - width - 176;
        descriptionScroll = 0;
    }

    /**
     * Loads what a state needs and then records it as the current state. The previous list of
     * loaded image ids moves to previousResources, so that releaseStateResources can compare the
     * two lists.
     */
    public final void loadStateResources(byte state) {
        // previousState -1 means no state ran before, so the old list is dropped rather than kept
        // for comparison.
        if (previousState == -1) {
            loadedResources = null;
        } else {
            previousResources = null;
            previousResources = loadedResources;
        }
        switch (state) {
            case 0:
            case 101:
            case 104:
                // The free-play entry states drop the cursor, menu and map sprites, so they are
                // loaded again on next use. They also load the "often" image set through
                // loadImages with a one-slot loadedResources array.
                cursorSprite = null;
                systemMenu = null;
                commandMenu = null;
                mapLayer = null;
                loadedResources = new int[1];
                loadImages(BaseCanvas.app.images, loadedResources, "often");
                // These three sprites are loaded once and reused. The null checks keep later
                // entries into these states from loading them again.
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
                // A dialogue command with a portrait (param 0 or more) loads that one portrait.
                // Paint state 5 draws app.portraits[param], so the portrait must be in place
                // before that paint.
                if (cursor.commands[cursor.index].param >= 0) {
                    loadedResources = new int[]{cursor.commands[cursor.index].param};
                    loadImages(BaseCanvas.app.portraits, loadedResources, "head");
                }
                break;
            case 40:
                if (cursorSprite == null) {
                    // The cursor sprite is kept across state changes until reset or resetAll nulls
                    // it. It is placed at the marker's screen position, as paint does on every
                    // frame.
                    cursorSprite = BaseCanvas.loadSprite("/menu", 4);
                }
                cursorSprite.setPosition(markerX - scrollX, markerY - scrollY);
                break;
            default:
                break;
        }
        // state changes only after the state's resources are in place.
        this.state = state;
    }

    /**
     * Frees what the state being left used. Ids that the new state also loaded are marked -1
     * first: previous {3, 7} and loaded {7} leave previous {3, -1}.
     */
    public final void releaseStateResources() {
        if (previousState == -1) {
            previousResources = null;
        } else if (previousResources != null) {
            // keep only resources the new state does not reuse
            for (int i = 0; i < previousResources.length; i++) {
                for (int j = 0; j < loadedResources.length; j++) {
                    // One match is enough to mark an id, so the inner loop stops at the first one.
                    if (previousResources[i] == loadedResources[j]) {
                        previousResources[i] = -1;
                        break;
                    }
                }
            }
        }
        switch (previousState) {
            case 0:
                return;
            case 5:
                // Leaving a dialogue drops every portrait reference, including the one
                // loadStateResources loaded for it.
                for (int i = 0; i < BaseCanvas.app.portraits.length; i++) {
                    BaseCanvas.app.portraits[i] = null;
                }
                break;
            default:
                break;
        }
    }

  /**
   * Applies the pending keyCode to the current state and then clears it, so each press acts once.
   * Taps reach here through handleTouch, which sets keyCode first. Most states treat -5 and
   * KEY_NUM5 as confirm, -7 as back, and KEY_NUM2/4/6/8 as moves.
   */
  public final void handleInput() {
    if (keyCode != -99) { // SE ALGUMA TECLA FOI PRESSIONADA
      switch (state) { // DE ACORDO COM O ESTADO ATUAL DO MENU
        case 0:
          // Free play hands every key to handleAction, which also checks fillMode.
          handleAction();
        break;

        case 5: // AVANCA O TEXTO DO DIALOGO
          switch (keyCode) {
            case -5:
            case KEY_NUM5:
              if (index < textLines[selection].length - 2) {
                index += 2;
                page = index / 2;
                break;
              }
              if (selection < textLines.length - 1) {
                selection = selection + 1;
                index = 0;
                page = 0;
                break;
              }
              // The dialogue command (opcode 5) ends here. The index moves past it, the player
              // that opcode 5 locked is freed, and state 1 runs the next command.
              cursor.index++;
              session.player.locked = false;
              changeState(state, (byte)1);
            break;
          }
        break;

        case 7:
          // Opcode 10 with a non-zero id waits here for the player to press the key it named, and
          // every other key is ignored. Clearing simulatedKey lets update state 7 advance the
          // script.
          if (keyCode == simulatedKey) {
            handleAction();
            simulatedKey = -99;
          }
        break;

        case 19:
          switch (keyCode) {
            case -5:
            case KEY_NUM5:
              if (index < textLines[selection].length - 2) {
                index += 2;
                page = index / 2;
                break;
              }
              if (selection < textLines.length - 1) {
                selection = selection + 1;
                index = 0;
                page = 0;
                break;
              }
              // State 19's text returns to free play once its last page is passed.
              changeState(state, (byte)0);
            break;
          }
        break;

        case 20:
          switch (keyCode) {
            case -5:
            case KEY_NUM5:
              // State 20 shows everything in one frame, so a confirm closes it.
              changeState(state, (byte)0);
            break;
          }
        break;

        case 21:
          switch (keyCode) {
            case -5:
            case KEY_NUM5:
              if (index < textLines[selection].length - 2) {
                index += 2;
                page = index / 2;
                break;
              }
              if (selection < textLines.length - 1) {
                selection = selection + 1;
                index = 0;
                page = 0;
                break;
              }

              // After the talk, an NPC whose timer had run out gets -1, and an NPC talked to more
              // than once is marked finished. session.npc is dropped so the next press looks for a
              // new partner.
              if (session.npc.timer <= 0)
                session.npc.timer = -1;

              if (session.npc.talkCount > 1)
                session.npc.finished = true;

              session.npc = null;
              changeState(state, (byte)0);
            break;
          }
        break;

        case 22:
          switch (keyCode) {
            case -5:
            case KEY_NUM5:
              if (index < textLines[selection].length - 2) {
                index += 2;
                page = index / 2;
                break;
              }
              if (selection < textLines.length - 1) {
                selection = selection + 1;
                index = 0;
                page = 0;
                break;
              }
              // Once the area text is read, the buy/sell choice opens.
              changeState(state, (byte)24);
            break;
          }
        break;

        case 23:
          switch (keyCode) {
            case -5:
            case KEY_NUM5:
              if (index < textLines[selection].length - 2) {
                index += 2;
                page = index / 2;
                break;
              }
              if (selection < textLines.length - 1) {
                selection = selection + 1;
                index = 0;
                page = 0;
                break;
              }
              // Leaving the area: status -1 replaces the -2 that handleAction set on entry, and
              // the area is no longer current.
              session.area.status = -1;
              session.area = null;
              changeState(state, (byte)0);
            break;
          }
        break;

        case 24: // ESCOLHA ENTRE COMPRAR E VENDER
          switch (keyCode) {
            case -5:
            case KEY_NUM5:
              if (selection == 0) {
                // Buy: the area type picks the shop, and every stock id becomes a new Card in
                // itemList, replacing whatever the list held before.
                byte shopId = Area.shopIds[session.area.type];
                int count = ShopStock.items[shopId].length;
                itemList.removeAllElements();
                for (int i = 0; i < count; i++) {
                  Card card = new Card(ShopStock.items[shopId][i]);
                  itemList.addElement(card);
                }
                // Frame 4 shows the buy page, and state 25 pages the new list.
                commandMenu.setFrame(4);
                changeState(state, (byte)25);
                break;
              }
              if (selection == 1) {
                // Sell: every owned card except type 35 is listed on frame 5. These are the same
                // objects as in cards.
                commandMenu.setFrame(5);
                fillItemList((byte)5);
                changeState(state, (byte)26);
              }
            break;

            case KEY_NUM2:
              // With two options, adding 1 or 3 and taking the result modulo 2 both flip between 0
              // and 1.
              selection = (selection + 1) % 2;
            break;

            case KEY_NUM8:
              selection = (selection + 3) % 2;
            break;

            case -7: // "voltar" foi pressionado
            {
              allocateLines(Area.textEnd[session.area.type] - Area.textStart[session.area.type] + 2);
              int offset = 0;
              if (Area.skipStart[session.area.type] >= 0)
                offset = Area.skipEnd[session.area.type] - Area.skipStart[session.area.type];

              for (int i = 0; i < textLines.length; i++)
                if (i == 0)
                  showText(Area.names[session.area.type], i, 240);
                else
                  showText(session.area.texts[(i - 1) + offset], i, 240);

              changeState(state, (byte)23);
            }
            break;
          }
        break;

        case 25: // COMPRA DE ITENS
          switch (keyCode) {
            case -6: // "ok" foi pressionado
            case -5:
            case KEY_NUM5:
              // subState 0 is browsing. 10 means a message is on the footer, and the next confirm
              // only clears it.
              if (subState == 0) {
                // The list is paged ten to a page, so the absolute position is page * 10 + index.
                // With page 1 and index 3 it is 13.
                Card card = (Card)itemList.elementAt(page * 10 + index);
                // The full price is paid. The card object from the list goes to addCard, which
                // either stores it in cards or adds a copy to an owned card of the same id.
                if (session.player.gold >= Card.prices[card.id]) {
                  session.player.gold -= Card.prices[card.id];
                  addCard(card);
                  message = texts[15];
                  subState = 10;
                }
                else {
                  message = texts[16];
                  subState = 10;
                }
              }
              else {
                // Any confirm while a message shows only dismisses it.
                subState = 0;
              }
            break;

            case KEY_NUM4:
              if (subState == 0) {
                // Left moves back one entry. At index 0 of a later page it goes to index 9 of the
                // page before, since (0 + 9) % 10 is 9. At the very first entry nothing moves, but
                // the description is refreshed.
                if (index > 0 || index == 0 && page > 0) {
                  if (index == 0)
                    page--;
                  index = (index + 9) % 10;
                }
                selectFromList(itemList, page * 10 + index);
              }
            break;

            case KEY_NUM6:
              if (subState == 0) {
                // Right stops at the last entry. From index 9 it goes to index 0 of the next page,
                // since (9 + 11) % 10 is 0.
                if (page * 10 + index < itemList.size() - 1) {
                  if (index == 9)
                    page++;
                  index = (index + 11) % 10;
                }
                selectFromList(itemList, page * 10 + index);
              }
            break;

            case -7: // "voltar" foi pressionado
              if (subState == 0) {
                // Back from the list shows the area text again and leaves through state 23, as
                // back from the buy/sell choice does.
                allocateLines(Area.textEnd[session.area.type] - Area.textStart[session.area.type] + 2);
                int offset = 0;

                if (Area.skipStart[session.area.type] >= 0)
                  offset = Area.skipEnd[session.area.type] - Area.skipStart[session.area.type];

                for (int i = 0; i < textLines.length; i++)
                  if (i == 0)
                    showText(Area.names[session.area.type], i, 240);
                  else
                    showText(session.area.texts[(i - 1) + offset], i, 240);

                changeState(state, (byte)23);
              }
            break;
          }
        break;

        case 26: // VENDA DE ITENS
          switch (keyCode) {
            case KEY_NUM4:
              if (subState == 0) {
                if (index > 0 || index == 0 && page > 0) {
                  if (index == 0)
                    page--;
                  index = (index + 9) % 10;
                }
                selectFromList(itemList, page * 10 + index);
              }
            break;

            case KEY_NUM6:
              if (subState == 0) {
                if (page * 10 + index < itemList.size() - 1) {
                  if (index == 9)
                    page++;
                  index = (index + 11) % 10;
                }
                selectFromList(itemList, page * 10 + index);
              }
            break;

            case KEY_NUM5:
              if (subState == 0) {
                if (itemList.size() > 0) {
                  Card card = (Card)itemList.elementAt(page * 10 + index);
                  // A sale pays a fifth of the price with integer division, so a price of 48 gives
                  // 9.
                  session.player.gold += Card.prices[card.id] / 5;
                  removeItemAt(page * 10 + index);
                  if (itemList.size() > 0) {
                    // A quantity still at 1 after removeItemAt means the entry left the list,
                    // since removeCard lowers only quantities above 1. If it was the last entry,
                    // the cursor steps back one: with 11 items, selling position 10 (page 1, index
                    // 0) leaves 10 items and moves to page 0, index 9.
                    if (card.quantity == 1) {
                      if (page * 10 + index == itemList.size()) {
                        if (index > 0 || index == 0 && page > 0) {
                          if (index == 0)
                            page--;
                          index = (index + 9) % 10;
                        }
                      }
                      selectFromList(itemList, page * 10 + index);
                    }
                  }
                  message = texts[17];
                  subState = 10;
                }
                else {
                  // With nothing left to sell the footer shows a different message.
                  message = texts[18];
                  subState = 10;
                }
              }
              else {
                subState = 0;
              }
            break;

            case -7: // "voltar" foi pressionado
              if (subState == 0) {
                allocateLines(Area.textEnd[session.area.type] - Area.textStart[session.area.type] + 2);
                int offset = 0;
                if (Area.skipStart[session.area.type] >= 0)
                  offset = Area.skipEnd[session.area.type] - Area.skipStart[session.area.type];
                for (int i = 0; i < textLines.length; i++)
                  if (i == 0)
                    showText(Area.names[session.area.type], i, 240);
                  else
                    showText(session.area.texts[(i - 1) + offset], i, 240);
                changeState(state, (byte)23);
              }
            break;
          }
        break;

        case 27:
          switch (keyCode) {
            case KEY_NUM2:
              // Five options: adding 4 moves up and adding 6 moves down, both modulo 5, so up from
              // 0 wraps to 4 and down from 4 wraps to 0.
              selection = (selection + 4) % 5;
            break;

            case KEY_NUM8:
              selection = (selection + 6) % 5;
            break;

            case -5:
            case KEY_NUM5:
              // Saved so that enterState 27 reopens on this option after the page closes.
              lastSelection = selection;
              // The system menu sprite is loaded once, on first use, and placed at 120,160. It is
              // then reused for options 0 to 4, which map to states 28 to 32.
              if (systemMenu == null) {
                systemMenu = BaseCanvas.loadSprite("/menu", 1);
                systemMenu.setPosition(120, 160);
              }

              if (selection == 0)
              {
                systemMenu.setFrame(0);
                changeState(state, (byte)28);
              }
              else
              if (selection == 1)
              {
                systemMenu.setFrame(1);
                changeState(state, (byte)29);
              }
              else
              if (selection == 2)
              {
                systemMenu.setFrame(2);
                changeState(state, (byte)30);
              }
              else
              if (selection == 3)
              {
                systemMenu.setFrame(3);
                changeState(state, (byte)31);
              }
              else
              if (selection == 4)
              {
                // The system page starts on option 0 with no footer message, and its sprite frame
                // follows selection while it is open.
                chosenOption = 0;
                subState = 0;
                systemMenu.setFrame(4);
                changeState(state, (byte)32);
              }
            break;

            case -7: // "voltar" foi pressionado
              // Back closes the menu and returns to free play. lastSelection keeps its earlier
              // value.
              changeState(state, (byte)0);
            break;
          }
        break;

        case 28:
          switch (keyCode) {
            case -7: // "voltar" foi pressionado
              // Back from a tab page goes to the tab bar of state 98, which draws the tab matching
              // commandMenu's frame.
              changeState(state, (byte)98);
            break;
          }
        break;

        case 29: // ESCOLHA DO ESPACO DE EQUIPAMENTO
          switch (keyCode) {
            case -5:
            case -6:
            case KEY_NUM5: // "ok" foi pressionado
              // Slot 0 lists weapons (types 20 to 27), slot 1 lists fillItemList type 2 (type 31
              // or 32 by heroType) and slot 2 lists type 28. subState keeps the slot for state 33,
              // which equips into the matching field.
              if (selection == 0)
                fillItemList((byte)0);
              else
              if (selection == 1)
                fillItemList((byte)2);
              else
              if (selection == 2)
                fillItemList((byte)1);
              subState = selection;
              // Frame 10 is the equipment list panel that state 33 paints.
              commandMenu.setFrame(10);
              changeState(state, (byte)33);
            break;

            case KEY_NUM4:
              // Three slots: adding 2 moves left and adding 4 moves right, both modulo 3. The
              // equipped card's description is shown only when the slot holds a card.
              selection = (selection + 2) % 3;
              descriptionText = null;

              if (selection == 0) {
                if (session.player.weapon != null)
                  showDescription(Card.descriptions[session.player.weapon.id]);
              } else if (selection == 1) {
                if (session.player.armor != null)
                  showDescription(Card.descriptions[session.player.armor.id]);
              } else if (selection == 2) {
                if (session.player.accessory != null)
                  showDescription(Card.descriptions[session.player.accessory.id]);
              }
            break;

            case KEY_NUM6:
              selection = (selection + 4) % 3;
              descriptionText = null;

              if (selection == 0) {
                if (session.player.weapon != null)
                  showDescription(Card.descriptions[session.player.weapon.id]);
              } else if (selection == 1) {
                if (session.player.armor != null)
                  showDescription(Card.descriptions[session.player.armor.id]);
              } else if (selection == 2) {
                if (session.player.accessory != null)
                  showDescription(Card.descriptions[session.player.accessory.id]);
              }
            break;

            case -7: // "voltar" foi pressionado
              changeState(state, (byte)98);
            break;
          }
        break;

        case 30: // USO DE ITENS
          switch (keyCode) {
            case -5:
            case KEY_NUM5:
              // The item grid has two rows of five per page of ten. Only HP/MP items (types 0 to
              // 2) and stat items (types 11 to 19) can be used here, and other types do nothing.
              if (subState == 0 && cards.size() > 0) {
                Card card = (Card)cards.elementAt(page * 10 + index);
                if (Card.types[card.id] >= 0 && Card.types[card.id] <= 2) {
                  // Before the last copy of the last card is used, the cursor steps back one so it
                  // does not point past the end. Stat items take the same step below.
                  if (page * 10 + index == cards.size() - 1) {
                    if (card.quantity == 1) {
                      if (index > 0 || index == 0 && page > 0) {
                        if (index == 0)
                          page--;
                        index = (index + 9) % 10;
                      }
                    }
                  }
                  // HP and MP restores are added and then capped at their maxima: 90 of 100 HP
                  // plus 30 gives 100.
                  session.player.hp += Card.hpRestore[card.id];
                  session.player.mp += Card.mpRestore[card.id];
                  if (session.player.hp > session.player.maxHp)
                    session.player.hp = session.player.maxHp;
                  if (session.player.mp > session.player.maxMp)
                    session.player.mp = session.player.maxMp;
                  removeCard(card);
                  if (card.quantity == 1)
                    selectFromList(cards, page * 10 + index);
                  // subState 10 blocks moving and back until a confirm dismisses the message.
                  subState = 10;
                  message = texts[31];
                } else
                if (Card.types[card.id] >= 11 && Card.types[card.id] <= 19) {
                  if (page * 10 + index == cards.size() - 1) {
                    if (card.quantity == 1) {
                      if (index > 0 || index == 0 && page > 0) {
                        if (index == 0)
                          page--;
                        index = (index + 9) % 10;
                      }
                    }
                  }
                  // A stat item adds its bonus through applyCard before one copy is removed.
                  applyCard(card);
                  removeCard(card);
                  if (card.quantity == 1)
                    selectFromList(cards, page * 10 + index);
                  subState = 10;
                  message = texts[32];
                }
              }
              else {
                subState = 0;
              }
            break;

            case KEY_NUM2:
              if (subState == 0) {
                // Up moves one row of five. From the top row of a later page it goes to the bottom
                // row of the page before: index 2 on page 1 becomes index 7 on page 0, since (2 +
                // 5) % 10 is 7.
                if (page > 0 || index >= 5) {
                  if (index < 5)
                    page--;
                  index = (index + 5) % 10;
                }
                selectFromList(cards, page * 10 + index);
              }
            break;

            case KEY_NUM8:
              if (subState == 0) {
                // Down moves one row only when an entry exists five places further on. From the
                // bottom row it goes to the top row of the next page: index 7 becomes (7 + 15) %
                // 10 = 2 on the next page.
                if (page * 10 + index < cards.size() - 5) {
                  if (index >= 5)
                    page++;
                  index = (index + 15) % 10;
                }
                selectFromList(cards, page * 10 + index);
              }
            break;

            case KEY_NUM4:
              // Left and right step one entry and cross pages as in the shop list. Here the checks
              // also need subState 0.
              if (subState == 0 && (index > 0 || index == 0 && page > 0)) {
                if (index == 0)
                  page--;
                index = (index + 9) % 10;
                selectFromList(cards, page * 10 + index);
              }
            break;

            case KEY_NUM6:
              if (subState == 0 && page * 10 + index < cards.size() - 1) {
                if (index == 9)
                  page++;
                index = (index + 11) % 10;
                selectFromList(cards, page * 10 + index);
              }
            break;

            case -7: // "voltar" foi pressionado
              // Back is ignored while a message is on the footer.
              if (subState == 0)
                changeState(state, (byte)98);
            break;
          }
        break;

        case 31:
          switch (keyCode) {
            case -7: // "voltar" foi pressionado
              changeState(state, (byte)98);
            break;

            case KEY_NUM2:
              // selection 0 is the main mission, and 1 to children.size() are the accepted
              // missions, child selection - 1. Moves stop at both ends and do nothing while there
              // are no children.
              if (children.size() > 0) {
                if (selection > 0)
                  selection--;
                if (selection == 0)
                  showDescription(mainMission.texts[mainMission.commands[mainMission.index].param]);
                else
                {
                  // A child's text comes from its own texts array, indexed by the param of its
                  // current command.
                  MenuItem menuItem = (MenuItem)children.elementAt(selection - 1);
                  showDescription(menuItem.texts[menuItem.commands[menuItem.index].param]);
                }
              }
            break;

            case KEY_NUM8:
              if (children.size() > 0) {
                if (selection < children.size())
                  selection++;
                if (selection == 0)
                  showDescription(mainMission.texts[mainMission.commands[mainMission.index].param]);
                else
                {
                  MenuItem menuItem = (MenuItem)children.elementAt(selection - 1);
                  showDescription(menuItem.texts[menuItem.commands[menuItem.index].param]);
                }
              }
            break;
          }
        break;

        case 32:
          switch (keyCode) {
            case KEY_NUM2:
              if (subState == 0) {
                // Four options wrap: adding 3 moves up and adding 5 moves down, modulo 4, and the
                // sprite frame follows so the option shows highlighted.
                selection = (selection + 3) % 4;
                systemMenu.setFrame(selection);
              }
            break;

            case KEY_NUM8:
              if (subState == 0) {
                selection = (selection + 5) % 4;
                systemMenu.setFrame(selection);
              }
            break;

            case -5: // "ok" foi pressionado
            case KEY_NUM5:
              if (subState == 0) {
                chosenOption = (byte)selection;
                if (selection == 0) {
                  // Option 0 opens the confirm page of state 38 only when SaveGame.exists()
                  // reports a save. Otherwise the footer shows a message.
                  if (SaveGame.exists())
                    changeState(state, (byte)38);
                  else {
                    message = texts[39];
                    subState = 10;
                  }
                } else if (selection == 1)
                  changeState(state, (byte)35);
                else if (selection == 2)
                  changeState(state, (byte)36);
                else if (selection == 3)
                  changeState(state, (byte)34);
              }
              else {
                // A confirm while the message shows only dismisses it.
                subState = 0;
              }
            break;

            case -7: // "voltar" foi pressionado
              if (subState == 0)
                changeState(state, (byte)0);
            break;
          }
        break;

        case 33: // TROCA DE EQUIPAMENTO
          switch (keyCode) {
            case -5:
            case KEY_NUM5:
              // Equipping needs a listed card. The old card in the chosen slot loses its bonus,
              // goes back to cards, and reappears in the list through addVisibleCard, which skips
              // it when its id is already listed.
              if (itemList.size() > 0) {
                if (subState == 0) {
                  if (session.player.weapon != null && session.player.weaponId >= 0) {
                    // The id check skips a slot emptied by the reset paths, which set the id to -1
                    // and the card to null.
                    unapplyCard(session.player.weapon);
                    addCard(session.player.weapon);
                    addVisibleCard(session.player.weapon);
                  }
                } else if (subState == 1) {
                  if (session.player.armor != null && session.player.armorId >= 0) {
                    unapplyCard(session.player.armor);
                    addCard(session.player.armor);
                    addVisibleCard(session.player.armor);
                  }
                } else if (subState == 2) {
                  if (session.player.accessory != null && session.player.accessoryId >= 0) {
                    unapplyCard(session.player.accessory);
                    addCard(session.player.accessory);
                    addVisibleCard(session.player.accessory);
                  }
                }

                // The new card's bonus is applied before it is stored in the slot. Then one copy
                // leaves the inventory and, when it was the last copy, the list.
                Card card = (Card)itemList.elementAt(page * 10 + index);
                applyCard(card);

                if (subState == 0) {
                  session.player.weapon = card;
                  session.player.weaponId = card.id;
                } else if (subState == 1) {
                  session.player.armor = card;
                  session.player.armorId = card.id;
                } else if (subState == 2) {
                  session.player.accessory = card;
                  session.player.accessoryId = card.id;
                }

                removeCard(card);
                // When the removed entry was last, the cursor moves to the new last entry. With 3
                // items and position 2 removed, index becomes (2 - 1) % 10 = 1. At index 0 of a
                // later page the page is lowered first.
                if (itemList.size() > 0 && page * 10 + index >= itemList.size()) {
                  if (index == 0)
                    page--;

                  index = (itemList.size() - 1) % 10;
                }
                selectFromList(itemList, page * 10 + index);
              }
            break;

            case KEY_NUM4:
              if (index > 0 || index == 0 && page > 0) {
                if (index == 0)
                  page--;
                index = (index + 9) % 10;
              }
              selectFromList(itemList, page * 10 + index);
            break;

            case KEY_NUM6:
              if (page * 10 + index < itemList.size() - 1) {
                if (index == 9)
                  page++;
                index = (index + 11) % 10;
              }
              selectFromList(itemList, page * 10 + index);
            break;

            case -7: // "voltar" foi pressionado
              // Back returns to the slot page and restores its panel frame 1.
              commandMenu.setFrame(1);
              changeState(state, (byte)29);
            break;
          }
        break;

        case 34:
          switch (keyCode) {
            case -6: // "ok" foi pressionado
              // Confirm goes to state 102, which covers the screen in 12 ticks and then switches
              // screens.
              changeState(state, (byte)102);
            break;

            case -7: // "voltar" foi pressionado
              // Back returns to the system menu with its frame on option 3, the option that opened
              // this page.
              systemMenu.setFrame(3);
              changeState(state, (byte)32);
            break;
          }
        break;

        case 35:
          toggleSound();
        break;

        case 36:
          scrollHelpText();
        break;

        case 37:
          switch (keyCode) {
            case -6: // "ok" foi pressionado
              // State 37 comes from talking to an NPC of type 14. Confirm refills HP and MP before
              // saving, and the footer message shows until back closes the page.
              session.player.hp = session.player.maxHp;
              session.player.mp = session.player.maxMp;
              SaveGame.save();
              message = texts[38];
              subState = 10;
            break;

            case -7: // "voltar" foi pressionado
              changeState(state, (byte)0);
            break;
          }
        break;

        case 38:
          switch (keyCode)
          {
            case -6: // "ok" foi pressionado
              // Confirm goes to state 103, which resets the game while the screen is fully covered
              // and then switches screens.
              changeState(state, (byte)103);
            break;

            case -7: // "voltar" foi pressionado
              systemMenu.setFrame(0);
              changeState(state, (byte)32);
            break;
          }
        break;

        case 40: // ROLAGEM DO MAPA
          switch (keyCode) {
            case -7: // "voltar" foi pressionado
            // KEY_NUM0 closes the map, just as it opens it from free play.
            case KEY_NUM0:
              changeState(state, (byte)0);
            break;

            case KEY_NUM8:
              // Each press scrolls 15 px and clamps at the edge. On a 400 px tall map the limit is
              // 80, so 75 becomes 80 rather than 90.
              if (scrollY < mapHeight - 320) {
                scrollY = scrollY + 15;
                if (scrollY > mapHeight - 320)
                  scrollY = mapHeight - 320;
              }
              mapLayer.setPosition(-scrollX, -scrollY);
            break;

            case KEY_NUM4:
              // Left scrolls 15 px towards 0 and stops there. The layer is moved even when nothing
              // changed.
              if (scrollX > 0) {
                scrollX = scrollX - 15;
                if (scrollX < 0)
                  scrollX = 0;
              }
              mapLayer.setPosition(-scrollX, -scrollY);
            break;

            case KEY_NUM6:
              if (scrollX < mapWidth - 240) {
                scrollX = scrollX + 15;
                if (scrollX > mapWidth - 240)
                  scrollX = mapWidth - 240;
              }
              mapLayer.setPosition(-scrollX, -scrollY);
            break;

            case KEY_NUM2:
              if (scrollY > 0) {
                scrollY = scrollY - 15;
                if (scrollY < 0)
                  scrollY = 0;
              }
              mapLayer.setPosition(-scrollX, -scrollY);
            break;
          }
        break;

        case 98:
          switch (keyCode) {
            case -7: // "voltar" foi pressionado
              changeState(state, (byte)0);
            break;

            case KEY_NUM4:
            {
              int option;
              // commandMenu frames 0 to 3 act as the highlighted option. Left wraps 0 to 3 and
              // right wraps 3 to 0. Frame 0 shows nothing, frame 1 shows the weapon description if
              // there is a weapon and none otherwise, and frame 2 reselects the list entry.
              if ((option = commandMenu.getFrame()) > 0) {
                option--;
                commandMenu.setFrame(option);
              } else {
                // Frame 0 wraps to 3, the quest tab, so its objective text is shown again when the
                // main mission is at an objective.
                option = 3;
                commandMenu.setFrame(option);
              }
              if (option == 0)
                break;
              if (option == 1) {
                descriptionText = null;
                if (session.player.weapon != null) {
                  showDescription(Card.descriptions[session.player.weapon.id]);
                  break;
                }
              } else
              if (option == 2) {
                selectFromList(cards, page * 5 + index);
                break;
              }
              // The description for option 3 is shown only when the main mission's command opcode is
              // 11.
              if (option == 3 && mainMission.commands[mainMission.index].opcode == 11)
                showDescription(mainMission.texts[mainMission.commands[mainMission.index].param]);
            }
            break;

            case KEY_NUM6:
            {
              int option;
              // Right cycles the same frames upwards, from 3 back to 0, with the same description
              // rules as left.
              if ((option = commandMenu.getFrame()) < 3) {
                option++;
                commandMenu.setFrame(option);
              } else {
                option = 0;
                commandMenu.setFrame(option);
              }
              if (option == 0)
                break;
              if (option == 1) {
                descriptionText = null;
                if (session.player.weapon != null) {
                  showDescription(Card.descriptions[session.player.weapon.id]);
                  break;
                }
              } else
              if (option == 2) {
                selectFromList(cards, page * 5 + index);
                break;
              }
              if (option == 3 && mainMission.commands[mainMission.index].opcode == 11)
                showDescription(mainMission.texts[mainMission.commands[mainMission.index].param]);
            }
            break;

            case KEY_NUM5:
            {
              int option;
              if ((option = commandMenu.getFrame()) == 0);
              else if (option == 1) {
                // Confirm opens the page of the highlighted tab: frame 1 the equipment page (29),
                // 2 the items page (30), 3 the quest page (31). On frame 0 confirm does nothing.
                commandMenu.setAnimation(0);
                changeState(state, (byte)29);
              } else if (option == 2) {
                commandMenu.setAnimation(0);
                changeState(state, (byte)30);
              } else if (option == 3) {
                commandMenu.setAnimation(0);
                changeState(state, (byte)31);
              }
            }
            break;
          }
        break;
      }
    }
    keyCode = -99;
  }

	/**
	 * Class that controls the menu sections of the app.
	 */

		/** Scrolls the text up or down, or leaves the screen. */
		public final void scrollHelpText() {
			// subState is the first of the nine lines paintHelpText draws, so it ranges 0 to
			// length - 9: a 20-line text scrolls 0 to 11. Confirm and down both scroll down, up
			// scrolls up, and back returns to option 2 of the system menu.
			switch (keyCode) {
				case -7:
					systemMenu.setFrame(2);
					changeState(state, (byte) 32);
					break;
				case KEY_NUM5:
				case -5:
					if (subState < textLines[0].length - 9) subState++;
					break;
				case -2:
				case KEY_NUM8:
					if (subState < textLines[0].length - 9) subState++;
					break;
				case -1:
				case KEY_NUM2:
					if (subState > 0) subState--;
					break;
			}
		}

		/** Toggles the sound setting, or leaves the screen. */
		public final void toggleSound() {
			// -6 and confirm both flip the setting. Switching off stops the audio and shows frame
			// 6. Switching on plays track -1, starts the sound and shows frame 7. Back returns to
			// option 1 of the system menu.
			switch (keyCode) {
				case -7:
					systemMenu.setFrame(1);
					changeState(state, (byte) 32);
					break;
				case -6:
					if (app.soundEnabled) {
						app.soundEnabled = false;
						app.audio.stop();
						commandMenu.setFrame(6);
					} else {
						app.soundEnabled = true;
						if (app.soundEnabled) app.playTrack(-1);
						app.startSound();
						commandMenu.setFrame(7);
					}
					break;
				case -5:
				case KEY_NUM5:
					if (app.soundEnabled) {
						app.soundEnabled = false;
						app.audio.stop();
						commandMenu.setFrame(6);
					} else {
						app.soundEnabled = true;
						if (app.soundEnabled) app.playTrack(-1);
						app.startSound();
						commandMenu.setFrame(7);
					}
			}
		}

		/** Completely reset the menu and the game state. */
		public final void resetAll() {
			// Returns mission points, level, counters, lists and opened chests to their start
			// values and drops the overlay, map, system and cursor sprites. commandMenu and
			// panelSprite are kept. Update state 103 calls this while its cover fills the screen.
			frameCount = 0;
			mainMission.points = 0;
			resetLevel();
			session.reset();
			turnCount = 0;
			killCount = 0;
			stepCount = 0;
			floor = 1;
			area = 1;
			questStage = 0;
			eventStage = 0;
			score = 0;
			fillMode = 0;
			messages.removeAllElements();
			itemList.removeAllElements();
			cards.removeAllElements();
			enemies.removeAllElements();
			projectiles.removeAllElements();
			effects.removeAllElements();
			drops.removeAllElements();
			popups.removeAllElements();
			children.removeAllElements();
			otherMissions.removeAllElements();
			triggers.removeAllElements();
			// Every chest is marked closed again; handleAction sets openedChests to 1 when it
			// opens one.
			for (int i = 0; i < openedChests.length; i++)
				openedChests[i] = 0;
			overlay = null;
			mapLayer = null;
			systemMenu = null;
			cursorSprite = null;
		}

		/**
		 * Filter the cards on the screen.
		 * 
		 * @param type which cards to filter for
		 */
		private void fillItemList(byte type) {
			// Rebuilds itemList from cards using the same Card objects, so quantities stay shared.
			// Type 0 takes types 20 to 27 and type 1 takes type 28. Types 2, 3 and 4 take 31, 29
			// or 33 when heroType is 0, and 32, 30 or 34 otherwise. Type 5 takes every type except
			// 35.
			itemList.removeAllElements();
			for (int i = 0; i < cards.size(); i++) {
				Card card = (Card) cards.elementAt(i);
				switch (type) {
					case 0:
						if (Card.types[card.id] >= 20 && Card.types[card.id] <= 27) 
							itemList.addElement(card);
						break;
					case 1:
						if (Card.types[card.id] == 28) 
							itemList.addElement(card);
						break;
					case 2:
						if (session.player.heroType == 0) {
							if (Card.types[card.id] == 31) {
								itemList.addElement(card);
							}
						} else {
							if (Card.types[card.id] == 32) {
								itemList.addElement(card);
							}
						}
						break;
					case 3:
						if (session.player.heroType == 0) {
							if (Card.types[card.id] == 29) {
								itemList.addElement(card);
							}
						} else {
							if (Card.types[card.id] == 30) {
								itemList.addElement(card);
							}
						}
						break;
					case 4:
						if (session.player.heroType == 0) {
							if (Card.types[card.id] == 33) {
								itemList.addElement(card);
							}
						} else {
							if (Card.types[card.id] == 34) {
								itemList.addElement(card);
							}
						}
						break;
					case 5:
						if (Card.types[card.id] != 35) {
							itemList.addElement(card);
						}
						break;
				}
			}
		}

		/**
		 * Adds the passed card to the player's inventory.
		 * @param card the card to add 
		 */
		public final void addCard(Card card) {
			// Stacks by id. The first owned card with the same id gets addCopy and the passed
			// object is not stored; otherwise the passed object itself joins cards. When opcode 18
			// passes one new Card count times, the first call stores it and each later call adds a
			// copy to that same object.
			if (cards.size() > 0) {
				for (int i = 0; i < cards.size(); i++) {
					Card owned = (Card) cards.elementAt(i);
					if (owned.id == card.id) {
						owned.addCopy();
						return;
					}
				}
			}
			cards.addElement(card);
		}

		/**
		 * Adds the passed card to the filtered card list.
		 * @param c the card to add 
		 */
		private void addVisibleCard(Card c) {
			// Lists c in itemList unless a card of its id is already there, so gear taken off
			// appears once.
			if (itemList.size() > 0) {
				for (int i = 0; i < itemList.size(); i++) {
					Card card = (Card) itemList.elementAt(i);
					if (card.id == c.id) {
						return;
					}
				}
			}
			itemList.addElement(c);
		}

		/**
		 * Set the player's level and increase stats.
		 * @param level the level to set
		 */
		private void setLevel(byte level) {
			// levelChange is the signed step from the current level, so going from 5 to 1 gives -4
			// and each stat drops by four of its growth values. HP and MP are refilled to the new
			// maxima, and exp starts over with nextExp from Terrain.experienceFor(level).
			byte levelChange = (byte) (level - session.player.level);
			session.player.exp = 0;
			session.player.nextExp = Terrain.experienceFor(level);
			session.player.level = level;
			session.player.maxHp += session.player.hpGrowth * levelChange;
			session.player.hp = session.player.maxHp;
			session.player.maxMp += session.player.mpGrowth * levelChange;
			session.player.mp = session.player.maxMp;
			session.player.attack += session.player.attackGrowth * levelChange;
			session.player.defense += session.player.defenseGrowth * levelChange;
			session.player.intelligence += session.player.intelligenceGrowth * levelChange;
			session.player.spirit += session.player.spiritGrowth * levelChange;
			session.player.agility += session.player.agilityGrowth * levelChange;
			session.player.luck += session.player.luckGrowth * levelChange;
			session.player.dexterity += session.player.dexterityGrowth * levelChange;
		}

		/**
		 * Adds a message on the screen, keeping at most five.
		 * @param kind the message type
		 * @param value the amount to display
		 */
		public final void addEvent(int kind, int value) {
			// Keeps the newest five: with five entries already there, the oldest is removed before
			// the new one is appended. paint reads the two values back as kind and value.
			int[] message = new int[2];
			message[0] = kind;
			message[1] = value;
			if (messages.size() < 5) {
				messages.addElement(message);
			} else {
				messages.removeElementAt(0);
				messages.addElement(message);
			}
		}

		/** Handle actions in the menu. */
		private void handleAction() {
			// Free-play key handling, run only while no cover (fillMode 0) is drawn. The soft keys
			// open the menus. Confirm talks, enters an area, opens a chest or holds action 9. The
			// other keys start player actions, use potions or open the map.
			if (fillMode == 0) {
				switch (keyCode) {
					case -7:
						// Back opens the system menu on option 0. Both menu sprites are created
						// here because the sound and help pages behind it set commandMenu frames.
						chosenOption = 0;
						subState = 0;
						if (systemMenu == null) {
							systemMenu = loadSprite("/menu", 1);
							systemMenu.setPosition(120, 160);
						}
						if (commandMenu == null) {
							commandMenu = loadSprite("/menu", 0);
							commandMenu.setPosition(120, 160);
						}
						systemMenu.setFrame(0);
						changeState(state, (byte) 32);
						break;
					case -6:
						// The other soft key opens the tab bar of state 98 on tab 0, the status
						// tab.
						commandIndex = 0;
						if (commandMenu == null) {
							commandMenu = loadSprite("/menu", 0);
							commandMenu.setPosition(120, 160);
						}
						commandMenu.setFrame(0);
						changeState(state, (byte) 98);
						break;
					case -5:
					case KEY_NUM5:
						// Interaction priority: with an NPC near, the mainMission is tried first, then
						// otherMissions, then children, and the first one canRun accepts
						// wins; only then does the NPC speak. Without an NPC, an area, then a
						// closed room, is tried, and otherwise state 9 opens.
						if (session.npc != null) {
							if (canRun(mainMission)) {
								cursor = mainMission;
								changeState(state, (byte) 1);
								return;
							}
							if (otherMissions.size() > 0) {
								for (int i = 0; i < otherMissions.size(); i++) {
									MenuItem mission = (MenuItem) otherMissions.elementAt(i);
									if (canRun(mission)) {
										cursor = mission;
										changeState(state, (byte) 1);
										return;
									}
								}
							}
							if (children.size() > 0) {
								for (int i = 0; i < children.size(); i++) {
									MenuItem mission = (MenuItem) children.elementAt(i);
									if (canRun(mission)) {
										cursor = mission;
										changeState(state, (byte) 1);
										return;
									}
								}
							}
							allocateLines(session.npc.lastLine - session.npc.firstLine + 2);
							// The first line holds the name, the rest the dialogue
							for (int i = 0; i < textLines.length; i++) {
								if (i == 0) showText(Npc.names[session.npc.type], i, 240);
								else {
									// lineOffset is the NPC's first line relative to its type's lineBase,
									// so text line i reads lines[lineOffset + i - 1].
									int lineOffset = session.npc.firstLine - Npc.lineBase[session.npc.type];
									showText(session.npc.lines[lineOffset + i - 1], i, 240);
								}
							}
							// An NPC at mood 0 is set to -2, and the talking NPC stops moving.
							// Type 14 opens the rest page of state 37 instead of plain talk.
							if (session.npc.mood == 0) {
								session.npc.mood = -2;
							}
							session.npc.moving = false;
							if (session.npc.type == 14)
								changeState(state, (byte) 37);
							else
								changeState(state, (byte) 21);
						} else if (session.area != null) {
							if (commandMenu == null) {
								commandMenu = loadSprite("/menu", 0);
								commandMenu.setPosition(120, 160);
							}
							// status -2 marks the area as in use, and state 23 sets -1 when it
							// closes.
							session.area.status = -2;
							// An area with a negative textStart has no text and goes straight to
							// state 24.
							if (Area.textStart[session.area.type] >= 0) {
								allocateLines(Area.textEnd[session.area.type] - Area.textStart[session.area.type] + 2);
								for (int i = 0; i < textLines.length; i++) {
									if (i == 0) showText(Area.names[session.area.type], i,
											240);
									else {
										// lineOffset places textStart within area.texts relative
										// to the type's lineBase, in the same way as the NPC lines
										// above.
										int lineOffset = Area.textStart[session.area.type] - Area.lineBase[session.area.type];
										showText(session.area.texts[lineOffset + i - 1],
												i, 240);
									}
								}
								changeState(state, (byte) 22);
							} else
								changeState(state, (byte) 24);
						} else if (session.room != null && !session.room.opened && session.player.action == 0) {
							// A chest opens once, and only while the player's action is 0. Its
							// sprite moves to the next frame and loops, openedChests records it,
							// and its up to four item slots are handed out.
							Room room = session.room;
							room.opened = true;
							room.sprite.setFrame(room.frame + 1);
							room.sprite.setLoops(-1);
							openedChests[room.index] = 1;
							allocateLines(1);
							// filled counts the item slots holding a non-negative id; k then reads
							// slots first to fourth in order, so only the first filled slots are ever
							// read.
							int filled = 0;
							if (Room.firstItem[room.index] >= 0) filled++;
							if (Room.secondItem[room.index] >= 0) filled++;
							if (Room.thirdItem[room.index] >= 0) filled++;
							if (Room.fourthItem[room.index] >= 0) filled++;
							// textLines[0] gets one empty row per filled slot; nothing here fills
							// those rows.
							textLines[0] = new int[filled][];
							// An item id of 9999 stands for gold
							for (int k = 0; k < filled; k++)
								if (k == 0) {
									// An item slot lists its id once as a kind-2 message and adds
									// count new cards, which addCard stacks onto one entry.
									if (Room.firstItem[room.index] != 9999) {
										addEvent(2,
												Room.firstItem[room.index]);
										for (int i = 0; i < Room.firstCount[room.index]; i++)
											addCard(new Card(
															Room.firstItem[room.index]));

									} else {
										// Gold slots pay 100 per count, so a count of 3 gives 300.
										// The amount is shown over the player, added to gold and
										// listed as a kind-1 message.
										announceGold(
												Room.firstCount[room.index] * 100);
										session.player.gold += Room.firstCount[room.index] * 100;
										addEvent(1,
														Room.firstCount[room.index] * 100);
									}
								} else if (k == 1) {
									if (Room.secondItem[room.index] != 9999) {
										addEvent(2,
												Room.secondItem[room.index]);
										for (int i = 0; i < Room.secondCount[room.index]; i++)
											addCard(new Card(
															Room.secondItem[room.index]));

									} else {
										announceGold(
												Room.secondCount[room.index] * 100);
										session.player.gold += Room.secondCount[room.index] * 100;
										addEvent(1,
														Room.secondCount[room.index] * 100);
									}
								} else if (k == 2) {
									if (Room.thirdItem[room.index] != 9999) {
										addEvent(2,
												Room.thirdItem[room.index]);
										for (int i = 0; i < Room.thirdCount[room.index]; i++)
											addCard(new Card(
															Room.thirdItem[room.index]));

									} else {
										announceGold(
												Room.thirdCount[room.index] * 100);
										session.player.gold += Room.thirdCount[room.index] * 100;
										addEvent(1,
														Room.thirdCount[room.index] * 100);
									}
								} else if (k == 3)
									if (Room.fourthItem[room.index] != 9999) {
										addEvent(2,
												Room.fourthItem[room.index]);
										for (int i = 0; i < Room.fourthCount[room.index]; i++)
											addCard(new Card(
															Room.fourthItem[room.index]));

									} else {
										announceGold(
												Room.fourthCount[room.index] * 100);
										session.player.gold += Room.fourthCount[room.index] * 100;
										addEvent(1,
														Room.fourthCount[room.index] * 100);
									}
						} else goTo((byte) 9);
						break;
					case KEY_NUM3:
						// Keys 3, 7 and 9 start actions 10, 11 and 12 only when player.canUse
						// allows them. Otherwise a kind-3 notice is listed and noticeFlag is set.
						if (session.player.canUse((byte) 10)) {
							goTo((byte) 10);
							return;
						} else {
							addEvent(3, 0);
							noticeFlag = 1;
							break;
						}
					case KEY_NUM7:
						if (session.player.canUse((byte) 11)) {
							goTo((byte) 11);
							return;
						} else {
							addEvent(3, 0);
							noticeFlag = 1;
							break;
						}
					case KEY_NUM9:
						// With fewer than 200 mainMission points this key does nothing, not even the
						// notice.
						if (mainMission.points < 200)
							break;
						if (session.player.canUse((byte) 12)) {
							goTo((byte) 12);
							return;
						} else {
							addEvent(3, 0);
							noticeFlag = 1;
							break;
						}
					case KEY_NUM1:
						return;
					case -4:
					case KEY_NUM6:
						// The direction keys hold actions: 6 gives 15, 4 gives 1, 2 gives 25 and 8
						// gives 26. Opcode 9 pairs action 15 with facing right and action 1 with
						// facing left.
						goTo((byte) 15);
						break;
					case -3:
					case KEY_NUM4:
						goTo((byte) 1);
						break;
					case -1:
					case KEY_NUM2:
						goTo((byte) 25);
						break;
					case -2:
					case KEY_NUM8:
						goTo((byte) 26);
						break;
					case KEY_STAR:
						// Only the first card of type 0 in the list is used, one per key press.
						// gained is the HP actually gained after capping: at 90 of 100 HP, a card
						// restoring 30 shows 10.
						if (session.player.hp >= session.player.maxHp || cards.size() <= 0) break;
						int gained = 0;
						for (int i = 0; i < cards.size(); i++) {
							Card card = (Card) cards.elementAt(i);
							if (Card.types[card.id] == 0) {
								gained = Card.hpRestore[card.id];
								session.player.hp += Card.hpRestore[card.id];
								if (session.player.hp > session.player.maxHp) {
									gained -= session.player.hp - session.player.maxHp;
									session.player.hp = session.player.maxHp;
								}
								session.player.showRecovery(gained, (byte) 0);
								removeCard(card);
								return;
							}
						}
						break;
					case KEY_POUND:
						// MP counterpart of KEY_STAR: the first type-1 card restores MP, capped at
						// maxMp, and the gain shown is what was actually added.
						if (session.player.mp >= session.player.maxMp || cards.size() <= 0) break;
						gained = 0;
						for (int i = 0; i < cards.size(); i++) {
							Card card = (Card) cards.elementAt(i);
							if (Card.types[card.id] == 1) {
								gained = Card.mpRestore[card.id];
								session.player.mp += Card.mpRestore[card.id];
								if (session.player.mp > session.player.maxMp) {
									gained -= session.player.mp - session.player.maxMp;
									session.player.mp = session.player.maxMp;
								}
								session.player.showRecovery(gained, (byte) 1);
								removeCard(card);
								return;
							}
						}
						break;
					case KEY_NUM0:
						// The map sprite is loaded on first use and kept until reset or resetAll
						// nulls it.
						if (mapLayer == null) {
							mapLayer = loadSprite("/menu", 3);
							mapLayer.setPosition(0, 0);
						}
						changeState(state, (byte) 40);
						break;
				}
			}
		}

		/**
		 * Starts an action of the player as if its key were held.
		 * @param action the action to start
		 */
		private void goTo(byte action) {
			session.holdAction(action, session.player);
		}

		/** Clears the held key; in state 0 its release also ends the held action. */
		public final void resetPending() {
			// heldKey -99 means nothing is pending; heldAction is cleared only when
			// something was pending in state 0.
			if (heldKey != -99) {
				switch (state) {
					case 0:
						session.player.heldAction = -1;
						break;
				}
			}
			heldKey = -99;
		}


    /**
     * Draws in layers, each over the last: the scene, the status bar, the messages, the fillMode
     * cover, the script overlay, and finally the panel of the current state.
     */
    public final void paint() {
        if (session != null) {
            session.paint(BaseCanvas.graphics);
        }

        // The status bar is drawn only while the player is visible, so hiding the player with
        // opcode 8 hides it too. The gauges are clipped to hp * width / maxHp: 30 of 120 HP on an
        // 80 px image shows 20 px.
        if (session.player.visible) {
            // Status header background
            BaseCanvas.graphics.drawImage(BaseCanvas.app.images[9], 0, 0, 20);
            // HP gauge, clipped to the current share of the maximum
            BaseCanvas.drawImageRegion(BaseCanvas.graphics, BaseCanvas.app.images[10], 0, 0, session.player.hp * BaseCanvas.app.images[10].getWidth() / session.player.maxHp, BaseCanvas.app.images[10].getHeight(), 0, 50, 12, 20);
            // MP gauge, clipped to the current share of the maximum
            BaseCanvas.drawImageRegion(BaseCanvas.graphics, BaseCanvas.app.images[11], 0, 0, session.player.mp * BaseCanvas.app.images[11].getWidth() / session.player.maxMp, BaseCanvas.app.images[11].getHeight(), 0, 50, 22, 20);
            // Level number, centred on its digit count
            int[] glyphs = BaseCanvas.toDigits(session.player.level);
            int txtY = 32;
            // Moving left by half of 7 px per digit centres the number on x 62: level 12 starts at
            // 62 - 14 / 2 = 55.
            drawNumberLeft(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.level, 62 - glyphs.length * 7 / 2, txtY, 20);
            // Bottom bar
            BaseCanvas.graphics.drawImage(BaseCanvas.app.images[8], 120, 320 - BaseCanvas.app.images[8].getHeight(), 17);
            // Drawn over the bar only while app.phase is below 200.
            if (BaseCanvas.app.phase < 200) {
                BaseCanvas.graphics.drawImage(BaseCanvas.app.images[15], 120, 320 - BaseCanvas.app.images[15].getHeight(), 17);
            }
        }

        // Each message takes a 15 px row from y 55, oldest first, since addEvent appends and trims
        // from the front.
        if (messages.size() > 0) {
            for (int index = 0; index < messages.size(); ++index) {
                int[] entry = (int[]) messages.elementAt(index);
                switch (entry[0]) {
                    case 0 -> {
                        BaseCanvas.graphics.drawImage(BaseCanvas.app.images[3], 5, 55 + index * 15, 20);
                        // The value drawNumberLeft returns is multiplied by one tenth of the digit
                        // strip's width to place the trailing icon. With a 70 px strip and a
                        // return of 3, the icon moves 21 px to the right.
                        int width = drawNumberLeft(BaseCanvas.graphics, BaseCanvas.app.images[7], entry[1], 5 + BaseCanvas.app.images[3].getWidth(), 55 + index * 15 + 7, 20);
                        BaseCanvas.graphics.drawImage(BaseCanvas.app.images[5], 5 + BaseCanvas.app.images[3].getWidth() + width * BaseCanvas.app.images[7].getWidth() / 10, 55 + index * 15, 20);
                    }

                    case 1 -> {
                        BaseCanvas.graphics.drawImage(BaseCanvas.app.images[3], 5, 55 + index * 15, 20);
                        int width = drawNumberLeft(BaseCanvas.graphics, BaseCanvas.app.images[7], entry[1], 5 + BaseCanvas.app.images[3].getWidth(), 55 + index * 15 + 7, 20);
                        // Kind 1 is laid out like kind 0 but ends with a different icon.
                        BaseCanvas.graphics.drawImage(BaseCanvas.app.images[4], 5 + BaseCanvas.app.images[3].getWidth() + width * BaseCanvas.app.images[7].getWidth() / 10, 55 + index * 15, 20);
                    }

                    case 2 -> {
                        BaseCanvas.graphics.drawImage(BaseCanvas.app.images[3], 5, 55 + index * 15, 20);
                        // Kind 2 cuts a 14 px row out of the item strip image at row value, so
                        // item id 3 starts 42 px down.
                        BaseCanvas.drawImageRegion(BaseCanvas.graphics, BaseCanvas.app.images[6], 0, 14 * entry[1], BaseCanvas.app.images[6].getWidth(), 14, 0, 5 + BaseCanvas.app.images[3].getWidth(), 55 + index * 15, 20);
                    }

                    // Kind 3 draws only the notice image and ignores its value.
                    case 3 -> BaseCanvas.graphics.drawImage(BaseCanvas.app.images[12], 5, 55 + index * 15, 20);
                    default -> {
                    }
                }
            }
        }

        switch (fillMode) {
            case 1 -> {
                BaseCanvas.graphics.setColor(0);
                BaseCanvas.graphics.fillRect(0, 0, 240, 320);
            }
            case 2 -> {
                BaseCanvas.graphics.setColor(0);
                BaseCanvas.graphics.fillRect(0, 0, 240, 80);
                BaseCanvas.graphics.fillRect(0, 240, 240, 80);
            }
            case 3 -> {
                BaseCanvas.graphics.setColor(0);
                BaseCanvas.graphics.fillRect(0, 0, 240, 160);
                BaseCanvas.graphics.fillRect(0, 160, 240, 160);
            }
            // The shade colour is ARGB opaque black (0xFF000000) minus counter times 0x0F000000,
            // so alpha falls by 15 per step. counter 0 is fully opaque and 17 fully transparent,
            // since 17 x 15 = 255.
            case 4 -> fillShade(240, 320, -16777216 - 251658240 * counter);
            default -> {
            }
        }

        if (overlay != null) {
            overlay.paint(BaseCanvas.graphics);
            // The overlay is painted before it is updated, so each paint shows the frame reached
            // by the previous call.
            overlay.update();
        }

        switch (state) {
            case 0: {
                return;
            }
            case 3: {
                // Eight-line block for script text, which update state 3 types one character per
                // tick.
                BaseCanvas.drawTextBlock(BaseCanvas.graphics, textLines[0], 5, 165, page, 20, 5, 165, 240 - 10, Layout.lineHeight << 3, 8);
                return;
            }
            case 4: {
                // Type 1 shows the text centred on black. Type 0 shows it in a 240x22 frame over
                // the scene.
                if (cursor.commands[cursor.index].type == 1) {
                    BaseCanvas.graphics.setColor(0);
                    BaseCanvas.graphics.fillRect(0, 0, 240, 320);
                    centerPanel(240, 22);
                    BaseCanvas.drawTextBlock(BaseCanvas.graphics, textLines[0], 120, 160, page, 3, boxX + 5, boxY + 5, 240 - 10, Layout.lineHeight, 1);
                } else if (cursor.commands[cursor.index].type == 0) {
                    drawCenteredFrame(240, 22, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.app.frames[0]);
                    BaseCanvas.drawTextBlock(BaseCanvas.graphics, textLines[0], 120, 160, page, 3, boxX + 5, boxY + 5, 240 - 10, Layout.lineHeight, 1);
                }
                return;
            }
            case 5: {
                // A named dialogue line (type 0 or more) adds a 60 px name tab above the box. With
                // a portrait, the portrait is right-aligned with its bottom on the box's top edge.
                if (cursor.commands[cursor.index].type >= 0) {
                    drawFrame(0, 320 - Layout.lineHeight * 3 - 20, 60, Layout.lineHeight + 10, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.app.frames[0]);
                    Fonts.getInstance().drawString(BaseCanvas.graphics, textLines[0][0], 30, 320 - Layout.lineHeight * 3 - 15, TEXT_COLOR, 12790000, 17, 1);
                    if (cursor.commands[cursor.index].param >= 0) {
                        BaseCanvas.graphics.drawImage(BaseCanvas.app.portraits[cursor.commands[cursor.index].param], 240 - BaseCanvas.app.portraits[cursor.commands[cursor.index].param].getWidth(), 320 - (Layout.lineHeight << 1) - 10 - BaseCanvas.app.portraits[cursor.commands[cursor.index].param].getHeight(), 20);
                    }
                }

                // The box is two lines high. drawTextBlock shows the lines of textLines[selection]
                // from page, the value handleInput advances.
                drawFrame(0, 320 - (Layout.lineHeight << 1) - 10, 240, (Layout.lineHeight << 1) + 10, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.app.frames[0]);
                BaseCanvas.drawTextBlock(BaseCanvas.graphics, textLines[selection], boxX + 5, boxY + 5, page, 20, boxX + 5, boxY + 5, 240 - 10, Layout.lineHeight << 1, 2);
                return;
            }
            case 10: {
                // Only the first pending sprite is shown. The rest wait behind it in queue order.
                if (pendingSprites.size() > 0) {
                    MenuSprite drawable = (MenuSprite) pendingSprites.elementAt(0);
                    drawable.paint(BaseCanvas.graphics);
                    drawable.update();
                }
                return;
            }
            case 11:
            case 12: {
                // Fade-out drawing by command type: 0 fills everything, 1 grows bars 8 px per step
                // to 80 px at counter 10, 2 grows them 16 px per step until they meet at 160 px,
                // and 3 uses the alpha shade. These end states match the covers of fillMode 2, 3
                // and 4 that state 11 leaves.
                if (cursor.commands[cursor.index].type == 0) {
                    BaseCanvas.graphics.setColor(0);
                    BaseCanvas.graphics.fillRect(0, 0, 240, 320);
                } else if (cursor.commands[cursor.index].type == 1) {
                    BaseCanvas.graphics.setColor(0);
                    BaseCanvas.graphics.fillRect(0, 0, 240, counter << 3);
                    BaseCanvas.graphics.fillRect(0, 320 - (counter << 3), 240, counter << 3);
                } else if (cursor.commands[cursor.index].type == 2) {
                    BaseCanvas.graphics.setColor(0);
                    BaseCanvas.graphics.fillRect(0, 0, 240, counter << 4);
                    BaseCanvas.graphics.fillRect(0, 320 - (counter << 4), 240, counter << 4);
                } else if (cursor.commands[cursor.index].type == 3) {
                    fillShade(240, 320, -16777216 - 251658240 * counter);
                }
                return;
            }
            case 19: {
                drawFrame(0, 320 - (Layout.lineHeight << 1) - 10, 240, (Layout.lineHeight << 1) + 10, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.app.frames[0]);
                BaseCanvas.drawTextBlock(BaseCanvas.graphics, textLines[selection], boxX + 5, boxY + 5, page, 20, boxX + 5, boxY + 5, 240 - 10, Layout.lineHeight << 1, 2);
                return;
            }
            case 20: {
                // The frame fits the text: its width is the widest line (page) plus 10, and its
                // height is the line count (index) times the line height plus 10.
                drawCenteredFrame(page + 10, index * Layout.lineHeight + 10, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.app.frames[0]);
                Fonts.getInstance().drawString(BaseCanvas.graphics, textLines[0], boxX + 5, boxY + 5, TEXT_COLOR, TEXT_SHADOW, 20, 1);
                return;
            }
            case 21: {
                paintPrompt();
                return;
            }
            case 22: {
                paintPrompt();
                return;
            }
            case 23: {
                paintPrompt();
                return;
            }
            case 24: {
                drawCenteredFrame((Layout.glyphWidth << 1) + 40, 2 * Layout.lineHeight + 40, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.app.frames[0]);
                // The chosen option is drawn in the alternate colours and the other in the normal
                // text colours.
                if (selection == 0) {
                    Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[3], boxX + 20, boxY + 20, 0, 12790000, 20, 1);
                    Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[4], boxX + 20, boxY + Layout.lineHeight + 20, TEXT_COLOR, TEXT_SHADOW, 20, 1);
                } else if (selection == 1) {
                    Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[3], boxX + 20, boxY + 20, TEXT_COLOR, TEXT_SHADOW, 20, 1);
                    Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[4], boxX + 20, boxY + Layout.lineHeight + 20, 0, 12790000, 20, 1);
                }
                return;
            }
            case 25: {
                // Shop page: HP and MP bars up to 60 px, an exp bar up to 126 px, the paged list,
                // and the description of the current entry.
                centerPanel(176, 208);
                if (commandMenu != null) {
                    commandMenu.paint(BaseCanvas.graphics);
                    commandMenu.update();
                    BaseCanvas.graphics.setColor(16711680);
                    // hp * 60 / maxHp: 45 of 90 HP gives a 30 px bar.
                    BaseCanvas.graphics.fillRect(boxX + 97, boxY + 60, session.player.hp * 60 / session.player.maxHp, 3);
                    BaseCanvas.graphics.setColor(255);
                    BaseCanvas.graphics.fillRect(boxX + 97, boxY + 80, session.player.mp * 60 / session.player.maxMp, 3);
                    BaseCanvas.graphics.setColor(16776960);
                    // exp above nextExp would make the bar longer than 126 px, so the full width
                    // is drawn instead.
                    if (session.player.exp <= session.player.nextExp) {
                        BaseCanvas.graphics.fillRect(boxX + 31, boxY + 100, session.player.exp * 126 / session.player.nextExp, 3);
                    } else {
                        BaseCanvas.graphics.fillRect(boxX + 31, boxY + 100, 126, 3);
                    }

                    drawNumberLeft(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.maxHp, boxX + 130, boxY + 51, 20);
                    drawNumberRight(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.hp, boxX + 130 - 5, boxY + 51, 20);
                    drawNumberLeft(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.maxMp, boxX + 130, boxY + 71, 20);
                    drawNumberRight(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.mp, boxX + 130 - 5, boxY + 71, 20);
                    drawNumberLeft(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.nextExp, boxX + 130, boxY + 91, 20);
                    drawNumberRight(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.exp, boxX + 130 - 5, boxY + 91, 20);
                    drawItemGrid(BaseCanvas.graphics, itemList, boxX + 26, boxY + 106, index, page, 20, boxX + 26, boxY + 106, 150 - 26, 42, 0, 10, 21, BaseCanvas.app.images[19], 26, null);
                    if (itemList.size() > 0) {
                        // The description is drawn only for a non-empty list, because
                        // selectFromList sets nothing for an empty one.
                        drawScrollingText(BaseCanvas.graphics, descriptionText, boxX + 160 - Layout.glyphWidth, boxY + 167, 20, 142, Layout.lineHeight + 2);
                    }

                    drawNumberLeft(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.gold, boxX + 85, boxY + 192, 20);
                }

                paintMenuFooter();
                return;
            }
            case 26: {
                // Sell page: same layout as the buy page, except that drawItemGrid gets a
                // different mode value and the digit image as its last argument.
                centerPanel(176, 208);
                if (commandMenu != null) {
                    commandMenu.paint(BaseCanvas.graphics);
                    commandMenu.update();
                    BaseCanvas.graphics.setColor(16711680);
                    BaseCanvas.graphics.fillRect(boxX + 97, boxY + 60, session.player.hp * 60 / session.player.maxHp, 3);
                    BaseCanvas.graphics.setColor(255);
                    BaseCanvas.graphics.fillRect(boxX + 97, boxY + 80, session.player.mp * 60 / session.player.maxMp, 3);
                    BaseCanvas.graphics.setColor(16776960);
                    if (session.player.exp <= session.player.nextExp) {
                        BaseCanvas.graphics.fillRect(boxX + 31, boxY + 100, session.player.exp * 126 / session.player.nextExp, 3);
                    } else {
                        BaseCanvas.graphics.fillRect(boxX + 31, boxY + 100, 126, 3);
                    }

                    drawNumberLeft(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.maxHp, boxX + 130, boxY + 51, 20);
                    drawNumberRight(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.hp, boxX + 130 - 5, boxY + 51, 20);
                    drawNumberLeft(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.maxMp, boxX + 130, boxY + 71, 20);
                    drawNumberRight(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.mp, boxX + 130 - 5, boxY + 71, 20);
                    drawNumberLeft(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.nextExp, boxX + 130, boxY + 91, 20);
                    drawNumberRight(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.exp, boxX + 130 - 5, boxY + 91, 20);
                    drawItemGrid(BaseCanvas.graphics, itemList, boxX + 26, boxY + 106, index, page, 20, boxX + 26, boxY + 106, 150 - 26, 42, 1, 10, 21, BaseCanvas.app.images[19], 26, BaseCanvas.app.images[7]);
                    if (itemList.size() > 0) {
                        drawScrollingText(BaseCanvas.graphics, descriptionText, boxX + 160 - Layout.glyphWidth, boxY + 167, 20, 142, Layout.lineHeight + 2);
                    }

                    drawNumberLeft(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.gold, boxX + 85, boxY + 192, 20);
                }

                paintMenuFooter();
                return;
            }
            case 27: {
                // Each of the five option strips is a 25 px band of images[15]. The selected strip
                // is drawn at x 0 and the others 20 px further left, partly off screen. The strips
                // are placed 35 px apart from y 77.
                if (selection == 0) {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.app.images[15], 0, 0, BaseCanvas.app.images[15].getWidth(), 25, 0, 0, 77, 20);
                } else {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.app.images[15], 0, 0, BaseCanvas.app.images[15].getWidth(), 25, 0, -20, 77, 20);
                }

                if (selection == 1) {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.app.images[15], 0, 25, BaseCanvas.app.images[15].getWidth(), 25, 0, 0, 112, 20);
                } else {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.app.images[15], 0, 25, BaseCanvas.app.images[15].getWidth(), 25, 0, -20, 112, 20);
                }

                if (selection == 2) {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.app.images[15], 0, 50, BaseCanvas.app.images[15].getWidth(), 25, 0, 0, 147, 20);
                } else {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.app.images[15], 0, 50, BaseCanvas.app.images[15].getWidth(), 25, 0, -20, 147, 20);
                }

                if (selection == 3) {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.app.images[15], 0, 75, BaseCanvas.app.images[15].getWidth(), 25, 0, 0, 182, 20);
                } else {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.app.images[15], 0, 75, BaseCanvas.app.images[15].getWidth(), 25, 0, -20, 182, 20);
                }

                if (selection == 4) {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.app.images[15], 0, 100, BaseCanvas.app.images[15].getWidth(), 25, 0, 0, 217, 20);
                } else {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.app.images[15], 0, 100, BaseCanvas.app.images[15].getWidth(), 25, 0, -20, 217, 20);
                }
                return;
            }
            case 28: {
                paintFirstTab();
                return;
            }
            case 29: {
                paintSecondTab();
                return;
            }
            case 30: {
                paintThirdTab();
                // The items tab adds the footer, which shows messages after an item is used.
                paintMenuFooter();
                return;
            }
            case 31: {
                paintFourthTab();
                return;
            }
            case 32: {
                paintSystemMenu();
                paintMenuFooter();
                return;
            }
            case 33: {
                // Equipment list: the same panel as the shop, without the gold count and the
                // footer.
                centerPanel(176, 208);
                if (commandMenu != null) {
                    commandMenu.paint(BaseCanvas.graphics);
                    commandMenu.update();
                    BaseCanvas.graphics.setColor(16711680);
                    BaseCanvas.graphics.fillRect(boxX + 97, boxY + 60, session.player.hp * 60 / session.player.maxHp, 3);
                    BaseCanvas.graphics.setColor(255);
                    BaseCanvas.graphics.fillRect(boxX + 97, boxY + 80, session.player.mp * 60 / session.player.maxMp, 3);
                    BaseCanvas.graphics.setColor(16776960);
                    if (session.player.exp <= session.player.nextExp) {
                        BaseCanvas.graphics.fillRect(boxX + 31, boxY + 100, session.player.exp * 126 / session.player.nextExp, 3);
                    } else {
                        BaseCanvas.graphics.fillRect(boxX + 31, boxY + 100, 126, 3);
                    }

                    drawNumberLeft(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.maxHp, boxX + 130, boxY + 51, 20);
                    drawNumberRight(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.hp, boxX + 130 - 5, boxY + 51, 20);
                    drawNumberLeft(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.maxMp, boxX + 130, boxY + 71, 20);
                    drawNumberRight(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.mp, boxX + 130 - 5, boxY + 71, 20);
                    drawNumberLeft(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.nextExp, boxX + 130, boxY + 91, 20);
                    drawNumberRight(BaseCanvas.graphics, BaseCanvas.app.images[7], session.player.exp, boxX + 130 - 5, boxY + 91, 20);
                    drawItemGrid(BaseCanvas.graphics, itemList, boxX + 26, boxY + 106, index, page, 20, boxX + 26, boxY + 106, 150 - 26, 42, 3, 10, 21, BaseCanvas.app.images[19], 26, null);
                    if (itemList.size() > 0) {
                        drawScrollingText(BaseCanvas.graphics, descriptionText, boxX + 160 - Layout.glyphWidth, boxY + 167, 20, 142, Layout.lineHeight + 2);
                    }
                }
                return;
            }
            case 34: {
                paintSystemMenu();
                // Confirm page over the system menu: a title and two more texts at the left and
                // right of the frame's second line.
                drawCenteredFrame(240, 38, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.app.frames[0]);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[30], 120, boxY + 5, TEXT_COLOR, TEXT_SHADOW, 17, 1);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[1], 5, boxY + 8 + Layout.lineHeight, TEXT_COLOR, TEXT_SHADOW, 20, 1);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[2], 240 - (Layout.lineHeight << 1), boxY + 8 + Layout.lineHeight, TEXT_COLOR, TEXT_SHADOW, 20, 1);
                return;
            }
            case 35: {
                paintCommandMenu();
                return;
            }
            case 36: {
                paintHelpText();
                return;
            }
            case 37: {
                drawCenteredFrame(240, 38, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.app.frames[0]);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[35], 120, boxY + 5, TEXT_COLOR, TEXT_SHADOW, 17, 1);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[1], 5, boxY + 8 + Layout.lineHeight, TEXT_COLOR, TEXT_SHADOW, 20, 1);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[2], 240 - (Layout.lineHeight << 1), boxY + 8 + Layout.lineHeight, TEXT_COLOR, TEXT_SHADOW, 20, 1);
                paintMenuFooter();
                return;
            }
            case 38: {
                paintSystemMenu();
                drawCenteredFrame(240, 38, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.app.frames[0]);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[36], 120, boxY + 5, TEXT_COLOR, TEXT_SHADOW, 17, 1);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[1], 5, boxY + 8 + Layout.lineHeight, TEXT_COLOR, TEXT_SHADOW, 20, 1);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[2], 240 - (Layout.lineHeight << 1), boxY + 8 + Layout.lineHeight, TEXT_COLOR, TEXT_SHADOW, 20, 1);
                return;
            }
            case 40: {
                if (mapLayer != null) {
                    mapLayer.paint(BaseCanvas.graphics);
                    mapLayer.update();
                    // Subtracts the scroll offset to turn the cursor's position into a screen
                    // position. markerX 300 with scrollX 200 gives screen x 100.
                    cursorSprite.setPosition(markerX - scrollX, markerY - scrollY);
                    cursorSprite.paint(BaseCanvas.graphics);
                    cursorSprite.update();
                }
                return;
            }
            case 98: {
                // Redraws the page that the command menu has selected
                switch (commandMenu.getFrame()) {
                    case 0 -> {
                        paintFirstTab();
                    }
                    case 1 -> {
                        paintSecondTab();
                    }
                    case 2 -> {
                        paintThirdTab();
                    }
                    case 3 -> {
                        paintFourthTab();
                    }
                    default -> {
                    }
                }
                return;
            }
            case 99: {
                BaseCanvas.graphics.setColor(0);
                // The wipe widens 24 px per fadeStep and covers the screen at 10.
                BaseCanvas.graphics.fillRect(0, 0, 240 * fadeStep / 10, 320);
                return;
            }
            case 101: {
                // This break ends paint just as the returns do, since nothing follows the switch.
                paintFadeIn();
                break;
            }
            case 102: {
                paintFadeOut();
                return;
            }
            case 103: {
                paintFadeOut();
                return;
            }
            case 104: {
                paintFadeIn();
                return;
            }
            default:
                break;
        }
    }


    /**
     * Black grows from the top by 32 px per counter step and covers the 320 px screen from counter
     * 10, the step at which update state 103 resets the game.
     */
    private void paintFadeOut() {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 240, counter << 5 );
    }

    /**
     * Black shrinks by 32 px per step, from the full screen at counter 0 to nothing from counter
     * 10.
     */
    private void paintFadeIn() {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 240, 320 - ( counter << 5 ) );
    }

    /**
     * Help page: up to nine lines of textLines[0] from subState, one line height apart from boxY +
     * 47, centred on x 120.
     */
    public final void paintHelpText() {
        centerPanel( 176, 208 );

        if ( commandMenu != null ) {
            commandMenu.paint( graphics );
            commandMenu.update();
            // At most nine rows are listed starting at subState, stopping early at the end of
            // textLines[0].
            for ( int i = subState; i < subState + 9 && i < textLines[ 0 ].length; i++ ) {
                Fonts.getInstance().drawString( graphics, textLines[ 0 ][ i ], 120, boxY + 47 + ( i - subState ) * Layout.lineHeight, TEXT_COLOR, TEXT_SHADOW, 17, 1 );
            }
            return;
        }
    }

    /**
     * Sound page: only the sprite is drawn, and its frame 6 or 7 shows the setting.
     */
    public final void paintCommandMenu() {
        if ( commandMenu != null ) {
            commandMenu.paint( graphics );
            commandMenu.update();
        }
    }

    /**
     * Draws the system menu sprite, whose frame already shows the highlighted option.
     */
    private void paintSystemMenu() {
        if ( systemMenu != null ) {
            systemMenu.paint( graphics );
            systemMenu.update();
        }
    }

    /**
     * Quest tab: selection picks a page of five rows. The first page has the main mission
     * objective on row 0, and an arrow marks the selected row outside the tab bar.
     */
    private void paintFourthTab() {
        centerPanel( 176, 208 );

        if ( commandMenu != null ) {
            commandMenu.paint( graphics );
            // The command menu advances its animation only in state 98. In other modes it is
            // painted frozen.
            if ( state == 98 ) {
                commandMenu.update();
            }
            // selection 0 to 4 is the first page. From 5 on, the page number is selection / 5.
            if ( selection < 5 ) {
                Fonts.getInstance().drawString( graphics, mainMission.texts[ mainMission.commands[ mainMission.index ].param ], boxX + 35, boxY + 44, TEXT_COLOR, 0xBC00, 20, 1 );
                if ( children.size() > 0 ) {
                    for ( int i = 0; i < children.size(); i++ ) {
                        // The first page has the main mission objective on row 0, so only children 0 to 3
                        // fit on rows 1 to 4.
                        if ( i < 4 ) {
                            MenuItem item = ( MenuItem ) children.elementAt( i );
                            Fonts.getInstance().drawString( graphics, item.texts[ item.commands[ item.index ].param ], boxX + 35, boxY + 44 + 21 + i * 22, TEXT_COLOR, 0xBC00, 20, 1 );
                        }
                    }
                }
            } else {
                // Later pages show five entries each, starting one before the page boundary
                if ( children.size() > 0 ) {
                    // Entries after the first page map as children index = row + page*5 - 1, since
                    // row 0 of page 0 is the main mission objective. For selection 7 this is page 1, showing
                    // children 4 to 8 at rows 0 to 4.
                    for ( int i = selection / 5 * 5 - 1; i < children.size(); i++ ) {
                        if ( i < selection / 5 * 5 - 1 + 5 ) {
                            MenuItem item = ( MenuItem ) children.elementAt( i );
                            Fonts.getInstance().drawString( graphics, item.texts[ item.commands[ item.index ].param ], boxX + 35, boxY + 44 + ( i - selection / 5 * 5 + 1 ) * 22, TEXT_COLOR, 0xBC00, 20, 1 );
                        }
                    }
                }
            }
            // The selection arrow is hidden while the current screen is in state 98, the same state
            // in which the menu animates.
            if ( app.currentScreen.state != 98 ) {
                // selection % 5 is the row within the current page, so the arrow follows the selection
                // across pages. Each row is 22 pixels lower than the one before.
                switch ( selection % 5 ) {
                case 0:
                    graphics.drawImage( app.images[ 19 ], boxX + 138, boxY + 49 - 7, 20 );
                    break;
                case 1:
                    graphics.drawImage( app.images[ 19 ], boxX + 138, boxY + 71 - 7, 20 );
                    break;
                case 2:
                    graphics.drawImage( app.images[ 19 ], boxX + 138, boxY + 93 - 7, 20 );
                    break;
                case 3:
                    graphics.drawImage( app.images[ 19 ], boxX + 138, boxY + 115 - 7, 20 );
                    break;
                case 4:
                    graphics.drawImage( app.images[ 19 ], boxX + 138, boxY + 137 - 7, 20 );
                    break;
                }
            }
            // The scrolling description is the text that showDescription last set for the selected
            // entry.
            drawScrollingText( graphics, descriptionText, boxX + 160 - Layout.glyphWidth, boxY + 160, 20, 142, Layout.lineHeight + 2 );
        }
    }

    /**
     * Equipment tab: stat bars and numbers, the three slot icons 45 px apart, the arrow under the
     * selected slot outside state 98, and the selected slot's description.
     */
    private void paintSecondTab() {
        centerPanel( 176, 208 );

        if ( commandMenu != null ) {
            commandMenu.paint( graphics );
            if ( state == 98 ) {
                commandMenu.update();
            }
            graphics.setColor( 0xFF0000 );
            graphics.fillRect( boxX + 97, boxY + 60, session.player.hp * 60 / session.player.maxHp, 3 );
            graphics.setColor( 0xFF );
            graphics.fillRect( boxX + 97, boxY + 80, session.player.mp * 60 / session.player.maxMp, 3 );
            graphics.setColor( 0xFFFF00 );

            if ( session.player.exp <= session.player.nextExp ) {
                graphics.fillRect( boxX + 31, boxY + 100, session.player.exp * 126 / session.player.nextExp, 3 );
            } else {
                graphics.fillRect( boxX + 31, boxY + 100, 126, 3 );
            }
            drawNumberLeft( graphics, app.images[ 7 ], session.player.maxHp, boxX + 130, boxY + 51, 20 );
            drawNumberRight( graphics, app.images[ 7 ], session.player.hp, boxX + 125, boxY + 51, 20 );
            drawNumberLeft( graphics, app.images[ 7 ], session.player.maxMp, boxX + 130, boxY + 71, 20 );
            drawNumberRight( graphics, app.images[ 7 ], session.player.mp, boxX + 125, boxY + 71, 20 );
            drawNumberLeft( graphics, app.images[ 7 ], session.player.nextExp, boxX + 130, boxY + 91, 20 );
            drawNumberRight( graphics, app.images[ 7 ], session.player.exp, boxX + 125, boxY + 91, 20 );
            if ( session.player.weapon != null ) {
                // Icons are 20x20 cells of images[14]; iconIndex 4 takes the cell at x 80.
                graphics.drawRegion( app.images[ 14 ], 20 * Card.iconIndex[ session.player.weapon.id ], 0, 20, 20, 0, boxX + 33, boxY + 116, 20 );
            }
            if ( session.player.armor != null ) {
                graphics.drawRegion( app.images[ 14 ], 20 * Card.iconIndex[ session.player.armor.id ], 0, 20, 20, 0, boxX + 78, boxY + 116, 20 );
            }
            if ( session.player.accessory != null ) {
                graphics.drawRegion( app.images[ 14 ], 20 * Card.iconIndex[ session.player.accessory.id ], 0, 20, 20, 0, boxX + 123, boxY + 116, 20 );
            }
            if ( app.currentScreen.state != 98 ) {
                switch ( selection ) {
                case 0:
                    graphics.drawImage( app.images[ 19 ], boxX + 43, boxY + 126, 20 );
                    break;
                case 1:
                    graphics.drawImage( app.images[ 19 ], boxX + 88, boxY + 126, 20 );
                    break;
                case 2:
                    graphics.drawImage( app.images[ 19 ], boxX + 133, boxY + 126, 20 );
                    break;
                }
            }
            // descriptionText is set only when the selected slot holds a card, which the lines
            // below read.
            if ( descriptionText != null ) {
                if ( selection == 0 ) {
                    Fonts.getInstance().drawString( graphics, Card.descriptions[ session.player.weapon.id ], boxX + 18, boxY + 150, TEXT_COLOR, 0x303946, 20, 1 );
                } else if ( selection == 1 ) {
                    Fonts.getInstance().drawString( graphics, Card.descriptions[ session.player.armor.id ], boxX + 18, boxY + 150, TEXT_COLOR, 0x303946, 20, 1 );
                } else if ( selection == 2 ) {
                    Fonts.getInstance().drawString( graphics, Card.descriptions[ session.player.accessory.id ], boxX + 18, boxY + 150, TEXT_COLOR, 0x303946, 20, 1 );
                }
                drawScrollingText( graphics, descriptionText, boxX + 160 - Layout.glyphWidth, boxY + 167, 20, 142, Layout.lineHeight + 2 );
            }
        }
    }

    /**
     * Status tab: bars, HP/MP/exp numbers, and attack, defense, agility and luck in rows 17 px
     * apart.
     */
    private void paintFirstTab() {
        centerPanel( 176, 208 );

        if ( commandMenu != null ) {
            commandMenu.paint( graphics );
            if ( state == 98 ) {
                commandMenu.update();
            }
            graphics.setColor( 0xFF0000 );
            graphics.fillRect( boxX + 97, boxY + 60, session.player.hp * 60 / session.player.maxHp, 3 );
            graphics.setColor( 0xFF );
            graphics.fillRect( boxX + 97, boxY + 80, session.player.mp * 60 / session.player.maxMp, 3 );
            graphics.setColor( 0xFFFF00 );

            if ( session.player.exp <= session.player.nextExp ) {
                graphics.fillRect( boxX + 31, boxY + 100, session.player.exp * 126 / session.player.nextExp, 3 );
            } else {
                graphics.fillRect( boxX + 31, boxY + 100, 126, 3 );
            }
            drawNumberLeft( graphics, app.images[ 7 ], session.player.maxHp, boxX + 130, boxY + 51, 20 );
            drawNumberRight( graphics, app.images[ 7 ], session.player.hp, boxX + 125, boxY + 51, 20 );
            drawNumberLeft( graphics, app.images[ 7 ], session.player.maxMp, boxX + 130, boxY + 71, 20 );
            drawNumberRight( graphics, app.images[ 7 ], session.player.mp, boxX + 125, boxY + 71, 20 );
            drawNumberLeft( graphics, app.images[ 7 ], session.player.nextExp, boxX + 130, boxY + 91, 20 );
            drawNumberRight( graphics, app.images[ 7 ], session.player.exp, boxX + 125, boxY + 91, 20 );
            drawNumberLeft( graphics, app.images[ 7 ], session.player.attack, boxX + 91, boxY + 116, 20 );
            drawNumberLeft( graphics, app.images[ 7 ], session.player.defense, boxX + 91, boxY + 133, 20 );
            drawNumberLeft( graphics, app.images[ 7 ], session.player.agility, boxX + 91, boxY + 150, 20 );
            drawNumberLeft( graphics, app.images[ 7 ], session.player.luck, boxX + 91, boxY + 167, 20 );
        }
    }

    /**
     * Any non-zero subState shows message in a 240x22 frame. The menu states use 10 while a
     * message waits for the next confirm.
     */
    private void paintMenuFooter() {
        if ( subState > 0 ) {
            drawCenteredFrame(240, 22, 0, Layout.fillColor, 0, Layout.borderColor, app.frames[0]);
            Fonts.getInstance().drawString( graphics, message, 120, boxY + 5, TEXT_COLOR, TEXT_SHADOW, 17, 1 );
        }
    }

    /**
     * Items tab: the cards list as a grid, with the current entry's description and the gold
     * count.
     */
    private void paintThirdTab() {
        centerPanel( 176, 208 );

        if ( commandMenu != null ) {
            commandMenu.paint( graphics );
            if ( state == 98 ) {
                commandMenu.update();
            }
            graphics.setColor( 0xFF0000 );
            graphics.fillRect( boxX + 97, boxY + 60, session.player.hp * 60 / session.player.maxHp, 3 );
            graphics.setColor( 0xFF );
            graphics.fillRect( boxX + 97, boxY + 80, session.player.mp * 60 / session.player.maxMp, 3 );
            graphics.setColor( 0xFFFF00 );

            if ( session.player.exp <= session.player.nextExp ) {
                graphics.fillRect( boxX + 31, boxY + 100, session.player.exp * 126 / session.player.nextExp, 3 );
            } else {
                graphics.fillRect( boxX + 31, boxY + 100, 126, 3 );
            }
            drawNumberLeft( graphics, app.images[ 7 ], session.player.maxHp, boxX + 130, boxY + 51, 20 );
            drawNumberRight( graphics, app.images[ 7 ], session.player.hp, boxX + 125, boxY + 51, 20 );
            drawNumberLeft( graphics, app.images[ 7 ], session.player.maxMp, boxX + 130, boxY + 71, 20 );
            drawNumberRight( graphics, app.images[ 7 ], session.player.mp, boxX + 125, boxY + 71, 20 );
            drawNumberLeft( graphics, app.images[ 7 ], session.player.nextExp, boxX + 130, boxY + 91, 20 );
            drawNumberRight( graphics, app.images[ 7 ], session.player.exp, boxX + 125, boxY + 91, 20 );
            drawItemGrid( graphics, cards, boxX + 26, boxY + 106, index, page, 20, boxX + 26, boxY + 106, 124, 42, 3, 10, 21, app.images[ 19 ], 26, null );
            if ( cards.size() > 0 ) {
                drawScrollingText( graphics, descriptionText, boxX + 160 - Layout.glyphWidth, boxY + 167, 20, 142, Layout.lineHeight + 2 );
            }
            drawNumberLeft( graphics, app.images[ 7 ], session.player.gold, boxX + 85, boxY + 192, 20 );
        }
    }

    /**
     * Talk and area prompt: the name from textLines[0][0] in a tab above a two-line box that pages
     * textLines[selection]. This is the layout of state 5 without the portrait.
     */
    private void paintPrompt() {
        drawFrame(0, 320 - Layout.lineHeight * 3 - 20, 60, Layout.lineHeight + 10, 0, Layout.fillColor, 0, Layout.borderColor, app.frames[0]);
        Fonts.getInstance().drawString( graphics, textLines[ 0 ][ 0 ], 30, 320 - Layout.lineHeight * 3 - 15, TEXT_COLOR, 0xC328F0, 17, 1 );
        drawFrame(0, 320 - (Layout.lineHeight << 1) - 10, 240, (Layout.lineHeight << 1) + 10, 0, Layout.fillColor, 0, Layout.borderColor, app.frames[0]);
        BaseCanvas.drawTextBlock( graphics, textLines[ selection ], boxX + 5, boxY + 5, page, 20, boxX + 5, boxY + 5, 230, Layout.lineHeight << 1, 2 );
    }


    /**
     * Advances one tick. It first ages the message list, then runs the current state: state 1
     * executes script commands, and the waiting states move, animate or count until their command
     * is done. A break out of the switch reaches the final changeState to free play.
     */
    public final void update() {
        // frame cycles 0 to 200, and at each multiple of 20 the oldest message goes. States 25,
        // 26, 29, 30 and 33 put frame back to 0..3 further down, so no message is dropped while
        // they run.
        if (frame < 200) {
            frame++;
            // drop the oldest message every 20 frames
            if (frame % 20 == 0 && messages.size() > 0) {
                messages.removeElementAt(0);
            }
        } else {
            frame = 0;
        }
        switch (state) {
            case 0: {
                session.tick();
                // Free play tries the main mission first, then accepted missions (children), then
                // otherMissions, and the first one canRun accepts becomes cursor. handleAction
                // tries otherMissions before children.
                if (canRun(mainMission)) {
                    cursor = mainMission;
                    changeState(state, (byte) 1);
                    return;
                }
                // otherwise run the first side mission that is ready
                MenuItem next = null;
                if (children.size() > 0) {
                    for (int i = 0; i < children.size(); i++) {
                        MenuItem item = (MenuItem) children.elementAt(i);
                        if (canRun(item)) {
                            next = item;
                            break;
                        }
                    }
                }
                if (next == null && otherMissions.size() > 0) {
                    for (int i = 0; i < otherMissions.size(); i++) {
                        MenuItem item = (MenuItem) otherMissions.elementAt(i);
                        if (canRun(item)) {
                            next = item;
                            break;
                        }
                    }
                }
                if (next != null) {
                    cursor = next;
                    changeState(state, (byte) 1);
                }
                return;
            }
            case 1:
                if (canRun(cursor)) {
                    // A main-mission command that belongs to a new chapter switches the music
                    // before it runs.
                    if (cursor == mainMission && cursor.commands[cursor.index].chapter != currentChapter) {
                        currentChapter = cursor.commands[cursor.index].chapter;
                        onChapterChanged();
                    }
                    switch (cursor.commands[cursor.index].opcode) {
                        case 0:
                            // Opcode 0: a screen effect of this type for 15 ticks, counted down by
                            // state 13.
                            session.effectMode = cursor.commands[cursor.index].type;
                            session.effectTimer = 15;
                            changeState(state, (byte) 13);
                            return;
                        case 1:
                            overlay = null;
                            // Opcode 1: overlay sprite number type from "/other", placed at (x, y)
                            // or centred when both are -1, playing animation id. A mode above 0
                            // loops it. State 2 waits for it to finish.
                            overlay = loadSprite("/other", cursor.commands[cursor.index].type);
                            if (cursor.commands[cursor.index].x == -1
                                    && cursor.commands[cursor.index].y == -1) {
                                overlay.setPosition(120, 160);
                            } else {
                                overlay.setPosition(cursor.commands[cursor.index].x, cursor.commands[cursor.index].y);
                            }

                            overlay.setAnimation(cursor.commands[cursor.index].id);
                            if (cursor.commands[cursor.index].mode > 0) {
                                overlay.setLoops(-1);
                            }
                            changeState(state, (byte) 2);
                            return;
                        case 2:
                            // Opcode 2: text x of the mission, shown whole when id is 0 or typed
                            // from step 1 otherwise. State 3 advances both cases. Types 0 and 1
                            // are handled alike.
                            allocateLines(1);
                            if (cursor.commands[cursor.index].type == 1) {
                                if (cursor.commands[cursor.index].id == 0) {
                                    showText(cursor.texts[cursor.commands[cursor.index].x], 0, 240);
                                } else {
                                    step = 1;
                                    typeText(cursor.texts[cursor.commands[cursor.index].x], step, 240);
                                }
                            } else if (cursor.commands[cursor.index].type == 0) {
                                if (cursor.commands[cursor.index].id == 0) {
                                    showText(cursor.texts[cursor.commands[cursor.index].x], 0, 240);
                                } else {
                                    step = 1;
                                    typeText(cursor.texts[cursor.commands[cursor.index].x], step, 240);
                                }
                            }
                            changeState(state, (byte) 3);
                            return;
                        case 3:
                            // Opcode 3: warp. The target goes into the warp fields and the index
                            // is advanced before switching, so the mission resumes after this
                            // command when the screen comes back in state 104.
                            warpMap = cursor.commands[cursor.index].x;
                            warpX = cursor.commands[cursor.index].y;
                            warpY = cursor.commands[cursor.index].x2;

                            warpMode = cursor.commands[cursor.index].type;
                            warpOption = cursor.commands[cursor.index].id;
                            warpFlag = cursor.commands[cursor.index].mode;
                            warpStyle = cursor.commands[cursor.index].style;

                            session.tick();

                            cursor.index++;
                            app.director.switchTo(app.menuScreen, (byte) 3, (byte) 104);
                            return;
                        case 4:
                            // Opcode 4: text x, shown for the wait of state 4.
                            allocateLines(1);
                            showText(cursor.texts[cursor.commands[cursor.index].x], 0, 240);
                            changeState(state, (byte) 4);
                            return;
                        case 5:
                            if (cursor.commands[cursor.index].type >= 0) {
                                allocateLines(2);
                                for (int i = 0; i < textLines.length; i++) {
                                    if (i == 0) {
                                        if (cursor.commands[cursor.index].type
                                                == 0) {
                                            showText(session.player.names[cursor.commands[cursor.index].id], i, 240);
                                        } else if (cursor.commands[cursor.index].type == 1) {
                                            showText(ImageBank.names[cursor.commands[cursor.index].id], i, 240);
                                        } else if (cursor.commands[cursor.index].type == 2) {
                                            showText(Area.names[cursor.commands[cursor.index].id], i, 240);
                                        } else if (cursor.commands[cursor.index].type == 3) {
                                            showText(Npc.names[cursor.commands[cursor.index].id], i, 240);
                                        } else if (cursor.commands[cursor.index].type == 0) {
                                            showText(Npc.names[cursor.commands[cursor.index].id], i, 240);
                                        }
                                    } else {
                                        showText(cursor.texts[cursor.commands[cursor.index].x], i, 240);
                                    }
                                }

                            } else {
                                allocateLines(2);
                                showText(cursor.texts[cursor.commands[cursor.index].x], 1, 240);
                            }

                            session.tick();
                            session.player.locked = true;
                            changeState(state, (byte) 5);
                            return;
                        case 6:
                            // Opcode 6: drops the overlay and goes on.
                            overlay = null;
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 7:
                            // Opcode 7 shows and opcode 8 hides a subject by type: the player
                            // (type 0, only with mode 0), figures, areas or tokens with the
                            // command's id, with mode picking all of them or the n-th.
                            if (cursor.commands[cursor.index].type == 0) {
                                if (cursor.commands[cursor.index].mode == 0) {
                                    session.player.visible = true;
                                }
                            } else if (cursor.commands[cursor.index].type == 1) {
                                setFigureVisible(cursor.commands[cursor.index].id, cursor.commands[cursor.index].mode, true, -1);
                            } else if (cursor.commands[cursor.index].type == 2) {
                                setAreaVisible(cursor.commands[cursor.index].id, cursor.commands[cursor.index].mode, true);
                            } else if (cursor.commands[cursor.index].type == 3) {
                                setTokenVisible(cursor.commands[cursor.index].id, cursor.commands[cursor.index].mode, true, false);
                            }
                            session.tick();
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 8:
                            if (cursor.commands[cursor.index].type == 0) {
                                if (cursor.commands[cursor.index].mode == 0) {
                                    session.player.visible = false;
                                }
                            } else if (cursor.commands[cursor.index].type == 1) {
                                setFigureVisible(cursor.commands[cursor.index].id, cursor.commands[cursor.index].mode, false, -1);
                            } else if (cursor.commands[cursor.index].type == 2) {
                                setAreaVisible(cursor.commands[cursor.index].id, cursor.commands[cursor.index].mode, false);
                            } else if (cursor.commands[cursor.index].type == 3) {
                                setTokenVisible(cursor.commands[cursor.index].id, cursor.commands[cursor.index].mode, false, false);
                            }
                            session.tick();
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 9:
                            // Opcode 9: turns the subject towards x and plays animation 1 once,
                            // then state 6 moves it there. The player holds action 15 facing right
                            // or action 1 facing left.
                            if (cursor.commands[cursor.index].type == 0) {
                                if (cursor.commands[cursor.index].id == 0) {
                                    if (session.player.posX < cursor.commands[cursor.index].x) {
                                        session.player.setFacing(Layout.RIGHT);
                                        goTo((byte) 15);
                                    } else {
                                        session.player.setFacing(Layout.LEFT);
                                        goTo((byte) 1);
                                    }

                                }
                            } else if (cursor.commands[cursor.index].type == 1) {
                                // Every visible figure with the id joins targets. State 6 moves
                                // each one and ends the command when the last one arrives.
                                targets.removeAllElements();

                                if (session.figures.size() > 0) {
                                    for (int i = 0; i < session.figures.size(); i++) {
                                        ImageBank figure = (ImageBank) session.figures.elementAt(i);
                                        if (figure.id == cursor.commands[cursor.index].id && figure.visible) {
                                            targets.addElement(figure);
                                        }
                                    }
                                }

                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        ImageBank figure = (ImageBank) targets.elementAt(i);
                                        if (figure.posX < cursor.commands[cursor.index].x) {
                                            figure.sprite.setFlip((byte) 1);
                                            figure.facing = Layout.RIGHT;
                                            figure.sprite.setAnimation(1);
                                            figure.sprite.setLoops(0);
                                        } else {
                                            figure.sprite.setFlip((byte) 0);
                                            figure.facing = Layout.LEFT;
                                            figure.sprite.setAnimation(1);
                                            figure.sprite.setLoops(0);
                                        }
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 3) {
                                targets.removeAllElements();
                                targets.addElement(findToken(cursor.commands[cursor.index].id));
                                if (targets.size() > 0) {
                                    Token token = (Token) targets.elementAt(0);
                                    if (token.posX < cursor.commands[cursor.index].x) {
                                        token.sprite.setFlip((byte) 1);
                                        token.facing = Layout.RIGHT;
                                        token.sprite.setAnimation(1);
                                        token.sprite.setLoops(0);
                                    } else {
                                        token.sprite.setFlip((byte) 0);
                                        token.facing = Layout.LEFT;
                                        token.sprite.setAnimation(1);
                                        token.sprite.setLoops(0);
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 4) {
                                targets.removeAllElements();

                                // NPCs are collected only outside alert mode and only when not
                                // dying.
                                if (session.npcs.size() > 0) {
                                    for (int i = 0; i < session.npcs.size(); i++) {
                                        Npc npc = (Npc) session.npcs.elementAt(i);
                                        if (npc.id == cursor.commands[cursor.index].id && !npc.dying) {
                                            if (!alertMode) {
                                                targets.addElement(npc);
                                            }
                                        }
                                    }
                                }
                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        Npc npc = (Npc) targets.elementAt(i);
                                        if (npc.posX < cursor.commands[cursor.index].x) {
                                            npc.sprite.setFlip((byte) 1);
                                            npc.facing = Layout.RIGHT;
                                            npc.sprite.setAnimation(1);
                                            npc.sprite.setLoops(0);
                                        } else {
                                            npc.sprite.setFlip((byte) 0);
                                            npc.facing = Layout.LEFT;
                                            npc.sprite.setAnimation(1);
                                            npc.sprite.setLoops(0);
                                        }
                                    }
                                }
                            }
                            changeState(state, (byte) 6);
                            return;
                        case 10: {
                            // Opcode 10: simulated key press. Types 0 to 9 are the digit keys, 10
                            // and 11 the soft keys -6 and -7, 12 star and 13 pound; other types
                            // leave -99.
                            int key = -99;
                            switch (cursor.commands[cursor.index].type) {
                                case 0:
                                    key = KEY_NUM0;
                                    break;
                                case 1:
                                    key = KEY_NUM1;
                                    break;
                                case 2:
                                    key = KEY_NUM2;
                                    break;
                                case 3:
                                    key = KEY_NUM3;
                                    break;
                                case 4:
                                    key = KEY_NUM4;
                                    break;
                                case 5:
                                    key = KEY_NUM5;
                                    break;
                                case 6:
                                    key = KEY_NUM6;
                                    break;
                                case 7:
                                    key = KEY_NUM7;
                                    break;
                                case 8:
                                    key = KEY_NUM8;
                                    break;
                                case 9:
                                    key = KEY_NUM9;
                                    break;
                                case 10:
                                    key = -6; //left
                                    break;
                                case 11:
                                    key = -7; //right
                                    break;
                                case 12:
                                    key = KEY_STAR;
                                    break;
                                case 13:
                                    key = KEY_POUND;
                                    break;
                                default:
                                    break;
                            }
                            simulatedKey = key;
                            // id 0 plays the key at once through handleAction, with the player's
                            // action reset unless it is 24. It then clears the key and the held
                            // action. Any other id leaves simulatedKey for handleInput state 7 to
                            // match.
                            if (cursor.commands[cursor.index].id == 0) {
                                keyCode = simulatedKey;
                                if (session.player.action != 24) {
                                    session.player.action = 0;
                                }

                                handleAction();

                                keyCode = -99;
                                session.player.heldAction = -1;
                                simulatedKey = -99;

                                session.tick();
                            }
                            // State 7 advances once simulatedKey is back at -99, which is already
                            // true after an immediate key.
                            changeState(state, (byte) 7);
                            return;
                        }
                        case 12:
                            // Opcodes 12, 13 and 14 finish at once: an effect sprite, a figure
                            // change, and a command with no action.
                            runEffect(cursor.commands[cursor.index].type, cursor.commands[cursor.index].id, cursor.commands[cursor.index].mode);
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 13:
                            updateFigure(cursor.commands[cursor.index].type, cursor.commands[cursor.index].id, cursor.commands[cursor.index].x, cursor.commands[cursor.index].y);
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 14:
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 15:
                            // Opcode 15: camera pan to (x, y) through state 8. Type 0 first puts
                            // the camera at x - 1, y - 1, so the pan is one step. Type 1 starts
                            // from where the camera is. Other types stay on this command.
                            if (cursor.commands[cursor.index].type
                                    == 0) {
                                session.cameraX = cursor.commands[cursor.index].x - 1;
                                session.cameraY = cursor.commands[cursor.index].y - 1;
                                changeState(state, (byte) 8);
                                return;
                            }
                            if (cursor.commands[cursor.index].type == 1) {
                                changeState(state, (byte) 8);
                                return;
                            }
                            break;
                        case 16:
                            // Opcode 16: camera to a subject. The centred camera position for the
                            // player, a figure, a token or an NPC is written into the command's
                            // own x and y. Mode 0 jumps there and mode 1 pans through state 8;
                            // other modes stay on this command.
                            if (cursor.commands[cursor.index].type == 0) {

                                if (cursor.commands[cursor.index].id == 0) {
                                    int[] centerXY = session.centerOn(session.player.posX, session.player.posY);
                                    cursor.commands[cursor.index].x = centerXY[0];
                                    cursor.commands[cursor.index].y = centerXY[1];
                                }
                            } else if (cursor.commands[cursor.index].type == 1) {
                                targets.removeAllElements();
                                targets.addElement(findFigure(cursor.commands[cursor.index].id));
                                if (targets.size() > 0) {
                                    ImageBank figure = (ImageBank) targets.elementAt(0);
                                    int[] centerXY = session.centerOn(figure.posX, figure.posY);
                                    cursor.commands[cursor.index].x = centerXY[0];
                                    cursor.commands[cursor.index].y = centerXY[1];
                                }
                            } else if (cursor.commands[cursor.index].type == 3) {
                                targets.removeAllElements();
                                targets.addElement(findToken(cursor.commands[cursor.index].id));
                                if (targets.size() > 0) {
                                    Token token = (Token) targets.elementAt(0);
                                    int[] centerXY = session.centerOn(token.posX, token.posY);
                                    cursor.commands[cursor.index].x = centerXY[0];
                                    cursor.commands[cursor.index].y = centerXY[1];
                                }
                            } else if (cursor.commands[cursor.index].type == 4) {
                                targets.removeAllElements();
                                targets.addElement(findNpc(cursor.commands[cursor.index].id));
                                if (targets.size() > 0) {
                                    Npc npc = (Npc) targets.elementAt(0);
                                    int[] centerXY = session.centerOn(npc.posX, npc.posY);
                                    cursor.commands[cursor.index].x = centerXY[0];
                                    cursor.commands[cursor.index].y = centerXY[1];
                                }
                            }
                            if (cursor.commands[cursor.index].mode == 0) {
                                session.cameraX = cursor.commands[cursor.index].x;
                                session.cameraY = cursor.commands[cursor.index].y;
                                changeState(state, (byte) 8);
                                return;
                            }
                            if (cursor.commands[cursor.index].mode == 1) {
                                changeState(state, (byte) 8);
                                return;
                            }
                            break;
                        case 17:
                            // Opcode 17: animation. Mode 0 returns the subject to its idle
                            // animation once, and any other mode loops that animation. Types 6 and
                            // 7 finish at once; the rest wait in state 9 until the subject's
                            // animation finishes.
                            if (cursor.commands[cursor.index].type == 0) {
                                if (cursor.commands[cursor.index].id == 0) {
                                    if (cursor.commands[cursor.index].mode == 0) {
                                        session.setAnimation((byte) 0, session.player);
                                        session.player.sprite.setLoops(0);
                                    } else {
                                        session.player.sprite.setAnimation(cursor.commands[cursor.index].mode);
                                        session.player.sprite.setLoops(-1);
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 1) {
                                targets.removeAllElements();

                                if (session.figures.size() > 0) {
                                    for (int i = 0; i < session.figures.size(); i++) {
                                        ImageBank figure = (ImageBank) session.figures.elementAt(i);
                                        if (figure.id == cursor.commands[cursor.index].id && figure.visible) {
                                            targets.addElement(figure);
                                        }
                                    }
                                }

                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        ImageBank figure = (ImageBank) targets.elementAt(i);
                                        if (cursor.commands[cursor.index].mode == 0) {
                                            figure.sprite.setAnimation(0);
                                            figure.sprite.setLoops(0);
                                        } else {
                                            figure.sprite.setAnimation(cursor.commands[cursor.index].mode);
                                            figure.sprite.setLoops(-1);
                                        }
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 3) {
                                targets.removeAllElements();

                                if (session.tokens.size() > 0) {
                                    for (int i = 0; i < session.tokens.size(); i++) {
                                        Token token = (Token) session.tokens.elementAt(i);
                                        // This type matches every token with the id, visible or
                                        // not.
                                        if (token.id == cursor.commands[cursor.index].id) {
                                            targets.addElement(token);
                                        }
                                    }
                                }

                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        Token token = (Token) targets.elementAt(i);
                                        if (cursor.commands[cursor.index].mode == 0) {
                                            token.mode = 1;
                                            token.setBehavior((byte) 0);
                                            token.sprite.setLoops(0);
                                        } else {
                                            token.sprite.setAnimation(cursor.commands[cursor.index].mode);
                                            token.sprite.setLoops(-1);
                                        }
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 4) {
                                targets.removeAllElements();

                                if (session.npcs.size() > 0) {
                                    for (int i = 0; i < session.npcs.size(); i++) {
                                        Npc npc = (Npc) session.npcs.elementAt(i);
                                        if (npc.id == cursor.commands[cursor.index].id && !npc.dying) {
                                            if (!alertMode) {
                                                targets.addElement(npc);
                                            }
                                        }
                                    }
                                }
                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        Npc npc = (Npc) targets.elementAt(i);
                                        if (cursor.commands[cursor.index].mode == 0) {
                                            npc.walkMode = 1;
                                            npc.setBehavior((byte) 0);
                                            npc.sprite.setLoops(0);
                                        } else {
                                            npc.sprite.setAnimation(cursor.commands[cursor.index].mode);
                                            npc.sprite.setLoops(-1);
                                        }
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 5) {
                                targets.removeAllElements();

                                if (session.markers.size() > 0) {
                                    for (int i = 0; i < session.markers.size(); i++) {
                                        Marker marker = (Marker) session.markers.elementAt(i);
                                        if (marker.id == cursor.commands[cursor.index].id) {
                                            targets.addElement(marker);
                                        }
                                    }
                                }

                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        Marker marker = (Marker) targets.elementAt(i);
                                        marker.sprite.setAnimation(cursor.commands[cursor.index].mode);
                                        marker.sprite.setLoops(-1);
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 6) {
                                targets.removeAllElements();

                                if (session.figures.size() > 0) {
                                    for (int i = 0; i < session.figures.size(); i++) {
                                        ImageBank figure = (ImageBank) session.figures.elementAt(i);
                                        if (figure.id == cursor.commands[cursor.index].id && figure.visible) {
                                            targets.addElement(figure);
                                        }
                                    }
                                }

                                // Type 6 also calls setFigureVisible with warpMap as the figure
                                // id, the command's id as the mode and its mode as the animation.
                                setFigureVisible(warpMap, cursor.commands[cursor.index].id, true, cursor.commands[cursor.index].mode);

                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        ImageBank figure = (ImageBank) targets.elementAt(i);
                                        if (cursor.commands[cursor.index].mode == 0) {
                                            figure.sprite.setAnimation(0);
                                            figure.sprite.setLoops(0);
                                        } else {
                                            figure.sprite.setAnimation(cursor.commands[cursor.index].mode);
                                            figure.sprite.setLoops(-1);
                                        }
                                    }
                                }
                                session.tick();
                                cursor.index++;
                                changeState(state, (byte) 1);
                                return;
                            } else if (cursor.commands[cursor.index].type == 7) {
                                targets.removeAllElements();
                                targets.addElement(findToken(cursor.commands[cursor.index].id));
                                if (targets.size() > 0) {
                                    Token token = (Token) targets.elementAt(0);
                                    if (cursor.commands[cursor.index].mode == 0) {
                                        token.mode = 1;
                                        token.setBehavior((byte) 0);
                                        token.sprite.setLoops(0);
                                    } else {
                                        token.sprite.setAnimation(cursor.commands[cursor.index].mode);
                                        token.sprite.setLoops(-1);
                                    }
                                }
                                session.tick();
                                cursor.index++;
                                changeState(state, (byte) 1);
                                return;
                            }

                            changeState(state, (byte) 9);
                            return;
                        case 18:
                            // Opcode 18: gifts. The pairs (x, type), (y, id), (x2, mode) and (y2,
                            // style) each give count cards of an id, and a pair is skipped when
                            // its id is negative. Only the x pair treats 9999 as gold, 100 per
                            // count.
                            if (cursor.commands[cursor.index].x
                                    >= 0) {
                                if (cursor.commands[cursor.index].x
                                        != 9999) {
                                    Card card = new Card(cursor.commands[cursor.index].x);
                                    for (int i = 0; i < cursor.commands[cursor.index].type; i++) {
                                        addCard(card);
                                    }
                                    addEvent(2, card.id);
                                } else {
                                    addEvent(1, cursor.commands[cursor.index].type * 100);
                                    session.player.gold += cursor.commands[cursor.index].type * 100;
                                }
                            }
                            if (cursor.commands[cursor.index].y
                                    >= 0) {
                                Card card = new Card(cursor.commands[cursor.index].y);
                                for (int i = 0; i < cursor.commands[cursor.index].id; i++) {
                                    addCard(card);
                                }
                                addEvent(2, card.id);
                            }
                            if (cursor.commands[cursor.index].x2
                                    >= 0) {
                                Card card = new Card(cursor.commands[cursor.index].x2);
                                for (int i = 0; i < cursor.commands[cursor.index].mode; i++) {
                                    addCard(card);
                                }
                                addEvent(2, card.id);
                            }
                            if (cursor.commands[cursor.index].y2
                                    >= 0) {
                                Card card = new Card(cursor.commands[cursor.index].y2);
                                for (int i = 0; i < cursor.commands[cursor.index].style; i++) {
                                    addCard(card);
                                }
                                addEvent(2, card.id);
                            }
                            // frame 1 restarts the message clock, so the new messages stay 19
                            // ticks before the next drop.
                            frame = 1;
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 19:
                            // Opcode 19: equips up to four cards, from x, y, x2 and y2, into slot
                            // type. Each replaces the previous card there through assignCard.
                            if (cursor.commands[cursor.index].x
                                    >= 0) {
                                Card card = new Card(cursor.commands[cursor.index].x);
                                assignCard(cursor.commands[cursor.index].type, card);
                            }
                            if (cursor.commands[cursor.index].y
                                    >= 0) {
                                Card card = new Card(cursor.commands[cursor.index].y);
                                assignCard(cursor.commands[cursor.index].type, card);
                            }
                            if (cursor.commands[cursor.index].x2
                                    >= 0) {
                                Card card = new Card(cursor.commands[cursor.index].x2);
                                assignCard(cursor.commands[cursor.index].type, card);
                            }
                            if (cursor.commands[cursor.index].y2
                                    >= 0) {
                                Card card = new Card(cursor.commands[cursor.index].y2);
                                assignCard(cursor.commands[cursor.index].type, card);
                            }
                            frame = 1;
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 20:
                            // Opcode 20: faces the subject right for mode 2 and left otherwise.
                            // Tokens and NPCs also go back to behaviour 0.
                            if (cursor.commands[cursor.index].type == 0) {
                                if (cursor.commands[cursor.index].id == 0) {
                                    if (cursor.commands[cursor.index].mode == 2) {
                                        session.player.setFacing(Layout.RIGHT);
                                        goTo((byte) 0);
                                    } else {
                                        session.player.setFacing(Layout.LEFT);
                                        goTo((byte) 0);
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 1) {
                                targets.removeAllElements();

                                if (session.figures.size() > 0) {
                                    for (int i = 0; i < session.figures.size(); i++) {
                                        ImageBank figure = (ImageBank) session.figures.elementAt(i);
                                        if (figure.id == cursor.commands[cursor.index].id) {
                                            targets.addElement(figure);
                                        }
                                    }
                                }

                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        ImageBank figure = (ImageBank) targets.elementAt(i);
                                        if (cursor.commands[cursor.index].mode == 2) {
                                            figure.sprite.setFlip((byte) 1);
                                            figure.facing = Layout.RIGHT;
                                        } else {
                                            figure.sprite.setFlip((byte) 0);
                                            figure.facing = Layout.LEFT;
                                        }
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 3) {
                                targets.removeAllElements();
                                targets.addElement(findToken(cursor.commands[cursor.index].id));
                                if (targets.size() > 0) {
                                    Token token = (Token) targets.elementAt(0);
                                    if (cursor.commands[cursor.index].mode == 2) {
                                        token.sprite.setFlip((byte) 1);
                                        token.facing = Layout.RIGHT;
                                        token.mode = 1;
                                        token.setBehavior((byte) 0);
                                    } else {
                                        token.sprite.setFlip((byte) 0);
                                        token.facing = Layout.LEFT;
                                        token.mode = 1;
                                        token.setBehavior((byte) 0);
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 4) {
                                targets.removeAllElements();

                                if (session.npcs.size() > 0) {
                                    for (int i = 0; i < session.npcs.size(); i++) {
                                        Npc npc = (Npc) session.npcs.elementAt(i);
                                        if (npc.id == cursor.commands[cursor.index].id && !npc.dying) {
                                            if (!alertMode) {
                                                targets.addElement(npc);
                                            }
                                        }
                                    }
                                }
                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        Npc npc = (Npc) targets.elementAt(i);
                                        if (cursor.commands[cursor.index].mode == 2) {
                                            npc.sprite.setFlip((byte) 1);
                                            npc.facing = Layout.RIGHT;
                                            npc.walkMode = 1;
                                            npc.setBehavior((byte) 0);
                                        } else {
                                            npc.sprite.setFlip((byte) 0);
                                            npc.facing = Layout.LEFT;
                                            npc.walkMode = 1;
                                            npc.setBehavior((byte) 0);
                                        }
                                    }
                                }
                            }
                            session.tick();
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 21:
                            // Opcode 21: takes gold (x 9999, type * 100, kept at 0 or more) or
                            // type copies of card x. When consume returns false the card is
                            // removed.
                            if (cursor.commands[cursor.index].x
                                    == 9999) {
                                session.player.gold -= cursor.commands[cursor.index].type * 100;
                                if (session.player.gold
                                        < 0) {
                                    session.player.gold = 0;
                                }
                            } else {
                                int id = cursor.commands[cursor.index].x;
                                byte amount = cursor.commands[cursor.index].type;

                                // use up the card with this id, dropping it once nothing is left
                                if (cards.size() > 0) {
                                    for (int j = 0; j < cards.size(); j++) {
                                        Card card = (Card) cards.elementAt(j);
                                        if (card.id == id) {
                                            if (!card.consume(amount)) {
                                                cards.removeElementAt(j);
                                            }
                                            break;

                                        }
                                    }
                                }
                            }
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 22:
                            applyEffect(cursor.commands[cursor.index].type);
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 23:
                            // Opcode 23: fade out through state 11. counter starts at 0 for the
                            // bars, or at 17 for the shade, which counts down to opaque.
                            counter = 0;
                            if (cursor.commands[cursor.index].type == 3) {
                                counter = 17;
                            }
                            changeState(state, (byte) 11);
                            return;
                        case 24:
                            // Opcode 24: fade in through state 12. Bars shrink from 10, the shade
                            // counts up from 0, and the static cover is removed so only the
                            // animation shows.
                            counter = 10;
                            if (cursor.commands[cursor.index].type == 3) {
                                counter = 0;
                            }
                            fillMode = 0;
                            changeState(state, (byte) 12);
                            return;
                        case 25:
                            // Opcode 25: places the subject at (y, x2), with animation id when it
                            // is 0 or more, and waits in state 10. Mode 0 or more also plays
                            // sprite style of "/other" at the same point.
                            if (cursor.commands[cursor.index].type == 0) {
                                if (cursor.commands[cursor.index].x == 0) {
                                    if (cursor.commands[cursor.index].id >= 0) {
                                        session.player.sprite.setAnimation(cursor.commands[cursor.index].id);
                                    }
                                    session.player.moveTo(cursor.commands[cursor.index].y, cursor.commands[cursor.index].x2);
                                }
                            } else if (cursor.commands[cursor.index].type == 1) {
                                targets.removeAllElements();
                                if (session.figures.size() > 0) {
                                    for (int i = 0; i < session.figures.size(); i++) {
                                        ImageBank figure = (ImageBank) session.figures.elementAt(i);
                                        if (figure.id == cursor.commands[cursor.index].x) {
                                            targets.addElement(figure);
                                        }
                                    }
                                }
                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        ImageBank figure = (ImageBank) targets.elementAt(i);
                                        if (cursor.commands[cursor.index].id >= 0) {
                                            figure.sprite.setAnimation(cursor.commands[cursor.index].id);
                                        }
                                        figure.posX = (short) cursor.commands[cursor.index].y;
                                        figure.posY = (short) cursor.commands[cursor.index].x2;
                                        figure.sprite.setPosition(figure.posX
                                                - session.cameraX, figure.posY
                                                - session.cameraY);
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 3) {
                                targets.removeAllElements();
                                targets.addElement(findToken((byte) cursor.commands[cursor.index].x));
                                if (targets.size() > 0) {
                                    Token token = (Token) targets.elementAt(0);
                                    if (cursor.commands[cursor.index].id >= 0) {
                                        token.sprite.setAnimation(cursor.commands[cursor.index].id);
                                    }
                                    token.posX = (short) cursor.commands[cursor.index].y;
                                    token.posY = (short) cursor.commands[cursor.index].x2;
                                    token.sprite.setPosition(token.posX
                                            - session.cameraX, token.posY
                                            - session.cameraY);
                                }
                            } else if (cursor.commands[cursor.index].type == 4) {
                                targets.removeAllElements();
                                targets.addElement(findNpc((byte) cursor.commands[cursor.index].x));
                                if (targets.size() > 0) {
                                    Npc npc = (Npc) targets.elementAt(0);
                                    if (cursor.commands[cursor.index].id >= 0) {
                                        npc.sprite.setAnimation(cursor.commands[cursor.index].id);
                                    }
                                    npc.posX = (short) cursor.commands[cursor.index].y;
                                    npc.posY = (short) cursor.commands[cursor.index].x2;
                                    npc.sprite.setPosition(npc.posX
                                            - session.cameraX, npc.posY
                                            - session.cameraY);
                                }
                            }

                            pendingSprites.removeAllElements();
                            if (cursor.commands[cursor.index].mode >= 0) {
                                MenuSprite sprite = loadSprite("/other", cursor.commands[cursor.index].style);
                                sprite.setPosition(cursor.commands[cursor.index].y, cursor.commands[cursor.index].x2);
                                pendingSprites.addElement(sprite);
                            }
                            changeState(state, (byte) 10);
                            return;
                        case 26:
                            // Opcode 26: player stats. id -1 sets HP and -2 sets MP to x, capped
                            // at the maximum. Ids 0 to 8 add x to maxHp, maxMp, attack, defense,
                            // intelligence, spirit, agility, dexterity or luck.
                            if (cursor.commands[cursor.index].type == 0) {
                                if (cursor.commands[cursor.index].id < 0) {
                                    if (cursor.commands[cursor.index].id == -1) {
                                        session.player.hp = cursor.commands[cursor.index].x;
                                        if (session.player.hp > session.player.maxHp) {
                                            session.player.hp = session.player.maxHp;
                                        }
                                    } else if (cursor.commands[cursor.index].id == -2) {
                                        session.player.mp = cursor.commands[cursor.index].x;
                                        if (session.player.mp > session.player.maxMp) {
                                            session.player.mp = session.player.maxMp;
                                        }
                                    }
                                } else {
                                    switch (cursor.commands[cursor.index].id) {
                                        case 0:
                                            session.player.maxHp += cursor.commands[cursor.index].x;
                                            break;
                                        case 1:
                                            session.player.maxMp += cursor.commands[cursor.index].x;
                                            break;
                                        case 2:
                                            session.player.attack += cursor.commands[cursor.index].x;
                                            break;
                                        case 3:
                                            session.player.defense += cursor.commands[cursor.index].x;
                                            break;
                                        case 4:
                                            session.player.intelligence += cursor.commands[cursor.index].x;
                                            break;
                                        case 5:
                                            session.player.spirit += cursor.commands[cursor.index].x;
                                            break;
                                        case 6:
                                            session.player.agility += cursor.commands[cursor.index].x;
                                            break;
                                        case 7:
                                            session.player.dexterity += cursor.commands[cursor.index].x;
                                            break;
                                        case 8:
                                            session.player.luck += cursor.commands[cursor.index].x;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 27: {
                            // Opcode 27: loads side mission type from its own command and dialogue
                            // files, such as "/bin/otherMission3.bin" for type 3, and starts it at
                            // command 0.
                            MenuItem item = new MenuItem();
                            item.load(new StringBuffer("/bin/otherMission").append(cursor.commands[cursor.index].type).append(".bin").toString());
                            item.index = 0;
                            item.number = cursor.commands[cursor.index].type;
                            item.texts = Fonts.getInstance().loadTexts(new StringBuffer("bin/otherdialo").append(cursor.commands[cursor.index].type).toString());
                            otherMissions.addElement(item);
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        }
                        case 28:
                            // Opcode 28: sets the stance and, when x is 0 or more, the animation
                            // of the player (type 0, mode 0), a figure or a token.
                            if (cursor.commands[cursor.index].type == 0) {
                                if (cursor.commands[cursor.index].mode == 0) {
                                    session.player.stance = cursor.commands[cursor.index].style;
                                    if (cursor.commands[cursor.index].x >= 0) {
                                        session.player.sprite.setAnimation(cursor.commands[cursor.index].x);
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 1) {
                                updateFigure(cursor.commands[cursor.index].id, cursor.commands[cursor.index].mode, cursor.commands[cursor.index].style,
                                        cursor.commands[cursor.index].x);
                            } else if (cursor.commands[cursor.index].type == 3) {
                                targets.removeAllElements();
                                targets.addElement(findToken(cursor.commands[cursor.index].mode));
                                if (targets.size() > 0) {
                                    Token token = (Token) targets.elementAt(0);
                                    token.stance = cursor.commands[cursor.index].style;
                                    if (cursor.commands[cursor.index].x >= 0) {
                                        token.sprite.setAnimation(cursor.commands[cursor.index].x);
                                    }
                                }
                            }
                            session.tick();
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 29:
                            // Opcode 29: accepts the running side mission by moving it from
                            // otherMissions to children.
                            children.addElement(cursor);
                            otherMissions.removeElement(cursor);
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 30:
                            changeSetting(cursor.commands[cursor.index].type, cursor.commands[cursor.index].id, cursor.commands[cursor.index].mode);
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 31:
                            // Opcode 31: alert mode on or off. Turning it on resets every live NPC
                            // to its base state with no path, gives it an alert icon if it has
                            // none, and sets behaviour 6.
                            changeMode(cursor.commands[cursor.index].type, cursor.commands[cursor.index].id);
                            if (alertMode && session.npcs.size() > 0) {
                                for (int i = 0; i < session.npcs.size(); i++) {
                                    Npc npc = (Npc) session.npcs.elementAt(i);
                                    if (!npc.dying) {
                                        npc.applyState(npc.baseState, true);
                                        npc.path = null;
                                        if (npc.alertIcon == null) {
                                            npc.alertIcon = new MenuSprite(BaseCanvas.alertSpriteData);
                                            npc.alertIcon.setAnimation(0);
                                            npc.alertIcon.setLoops(-1);
                                            npc.alertIcon.setPosition(npc.sprite.getX(), npc.sprite.getY());
                                        }
                                        npc.setBehavior((byte) 6);
                                    }
                                }
                            }
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 32:
                            if (cursor.commands[cursor.index].type == 0) {
                                // Opcode 32: builds an NPC (type 0), token (1) or figure (2) from
                                // mode, style, x2 and y2, plus x and y as bytes for NPCs and
                                // tokens. It reuses a template's sprite when Spawner has one. NPCs
                                // of kind 2 to 7 and every token are registered with the director.
                                Npc npc = Spawner.findNpcTemplate(cursor.commands[cursor.index].mode, cursor.commands[cursor.index].style);
                                if (npc != null) {
                                    npc = new Npc(npc.sprite, npc.data,
                                            cursor.commands[cursor.index].mode, cursor.commands[cursor.index].style,
                                            (short) cursor.commands[cursor.index].x2, (short) cursor.commands[cursor.index].y2, (short) 0, (short) 0,
                                            (byte) cursor.commands[cursor.index].x, (byte) cursor.commands[cursor.index].y);
                                } else {
                                    npc = new Npc(cursor.commands[cursor.index].mode, cursor.commands[cursor.index].style,
                                            (short) cursor.commands[cursor.index].x2, (short) cursor.commands[cursor.index].y2, (short) 0, (short) 0,
                                            (byte) cursor.commands[cursor.index].x, (byte) cursor.commands[cursor.index].y);
                                }
                                if (npc.kind == 2 || npc.kind == 3 || npc.kind == 4 || npc.kind == 5 || npc.kind == 6 || npc.kind == 7) {
                                    app.director.register(npc);
                                }
                                npc.setFacing(cursor.commands[cursor.index].id);
                                session.npcs.addElement(npc);
                            } else if (cursor.commands[cursor.index].type == 1) {
                                Token token = Spawner.findTokenTemplate((short) cursor.commands[cursor.index].mode, cursor.commands[cursor.index].style);
                                if (token != null) {
                                    token = new Token(token.sprite, token.id,
                                            cursor.commands[cursor.index].mode, cursor.commands[cursor.index].style,
                                            (short) cursor.commands[cursor.index].x2, (short) cursor.commands[cursor.index].y2, (short) 0, (short) 0,
                                            (byte) cursor.commands[cursor.index].x, (byte) cursor.commands[cursor.index].y);
                                } else {
                                    token = new Token(
                                            cursor.commands[cursor.index].mode, cursor.commands[cursor.index].style,
                                            (short) cursor.commands[cursor.index].x2, (short) cursor.commands[cursor.index].y2, (short) 0, (short) 0,
                                            (byte) cursor.commands[cursor.index].x, (byte) cursor.commands[cursor.index].y);
                                }
                                app.director.register(token);
                                token.setFacing(cursor.commands[cursor.index].id);
                                session.tokens.addElement(token);
                            } else if (cursor.commands[cursor.index].type == 2) {

                                int[][] data = Fonts.getInstance().loadTexts("bin/dialo");
                                ImageBank template = Spawner.findFigureTemplate((short) cursor.commands[cursor.index].mode);
                                ImageBank figure;
                                if (template != null) {
                                    figure = new ImageBank(template.sprite,
                                            cursor.commands[cursor.index].mode, cursor.commands[cursor.index].style,
                                            (short) cursor.commands[cursor.index].x2, (short) cursor.commands[cursor.index].y2, (short) 0, (short) 0);
                                } else {
                                    figure = new ImageBank(
                                            cursor.commands[cursor.index].mode, cursor.commands[cursor.index].style,
                                            (short) cursor.commands[cursor.index].x2, (short) cursor.commands[cursor.index].y2, (short) 0, (short) 0);
                                }
                                Spawner.setupFigure(figure);
                                Spawner.attachDialogs(figure, data);

                                session.figures.addElement(figure);
                            }

                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 33:
                            // turn every queued mover towards its destination
                            for (int i = 0; i < 4; i++) {
                                if (movers[i].size() > 0) {
                                    for (int j = 0; j < movers[i].size(); j++) {
                                        int[] moveDetails = (int[]) moveParams[i].elementAt(j);
                                        // The player faces the target and starts animation 1 only
                                        // for an x-first move and only when not already at the
                                        // target. Figures flip towards the target x. Groups 2 and
                                        // 3 are not turned here.
                                        if (i == 0) {
                                            Actor player = session.player;
                                            if (moveDetails[2] == 0) {
                                                if (player.posX < moveDetails[0]) {
                                                    player.action = 0;
                                                    player.setFacing(Layout.RIGHT);
                                                    player.sprite.setAnimation(1);
                                                } else if (player.posX > moveDetails[0]) {
                                                    player.action = 0;
                                                    player.setFacing(Layout.LEFT);
                                                    player.sprite.setAnimation(1);
                                                }
                                            } else if (moveDetails[2] == 1) {
                                                if (player.posY < moveDetails[1]) {
                                                    player.action = 0;
                                                    player.sprite.setAnimation(1);
                                                } else if (player.posY > moveDetails[1]) {
                                                    player.action = 0;
                                                    player.sprite.setAnimation(1);
                                                }
                                            }

                                        } else if (i == 1) {
                                            ImageBank figure = (ImageBank) movers[i].elementAt(j);
                                            if (figure.posX < moveDetails[0] && figure.facing != Layout.RIGHT) {
                                                figure.sprite.setFlip((byte) 1);
                                                figure.facing = Layout.RIGHT;
                                            } else if (figure.posX > moveDetails[0] && figure.facing != Layout.LEFT) {
                                                figure.sprite.setFlip((byte) 0);
                                                figure.facing = Layout.LEFT;
                                            }
                                            figure.sprite.setAnimation(1);
                                        }
                                    }
                                }
                            }
                            // cursor.index is not advanced, so during state 42 it still points at
                            // this command, whose type, id and mode decide whether the camera
                            // follows.
                            changeState(state, (byte) 42);
                            return;
                        case 34: {

                            // Opcode 34: queues a move {x, y, axis order from mode, step from
                            // style}. All figures matched share this one array.
                            int[] moveDetails = new int[4];
                            moveDetails[0] = cursor.commands[cursor.index].x;
                            moveDetails[1] = cursor.commands[cursor.index].y;
                            moveDetails[2] = cursor.commands[cursor.index].mode;
                            moveDetails[3] = cursor.commands[cursor.index].style;

                            if (cursor.commands[cursor.index].type == 0) {
                                if (cursor.commands[cursor.index].id == 0) {
                                    movers[0].addElement(session.player);
                                    moveParams[0].addElement(moveDetails);
                                }
                            } else if (cursor.commands[cursor.index].type == 1) {
                                if (session.figures.size() > 0) {
                                    for (int i = 0; i < session.figures.size(); i++) {
                                        ImageBank figure = (ImageBank) session.figures.elementAt(i);
                                        if (figure.id == cursor.commands[cursor.index].id && figure.visible) {
                                            movers[1].addElement(figure);
                                            moveParams[1].addElement(moveDetails);
                                        }
                                    }

                                }
                            } else if (cursor.commands[cursor.index].type == 2) {
                                movers[2].addElement(findToken(cursor.commands[cursor.index].id));
                                moveParams[2].addElement(moveDetails);
                            } else if (cursor.commands[cursor.index].type == 3) {
                                targets.removeAllElements();
                                if (session.npcs.size() > 0) {
                                    for (int i = 0; i < session.npcs.size(); i++) {
                                        Npc npc = (Npc) session.npcs.elementAt(i);
                                        if (npc.id == cursor.commands[cursor.index].id && !npc.dying) {
                                            if (!alertMode) {
                                                movers[3].addElement(npc);
                                                moveParams[3].addElement(moveDetails);
                                            }
                                        }
                                    }
                                }
                            }

                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        }
                        case 35:
                            // Opcode 35: waits type ticks in state 41.
                            pause = cursor.commands[cursor.index].type;
                            changeState(state, (byte) 41);
                            return;
                        case 95:
                            // Opcode 95: type 0 clears effects, particles, flashes and floaters.
                            // Type 1 starts the death of every live NPC, stamped with the current
                            // time.
                            if (cursor.commands[cursor.index].type == 0) {
                                session.effects.removeAllElements();
                                session.particles.removeAllElements();
                                session.flashes.removeAllElements();
                                session.floaters.removeAllElements();

                            } else {
                                if (cursor.commands[cursor.index].type == 1) {
                                    if (session.npcs.size() > 0) {
                                        for (int i = 0; i < session.npcs.size(); i++) {
                                            Npc npc = (Npc) session.npcs.elementAt(i);
                                            if (!npc.dying) {
                                                npc.dying = true;
                                                npc.dyingSince = System.currentTimeMillis();
                                            }
                                        }
                                    }
                                }
                            }
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 96: {
                            // Opcode 96: removes mission number type from children, or else from
                            // otherMissions, and goes on either way.
                            MenuItem item = findMission(children, cursor.commands[cursor.index].type);
                            if (item != null) {
                                children.removeElement(item);
                                cursor.index++;
                                changeState(state, (byte) 1);
                                return;
                            }
                            item = findMission(otherMissions, cursor.commands[cursor.index].type);
                            if (item != null) {
                                otherMissions.removeElement(item);
                                cursor.index++;
                                changeState(state, (byte) 1);
                                return;
                            }
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        }
                        case 97:
                            // jump to another command, or back to the start if out of range
                            if (cursor.commands[cursor.index].x >= 0 && cursor.commands[cursor.index].x <= cursor.commands.length - 1) {
                                // x must be a valid index: with 12 commands, x 11 jumps to the
                                // last command and x 12 restarts at 0.
                                cursor.index = cursor.commands[cursor.index].x;
                            } else {
                                cursor.index = 0;
                            }
                            changeState(state, (byte) 1);
                            return;

                        case 98:
                            // Opcode 98: adds x to the main mission's points, which KEY_NUM9 needs
                            // to be 200 or more.
                            mainMission.points += cursor.commands[cursor.index].x;
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 99:
                            // Opcode 99: end. A side mission is removed from whichever list holds
                            // it and play returns to state 0. The main mission goes to state 100.
                            if (cursor != mainMission) {
                                boolean inChildren = false;
                                if (children.size() > 0) {
                                    for (int i = 0; i < children.size(); i++) {
                                        MenuItem item = (MenuItem) children.elementAt(i);
                                        if (item == cursor) {
                                            inChildren = true;
                                            break;
                                        }
                                    }
                                }
                                if (inChildren) {
                                    children.removeElement(cursor);
                                } else {
                                    otherMissions.removeElement(cursor);
                                }
                                cursor = null;
                                changeState(state, (byte) 0);
                                return;
                            }
                            changeState(state, (byte) 100);
                            break;
                        default:
                            break;
                    }
                    // Commands that break out without advancing stay current and are tried again
                    // next tick. These are opcodes 15 and 16 with other types or modes, and
                    // unknown opcodes. Opcode 99 of the main mission also breaks here, after
                    // changing to state 100.
                    return;
                }
                // When canRun refuses the current command, this break reaches the final
                // changeState and play returns to free play, with cursor unchanged.
                break;
            case 2:
                // State 2 waits for the overlay's animation to end.
                if (overlay.isFinished()) {
                    cursor.index++;
                    changeState(state, (byte) 1);
                    return;
                }
                return;
            case 3:
                // One more character shows per tick, and the complete text stays until step
                // reaches length + 10. For a 30-character text, step runs from 1 to 40 before the
                // script goes on.
                if (step < cursor.texts[cursor.commands[cursor.index].x].length + 10) {
                    step++;
                    typeText(cursor.texts[cursor.commands[cursor.index].x], step, 240);
                    return;
                }
                cursor.index++;
                changeState(state, (byte) 1);
                return;
            case 4:
                // Script text stays for 15 ticks of wait.
                if (wait < 15) {
                    wait++;
                    return;
                }
                cursor.index++;
                changeState(state, (byte) 1);
                return;
            case 6:
                // Player walk: with action 1, x grows towards the target by one WALK_STEP per
                // tick; with action 15 it shrinks. y steps separately, each axis clamped at the
                // target, and the command ends when both match.
                if (cursor.commands[cursor.index].type == 0) {
                    if (session.player.action != 15
                            && session.player.action != 1) {
                        if (session.player.posX < cursor.commands[cursor.index].x) {
                            if (session.player.action != 15) {
                                session.player.action = 0;
                                session.player.setFacing(Layout.RIGHT);
                                goTo((byte) 15);
                            }
                        } else if (session.player.posX > cursor.commands[cursor.index].x && session.player.action != 1) {
                            session.player.action = 0;
                            session.player.setFacing(Layout.LEFT);
                            goTo((byte) 1);
                        }
                    }
                    if (session.player.action == 1) {
                        if (session.player.posX < cursor.commands[cursor.index].x) {
                            session.player.posX += Layout.WALK_STEP;
                            if (session.player.posX > cursor.commands[cursor.index].x) {
                                session.player.posX = cursor.commands[cursor.index].x;
                            }
                        }
                    } else if (session.player.action == 15) {
                        if (session.player.posX >= cursor.commands[cursor.index].x) {
                            session.player.posX -= Layout.WALK_STEP;
                            if (session.player.posX < cursor.commands[cursor.index].x) {
                                session.player.posX = cursor.commands[cursor.index].x;
                            }
                        }
                    }
                    if (session.player.posY > cursor.commands[cursor.index].y) {
                        session.player.posY -= Layout.WALK_STEP;
                        if (session.player.posY < cursor.commands[cursor.index].y) {
                            session.player.posY = cursor.commands[cursor.index].y;
                        }
                    } else if (session.player.posY < cursor.commands[cursor.index].y) {
                        session.player.posY += Layout.WALK_STEP;
                        if (session.player.posY > cursor.commands[cursor.index].y) {
                            session.player.posY = cursor.commands[cursor.index].y;
                        }
                    }
                    if (session.player.posX == cursor.commands[cursor.index].x
                            && session.player.posY == cursor.commands[cursor.index].y) {
                        session.setAnimation((byte) 0, session.player);
                        cursor.index++;
                        changeState(state, (byte) 1);
                    }
                } else if (cursor.commands[cursor.index].type == 1) {
                    // Figures move RUN_STEP per tick in x in the direction they face, and
                    // WALK_STEP in y. Only the last figure in targets decides when the command
                    // ends.
                    if (targets.size() > 0) {
                        for (int i = 0; i < targets.size(); i++) {
                            ImageBank figure = (ImageBank) targets.elementAt(i);
                            if (figure.facing == Layout.LEFT) {
                                figure.posX -= Layout.RUN_STEP;
                                if (figure.posX < cursor.commands[cursor.index].x) {
                                    figure.posX = (short) cursor.commands[cursor.index].x;
                                }
                            } else if (figure.facing == Layout.RIGHT) {
                                figure.posX += Layout.RUN_STEP;
                                if (figure.posX > cursor.commands[cursor.index].x) {
                                    figure.posX = (short) cursor.commands[cursor.index].x;
                                }
                            }
                            if (figure.posY > cursor.commands[cursor.index].y) {
                                figure.posY -= Layout.WALK_STEP;
                                if (figure.posY < cursor.commands[cursor.index].y) {
                                    figure.posY = (short) cursor.commands[cursor.index].y;
                                }
                            } else if (figure.posY < cursor.commands[cursor.index].y) {
                                figure.posY += Layout.WALK_STEP;
                                if (figure.posY > cursor.commands[cursor.index].y) {
                                    figure.posY = (short) cursor.commands[cursor.index].y;
                                }
                            }
                            if (i == targets.size() - 1) {
                                if (figure.posX == cursor.commands[cursor.index].x
                                        && figure.posY == cursor.commands[cursor.index].y) {
                                    figure.sprite.setAnimation(0);
                                    cursor.index++;
                                    changeState(state, (byte) 1);
                                }
                            }
                        }
                    }
                } else if (cursor.commands[cursor.index].type == 3) {
                    if (targets.size() > 0) {
                        Token token = (Token) targets.elementAt(0);
                        // Tokens and NPCs move only along x and end the command when x is reached
                        // or passed.
                        if (token.facing == Layout.LEFT) {
                            token.posX -= Layout.RUN_STEP;
                            if (token.posX < cursor.commands[cursor.index].x) {
                                token.posX = (short) cursor.commands[cursor.index].x;
                            }

                            if (token.posX <= cursor.commands[cursor.index].x) {
                                token.mode = 1;
                                token.setBehavior((byte) 0);
                                cursor.index++;
                                changeState(state, (byte) 1);
                            }
                        } else if (token.facing == Layout.RIGHT) {
                            token.posX += Layout.RUN_STEP;
                            if (token.posX > cursor.commands[cursor.index].x) {
                                token.posX = (short) cursor.commands[cursor.index].x;
                            }
                            if (token.posX >= cursor.commands[cursor.index].x) {
                                token.mode = 1;
                                token.setBehavior((byte) 0);
                                cursor.index++;
                                changeState(state, (byte) 1);
                            }
                        }
                    }
                } else if (cursor.commands[cursor.index].type == 4) {
                    if (targets.size() > 0) {
                        Npc npc = (Npc) targets.elementAt(0);
                        if (npc.facing == Layout.LEFT) {
                            npc.posX -= Layout.RUN_STEP;
                            if (npc.posX < cursor.commands[cursor.index].x) {
                                npc.posX = (short) cursor.commands[cursor.index].x;
                            }
                            if (npc.posX <= cursor.commands[cursor.index].x) {
                                npc.walkMode = 1;
                                npc.setBehavior((byte) 0);
                                cursor.index++;
                                changeState(state, (byte) 1);
                            }
                        } else if (npc.facing == Layout.RIGHT) {
                            npc.posX += Layout.RUN_STEP;
                            if (npc.posX > cursor.commands[cursor.index].x) {
                                npc.posX = (short) cursor.commands[cursor.index].x;
                            }
                            if (npc.posX >= cursor.commands[cursor.index].x) {
                                npc.walkMode = 1;
                                npc.setBehavior((byte) 0);
                                cursor.index++;
                                changeState(state, (byte) 1);
                            }
                        }
                    }
                }
                // The world keeps ticking while subjects walk.
                session.tick();
                return;
            case 7:
                session.tick();
                // State 7 waits for the simulated key of opcode 10 to be pressed.
                if (simulatedKey == -99) {
                    cursor.index++;
                    changeState(state, (byte) 1);
                    return;
                }
                return;
            case 8:
                // The camera pan moves each axis by twice WALK_STEP per tick and clamps at the
                // target. The command ends when both axes match.
                if (session.cameraX < cursor.commands[cursor.index].x) {
                    session.cameraX += Layout.WALK_STEP << 1;
                    if (session.cameraX > cursor.commands[cursor.index].x) {
                        session.cameraX = cursor.commands[cursor.index].x;
                    }
                } else {
                    session.cameraX -= Layout.WALK_STEP << 1;
                    if (session.cameraX < cursor.commands[cursor.index].x) {
                        session.cameraX = cursor.commands[cursor.index].x;
                    }
                }

                if (session.cameraY < cursor.commands[cursor.index].y) {
                    session.cameraY += Layout.WALK_STEP << 1;
                    if (session.cameraY > cursor.commands[cursor.index].y) {
                        session.cameraY = cursor.commands[cursor.index].y;
                    }
                } else {
                    session.cameraY -= Layout.WALK_STEP << 1;
                    if (session.cameraY < cursor.commands[cursor.index].y) {
                        session.cameraY = cursor.commands[cursor.index].y;
                    }
                }

                session.updateView(session.viewMode);
                if (session.cameraX == cursor.commands[cursor.index].x
                        && session.cameraY == cursor.commands[cursor.index].y) {
                    cursor.index++;
                    changeState(state, (byte) 1);
                    return;
                }
                return;
            case 9:
                // a sprite outside the visible 240x320 area is advanced here
                if (cursor.commands[cursor.index].type == 0) {
                    // A 200x200 box above and to both sides of the subject (x - 100, y - 200) is
                    // tested against the 240x320 camera view. Outside it, the frame is stepped
                    // here.
                    if (!GameContext.intersects(
                            session.player.getDrawX() - 100,
                            session.player.getDrawY() - 200,
                            200, 200,
                            session.cameraX, session.cameraY,
                            240, 320)) {
                        session.player.sprite.nextFrame();
                    }
                    // The command ends when the subject's animation has finished. Figures also go
                    // back to animation 0.
                    if (session.player.sprite.isFinished()) {
                        cursor.index++;
                        changeState(state, (byte) 1);
                    }
                } else if (cursor.commands[cursor.index].type == 1) {
                    if (targets.size() > 0) {
                        ImageBank figure = (ImageBank) targets.elementAt(0);
                        if (!GameContext.intersects(figure.posX - 100,
                                figure.posY - 200,
                                200, 200,
                                session.cameraX, session.cameraY,
                                240, 320)) {
                            figure.sprite.nextFrame();
                        }
                        if (figure.sprite.isFinished()) {
                            figure.sprite.setAnimation(0);
                            cursor.index++;
                            changeState(state, (byte) 1);
                        }
                    }
                } else if (cursor.commands[cursor.index].type == 3) {
                    if (targets.size() > 0) {
                        Token token = (Token) targets.elementAt(0);
                        if (!GameContext.intersects(token.posX - 100,
                                token.posY - 200,
                                200, 200,
                                session.cameraX, session.cameraY,
                                240, 320)) {
                            token.sprite.nextFrame();
                        }
                        if (token.sprite.isFinished()) {
                            cursor.index++;
                            changeState(state, (byte) 1);
                        }
                    }
                } else if (cursor.commands[cursor.index].type == 4) {
                    if (targets.size() > 0) {
                        Npc npc = (Npc) targets.elementAt(0);
                        if (!GameContext.intersects(npc.posX - 100,
                                npc.posY - 200,
                                200, 200,
                                session.cameraX, session.cameraY,
                                240, 320)) {
                            npc.sprite.nextFrame();
                        }
                        if (npc.sprite.isFinished()) {
                            cursor.index++;
                            changeState(state, (byte) 1);
                        }
                    }
                } else if (cursor.commands[cursor.index].type == 5) {
                    if (targets.size() > 0) {
                        Marker marker = (Marker) targets.elementAt(0);
                        if (!GameContext.intersects(marker.posX - 100,
                                marker.posY - 200,
                                200, 200,
                                session.cameraX, session.cameraY,
                                240, 320)) {
                            marker.sprite.nextFrame();
                        }
                        if (marker.sprite.isFinished()) {
                            cursor.index++;
                            changeState(state, (byte) 1);
                        }
                    }
                }
                session.updateView(session.viewMode);
                return;
            case 10:
                // State 10 waits for the animation that opcode 25 started. The subject ends it at
                // its last frame, unless an extra sprite is pending.
                if (cursor.commands[cursor.index].type == 0) {
                    if (cursor.commands[cursor.index].x == 0) {
                        if (cursor.commands[cursor.index].id >= 0) {
                            if (!GameContext.intersects(
                                    session.player.getDrawX() - 100,
                                    session.player.getDrawY() - 200,
                                    200, 200,
                                    session.cameraX, session.cameraY,
                                    240, 320)) {
                                session.player.sprite.nextFrame();
                            }

                            if (session.player.visible) {
                                System.out.println(new StringBuffer(">>>").append(session.player.sprite.getFrame()).toString());
                                if (session.player.sprite.isLastFrame()) {
                                    session.setAnimation((byte) 0, session.player);
                                    if (pendingSprites.size() == 0) {
                                        cursor.index++;
                                        changeState(state, (byte) 1);
                                    }
                                }
                            } else {
                                cursor.index++;
                                changeState(state, (byte) 1);
                            }
                        }
                    }
                } else if (cursor.commands[cursor.index].type == 1) {
                    if (targets.size() > 0) {
                        for (int i = 0; i < targets.size(); i++) {
                            ImageBank figure = (ImageBank) targets.elementAt(i);
                            if (figure.visible) {
                                if (cursor.commands[cursor.index].id >= 0) {
                                    if (!GameContext.intersects(figure.posX - 100,
                                            figure.posY - 200,
                                            200, 200,
                                            session.cameraX, session.cameraY,
                                            240, 320)) {
                                        figure.sprite.nextFrame();
                                    }
                                }
                            } else {
                                figure.sprite.nextFrame();
                            }
                            // Each figure goes back to idle at its last frame; the last figure
                            // in targets alone ends the command, so the index moves by one.
                            if (figure.sprite.isLastFrame()) {
                                figure.sprite.setAnimation(0);
                                if (pendingSprites.size() == 0 && i == targets.size() - 1) {
                                    cursor.index++;
                                    changeState(state, (byte) 1);
                                }
                            }
                        }
                    }
                } else if (cursor.commands[cursor.index].type == 3) {

                    if (targets.size() > 0) {
                        Token token = (Token) targets.elementAt(0);
                        // A token not flagged animated, as opcodes 7 and 8 leave it, ends the
                        // command at once.
                        if (token.animated) {
                            if (cursor.commands[cursor.index].id >= 0) {
                                if (!GameContext.intersects(token.posX - 100,
                                        token.posY - 200,
                                        200, 200,
                                        session.cameraX, session.cameraY,
                                        240, 320)) {
                                    token.sprite.nextFrame();
                                }
                                if (token.sprite.isLastFrame()) {
                                    token.mode = 1;
                                    token.setBehavior((byte) 0);
                                    if (pendingSprites.size() == 0) {
                                        cursor.index++;
                                        changeState(state, (byte) 1);
                                    }
                                }
                            }
                        } else {
                            cursor.index++;
                            changeState(state, (byte) 1);
                        }
                    }
                } else if (cursor.commands[cursor.index].type == 4) {
                    // The NPC target is looked up again by id x on every tick.
                    targets.removeAllElements();
                    targets.addElement(findNpc((byte) cursor.commands[cursor.index].x));
                    if (targets.size() > 0) {
                        Npc npc = (Npc) targets.elementAt(0);
                        if (cursor.commands[cursor.index].id >= 0) {
                            if (!GameContext.intersects(npc.posX - 100,
                                    npc.posY - 200,
                                    200, 200,
                                    session.cameraX, session.cameraY,
                                    240, 320)) {
                                npc.sprite.nextFrame();
                            }
                            if (npc.sprite.isLastFrame()) {
                                npc.walkMode = 1;
                                npc.setBehavior((byte) 0);
                                if (pendingSprites.size() == 0) {
                                    cursor.index++;
                                    changeState(state, (byte) 1);
                                }
                            }
                        }
                    }
                }

                // When opcode 25 loaded an extra sprite, that sprite's last frame ends the
                // command. The subject's own finish ends it only while pendingSprites is empty. If
                // both finish on the same tick, only this check advances, so the index moves by
                // one.
                if (cursor.commands[cursor.index].mode >= 0) {
                    if (pendingSprites.size() > 0) {
                        MenuSprite sprite = (MenuSprite) pendingSprites.elementAt(0);
                        if (sprite.isLastFrame()) {
                            pendingSprites.removeAllElements();
                            cursor.index++;
                            changeState(state, (byte) 1);
                        }
                    }
                }
                session.updateView(session.viewMode);
                return;
            case 11:
                // Fade-out: type 0 covers the screen at once, types 1 and 2 count up to 10, and
                // type 3 counts down to 0. When done, the matching fillMode keeps the screen
                // covered.
                if (cursor.commands[cursor.index].type == 0) {
                    cursor.index++;
                    fillMode = 1;
                    changeState(state, (byte) 1);
                } else if (cursor.commands[cursor.index].type == 1) {
                    if (counter < 10) {
                        counter++;
                    } else {
                        cursor.index++;
                        fillMode = 2;
                        changeState(state, (byte) 1);
                    }
                } else if (cursor.commands[cursor.index].type == 2) {
                    if (counter < 10) {
                        counter++;
                    } else {
                        cursor.index++;
                        fillMode = 3;
                        changeState(state, (byte) 1);
                    }
                } else if (cursor.commands[cursor.index].type == 3) {
                    if (counter > 0) {
                        counter--;
                    } else {
                        cursor.index++;
                        fillMode = 4;
                        changeState(state, (byte) 1);
                    }

                }
                return;
            case 12:
                // Fade-in: types 1 and 2 count down to 0 and type 3 counts up to 17, while paint
                // draws the shrinking cover.
                if (cursor.commands[cursor.index].type == 0) {
                    cursor.index++;
                    changeState(state, (byte) 1);
                } else if (cursor.commands[cursor.index].type == 1) {
                    if (counter > 0) {
                        counter--;
                    } else {
                        cursor.index++;
                        changeState(state, (byte) 1);
                    }
                } else if (cursor.commands[cursor.index].type == 2) {
                    if (counter > 0) {
                        counter--;
                    } else {
                        cursor.index++;
                        changeState(state, (byte) 1);
                    }
                } else if (cursor.commands[cursor.index].type == 3) {
                    if (counter < 17) {
                        counter++;
                    } else {
                        cursor.index++;
                        changeState(state, (byte) 1);
                    }
                }
                return;
            case 13:
                session.tick();
                // The screen effect runs for effectTimer ticks and is then reset together with its
                // offsets.
                if (session.effectTimer > 0) {
                    session.effectTimer--;
                } else {
                    session.effectMode = 0;
                    session.effectX = 0;
                    session.effectY = 0;
                    cursor.index++;
                    changeState(state, (byte) 1);
                }
                return;
            case 19:
                return;
            case 20:
                // State 20 closes itself after wait ticks.
                if (wait > 0) {
                    wait--;
                } else {
                    changeState(state, (byte) 0);
                }
                return;
            case 21:
            case 22:
            case 23:
            case 24:
                if (session != null) {
                    session.updateView(session.viewMode);
                }
                return;
            case 25:
            case 26:
            case 30:
                // Panel states count delay down, count ticks up, and cycle frame 0 to 3.
                if (delay > 0) {
                    delay--;
                }
                ticks++;
                if (frame < 3) {
                    frame++;
                } else {
                    frame = 0;
                }
                return;
            case 29:
                ticks++;
                if (frame < 3) {
                    frame++;
                } else {
                    frame = 0;
                }
                return;
            case 31:
                ticks++;
                return;
            case 32:
                if (delay > 0) {
                    delay--;
                }
                return;
            case 33:
                ticks++;
                if (frame < 3) {
                    frame++;
                } else {
                    frame = 0;
                }
                return;
            case 37:
                // When delay counts down to 2, the break returns to free play.
                if (delay > 0) {
                    delay--;
                    if (delay == 2) {
                        break;
                    }
                }
                return;
            case 40:
                // delay cycles 0 to 100 while the map is open.
                if (delay < 100) {
                    delay++;
                } else {
                    delay = 0;
                }
                return;
            case 41:
                // Opcode 35's pause counts down, and at 0 the script goes on.
                if (pause > 0) {
                    pause--;
                } else {
                    cursor.index++;
                    changeState(state, (byte) 1);
                }
                session.updateView(session.viewMode);
                return;
            case 42:
                // step every queued mover towards its destination, dropping those that arrived
                for (int i = 0; i < 4; i++) {
                    if (movers[i].size() > 0) {
                        for (int j = 0; j < movers[i].size(); j++) {
                            if (i == 0) {
                                int[] moveDetails = (int[]) moveParams[i].elementAt(j);
                                Actor player = (Actor) movers[i].elementAt(j);
                                if (moveDetails[2] == 0) {
                                    if (player.posX < moveDetails[0]) {
                                        // The step comes from moveDetails[3], and an overshoot snaps back
                                        // to the target. For example, with a step of 3 and a
                                        // target of 15, posX goes 10, 13, 16, and 16 is clamped to
                                        // 15, which also stops the motion.
                                        player.posX += moveDetails[3];
                                        if (player.posX > moveDetails[0]) {
                                            player.setMotion((byte) 0);
                                            player.posX = moveDetails[0];
                                        }
                                    } else if (player.posX >= moveDetails[0]) {
                                        player.posX -= moveDetails[3];
                                        if (player.posX < moveDetails[0]) {
                                            player.setMotion((byte) 0);
                                            player.posX = moveDetails[0];
                                        }
                                    }
                                    if (player.posX == moveDetails[0]) {
                                        if (player.posY > moveDetails[1]) {
                                            player.posY -= moveDetails[3];
                                            if (player.posY < moveDetails[1]) {
                                                player.setMotion((byte) 0);
                                                player.posY = moveDetails[1];
                                            }
                                        } else if (player.posY < moveDetails[1]) {
                                            player.posY += moveDetails[3];
                                            if (player.posY > moveDetails[1]) {
                                                player.setMotion((byte) 0);
                                                player.posY = moveDetails[1];
                                            }
                                        }
                                    }
                                } else if (moveDetails[2] == 1) {
                                    if (player.posY > moveDetails[1]) {
                                        player.posY -= moveDetails[3];
                                        if (player.posY < moveDetails[1]) {
                                            player.setMotion((byte) 0);
                                            player.posY = moveDetails[1];
                                        }
                                    } else if (player.posY < moveDetails[1]) {
                                        player.posY += moveDetails[3];
                                        if (player.posY > moveDetails[1]) {
                                            player.setMotion((byte) 0);
                                            player.posY = moveDetails[1];
                                        }
                                    }
                                    if (player.posY == moveDetails[1]) {
                                        if (player.posX < moveDetails[0]) {
                                            player.posX += moveDetails[3];
                                            if (player.posX > moveDetails[0]) {
                                                player.setMotion((byte) 0);
                                                player.posX = moveDetails[0];
                                            }
                                        } else if (player.posX >= moveDetails[0]) {
                                            player.posX -= moveDetails[3];
                                            if (player.posX < moveDetails[0]) {
                                                player.setMotion((byte) 0);
                                                player.posX = moveDetails[0];
                                            }
                                        }
                                    }
                                }

                                // The command at cursor.index is still the opcode 33 one. Type 1
                                // with id 0 keeps the camera centred on the player at each step.
                                if (cursor.commands[cursor.index].type == 1) {
                                    if (cursor.commands[cursor.index].id == 0) {
                                        int[] centerXY = session.centerOn(player.posX, player.posY);
                                        session.cameraX = centerXY[0];
                                        session.cameraY = centerXY[1];
                                    }
                                }

                                // An arrived mover leaves both lists at the same j, and j is
                                // lowered so the next entry is not skipped.
                                if (player.posX == moveDetails[0] && player.posY == moveDetails[1]) {
                                    player.setMotion((byte) 0);
                                    moveParams[i].removeElementAt(j);
                                    movers[i].removeElementAt(j);
                                    j--;
                                }
                            } else if (i == 1) {
                                int[] moveDetails = (int[]) moveParams[i].elementAt(j);
                                ImageBank figure = (ImageBank) movers[i].elementAt(j);
                                // Figures step in x in the direction they face, which opcode 33
                                // set towards the target. y follows once x matches (order 0), or x
                                // follows y (order 1).
                                if (moveDetails[2] == 0) {
                                    if (figure.facing == Layout.LEFT) {
                                        figure.posX -= moveDetails[3];
                                        if (figure.posX < moveDetails[0]) {
                                            figure.posX = (short) moveDetails[0];
                                        }
                                    } else if (figure.facing == Layout.RIGHT) {
                                        figure.posX += moveDetails[3];
                                        if (figure.posX > moveDetails[0]) {
                                            figure.posX = (short) moveDetails[0];
                                        }
                                    }

                                    if (figure.posX == moveDetails[0]) {
                                        if (figure.posY > moveDetails[1]) {
                                            figure.posY -= moveDetails[3];
                                            if (figure.posY < moveDetails[1]) {
                                                figure.posY = (short) moveDetails[1];
                                            }
                                        } else if (figure.posY < moveDetails[1]) {
                                            figure.posY += moveDetails[3];
                                            if (figure.posY > moveDetails[1]) {
                                                figure.posY = (short) moveDetails[1];
                                            }
                                        }
                                    }
                                } else if (moveDetails[2] == 1) {
                                    if (figure.posY > moveDetails[1]) {
                                        figure.posY -= moveDetails[3];
                                        if (figure.posY < moveDetails[1]) {
                                            figure.posY = (short) moveDetails[1];
                                        }
                                    } else if (figure.posY < moveDetails[1]) {
                                        figure.posY += moveDetails[3];
                                        if (figure.posY > moveDetails[1]) {
                                            figure.posY = (short) moveDetails[1];
                                        }
                                    }

                                    if (figure.posY == moveDetails[1]) {
                                        if (figure.facing == Layout.LEFT) {
                                            figure.posX -= moveDetails[3];
                                            if (figure.posX < moveDetails[0]) {
                                                figure.posX = (short) moveDetails[0];
                                            }
                                        } else if (figure.facing == Layout.RIGHT) {
                                            figure.posX += moveDetails[3];
                                            if (figure.posX > moveDetails[0]) {
                                                figure.posX = (short) moveDetails[0];
                                            }
                                        }
                                    }
                                }

                                // Type 1 with id 1 follows the figure whose id equals the
                                // command's mode.
                                if (cursor.commands[cursor.index].type == 1) {
                                    if (cursor.commands[cursor.index].id == 1) {
                                        if (figure.id == cursor.commands[cursor.index].mode) {
                                            int[] centerXY = session.centerOn(figure.posX, figure.posY);
                                            session.cameraX = centerXY[0];
                                            session.cameraY = centerXY[1];
                                        }
                                    }
                                }

                                if (figure.posX == moveDetails[0] && figure.posY == moveDetails[1]) {
                                    figure.sprite.setAnimation(0);
                                    movers[i].removeElementAt(j);
                                    moveParams[i].removeElementAt(j);
                                    j--;
                                }
                            } else if (i == 2) {
                                // Tokens and NPCs step straight towards the target, x first for
                                // axis order 0 and y first for 1, and leave their group there.
                                int[] moveDetails = (int[]) moveParams[i].elementAt(j);
                                Token token = (Token) movers[i].elementAt(j);
                                // For order 1 the test is posY == target y: from (0, 0) to (10, 6)
                                // with step 4, y goes 4, 6 and then x goes 4, 8, 10.
                                if (moveDetails[2] == 0 ? token.posX != moveDetails[0] : token.posY == moveDetails[1]) {
                                    token.posX = (short) stepTowards(token.posX, moveDetails[0], moveDetails[3]);
                                } else {
                                    token.posY = (short) stepTowards(token.posY, moveDetails[1], moveDetails[3]);
                                }
                                if (token.posX == moveDetails[0] && token.posY == moveDetails[1]) {
                                    movers[i].removeElementAt(j);
                                    moveParams[i].removeElementAt(j);
                                    j--;
                                }
                            } else if (i == 3) {
                                int[] moveDetails = (int[]) moveParams[i].elementAt(j);
                                Npc npc = (Npc) movers[i].elementAt(j);
                                if (moveDetails[2] == 0 ? npc.posX != moveDetails[0] : npc.posY == moveDetails[1]) {
                                    npc.posX = (short) stepTowards(npc.posX, moveDetails[0], moveDetails[3]);
                                } else {
                                    npc.posY = (short) stepTowards(npc.posY, moveDetails[1], moveDetails[3]);
                                }
                                if (npc.posX == moveDetails[0] && npc.posY == moveDetails[1]) {
                                    movers[i].removeElementAt(j);
                                    moveParams[i].removeElementAt(j);
                                    j--;
                                }
                            }
                        }
                    }
                }
                // Once all four groups are empty, the move command ends and the script goes on.
                // The clears leave every list empty for the next opcode 34.
                if (movers[0].size() == 0 && movers[1].size() == 0 && movers[2].size() == 0 && movers[3].size() == 0) {
                    movers[0].removeAllElements();
                    movers[1].removeAllElements();
                    movers[2].removeAllElements();
                    movers[3].removeAllElements();
                    moveParams[0].removeAllElements();
                    moveParams[1].removeAllElements();
                    moveParams[2].removeAllElements();
                    moveParams[3].removeAllElements();
                    cursor.index++;
                    changeState(state, (byte) 1);
                }
                session.updateView(session.viewMode);
                return;
            case 98:
                ticks++;
                return;
            case 99:
                session.tick();
                // The world keeps ticking for counter ticks (17 from enterState) before the screen
                // switches.
                if (counter > 0) {
                    counter--;
                    return;
                }
                app.director.switchTo(this, (byte) 2, (byte) 1);
                return;
            case 100:
                // The main mission's end switches screens and rewinds the mission to command 0.
                app.director.switchTo(this, (byte) 2, (byte) 1);
                mainMission.index = 0;
                return;
            case 101:
                // Fade-in after loading: 17 ticks with the view updated. The cover is gone from
                // counter 10.
                if (counter < 17) {
                    counter++;
                    if (session != null) {
                        session.updateView(session.viewMode);
                    }
                    return;
                }
                changeState(state, (byte) 0);
                return;
            case 102:
                // 12 ticks of growing cover, with the screen fully covered from 10, then the
                // screen switch.
                if (counter < 12) {
                    counter++;
                    return;
                }
                app.director.switchTo(this, (byte) 2, (byte) 1);
                return;
            case 103:
                if (counter < 12) {
                    counter++;
                    // At 10 the cover fills the screen, and the game is reset and the asset cache
                    // cleared then, before the switch at 12.
                    if (counter == 10) {
                        resetAll();
                        AssetCache.clear();
                    }
                    return;
                }
                fillMode = 0;
                counter = 0;
                app.director.switchTo(this, (byte) 3, (byte) 104);
                return;
            case 104:
                // Arrival fade: 12 ticks with the view updated, then the break to free play.
                if (counter < 12) {
                    counter++;
                    if (session != null) {
                        session.updateView(session.viewMode);
                    }
                    return;
                }
                break;
            default:
                return;
        }
        // Reached by breaks from states 1, 37 and 104.
        changeState(state, (byte) 0);
    }

    /**
     * Drops all images, portraits and the map, system and cursor sprites, and clears the player's
     * held action and the session's map data. state is set to 0 directly, not through changeState.
     */
    public final void reset() {
        state = 0;
        for (int i = 0; i < BaseCanvas.app.images.length; i++) {
            BaseCanvas.app.images[i] = null;
        }
        for (int i = 0; i < BaseCanvas.app.portraits.length; i++) {
            BaseCanvas.app.portraits[i] = null;
        }
        mapLayer = null;
        systemMenu = null;
        cursorSprite = null;
        session.player.heldAction = -1;
        session.mapHeader = null;
        session.groundRows = null;
        session.doorRects = null;
    }

    // Maps a tap on an on-screen button to the key code it stands for.
    public final void handleTouch() {
        // No pending tap (negative coordinates) or a tap outside the 240x320 screen is ignored.
        if (touchX < 0 || touchY < 0) {
            return;
        }
        if (touchX > 240 || touchY > 320) {
            return;
        }
        switch (state) {
            case 0:
                // The free-play areas are rebuilt in the order setupHitAreas(0) uses before each
                // test. Each maps to a key that handleInput then applies.
                BaseCanvas.app.hitAreas[0] = new HitArea(0, 290, 40, 20);
                BaseCanvas.app.hitAreas[1] = new HitArea(200, 290, 40, 20);
                BaseCanvas.app.hitAreas[2] = new HitArea(66, 302, 18, 18);
                BaseCanvas.app.hitAreas[3] = new HitArea(88, 302, 18, 18);
                BaseCanvas.app.hitAreas[4] = new HitArea(110, 302, 18, 18);
                BaseCanvas.app.hitAreas[5] = new HitArea(132, 302, 18, 18);
                BaseCanvas.app.hitAreas[6] = new HitArea(154, 302, 18, 18);
                BaseCanvas.app.hitAreas[7] = new HitArea(210, 0, 30, 30);
                if (BaseCanvas.app.hitAreas[0].contains(touchX, touchY)) {
                    keyCode = -6;
                    handleInput();
                } else if (BaseCanvas.app.hitAreas[1].contains(touchX, touchY)) {
                    keyCode = -7;
                    handleInput();
                } else if (BaseCanvas.app.hitAreas[2].contains(touchX, touchY)) {
                    keyCode = KEY_STAR;
                    handleInput();
                } else if (BaseCanvas.app.hitAreas[3].contains(touchX, touchY)) {
                    keyCode = KEY_NUM3;
                    handleInput();
                } else if (BaseCanvas.app.hitAreas[4].contains(touchX, touchY)) {
                    keyCode = KEY_NUM7;
                    handleInput();
                } else if (BaseCanvas.app.hitAreas[5].contains(touchX, touchY)) {
                    keyCode = KEY_NUM9;
                    handleInput();
                } else if (BaseCanvas.app.hitAreas[6].contains(touchX, touchY)) {
                    keyCode = KEY_POUND;
                    handleInput();
                } else if (BaseCanvas.app.hitAreas[7].contains(touchX, touchY)) {
                    keyCode = KEY_NUM0;
                    handleInput();
                }
                break;
            case 5:
                // Dialogue: a tap on the bottom strip pages the text like KEY_NUM5.
                if (BaseCanvas.app.hitAreas[0].contains(touchX, touchY)) {
                    keyCode = KEY_NUM5;
                    handleInput();
                }
                break;
            case 27:
                if (BaseCanvas.app.hitAreas[0].contains(touchX, touchY)) {
                    keyCode = -7;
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
                // Panels and the tab bar: the left corner sends -6 and the right corner -7.
                if (BaseCanvas.app.hitAreas[0].contains(touchX, touchY)) {
                    keyCode = -6;
                    handleInput();
                } else if (BaseCanvas.app.hitAreas[1].contains(touchX, touchY)) {
                    keyCode = -7;
                    handleInput();
                }
                break;
            case 40:
                if (BaseCanvas.app.hitAreas[0].contains(touchX, touchY)) {
                    keyCode = -7;
                    handleInput();
                }
                break;
        }
        // The tap is consumed so it acts only once.
        touchX = -1;
        touchY = -1;
    }

    /**
     * Makes KEY_NUM5 the default key and clears any pending held key.
     */
    public final void selectDefaultKey() {
        defaultKey = KEY_NUM5;
        resetPending();
    }

    /**
     * Whether the mission's current command may run. An objective (opcode 11) holds the mission
     * until it is met: type 0 when 5 is pressed beside the NPC whose id is the command's id, type 1
     * when the player stands inside the rectangle x, y to x2, y2. A met objective is passed.
     */
    private boolean canRun(MenuItem mission) {
        // A missing mission, or one whose index has run past its last command, cannot run.
        if (mission == null || mission.index >= mission.commands.length) {
            return false;
        }
        // a mission no longer in play (the main mission of a game given up) does not run on
        if (mission != mainMission && !children.contains(mission) && !otherMissions.contains(mission)) {
            return false;
        }
        Command command = mission.commands[mission.index];
        if (command.opcode != 11) {
            return true;
        }
        boolean met;
        if (command.type == 0) {
            met = session.npc != null && session.npc.id == command.id && (keyCode == KEY_NUM5 || keyCode == -5);
        } else {
            met = session.player.posX >= command.x && session.player.posX < command.x2
                    && session.player.posY >= command.y && session.player.posY < command.y2;
        }
        if (!met) {
            return false;
        }
        // A met objective is skipped and the next command is checked in the same call, so several
        // objectives met at once pass together. Two position objectives in a row, with the player
        // inside both rectangles, pass in one call.
        mission.index++;
        return canRun(mission);
    }

    /** A new chapter of the main mission plays its own track. */
    private void onChapterChanged() {
        if (app.soundEnabled) {
            app.playTrack(currentChapter);
        }
    }

    /** value moved by step towards target, never past it. */
    private static int stepTowards(int value, int target, int step) {
        // Clamps at the target from either side: 10 towards 15 by 3 gives 13, then 15, and 15
        // towards 10 by 3 gives 12, then 10.
        return value < target ? Math.min(value + step, target) : Math.max(value - step, target);
    }

    /**
     * First token with the id, or null.
     */
    private Token findToken(byte id) {
        for (int i = 0; i < session.tokens.size(); i++) {
            Token token = (Token) session.tokens.elementAt(i);
            if (token.id == id) {
                return token;
            }
        }
        return null;
    }

    /**
     * First living NPC with the id, or null. Dying NPCs are skipped.
     */
    private Npc findNpc(byte id) {
        for (int i = 0; i < session.npcs.size(); i++) {
            Npc npc = (Npc) session.npcs.elementAt(i);
            if (npc.id == id && !npc.dying) {
                return npc;
            }
        }
        return null;
    }

    /**
     * First figure with the id, visible or not, or null.
     */
    private ImageBank findFigure(byte id) {
        for (int i = 0; i < session.figures.size(); i++) {
            ImageBank figure = (ImageBank) session.figures.elementAt(i);
            if (figure.id == id) {
                return figure;
            }
        }
        return null;
    }

    /**
     * First mission in the list with this number, or null.
     */
    private MenuItem findMission(Vector missions, byte number) {
        for (int i = 0; i < missions.size(); i++) {
            MenuItem mission = (MenuItem) missions.elementAt(i);
            if (mission.number == number) {
                return mission;
            }
        }
        return null;
    }

    /**
     * Shows or hides the figures with this id: mode 0 all of them, mode n only the n-th. An
     * animation of 0 or more is started looping on each.
     */
    private void setFigureVisible(int id, byte mode, boolean visible, int animation) {
        // found counts matching figures only when mode is above 0, because of the short-circuit.
        // With mode 2, the first match makes found 1, the second makes it 2 and is changed, and
        // the third makes it 3.
        int found = 0;
        for (int i = 0; i < session.figures.size(); i++) {
            ImageBank figure = (ImageBank) session.figures.elementAt(i);
            if (figure.id == id && (mode <= 0 || ++found == mode)) {
                figure.visible = visible;
                if (animation >= 0) {
                    figure.sprite.setAnimation(animation);
                    figure.sprite.setLoops(-1);
                }
            }
        }
    }

    /** Hides (status -3) or shows again the areas of this type; mode as in setFigureVisible. */
    private void setAreaVisible(byte type, byte mode, boolean visible) {
        int found = 0;
        for (int i = 0; i < session.areas.size(); i++) {
            Area area = (Area) session.areas.elementAt(i);
            if (area.type == type && (mode <= 0 || ++found == mode)) {
                area.status = visible ? 0 : -3;
            }
        }
    }

    /** Shows or hides the tokens with this id; mode as in setFigureVisible. */
    private void setTokenVisible(byte id, byte mode, boolean visible, boolean animated) {
        // animated is stored together with visibility. Opcodes 7 and 8 pass false, so a later
        // opcode 25 on such a token ends at once in state 10.
        int found = 0;
        for (int i = 0; i < session.tokens.size(); i++) {
            Token token = (Token) session.tokens.elementAt(i);
            if (token.id == id && (mode <= 0 || ++found == mode)) {
                token.visible = visible;
                token.animated = animated;
            }
        }
    }

    /**
     * Plays effect sprite id of "/other" once (animation mode): type 0 on the player, any other
     * type in the middle of the screen.
     */
    private void runEffect(byte type, byte id, byte mode) {
        // The sprite plays once (loops 0) from session.effects, which opcode 95 type 0 clears.
        MenuSprite effect = loadSprite("/other", id);
        if (type == 0) {
            effect.setPosition(session.player.getDrawX(), session.player.getDrawY());
        } else {
            effect.setPosition(120, 160);
        }
        effect.setAnimation(mode);
        effect.setLoops(0);
        session.effects.addElement(effect);
    }

    /**
     * Changes the figures with this id: what 0 moves them to (x, y), what 1 turns them (x is the
     * facing) and starts animation y when it is 0 or more, any other what starts animation x.
     */
    private void updateFigure(byte what, byte id, int x, int y) {
        // Every figure with the id is changed, not only the first.
        for (int i = 0; i < session.figures.size(); i++) {
            ImageBank figure = (ImageBank) session.figures.elementAt(i);
            if (figure.id != id) {
                continue;
            }
            if (what == 0) {
                figure.posX = (short) x;
                figure.posY = (short) y;
            } else if (what == 1) {
                figure.facing = (byte) x;
                figure.sprite.setFlip(figure.facing == Layout.RIGHT ? (byte) 1 : (byte) 0);
                if (y >= 0) {
                    figure.sprite.setAnimation(y);
                }
            } else {
                figure.sprite.setAnimation(x);
            }
        }
    }

    /**
     * Equips the card in slot 0 weapon, 1 armor, 2 accessory, 3 helmet or 4 boots. The card worn
     * there before goes back to the inventory without its effect.
     */
    private void assignCard(byte slot, Card card) {
        // The old card loses its bonus before it rejoins the inventory, and then the new card's
        // bonus is added. The new card is not taken from cards here.
        Actor player = session.player;
        Card old = slot == 0 ? player.weapon : slot == 1 ? player.armor : slot == 2 ? player.accessory
                : slot == 3 ? player.helmet : player.boots;
        if (old != null) {
            unapplyCard(old);
            addCard(old);
        }
        applyCard(card);
        if (slot == 0) {
            player.weapon = card;
            player.weaponId = card.id;
        } else if (slot == 1) {
            player.armor = card;
            player.armorId = card.id;
        } else if (slot == 2) {
            player.accessory = card;
            player.accessoryId = card.id;
        } else if (slot == 3) {
            player.helmet = card;
            player.helmetId = card.id;
        } else {
            player.boots = card;
            player.bootsId = card.id;
        }
    }

    /** Type 0 refills HP, 1 refills MP, 2 refills both. */
    private void applyEffect(byte type) {
        if (type == 0 || type == 2) {
            session.player.hp = session.player.maxHp;
        }
        if (type == 1 || type == 2) {
            session.player.mp = session.player.maxMp;
        }
    }

    /** Type 0 sets the camera's view mode to id, type 1 locks the player (id 1) or frees it (0). */
    private void changeSetting(byte type, byte id, byte mode) {
        if (type == 0) {
            session.viewMode = id;
            session.updateView(session.viewMode);
        } else if (type == 1) {
            session.player.locked = id != 0;
        }
    }

    /** Type 1 turns the alert on and plays track id with the sound on; type 0 turns it off. */
    private void changeMode(byte type, byte id) {
        alertMode = type != 0;
        if (alertMode && app.soundEnabled) {
            app.playTrack(id);
        }
    }

    /** Takes one copy of the card; the last copy leaves the inventory and the current list. */
    private void removeCard(Card card) {
        // With one copy left, the object itself is removed from both lists by
        // Vector.removeElement, which removes the first equal element. With more copies, the
        // shared object's quantity drops, and both lists see it.
        if (card.quantity > 1) {
            card.quantity--;
            return;
        }
        cards.removeElement(card);
        itemList.removeElement(card);
    }

    /**
     * position is an index into itemList. The same object is in cards, so the removal affects
     * both.
     */
    private void removeItemAt(int position) {
        removeCard((Card) itemList.elementAt(position));
    }

    /**
     * Gear adds its bonus to attack (types 20 to 27) or defense (28 to 34) and to equipmentBonus.
     * An effect item (11 to 19) raises attack, defense, agility, luck, intelligence, spirit,
     * dexterity, maxHp or maxMp by its bonus.
     */
    private void applyCard(Card card) {
        // unapplyCard passes the negated bonus, so applying and then unapplying a card restores
        // every stat it changed.
        changeStats(card, Card.bonus[card.id]);
    }

    private void unapplyCard(Card card) {
        changeStats(card, -Card.bonus[card.id]);
    }

    /**
     * Gear types 20 to 34 also add to equipmentBonus. Effect types 11 to 19 change one stat each,
     * and other types change nothing.
     */
    private void changeStats(Card card, int amount) {
        Actor player = session.player;
        int type = Card.types[card.id];
        if (type >= 20 && type <= 27) {
            player.attack += amount;
            player.equipmentBonus += amount;
        } else if (type >= 28 && type <= 34) {
            player.defense += amount;
            player.equipmentBonus += amount;
        } else if (type == 11) {
            player.attack += amount;
        } else if (type == 12) {
            player.defense += amount;
        } else if (type == 13) {
            player.agility += amount;
        } else if (type == 14) {
            player.luck += amount;
        } else if (type == 15) {
            player.intelligence += amount;
        } else if (type == 16) {
            player.spirit += amount;
        } else if (type == 17) {
            player.dexterity += amount;
        } else if (type == 18) {
            player.maxHp += amount;
        } else if (type == 19) {
            player.maxMp += amount;
        }
    }

    /** Shows the gold just found over the player. */
    private void announceGold(int amount) {
        // Recovery display kind 2 shows gold. KEY_STAR uses kind 0 for HP and KEY_POUND kind 1 for
        // MP.
        session.player.showRecovery(amount, (byte) 2);
    }

    private void resetLevel() {
        setLevel((byte) 1);
    }

    /** Shows the first step characters of the text, so that it appears typed. */
    private void typeText(int[] text, int step, int width) {
        // With step 4 on a 10-character text, the first 4 characters show; from step 10 on, all 10
        // do.
        int[] shown = new int[Math.min(step, text.length)];
        System.arraycopy(text, 0, shown, 0, shown.length);
        showText(shown, 0, width);
    }
}
