import java.util.Vector;

/**
 * This class draws the menu pages. Each panel paints the command menu first, then draws its own
 * content on top.
 */
public final class MenuScreen extends BaseCanvas {
    public GameContext session;
    public MenuSprite cursorImage;
    public MenuSprite commandMenu;
    /**
     * Shown as a grid by paintCardsPanel.
     */
    public Vector cards = new Vector();
    public int counter = 0;
    /**
     * Read back as MenuItem entries by the skill panel.
     */
    public Vector children = new Vector();

    private void fillTopBand() {
        graphics.setColor( 0 );
        // The band height is counter*32 pixels, so counter 3 gives 96.
        graphics.fillRect( 0, 0, 240, counter << 5 );
    }

    private void fillBottomBand() {
        graphics.setColor( 0 );
        // The height is what remains of the 320-pixel screen after counter*32, so counter 3 gives
        // 224.
        graphics.fillRect( 0, 0, 240, 320 - ( counter << 5 ) );
    }

    public final void paintItemList() {
        setPanelSize( 176, 208 );

        if ( commandMenu != null ) {
            commandMenu.paint( graphics );
            commandMenu.update();
            // At most nine rows are listed starting at scrollIndex, stopping early at the end of
            // iconIds[0].
            for ( int i = scrollIndex; i < scrollIndex + 9 && i < iconIds[ 0 ].length; i++ ) {
                // x 120 is half of the 240-pixel screen width.
                Fonts.getInstance().drawString( graphics, iconIds[ 0 ][ i ], 120, originY + 47 + ( i - scrollIndex ) * Layout.lineHeight, 0xFDFEF9, 0x9A6845, 17, 1 );
            }
            return;
        }
    }

    public final void paintCommandMenu() {
        if ( commandMenu != null ) {
            commandMenu.paint( graphics );
            commandMenu.update();
        }
    }

    private void paintCursorMenu() {
        if ( cursorImage != null ) {
            cursorImage.paint( graphics );
            cursorImage.update();
        }
    }

    private void paintSkillPanel() {
        setPanelSize( 176, 208 );

        if ( commandMenu != null ) {
            commandMenu.paint( graphics );
            // The command menu advances its animation only in mode 98. In other modes it is
            // painted frozen.
            if ( mode == 98 ) {
                commandMenu.update();
            }
            if ( tab < 5 ) {
                Fonts.getInstance().drawString( graphics, terrain.names[ terrain.forms[ terrain.formIndex ].nameIndex ], originX + 35, originY + 44, 0xFDFEF9, 0xBC00, 20, 1 );
                if ( children.size() > 0 ) {
                    for ( int i = 0; i < children.size(); i++ ) {
                        // The first page has the terrain name on row 0, so only children 0 to 3
                        // fit on rows 1 to 4.
                        if ( i < 4 ) {
                            MenuItem item = ( MenuItem ) children.elementAt( i );
                            Fonts.getInstance().drawString( graphics, item.names[ item.forms[ item.formIndex ].nameIndex ], originX + 35, originY + 44 + 21 + i * 22, 0xFDFEF9, 0xBC00, 20, 1 );
                        }
                    }
                }
            } else {
                // Later pages show five entries each, starting one before the page boundary
                if ( children.size() > 0 ) {
                    // Entries after the first page map as children index = row + page*5 - 1, since
                    // row 0 of page 0 is the terrain name. For tab 7 this is page 1, showing
                    // children 4 to 8 at rows 0 to 4.
                    for ( int i = tab / 5 * 5 - 1; i < children.size(); i++ ) {
                        if ( i < tab / 5 * 5 - 1 + 5 ) {
                            MenuItem item = ( MenuItem ) children.elementAt( i );
                            // (i - page*5 + 1) turns the child index back into a row 0 to 4, with
                            // rows 22 pixels apart.
                            Fonts.getInstance().drawString( graphics, item.names[ item.forms[ item.formIndex ].nameIndex ], originX + 35, originY + 44 + ( i - tab / 5 * 5 + 1 ) * 22, 0xFDFEF9, 0xBC00, 20, 1 );
                        }
                    }
                }
            }
            // The selection arrow is hidden while the current screen is in mode 98, the same mode
            // in which the menu animates.
            if ( assets.currentScreen.mode != 98 ) {
                // tab % 5 is the row within the current page, so the arrow follows the selection
                // across pages. Each row is 22 pixels lower than the one before.
                switch ( tab % 5 ) {
                case 0:
                    graphics.drawImage( assets.images[ 19 ], originX + 138, originY + 49 - 7, 20 );
                    break;
                case 1:
                    graphics.drawImage( assets.images[ 19 ], originX + 138, originY + 71 - 7, 20 );
                    break;
                case 2:
                    graphics.drawImage( assets.images[ 19 ], originX + 138, originY + 93 - 7, 20 );
                    break;
                case 3:
                    graphics.drawImage( assets.images[ 19 ], originX + 138, originY + 115 - 7, 20 );
                    break;
                case 4:
                    graphics.drawImage( assets.images[ 19 ], originX + 138, originY + 137 - 7, 20 );
                    break;
                }
            }
            drawPanel( graphics, panelImage, originX + 160 - Layout.textIndent, originY + 160, 20, 142, Layout.lineHeight + 2 );
        }
    }

