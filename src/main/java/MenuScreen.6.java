import java.util.Vector;

/**
 * A script-driven screen, advanced once per update(). State 1 runs the command at
 * cursor.commands[cursor.index] by opcode. Instant commands increment the index and return to
 * state 1, while the others enter a waiting state that increments the index when it is done.
 */
public final class MenuScreen extends BaseCanvas {
    public byte fillMode = 0;
    public GameContext session;
    private MenuSprite overlay;
    public MenuSprite extraSprite;
    public Vector messages = new Vector();
    public Vector itemList = new Vector();
    public Vector cards = new Vector();
    private int mapWidth;
    public int counter = 0;
    private MenuItem cursor;
    private Vector targets = new Vector();
    // objects moved by the running script, grouped by kind, with their move parameters
    private Vector[] movers = new Vector[4];
    /**
     * Each entry is an int[4] of {target x, target y, axis order, step}, kept parallel to movers
     * at the same group and position. Axis order 0 means x is settled before y, and 1 means y
     * before x.
     */
    private Vector[] moveParams = new Vector[4];
    /**
     * Holds at most one sprite loaded by opcode 25, and state 10 waits on it.
     */
    private Vector pendingDialogs = new Vector();
    public Vector children = new Vector();
    public Vector otherMissions = new Vector();

