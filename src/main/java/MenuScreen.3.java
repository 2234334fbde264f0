import java.util.Vector;

	/**
	 * Class that controls the menu sections of the app.
	 */
	public final class MenuScreen extends BaseCanvas {
		
		public byte fillMode = 0;
		public GameContext session;

		private MenuSprite overlay;
		public MenuSprite cursorImage;
		public MenuSprite commandMenu;
		private MenuSprite mapLayer;
		private MenuSprite cursorSprite;
		
		public Vector messages = new Vector();
		
		public Vector itemList = new Vector();
		public Vector cards = new Vector();
		
		private MenuItem cursor;
		
		public Vector children = new Vector();
		
		public Vector otherMissions = new Vector();
		
		/** Scrolls the text up or down, or leaves the screen. */
		public final void moveCursor() {
			switch (keyCode) {
				case -7: // '\ufff9'
					cursorImage.setFrame(2);
					changeState(currentState, (byte) 32);
					break;
				case 53: // '5'
				case -5: // '\ufffb'
					// The offset stops at the line count minus 9, so the last nine lines stay on
					// screen; 20 lines allow offsets 0 to 11, and 9 or fewer lines never scroll.
					if (scrollOffset < textLines[0].length - 9) scrollOffset++;
					break;
				case -2: // '\ufffe'
				case 56: // '8'
					if (scrollOffset < textLines[0].length - 9) scrollOffset++;
					break;
				case -1: // '\uffff'
				case 50: // '2'
					if (scrollOffset > 0) scrollOffset--;
					break;
			}
		}
		
		/** Toggles the sound setting, or leaves the screen. */
		public final void toggleMenu() {
			switch (keyCode) {
				case -7: // '\ufff9'
					cursorImage.setFrame(1);
					changeState(currentState, (byte) 32);
					break;
				case -6: // '\ufffa'
					if (controller.soundEnabled) {
						controller.soundEnabled = false;
						controller.audio.stop();
						commandMenu.setFrame(6);
					} else {
						controller.soundEnabled = true;
						if (controller.soundEnabled) controller.playTrack(-1);
						controller.startSound();
						commandMenu.setFrame(7);
					}
					break;
				case -5: // '\ufffb'
				case 53: // '5'
					if (controller.soundEnabled) {
						controller.soundEnabled = false;
						controller.audio.stop();
						commandMenu.setFrame(6);
					} else {
						controller.soundEnabled = true;
						if (controller.soundEnabled) controller.playTrack(-1);
						controller.startSound();
						commandMenu.setFrame(7);
					}
			}
		}
		
		/** Completely reset the menu and the game state. */
		public final void resetAll() {
			frameCount = 0;
			partner.points = 0;
			resetLevel();
			controller.world.reset();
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
			for (int i = 0; i < openedChests.length; i++)
				openedChests[i] = 0;
			// Nulling these sprites makes handleAction reload them on next use; commandMenu is
			// kept.
			overlay = null;
			mapLayer = null;
			cursorImage = null;
			cursorSprite = null;
		}
		
		/**
		 * Filter the cards on the screen.
		 * 
		 * @param type which cards to filter for
		 */
		private void filterCards(byte type) {
			// The list is rebuilt from scratch. Types 2 to 4 pick a different card type for
			// heroType 0 than for any other hero, type 5 keeps every card but type 35, and a type
			// outside 0 to 5 leaves the list empty.
			itemList.removeAllElements();
			for (int i = 0; i < cards.size(); i++) {
				Card thisCard = (Card) cards.elementAt(i);
				switch (type) {
					case 0:
						if (Card.types[thisCard.id] >= 20 && Card.types[thisCard.id] <= 27) 
							itemList.addElement(thisCard);
						break;
					case 1:
						if (Card.types[thisCard.id] == 28) 
							itemList.addElement(thisCard);
						break;
					case 2:
						if (session.player.heroType == 0) {
							if (Card.types[thisCard.id] == 31) {
								itemList.addElement(thisCard);
							}
						} else {
							if (Card.types[thisCard.id] == 32) {
								itemList.addElement(thisCard);
							}
						}
						break;
					case 3:
						if (session.player.heroType == 0) {
							if (Card.types[thisCard.id] == 29) {
								itemList.addElement(thisCard);
							}
						} else {
							if (Card.types[thisCard.id] == 30) {
								itemList.addElement(thisCard);
							}
						}
						break;
					case 4:
						if (session.player.heroType == 0) {
							if (Card.types[thisCard.id] == 33) {
								itemList.addElement(thisCard);
							}
						} else {
							if (Card.types[thisCard.id] == 34) {
								itemList.addElement(thisCard);
							}
						}
						break;
					case 5:
						if (Card.types[thisCard.id] != 35) {
							itemList.addElement(thisCard);
						}
						break;
				}
			}
		}
		
		/**
		 * Adds the passed card to the player's inventory.
		 * @param thisCard the card to add 
		 */
		public final void addCard(Card thisCard) {
			// Cards are merged by id: a match gets another copy and the passed object is dropped,
			// so only the first card of an id is stored.
			if (cards.size() > 0) {
				for (int i = 0; i < cards.size(); i++) {
					Card thisCard2 = (Card) cards.elementAt(i);
					if (thisCard2.id == thisCard.id) {
						thisCard2.addCopy();
						return;
					}
				}
			}
			cards.addElement(thisCard);
		}
		
		/**
		 * Adds the passed card to the filtered card list.
		 * @param c the card to add 
		 */
		private void addVisibleCard(Card c) {
			// A card whose id is already listed is ignored; no copy count is kept here.
			if (itemList.size() > 0) {
				for (int i = 0; i < itemList.size(); i++) {
					Card thisCard = (Card) itemList.elementAt(i);
					if (thisCard.id == c.id) {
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
			// Growth is applied once per level gained: going from level 3 to 5 with hpGrowth 12
			// adds 24 to maxHp. A lower level gives a negative difference and lowers the stats.
			byte thisLevel = (byte) (level - session.player.level);
			session.player.experience = 0;
			session.player.nextLevelExp = Terrain.experienceFor(level);
			session.player.level = level;
			session.player.maxHp += session.player.hpGrowth * thisLevel;
			// HP and MP are refilled only after their maximums are raised, so they end at the new
			// maximum.
			session.player.hp = session.player.maxHp;
			session.player.maxMp += session.player.mpGrowth * thisLevel;
			session.player.mp = session.player.maxMp;
			session.player.attack += session.player.attackGrowth * thisLevel;
			session.player.defense += session.player.defenseGrowth * thisLevel;
			session.player.intelligence += session.player.intelligenceGrowth * thisLevel;
			session.player.spirit += session.player.spiritGrowth * thisLevel;
			session.player.agility += session.player.agilityGrowth * thisLevel;
			session.player.luck += session.player.luckGrowth * thisLevel;
			session.player.dexterity += session.player.dexterityGrowth * thisLevel;
		}
		
		/**
		 * Adds a message on the screen, keeping at most five.
		 * @param lblNum the message type
		 * @param value the amount to display
		 */
		public final void addEvent(int lblNum, int value) {
			int[] message = new int[2];
			message[0] = lblNum;
			message[1] = value;
			// At most five messages are kept; a sixth evicts the oldest at index 0.
			if (messages.size() < 5) {
				messages.addElement(message);
			} else {
				messages.removeElementAt(0);
				messages.addElement(message);
			}
		}
		
		/** Handle actions in the menu. */
		private void handleAction() {
			// Keys are handled only while fillMode is 0; any other value ignores all input.
			if (fillMode == 0) {
				switch (keyCode) {
					case -7: // '\ufff9'
						menuIndex = 0;
						scrollOffset = 0;
						// Sprites are loaded on first use and positioned once, which lets resetAll
						// null them safely.
						if (cursorImage == null) {
							cursorImage = loadSprite("/menu", 1);
							cursorImage.setPosition(120, 160);
						}
						if (commandMenu == null) {
							commandMenu = loadSprite("/menu", 0);
							commandMenu.setPosition(120, 160);
						}
						cursorImage.setFrame(0);
						changeState(currentState, (byte) 32);
						break;
					case -6: // '\ufffa'
						commandIndex = 0;
						if (commandMenu == null) {
							commandMenu = loadSprite("/menu", 0);
							commandMenu.setPosition(120, 160);
						}
						commandMenu.setFrame(0);
						changeState(currentState, (byte) 98);
						break;
					case -5: // '\ufffb'
					case 53: // '5'
						// Interaction priority: with an NPC near, the partner is tried first, then
						// otherMissions, then children, and the first one canInteract accepts
						// wins; only then does the NPC speak. Without an NPC, a sign, then a
						// closed room, is tried, and otherwise state 9 opens.
						if (session.npc != null) {
							if (canInteract(partner)) {
								cursor = partner;
								changeState(currentState, (byte) 1);
								return;
							}
							if (otherMissions.size() > 0) {
								for (int i = 0; i < otherMissions.size(); i++) {
									MenuItem tempItem = (MenuItem) otherMissions.elementAt(i);
									if (canInteract(tempItem)) {
										cursor = tempItem;
										changeState(currentState, (byte) 1);
										return;
									}
								}
							}
							if (children.size() > 0) {
								for (int i = 0; i < children.size(); i++) {
									MenuItem tempItem = (MenuItem) children.elementAt(i);
									if (canInteract(tempItem)) {
										cursor = tempItem;
										changeState(currentState, (byte) 1);
										return;
									}
								}
							}
							// One line for the name plus lastLine - firstLine + 1 dialogue lines;
							// firstLine 10 and lastLine 12 give 4 lines.
							allocateLines(session.npc.lastLine - session.npc.firstLine + 2);
							// The first line holds the name, the rest the dialogue
							for (int i = 0; i < textLines.length; i++) {
								if (i == 0) setLine(NpcData.names[session.npc.type], i, 240);
								else {
									// ind is the NPC's first line relative to its type's lineBase,
									// so text line i reads lines[ind + i - 1].
									int ind = session.npc.firstLine - NpcData.lineBase[session.npc.type];
									setLine(session.npc.lines[ind + i - 1], i, 240);
								}
							}
							// Only a mood of 0 becomes -2; other moods are kept. The NPC also
							// stops moving while the dialogue shows.
							if (session.npc.mood == 0) {
								session.npc.mood = -2;
							}
							session.npc.moving = false;
							if (session.npc.type == 14)
								changeState(currentState, (byte) 37);
							else
								changeState(currentState, (byte) 21);
						} else if (session.sign != null) {
							if (commandMenu == null) {
								commandMenu = loadSprite("/menu", 0);
								commandMenu.setPosition(120, 160);
							}
							session.sign.state = -2;
							// A sign with a negative firstLine has no text and goes straight to
							// state 24.
							if (SignData.firstLine[session.sign.type] >= 0) {
								allocateLines(SignData.lastLine[session.sign.type] - SignData.firstLine[session.sign.type] + 2);
								for (int i = 0; i < textLines.length; i++) {
									if (i == 0) setLine(SignData.names[session.sign.type], i,
											240);
									else {
										int ind = SignData.firstLine[session.sign.type] - SignData.lineBase[session.sign.type];
										setLine(session.sign.lines[ind + i - 1],
												i, 240);
									}
								}
								changeState(currentState, (byte) 22);
							} else
								changeState(currentState, (byte) 24);
						} else if (session.room != null && !session.room.opened && session.player.actionState == 0) {
							Room thisRoom = session.room;
							thisRoom.opened = true;
							thisRoom.sprite.setFrame(thisRoom.frame + 1);
							thisRoom.sprite.setRepeat(-1);
							openedChests[thisRoom.index] = 1;
							MenuScreen menu = this;
							Room room = thisRoom;
							allocateLines(1);
							// j counts the item slots holding a non-negative id; k then reads
							// slots first to fourth in order, so only the first j slots are ever
							// read.
							int j = 0;
							if (Room.firstItem[room.index] >= 0) j++;
							if (Room.secondItem[room.index] >= 0) j++;
							if (Room.thirdItem[room.index] >= 0) j++;
							if (Room.fourthItem[room.index] >= 0) j++;
							menu.textLines[0] = new int[j][];
							// An item id of 9999 stands for gold
							for (int k = 0; k < j; k++)
								if (k == 0) {
									// An item id of 9999 pays count * 100 gold, so a count of 3
									// adds and announces 300 gold; any other id adds count cards,
									// which addCard merges into one entry.
									if (Room.firstItem[room.index] != 9999) {
										menu.addEvent(2,
												Room.firstItem[room.index]);
										for (int l = 0; l < Room.firstCount[room.index]; l++)
											menu
													.addCard(new Card(
															Room.firstItem[room.index]));

									} else {
										menu.announceGold(
												Room.firstCount[room.index] * 100);
										menu.session.player.gold += Room.firstCount[room.index] * 100;
										menu
												.addEvent(1,
														Room.firstCount[room.index] * 100);
									}
								} else if (k == 1) {
									if (Room.secondItem[room.index] != 9999) {
										menu.addEvent(2,
												Room.secondItem[room.index]);
										for (int i1 = 0; i1 < Room.secondCount[room.index]; i1++)
											menu
													.addCard(new Card(
															Room.secondItem[room.index]));

									} else {
										menu.announceGold(
												Room.secondCount[room.index] * 100);
										menu.session.player.gold += Room.secondCount[room.index] * 100;
										menu
												.addEvent(1,
														Room.secondCount[room.index] * 100);
									}
								} else if (k == 2) {
									if (Room.thirdItem[room.index] != 9999) {
										menu.addEvent(2,
												Room.thirdItem[room.index]);
										for (int j1 = 0; j1 < Room.thirdCount[room.index]; j1++)
											menu
													.addCard(new Card(
															Room.thirdItem[room.index]));

									} else {
										menu.announceGold(
												Room.thirdCount[room.index] * 100);
										menu.session.player.gold += Room.thirdCount[room.index] * 100;
										menu
												.addEvent(1,
														Room.thirdCount[room.index] * 100);
									}
								} else if (k == 3)
									if (Room.fourthItem[room.index] != 9999) {
										menu.addEvent(2,
												Room.fourthItem[room.index]);
										for (int k1 = 0; k1 < Room.fourthCount[room.index]; k1++)
											menu
													.addCard(new Card(
															Room.fourthItem[room.index]));

									} else {
										menu.announceGold(
												Room.fourthCount[room.index] * 100);
										menu.session.player.gold += Room.fourthCount[room.index] * 100;
										menu
												.addEvent(1,
														Room.fourthCount[room.index] * 100);
									}
						} else goTo((byte) 9);
						break;
					case 51: // '3'
						// On success the screen opens and the method returns; otherwise event 3 is
						// queued and noticeFlag is set.
						if (session.player.canUse((byte) 10)) {
							goTo((byte) 10);
							return;
						} else {
							addEvent(3, 0);
							noticeFlag = 1;
							break;
						}
					case 55: // '7'
						if (session.player.canUse((byte) 11)) {
							goTo((byte) 11);
							return;
						} else {
							addEvent(3, 0);
							noticeFlag = 1;
							break;
						}
					case 57: // '9'
						// With fewer than 200 partner points this key does nothing, not even the
						// notice.
						if (partner.points < 200)
							break;
						if (session.player.canUse((byte) 12)) {
							goTo((byte) 12);
							return;
						} else {
							addEvent(3, 0);
							noticeFlag = 1;
							break;
						}
					case 49: // '1'
						return;
					case -4: // '\ufffc'
					case 54: // '6'
						goTo((byte) 15);
						break;
					case -3: // '\ufffd'
					case 52: // '4'
						goTo((byte) 1);
						break;
					case -1: // '\uffff'
					case 50: // '2'
						goTo((byte) 25);
						break;
					case -2: // '\ufffe'
					case 56: // '8'
						goTo((byte) 26);
						break;
					case 42: // '*'
						// Only the first card of type 0 in the list is used, one per key press.
						// cNum is the HP actually gained after capping: at 90 of 100 HP, a card
						// restoring 30 shows 10.
						if (session.player.hp >= session.player.maxHp || cards.size() <= 0) break;
						int cNum = 0;
						for (int i = 0; i < cards.size(); i++) {
							Card thisCard = (Card) controller.menuScreen.cards.elementAt(i);
							if (Card.types[thisCard.id] == 0) {
								cNum = Card.hpRestore[thisCard.id];
								session.player.hp += Card.hpRestore[thisCard.id];
								if (session.player.hp > session.player.maxHp) {
									cNum -= session.player.hp - session.player.maxHp;
									session.player.hp = session.player.maxHp;
								}
								session.player.showRecovery(cNum, (byte) 0);
								removeCard(thisCard);
								return;
							}
						}
						break;
					case 35: // '#'
						// Same as the HP case, for the first card of type 1 and MP.
						if (session.player.mp >= session.player.maxMp || cards.size() <= 0) break;
						cNum = 0;
						for (int i = 0; i < cards.size(); i++) {
							Card thisCard = (Card) controller.menuScreen.cards.elementAt(i);
							if (Card.types[thisCard.id] == 1) {
								cNum = Card.mpRestore[thisCard.id];
								session.player.mp += Card.mpRestore[thisCard.id];
								if (session.player.mp > session.player.maxMp) {
									cNum -= session.player.mp - session.player.maxMp;
									session.player.mp = session.player.maxMp;
								}
								session.player.showRecovery(cNum, (byte) 1);
								removeCard(thisCard);
								return;
							}
						}
						break;
					case 48: // '0'
						if (mapLayer == null) {
							mapLayer = loadSprite("/menu", 3);
							mapLayer.setPosition(0, 0);
						}
						changeState(currentState, (byte) 40);
						break;
				}
			}
		}
		
		/**
		 * Send the player to the specified state.
		 * @param state the state to send to
		 */
		private void goTo(byte state) {
			session.openScreen(state, session.player);
		}
		
		/** Reset the pending action variables. */
		public final void resetPending() {
			// pendingAction -99 means nothing is pending; selectedTarget is cleared only when
			// something was pending in state 0.
			if (pendingAction != -99) {
				switch (currentState) {
					case 0: // '\0'
						session.player.selectedTarget = -1;
						break;
				}
			}
			pendingAction = -99;
		}
		
	}