    private void paintStatsPanel() {
        setPanelSize( 176, 208 );

        if ( commandMenu != null ) {
            commandMenu.paint( graphics );
            if ( mode == 98 ) {
                commandMenu.update();
            }
            graphics.setColor( 0xFF0000 );
            // Bars are 60 pixels at full value, so maxHp and maxMp must be nonzero. For hp 30 and
            // maxHp 120 the bar is 15 pixels wide.
            graphics.fillRect( originX + 97, originY + 60, session.logic.hp * 60 / session.logic.maxHp, 3 );
            graphics.setColor( 0xFF );
            graphics.fillRect( originX + 97, originY + 80, session.logic.mp * 60 / session.logic.maxMp, 3 );
            graphics.setColor( 0xFFFF00 );

            // Experience past nextExp is drawn as a full 126-pixel bar. For exp 50 and nextExp 200
            // the bar is 31 pixels wide.
            if ( session.logic.exp <= session.logic.nextExp ) {
                graphics.fillRect( originX + 31, originY + 100, session.logic.exp * 126 / session.logic.nextExp, 3 );
            } else {
                graphics.fillRect( originX + 31, originY + 100, 126, 3 );
            }
            // The maximum is drawn with drawNumberLeft from x 130 and the current value with
            // drawNumberRight at x 125, leaving 5 pixels between the two anchors.
            drawNumberLeft( graphics, assets.images[ 7 ], session.logic.maxHp, originX + 130, originY + 51, 20 );
            drawNumberRight( graphics, assets.images[ 7 ], session.logic.hp, originX + 125, originY + 51, 20 );
            drawNumberLeft( graphics, assets.images[ 7 ], session.logic.maxMp, originX + 130, originY + 71, 20 );
            drawNumberRight( graphics, assets.images[ 7 ], session.logic.mp, originX + 125, originY + 71, 20 );
            drawNumberLeft( graphics, assets.images[ 7 ], session.logic.nextExp, originX + 130, originY + 91, 20 );
            drawNumberRight( graphics, assets.images[ 7 ], session.logic.exp, originX + 125, originY + 91, 20 );
            if ( session.logic.weapon != null ) {
                // Icons are 20 by 20 cells in one horizontal strip, so iconIndex 3 takes the cell
                // at x 60.
                graphics.drawRegion( assets.images[ 14 ], 20 * Card.iconIndex[ session.logic.weapon.id ], 0, 20, 20, 0, originX + 33, originY + 116, 20 );
            }
            if ( session.logic.armor != null ) {
                graphics.drawRegion( assets.images[ 14 ], 20 * Card.iconIndex[ session.logic.armor.id ], 0, 20, 20, 0, originX + 78, originY + 116, 20 );
            }
            if ( session.logic.accessory != null ) {
                graphics.drawRegion( assets.images[ 14 ], 20 * Card.iconIndex[ session.logic.accessory.id ], 0, 20, 20, 0, originX + 123, originY + 116, 20 );
            }
            if ( assets.currentScreen.mode != 98 ) {
                // The three equipment slots sit 45 pixels apart, and the arrow is placed 10 pixels
                // right of each icon.
                switch ( tab ) {
                case 0:
                    graphics.drawImage( assets.images[ 19 ], originX + 43, originY + 126, 20 );
                    break;
                case 1:
                    graphics.drawImage( assets.images[ 19 ], originX + 88, originY + 126, 20 );
                    break;
                case 2:
                    graphics.drawImage( assets.images[ 19 ], originX + 133, originY + 126, 20 );
                    break;
                }
            }
            if ( panelImage != null ) {
                if ( tab == 0 ) {
                    Fonts.getInstance().drawString( graphics, Card.descriptions[ session.logic.weapon.id ], originX + 18, originY + 150, 0xFDFEF9, 0x303946, 20, 1 );
                } else if ( tab == 1 ) {
                    Fonts.getInstance().drawString( graphics, Card.descriptions[ session.logic.armor.id ], originX + 18, originY + 150, 0xFDFEF9, 0x303946, 20, 1 );
                } else if ( tab == 2 ) {
                    Fonts.getInstance().drawString( graphics, Card.descriptions[ session.logic.accessory.id ], originX + 18, originY + 150, 0xFDFEF9, 0x303946, 20, 1 );
                }
                drawPanel( graphics, panelImage, originX + 160 - Layout.textIndent, originY + 167, 20, 142, Layout.lineHeight + 2 );
            }
        }
    }

