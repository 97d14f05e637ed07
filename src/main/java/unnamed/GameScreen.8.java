package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

// Screen state handling: routes menu selections and soft-key commands
// to the next scene.
public final class GameScreen extends GameCanvas implements Runnable {

	private volatile boolean running;
	private Object lock;

	public static int activeIndex;

	static {
		activeIndex = -1;
	}

	protected char[] inputChars;
	private int bufferedCount;
	private boolean paused;
	private boolean compact;
	private boolean lowMemory;
	private char[][] lines;
	private int phase;
	private boolean lobbyOpened;
	private int cameraTilt;
	private boolean staleWarned;
	private Vector entities;
	private boolean hasBonus;
	private int chosenIndex;
	private boolean initialized;
	private int cachedCount;
	private int gridWidth;
	private int viewTop;
	private BitmapFont[] menus;
	private short[] stateTable;
	private int textWidth;
	private int[] valueTable;
	private int pendingScene;
	private int animIndex;
	private boolean comboActive;
	private Object cmdAccept;
	private Object cmdCancel;
	private Object cmdAlt;
	private Object alternateLeftKey;
	private Object alternateRightKey;
	private Object cmdClear;
	private Object cmdHelp;
	private char[] boardChars;
	private int choice;
	public Object topText;
	public char[] defaultText;
	public char[] hintText;
	public boolean autoPlay;
	public BitmapFont currentItem;
	public int command;
	int focusIndex;
	boolean menuShown;
	int iconSize;
	int stepCount;
	boolean hasSession;
	boolean blinkOn;
	int argCount;
	int firstLimit;
	boolean useAltThresholds;
	int[] altThresholds;
	int[][] flags2;
	int activeSlot;
	String gameType;
	boolean hasSideBar;
	CommunityInfo dialogs;
	int currentSlot;
	int limitB;
	int lastScore;
	int[] defaultSlot;

