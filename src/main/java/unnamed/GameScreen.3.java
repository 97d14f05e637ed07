package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private volatile boolean running;
	public static int activeIndex = -1;
	static int baseline;
	protected char[] textBuffer;
	private int selectedIndex;
	private Vector commandList;
	private boolean paused;
	private boolean closing;
	private int lastInput;
	private char[][] lines;
	private int animTimer;
	private int[] bitWidths;
	private int chainLength;
	private boolean exitPending;
	private int carRadius;
	private int[] previewEvents;
	private int totalTime;
	private int eventTimer;
	private boolean musicPlaying;
	private int coins;
	private boolean dirty;
	private int animFrame;
	private int fallTimer;
	private int cursorIndex;
	private int carState;
	private int lastEvent;
	private int zoom;
	private byte[] levelData;
	private int lastTouchX;
	private int mapHeight;
	private int chainCount;
	private int baseThreshold;
	private int rewardTicks;
	private int deathTicks;
	private int comboCount;
	private int anchorHeight;
	private int gridWidth;
	private int lastCue;
	private int cursorOffset;
	private char[][] boxText;
	private int bonusTotal;
	private int activeSlot2;
	private boolean lockSideways;
	private int lastValue;
	private int audioState;
	private int overlayFrame;
	private int lookupValue;
	private Random rng;
	private int baseSpeed;
	private int speedLevel;
	private int energy;
	private int charSize;
	private int decayTimer;
	private int baseDelta;
	int[] segmentLengths;
	int focusIndex;
	int centerFrame;
	int frameIndexBase;
	BitmapFont fonts;
	int autoMode;
	boolean crouching;
	int distance;
	int[] carPosition;
	int[] pattern;
	int angle;
	int verticalVelocity;
	int cellSize;
	int rate;
	int energyBonus;
	int levelNumber;
	int[] carSize;
	int chosenIndex;
	int auxCounter;
	int maxLevel;
	int currentRow;
	int[] animValues;
	boolean blinkOn;
	int bestTime2;
	boolean debugMode;
	int[] altThresholds;
	boolean active;
	int[] rivalSkill;
	int[] ghostPos;
	int[] currentPos;
	int collisionState;
	int stepRetries;
	int lateralVelocity;
	int auxFrameB;
	int aiTarget;
	int launchSpeed;
	int currentValue;
	int[] eventHistory;
	int damping;
	int cameraOffset;

	void enterSubState(int newState) {
		int previousState = this.collisionState;
		this.collisionState = newState;
		switch (newState) {
			case 0:
				if (maxLevel <= 0) {
					if (debugMode) {
						ghostPos = new int[2];
						currentPos = new int[2];
						active = true;
						lateralVelocity = 0;
						stepRetries = 0;
						overlayFrame = 0;
						anchorHeight = -1;
						enterSubState(4);
					}
					break;
				}
				ghostPos = new int[2];
				currentPos = new int[2];
				cursorOffset = maxLevel;
				levelNumber = maxLevel + 1;
				enterSubState(1);
				return;
			case 1:
				active = false;
				cursorIndex = 81920;
				energy = 81920;
				return;
			case 2:
				{
					paused = false;
					active = true;
					decayTimer = 0;
					stepRetries = 0;
					closing = false;
					// A chase that comes in from state 3 starts just above the baseline at a fixed
					// speed. Any other entry starts it 221184 ahead of the car at the car's own
					// speed.
					if (previousState != 3) {
						ghostPos[1] = carPosition[1] + 221184;
						currentPos[1] = carPosition[1] + 221184;
						lateralVelocity = distance;
					} else {
						ghostPos[1] = baseline + 16384;
						currentPos[1] = baseline + 16384;
						lateralVelocity = 102400;
					}
					int carX = carPosition[0];
					int halfWidth = carSize[0] / 2;
					int minX;
					int maxX;
					if (carX < 0) {
						minX = carX + carSize[0] + 8192;
						if (minX < -16384) {
							minX = -16384;
						}
						maxX = 16384 - halfWidth;
					} else {
						maxX = carX - carSize[0] - 8192;
						minX = -16384 + halfWidth;
						if (maxX > 16384) {
							maxX = 16384;
						}
					}
					// Masking the sign bit keeps the dividend non-negative, so the result falls in
					// [minX, maxX). This needs maxX > minX: equal bounds divide by zero.
					int startX = (rng.nextInt() & 0x7fffffff) % (maxX - minX) + minX;
					ghostPos[0] = startX;
					// cursorOffset must be at least 1 here. State 1 only moves to 2 while
					// cursorOffset > 0. For skill 50: baseSpeed 20480, zoom 16384, baseDelta
					// 16896.
					int skill = rivalSkill[cursorOffset - 1];
					baseSpeed = skill * 40960 / 100;
					gridWidth = 202752;
					zoom = 221184 - 409600 * skill / 100;
					baseDelta = gridWidth / 6 * skill / 100;
					return;
				}
			case 3:
				cursorOffset++;
				if (cursorOffset > maxLevel) {
					cursorOffset = maxLevel;
				}
				enterSubState(2);
				return;
			default:
				break;
		}
	}

	protected final void updateSubState() {
		System.arraycopy(this.ghostPos, 0, currentPos, 0, 2);
		switch (collisionState) {
			case 1:
				if (autoMode == 0) {
					if (cursorOffset > 0) {
						cursorIndex -= cellSize;
						if (cursorIndex <= 0) {
							enterSubState(2);
						}
					}
					if (cursorOffset < maxLevel) {
						// Energy changes by a tenth of the speed above or below 102400 each tick.
						// Running slower drains it, and once it falls below zero the chase starts.
						energy += (distance - 102400) * 100 / 1000;
						if (energy > 81920) {
							energy = 81920;
						}
						if (energy < 0) {
							enterSubState(3);
							return;
						}
					}
				}
				break;
			case 2:
				{
					if (carPosition[1] < this.ghostPos[1]) {
						decayTimer -= 100;
					}
					if (!closing && baseline + 81920 > this.ghostPos[1]) {
						gridWidth = 202752;
						closing = true;
					}
					if (decayTimer <= 0) {
						// Every 500 ticks of decay, the chase speed cap drops by 1%.
						gridWidth = gridWidth * 99 / 100;
						decayTimer = 500;
					}
					int ghostY = this.ghostPos[1];
					int[] rowInfo = new int[5];
					int depth = getCurrentDepth();
					int ghostAhead = ghostY - carPosition[1];
					int visibleDepth = depth - cameraOffset;
					int row = this.currentRow;
					if (ghostAhead >= visibleDepth) {
						int remaining;
						byte rowType;
						// Walk forward through the track rows until the ghost's row is reached
						for (remaining = ghostAhead - visibleDepth; remaining > 0; remaining -= bitWidths[rowType]) {
							row++;
							if (row == levelData.length) {
								row = 0;
							}
							rowType = levelData[row];
						}
						rowInfo[0] = -remaining;
					} else {
						rowInfo[0] = visibleDepth - ghostAhead;
					}
					byte rowType = levelData[row];
					rowInfo[1] = levelOf(rowType);
					rowInfo[2] = zoneOf(rowType);
					row++;
					if (row == levelData.length) {
						row = 0;
					}
					byte nextRowType = levelData[row];
					rowInfo[3] = levelOf(nextRowType);
					rowInfo[4] = zoneOf(nextRowType);
					int level = rowInfo[1];
					int nextLevel = rowInfo[3];
					int offset = rowInfo[0];
					int braking = 0;
					// Rows at level -1 or 15, or a ghost more than zoom into its row, take the
					// free-acceleration path below, which is capped at gridWidth.
					if (level != -1 && level != 15 && nextLevel != -1 && nextLevel != 15 && (nextLevel == -1 || nextLevel == 15 || offset <= zoom)) {
						if (level != -1 && level != 15) {
							int step = gridWidth / 6;
							int speed = (baseDelta + step * rowInfo[2]) * 100;
							this.ghostPos[1] += speed / 1000;
						} else {
							int step = gridWidth / 6;
							int target = baseDelta + step * rowInfo[2];
							lateralVelocity = target + mulFixed(gridWidth - target, divFixed(offset, zoom));
							this.ghostPos[1] += lateralVelocity * 100 / 1000;
							braking = 1;
						}
					} else {
						lateralVelocity += baseSpeed * 100 / 1000;
						if (lateralVelocity > gridWidth) {
							lateralVelocity = gridWidth;
						}
						this.ghostPos[1] += lateralVelocity * 100 / 1000 + mulFixed(baseSpeed, 20);
					}
					if (level != 15 && level != -1) {
						// Odd levels give +1 and even levels above 7 give -1; for example, level 9
						// gives 1 and level 8 gives -1. This is added at 245 per tick, the same
						// step the player's rate uses.
						int direction = (level - 7) % 2 * -2 + 1;
						stepRetries += direction * 245700 / 1000;
						if (Math.abs(stepRetries) > 857) {
							stepRetries = direction * 857;
						}
					} else if (stepRetries <= 0) {
						if (stepRetries < 0) {
							stepRetries += 245;
							if (stepRetries > 0) {
								stepRetries = 0;
							}
						}
					} else {
						stepRetries -= 245;
						if (stepRetries < 0) {
							stepRetries = 0;
						}
					}
					if (autoMode == 0) {
						if (carPosition[1] >= this.ghostPos[1]) {
							levelNumber = cursorOffset;
						} else {
							levelNumber = cursorOffset + 1;
						}
					} else if (carPosition[1] >= this.ghostPos[1]) {
						enterSubState(1);
					}
					// A ghost that falls behind the start ends the chase, and the level lost is
					// given back.
					if (this.ghostPos[1] < baseline + 16384) {
						cursorOffset--;
						if (cursorOffset < 0) {
							cursorOffset = 0;
						}
						enterSubState(1);
					} else if (this.ghostPos[1] > baseline + 331776) {
						enterSubState(1);
					}
					int frame = sizeClass(stepRetries);
					animFrame = frame;
					if (braking != 0) {
						frame += 11;
					}
					overlayFrame = frame;
					int newGhostY = this.ghostPos[1];
					// Hysteresis: paused turns on below baseline+165888 and off at or above
					// baseline+221184. Between the two, the earlier value is kept.
					if (newGhostY >= baseline + 165888) {
						if (newGhostY >= baseline + 221184) {
							paused = false;
							return;
						}
						break;
					}
					paused = true;
					break;
				}
			case 4:
				if (focusIndex != 1) {
					int[] thresholds = this.altThresholds;
					int index = 0;
					int value = this.currentValue;
					int baseHeight = 0;
					int segment;
					while (true) {
						// Past the third threshold the value lands in segment 3, so altThresholds
						// and animValues need at least four entries.
						if (index >= 3) {
							segment = 3;
							break;
						}
						if (value <= thresholds[index]) {
							segment = index;
							break;
						}
						baseHeight += animValues[index];
						index++;
					}
					if (lateralVelocity < 204800) {
						// Each speed level takes 204/4096, about 5%, off the thrust. Level 5
						// leaves 3076, about 0.75.
						int factor = 4096 - 204 * speedLevel;
						lateralVelocity = mulFixed(carRadius, factor) * 100 / 1000 + lateralVelocity;
					}
					if (lateralVelocity >= 204800) {
						int startValue;
						int startHeight;
						if (segment <= 0) {
							// anchorHeight is captured once per run, since it is reset to -1 only
							// on entry through state 0, and the first segment interpolates from
							// it.
							if (this.anchorHeight == -1) {
								this.anchorHeight = this.ghostPos[1];
								this.rewardTicks = value;
							}
							startValue = this.rewardTicks;
							startHeight = this.anchorHeight;
						} else {
							startHeight = 0;
							startValue = thresholds[segment - 1];
						}
						int span = thresholds[segment] - startValue;
						// Interpolates within the segment. The fraction (value - startValue) /
						// span is shifted into fixed point with 4096 as 1.0 and capped at 4096.
						// Thresholds must rise strictly, or span is zero and this divides by zero.
						int newY = baseHeight + startHeight + mulFixed(animValues[segment] - startHeight, Math.min(4096, (value - startValue << 12) / span));
						this.ghostPos[1] = newY;
						return;
					}
					this.ghostPos[1] += lateralVelocity * 100 / 1000;
					return;
				}
				break;
			case 5:
				{
					// After a crash the ghost slows by 4096 per tick. Leaving x range ±16384 stops
					// it at once.
					lateralVelocity -= 4096;
					if (lateralVelocity <= 0) {
						lateralVelocity = 0;
					}
					int step = lateralVelocity * 100 / 1000;
					int[] ghost = this.ghostPos;
					int ghostX = ghost[0] + mulFixed(sinFixed(stepRetries), step);
					ghost[0] = ghostX;
					if (ghostX >= -16384) {
						if (ghostX > 16384) {
							lateralVelocity = 0;
						}
					} else {
						lateralVelocity = 0;
					}
					this.ghostPos[1] += step;
					overlayFrame = 10;
					animFrame = 10;
					if (autoMode == 0) {
						if (carPosition[1] >= this.ghostPos[1]) {
							levelNumber = cursorOffset;
						} else {
							levelNumber = cursorOffset + 1;
						}
					} else if (carPosition[1] >= this.ghostPos[1]) {
						enterSubState(1);
					}
					if (this.ghostPos[1] < baseline + 16384) {
						cursorOffset--;
						if (cursorOffset < 0) {
							cursorOffset = 0;
						}
						enterSubState(1);
						return;
					}
					break;
				}
			default:
				break;
		}
	}

	protected final void updateMotion() {
		// Saves the position before this tick's move. setState2(5) restores from pattern, putting
		// the car back where it was on the previous tick.
		System.arraycopy(carPosition, 0, pattern, 0, 2);
		int state = focusIndex;
		switch (state) {
			case 2:
			case 5:
				{
					int braking = 0;
					int accel = 0;
					int maxSpeed = getMaxSpeed();
					if (!crouching && autoMode == 0 && !isSatisfied(16)) {
						if (isSatisfied(15) || exitPending) {
							exitPending = true;
							int factor = 4096 - 204 * speedLevel;
							accel = mulFixed(carRadius, factor);
						}
					} else {
						braking = 1;
						if (autoMode == 1 && distance <= 34133) {
							accel = 0;
						} else {
							accel = charSize;
						}
					}
					int delta = accel * 100 / 1000;
					// Growth is clamped so distance does not pass maxSpeed, but the step is never
					// less than a tenth of charSize.
					if (distance + delta >= maxSpeed) {
						delta = maxSpeed - distance;
						int minDelta = charSize * 100 / 1000;
						if (delta < minDelta) {
							delta = minDelta;
						}
					}
					distance += delta;
					if (distance < 0) {
						distance = 0;
					}
					cellSize = distance * 100 / 1000;
					if (distance > 0) {
						int left;
						if (!isSatisfied(17)) {
							left = 0;
						} else {
							left = -1;
						}
						int right;
						if (isSatisfied(18)) {
							right = 1;
						} else {
							right = 0;
						}
						int steer = left + right;
						if (autoMode == 0 && steer != 0) {
							if (steer < 0) {
								rate -= 245;
								if (rate < -857) {
									rate = -857;
								}
							} else {
								rate += 245;
								if (rate > 857) {
									rate = 857;
								}
							}
						} else if (rate <= 0) {
							if (rate < 0) {
								rate += 245;
								if (rate > 0) {
									rate = 0;
								}
							}
						} else {
							rate -= 245;
							if (rate < 0) {
								rate = 0;
							}
						}
						carPosition[0] += mulFixed(cellSize, sinFixed(rate));
					}
					int frame = sizeClass(rate);
					frameIndexBase = frame;
					if (braking != 0) {
						frame += 11;
					}
					centerFrame = frame;
					if (autoMode == 0) {
						int drift = getSpeedBoost(cellSize);
						carPosition[0] -= drift;
						if (centerCheck() != 0) {
							if (drift > 0 && speedLevel > zoneOf(getCurrentIndex()) && rate > 771) {
								setState2(4);
							} else if (drift < 0 && speedLevel > zoneOf(getCurrentIndex()) && rate < -771) {
								setState2(3);
							}
						}
					}
					// Only one launch per row: lastTouchX records the row, and setState2(1) resets
					// it to -1.
					if (currentRow > lastTouchX && getCurrentSpeed() <= -(40 << 12)) {
						int jumpSpeed = mulFixed(28 * ((getCurrentSpeed() + 450560) / 70), distance / 50);
						if (jumpSpeed >= 14336) {
							verticalVelocity = jumpSpeed;
							lastTouchX = currentRow;
							// time is when the upward speed reaches zero. launchSpeed is v*t -
							// 0.5*g*t*t with 2048 as one half, which is the apex height. For v =
							// 204800: t = 4096, apex = 204800 - 102400 = 102400.
							int time = divFixed(verticalVelocity, 204800);
							launchSpeed = mulFixed(verticalVelocity, time) + mulFixed(2048, mulFixed(-204800, mulFixed(time, time)));
							setState2(9);
						}
					}
					break;
				}
			case 3:
			case 4:
				{
					int accel = 0;
					int maxSpeed = getMaxSpeed();
					if (!isSatisfied(16)) {
						if (isSatisfied(15)) {
							exitPending = true;
							// Gives the same thrust as mulFixed(carRadius, 4096 - 204 *
							// speedLevel) in the states above.
							accel = carRadius - mulFixed(carRadius, 204 * speedLevel);
							distance += accel * 100 / 1000;
							if (distance > maxSpeed) {
								distance = maxSpeed;
							}
						}
					} else {
						accel = charSize;
						distance += accel * 100 / 1000;
						if (distance < 0) {
							accel = 0;
							distance = 0;
						}
					}
					cellSize = distance * 100 / 1000 + mulFixed(accel, 20);
					if (!isSatisfied(17)) {
						if (isSatisfied(18)) {
							rate += 245;
							if (rate > 857) {
								rate = 857;
							}
						}
					} else {
						rate -= 245;
						if (rate < -857) {
							rate = -857;
						}
					}
					int drift = getSpeedBoost(cellSize);
					int step = maxSpeed / 6;
					int threshold = baseThreshold + step * zoneOf(getCurrentIndex());
					int excess = distance - threshold;
					if (excess <= 0) {
						carPosition[0] += mulFixed(cellSize, sinFixed(rate));
					} else {
						int slide = divFixed(mulFixed(drift, excess), step);
						carPosition[0] -= slide;
					}
					animTimer += 100;
					// At most one frame advances per update, and the surplus over 66 is carried
					// forward.
					if (animTimer > 66) {
						int animation = state - 3;
						animTimer -= 66;
						if (lastInput != animation) {
							lastInput = animation;
							// -1 makes the next request start the new animation at index 0.
							lookupValue = -1;
						}
						// Low word holds the next frame index, high word the frame data
						long frameData = BitmapFont.nextFrame(fonts.getAnimations(), animation, lookupValue + 1);
						lookupValue = (int) frameData;
						auxFrameB = (int) (frameData >> 32);
					}
					if (step * zoneOf(getCurrentIndex()) <= distance && drift != 0 && (state != 3 || drift <= 0) && (state != 4 || drift >= 0) && (state != 3 || rate < -771)
							&& (state != 4 || rate > 771) && centerCheck() != 0) {
						break;
					}
					setState2(2);
					break;
				}
			case 6:
			case 7:
				verticalVelocity -= 20480;
				angle += verticalVelocity * 100 / 1000;
				centerFrame = 10;
				frameIndexBase = 10;
				// Near the ground, speed drops by 26214 per tick.
				if (angle < 2867) {
					distance -= 26214;
				}
				if (angle <= 0 && verticalVelocity < 0) {
					angle = 0;
					// Landing reverses the vertical speed and halves it. Once the bounce falls
					// below 14336 the car settles, and after ten settled ticks with no speed it
					// moves to state 8.
					verticalVelocity = mulFixed(verticalVelocity, -2048);
					if (fallTimer == 0) {
						damping = verticalVelocity;
					}
					if (verticalVelocity < 14336) {
						fallTimer += 100;
						angle = 0;
						verticalVelocity = 0;
						if (distance <= 0) {
							distance = 0;
							if (fallTimer >= 1000) {
								setState2(8);
							}
						}
					}
				}
				if (distance >= 0) {
					cellSize = distance * 100 / 1000;
					carPosition[0] -= getSpeedBoost(cellSize);
				}
				break;
			case 8:
				centerFrame = 0;
				frameIndexBase = 0;
				carPosition[0] = 0;
				rate = 0;
				exitPending = true;
				cellSize = 0;
				setState2(2);
				break;
			case 9:
				{
					verticalVelocity -= 20480;
					angle += verticalVelocity * 100 / 1000;
					if (angle <= 2867) {
						if (centerCheck() == 0 && distance > getMaxSpeed()) {
							distance -= 16384;
							if (distance < 0) {
								distance = 0;
							}
						}
						if (!isSatisfied(17)) {
							if (isSatisfied(18)) {
								rate += 245;
								if (rate > 857) {
									rate = 857;
								}
							}
						} else {
							rate -= 245;
							if (rate < -857) {
								rate = -857;
							}
						}
						centerFrame = sizeClass(rate);
						frameIndexBase = centerFrame;
					}
					int step = distance * 100 / 1000;
					carPosition[0] += mulFixed(step, sinFixed(rate));
					if (verticalVelocity <= 0 && angle > 2867 && centerFrame == 0) {
						centerFrame = 9;
					}
					if (angle <= 0 && verticalVelocity < 0) {
						angle = 0;
						verticalVelocity = mulFixed(verticalVelocity, -2048);
						damping = verticalVelocity;
						if (verticalVelocity < 14336) {
							angle = 0;
							verticalVelocity = 0;
							setState2(2);
						}
					}
					cellSize = distance * 100 / 1000;
					break;
				}
			default:
				break;
		}
		if (this.carState != -1) {
			long frameData = BitmapFont.nextFrame(fonts.getAnimations(), this.carState, mapHeight + 1);
			int frame = (int) frameData;
			// The animation ends when the index returns to 0 after it has started.
			if (frame == 0 && mapHeight != -1) {
				this.carState = -1;
				aiTarget = -1;
			} else {
				aiTarget = (int) (frameData >> 32);
				mapHeight = frame;
			}
		}
		// Bonuses from collisions are capped at 100.
		if (energyBonus > 100) {
			energyBonus = 100;
		}
		// Keeps x within ±49152.
		if (carPosition[0] <= 49152) {
			if (carPosition[0] < -49152) {
				carPosition[0] = -49152;
			}
		} else {
			carPosition[0] = 49152;
		}
		if (state != 1) {
			// Speed band counted from 1. For distance 102400: (102400 - 60) / 34133 is about
			// 2.998, which floors to 2, giving speedLevel 3.
			speedLevel = (divFixed(distance - 60, 34133) >> 12) + 1;
		}
		carPosition[1] += cellSize;
	}

	protected final void setState2(int newState) {
		auxFrameB = -1;
		int previousState = focusIndex;
		focusIndex = newState;
		if (previousState == 0) {
			// The position arrays are allocated when leaving state 0, before any case below writes
			// to them.
			carPosition = new int[2];
			pattern = new int[2];
		}
		switch (newState) {
			case 1:
				carPosition[0] = 0;
				carPosition[1] = 0;
				angle = 0;
				rate = 0;
				cellSize = 0;
				distance = 0;
				speedLevel = 0;
				exitPending = true;
				auxFrameB = -1;
				lastInput = -1;
				autoMode = 0;
				centerFrame = 0;
				frameIndexBase = 0;
				carState = -1;
				aiTarget = -1;
				energyBonus = 0;
				damping = 0;
				verticalVelocity = 0;
				lastTouchX = -1;
				crouching = false;
				break;
			case 3:
			case 4:
				centerFrame = 7 + (newState - 3);
				frameIndexBase = centerFrame;
				return;
			case 5:
				if (previousState != 7) {
					if (previousState != 6) {
						// A hit at 68266 or less puts the car back at the previous tick's position
						// and caps its speed at 34133. Above that it crashes into state 6 with a
						// larger bonus.
						if (distance <= 68266) {
							if (previousState != 5) {
								energyBonus += speedLevel * 10 / 6;
							}
							cellSize = 0;
							carPosition[1] = pattern[1];
							if (!lockSideways) {
								carPosition[0] = pattern[0];
							}
							if (distance > 34133) {
								distance = 34133;
								return;
							}
							break;
						}
						fallTimer = 0;
						energyBonus += speedLevel * 15 / 6;
						setState2(6);
						return;
					}
					break;
				}
				// Coming from state 7, a slow hit stops the car, and a fast one caps its speed at
				// 68266 and goes back to 7.
				if (distance < 68266) {
					cellSize = 0;
					distance = 0;
					carPosition[1] = pattern[1];
					carPosition[0] = pattern[0];
					energyBonus += speedLevel * 10 / 6;
				} else {
					distance = 68266;
				}
				setState2(7);
				return;
			case 6:
				verticalVelocity = 25 * (distance / 50);
				return;
			default:
				break;
		}
	}

	protected final void recordEvent(int e, int param) {
		switch (e) {
			case 0:
			case 1:
				eventHistory[activeSlot2] = this.currentValue;
				lastValue = carPosition[1];
				if (blinkOn) {
					int value = this.currentValue;
					int previousValue;
					if (activeSlot2 > 0) {
						previousValue = eventHistory[activeSlot2 - 1];
					} else {
						previousValue = 0;
					}
					int segmentValue = value - previousValue;
					int targetSegment;
					if (debugMode) {
						int end = altThresholds[activeSlot2];
						int start;
						if (activeSlot2 > 0) {
							start = altThresholds[activeSlot2 - 1];
						} else {
							start = 0;
						}
						targetSegment = end - start;
					} else {
						int end = segmentLengths[activeSlot2];
						int start;
						if (activeSlot2 > 0) {
							start = segmentLengths[activeSlot2 - 1];
						} else {
							start = 0;
						}
						targetSegment = end - start;
					}
					int difference = segmentValue - targetSegment;
					int rating;
					if (difference != 0) {
						if (difference >= 0) {
							rating = 2;
						} else {
							rating = 1;
						}
					} else {
						rating = 3;
					}
					// Two bits per segment
					audioState |= rating << (activeSlot2 << 1);
					int totalDifference;
					if (!debugMode) {
						totalDifference = this.currentValue - segmentLengths[activeSlot2];
					} else {
						totalDifference = this.currentValue - altThresholds[activeSlot2];
					}
					int color;
					if (totalDifference != 0) {
						if (totalDifference >= 0) {
							color = 16717865;
						} else {
							color = 6618927;
						}
					} else {
						color = 16735488;
					}
					if (e != 0) {
						int cue;
						if (difference > 0) {
							cue = 2;
						} else {
							cue = 3;
						}
						triggerCue(cue, 0);
						showPopup(formatNumber(totalDifference, textBuffer, true), 2000, null, color);
					} else {
						setState(11);
					}
				} else if (e != 0) {
					bonusTotal += 42000;
					showPopup(lookupText(237, boxText, 2), 2000, null, 16760350);
				} else {
					setState(11);
				}
				activeSlot2++;
				return;
			case 2:
				if (blinkOn) {
					lastCue = 2;
					deathTicks = distance;
				}
				// deathTicks keeps the speed from before this halving, and event 3 rates it later.
				distance /= 2;
				damping = 24576;
				return;
			case 3:
			case 5:
				if (blinkOn) {
					int speedReward = 0;
					lastCue = -1;
					// No reward while tumbling in states 6 or 7. Event 5 rates the current speed,
					// other events the stored one: 102400, 163840, 184320 and 204800 give 500,
					// 1000, 1500 and 2000.
					if (focusIndex != 7 && focusIndex != 6) {
						if (e != 5) {
							if (deathTicks < 204800) {
								if (deathTicks < 184320) {
									if (deathTicks < 163840) {
										if (deathTicks >= 102400) {
											speedReward = 500;
										}
									} else {
										speedReward = 1000;
									}
								} else {
									speedReward = 1500;
								}
							} else {
								speedReward = 2000;
							}
						} else if (distance < 204800) {
							if (distance < 184320) {
								if (distance < 163840) {
									if (distance >= 102400) {
										speedReward = 500;
									}
								} else {
									speedReward = 1000;
								}
							} else {
								speedReward = 1500;
							}
						} else {
							speedReward = 2000;
						}
					}
					bestTime2 += speedReward;
					showPopup(Integer.toString(speedReward).toCharArray(), 1000, null, 0);
					if (speedReward < 1500) {
						if (speedReward >= 500) {
							setState(9);
						}
					} else {
						setState(10);
					}
				}
				dirty = false;
				coins = 0;
				break;
			case 4:
				if (blinkOn) {
					lastCue = 4;
					musicPlaying = false;
					this.comboCount = param;
					return;
				}
				break;
			default:
				break;
		}
	}
}