    private void paintEquipPanel() {
        setPanelSize( 176, 208 );

        if ( commandMenu != null ) {
            commandMenu.paint( graphics );
            if ( mode == 98 ) {
                commandMenu.update();
            }
            graphics.setColor( 0xFF0000 );
            graphics.fillRect( originX + 97, originY + 60, session.logic.hp * 60 / session.logic.maxHp, 3 );
            graphics.setColor( 0xFF );
            graphics.fillRect( originX + 97, originY + 80, session.logic.mp * 60 / session.logic.maxMp, 3 );
            graphics.setColor( 0xFFFF00 );

            if ( session.logic.exp <= session.logic.nextExp ) {
                graphics.fillRect( originX + 31, originY + 100, session.logic.exp * 126 / session.logic.nextExp, 3 );
            } else {
                graphics.fillRect( originX + 31, originY + 100, 126, 3 );
            }
            drawNumberLeft( graphics, assets.images[ 7 ], session.logic.maxHp, originX + 130, originY + 51, 20 );
            drawNumberRight( graphics, assets.images[ 7 ], session.logic.hp, originX + 125, originY + 51, 20 );
            drawNumberLeft( graphics, assets.images[ 7 ], session.logic.maxMp, originX + 130, originY + 71, 20 );
            drawNumberRight( graphics, assets.images[ 7 ], session.logic.mp, originX + 125, originY + 71, 20 );
            drawNumberLeft( graphics, assets.images[ 7 ], session.logic.nextExp, originX + 130, originY + 91, 20 );
            drawNumberRight( graphics, assets.images[ 7 ], session.logic.exp, originX + 125, originY + 91, 20 );
            drawNumberLeft( graphics, assets.images[ 7 ], session.logic.attack, originX + 91, originY + 116, 20 );
            drawNumberLeft( graphics, assets.images[ 7 ], session.logic.defense, originX + 91, originY + 133, 20 );
            drawNumberLeft( graphics, assets.images[ 7 ], session.logic.agility, originX + 91, originY + 150, 20 );
            drawNumberLeft( graphics, assets.images[ 7 ], session.logic.luck, originX + 91, originY + 167, 20 );
        }
    }

