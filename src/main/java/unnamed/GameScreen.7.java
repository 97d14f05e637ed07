package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private volatile boolean running;
	public static int activeIndex = -1;
	protected char[] textBuffer;
	private int tickCount;
	private char[][] lines;
	private int count;
	private boolean dirty;
	private boolean repaintPending;
	private int offset;
	private char[][] primaryKeyChars;
	private int columns;
	private char[][] altKeyChars;
	private BitmapFont cursorSprite;
	private int savedBonus;
	private long animTimer;
	private boolean loaded;
	private short[] savedPoints;
	private long startTime;
	private int lastTotal;
	private Vector pendingEntries;
	private boolean lastSlotReached;
	private boolean typing;
	private int[] slotValues;
	private int[] intTable;
	private int mode;
	private boolean visible;
	private int scrollY;
	private byte[] rawData;
	private int areaWidth;
	private int areaHeight;
	private BitmapFont[] items;
	private short[] shortTable;
	private int state;
	private int keyTimer;
	private int[] tierThresholds;
	private boolean levelUpPending;
	private short[] sizeTable;
	private Object cmdAccept;
	private Object altSoftKey;
	private int keyCycle;
	private int lastKey;
	private int maxHintLength;
	private int cameraX;
	private char[] boardChars;
	private int cursor;
	public Object topText;
	public Object bottomText;
	public int maxTextLength;
	public char[] defaultText;
	public char[] hintText;
	public boolean autoPlay;
	public BitmapFont currentItem;
	public int command;
	int qualifyRank;
	int[] baseOffsets;
	int[] hPos;
	int[] order;
	int lineHeight;
	int lineSpacing;
	int marginLeft;
	boolean soundOn;
	int[] params;
	int rank;
	int tier;
	boolean hasOwner;
	char[] symbolChars;
	boolean recordMode;
	int menuIndex;
	int unlockedLevel;
	int[] slotRanks;
	short[] defaultValuesShort;
	int bonus;
	int lastScore;
	int insertPosition;
	int[] bestTimes;
	int[][] slotRecords;
	int[] bestScores;
	int insertSlot;
	String gameType;
	boolean hasSideBar;
	DialogManager dialogs;
	int currentSlot;
	int limitB;
	int currentValue;
	int[] currentRecord;
	
	private void advanceSlot() {
		this.slotValues[this.insertSlot] = this.currentValue;
		// A stored value of 0 marks a record never set; otherwise only a lower value replaces the
		// four saved record fields.
		if(this.slotRecords[this.currentSlot][3] == 0 || this.slotRecords[this.currentSlot][3] > this.currentValue)
			System.arraycopy(this.currentRecord, 0, this.slotRecords[this.currentSlot], 0, 4);
		
		if(this.recordMode) {
			this.insertEntry(this.currentSlot, this.boardChars, this.currentValue, true);
			this.buildOrder(true);
			
			// The other five slots in ascending index order, skipping insertSlot; order[] indexes
			// this list, so its entries are positions 0..4.
			final int[] ins = new int[5];
			// Zero-based placing of this run, e.g. rank 1 is place 0.
			final int last = this.rank - 1;
			for(int i = 0, k = 0; i < 6; i++) {
				if(i == this.insertSlot) continue;
				ins[k++] = i;
			}
			
			// Points of the slot's previous placing are taken back before the new placing is added
			if(this.slotRanks[this.currentSlot] != -1) {
				// Points move only when the new placing beats the old one; an equal or worse run
				// leaves every total untouched.
				if(this.slotRanks[this.currentSlot] > last) {
					// Walk places 0..5: the current slot takes the points of its old place, and
					// the other slots take the remaining places in order[] sequence.
					for(int t = 0, i = 0; i < 6; i++) {
						if(i == this.slotRanks[this.currentSlot])
							this.defaultValuesShort[this.insertSlot] -= this.sizeTable[i];
						else
							this.defaultValuesShort[ins[this.order[t++]]] -= this.sizeTable[i];
					}
					
					// Same walk with the new placing, so each place's sizeTable points are awarded
					// exactly once.
					for(int t = 0, i = 0; i < 6; i++) {
						if(i == last)
							this.defaultValuesShort[this.insertSlot] += this.sizeTable[i];
						else
							this.defaultValuesShort[ins[this.order[t++]]] += this.sizeTable[i];
					}
					
					this.slotRanks[this.currentSlot] = last;
				}
			} else {
				for(int t = 0, i = 0; i < 6; i++) {
					if(i == last)
						this.defaultValuesShort[this.insertSlot] += this.sizeTable[i];
					else
						this.defaultValuesShort[ins[this.order[t++]]] += this.sizeTable[i];
				}
				
				this.slotRanks[this.currentSlot] = last;
			}
			
			this.levelUpPending = false;
			
			if(this.bestScores[this.currentSlot] < this.lastScore)
				this.bestScores[this.currentSlot] = this.lastScore;
			
			if(this.tier < this.tierThresholds.length) {
				if(this.totalCount() >= this.tierThresholds[this.tier]) {
					this.tier++;
					this.levelUpPending = true;
				}
			}
			
			if(this.currentValue < this.bestTimes[this.currentSlot]) {
				// Each time is divided by 10 before subtracting, e.g. best 1234 and new 1187 give
				// 123 - 118 = 5 bonus.
				this.bonus += (this.bestTimes[this.currentSlot] / 10) - (this.currentValue / 10);
				this.bestTimes[this.currentSlot] = this.currentValue;
			}
			
			this.lastTotal = this.totalCount();
			this.lastSlotReached = true;
			
			// Slots 0..14 are ordinary levels, and finishing the highest unlocked one unlocks the
			// next; any slot of 15 or more ends the series.
			if(this.currentSlot < 15) {
				this.lastSlotReached = false;
				if(this.currentSlot == this.unlockedLevel) this.unlockedLevel++;
			}
			
			if(this.lastSlotReached) {
				this.savedBonus = this.bonus;
				this.savedPoints = new short[6];
				System.arraycopy(this.defaultValuesShort, 0, this.savedPoints, 0, 6);
				if(!this.hasMainText())
					this.insertWord(this.boardChars, this.savedBonus);
				
				// insertSlot and menuIndex are kept across resetState2 so the finished series
				// still has its slot and menu.
				final int slot = this.insertSlot;
				final int menu = this.menuIndex;
				this.resetState2();
				this.insertSlot = slot;
				this.menuIndex = menu;
			}
			
			this.checkPrompt(1);
		}
		
		// Equivalent to recordMode || rank <= qualifyRank; outside record mode a rank above
		// qualifyRank goes to state 14 instead.
		if((!this.recordMode && this.rank <= this.qualifyRank) || this.recordMode)
			this.replaceTopOperand(11);
		else {
			this.setSelection(1, 0);
			this.setState(14);
		}
	}
	
	private int findInsertSlot() {
		final int[] ins = new int[5];
		for(int i = 0, k = 0; i < 6; i++) {
			if(i == this.insertSlot) continue;
			ins[k++] = i;
		}
		
		this.insertPosition = -1;
		// Positions start at baseOffsets[3] and grow by hPos[0..3]; the new value goes before the
		// first position larger than it, so a tie lands after the existing entry.
		for(int i = 0, oldPos = this.baseOffsets[3]; i < 5; i++) {
			if((oldPos > this.currentValue) && (this.insertPosition == -1))
				this.insertPosition = i;
			
			this.slotValues[ins[this.order[i]]] = oldPos;
			if(i < 4) oldPos += this.hPos[i];
		}
		
		// The value is not below any position, so it goes last.
		if(this.insertPosition == -1) this.insertPosition = 5;
		return this.insertPosition;
	}
	
	/**
	 * Hands cursorSprite to currentItem and clears the field, so each prepared sprite is taken
	 * only once.
	 */
	public final BitmapFont takeLevelData() {
		if(this.pendingEntries != null) {
			// Entries come in pairs: the lines of text, then an int[] holding two values
			this.cursorSprite.data[1] = new char[this.pendingEntries.size() / 2][0][0];
			this.cursorSprite.data[2] = new int[this.pendingEntries.size() / 2];
			this.cursorSprite.data[3] = new int[this.pendingEntries.size() / 2];
			for(int i = 0; i < this.pendingEntries.size() / 2; i++)
				((int[])this.cursorSprite.data[3])[i] = -1;
			for(int i = 0; i < this.pendingEntries.size(); i += 2) {
				final int[] src = (int[])this.pendingEntries.elementAt(i + 1);
				((char[][][])this.cursorSprite.data[1])[i / 2] = (char[][])this.pendingEntries.elementAt(i);
				((int[])this.cursorSprite.data[2])[i / 2] = src[0];
				((int[])this.cursorSprite.data[3])[i / 2] = src[1];
			}
			this.pendingEntries = null;
		}
		
		this.currentItem = this.cursorSprite;
		this.cursorSprite = null;
		return this.currentItem;
	}
	
	public final void handleInput(final int dt) {
		if(this.currentItem.getType() != 1)
			this.prepareMenu();
		
		if(this.isReachable(16)) {
			final BitmapFont comp = this.currentItem;
			if(comp.getType() != 3 && comp.getType() != 4) {
				final char fr[][][] = comp.getItems();
				final int[] o = (int[])comp.data[0];
				final int pos = o[2];
				if(o[1] != 2) {
					// In data[0], slot 2 holds the selected index and slot 7 its row; unless
					// data[0][1] is 2 the selection wraps from the last item to 0, otherwise only
					// the row moves, capped at the last row.
					o[2] = (pos + 1 < fr.length) ? pos + 1 : 0;
					o[7] = comp.rowOf(o[2]);
				} else
					o[7] = Math.min(comp.getRowCount() - 1, pos + 1);
			}
			
			final int command = this.command;
			if(command == 53) {
				if(this.gameType.equals("CNG") || this.gameType.equals("SPR") || this.gameType.equals("NXT"))
					this.loadScene(54);
			}
			
			if((comp.getType() == 9 || command == 18 || command == 12 || command == 14 ||
					command == 28 || command == 29 || command == 25)
					&& this.canAdvance())
				this.topText = null;
			
			if((command == 27 || command == 26) && this.recordMode) {
				if(comp.getSelectedId() == 15)
					this.topText = this.altSoftKey;
				else if(comp.getSelectedId() == 14 && this.currentSlot > this.unlockedLevel)
					this.topText = null;
			} else if((command == 27 || command == 26) && !this.recordMode) {
				if(comp.getSelectedId() == 15)
					this.topText = this.altSoftKey;
				else if(comp.getSelectedId() == 14 && this.currentSlot > this.limitB)
					this.topText = null;
			} else if(command == 7) {
				if(comp.getSelectedId() == 1)
					this.topText = null;
				else
					this.topText = this.altSoftKey;
			} else if(command == 69) {
				if(comp.getSelectedId() == 6)
					this.topText = null;
				else
					this.topText = this.altSoftKey;
			}
		} else {
			if(this.isReachable(15)) {
				final BitmapFont comp = this.currentItem;
				if(comp.getType() != 3 && comp.getType() != 4) {
					final char fr[][][] = comp.getItems();
					final int[] o = (int[])comp.data[0];
					final int pos = o[2];
					if(o[1] != 2) {
						// Moving back wraps from 0 to the last item; when data[0][1] is 2 the row
						// stops at 0.
						o[2] = (pos - 1 < 0) ? fr.length - 1 : pos - 1;
						o[7] = comp.rowOf(o[2]);
					} else
						o[7] = Math.max(0, pos - 1);
				}
				
				final int command = this.command;
				if(command == 54) {
					if(this.gameType.equals("CNG") || this.gameType.equals("SPR") || this.gameType.equals("NXT"))
						this.loadScene(53);
				}
				
				if((comp.getType() == 9 ||
						((comp.getType() == 2) && (command == 25 || command == 28 || command == 29)) ||
						command == 18 || command == 12 || command == 14)
						&& !this.canAdvance())
					this.topText = this.cmdAccept;
				
				if((command == 27 || command == 26) && this.recordMode) {
					if(comp.getSelectedId() == 15)
						this.topText = this.altSoftKey;
					else if(comp.getSelectedId() == 14 && this.currentSlot > this.unlockedLevel)
						this.topText = null;
				} else if((command == 27 || command == 26) && !this.recordMode) {
					if(comp.getSelectedId() == 15)
						this.topText = this.altSoftKey;
					else if(comp.getSelectedId() == 14 && this.currentSlot > this.limitB)
						this.topText = null;
				} else if(command == 7) {
					if(comp.getSelectedId() == 1)
						this.topText = null;
					else
						this.topText = this.altSoftKey;
				} else if(command == 69) {
					if(comp.getSelectedId() == 6)
						this.topText = null;
					else
						this.topText = this.altSoftKey;
				}
			} else if(this.currentItem.getType() == 3) {
				if(this.isReachable(17))
					this.deleteLastChar();
				else {
					// Multi-tap entry: pressing the same key again cycles the last character
					for(int i = 3; i < this.primaryKeyChars.length; i++) {
						// Key index i - 1 drives row i of the character tables, e.g. key 2 selects
						// row 3.
						if(this.isReachable(0 + i - 1)) {
							if(this.lastKey == i) {
								this.keyCycle = (this.keyCycle + 1) % this.primaryKeyChars[this.lastKey].length;
								// Replaces the last character instead of appending, so repeated
								// presses of one key never grow the text; the cycle wraps at the
								// row length.
								this.defaultText[this.defaultText.length - 1] = (this.autoPlay ? this.primaryKeyChars[this.lastKey][this.keyCycle] : this.altKeyChars[this.lastKey][this.keyCycle]);
								this.restartScene();
							} else if(this.defaultText.length < this.maxTextLength) {
								this.lastKey = i;
								this.keyCycle = 0;
								this.typing = true;
								this.appendChar((this.autoPlay ? this.primaryKeyChars[this.lastKey][this.keyCycle] : this.altKeyChars[this.lastKey][this.keyCycle]));
								this.restartScene();
							}
							
							this.keyTimer = 0;
						}
					}
					
					if(this.defaultText.length < this.maxTextLength) {
						// Keys 0, 1 and 11 map to rows 1, 2 and 0; lastKey is reset right after,
						// so these keys never cycle.
						if(this.isReachable(0))
							this.lastKey = 1;
						else if(this.isReachable(1))
							this.lastKey = 2;
						else if(this.isReachable(11))
							this.lastKey = 0;
						
						// These keys enter their first character at once
						if(this.lastKey < 3 && this.lastKey != -1) {
							this.typing = true;
							this.keyTimer = 0;
							this.keyCycle = 0;
							this.appendChar(this.primaryKeyChars[this.lastKey][0]);
							this.restartScene();
							this.lastKey = -1;
						}
					}
					
					// autoPlay chooses between primaryKeyChars and altKeyChars for later presses.
					if(this.isReachable(10))
						this.autoPlay = !this.autoPlay;
					
					// After a second without a key press the next press starts a new character
					this.keyTimer += dt;
					if(this.keyTimer > 1000) {
						this.keyTimer = 0;
						this.lastKey = -1;
						this.keyCycle = 0;
						this.typing = false;
						this.restartScene();
					}
				}
			} else if(this.currentItem.getType() == 4) {
				if(this.isReachable(17))
					this.deleteLastSecondary();
				else {
					for(int i = 0; i < this.symbolChars.length; i++) {
						if(this.isReachable(0 + i)) {
							final char newChar = this.symbolChars[i];
							// Presses past maxHintLength are dropped but still restart the scene.
							if(this.hintText.length < this.maxHintLength) {
								final char[] newStr = new char[this.hintText.length + 1];
								System.arraycopy(this.hintText, 0, newStr, 0, this.hintText.length);
								newStr[this.hintText.length] = newChar;
								this.hintText = newStr;
							}
							
							this.restartScene();
						}
					}
				}
			}
		}
		
		if(this.isReachable(14))
			this.updateState2();
		else if(this.isReachable(21)) {
			if(this.topText != null) {
				// getTarget gives -2 to advance state, -1 to pass the command to dispatchEvent,
				// and otherwise a scene number.
				final int dest = this.currentItem.getTarget(this.topText);
				if(dest == -2)
					this.updateState2();
				else if(dest == -1)
					this.dispatchEvent(this.currentItem, this.command, this.topText);
				else
					this.loadScene(dest);
			}
		} else if(this.isReachable(22)) {
			if(this.bottomText != null) {
				final int dest = this.currentItem.getTarget(this.bottomText);
				if(dest == -2)
					this.updateState2();
				else if(dest == -1)
					this.dispatchEvent(this.currentItem, this.command, this.bottomText);
				else
					this.loadScene(dest);
			}
		}
		
		this.animTimer += dt;
		this.startTime += dt;
		int animInterval = ((int[])this.currentItem.data[0])[5];
		
		// An interval of -1 disables this timer; animTimer keeps counting until it fires and only
		// then restarts from 0.
		if(animInterval != -1 && this.animTimer >= animInterval) {
			final int command = this.command;
			final int menuType = this.peekOperand();
			
			if(command == 4 && menuType == 3) {
				if(!this.hasAltText())
					this.loadScene(6);
				else
					this.replaceTopOperand(6);
			} else if(command == 5 && menuType == 3) {
				this.setSelection(0, 0);
				this.loadScene(4);
			} else if(menuType == 3 && this.hasMainText() && command == 50) {
				this.restartWorker();
				
				switch(this.cameraX) {
					case 0:
					case 62:
					case 64:
						this.submitCommand();
						break;
					case 4:
						this.loadScene(68);
						break;
					case 51:
						this.onDismiss(-1);
						break;
					case 53:
					case 54:
						this.loadScene(56);
						this.hasSideBar = true;
						break;
					case 58:
						this.loadScene(60);
						break;
					case 81:
					case 82:
						this.loadScene(85);
						break;
					default:
						break;
				}
			} else if(menuType == 10 && this.hasMainText() && command == 50) {
				this.restartWorker();
				
				switch(this.cameraX) {
					case 74:
					case 78:
					case 79:
						this.confirmAction();
						break;
					default:
						break;
				}
			}
			
			this.animTimer = 0;
		}
		
		int repeatInterval = ((int[])this.currentItem.data[0])[6];
		
		if(repeatInterval != -1 && this.startTime >= repeatInterval) {
			// Reset before the actions run, so a scene loaded below starts with a fresh interval.
			this.startTime = 0;
			final int command = this.command;
			final int menuType = this.peekOperand();
			
			if(menuType == 3) {
				if(command == 5) {
					this.hasOwner = !this.hasOwner;
					this.buildScreen(command);
				} else if(command == 4) {
					this.hasOwner = !this.hasOwner;
					this.buildScreen(command);
				} else if(command == 1) {
					// count is a countdown in repeat intervals; on reaching 0 a failed
					// saveFlags(-1) leads to scene 23.
					this.count--;
					if(this.count <= 0) {
						if(!this.saveFlags(-1))
							this.loadScene(23);
						else {
							if(this.hasMainText()) {
								if(this.getDisplayText(false) == null || this.getDisplayText(false).length == 0) {
									this.moveCamera(51, 56);
									this.dialogs.show(this);
								} else
									this.loadScene(51);
							} else {
								this.loadScene(5);
							}
						}
					} else
						this.buildScreen(command);
				}
			}
		}
	}
}