	/**
	 * Acts on a confirmed menu selection. Uses the scene table of the current item, then branches
	 * on the top operand mode (3, 4, 9 or 10) and the current scene.
	 */
	private void updateState2() {
		// Scene table of the current item: -1 means the selection is handled here, -4 means nothing to do
		int nextScene = ((int[])this.currentItem.labels[3])[this.currentItem.getIndex()];
		if(nextScene == -1) {
			BitmapFont item = this.currentItem;
			int scene = this.command;
			int mode = this.peekOperand();
			// Mode 3 handles the menu scenes, mode 4 the overlay scenes 69 to 72, mode 9 only pops
			// the operand, and mode 10 handles the in-game scenes 35 to 44 and 75 to 79.
			if(mode == 3) {
				int code = item.getCode();
				switch(scene) {
					case 0:
						this.setLocale(code);
						this.saveFlags(-1);
						this.replaceTopOperand(8);
						return;
					case 1:
						this.handleAction(item, scene, this.alternateLeftKey);
						return;
					case 4:
						if(this.hasAltText()) {
							this.replaceTopOperand(6);
							return;
						}

						this.loadScene(6);
						return;
					case 5:
						this.setCoords(0, 0);
						this.loadScene(4);
						return;
					case 6:
						// Set before the code is checked, so any code other than 1 leaves blinkOn
						// true. Code 1 turns it off again below.
						this.blinkOn = true;
						if(code == 0) {
							this.activeSlot = this.argCount;
							this.currentSlot = this.firstLimit;
							this.loadScene(27);
							return;
						}

						if(code == 2) {
							this.resetState2();
							if(this.hasMainText() && !this.hasSideBar) {
								this.boardChars = this.getDisplayText(false);
								this.loadScene(24);
								return;
							}

							this.autoPlay = true;
							this.loadScene(22);
							return;
						}

						if(code == 1) {
							this.blinkOn = false;
							this.loadScene(24);
							return;
						}
						return;
					case 7:
						if(code == 0) {
							this.loadScene(20);
						}
						return;
					case 11:
						this.loadScene(14);
						return;
					case 12:
					case 14:
					case 16:
					case 17:
					case 18:
					case 25:
					case 28:
					case 29:
						// Only when the screen cannot advance yet: step the turn once, and clear
						// topText if that step made it advanceable. An already advanceable screen
						// does nothing.
						if(!this.canAdvance()) {
							this.advanceTurn();
							if(this.canAdvance()) {
								this.topText = null;
								return;
							}
						}
						return;
					case 13:
						if(this.canAdvance()) {
							this.loadScene(6);
							return;
						}

						this.advanceTurn();
						return;
					case 20:
						this.setLocale(code);
						this.replaceTopOperand(7);
						this.saveFlags(-1);
						return;
					case 23:
						if(this.hasMainText()) {
							if(this.getDisplayText(false) != null && this.getDisplayText(false).length != 0) {
								this.loadScene(51);
								return;
							}

							this.moveCamera(51, 56);
							this.dialogs.fetchProfile(this);
							return;
						}

						this.loadScene(5);
						return;
					case 24:
						if(!this.blinkOn) {
							int limit = this.limitB;
							// Clamps the slot to at most 15. For example, limitB 20 gives
							// currentSlot 15. The value later indexes flags2 rows.
							if(limit >= 16) {
								limit = 15;
							}

							this.currentSlot = limit;
						} else {
							this.currentSlot = 0;
						}

						this.loadScene(26);
						return;
					case 26:
					case 27:
						// && binds tighter than ||. The test is (blinkOn and currentSlot <=
						// firstLimit) or (not blinkOn and currentSlot <= limitB). Out-of-range
						// slots are ignored.
						if(this.blinkOn && this.currentSlot <= this.firstLimit || !this.blinkOn && this.currentSlot <= this.limitB) {
							this.useAltThresholds = false;
							this.choice = 0;
							if(this.blinkOn) {
								boolean unlocked = false;
								// The slot counts as unlocked when there is main text without a
								// side bar, or when column 3 of its flags2 row is non-zero.
								if(this.hasMainText() && !this.hasSideBar) {
									unlocked = true;
								} else if(this.flags2[this.currentSlot][3] != 0) {
									unlocked = true;
								}

								if(unlocked) {
									// Scene 26 continues to 30 and scene 27 to 31. The later pairs
									// 81/82 and 83/84 keep the same order.
									if(scene != 26) {
										this.loadScene(31);
										return;
									}

									this.loadScene(30);
									return;
								}

								this.replaceTopOperand(6);
								return;
							}

							this.replaceTopOperand(6);
							return;
						}
						return;
					case 30:
					case 31:
						// Code 9 drops the alternate thresholds and code 10 adopts them. Codes 11
						// and 12 apply only with main text and no side bar. Any other code is
						// ignored.
						if(code == 9) {
							this.useAltThresholds = false;
							this.replaceTopOperand(6);
							return;
						}

						if(code != 10) {
							if(this.hasMainText() && !this.hasSideBar && (code == 11 || code == 12)) {
								this.choice = code;
								// gameType must be non-null here. Game types other than SPR and
								// NXT first show confirm scene 83 or 84. Those two act at once.
								if(!this.gameType.equals("SPR") && !this.gameType.equals("NXT")) {
									this.loadScene(scene != 31 ? 83 : 84);
									return;
								}

								if(this.choice != 12) {
									// Code 11 requests one score entry for this slot's "rally"
									// key. Code 12 shows the hint instead.
									this.moveCamera(scene != 31 ? 81 : 82, 85);
									this.dialogs.fetchScores("rally" + Integer.toString(this.currentSlot), 0, 1, this);
									return;
								}

								this.moveCamera(scene == 31 ? 82 : 81, 85);
								this.showHint();
								return;
							}
							return;
						}

						this.useAltThresholds = true;
						// Shares the flags2 row array itself rather than a copy, so later writes
						// to either are visible through both.
						this.altThresholds = this.flags2[this.currentSlot];
						this.replaceTopOperand(6);
						return;
					default:
						if(this.hasMainText()) {
							switch(scene) {
								case 51:
									if(code == 0) {
										this.hasSideBar = false;
										this.loadScene(5);
										return;
									}

									if(code == 1) {
										this.hasSideBar = true;
										this.loadScene(5);
										return;
									}
									return;
								case 52:
									if(code == 0) {
										this.autoPlay = true;
										this.loadScene(53);
										return;
									}

									this.loadScene(5);
									this.hasSideBar = true;
									return;
								case 53:
									if(this.defaultText.length > 0) {
										// CNG, SPR and NXT also need the second field, so they go
										// to scene 54. Other types log in with only the first
										// text. Nothing happens while defaultText is empty.
										if(!this.gameType.equals("CNG") && !this.gameType.equals("SPR") && !this.gameType.equals("NXT")) {
											this.moveCamera(53, 53);
											this.dialogs.login(new String(this.defaultText), null, this);
											return;
										}

										this.loadScene(54);
										return;
									}
									return;
								case 54:
									if(this.hintText.length > 0) {
										this.moveCamera(54, 54);
										this.dialogs.login(new String(this.defaultText), new String(this.hintText), this);
										return;
									}
									return;
								case 55:
								case 56:
									this.loadScene(5);
									return;
								case 57:
									if(this.canAdvance()) {
										this.loadScene(5);
										return;
									}

									this.advanceTurn();
									return;
								case 58:
									this.chosenIndex = code;
									this.moveCamera(58, 58);
									// The rating is 10 minus the item code. For example, code 2
									// sends a rating of 8.
									this.dialogs.submitRating(10 - code, null, this);
									return;
								case 59:
								case 60:
								case 61:
								case 66:
								case 67:
								case 68:
									this.loadScene(65);
									return;
								case 62:
									if(this.canAdvance()) {
										// lobbyOpened is set when scores were fetched after a
										// finished game (scene 41), so leaving returns to scene 6.
										// Otherwise it returns to menu 65.
										if(!this.lobbyOpened) {
											this.loadScene(65);
											return;
										}

										this.loadScene(6);
										return;
									}

									this.advanceTurn();
									return;
								case 63:
									this.currentSlot = item.getIndex();
									this.moveCamera(64, 63);
									this.dialogs.fetchScores("rally" + Integer.toString(item.getIndex()), 0, 10, this);
									return;
								case 64:
									if(this.canAdvance()) {
										this.loadScene(63);
										return;
									}

									this.advanceTurn();
									return;
								case 65:
									if(code == 2) {
										this.loadScene(58);
										return;
									}

									if(code == 0) {
										// Cleared so that scene 62 returns to this menu
										// afterwards.
										this.lobbyOpened = false;
										this.moveCamera(62, 65);
										this.dialogs.fetchScores("", 0, 10, this);
										return;
									}

									if(code == 1) {
										this.loadScene(63);
										return;
									}

									// Code 4 opens the community only for SPR, CNG and NXT. Code 3
									// opens the lobby address only for SPR and NXT. Any other
									// combination does nothing.
									if(!this.gameType.equals("SPR") && !this.gameType.equals("CNG") && !this.gameType.equals("NXT") || code != 4) {
										if(!this.gameType.equals("SPR") && !this.gameType.equals("NXT") || code != 3) {
											return;
										}

										// The address is the lobby URI property directly followed
										// by the main property, with no separator added.
										StringBuffer buffer = new StringBuffer();
										buffer.append(((MIDlet)AppHolder.midlet).getAppProperty("PCS-Game-Lobby-URI"));
										buffer.append(((MIDlet)AppHolder.midlet).getAppProperty("PCS-Game-Main"));
										this.openUrl(buffer.toString());
										return;
									}

									this.moveCamera(4, 65);
									this.dialogs.openCommunity(this);
									return;
								case 75:
								case 78:
									if(this.canAdvance()) {
										this.replaceTopOperand(3);
										return;
									}

									this.advanceTurn();
									return;
								default:
									return;
							}
						}
						return;
				}
			}

			// Mode 9 only closes the top operand, whatever the scene.
			if(mode != 4) {
				if(mode == 9) {
					this.popOperand();
					return;
				}

				if(mode == 10) {
					switch(scene) {
						case 35:
							this.loadScene(36);
							return;
						case 36:
							if(this.canAdvance()) {
								if(!this.hasBonus) {
									if(this.comboActive) {
										this.loadScene(38);
										return;
									}

									this.loadScene(37);
									return;
								}

								this.loadScene(39);
								return;
							}

							this.advanceTurn();
							return;
						case 37:
						case 38:
							this.loadScene(39);
							return;
						case 39:
							if(this.canAdvance()) {
								this.loadScene(40);
								return;
							}

							this.advanceTurn();
							return;
						case 40:
							if(this.canAdvance()) {
								this.iconSize = 0;
								if(!this.hasBonus) {
									this.replaceTopOperand(3);
									this.currentSlot = this.firstLimit;
									this.loadScene(27);
									return;
								}

								this.loadScene(41);
								return;
							}

							this.advanceTurn();
							return;
						case 41:
							this.hasBonus = false;
							if(this.hasMainText()) {
								this.replaceTopOperand(3);
								// Set before the score request so that scene 62 later leads back
								// to scene 6.
								this.lobbyOpened = true;
								this.moveCamera(62, 6);
								this.dialogs.fetchScores("", 0, 10, this);
								return;
							}

							this.replaceTopOperand(3);
							this.loadScene(13);
							return;
						case 42:
							if(!this.canAdvance()) {
								this.advanceTurn();
								return;
							}

							this.loadScene(44);
							return;
						case 43:
							if(!this.hasMainText()) {
								// -1 means the score did not enter the table, so the screen goes
								// straight back to scene 24. Otherwise scene 48 asks for a name.
								if(this.insertEntry(this.currentSlot, this.boardChars, this.lastScore, false) != -1) {
									this.loadScene(48);
									return;
								}

								this.replaceTopOperand(3);
								this.loadScene(24);
								return;
							}

							this.replaceTopOperand(3);
							this.loadScene(24);
							return;
						case 44:
							if(this.canAdvance()) {
								if(!this.hasMainText()) {
									if(this.insertEntry(this.currentSlot, this.boardChars, this.lastScore, false) == -1) {
										this.replaceTopOperand(3);
										this.loadScene(24);
										return;
									}

									this.loadScene(48);
									return;
								}

								this.replaceTopOperand(3);
								this.loadScene(24);
								return;
							}

							this.advanceTurn();
							return;
						default:
							if(this.hasMainText()) {
								switch(scene) {
									case 75:
									case 78:
										if(this.canAdvance()) {
											this.loadScene(36);
											return;
										}

										this.advanceTurn();
										return;
									case 77:
									case 79:
										if(this.canAdvance()) {
											if(this.blinkOn) {
												if(!this.gameType.equals("SPR") && !this.gameType.equals("NXT")) {
													this.loadScene(74);
													return;
												}

												this.setScrollOffset(78, 36);
												this.setRequest(this.currentValue(), null, "", true);
												return;
											}

											this.loadScene(this.advanceStep());
											return;
										}

										this.advanceTurn();
										return;
									default:
										break;
								}
							}
							break;
					}
				}
			} else {
				int code = item.getCode();
				switch(scene) {
					case 12:
					case 16:
					case 17:
					case 18:
						if(!this.canAdvance()) {
							this.advanceTurn();
							if(this.canAdvance()) {
								this.topText = null;
								return;
							}
						}
						break;
					case 69:
						if(code == 4) {
							if(this.hasSession) {
								this.saveFlags(-1);
							}

							this.popOperand();
							return;
						}

						if(code == 5) {
							this.loadScene(71);
							return;
						}
						break;
					default:
						break;
				}
			}
		} else if(nextScene != -4) {
			this.loadScene(nextScene);
		}
	}