    private void paintTitle() {
        if ( scrollIndex > 0 ) {
            drawTiledBand(240, 22, 0, Layout.tileWidth, 0, Layout.tileHeight, assets.frameImages[0]);
            Fonts.getInstance().drawString( graphics, titleImage, 120, originY + 5, 0xFDFEF9, 0x9A6845, 17, 1 );
        }
    }

    private void paintCardsPanel() {
        setPanelSize( 176, 208 );

        if ( commandMenu != null ) {
            commandMenu.paint( graphics );
            if ( mode == 98 ) {
                commandMenu.update();
            }
            graphics.setColor( 0xFF0000 );
            graphics.fillRect( originX + 97, originY + 60, session.logic.hp * 60 / session.logic.maxHp, 3 );
            graphics.setColor( 0xFF );
            graphics.fillRect( originX + 97, originY + 80, session.logic.mp * 60 / session.logic.maxMp, 3 );
            graphics.setColor( 0xFFFF00 );

            if ( session.logic.exp <= session.logic.nextExp ) {
                graphics.fillRect( originX + 31, originY + 100, session.logic.exp * 126 / session.logic.nextExp, 3 );
            } else {
                graphics.fillRect( originX + 31, originY + 100, 126, 3 );
            }
            drawNumberLeft( graphics, assets.images[ 7 ], session.logic.maxHp, originX + 130, originY + 51, 20 );
            drawNumberRight( graphics, assets.images[ 7 ], session.logic.hp, originX + 125, originY + 51, 20 );
            drawNumberLeft( graphics, assets.images[ 7 ], session.logic.maxMp, originX + 130, originY + 71, 20 );
            drawNumberRight( graphics, assets.images[ 7 ], session.logic.mp, originX + 125, originY + 71, 20 );
            drawNumberLeft( graphics, assets.images[ 7 ], session.logic.nextExp, originX + 130, originY + 91, 20 );
            drawNumberRight( graphics, assets.images[ 7 ], session.logic.exp, originX + 125, originY + 91, 20 );
            drawCardGrid( graphics, cards, originX + 26, originY + 106, selectedIndex, scrollOffset, 20, originX + 26, originY + 106, 124, 42, 3, 10, 21, assets.images[ 19 ], 26, null );
            // The description panel is drawn only when there is at least one card.
            if ( cards.size() > 0 ) {
                drawPanel( graphics, panelImage, originX + 160 - Layout.textIndent, originY + 167, 20, 142, Layout.lineHeight + 2 );
            }
            drawNumberLeft( graphics, assets.images[ 7 ], session.logic.gold, originX + 85, originY + 192, 20 );
        }
    }

    private void paintTabs() {
        // The label band ends exactly where the text band starts, and the text band ends at the
        // 320-pixel screen bottom. With lineHeight 12 the bands span y 264 to 286 and y 286 to
        // 320.
        drawTiledBand(0, 320 - Layout.lineHeight * 3 - 20, 60, Layout.lineHeight + 10, 0, Layout.tileWidth, 0, Layout.tileHeight, assets.frameImages[0]);
        Fonts.getInstance().drawString( graphics, iconIds[ 0 ][ 0 ], 30, 320 - Layout.lineHeight * 3 - 15, 0xFDFEF9, 0xC328F0, 17, 1 );
        drawTiledBand(0, 320 - (Layout.lineHeight << 1) - 10, 240, (Layout.lineHeight << 1) + 10, 0, Layout.tileWidth, 0, Layout.tileHeight, assets.frameImages[0]);
        // The text is wrapped into at most two lines, inside a 230 by 2*lineHeight box.
        BaseCanvas.drawWrappedText( graphics, iconIds[ tab ], originX + 5, originY + 5, scrollOffset, 20, originX + 5, originY + 5, 230, Layout.lineHeight << 1, 2 );
    }
}
