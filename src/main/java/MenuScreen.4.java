import java.util.Vector;

/**
 * Full-screen canvas that paints the game session, the status HUD, the message log, screen fills
 * and one state-specific layer on top. Coordinates assume a 240 by 320 screen throughout, so x 120
 * is the horizontal centre.
 */
public final class MenuScreen extends BaseCanvas {
    private MenuSprite overlay;
    /**
     * Each entry is an int[] whose element 0 selects the row style in paint and element 1 carries
     * that row's number or strip index.
     */
    public Vector messages = new Vector<>();
    /**
     * Only values 1 to 4 draw anything in paint. Any other value leaves the screen unfilled.
     */
    public byte fillMode = 0;
    public Vector itemList = new Vector<>();
    public MenuSprite cursorImage;
    public MenuSprite commandMenu;
    public GameContext session;
    private Vector pendingDialogs = new Vector<>();
    private int scrollX;
    private int scrollY;
    private int centerX;
    private int centerY;
    private MenuSprite mapLayer;
    public Vector children = new Vector<>();
    private MenuItem cursor;
    private MenuSprite cursorSprite;
    /**
     * Step counter for the fills in fillMode 4 and in states 11 and 12. Each fill uses it with its
     * own rate, described where it is used.
     */
    public int counter = 0;