	/**
	 * Handles a soft-key or command event in mode 3. source is compared by identity with the
	 * stored command objects.
	 */
	public final void handleAction(BitmapFont item, int action, Object source) {
		switch(action) {
			case 0:
			case 17:
				if(source == this.cmdCancel) {
					this.loadScene(15);
					return;
				}
				break;
			case 1:
				if(source == this.alternateLeftKey) {
					this.setPaused(true);
				} else if(source == this.alternateRightKey) {
					this.setPaused(false);
				}

				// The next scene depends on whether the flags were saved. On failure it shows
				// scene 23, whose selection later repeats the success path.
				if(this.saveFlags(-1)) {
					if(this.hasMainText()) {
						if(this.getDisplayText(false) != null && this.getDisplayText(false).length != 0) {
							this.loadScene(51);
							return;
						}

						this.moveCamera(51, 56);
						this.dialogs.fetchProfile(this);
						return;
					}

					this.loadScene(5);
					return;
				}

				this.loadScene(23);
				return;
			case 8:
				this.loadScene(7);
				return;
			case 9:
				if(isCatalogAvailable() && source == this.alternateLeftKey) {
					this.saveFlags(-1);
					this.checkPrompt(-1);
					this.openUrl(((MIDlet)AppHolder.midlet).getAppProperty("UNITYGAMECATALOGURL"));
					return;
				}
				break;
			case 19:
				// Flags are always saved, and progress is saved only without a side bar, before
				// the application is destroyed.
				if(source == this.alternateLeftKey) {
					this.saveFlags(-1);
					if(!this.hasSideBar) {
						this.saveProgress(-1);
					}

					AppHolder.midlet.destroyApp(true);
					return;
				}
				break;
			case 21:
				if(source == this.alternateLeftKey) {
					this.resetState2();
					this.blinkOn = true;
					if(this.hasMainText() && !this.hasSideBar) {
						this.boardChars = this.getDisplayText(false);
						this.loadScene(24);
						return;
					}

					this.autoPlay = true;
					this.loadScene(22);
					return;
				}

				if(source == this.alternateRightKey) {
					this.loadScene(6);
					return;
				}
				break;
			case 22:
				if(source == this.cmdAccept) {
					// Accept with empty text does nothing. Cancel leaves boardChars as an empty
					// array, never null.
					if(this.defaultText.length > 0) {
						this.boardChars = this.defaultText;
						this.loadScene(24);
						return;
					}
					break;
				}

				if(source == this.cmdClear) {
					this.deleteLastChar();
					return;
				}

				if(source == this.cmdCancel) {
					this.boardChars = new char[0];
					this.loadScene(6);
					return;
				}
				break;
			case 24:
				if(source == this.cmdAlt) {
					if(!this.blinkOn) {
						this.currentSlot = this.limitB;
					}

					this.loadScene(26);
					return;
				}

				if(source == this.cmdCancel) {
					if(this.blinkOn) {
						this.boardChars = new char[0];
					}

					this.loadScene(6);
				}
				break;
			case 25:
				if(source == this.cmdCancel) {
					this.loadScene(24);
					return;
				}
				break;
			case 26:
				if(source == this.cmdCancel) {
					this.loadScene(24);
					return;
				}

				if(item.getCode() == 15) {
					this.loadScene(28);
					return;
				}
				break;
			case 27:
				if(source == this.cmdCancel) {
					this.loadScene(6);
					return;
				}

				if(item.getCode() == 15) {
					this.loadScene(29);
					return;
				}
				break;
			case 28:
				if(source == this.cmdCancel) {
					this.loadScene(26);
					return;
				}
				break;
			case 29:
				if(source == this.cmdCancel) {
					this.loadScene(27);
					return;
				}
				break;
			case 32:
				if(source == this.cmdAccept) {
					if(this.blinkOn) {
						this.loadScene(33);
						return;
					}

					this.loadScene(72);
					return;
				}
				break;
			case 33:
				if(source == this.cmdAccept) {
					this.loadScene(27);
					return;
				}
				break;
			case 49:
				if(source == this.alternateLeftKey) {
					// Only the left key resets the counters. Both keys end on scene 7.
					this.resetCounters();
					this.checkPrompt(0);
				}

				this.loadScene(7);
				return;
			default:
				if(this.hasMainText()) {
					switch(action) {
						case 50:
							if(source == this.cmdHelp) {
								this.restartWorker();
								this.loadScene(this.animIndex);
								return;
							}
							break;
						case 51:
							int code = item.getCode();
							if(code == 0) {
								this.hasSideBar = false;
								this.loadScene(5);
								return;
							}

							if(code == 1) {
								this.hasSideBar = true;
								this.loadScene(5);
								return;
							}
							break;
						case 52:
							if(source == this.cmdAlt) {
								if(item.getCode() == 0) {
									this.loadScene(53);
									return;
								}

								this.hasSideBar = true;
								this.loadScene(5);
								return;
							}
							break;
						case 53:
							if(source == this.cmdAlt) {
								if(!this.gameType.equals("CNG") && !this.gameType.equals("SPR") && !this.gameType.equals("NXT")) {
									this.moveCamera(53, 53);
									this.dialogs.login(new String(this.defaultText), null, this);
									return;
								}

								this.loadScene(54);
								return;
							}

							if(source == this.cmdClear) {
								this.deleteLastChar();
								return;
							}

							if(source == this.cmdCancel) {
								this.loadScene(52);
								return;
							}
							break;
						case 54:
							if(source == this.cmdAlt) {
								this.moveCamera(54, 54);
								this.dialogs.login(new String(this.defaultText), new String(this.hintText), this);
								return;
							}

							if(source == this.cmdClear) {
								this.deleteLastSecondary();
								return;
							}

							if(source == this.cmdCancel) {
								this.loadScene(53);
								return;
							}
							break;
						case 58:
							if(source != this.cmdAlt) {
								this.loadScene(65);
								return;
							}

							// Same rating rule as the selection path: 10 minus the item code.
							int rating = 10 - item.getCode();
							this.moveCamera(58, 58);
							this.dialogs.submitRating(rating, null, this);
							return;
						case 81:
						case 82:
							if(source == this.cmdAccept) {
								this.replaceTopOperand(6);
								return;
							}

							// Any source other than accept goes back to scene 31 for 82 and to
							// scene 30 for 81.
							this.loadScene(action == 82 ? 31 : 30);
							return;
						case 83:
						case 84:
							if(source == this.alternateLeftKey) {
								if(this.choice != 12) {
									this.moveCamera(action != 84 ? 81 : 82, 85);
									this.dialogs.fetchScores("rally" + Integer.toString(this.currentSlot), 0, 1, this);
									return;
								}

								this.moveCamera(action != 84 ? 81 : 82, 85);
								this.showHint();
								return;
							}

							if(source == this.alternateRightKey) {
								this.replaceTopOperand(6);
								return;
							}
							break;
						case 85:
							if(source == this.cmdAccept) {
								this.replaceTopOperand(6);
								return;
							}
							break;
						default:
							break;
					}
				}
				break;
		}
	}