    public final void update() {
        // frame climbs to 200 and resets to 0 on the next call, so one cycle is 201 calls and
        // drops at most 10 messages.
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
                // The main mission always wins. After it, the first runnable child is taken, then
                // the first runnable mission in otherMissions. If nothing can run, the script
                // stays in state 0.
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
                    // Chapter changes are tracked for the main mission only. Side missions never
                    // trigger onChapterChanged.
                    if (cursor == mainMission && cursor.commands[cursor.index].chapter != currentChapter) {
                        currentChapter = cursor.commands[cursor.index].chapter;
                        onChapterChanged();
                    }
                    switch (cursor.commands[cursor.index].opcode) {
                        case 0:
                            session.effectMode = cursor.commands[cursor.index].type;
                            // State 13 counts effectTimer down from 15 to 0 and then clears the
                            // effect on the next tick. That keeps the script in state 13 for 16
                            // ticks in all.
                            session.effectTimer = 15;
                            changeState(state, (byte) 13);
                            return;
                        case 1:
                            overlay = null;
                            overlay = loadSprite("/other", cursor.commands[cursor.index].type);
                            // x and y both -1 mean the overlay is centred at (120, 160), which is
                            // the middle of the 240x320 view.
                            if (cursor.commands[cursor.index].x == -1
                                    && cursor.commands[cursor.index].y == -1) {
                                overlay.setPosition(120, 160);
                            } else {
                                overlay.setPosition(cursor.commands[cursor.index].x, cursor.commands[cursor.index].y);
                            }

                            overlay.setAnimation((int) cursor.commands[cursor.index].id);
                            // A positive mode loops the overlay forever. State 2 waits for
                            // overlay.isFinished(), and opcode 6 clears the overlay.
                            if (cursor.commands[cursor.index].mode > 0) {
                                overlay.setLoops(-1);
                            }
                            changeState(state, (byte) 2);
                            return;
                        case 2:
                            setDialogMode(1);
                            if (cursor.commands[cursor.index].type == 1) {
                                if (cursor.commands[cursor.index].id == 0) {
                                    // id 0 shows the whole text at once and id 1 types it out.
                                    // Either way, state 3 then holds the text until step reaches
                                    // its length plus 10.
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
                            // The warp fields come from the command: x is the map, y and x2 the
                            // position, and type, id, mode and style the options.
                            warpMap = cursor.commands[cursor.index].x;
                            warpX = cursor.commands[cursor.index].y;
                            warpY = cursor.commands[cursor.index].x2;

                            warpMode = cursor.commands[cursor.index].type;
                            warpOption = cursor.commands[cursor.index].id;
                            warpFlag = cursor.commands[cursor.index].mode;
                            warpStyle = cursor.commands[cursor.index].style;

                            session.tick();

                            // The index advances before the screen switch, so the warp command is
                            // not run again when the script resumes.
                            cursor.index++;
                            app.director.switchTo(app.menuScreen, (byte) 3, (byte) 104);
                            return;
                        case 4:
                            setDialogMode(1);
                            showText(cursor.texts[cursor.commands[cursor.index].x], 0, 240);
                            changeState(state, (byte) 4);
                            return;
                        case 5:
                            if (cursor.commands[cursor.index].type >= 0) {
                                setDialogMode(2);
                                for (int i = 0; i < textLines.length; i++) {
                                    if (i == 0) {
                                        if (cursor.commands[cursor.index].type
                                                == 0) {
                                            // Line 0 of the dialog holds the speaker name, taken
                                            // from the table chosen by type. The remaining lines
                                            // repeat texts[x]. A negative type has no speaker line
                                            // and puts the text on line 1 only.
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
                                setDialogMode(2);
                                showText(cursor.texts[cursor.commands[cursor.index].x], 1, 240);
                            }

                            session.tick();
                            // The player is locked while the dialog is open. update() has no case
                            // for state 5, so the script stays there until something else changes
                            // the state.
                            session.player.locked = true;
                            changeState(state, (byte) 5);
                            return;
                        case 6:
                            overlay = null;
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 7:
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
                            if (cursor.commands[cursor.index].type == 0) {
                                if (cursor.commands[cursor.index].id == 0) {
                                    // The player faces and walks toward x. State 6 then moves the
                                    // player until both x and y match the command.
                                    if (session.player.posX < cursor.commands[cursor.index].x) {
                                        session.player.setFacing(Layout.RIGHT);
                                        goTo((byte) 15);
                                    } else {
                                        session.player.setFacing(Layout.LEFT);
                                        goTo((byte) 1);
                                    }

                                }
                            } else if (cursor.commands[cursor.index].type == 1) {
                                targets.removeAllElements();

                                if (app.menuScreen.session.figures.size() > 0) {
                                    for (int i = 0; i < app.menuScreen.session.figures.size(); i++) {
                                        ImageBank token = (ImageBank) app.menuScreen.session.figures.elementAt(i);
                                        // Only visible figures with a matching id are turned and
                                        // moved, and each one faces toward x.
                                        if (token.id == cursor.commands[cursor.index].id && token.visible) {
                                            targets.addElement(token);
                                        }
                                    }
                                }

                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        ImageBank token = (ImageBank) targets.elementAt(i);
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

                                if (app.menuScreen.session.npcs.size() > 0) {
                                    for (int i = 0; i < app.menuScreen.session.npcs.size(); i++) {
                                        Npc token = (Npc) app.menuScreen.session.npcs.elementAt(i);
                                        if (token.id == cursor.commands[cursor.index].id && !token.dying) {
                                            // NPCs are never taken as targets while alertMode is
                                            // on. Dying NPCs are skipped as well.
                                            if (!alertMode) {
                                                targets.addElement(token);
                                            }
                                        }
                                    }
                                }
                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        Npc token = (Npc) targets.elementAt(i);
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
                                }
                            }
                            changeState(state, (byte) 6);
                            return;
                        case 10: {
                            int keyVal = -99;
                            switch (cursor.commands[cursor.index].type) {
                                // For types 0 to 9 the value is the character code of that digit,
                                // so type 0 gives 48 and type 9 gives 57. Types 12 and 13 give the
                                // codes of '*' and '#'. Any other type leaves -99, which means no
                                // key, so state 7 advances at once.
                                case 0:
                                    keyVal = 48;
                                    break;
                                case 1:
                                    keyVal = 49;
                                    break;
                                case 2:
                                    keyVal = 50;
                                    break;
                                case 3:
                                    keyVal = 51;
                                    break;
                                case 4:
                                    keyVal = 52;
                                    break;
                                case 5:
                                    keyVal = 53;
                                    break;
                                case 6:
                                    keyVal = 54;
                                    break;
                                case 7:
                                    keyVal = 55;
                                    break;
                                case 8:
                                    keyVal = 56;
                                    break;
                                case 9:
                                    keyVal = 57;
                                    break;
                                case 10:
                                    keyVal = -6; //left
                                    break;
                                case 11:
                                    keyVal = -7; //right
                                    break;
                                case 12:
                                    keyVal = 42;
                                    break;
                                case 13:
                                    keyVal = 35;
                                    break;
                                default:
                                    break;
                            }
                            simulatedKey = keyVal;
                            // With id 0 the key is pressed and released within this tick, so
                            // simulatedKey is back to -99 and state 7 advances on its next tick.
                            // With any other id the key stays set, and state 7 waits until
                            // simulatedKey is -99 again.
                            if (cursor.commands[cursor.index].id == 0) {
                                pressedKey = simulatedKey;
                                // Action 24 is kept as it is, and every other action is reset to 0
                                // before the simulated key is handled.
                                if (session.player.action != 24) {
                                    session.player.action = 0;
                                }

                                handleAction();

                                pressedKey = -99;
                                session.player.selection = -1;
                                simulatedKey = -99;

                                session.tick();
                            }
                            changeState(state, (byte) 7);
                            return;
                        }
                        case 12:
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
                            if (cursor.commands[cursor.index].type
                                    == 0) {
                                // The camera is placed one unit short of the target so that state
                                // 8 still runs, and it then closes the gap on its first tick. Type
                                // 1 pans from wherever the camera already is.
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
                            if (cursor.commands[cursor.index].type == 0) {

                                if (cursor.commands[cursor.index].id == 0) {
                                    int[] centerXY = session.centerOn(session.player.posX, session.player.posY);
                                    // The centred camera position is written back into the
                                    // command's own x and y, so state 8 can read it as its pan
                                    // target. The command data is changed in place, and running
                                    // this command again recomputes the position from the
                                    // subject's current place.
                                    cursor.commands[cursor.index].x = centerXY[0];
                                    cursor.commands[cursor.index].y = centerXY[1];
                                }
                            } else if (cursor.commands[cursor.index].type == 1) {
                                targets.removeAllElements();
                                targets.addElement(findFigure(cursor.commands[cursor.index].id));
                                if (targets.size() > 0) {
                                    ImageBank token = (ImageBank) targets.elementAt(0);
                                    int[] centerXY = session.centerOn(token.posX, token.posY);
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
                                    Npc token = (Npc) targets.elementAt(0);
                                    int[] centerXY = session.centerOn(token.posX, token.posY);
                                    cursor.commands[cursor.index].x = centerXY[0];
                                    cursor.commands[cursor.index].y = centerXY[1];
                                }
                            }
                            // Mode 0 puts the camera on the target at once, so state 8 finds it
                            // already there and finishes on its next tick. Mode 1 pans from the
                            // current camera position instead.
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
                            if (cursor.commands[cursor.index].type == 0) {
                                if (cursor.commands[cursor.index].id == 0) {
                                    if (cursor.commands[cursor.index].mode == 0) {
                                        session.setAnimation((byte) 0, session.player);
                                        session.player.sprite.setLoops(0);
                                    } else {
                                        session.player.sprite.setAnimation((int) cursor.commands[cursor.index].mode);
                                        session.player.sprite.setLoops(-1);
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 1) {
                                targets.removeAllElements();

                                if (app.menuScreen.session.figures.size() > 0) {
                                    for (int i = 0; i < app.menuScreen.session.figures.size(); i++) {
                                        ImageBank token = (ImageBank) app.menuScreen.session.figures.elementAt(i);
                                        if (token.id == cursor.commands[cursor.index].id && token.visible) {
                                            targets.addElement(token);
                                        }
                                    }
                                }

                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        ImageBank token = (ImageBank) targets.elementAt(i);
                                        // Mode 0 returns the subject to its idle animation played
                                        // once. Any other mode plays animation number mode looping
                                        // forever (-1).
                                        if (cursor.commands[cursor.index].mode == 0) {
                                            token.sprite.setAnimation(0);
                                            token.sprite.setLoops(0);
                                        } else {
                                            token.sprite.setAnimation((int) cursor.commands[cursor.index].mode);
                                            token.sprite.setLoops(-1);
                                        }
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 3) {
                                targets.removeAllElements();

                                if (app.menuScreen.session.figures.size() > 0) {
                                    for (int i = 0; i < app.menuScreen.session.figures.size(); i++) {
                                        ImageBank token = (ImageBank) app.menuScreen.session.figures.elementAt(i);
                                        // This type matches every figure with the id, visible or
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
                                            token.sprite.setAnimation((int) cursor.commands[cursor.index].mode);
                                            token.sprite.setLoops(-1);
                                        }
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 4) {
                                targets.removeAllElements();

                                if (app.menuScreen.session.npcs.size() > 0) {
                                    for (int i = 0; i < app.menuScreen.session.npcs.size(); i++) {
                                        Npc token = (Npc) app.menuScreen.session.npcs.elementAt(i);
                                        if (token.id == cursor.commands[cursor.index].id && !token.dying) {
                                            if (!alertMode) {
                                                targets.addElement(token);
                                            }
                                        }
                                    }
                                }
                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        Npc token = (Npc) targets.elementAt(i);
                                        if (cursor.commands[cursor.index].mode == 0) {
                                            token.walkMode = 1;
                                            token.setBehavior((byte) 0);
                                            token.sprite.setLoops(0);
                                        } else {
                                            token.sprite.setAnimation((int) cursor.commands[cursor.index].mode);
                                            token.sprite.setLoops(-1);
                                        }
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 5) {
                                targets.removeAllElements();

                                if (app.menuScreen.session.markers.size() > 0) {
                                    for (int i = 0; i < app.menuScreen.session.markers.size(); i++) {
                                        Marker token = (Marker) app.menuScreen.session.markers.elementAt(i);
                                        if (token.id == cursor.commands[cursor.index].id) {
                                            targets.addElement(token);
                                        }
                                    }
                                }

                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        Marker token = (Marker) targets.elementAt(i);
                                        token.sprite.setAnimation((int) cursor.commands[cursor.index].mode);
                                        token.sprite.setLoops(-1);
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 6) {
                                targets.removeAllElements();

                                if (app.menuScreen.session.figures.size() > 0) {
                                    for (int i = 0; i < app.menuScreen.session.figures.size(); i++) {
                                        ImageBank token = (ImageBank) app.menuScreen.session.figures.elementAt(i);
                                        if (token.id == cursor.commands[cursor.index].id && token.visible) {
                                            targets.addElement(token);
                                        }
                                    }
                                }

                                // Shows the figure on the map stored in warpMap, using mode as the
                                // extra argument, then applies the animation to the figures that
                                // were already visible.
                                setFigureVisible(warpMap, cursor.commands[cursor.index].id, true, cursor.commands[cursor.index].mode);

                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        ImageBank token = (ImageBank) targets.elementAt(i);
                                        if (cursor.commands[cursor.index].mode == 0) {
                                            token.sprite.setAnimation(0);
                                            token.sprite.setLoops(0);
                                        } else {
                                            token.sprite.setAnimation((int) cursor.commands[cursor.index].mode);
                                            token.sprite.setLoops(-1);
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
                                        token.sprite.setAnimation((int) cursor.commands[cursor.index].mode);
                                        token.sprite.setLoops(-1);
                                    }
                                }
                                session.tick();
                                cursor.index++;
                                changeState(state, (byte) 1);
                                return;
                            }

                            // Types 0, 1, 3, 4 and 5 wait in state 9 for the animation to finish.
                            // Types 6 and 7 finish right here.
                            changeState(state, (byte) 9);
                            return;
                        case 18:
                            if (cursor.commands[cursor.index].x
                                    >= 0) {
                                if (cursor.commands[cursor.index].x
                                        != 9999) {
                                    // Each of the four slots pairs a card id with a count: (x,
                                    // type), (y, id), (x2, mode) and (y2, style). A negative id
                                    // skips its slot. The event is added once per slot, even when
                                    // the count is 0.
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
                            // Resetting frame to 1 puts the next message drop a full 19 ticks
                            // away, so a message just added is not dropped straight away.
                            frame = 1;
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 19:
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

                                if (app.menuScreen.session.figures.size() > 0) {
                                    for (int i = 0; i < app.menuScreen.session.figures.size(); i++) {
                                        ImageBank token = (ImageBank) app.menuScreen.session.figures.elementAt(i);
                                        if (token.id == cursor.commands[cursor.index].id) {
                                            targets.addElement(token);
                                        }
                                    }
                                }

                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        ImageBank token = (ImageBank) targets.elementAt(i);
                                        // Mode 2 turns the subject right, and any other mode turns
                                        // it left.
                                        if (cursor.commands[cursor.index].mode == 2) {
                                            token.sprite.setFlip((byte) 1);
                                            token.facing = Layout.RIGHT;
                                        } else {
                                            token.sprite.setFlip((byte) 0);
                                            token.facing = Layout.LEFT;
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

                                if (app.menuScreen.session.npcs.size() > 0) {
                                    for (int i = 0; i < app.menuScreen.session.npcs.size(); i++) {
                                        Npc token = (Npc) app.menuScreen.session.npcs.elementAt(i);
                                        if (token.id == cursor.commands[cursor.index].id && !token.dying) {
                                            if (!alertMode) {
                                                targets.addElement(token);
                                            }
                                        }
                                    }
                                }
                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        Npc token = (Npc) targets.elementAt(i);
                                        if (cursor.commands[cursor.index].mode == 2) {
                                            token.sprite.setFlip((byte) 1);
                                            token.facing = Layout.RIGHT;
                                            token.walkMode = 1;
                                            token.setBehavior((byte) 0);
                                        } else {
                                            token.sprite.setFlip((byte) 0);
                                            token.facing = Layout.LEFT;
                                            token.walkMode = 1;
                                            token.setBehavior((byte) 0);
                                        }
                                    }
                                }
                            }
                            session.tick();
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 21:
                            if (cursor.commands[cursor.index].x
                                    == 9999) {
                                // x = 9999 takes type * 100 gold, clamped at 0. For example,
                                // taking type 5 from 320 gold leaves 0.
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
                            counter = 0;
                            // Type 3 counts down from 17 in state 11, and types 1 and 2 count up
                            // from 0 to 10. Type 0 sets fillMode 1 at once.
                            if (cursor.commands[cursor.index].type == 3) {
                                counter = 17;
                            }
                            changeState(state, (byte) 11);
                            return;
                        case 24:
                            counter = 10;
                            // State 12 counts types 1 and 2 down from 10 and counts type 3 up from
                            // 0 to 17. Type 0 advances at once, and any other type never leaves
                            // state 12.
                            if (cursor.commands[cursor.index].type == 3) {
                                counter = 0;
                            }
                            fillMode = 0;
                            changeState(state, (byte) 12);
                            return;
                        case 25:
                            if (cursor.commands[cursor.index].type == 0) {
                                if (cursor.commands[cursor.index].x == 0) {
                                    if (cursor.commands[cursor.index].id >= 0) {
                                        session.player.sprite.setAnimation((int) cursor.commands[cursor.index].id);
                                    }
                                    // For the player, x must be 0. A negative id keeps the current
                                    // animation, and y and x2 give the new position.
                                    session.player.moveTo(cursor.commands[cursor.index].y, cursor.commands[cursor.index].x2);
                                }
                            } else if (cursor.commands[cursor.index].type == 1) {
                                targets.removeAllElements();
                                if (app.menuScreen.session.figures.size() > 0) {
                                    for (int i = 0; i < app.menuScreen.session.figures.size(); i++) {
                                        ImageBank token = (ImageBank) app.menuScreen.session.figures.elementAt(i);
                                        if (token.id == cursor.commands[cursor.index].x) {
                                            targets.addElement(token);
                                        }
                                    }
                                }
                                if (targets.size() > 0) {
                                    for (int i = 0; i < targets.size(); i++) {
                                        ImageBank token = (ImageBank) targets.elementAt(i);
                                        if (cursor.commands[cursor.index].id >= 0) {
                                            token.sprite.setAnimation((int) cursor.commands[cursor.index].id);
                                        }
                                        // For a figure, x selects the id. The new position is (y,
                                        // x2), and the sprite is drawn at that world position
                                        // minus the camera offset.
                                        token.posX = (short) cursor.commands[cursor.index].y;
                                        token.posY = (short) cursor.commands[cursor.index].x2;
                                        token.sprite.setPosition(token.posX
                                                - session.cameraX, token.posY
                                                - session.cameraY);
                                    }
                                }
                            } else if (cursor.commands[cursor.index].type == 3) {
                                targets.removeAllElements();
                                targets.addElement(findToken((byte) cursor.commands[cursor.index].x));
                                if (targets.size() > 0) {
                                    Token token = (Token) targets.elementAt(0);
                                    if (cursor.commands[cursor.index].id >= 0) {
                                        token.sprite.setAnimation((int) cursor.commands[cursor.index].id);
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
                                    Npc token = (Npc) targets.elementAt(0);
                                    if (cursor.commands[cursor.index].id >= 0) {
                                        token.sprite.setAnimation((int) cursor.commands[cursor.index].id);
                                    }
                                    token.posX = (short) cursor.commands[cursor.index].y;
                                    token.posY = (short) cursor.commands[cursor.index].x2;
                                    token.sprite.setPosition(token.posX
                                            - session.cameraX, token.posY
                                            - session.cameraY);
                                }
                            }

                            // Only one extra sprite is ever pending. It is replaced on each opcode
                            // 25 and cleared once state 10 sees its last frame.
                            pendingDialogs.removeAllElements();
                            // A mode of 0 or more loads sprite number style from "/other" and
                            // draws it at the same spot the subject is moved to.
                            if (cursor.commands[cursor.index].mode >= 0) {
                                MenuSprite sprite = loadSprite("/other", cursor.commands[cursor.index].style);
                                sprite.setPosition(cursor.commands[cursor.index].y, cursor.commands[cursor.index].x2);
                                pendingDialogs.addElement(sprite);
                            }
                            changeState(state, (byte) 10);
                            return;
                        case 26:
                            if (cursor.commands[cursor.index].type == 0) {
                                if (cursor.commands[cursor.index].id < 0) {
                                    if (cursor.commands[cursor.index].id == -1) {
                                        // id -1 sets hp and id -2 sets mp, each capped at its
                                        // maximum. ids 0 to 8 add x to a stat, and any other id
                                        // changes nothing.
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
                                            session.player.magic += cursor.commands[cursor.index].x;
                                            break;
                                        case 5:
                                            session.player.resistance += cursor.commands[cursor.index].x;
                                            break;
                                        case 6:
                                            session.player.speed += cursor.commands[cursor.index].x;
                                            break;
                                        case 7:
                                            session.player.accuracy += cursor.commands[cursor.index].x;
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
                            MenuItem item = new MenuItem();
                            // For example, type 5 loads "/bin/otherMission5.bin" and its texts
                            // from "bin/otherdialo5". The new mission starts at command 0 and is
                            // picked up in state 0 after all children.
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
                            // The running mission moves to children, so state 0 considers it
                            // before anything in otherMissions.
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
                            changeMode(cursor.commands[cursor.index].type, cursor.commands[cursor.index].id);
                            // Entering alert mode resets every living NPC to its base state,
                            // clears its path and switches it to behaviour 6. The alert icon is
                            // created only once per NPC, and while alertMode is on, NPCs are left
                            // out of opcodes 9, 17, 20 and 34.
                            if (alertMode && app.menuScreen.session.npcs.size() > 0) {
                                for (int i = 0; i < app.menuScreen.session.npcs.size(); i++) {
                                    Npc npc = (Npc) app.menuScreen.session.npcs.elementAt(i);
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
                                Npc npc = null;
                                // A matching template lends its sprite and data to the new NPC.
                                // mode and style select the NPC, (x2, y2) is its position, and x
                                // and y become its two byte arguments.
                                npc = Spawner.findNpcTemplate(cursor.commands[cursor.index].mode, cursor.commands[cursor.index].style);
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
                                // Only NPCs of kinds 2 to 7 are registered with the director,
                                // whereas spawned tokens are always registered.
                                if (npc.kind == 2 || npc.kind == 3 || npc.kind == 4 || npc.kind == 5 || npc.kind == 6 || npc.kind == 7) {
                                    app.director.register(npc);
                                }
                                npc.setFacing(cursor.commands[cursor.index].id);
                                session.npcs.addElement(npc);
                            } else if (cursor.commands[cursor.index].type == 1) {
                                Token token = null;
                                token = Spawner.findTokenTemplate((short) cursor.commands[cursor.index].mode, cursor.commands[cursor.index].style);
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

                                // The dialog table is loaded again for every figure spawned this
                                // way.
                                int[][] data = Fonts.getInstance().loadTexts("bin/dialo");
                                Figure template = Spawner.findFigureTemplate((short) cursor.commands[cursor.index].mode);
                                ImageBank token;
                                if (template != null) {
                                    token = new ImageBank(template.sprite,
                                            cursor.commands[cursor.index].mode, cursor.commands[cursor.index].style,
                                            (short) cursor.commands[cursor.index].x2, (short) cursor.commands[cursor.index].y2, (short) 0, (short) 0);
                                } else {
                                    token = new ImageBank(
                                            cursor.commands[cursor.index].mode, cursor.commands[cursor.index].style,
                                            (short) cursor.commands[cursor.index].x2, (short) cursor.commands[cursor.index].y2, (short) 0, (short) 0);
                                }
                                Spawner.setupFigure(token);
                                Spawner.attachDialogs(token, data);

                                app.menuScreen.session.figures.addElement(token);
                            }

                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 33:
                            // turn every queued mover towards its destination
                            for (int i = 0; i < 4; i++) {
                                if (movers[i].size() > 0) {
                                    for (int j = 0; j < movers[i].size(); j++) {
                                        // Entry j of moveParams[i] belongs to entry j of
                                        // movers[i]. Opcode 34 always adds to both together, and
                                        // state 42 always removes from both together.
                                        int[] xyz = (int[]) moveParams[i].elementAt(j);
                                        if (i == 0) {
                                            Actor token = session.player;
                                            // Group 0 is the player, and only the player's
                                            // direction and walk animation are set here. Group 1
                                            // figures turn toward the target x. State 42 then does
                                            // the stepping.
                                            if (xyz[2] == 0) {
                                                if (token.posX < xyz[0]) {
                                                    token.action = 0;
                                                    token.setFacing(Layout.RIGHT);
                                                    token.sprite.setAnimation(1);
                                                } else if (token.posX > xyz[0]) {
                                                    token.action = 0;
                                                    token.setFacing(Layout.LEFT);
                                                    token.sprite.setAnimation(1);
                                                }
                                            } else if (xyz[2] == 1) {
                                                if (token.posY < xyz[1]) {
                                                    token.action = 0;
                                                    token.sprite.setAnimation(1);
                                                } else if (token.posY > xyz[1]) {
                                                    token.action = 0;
                                                    token.sprite.setAnimation(1);
                                                }
                                            }

                                        } else if (i == 1) {
                                            ImageBank token = (ImageBank) movers[i].elementAt(j);
                                            if (token.posX < xyz[0] && token.facing != Layout.RIGHT) {
                                                token.sprite.setFlip((byte) 1);
                                                token.facing = Layout.RIGHT;
                                            } else if (token.posX > xyz[0] && token.facing != Layout.LEFT) {
                                                token.sprite.setFlip((byte) 0);
                                                token.facing = Layout.LEFT;
                                            }
                                            token.sprite.setAnimation(1);
                                        }
                                    }
                                }
                            }
                            changeState(state, (byte) 42);
                            return;
                        case 34: {

                            // A single array is shared by every figure this command queues. All
                            // matched figures therefore get the same target and step. Because the
                            // index advances at once, several opcode 34 commands can queue movers
                            // before one opcode 33 starts them.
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
                                if (app.menuScreen.session.figures.size() > 0) {
                                    for (int i = 0; i < app.menuScreen.session.figures.size(); i++) {
                                        ImageBank token = (ImageBank) app.menuScreen.session.figures.elementAt(i);
                                        if (token.id == cursor.commands[cursor.index].id && token.visible) {
                                            movers[1].addElement(token);
                                            moveParams[1].addElement(moveDetails);
                                        }
                                    }

                                }
                            } else if (cursor.commands[cursor.index].type == 2) {
                                movers[2].addElement(findToken(cursor.commands[cursor.index].id));
                                moveParams[2].addElement(moveDetails);
                            } else if (cursor.commands[cursor.index].type == 3) {
                                targets.removeAllElements();
                                if (app.menuScreen.session.npcs.size() > 0) {
                                    for (int i = 0; i < app.menuScreen.session.npcs.size(); i++) {
                                        Npc token = (Npc) app.menuScreen.session.npcs.elementAt(i);
                                        if (token.id == cursor.commands[cursor.index].id && !token.dying) {
                                            if (!alertMode) {
                                                movers[3].addElement(token);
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
                            // State 41 counts pause down and advances on the tick after it reaches
                            // 0. For example, a pause of 5 takes 6 ticks.
                            pause = cursor.commands[cursor.index].type;
                            changeState(state, (byte) 41);
                            return;
                        case 95:
                            // Type 0 clears every effect list. Type 1 marks every living NPC as
                            // dying and stamps the time it started.
                            if (cursor.commands[cursor.index].type == 0) {
                                session.effects.removeAllElements();
                                session.particles.removeAllElements();
                                session.flashes.removeAllElements();
                                session.floaters.removeAllElements();

                            } else {
                                if (cursor.commands[cursor.index].type == 1) {
                                    if (app.menuScreen.session.npcs.size() > 0) {
                                        for (int i = 0; i < app.menuScreen.session.npcs.size(); i++) {
                                            Npc token = (Npc) app.menuScreen.session.npcs.elementAt(i);
                                            if (!token.dying) {
                                                token.dying = true;
                                                token.dyingSince = System.currentTimeMillis();
                                            }
                                        }
                                    }
                                }
                            }
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 96: {
                            // Only the first side mission with this number is removed, and
                            // children are searched before otherMissions. The script advances even
                            // when no mission has that number.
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
                                cursor.index = cursor.commands[cursor.index].x;
                            } else {
                                cursor.index = 0;
                            }
                            changeState(state, (byte) 1);
                            return;

                        case 98:
                            points += cursor.commands[cursor.index].x;
                            cursor.index++;
                            changeState(state, (byte) 1);
                            return;
                        case 99:
                            // A side mission that ends is removed from whichever list holds it,
                            // and state 0 then picks the next one. The main mission ends through
                            // state 100 instead, which switches screens and rewinds it to command
                            // 0.
                            if (cursor != mainMission) {
                                boolean isFound = false;
                                if (app.menuScreen.children.size() > 0) {
                                    for (int i = 0; i < app.menuScreen.children.size(); i++) {
                                        MenuItem item1 = (MenuItem) app.menuScreen.children.elementAt(i);
                                        if (item1 == cursor) {
                                            isFound = true;
                                            break;
                                        }
                                    }
                                }
                                if (isFound) {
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
                    // Every opcode branch that means to move on returns before this point. Opcodes
                    // that end with break (15 or 16 with an unhandled type or mode, 99 on the main
                    // mission, or any unknown opcode) return here instead of reaching the
                    // changeState(0) at the bottom. The script therefore stays in state 1 with the
                    // same index and dispatches that command again on the next tick.
                    return;
                }
                // When the current mission cannot run, control goes back to state 0 and is not
                // held on this mission. State 0 then picks the main mission first, children next,
                // and otherMissions last.
                break;
            case 2:
                if (overlay.isFinished()) {
                    cursor.index++;
                    changeState(state, (byte) 1);
                    return;
                }
                return;
            case 3:
                // The text is typed one more step per tick and then held for 10 extra ticks. For
                // example, a 30-entry text with step starting at 1 counts up to 40, which takes 39
                // ticks in this state before the index moves on.
                if (step < cursor.texts[cursor.commands[cursor.index].x].length + 10) {
                    step++;
                    typeText(cursor.texts[cursor.commands[cursor.index].x], step, 240);
                    return;
                }
                cursor.index++;
                changeState(state, (byte) 1);
                return;
            case 4:
                // The text stays up while wait counts up to 15, and the command advances on the
                // tick after that.
                if (wait < 15) {
                    wait++;
                    return;
                }
                cursor.index++;
                changeState(state, (byte) 1);
                return;
            case 6:
                if (cursor.commands[cursor.index].type == 0) {
                    // The walk is only restarted when the player is not already walking with
                    // action 15 or 1. Each axis is stepped by WALK_STEP and clamped so it never
                    // passes the target.
                    if (session.player.action != 15
                            && session.player.action != 1) {
                        if (session.player.posX < mainMission.commands[mainMission.index].x) {
                            if (session.player.action != 15) {
                                session.player.action = 0;
                                session.player.setFacing(Layout.RIGHT);
                                goTo((byte) 15);
                            }
                        } else if (session.player.posX > mainMission.commands[mainMission.index].x && session.player.action != 1) {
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
                    // The command ends only when both coordinates match exactly, and the player
                    // then goes back to its idle animation.
                    if (session.player.posX == cursor.commands[cursor.index].x
                            && session.player.posY == cursor.commands[cursor.index].y) {
                        session.setAnimation((byte) 0, session.player);
                        cursor.index++;
                        changeState(state, (byte) 1);
                    }
                } else if (cursor.commands[cursor.index].type == 1) {
                    if (targets.size() > 0) {
                        for (int i = 0; i < targets.size(); i++) {
                            ImageBank token = (ImageBank) targets.elementAt(i);
                            if (token.facing == Layout.LEFT) {
                                token.posX -= Layout.RUN_STEP;
                                if (token.posX < cursor.commands[cursor.index].x) {
                                    token.posX = (short) cursor.commands[cursor.index].x;
                                }
                            } else if (token.facing == Layout.RIGHT) {
                                token.posX += Layout.RUN_STEP;
                                if (token.posX > cursor.commands[cursor.index].x) {
                                    token.posX = (short) cursor.commands[cursor.index].x;
                                }
                            }
                            if (token.posY > cursor.commands[cursor.index].y) {
                                token.posY -= Layout.WALK_STEP;
                                if (token.posY < cursor.commands[cursor.index].y) {
                                    token.posY = (short) cursor.commands[cursor.index].y;
                                }
                            } else if (token.posY < cursor.commands[cursor.index].y) {
                                token.posY += Layout.WALK_STEP;
                                if (token.posY > cursor.commands[cursor.index].y) {
                                    token.posY = (short) cursor.commands[cursor.index].y;
                                }
                            }
                            // Completion is judged by the last figure in targets only. When it
                            // reaches (x, y) the command advances. Figures move horizontally by
                            // RUN_STEP and vertically by WALK_STEP.
                            if (i == targets.size() - 1) {
                                if (token.posX == cursor.commands[cursor.index].x
                                        && token.posY == cursor.commands[cursor.index].y) {
                                    token.sprite.setAnimation(0);
                                    cursor.index++;
                                    changeState(state, (byte) 1);
                                }
                            }
                        }
                    }
                } else if (cursor.commands[cursor.index].type == 3) {
                    if (targets.size() > 0) {
                        Token token = (Token) targets.elementAt(0);
                        if (token.facing == Layout.LEFT) {
                            token.posX -= Layout.RUN_STEP;
                            if (token.posX < cursor.commands[cursor.index].x) {
                                token.posX = (short) cursor.commands[cursor.index].x;
                            }

                            // For tokens only x is tested, so a token finishes as soon as it
                            // reaches the target column.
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
                            // As with tokens, only x decides arrival, and the NPC is then put back
                            // to walk mode 1 and behaviour 0.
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
                session.tick();
                return;
            case 7:
                session.tick();
                // -99 marks "no key pending"; the command ends once the simulated key has been
                // consumed.
                if (simulatedKey == -99) {
                    cursor.index++;
                    changeState(state, (byte) 1);
                    return;
                }
                return;
            case 8:
                // Each axis pans by twice WALK_STEP per tick and is clamped at the target. For
                // example, with a doubled step of 8, a cameraX of 10 and a target of 13, cameraX
                // goes to 18 and is clamped to 13. The else branch also covers the equal case,
                // because it subtracts and then clamps straight back.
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
                // The command advances only when both axes match exactly, which the clamping
                // guarantees after a finite number of ticks.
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
                    // The test box spans posX-100 to posX+100 and posY-200 to posY. A sprite whose
                    // box misses the 240x320 view at the camera position gets an extra frame here,
                    // so its animation can still finish.
                    if (!GameContext.intersects(
                            session.player.getDrawX() - 100,
                            session.player.getDrawY() - 200,
                            200, 200,
                            session.cameraX, session.cameraY,
                            240, 320)) {
                        session.player.sprite.nextFrame();
                    }
                    if (session.player.sprite.isFinished()) {
                        cursor.index++;
                        changeState(state, (byte) 1);
                    }
                } else if (cursor.commands[cursor.index].type == 1) {
                    if (targets.size() > 0) {
                        ImageBank token = (ImageBank) targets.elementAt(0);
                        if (!GameContext.intersects(token.posX - 100,
                                token.posY - 200,
                                200, 200,
                                session.cameraX, session.cameraY,
                                240, 320)) {
                            token.sprite.nextFrame();
                        }
                        if (token.sprite.isFinished()) {
                            token.sprite.setAnimation(0);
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
                        Npc token = (Npc) targets.elementAt(0);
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
                } else if (cursor.commands[cursor.index].type == 5) {
                    if (targets.size() > 0) {
                        Marker token = (Marker) targets.elementAt(0);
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
                }
                session.updateView(session.viewMode);
                return;
            case 10:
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
                                    // With an extra sprite still pending, the subject returns to
                                    // idle but the command waits for that sprite instead.
                                    if (pendingDialogs.size() == 0) {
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
                            ImageBank token = (ImageBank) targets.elementAt(0);
                            if (token.visible) {
                                if (cursor.commands[cursor.index].id >= 0) {
                                    if (!GameContext.intersects(token.posX - 100,
                                            token.posY - 200,
                                            200, 200,
                                            session.cameraX, session.cameraY,
                                            240, 320)) {
                                        token.sprite.nextFrame();
                                    }
                                }
                            } else {
                                token.sprite.nextFrame();
                            }
                            if (token.sprite.isLastFrame()) {
                                token.sprite.setAnimation(0);
                                if (pendingDialogs.size() == 0) {
                                    cursor.index++;
                                    changeState(state, (byte) 1);
                                }
                            }
                        }
                    }
                } else if (cursor.commands[cursor.index].type == 3) {

                    if (targets.size() > 0) {
                        Token token = (Token) targets.elementAt(0);
                        // A token that is not animated ends the command at once instead of waiting
                        // for a last frame.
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
                                    if (pendingDialogs.size() == 0) {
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
                    // The NPC is looked up again on every tick in this state, using the id stored
                    // in x.
                    targets.removeAllElements();
                    targets.addElement(findNpc((byte) cursor.commands[cursor.index].x));
                    if (targets.size() > 0) {
                        Npc token = (Npc) targets.elementAt(0);
                        if (cursor.commands[cursor.index].id >= 0) {
                            if (!GameContext.intersects(token.posX - 100,
                                    token.posY - 200,
                                    200, 200,
                                    session.cameraX, session.cameraY,
                                    240, 320)) {
                                token.sprite.nextFrame();
                            }
                            if (token.sprite.isLastFrame()) {
                                token.walkMode = 1;
                                token.setBehavior((byte) 0);
                                if (pendingDialogs.size() == 0) {
                                    cursor.index++;
                                    changeState(state, (byte) 1);
                                }
                            }
                        }
                    }
                }

                // When opcode 25 loaded an extra sprite, that sprite's last frame ends the
                // command. The subject's own finish ends it only while pendingDialogs is empty. If
                // both finish on the same tick, only this check advances, so the index moves by
                // one.
                if (cursor.commands[cursor.index].mode >= 0) {
                    if (pendingDialogs.size() > 0) {
                        MenuSprite sprite = (MenuSprite) pendingDialogs.elementAt(0);
                        if (sprite.isLastFrame()) {
                            pendingDialogs.removeAllElements();
                            cursor.index++;
                            changeState(state, (byte) 1);
                        }
                    }
                }
                session.updateView(session.viewMode);
                return;
            case 11:
                if (cursor.commands[cursor.index].type == 0) {
                    cursor.index++;
                    fillMode = 1;
                    changeState(state, (byte) 1);
                } else if (cursor.commands[cursor.index].type == 1) {
                    // Types 1 and 2 take 11 ticks: counter goes 0 to 10, and the next tick sets
                    // fillMode and advances. A type that none of these branches handles never
                    // leaves state 11.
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
                // When the timer runs out, the effect mode and offsets are reset before the script
                // moves on.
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
                // The script stays in this state until wait runs down to 0, then returns to state
                // 0.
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
                if (delay > 0) {
                    delay--;
                    if (delay == 2) {
                        break;
                    }
                }
                return;
            case 40:
                if (delay < 100) {
                    delay++;
                } else {
                    delay = 0;
                }
                return;
            case 41:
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
                                int[] xyz = (int[]) moveParams[i].elementAt(j);
                                Mover token = (Mover) movers[i].elementAt(j);
                                if (xyz[2] == 0) {
                                    if (token.posX < xyz[0]) {
                                        // The step comes from xyz[3], and an overshoot snaps back
                                        // to the target. For example, with a step of 3 and a
                                        // target of 15, posX goes 10, 13, 16, and 16 is clamped to
                                        // 15, which also stops the motion.
                                        token.posX += xyz[3];
                                        if (token.posX > xyz[0]) {
                                            token.setMotion((byte) 0);
                                            token.posX = xyz[0];
                                        }
                                    } else if (token.posX >= xyz[0]) {
                                        token.posX -= xyz[3];
                                        if (token.posX < xyz[0]) {
                                            token.setMotion((byte) 0);
                                            token.posX = xyz[0];
                                        }
                                    }
                                    if (token.posX == xyz[0]) {
                                        if (token.posY > xyz[1]) {
                                            token.posY -= xyz[3];
                                            if (token.posY < xyz[1]) {
                                                token.setMotion((byte) 0);
                                                token.posY = xyz[1];
                                            }
                                        } else if (token.posY < xyz[1]) {
                                            token.posY += xyz[3];
                                            if (token.posY > xyz[1]) {
                                                token.setMotion((byte) 0);
                                                token.posY = xyz[1];
                                            }
                                        }
                                    }
                                } else if (xyz[2] == 1) {
                                    if (token.posY > xyz[1]) {
                                        token.posY -= xyz[3];
                                        if (token.posY < xyz[1]) {
                                            token.setMotion((byte) 0);
                                            token.posY = xyz[1];
                                        }
                                    } else if (token.posY < xyz[1]) {
                                        token.posY += xyz[3];
                                        if (token.posY > xyz[1]) {
                                            token.setMotion((byte) 0);
                                            token.posY = xyz[1];
                                        }
                                    }
                                    if (token.posY == xyz[1]) {
                                        if (token.posX < xyz[0]) {
                                            token.posX += xyz[3];
                                            if (token.posX > xyz[0]) {
                                                token.setMotion((byte) 0);
                                                token.posX = xyz[0];
                                            }
                                        } else if (token.posX >= xyz[0]) {
                                            token.posX -= xyz[3];
                                            if (token.posX < xyz[0]) {
                                                token.setMotion((byte) 0);
                                                token.posX = xyz[0];
                                            }
                                        }
                                    }
                                }

                                // cursor.index still points at the opcode 33 command, because
                                // opcode 33 does not increment it. So the type and id read here
                                // belong to that command. With type 1 and id 0 the camera follows
                                // the player while it moves.
                                if (cursor.commands[cursor.index].type == 1) {
                                    if (cursor.commands[cursor.index].id == 0) {
                                        int[] centerXY = session.centerOn(token.posX, token.posY);
                                        session.cameraX = centerXY[0];
                                        session.cameraY = centerXY[1];
                                    }
                                }

                                if (token.posX == xyz[0] && token.posY == xyz[1]) {
                                    token.setMotion((byte) 0);
                                    moveParams[i].removeElementAt(j);
                                    movers[i].removeElementAt(j);
                                    // Both parallel vectors lose the element at the same position.
                                    // j steps back because the later elements shift down one slot,
                                    // so the next element is not skipped. Removing from only one
                                    // vector would pair the following movers with the wrong
                                    // parameters.
                                    j--;
                                }
                            } else if (i == 1) {
                                int[] xyz = (int[]) moveParams[i].elementAt(j);
                                ImageBank token = (ImageBank) movers[i].elementAt(j);
                                if (xyz[2] == 0) {
                                    // A figure's horizontal direction comes from the facing that
                                    // opcode 33 set, not from comparing posX with the target. A
                                    // figure whose facing is neither LEFT nor RIGHT does not move
                                    // horizontally, and its y is only stepped once x already
                                    // matches.
                                    if (token.facing == Layout.LEFT) {
                                        token.posX -= xyz[3];
                                        if (token.posX < xyz[0]) {
                                            token.posX = (short) xyz[0];
                                        }
                                    } else if (token.facing == Layout.RIGHT) {
                                        token.posX += xyz[3];
                                        if (token.posX > xyz[0]) {
                                            token.posX = (short) xyz[0];
                                        }
                                    }

                                    if (token.posX == xyz[0]) {
                                        if (token.posY > xyz[1]) {
                                            token.posY -= xyz[3];
                                            if (token.posY < xyz[1]) {
                                                token.posY = (short) xyz[1];
                                            }
                                        } else if (token.posY < xyz[1]) {
                                            token.posY += xyz[3];
                                            if (token.posY > xyz[1]) {
                                                token.posY = (short) xyz[1];
                                            }
                                        }
                                    }
                                } else if (xyz[2] == 1) {
                                    if (token.posY > xyz[1]) {
                                        token.posY -= xyz[3];
                                        if (token.posY < xyz[1]) {
                                            token.posY = (short) xyz[1];
                                        }
                                    } else if (token.posY < xyz[1]) {
                                        token.posY += xyz[3];
                                        if (token.posY > xyz[1]) {
                                            token.posY = (short) xyz[1];
                                        }
                                    }

                                    if (token.posY == xyz[1]) {
                                        if (token.facing == Layout.LEFT) {
                                            token.posX -= xyz[3];
                                            if (token.posX < xyz[0]) {
                                                token.posX = (short) xyz[0];
                                            }
                                        } else if (token.facing == Layout.RIGHT) {
                                            token.posX += xyz[3];
                                            if (token.posX > xyz[0]) {
                                                token.posX = (short) xyz[0];
                                            }
                                        }
                                    }
                                }

                                if (cursor.commands[cursor.index].type == 1) {
                                    if (cursor.commands[cursor.index].id == 1) {
                                        if (token.id == cursor.commands[cursor.index].mode) {
                                            int[] centerXY = session.centerOn(token.posX, token.posY);
                                            session.cameraX = centerXY[0];
                                            session.cameraY = centerXY[1];
                                        }
                                    }
                                }

                                if (token.posX == xyz[0] && token.posY == xyz[1]) {
                                    token.sprite.setAnimation(0);
                                    movers[i].removeElementAt(j);
                                    moveParams[i].removeElementAt(j);
                                    j--;
                                }
                            }
                        }
                    }
                }
                // The command ends only when all four mover groups are empty. Until then the
                // script stays in state 42, with the view updated each tick.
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
                // Once counter has run down to 0, the screen switches.
                if (counter > 0) {
                    counter--;
                    return;
                }
                app.director.switchTo(this, (byte) 2, (byte) 1);
                return;
            case 100:
                app.director.switchTo(this, (byte) 2, (byte) 1);
                mainMission.index = 0;
                return;
            case 101:
                // counter runs up to 17 with the view still updating, then the script returns to
                // state 0.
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
                if (counter < 12) {
                    counter++;
                    return;
                }
                app.director.switchTo(this, (byte) 2, (byte) 1);
                return;
            case 103:
                if (counter < 12) {
                    counter++;
                    // At counter 10 everything is reset and the asset cache is cleared. Two ticks
                    // later the fill and counter are zeroed and the screen switches.
                    if (counter == 10) {
                        resetAll();
                        AssetCache.clear();
                    }
                    return;
                }
                app.menuScreen.fillMode = 0;
                app.menuScreen.counter = 0;
                app.director.switchTo(this, (byte) 3, (byte) 104);
                return;
            case 104:
                // The screen waits 12 ticks with the view updating, then breaks out to state 0.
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
        // Only states that exit with break get here: state 1 when the cursor mission cannot run,
        // state 104 once its 12-tick count is done, and state 37 when delay drops to 2. All of
        // them hand control back to state 0, which picks the next runnable mission.
        changeState(state, (byte) 0);
    }
}