    /**
     * Layers are drawn back to front, so each block covers the one before: session, HUD, messages,
     * fill, overlay, then the layer for the current state.
     */
    public final void paint() {
        MenuScreen menu = this;
        if (session != null) {
            menu.session.paint(BaseCanvas.graphics);
        }

        if (menu.session.player.statusVisible) {
            // Status header background
            BaseCanvas.graphics.drawImage(BaseCanvas.assets.images[9], 0, 0, 20);
            // HP gauge, clipped to the current share of the maximum
            BaseCanvas.drawImageRegion(BaseCanvas.graphics, BaseCanvas.assets.images[10], 0, 0, menu.session.player.hp * BaseCanvas.assets.images[10].getWidth() / menu.session.player.maxHp, BaseCanvas.assets.images[10].getHeight(), 0, 50, 12, 20);
            // MP gauge, clipped to the current share of the maximum
            BaseCanvas.drawImageRegion(BaseCanvas.graphics, BaseCanvas.assets.images[11], 0, 0, menu.session.player.mp * BaseCanvas.assets.images[11].getWidth() / menu.session.player.maxMp, BaseCanvas.assets.images[11].getHeight(), 0, 50, 22, 20);
            // Level number, centred on its digit count
            int[] glyphs = BaseCanvas.toDigits(menu.session.player.level);
            int txtY = 32;
            // Centres the number near x 62 at about 7 px per digit. The multiply happens before
            // the halving: 2 digits start at 55, and 3 digits start at 62 - 10 = 52.
            menu.drawNumber(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.level, 62 - glyphs.length * 7 / 2, txtY, 20);
            // Bottom bar
            BaseCanvas.graphics.drawImage(BaseCanvas.assets.images[8], 120, 320 - BaseCanvas.assets.images[8].getHeight(), 17);
            // Drawn over the bar only while ticker.phase is below 200.
            if (BaseCanvas.ticker.phase < 200) {
                BaseCanvas.graphics.drawImage(BaseCanvas.assets.images[15], 120, 320 - BaseCanvas.assets.images[15].getHeight(), 17);
            }
        }

        // Rows are stacked 15 px apart from y 55, so the row at index 2 sits at y 85. Entries
        // whose kind matches no case still take up their row.
        if (menu.messages.size() > 0) {
            for (int index = 0; index < menu.messages.size(); ++index) {
                int[] entry;
                switch ((entry = (int[])menu.messages.elementAt(index))[0]) {
                    case 0 -> {
                        BaseCanvas.graphics.drawImage(BaseCanvas.assets.images[3], 5, 55 + index * 15, 20);
                        // The value drawNumber returns is multiplied by one tenth of the digit
                        // strip's width to place the trailing icon. With a 70 px strip and a
                        // return of 3, the icon moves 21 px to the right.
                        int width = menu.drawNumber(BaseCanvas.graphics, BaseCanvas.assets.images[7], entry[1], 5 + BaseCanvas.assets.images[3].getWidth(), 55 + index * 15 + 7, 20);
                        BaseCanvas.graphics.drawImage(BaseCanvas.assets.images[5], 5 + BaseCanvas.assets.images[3].getWidth() + width * BaseCanvas.assets.images[7].getWidth() / 10, 55 + index * 15, 20);
                    }

                    case 1 -> {
                        BaseCanvas.graphics.drawImage(BaseCanvas.assets.images[3], 5, 55 + index * 15, 20);
                        int width = menu.drawNumber(BaseCanvas.graphics, BaseCanvas.assets.images[7], entry[1], 5 + BaseCanvas.assets.images[3].getWidth(), 55 + index * 15 + 7, 20);
                        BaseCanvas.graphics.drawImage(BaseCanvas.assets.images[4], 5 + BaseCanvas.assets.images[3].getWidth() + width * BaseCanvas.assets.images[7].getWidth() / 10, 55 + index * 15, 20);
                    }

                    case 2 -> {
                        BaseCanvas.graphics.drawImage(BaseCanvas.assets.images[3], 5, 55 + index * 15, 20);
                        // images[6] is cut into 14 px rows, and entry[1] picks one. Row 3 starts
                        // at source y 42.
                        BaseCanvas.drawImageRegion(BaseCanvas.graphics, BaseCanvas.assets.images[6], 0, 14 * entry[1], BaseCanvas.assets.images[6].getWidth(), 14, 0, 5 + BaseCanvas.assets.images[3].getWidth(), 55 + index * 15, 20);
                    }

                    case 3 -> BaseCanvas.graphics.drawImage(BaseCanvas.assets.images[12], 5, 55 + index * 15, 20);
                    default -> {
                    }
                }
            }
        }

        menu = this;
        switch (menu.fillMode) {
            case 1 -> {
                BaseCanvas.graphics.setColor(0);
                BaseCanvas.graphics.fillRect(0, 0, 240, 320);
            }
            case 2 -> {
                BaseCanvas.graphics.setColor(0);
                // The top and bottom 80 px are blacked out, which leaves only the band from y 80
                // to 240 visible.
                BaseCanvas.graphics.fillRect(0, 0, 240, 80);
                BaseCanvas.graphics.fillRect(0, 240, 240, 80);
            }
            case 3 -> {
                BaseCanvas.graphics.setColor(0);
                BaseCanvas.graphics.fillRect(0, 0, 240, 160);
                BaseCanvas.graphics.fillRect(0, 160, 240, 160);
            }
            // 251658240 is 0x0F000000, so each counter step lowers the top byte by 0x0F. Counter 0
            // gives 0xFF000000 and counter 17 gives 0. From 18 on, the product overflows and the
            // top byte wraps around.
            case 4 -> menu.fillShade(240, 320, -16777216 - 251658240 * menu.counter);
            default -> {
            }
        }

        menu = this;
        // Painted after the fill, so the overlay stays visible even when fillMode blacks out the
        // screen.
        if (menu.overlay != null) {
            menu.overlay.paint(BaseCanvas.graphics);
            menu.overlay.selectDefaultKey();
        }

        switch (state) {
            case 0: {
                return;
            }
            case 3: {
                menu = this;
                byte hitType = menu.cursor.entries[menu.cursor.current].style;
                BaseCanvas.drawTextBlock(BaseCanvas.graphics, menu.pages[0], 5, 165, menu.textWidth, 20, 5, 165, 240 - 10, Layout.lineHeight << 3, 8);
                return;
            }
            case 4: {
                menu = this;
                if (menu.cursor.entries[menu.cursor.current].style == 1) {
                    BaseCanvas.graphics.setColor(0);
                    BaseCanvas.graphics.fillRect(0, 0, 240, 320);
                    // The text below is positioned from boxX and boxY, so the box is placed before
                    // the text is drawn.
                    menu.centerBox(240, 22);
                    BaseCanvas.drawTextBlock(BaseCanvas.graphics, menu.pages[0], 120, 160, menu.textWidth, 3, menu.boxX + 5, menu.boxY + 5, 240 - 10, Layout.lineHeight, 1);
                } else if (menu.cursor.entries[menu.cursor.current].style == 0) {
                    menu.drawCenteredFrame(240, 22, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.assets.frames[0]);
                    BaseCanvas.drawTextBlock(BaseCanvas.graphics, menu.pages[0], 120, 160, menu.textWidth, 3, menu.boxX + 5, menu.boxY + 5, 240 - 10, Layout.lineHeight, 1);
                }
                return;
            }
            case 5: {
                menu = this;
                if (menu.cursor.entries[menu.cursor.current].style >= 0) {
                    // The name plate's bottom edge meets the top of the dialogue box. With
                    // lineHeight 16, the plate spans y 252 to 278, and the box starts at 320 - 32
                    // - 10 = 278.
                    menu.drawFrame(0, 320 - Layout.lineHeight * 3 - 20, 60, Layout.lineHeight + 10, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.assets.frames[0]);
                    Fonts.getInstance().drawString(BaseCanvas.graphics, menu.pages[0][0], 30, 320 - Layout.lineHeight * 3 - 15, 16645881, 12790000, 17, 1);
                    if (menu.cursor.entries[menu.cursor.current].portrait >= 0) {
                        // The portrait is right-aligned, and its bottom rests on the top edge of
                        // the dialogue box.
                        BaseCanvas.graphics.drawImage(BaseCanvas.assets.portraits[menu.cursor.entries[menu.cursor.current].portrait], 240 - BaseCanvas.assets.portraits[menu.cursor.entries[menu.cursor.current].portrait].getWidth(), 320 - (Layout.lineHeight << 1) - 10 - BaseCanvas.assets.portraits[menu.cursor.entries[menu.cursor.current].portrait].getHeight(), 20);
                    }
                }

                menu.drawFrame(0, 320 - (Layout.lineHeight << 1) - 10, 240, (Layout.lineHeight << 1) + 10, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.assets.frames[0]);
                // Unlike case 4, the box position is not set here, so boxX and boxY keep whatever
                // values were last set.
                BaseCanvas.drawTextBlock(BaseCanvas.graphics, menu.pages[menu.selection], menu.boxX + 5, menu.boxY + 5, menu.textWidth, 20, menu.boxX + 5, menu.boxY + 5, 240 - 10, Layout.lineHeight << 1, 2);
                return;
            }
            case 10: {
                menu = this;
                // Only the first pending dialog is shown. The rest wait behind it in queue order.
                if (menu.pendingDialogs.size() > 0) {
                    Drawable drawable;
                    (drawable = (MenuSprite)menu.pendingDialogs.elementAt(0)).paint(BaseCanvas.graphics);
                    drawable.selectDefaultKey();
                }
                return;
            }
            case 11:
            case 12: {
                menu = this;
                if (menu.cursor.entries[menu.cursor.current].style == 0) {
                    BaseCanvas.graphics.setColor(0);
                    BaseCanvas.graphics.fillRect(0, 0, 240, 320);
                } else if (menu.cursor.entries[menu.cursor.current].style == 1) {
                    BaseCanvas.graphics.setColor(0);
                    // Style 1 grows each bar by 8 px per counter step and covers the screen at
                    // counter 20. Style 2 grows by 16 px and covers it at counter 10.
                    BaseCanvas.graphics.fillRect(0, 0, 240, menu.counter << 3);
                    BaseCanvas.graphics.fillRect(0, 320 - (menu.counter << 3), 240, menu.counter << 3);
                } else if (menu.cursor.entries[menu.cursor.current].style == 2) {
                    BaseCanvas.graphics.setColor(0);
                    BaseCanvas.graphics.fillRect(0, 0, 240, menu.counter << 4);
                    BaseCanvas.graphics.fillRect(0, 320 - (menu.counter << 4), 240, menu.counter << 4);
                } else if (menu.cursor.entries[menu.cursor.current].style == 3) {
                    menu.fillShade(240, 320, -16777216 - 251658240 * menu.counter);
                }
                return;
            }
            case 19: {
                BaseCanvas canvas = this;
                drawFrame(0, 320 - (Layout.lineHeight << 1) - 10, 240, (Layout.lineHeight << 1) + 10, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.assets.frames[0]);
                BaseCanvas.drawTextBlock(BaseCanvas.graphics, canvas.pages[canvas.selection], canvas.boxX + 5, canvas.boxY + 5, canvas.textWidth, 20, canvas.boxX + 5, canvas.boxY + 5, 240 - 10, Layout.lineHeight << 1, 2);
                return;
            }
            case 20: {
                BaseCanvas canvas = this;
                drawCenteredFrame(canvas.textWidth + 10, canvas.lineCount * Layout.lineHeight + 10, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.assets.frames[0]);
                Fonts.getInstance().drawString(BaseCanvas.graphics, canvas.pages[0], canvas.boxX + 5, canvas.boxY + 5, 16645881, 10119237, 20, 1);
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
                BaseCanvas canvas = this;
                drawCenteredFrame((Layout.glyphWidth << 1) + 40, 2 * Layout.lineHeight + 40, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.assets.frames[0]);
                // The chosen line is drawn with the 0 and 12790000 colour pair, and the other line
                // with the default pair. Selection values other than 0 or 1 draw neither line.
                if (canvas.selection == 0) {
                    Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[3], canvas.boxX + 20, canvas.boxY + 20, 0, 12790000, 20, 1);
                    Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[4], canvas.boxX + 20, canvas.boxY + Layout.lineHeight + 20, 16645881, 10119237, 20, 1);
                } else if (canvas.selection == 1) {
                    Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[3], canvas.boxX + 20, canvas.boxY + 20, 16645881, 10119237, 20, 1);
                    Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[4], canvas.boxX + 20, canvas.boxY + Layout.lineHeight + 20, 0, 12790000, 20, 1);
                }
                return;
            }
            case 25: {
                menu = this;
                centerBox(176, 208);
                if (menu.commandMenu != null) {
                    menu.commandMenu.paint(BaseCanvas.graphics);
                    menu.commandMenu.selectDefaultKey();
                    BaseCanvas.graphics.setColor(16711680);
                    // The hp and mp bars are 60 px at full value. hp and mp are divided by maxHp
                    // and maxMp, so neither maximum may be zero.
                    BaseCanvas.graphics.fillRect(menu.boxX + 97, menu.boxY + 60, menu.session.player.hp * 60 / menu.session.player.maxHp, 3);
                    BaseCanvas.graphics.setColor(255);
                    BaseCanvas.graphics.fillRect(menu.boxX + 97, menu.boxY + 80, menu.session.player.mp * 60 / menu.session.player.maxMp, 3);
                    BaseCanvas.graphics.setColor(16776960);
                    // The exp bar is capped at its full 126 px once exp passes nextExp. Below
                    // that, exp 50 of 200 gives 31 px. When exp is at most nextExp, nextExp must
                    // be nonzero.
                    if (menu.session.player.exp <= menu.session.player.nextExp) {
                        BaseCanvas.graphics.fillRect(menu.boxX + 31, menu.boxY + 100, menu.session.player.exp * 126 / menu.session.player.nextExp, 3);
                    } else {
                        BaseCanvas.graphics.fillRect(menu.boxX + 31, menu.boxY + 100, 126, 3);
                    }

                    menu.drawNumber(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.maxHp, menu.boxX + 130, menu.boxY + 51, 20);
                    // The maximum starts at x + 130 and the current value ends 5 px to its left,
                    // so the two read as a pair around that gap.
                    menu.drawNumberRight(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.hp, menu.boxX + 130 - 5, menu.boxY + 51, 20);
                    menu.drawNumber(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.maxMp, menu.boxX + 130, menu.boxY + 71, 20);
                    menu.drawNumberRight(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.mp, menu.boxX + 130 - 5, menu.boxY + 71, 20);
                    menu.drawNumber(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.nextExp, menu.boxX + 130, menu.boxY + 91, 20);
                    menu.drawNumberRight(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.exp, menu.boxX + 130 - 5, menu.boxY + 91, 20);
                    // States 25, 26 and 33 draw the same panel. They differ only in the mode
                    // argument to drawItemGrid (0, 1, 3) and the last image (null or images[7]).
                    // Of the three, state 33 alone skips the footer.
                    menu.drawItemGrid(BaseCanvas.graphics, menu.itemList, menu.boxX + 26, menu.boxY + 106, menu.lineCount, menu.textWidth, 20, menu.boxX + 26, menu.boxY + 106, 150 - 26, 42, 0, 10, 21, BaseCanvas.assets.images[19], 26, null);
                    if (menu.itemList.size() > 0) {
                        menu.drawScrollingText(BaseCanvas.graphics, menu.hintText, menu.boxX + 160 - Layout.glyphWidth, menu.boxY + 167, 20, 142, Layout.lineHeight + 2);
                    }

                    menu.drawNumber(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.gold, menu.boxX + 85, menu.boxY + 192, 20);
                }

                paintMenuFooter();
                return;
            }
            case 26: {
                menu = this;
                centerBox(176, 208);
                if (menu.commandMenu != null) {
                    menu.commandMenu.paint(BaseCanvas.graphics);
                    menu.commandMenu.selectDefaultKey();
                    BaseCanvas.graphics.setColor(16711680);
                    BaseCanvas.graphics.fillRect(menu.boxX + 97, menu.boxY + 60, menu.session.player.hp * 60 / menu.session.player.maxHp, 3);
                    BaseCanvas.graphics.setColor(255);
                    BaseCanvas.graphics.fillRect(menu.boxX + 97, menu.boxY + 80, menu.session.player.mp * 60 / menu.session.player.maxMp, 3);
                    BaseCanvas.graphics.setColor(16776960);
                    if (menu.session.player.exp <= menu.session.player.nextExp) {
                        BaseCanvas.graphics.fillRect(menu.boxX + 31, menu.boxY + 100, menu.session.player.exp * 126 / menu.session.player.nextExp, 3);
                    } else {
                        BaseCanvas.graphics.fillRect(menu.boxX + 31, menu.boxY + 100, 126, 3);
                    }

                    menu.drawNumber(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.maxHp, menu.boxX + 130, menu.boxY + 51, 20);
                    menu.drawNumberRight(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.hp, menu.boxX + 130 - 5, menu.boxY + 51, 20);
                    menu.drawNumber(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.maxMp, menu.boxX + 130, menu.boxY + 71, 20);
                    menu.drawNumberRight(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.mp, menu.boxX + 130 - 5, menu.boxY + 71, 20);
                    menu.drawNumber(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.nextExp, menu.boxX + 130, menu.boxY + 91, 20);
                    menu.drawNumberRight(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.exp, menu.boxX + 130 - 5, menu.boxY + 91, 20);
                    menu.drawItemGrid(BaseCanvas.graphics, menu.itemList, menu.boxX + 26, menu.boxY + 106, menu.lineCount, menu.textWidth, 20, menu.boxX + 26, menu.boxY + 106, 150 - 26, 42, 1, 10, 21, BaseCanvas.assets.images[19], 26, BaseCanvas.assets.images[7]);
                    if (menu.itemList.size() > 0) {
                        menu.drawScrollingText(BaseCanvas.graphics, menu.hintText, menu.boxX + 160 - Layout.glyphWidth, menu.boxY + 167, 20, 142, Layout.lineHeight + 2);
                    }

                    menu.drawNumber(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.gold, menu.boxX + 85, menu.boxY + 192, 20);
                }

                paintMenuFooter();
                return;
            }
            case 27: {
                BaseCanvas canvas = this;
                if (selection == 0) {
                    // There are five 25 px strips of images[15], drawn 35 px apart starting at y
                    // 77. The selected strip sits at x 0, and the others are shifted 20 px off the
                    // left edge.
                    BaseCanvas.graphics.drawRegion(BaseCanvas.assets.images[15], 0, 0, BaseCanvas.assets.images[15].getWidth(), 25, 0, 0, 77, 20);
                } else {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.assets.images[15], 0, 0, BaseCanvas.assets.images[15].getWidth(), 25, 0, -20, 77, 20);
                }

                if (canvas.selection == 1) {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.assets.images[15], 0, 25, BaseCanvas.assets.images[15].getWidth(), 25, 0, 0, 112, 20);
                } else {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.assets.images[15], 0, 25, BaseCanvas.assets.images[15].getWidth(), 25, 0, -20, 112, 20);
                }

                if (canvas.selection == 2) {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.assets.images[15], 0, 50, BaseCanvas.assets.images[15].getWidth(), 25, 0, 0, 147, 20);
                } else {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.assets.images[15], 0, 50, BaseCanvas.assets.images[15].getWidth(), 25, 0, -20, 147, 20);
                }

                if (canvas.selection == 3) {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.assets.images[15], 0, 75, BaseCanvas.assets.images[15].getWidth(), 25, 0, 0, 182, 20);
                } else {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.assets.images[15], 0, 75, BaseCanvas.assets.images[15].getWidth(), 25, 0, -20, 182, 20);
                }

                if (canvas.selection == 4) {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.assets.images[15], 0, 100, BaseCanvas.assets.images[15].getWidth(), 25, 0, 0, 217, 20);
                } else {
                    BaseCanvas.graphics.drawRegion(BaseCanvas.assets.images[15], 0, 100, BaseCanvas.assets.images[15].getWidth(), 25, 0, -20, 217, 20);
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
                paintMenuFooter();
                return;
            }
            case 31: {
                paintFourthTab();
                return;
            }
            case 32: {
                paintMenuBackground();
                return;
            }
            case 33: {
                menu = this;
                centerBox(176, 208);
                if (menu.commandMenu != null) {
                    menu.commandMenu.paint(BaseCanvas.graphics);
                    menu.commandMenu.selectDefaultKey();
                    BaseCanvas.graphics.setColor(16711680);
                    BaseCanvas.graphics.fillRect(menu.boxX + 97, menu.boxY + 60, menu.session.player.hp * 60 / menu.session.player.maxHp, 3);
                    BaseCanvas.graphics.setColor(255);
                    BaseCanvas.graphics.fillRect(menu.boxX + 97, menu.boxY + 80, menu.session.player.mp * 60 / menu.session.player.maxMp, 3);
                    BaseCanvas.graphics.setColor(16776960);
                    if (menu.session.player.exp <= menu.session.player.nextExp) {
                        BaseCanvas.graphics.fillRect(menu.boxX + 31, menu.boxY + 100, menu.session.player.exp * 126 / menu.session.player.nextExp, 3);
                    } else {
                        BaseCanvas.graphics.fillRect(menu.boxX + 31, menu.boxY + 100, 126, 3);
                    }

                    menu.drawNumber(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.maxHp, menu.boxX + 130, menu.boxY + 51, 20);
                    menu.drawNumberRight(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.hp, menu.boxX + 130 - 5, menu.boxY + 51, 20);
                    menu.drawNumber(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.maxMp, menu.boxX + 130, menu.boxY + 71, 20);
                    menu.drawNumberRight(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.mp, menu.boxX + 130 - 5, menu.boxY + 71, 20);
                    menu.drawNumber(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.nextExp, menu.boxX + 130, menu.boxY + 91, 20);
                    menu.drawNumberRight(BaseCanvas.graphics, BaseCanvas.assets.images[7], menu.session.player.exp, menu.boxX + 130 - 5, menu.boxY + 91, 20);
                    menu.drawItemGrid(BaseCanvas.graphics, menu.itemList, menu.boxX + 26, menu.boxY + 106, menu.lineCount, menu.textWidth, 20, menu.boxX + 26, menu.boxY + 106, 150 - 26, 42, 3, 10, 21, BaseCanvas.assets.images[19], 26, null);
                    if (menu.itemList.size() > 0) {
                        menu.drawScrollingText(BaseCanvas.graphics, menu.hintText, menu.boxX + 160 - Layout.glyphWidth, menu.boxY + 167, 20, 142, Layout.lineHeight + 2);
                    }
                }
                return;
            }
            case 34: {
                BaseCanvas canvas = this;
                paintMenuBackground();
                canvas.drawCenteredFrame(240, 38, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.assets.frames[0]);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[30], 120, canvas.boxY + 5, 16645881, 10119237, 17, 1);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[1], 5, canvas.boxY + 8 + Layout.lineHeight, 16645881, 10119237, 20, 1);
                // The x position is counted back from the right edge by two line heights.
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[2], 240 - (Layout.lineHeight << 1), canvas.boxY + 8 + Layout.lineHeight, 16645881, 10119237, 20, 1);
                return;
            }
            case 35: {
                paintSubScreen();
                return;
            }
            case 36: {
                paintInfoScreen();
                return;
            }
            case 37: {
                BaseCanvas canvas = this;
                drawCenteredFrame(240, 38, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.assets.frames[0]);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[35], 120, canvas.boxY + 5, 16645881, 10119237, 17, 1);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[1], 5, canvas.boxY + 8 + Layout.lineHeight, 16645881, 10119237, 20, 1);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[2], 240 - (Layout.lineHeight << 1), canvas.boxY + 8 + Layout.lineHeight, 16645881, 10119237, 20, 1);
                paintMenuFooter();
                return;
            }
            case 38: {
                BaseCanvas canvas = this;
                paintMenuBackground();
                canvas.drawCenteredFrame(240, 38, 0, Layout.fillColor, 0, Layout.borderColor, BaseCanvas.assets.frames[0]);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[36], 120, canvas.boxY + 5, 16645881, 10119237, 17, 1);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[1], 5, canvas.boxY + 8 + Layout.lineHeight, 16645881, 10119237, 20, 1);
                Fonts.getInstance().drawString(BaseCanvas.graphics, BaseCanvas.texts[2], 240 - (Layout.lineHeight << 1), canvas.boxY + 8 + Layout.lineHeight, 16645881, 10119237, 20, 1);
                return;
            }
            case 40: {
                menu = this;
                if (mapLayer != null) {
                    menu.mapLayer.paint(BaseCanvas.graphics);
                    menu.mapLayer.selectDefaultKey();
                    // Subtracts the scroll offset to turn the cursor's position into a screen
                    // position. centerX 300 with scrollX 200 gives screen x 100.
                    menu.cursorSprite.setPosition(menu.centerX - menu.scrollX, menu.centerY - menu.scrollY);
                    menu.cursorSprite.paint(BaseCanvas.graphics);
                    menu.cursorSprite.selectDefaultKey();
                }
                return;
            }
            case 98: {
                menu = this;
                // Redraws the page that the command menu has selected
                switch (commandMenu.getSelectedIndex()) {
                    case 0 -> {
                        menu.paintFirstTab();
                    }
                    case 1 -> {
                        menu.paintSecondTab();
                    }
                    case 2 -> {
                        menu.paintThirdTab();
                    }
                    case 3 -> {
                        menu.paintFourthTab();
                    }
                    default -> {
                    }
                }
                return;
            }
            case 99: {
                BaseCanvas canvas = this;
                BaseCanvas.graphics.setColor(0);
                // Multiplies before dividing so that small steps are not lost to rounding.
                // fadeStep 4 blacks out 96 px, and 10 blacks out the full width.
                BaseCanvas.graphics.fillRect(0, 0, 240 * canvas.fadeStep / 10, 320);
                return;
            }
            case 101: {
                paintCutsceneText();
                break;
            }
            case 102: {
                paintCutscene();
                return;
            }
            case 103: {
                paintCutscene();
                return;
            }
            case 104: {
                paintCutsceneText();
                return;
            }
            default:
                break;
        }
    }
}