	/**
	 * Routes an event by the top operand mode. Mode 3 goes to handleAction. Modes 4 and 10 are
	 * handled here, and other modes are ignored.
	 */
	public final void dispatchEvent(BitmapFont item, int action, Object source) {
		int mode = this.peekOperand();
		if(mode == 3) {
			this.handleAction(item, action, source);
			return;
		}

		// In mode 4, a case that breaks out of the switch falls through to scene 69. A case that
		// returns does not.
		if(mode == 4) {
			switch(action) {
				case 69:
					if(source == this.cmdCancel) {
						if(this.hasSession) {
							this.saveFlags(-1);
						}

						this.popOperand();
						return;
					}
					return;
				case 70:
					if(source == this.alternateLeftKey) {
						this.resetState();
						if(this.hasSession) {
							this.saveFlags(-1);
						}

						this.decayCounter();
						this.popOperand();
						// The pop must come first so that the replacement applies to the operand
						// below the mode 4 entry.
						this.replaceTopOperand(2);
						return;
					}
					break;
				case 71:
				case 72:
					if(source != this.alternateLeftKey) {
						if(action != 71) {
							this.resetState();
							this.decayCounter();
							this.popOperand();
							this.replaceTopOperand(2);
							this.loadScene(27);
							return;
						}
						// Scene 71 without the left key falls back to scene 69. Scene 72 without
						// it restarts at scene 27.
						break;
					}

					if(this.hasSession) {
						this.saveFlags(-1);
					}

					this.setState(1);
					this.popOperand();
					return;
				default:
					return;
			}

			this.loadScene(69);
			return;
		}

		if(mode == 10) {
			switch(action) {
				case 40:
					if(source == this.cmdCancel) {
						this.loadScene(39);
						return;
					}
					break;
				case 48:
					if(source == this.cmdAccept) {
						if(this.defaultText.length > 0) {
							// The final true is passed here, after the name is entered. Scenes 43
							// and 44 pass false. Empty text leaves the screen unchanged.
							this.insertEntry(this.currentSlot, this.defaultText, this.lastScore, true);
							this.replaceTopOperand(3);
							this.loadScene(24);
							return;
						}
						break;
					}

					if(source == this.cmdClear) {
						this.deleteLastChar();
						return;
					}
					return;
				default:
					if(this.hasMainText()) {
						switch(action) {
							case 50:
								if(source == this.cmdHelp) {
									this.restartWorker();
									this.loadScene(this.animIndex);
									return;
								}
								break;
							case 74:
								if(source != this.alternateLeftKey) {
									this.loadScene(36);
									return;
								}

								this.setScrollOffset(74, 36);
								this.setRequest(this.currentValue(), null, "", true);
								return;
							case 76:
								if(source == this.alternateLeftKey) {
									this.setScrollOffset(79, 80);
									this.setRequest(this.lastScore, this.packToString(this.defaultSlot), "rally" + Integer.toString(this.currentSlot), false);
									return;
								}

								if(this.blinkOn) {
									if(!this.gameType.equals("SPR") && !this.gameType.equals("NXT")) {
										this.loadScene(74);
										return;
									}

									this.setScrollOffset(78, 36);
									this.setRequest(this.currentValue(), null, "", true);
									return;
								}

								this.loadScene(this.advanceStep());
								return;
							default:
								break;
						}
					}
					break;
			}
		}
	}
}
