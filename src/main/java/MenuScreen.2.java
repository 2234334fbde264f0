import java.util.Vector;

public final class MenuScreen extends BaseCanvas {
  public GameContext session;
  public MenuSprite cursorImage;
  public MenuSprite commandMenu;
  private MenuSprite mapLayer;
  public Vector itemList = new Vector(); // ITENS DA LISTA ATUAL
  public Vector cards = new Vector();
  private int scrollX; // DESLOCAMENTO HORIZONTAL DO MAPA
  private int scrollY; // DESLOCAMENTO VERTICAL DO MAPA
  private int mapWidth;
  private int mapHeight;
  private MenuItem activeItem;
  public Vector children = new Vector();
  
  public final void handleInput() {
    // -99 means no key is waiting; it is written back at the end of the method, so each press is
    // handled once and a frame without input does nothing.
    if (keyCode != -99) { // SE ALGUMA TECLA FOI PRESSIONADA
      switch (state) { // DE ACORDO COM O ESTADO ATUAL DO MENU
        case 0:
          handleAction();
        break;

        case 5: // AVANCA O TEXTO DO DIALOGO
          switch (keyCode) {
            case -5:
            case 53:
              // Dialog text advances two lines per page, and page is always index / 2. For a block
              // of 5 lines, index goes 0, 2, 4 (pages 0, 1, 2), and the last page shows one line.
              // Once the block is used up the next block starts at page 0, and only after the last
              // block does the state-specific exit below run.
              if (index < textBlocks[selection].length - 2) {
                index += 2;
                page = index / 2;
                break;
              }
              if (selection < textBlocks.length - 1) {
                selection = selection + 1;
                index = 0;
                page = 0;
                break;
              }
              // The script step is advanced only when the whole dialog has been read. Talking is
              // cleared before the switch to state 1.
              activeItem.step++;
              session.player.talking = false;
              changeState(state, (byte)1);
            break;
          }
        break;

        case 7:
          if (keyCode == awaitedKey) {
            handleAction();
            awaitedKey = -99;
          }
        break;

        case 19:
          switch (keyCode) {
            case -5:
            case 53:
              if (index < textBlocks[selection].length - 2) {
                index += 2;
                page = index / 2;
                break;
              }
              if (selection < textBlocks.length - 1) {
                selection = selection + 1;
                index = 0;
                page = 0;
                break;
              }
              changeState(state, (byte)0);
            break;
          }
        break;

        case 20:
          switch (keyCode) {
            case -5:
            case 53:
              changeState(state, (byte)0);
            break;
          }
        break;

        case 21:
          switch (keyCode) {
            case -5:
            case 53:
              if (index < textBlocks[selection].length - 2) {
                index += 2;
                page = index / 2;
                break;
              }
              if (selection < textBlocks.length - 1) {
                selection = selection + 1;
                index = 0;
                page = 0;
                break;
              }

              // Both npc checks must run before the reference is cleared on the next lines. A
              // timer already at or below zero is pinned to -1.
              if (session.npc.timer <= 0)
                session.npc.timer = -1;

              if (session.npc.count > 1)
                session.npc.finished = true;

              session.npc = null;
              changeState(state, (byte)0);
            break;
          }
        break;

        case 22:
          switch (keyCode) {
            case -5:
            case 53:
              if (index < textBlocks[selection].length - 2) {
                index += 2;
                page = index / 2;
                break;
              }
              if (selection < textBlocks.length - 1) {
                selection = selection + 1;
                index = 0;
                page = 0;
                break;
              }
              changeState(state, (byte)24);
            break;
          }
        break;

        case 23:
          switch (keyCode) {
            case -5:
            case 53:
              if (index < textBlocks[selection].length - 2) {
                index += 2;
                page = index / 2;
                break;
              }
              if (selection < textBlocks.length - 1) {
                selection = selection + 1;
                index = 0;
                page = 0;
                break;
              }
              // The status is marked on the area object before the session drops its reference to
              // it.
              session.area.status = -1;
              session.area = null;
              changeState(state, (byte)0);
            break;
          }
        break;

        case 24: // ESCOLHA ENTRE COMPRAR E VENDER
          switch (keyCode) {
            case -5:
            case 53:
              if (selection == 0) {
                // Buying builds a fresh list of new Card objects from the shop's stock each time
                // it is entered, so earlier list contents never carry over.
                byte shopId = Area.shopIds[session.area.type];
                MenuScreen menuScreenAd = this;
                int count = ShopStock.items[shopId].length;
                menuScreenAd.itemList.removeAllElements();
                for (int i = 0; i < count; i++) {
                  Card card = new Card(ShopStock.items[shopId][i]);
                  menuScreenAd.itemList.addElement(card);
                }
                commandMenu.setFrame(4);
                changeState(state, (byte)25);
                break;
              }
              if (selection == 1) {
                commandMenu.setFrame(5);
                fillItemList((byte)5);
                changeState(state, (byte)26);
              }
            break;

            case 50:
              // With two options, adding 1 or 3 modulo 2 both simply toggle between buy and sell.
              selection = (selection + 1) % 2;
            break;

            case 56:
              selection = (selection + 3) % 2;
            break;

            case -7: // "voltar" foi pressionado
            {
              // This rebuilds the area's dialog before returning to state 23. There is one page
              // per text from textStart to textEnd plus a title page; for example, textStart 3 and
              // textEnd 5 give 4 pages. When skipStart is 0 or more, the body texts start later by
              // skipEnd - skipStart, so skipStart 2 and skipEnd 4 make page 1 read texts[2]. The
              // width 240 matches the viewport width used by map scrolling.
              initPages(Area.textEnd[session.area.type] - Area.textStart[session.area.type] + 2);
              int offset = 0;
              if (Area.skipStart[session.area.type] >= 0)
                offset = Area.skipEnd[session.area.type] - Area.skipStart[session.area.type];

              for (int i = 0; i < textBlocks.length; i++)
                if (i == 0)
                  setPageText(Area.titles[session.area.type], i, 240);
                else
                  setPageText(session.area.texts[(i - 1) + offset], i, 240);

              changeState(state, (byte)23);
            }
            break;
          }
        break;

        case 25: // COMPRA DE ITENS
          switch (keyCode) {
            case -6: // "ok" foi pressionado
            case -5:
            case 53:
              // subState 10 means a result message is on screen. The next confirm only dismisses
              // it (back to 0), and navigation and "voltar" are ignored until then.
              if (subState == 0) {
                // Lists show 10 entries per page. index is the slot within the page (0..9), and
                // page * 10 + index is the position in the list; page 2 slot 3 is entry 23.
                Card card1 = (Card)itemList.elementAt(page * 10 + index);
                // Gold is checked and deducted before the card is added. When funds are short only
                // the message changes.
                if (session.player.gold >= Card.prices[card1.type]) {
                  session.player.gold -= Card.prices[card1.type];
                  addCard(card1);
                  message = messages[15];
                  subState = 10;
                }
                else {
                  message = messages[16];
                  subState = 10;
                }
              }
              else {
                subState = 0;
              }
            break;

            case 52:
              if (subState == 0) {
                if (index > 0 || index == 0 && page > 0) {
                  if (index == 0)
                    page--;
                  // Moving left from slot 0 goes to slot 9 of the previous page. Nothing moves at
                  // entry 0, but the current entry is still reselected.
                  index = (index + 9) % 10;
                }
                selectFromList(itemList, page * 10 + index);
              }
            break;

            case 54:
              if (subState == 0) {
                // Moving right stops at the last entry. (index + 11) % 10 is index + 1 with slot 9
                // wrapping to 0 on the next page, so page 1 slot 9 moves to page 2 slot 0 (entry
                // 20).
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
                initPages(Area.textEnd[session.area.type] - Area.textStart[session.area.type] + 2);
                int offset = 0;

                if (Area.skipStart[session.area.type] >= 0)
                  offset = Area.skipEnd[session.area.type] - Area.skipStart[session.area.type];

                for (int i = 0; i < textBlocks.length; i++)
                  if (i == 0)
                    setPageText(Area.titles[session.area.type], i, 240);
                  else
                    setPageText(session.area.texts[(i - 1) + offset], i, 240);

                changeState(state, (byte)23);
              }
            break;
          }
        break;

        case 26: // VENDA DE ITENS
          switch (keyCode) {
            case 52:
              if (subState == 0) {
                if (index > 0 || index == 0 && page > 0) {
                  if (index == 0)
                    page--;
                  index = (index + 9) % 10;
                }
                selectFromList(itemList, page * 10 + index);
              }
            break;

            case 54:
              if (subState == 0) {
                if (page * 10 + index < itemList.size() - 1) {
                  if (index == 9)
                    page++;
                  index = (index + 11) % 10;
                }
                selectFromList(itemList, page * 10 + index);
              }
            break;

            case 53:
              if (subState == 0) {
                if (itemList.size() > 0) {
                  Card card = (Card)itemList.elementAt(page * 10 + index);
                  // Selling returns a fifth of the price, rounded down by integer division; a
                  // price of 104 gives 20 gold.
                  session.player.gold += Card.prices[card.type] / 5;
                  removeItemAt(page * 10 + index);
                  if (itemList.size() > 0) {
                    // The cursor is repositioned only when quantity reads 1 here. If it now points
                    // one past the last entry, it steps back one slot, crossing a page boundary
                    // when needed.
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
                  message = messages[17];
                  subState = 10;
                }
                else {
                  message = messages[18];
                  subState = 10;
                }
              }
              else {
                subState = 0;
              }
            break;

            case -7: // "voltar" foi pressionado
              if (subState == 0) {
                initPages(Area.textEnd[session.area.type] - Area.textStart[session.area.type] + 2);
                int offset = 0;
                if (Area.skipStart[session.area.type] >= 0)
                  offset = Area.skipEnd[session.area.type] - Area.skipStart[session.area.type];
                for (int i = 0; i < textBlocks.length; i++)
                  if (i == 0)
                    setPageText(Area.titles[session.area.type], i, 240);
                  else
                    setPageText(session.area.texts[(i - 1) + offset], i, 240);
                changeState(state, (byte)23);
              }
            break;
          }
        break;

        case 27:
          switch (keyCode) {
            case 50:
              // Five options: +4 modulo 5 moves up one and +6 modulo 5 moves down one, both
              // wrapping around.
              selection = (selection + 4) % 5;
            break;

            case 56:
              selection = (selection + 6) % 5;
            break;

            case -5:
            case 53:
              lastSelection = selection;
              // The cursor sprite is loaded once, on first use, and placed at 120,160. It is then
              // reused for options 0 to 4, which map to states 28 to 32.
              if (cursorImage == null) {
                cursorImage = BaseCanvas.loadSprite("/menu", 1);
                cursorImage.setPosition(120, 160);
              }

              if (selection == 0)
              {
                cursorImage.setFrame(0);
                changeState(state, (byte)28);
              }
              else
              if (selection == 1)
              {
                cursorImage.setFrame(1);
                changeState(state, (byte)29);
              }
              else
              if (selection == 2)
              {
                cursorImage.setFrame(2);
                changeState(state, (byte)30);
              }
              else
              if (selection == 3)
              {
                cursorImage.setFrame(3);
                changeState(state, (byte)31);
              }
              else
              if (selection == 4)
              {
                chosenOption = 0;
                subState = 0;
                cursorImage.setFrame(4);
                changeState(state, (byte)32);
              }
            break;

            case -7: // "voltar" foi pressionado
              changeState(state, (byte)0);
            break;
          }
        break;

        case 28:
          switch (keyCode) {
            case -7: // "voltar" foi pressionado
              changeState(state, (byte)98);
            break;
          }
        break;

        case 29: // ESCOLHA DO ESPACO DE EQUIPAMENTO
          switch (keyCode) {
            case -5:
            case -6:
            case 53: // "ok" foi pressionado
              // Slot order on screen is 0, 1, 2, but slot 1 fills the list with kind 2 and slot 2
              // with kind 1. subState keeps the slot so that state 33 equips into the matching
              // field.
              if (selection == 0)
                fillItemList((byte)0);
              else
              if (selection == 1)
                fillItemList((byte)2);
              else
              if (selection == 2)
                fillItemList((byte)1);
              subState = selection;
              commandMenu.setFrame(10);
              changeState(state, (byte)33);
            break;

            case 52:
              // Three slots: +2 and +4 modulo 3 step up and down with wrap-around. The old
              // description is cleared first, so an empty slot shows none.
              selection = (selection + 2) % 3;
              description = null;

              if (selection == 0) {
                if (session.player.weapon != null)
                  showDescription(Card.descriptions[session.player.weapon.type]);
              } else if (selection == 1) {
                if (session.player.armor != null)
                  showDescription(Card.descriptions[session.player.armor.type]);
              } else if (selection == 2) {
                if (session.player.accessory != null)
                  showDescription(Card.descriptions[session.player.accessory.type]);
              }
            break;

            case 54:
              selection = (selection + 4) % 3;
              description = null;

              if (selection == 0) {
                if (session.player.weapon != null)
                  showDescription(Card.descriptions[session.player.weapon.type]);
              } else if (selection == 1) {
                if (session.player.armor != null)
                  showDescription(Card.descriptions[session.player.armor.type]);
              } else if (selection == 2) {
                if (session.player.accessory != null)
                  showDescription(Card.descriptions[session.player.accessory.type]);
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
            case 53:
              // The cursor is pulled back before the card is removed. When the last entry has
              // quantity 1 it will disappear, and the cursor would otherwise point past the end of
              // the list.
              if (subState == 0 && cards.size() > 0) {
                Card card = (Card)BaseCanvas.game.menuScreen.cards.elementAt(page * 10 + index);
                if (Card.categories[card.type] >= 0 && Card.categories[card.type] <= 2) {
                  if (page * 10 + index == cards.size() - 1) {
                    if (card.quantity == 1) {
                      if (index > 0 || index == 0 && page > 0) {
                        if (index == 0)
                          page--;
                        index = (index + 9) % 10;
                      }
                    }
                  }
                  // Restored values are clamped to the maxima after both are added, so overflow of
                  // either stat is discarded.
                  session.player.hp += Card.hpRestore[card.type];
                  session.player.mp += Card.mpRestore[card.type];
                  if (session.player.hp > session.player.maxHp)
                    session.player.hp = session.player.maxHp;
                  if (session.player.mp > session.player.maxMp)
                    session.player.mp = session.player.maxMp;
                  removeCard(card);
                  if (card.quantity == 1)
                    selectFromList(cards, page * 10 + index);
                  subState = 10;
                  message = messages[31];
                } else
                if (Card.categories[card.type] >= 11 && Card.categories[card.type] <= 19) {
                  if (page * 10 + index == cards.size() - 1) {
                    if (card.quantity == 1) {
                      if (index > 0 || index == 0 && page > 0) {
                        if (index == 0)
                          page--;
                        index = (index + 9) % 10;
                      }
                    }
                  }
                  applyCard(card);
                  removeCard(card);
                  if (card.quantity == 1)
                    selectFromList(cards, page * 10 + index);
                  subState = 10;
                  message = messages[32];
                }
              }
            break;

            case 50:
              if (subState == 0) {
                // Up and down jump 5 slots, half a page. Up from slot 2 lands on slot 7 of the
                // previous page. Down is allowed only while at least 5 more entries follow.
                if (page > 0 || index >= 5) {
                  if (index < 5)
                    page--;
                  index = (index + 5) % 10;
                }
                selectFromList(cards, page * 10 + index);
              }
            break;

            case 56:
              if (subState == 0) {
                if (page * 10 + index < cards.size() - 5) {
                  if (index >= 5)
                    page++;
                  index = (index + 15) % 10;
                }
                selectFromList(cards, page * 10 + index);
              }
            break;

            case 52:
              if (subState == 0 && (index > 0 || index == 0 && page > 0)) {
                if (index == 0)
                  page--;
                index = (index + 9) % 10;
                selectFromList(cards, page * 10 + index);
              }
            break;

            case 54:
              if (subState == 0 && page * 10 + index < cards.size() - 1) {
                if (index == 9)
                  page++;
                index = (index + 11) % 10;
                selectFromList(cards, page * 10 + index);
              }
            break;

            case -7: // "voltar" foi pressionado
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

            case 50:
              if (children.size() > 0) {
                if (selection > 0)
                  selection--;
                // Selection 0 is the current item itself, and selection k is children[k - 1]. The
                // range is therefore 0..children.size(), and the bounds checks stop there without
                // wrapping.
                if (selection == 0)
                  showDescription(BaseCanvas.currentItem.texts[BaseCanvas.currentItem.steps[BaseCanvas.currentItem.step].textIndex]);
                else
                {
                  MenuItem menuItem = (MenuItem)children.elementAt(selection - 1);
                  showDescription(menuItem.texts[menuItem.steps[menuItem.step].textIndex]);
                }
              }
            break;

            case 56:
              if (children.size() > 0) {
                if (selection < children.size())
                  selection++;
                if (selection == 0)
                  showDescription(BaseCanvas.currentItem.texts[BaseCanvas.currentItem.steps[BaseCanvas.currentItem.step].textIndex]);
                else
                {
                  MenuItem menuItem = (MenuItem)children.elementAt(selection - 1);
                  showDescription(menuItem.texts[menuItem.steps[menuItem.step].textIndex]);
                }
              }
            break;
          }
        break;

        case 32:
          switch (keyCode) {
            case 50:
              if (subState == 0) {
                // Four options, wrapping both ways. The cursor frame always equals the selection.
                selection = (selection + 3) % 4;
                cursorImage.setFrame(selection);
              }
            break;

            case 56:
              if (subState == 0) {
                selection = (selection + 5) % 4;
                cursorImage.setFrame(selection);
              }
            break;

            case -5: // "ok" foi pressionado
            case 53:
              if (subState == 0) {
                // The chosen option is recorded before branching. Option 0 continues only when a
                // save exists; otherwise a message is shown and the state is left unchanged.
                chosenOption = (byte)selection;
                if (selection == 0) {
                  if (SaveGame.exists())
                    changeState(state, (byte)38);
                  else {
                    message = messages[39];
                    subState = 10;
                  }
                } else if (selection == 1)
                  changeState(state, (byte)35);
                else if (selection == 2)
                  changeState(state, (byte)36);
                else if (selection == 3)
                  changeState(state, (byte)34);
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
            case 53:
              if (itemList.size() > 0) {
                if (subState == 0) {
                  // The old equipment goes back to the inventory only when it is present and its
                  // id is 0 or more. It is unapplied before being added back, so its effect is not
                  // counted twice.
                  if (session.player.weapon != null && session.player.weaponId >= 0) {
                    Card card = null;
                    unapplyCard(card = session.player.weapon);
                    addCard(card = session.player.weapon);
                    addVisibleCard(card);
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

                Card card2 = null;
                applyCard(card2 = (Card)itemList.elementAt(page * 3 + index));

                // The selected card is applied, stored in the slot chosen in state 29 together
                // with its type as the id, and then removed from the list.
                if (subState == 0) {
                  session.player.weapon = card2;
                  session.player.weaponId = card2.type;
                } else if (subState == 1) {
                  session.player.armor = card2;
                  session.player.armorId = card2.type;
                } else if (subState == 2) {
                  session.player.accessory = card2;
                  session.player.accessoryId = card2.type;
                }

                removeCard(card2);
                // If removal left the cursor past the end of a non-empty list, it moves to the
                // last remaining entry.
                if (itemList.size() > 0 && index >= itemList.size()) {
                  if (index == 0)
                    page--;

                  index = itemList.size() - 1;
                }
                selectFromList(itemList, page * 10 + index);
              }
            break;

            case 52:
              if (index > 0 || index == 0 && page > 0) {
                if (index == 0)
                  page--;
                index = (index + 9) % 10;
              }
              selectFromList(itemList, page * 10 + index);
            break;

            case 54:
              if (page * 10 + index < itemList.size() - 1) {
                if (index == 9)
                  page++;
                index = (index + 11) % 10;
              }
              selectFromList(itemList, page * 10 + index);
            break;

            case -7: // "voltar" foi pressionado
              commandMenu.setFrame(1);
              changeState(state, (byte)29);
            break;
          }
        break;

        case 34:
          switch (keyCode) {
            case -6: // "ok" foi pressionado
              changeState(state, (byte)102);
            break;

            case -7: // "voltar" foi pressionado
              cursorImage.setFrame(3);
              changeState(state, (byte)32);
            break;
          }
        break;

        case 35:
          handleSaveScreen();
        break;

        case 36:
          handleEraseScreen();
        break;

        case 37:
          switch (keyCode) {
            case -6: // "ok" foi pressionado
              // Stats are refilled before saving, so the save records full hp and mp.
              session.player.hp = session.player.maxHp;
              session.player.mp = session.player.maxMp;
              SaveGame.save();
              message = messages[38];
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
              changeState(state, (byte)103);
            break;

            case -7: // "voltar" foi pressionado
              cursorImage.setFrame(0);
              changeState(state, (byte)32);
            break;
          }
        break;

        case 40: // ROLAGEM DO MAPA
          switch (keyCode) {
            case -7: // "voltar" foi pressionado
            case 48:
              changeState(state, (byte)0);
            break;

            case 56:
              // The map scrolls 15 pixels per press and is clamped to 0..mapWidth - 240
              // horizontally and 0..mapHeight - 320 vertically. With mapHeight 400 the limit is
              // 80, so 75 + 15 becomes 80. The layer is drawn at the negated offset, and a map no
              // larger than the viewport never scrolls.
              if (scrollY < mapHeight - 320) {
                scrollY = scrollY + 15;
                if (scrollY > mapHeight - 320)
                  scrollY = mapHeight - 320;
              }
              mapLayer.setPosition(-scrollX, -scrollY);
            break;

            case 52:
              if (scrollX > 0) {
                scrollX = scrollX - 15;
                if (scrollX < 0)
                  scrollX = 0;
              }
              mapLayer.setPosition(-scrollX, -scrollY);
            break;

            case 54:
              if (scrollX < mapWidth - 240) {
                scrollX = scrollX + 15;
                if (scrollX > mapWidth - 240)
                  scrollX = mapWidth - 240;
              }
              mapLayer.setPosition(-scrollX, -scrollY);
            break;

            case 50:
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

            case 52:
            {
              int option;
              // commandMenu frames 0 to 3 act as the highlighted option. Left wraps 0 to 3 and
              // right wraps 3 to 0. Frame 0 shows nothing, frame 1 shows the weapon description if
              // there is a weapon, and frame 2 reselects the list entry.
              if ((option = commandMenu.getFrame()) > 0) {
                option--;
                commandMenu.setFrame(option);
              } else {
                option = 3;
                commandMenu.setFrame(option);
              }
              if (option == 0)
                break;
              if (option == 1) {
                if (session.player.weapon != null) {
                  showDescription(Card.descriptions[session.player.weapon.type]);
                  break;
                }
              } else
              if (option == 2) {
                selectFromList(cards, page * 5 + index);
                break;
              }
              // The description for option 3 is shown only when the current item's step kind is
              // 11.
              if (option == 3 && BaseCanvas.currentItem.steps[BaseCanvas.currentItem.step].kind == 11)
                showDescription(BaseCanvas.currentItem.texts[BaseCanvas.currentItem.steps[BaseCanvas.currentItem.step].textIndex]);
            }
            break;

            case 54:
            {
              int option;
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
                if (session.player.weapon != null) {
                  showDescription(Card.descriptions[session.player.weapon.type]);
                  break;
                }
              } else
              if (option == 2) {
                selectFromList(cards, page * 5 + index);
                break;
              }
              if (option == 3 && BaseCanvas.currentItem.steps[BaseCanvas.currentItem.step].kind == 11)
                showDescription(BaseCanvas.currentItem.texts[BaseCanvas.currentItem.steps[BaseCanvas.currentItem.step].textIndex]);
            }
            break;

            case 53:
            {
              int option;
              // Confirming on frame 0 does nothing. Frames 1 to 3 reset the menu animation and
              // open equipment, items or state 31 respectively.
              if ((option = commandMenu.getFrame()) == 0);
              else if (option == 1) {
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
}
