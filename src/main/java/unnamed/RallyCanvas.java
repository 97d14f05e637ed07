package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Racing game canvas: the race state machine, road stepping and projection, and saving of progress records.
public final class RallyCanvas extends GameCanvas implements Runnable {
    private volatile boolean running;
    private Object monitor;
    public static int activeIndex = -1;
    static int viewRows;
    static int lateralOffset;
    static int boostEnergy;
    static int travelled;
    private int lastKey;
    private boolean compact;
    private int[] segmentCurves;
    private int[] eventOffsets;
    private char[][] lines;
    private int[] segmentLengths;
    private int selectedItem;
    private long elapsedMs;
    private int[] segmentHills;
    private long startTime;
    private int greenStartRow;
    private int[] pixels;
    private int itemCount2;
    private int scrollX;
    private int flowEndRow;
    private int combo;
    private boolean lowMemory;
    private int coins;
    private boolean dirty;
    private int carry;
    private int horizonY;
    private int greenEndRow;
    private int bonusTime;
    private int panelWidth;
    private int panelX;
    private int panelY;
    private int panelHeight;
    private byte[] trackSegments;
    private int lastCommand;
    private int currentSpeed;
    private short[] rowCenters;
    private byte[] rowStripes;
    private byte[] rowHeights;
    private int drawnRows;
    private byte[] trackEventTypes;
    private int[] eventLateral;
    private short[] firstObstacle;
    private short[] lastObstacle;
    private int accum;
    private int cameraY;
    private int eventCount;
    private int maxHeat;
    private int rectCount;
    private int lastCue;
    private int focusedEvent;
    private int pathLength;
    private char[][] bigGlyphs;
    private BitmapFont spriteSheet;
    private int bonusTotal;
    private int activeSlot2;
    private int bossHp;
    private char[][] bossNames;
    private boolean startMarkersPlaced;
    private int logoFrame;
    private int backgroundOffset;
    private int imageWidth;
    private int imageHeight;
    private int baseValue;
    private int audioMgr;
    private Object emptyLabel;
    private int lastRecordedQ;
    private int slideCount;
    private int ghostIndex;
    private byte[] markerSegments;
    private int[] markerOffsets;
    private byte[] markerKinds;
    private short[] eventStarts;
    private int bufferPos;
    private short[] eventEnds;
    private byte[] eventTypes;
    private int[] rectData;
    private char[] boardChars;
    private int countdownTicks;
    private Random rng;
    private int fadeMode;
    private int layerCount;
    private int animTick;
    private int flowStartRow;
    public boolean canPersist;
    public Object topText;
    public Object bottomText;
    public boolean cameraLocked;
    int focusIndex;
    int centerFrame;
    BitmapFont centerSprite;
    int autoMode;
    boolean menuVisible;
    int[] carPosition;
    int angle;
    int cellSize;
    int energy;
    int rate;
    int levelNumber;
    int frameWidth;
    int bestTime;
    int cursor;
    int[] scoreTable;
    char[][] nameTable;
    int[][] levelCounts;
    char[][][] levelNames;
    int currentRow;
    int nextSegmentLevel;
    int bestLevel;
    String titleText;
    String footerText;
    int actionCode;
    boolean hasSession;
    boolean blinkOn;
    int argCount;
    int firstLimit;
    int[] achievements;
    short[] defaultValuesShort;
    int bestTime2;
    boolean debugMode;
    int[] bestTimes2;
    int[][] flags2;
    int[] bestScores;
    boolean ghostEnabled;
    int[] ghostPosition;
    int pickupCount;
    int limitB;
    int scoreValue;
    int localeIndex;
    int pitchAngle;
    int shake;
    int cameraOffset;
    int comboBonus;

    protected final void setState(int i) {
        int previousAction = this.actionCode;
        this.actionCode = i;
        int action = this.actionCode;
        switch (action) {
            case 1: {
                initLayout();
                this.animTick = 0;
                // Masking the sign bit keeps the modulo non-negative, so the roll is 0 to 99 and
                // maxHeat acts as a percentage.
                if ((this.rng.nextInt() & 0x7fffffff) % 100 < this.maxHeat) {
                    this.fadeMode = this.comboBonus = this.bossHp;
                } else {
                    this.comboBonus = 0;
                    this.fadeMode = 0;
                }
                // The first bonus point lies from bonusTime up to cameraY - 1. When cameraY <=
                // bonusTime the random part is 0, which also avoids % by zero.
                int bonusLimit = this.cameraY - this.bonusTime;
                int bonusTime = this.bonusTime;
                int nextRandom = bonusLimit > 0 ? (this.rng.nextInt() & 0x7fffffff) % bonusLimit : 0;
                this.bufferPos = bonusTime + nextRandom;
                this.currentRow = 0;
                this.cameraOffset = -20480;
                this.currentSpeed = 0 << 12;
                this.accum = 0 << 12;
                this.lowMemory = false;
                this.compact = false;
                this.pathLength = (this.rng.nextInt() & 0x7fffffff) % 3;
                this.lastCommand = 0;
                setState2(1);
                if (!this.blinkOn || this.debugMode) {
                    enterSubState(0);
                }
                boostEnergy = 40960;
                // Runs one step right away so rows, sprites and horizon are filled before the
                // first frame. It reads cameraOffset, currentRow and rng, so those must be reset
                // before this call.
                advance(100);
                this.itemCount2 = 0;
                this.bossNames = null;
                this.lastCue = -1;
                this.coins = 0;
                this.dirty = false;
                this.carry = 0;
                this.lastRecordedQ = -2;
                this.slideCount = 0;
                this.scoreValue = 0;
                this.bonusTotal = 42000;
                this.activeSlot2 = 0;
                this.bestTime2 = 0;
                this.baseValue = 0;
                this.audioMgr = 0;
                this.topText = this.emptyLabel;
                this.bottomText = null;
                this.ghostIndex = -1;
                this.countdownTicks = 800;
                return;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // States 2 to 7 set ghostIndex 0 to 5, and only state 2 plays no sound. Each one
                // adds 800 to the countdown started in state 1.
                if ((this.ghostIndex = action - 2) != 0) {
                    playSound(8, action);
                }
                this.countdownTicks += 800;
                return;
            case 8:
                // Entering 8 straight from 7 ends the countdown. From 9 or 10 nothing more
                // happens, and from any other state only the state value changes.
                if (previousAction == 7) {
                    this.ghostIndex = 0;
                    this.countdownTicks += 800;
                    playSound(7, action);
                    setState2(2);
                    return;
                }
                if (previousAction != 9 && previousAction != 10) {
                    return;
                }
                break;
            case 9:
                // The recursive call sees previousAction 9, so state 9 never stays; it becomes 8
                // with no further work.
                setState(8);
                return;
            case 10: {
                playSound(5, 0);
                this.combo = 1000;
                short[] frameData = this.spriteSheet.getFrameData();
                this.logoFrame = frameData[164];
                this.imageWidth = frameData[166];
                this.imageHeight = frameData[167];
                // Centres the image vertically. Half of entry 3 of record centerFrame (7 shorts
                // per record, after 3 leading shorts) and half the image height are taken off the
                // projected position.
                this.backgroundOffset = getOffsetY() + panRight(this.angle, 20480) - this.centerSprite.getFrameData()[3 + this.centerFrame * 7 + 3] / 2 - this.imageHeight / 2;
                // Image.createImage throws IllegalArgumentException for a zero or negative size,
                // so frame entries 166 and 167 must be positive.
                BitmapFont.offscreen = Image.createImage(this.imageWidth, this.imageHeight);
                return;
            }
            case 11:
                if (this.blinkOn) {
                    // findInsertSlot is 0-based and levelNumber is 1-based. Only 1 gets the longer
                    // message and autoMode 1.
                    this.levelNumber = findInsertSlot() + 1;
                }
                if (this.levelNumber == 1) {
                    playSound(4, 0);
                    showMessage(lookupText(238, this.bigGlyphs, 2), 7000, null, 0);
                    this.comboBonus = 4;
                    this.autoMode = 1;
                    return;
                }
                showMessage(lookupText(236, this.bigGlyphs, 2), 3000, null, 0);
                this.autoMode = -1;
                return;
            case 12:
                playSound(1, 0);
                showMessage(lookupText(240, this.bigGlyphs, 2), 1000, null, 0);
                return;
            case 13:
                playSound(1, 0);
                showMessage(lookupText(239, this.bigGlyphs, 2), 1000, null, 0);
                return;
            case 14: {
                // blinkOn takes priority over the pickup count; 15 or more pickups selects item
                // 47.
                if (this.blinkOn) {
                    layoutItem(45);
                    return;
                }
                if (this.pickupCount >= 15) {
                    layoutItem(47);
                    return;
                }
                layoutItem(46);
                return;
            }
            default:
                break;
        }
    }

    protected final void advance(int i) {
        int step = this.cellSize;
        int markerCount = this.markerKinds.length;
        int segmentCount = this.trackSegments.length;
        int row = this.currentRow;
        // cameraOffset is in 12-bit fixed point. Adding 20480 (5.0) looks five units ahead, and
        // the reset value -20480 in state 1 makes this offset 0 at the start.
        int offset = this.cameraOffset + 20480;
        byte segment = this.trackSegments[row];
        int segmentLength = this.segmentLengths[segment];
        // Skip the segments that are already behind
        while (offset >= segmentLength) {
            // Every segment length must be positive, or this loop never ends. Past the last
            // segment the last length keeps being subtracted, so rows do not wrap here, unlike
            // currentRow below.
            row++;
            offset -= segmentLength;
            if (row < segmentCount) {
                segment = this.trackSegments[row];
                segmentLength = this.segmentLengths[segment];
            }
        }
        // Fire the markers passed during this step
        int remaining = offset + step;
        while (row < segmentCount && remaining > 0) {
            int limit = Math.min(segmentLength, remaining);
            for (int m = 0; m < markerCount; m++) {
                if (this.markerSegments[m] == segment) {
                    int markerOffset = this.markerOffsets[m];
                    // Both ends are inclusive. The window runs from offset to offset + step and
                    // spills into following segments with offset 0. Markers never wrap past the
                    // last segment.
                    if (markerOffset >= offset && markerOffset <= limit) {
                        recordEvent(this.markerKinds[m], row);
                    }
                }
            }
            remaining -= segmentLength;
            offset = 0;
            if (++row == segmentCount) {
                break;
            }
            segment = this.trackSegments[row];
            segmentLength = this.segmentLengths[segment];
        }
        this.cameraOffset += this.cellSize;
        int depth = getCurrentDepth();
        if (this.segmentHills[getCurrentIndex()] != 0) {
            int hill = this.segmentHills[getCurrentIndex()];
            // 25735 is 2*pi in 12-bit fixed point
            int circumference = mulFixed(Math.abs(hill), 25735);
            int turn;
            // Pitch change is arc length over radius, and the two 2*pi factors cancel. Depth 4096
            // into a hill of radius 16384 gives about 1024 (0.25). Once the segment is finished
            // the depth is capped at the segment depth.
            if (this.cameraOffset >= depth) {
                turn = divFixed(mulFixed(depth, 25735), circumference);
            } else {
                turn = divFixed(mulFixed(this.cameraOffset, 25735), circumference);
            }
            if (hill > 0) {
                turn = -turn;
            }
            // The turn is added onto lastCommand, which latches the pitch each time a hill segment
            // is left, so pitch accumulates over consecutive hills. A positive hill tilts the
            // pitch negative.
            this.pitchAngle = this.lastCommand + turn;
        }
        for (; this.cameraOffset >= depth; depth = getCurrentDepth()) {
            this.cameraOffset -= depth;
            if (this.segmentHills[getCurrentIndex()] != 0) {
                this.lastCommand = this.pitchAngle;
            }
            for (int n = 0; n < 1; n++) {
                this.currentRow++;
                if (this.currentRow == this.trackSegments.length) {
                    this.currentRow = 0;
                }
            }
        }
        this.animTick += 100;
        int travelledBefore = travelled;
        // This uses the distance before this step's cellSize is added. The next bonus point lands
        // bonusTime plus a random 0 to cameraY - bonusTime - 1 ahead, or exactly bonusTime ahead
        // when that range is not positive.
        if (travelledBefore > this.bufferPos && this.autoMode == 0) {
            int bonus;
            if ((this.rng.nextInt() & 0x7fffffff) % 100 < this.maxHeat) {
                bonus = this.bossHp;
            } else {
                bonus = 0;
            }
            this.comboBonus = bonus;
            int bonusRange = this.cameraY - this.bonusTime;
            int nextBase = travelledBefore + this.bonusTime;
            int extra;
            if (bonusRange > 0) {
                extra = (this.rng.nextInt() & 0x7fffffff) % bonusRange;
            } else {
                extra = 0;
            }
            this.bufferPos = nextBase + extra;
        }
        travelled += this.cellSize;
        lateralOffset = this.carPosition[0];
        if (this.shake >> 12 != 0) {
            // Each step multiplies by -3276/4096, about -0.8, so shake flips sign and decays. It
            // is cleared once shifting right by 12 gives 0, which means it lies in 0 to 4095.
            this.shake = mulFixed(this.shake, -3276);
        } else {
            this.shake = 0;
        }
        int nextRow = this.currentRow + 1;
        // At the last row nextSegmentLevel keeps its old value, because this lookup does not wrap.
        if (nextRow < this.trackSegments.length) {
            this.nextSegmentLevel = levelOf(this.trackSegments[nextRow]);
        }
        // The per-frame lists and zone rows are rebuilt by the projection below. A value of -1
        // means no start or end row this frame.
        this.eventCount = 0;
        this.rectCount = 0;
        this.greenEndRow = -1;
        this.greenStartRow = -1;
        this.flowEndRow = -1;
        this.flowStartRow = -1;
        // Project the upcoming segments onto the screen rows
        int[] axisX = newVec3(4096, 0, 0);
        int[] axisY = newVec3(0, 4096, 0);
        // The camera sits 4.0 units (16384) along z. The axes start as unit vectors (4096) and are
        // rotated after each curved or hilly segment.
        int depthZ = 16384;
        int[] axisZ = newVec3(0, 0, 4096);
        int[] start = popVec();
        start[0] = 0;
        start[1] = 0;
        start[2] = 16384;
        int drawRow = this.currentRow;
        int rowsLeft = viewRows;
        int segmentOffset = this.cameraOffset;
        byte drawSegment = this.trackSegments[drawRow];
        byte eventSegment = drawSegment;
        byte firstSegment = this.trackSegments[drawRow];
        int segmentRemaining = this.segmentLengths[firstSegment] - this.cameraOffset;
        int eventBase = -this.cameraOffset;
        int eventRow = this.currentRow;
        int eventIndex = this.firstObstacle[drawSegment];
        this.startMarkersPlaced = false;
        this.layerCount = 2;
        int segmentsDrawn = 0;
        int prevDistance = 0;
        int ghostPlaced = 0;
        int clamped = 0;
        while (true) {
            int distance = prevDistance;
            // Stops at the far plane 221184 (54.0), after 5 segments, or when the screen rows run
            // out.
            if (depthZ >= 221184 || segmentsDrawn >= 5 || rowsLeft <= 0) {
                break;
            }
            int curve = Math.abs(this.segmentCurves[drawSegment]);
            int curveCircumference = mulFixed(25735, curve);
            int curveRadiusSquared = mulFixed(curve, curve);
            int hill = Math.abs(this.segmentHills[drawSegment]);
            int hillCircumference = mulFixed(25735, hill);
            int hillRadiusSquared = mulFixed(hill, hill);
            int[] end = newVec3(0, 0, 0);
            int forward = computeScaledValue(drawSegment, segmentRemaining, curveCircumference, hillCircumference);
            int[] forwardVec = newVec3(0, 0, 0);
            scaleVec3(axisZ, forward, forwardVec);
            int side = computeOffset(drawSegment, forward, curveRadiusSquared);
            int[] sideVec = newVec3(0, 0, 0);
            scaleVec3(axisX, side, sideVec);
            int rise = 0;
            if (this.segmentHills[drawSegment] != 0) {
                // Height on the hill arc is r - sqrt(r*r - f*f) for forward distance f, negated
                // for hills with a negative value.
                rise = Math.abs(this.segmentHills[drawSegment]) - sqrtFixed(hillRadiusSquared - mulFixed(forward, forward));
                if (this.segmentHills[drawSegment] < 0) {
                    rise = -rise;
                }
            }
            int[] riseVec = newVec3(0, 0, 0);
            scaleVec3(axisY, rise, riseVec);
            int[] upVec = riseVec;
            addVec3(forwardVec, sideVec, end);
            addVec3(end, upVec, end);
            addVec3(start, end, end);
            // Pops and pushes stay balanced: every vector taken in this loop goes back through
            // pushVec once it is no longer read.
            pushVec(forwardVec);
            pushVec(sideVec);
            pushVec(upVec);
            depthZ = depthAtRow(rowsLeft, drawSegment, start, end, axisY);
            int rowOffset;
            if (depthZ < start[2]) {
                rowOffset = segmentOffset;
                depthZ = start[2];
            } else {
                rowOffset = segmentOffset;
            }
            while (true) {
                int previousOffset = rowOffset;
                prevDistance = distance;
                if (depthZ >= 221184 || depthZ < start[2] || depthZ >= end[2] || rowsLeft <= 0) {
                    break;
                }
                int depthInto = depthZ - start[2];
                int depthSpan = end[2] - start[2];
                int along = 0;
                if (depthSpan != 0) {
                    along = mulFixed(divFixed(depthInto, depthSpan), segmentRemaining);
                }
                short[] rowCenters = this.rowCenters;
                rowOffset = segmentOffset + along;
                int rowIndex = viewRows - rowsLeft;
                distance = prevDistance + (rowOffset - previousOffset);
                int screenX;
                if (this.segmentCurves[drawSegment] != 0) {
                    int curvedForward = computeScaledValue(drawSegment, along, curveCircumference, hillCircumference);
                    int curvedSide = computeOffset(drawSegment, curvedForward, curveRadiusSquared);
                    int[] forwardPart = popVec();
                    scaleVec3(axisZ, curvedForward, forwardPart);
                    int[] point = forwardPart;
                    int[] sidePart = popVec();
                    scaleVec3(axisX, curvedSide, sidePart);
                    addVec3(point, sidePart, point);
                    int[] usedSide = sidePart;
                    addVec3(point, start, point);
                    screenX = panLeft(point[0], depthZ);
                    pushVec(point);
                    pushVec(usedSide);
                } else {
                    int[] forwardPart = popVec();
                    scaleVec3(axisZ, along, forwardPart);
                    int[] point = forwardPart;
                    addVec3(point, start, point);
                    screenX = panLeft(point[0], depthZ);
                    pushVec(point);
                }
                rowCenters[rowIndex] = (short) screenX;
                // This gives a stripe band from 0 to 3, with one cycle per 40960 (10.0) of road.
                // The double modulo keeps negative offsets in range: -4096 gives 36864, which is
                // band 3.
                this.rowStripes[viewRows - rowsLeft] = (byte) (((rowOffset % 40960 + 40960) % 40960 << 2) / 40960);
                int eventDistance = -1;
                this.rowHeights[viewRows - rowsLeft] = (byte) (viewRows - panRight(boostEnergy - 16384, depthZ));
                if (eventIndex != -1) {
                    eventDistance = eventBase + this.eventOffsets[eventIndex];
                }
                // Fires each event whose distance falls in (prevDistance, distance], walking into
                // following segments and wrapping at the track end. firstObstacle and lastObstacle
                // give each segment's contiguous index range, with -1 meaning none.
                while (eventDistance <= distance) {
                    checkEvent: {
                        if (eventDistance > prevDistance) {
                            int type = this.trackEventTypes[eventIndex];
                            if (eventIndex != this.focusedEvent) {
                                int hidden;
                                // Types 15, 16 and 17 are drawn only for the focused event.
                                if (type != 15 && type != 16 && type != 17) {
                                    hidden = 0;
                                } else {
                                    hidden = 1;
                                }
                                if (hidden != 0) {
                                    break checkEvent;
                                }
                            }
                            int eventX = this.rowCenters[viewRows - rowsLeft] - (viewRows >> 1) + panLeft(lateralOffset + this.eventLateral[eventIndex], depthZ);
                            if (type != 44 && type != 45 && type != 42 && type != 43) {
                                if (type == 23) {
                                    // At most 15 events and 6 rectangles are kept per frame, and
                                    // further type 23 events are dropped.
                                    if (this.eventCount < 15 && this.rectCount < 6) {
                                        if (type == 23) {
                                            this.eventStarts[this.eventCount] = (short) this.rectCount;
                                            this.eventTypes[this.eventCount] = (byte) type;
                                            int[] markerStart = scaleVec3(axisZ, along - 81920, popVec());
                                            int[] markerPoint = addVec3(start, markerStart, markerStart);
                                            int groundY;
                                            // When the point is behind the camera or projects off
                                            // screen, the bottom edge falls back to viewRows.
                                            if (markerPoint[2] < 0 || (groundY = panRight(markerPoint[1], markerPoint[2])) < 0 || groundY > viewRows) {
                                                groundY = viewRows;
                                            }
                                            // Six ints per rectangle
                                            int base = this.rectCount * 6;
                                            this.rectData[base] = 0;
                                            this.rectData[base + 1] = 255;
                                            this.rectData[base + 2] = 0;
                                            this.rectData[base + 3] = getOffsetY() + rowsLeft;
                                            this.rectData[base + 4] = 176;
                                            this.rectData[base + 5] = groundY - rowsLeft;
                                            this.rectCount++;
                                            pushVec(markerPoint);
                                        }
                                        this.eventEnds[this.eventCount] = (short) this.rectCount;
                                        this.eventCount++;
                                    }
                                } else {
                                    // A negative type stays hidden until it is first seen beyond
                                    // depth 102400 (25.0). The flip is stored back, so from then
                                    // on it is drawn at any depth.
                                    if (type < 0 && depthZ > 102400) {
                                        type = -type;
                                        this.trackEventTypes[eventIndex] = (byte) type;
                                    }
                                    if (type >= 0) {
                                        int spriteY;
                                        if (boostEnergy <= 16384) {
                                            spriteY = rowsLeft;
                                        } else {
                                            spriteY = panRight(16384 - boostEnergy, depthZ);
                                        }
                                        addSprite(eventX, spriteY, type, depthZ);
                                    }
                                }
                            } else {
                                // Types 44 and 45 open and close the green span, and 42 and 43 the
                                // flow span. Each records the screen row and sets compact or
                                // lowMemory.
                                if (type == 44) {
                                    this.greenStartRow = rowsLeft;
                                    this.greenEndRow = -1;
                                    this.compact = true;
                                }
                                if (type == 42) {
                                    this.flowStartRow = rowsLeft;
                                    this.flowEndRow = -1;
                                    this.lowMemory = true;
                                }
                                if (type == 45) {
                                    this.greenStartRow = -1;
                                    this.greenEndRow = rowsLeft;
                                    this.compact = false;
                                }
                                if (type == 43) {
                                    this.flowStartRow = -1;
                                    this.flowEndRow = rowsLeft;
                                    this.lowMemory = false;
                                }
                            }
                        }
                    }
                    eventIndex++;
                    if (eventIndex > this.lastObstacle[eventSegment]) {
                        eventRow++;
                        eventBase += this.segmentLengths[eventSegment];
                        if (eventRow == this.trackSegments.length) {
                            eventRow = 0;
                        }
                        eventSegment = this.trackSegments[eventRow];
                        eventIndex = this.firstObstacle[eventSegment];
                    }
                    if (eventIndex != -1) {
                        eventDistance = eventBase + this.eventOffsets[eventIndex];
                        continue;
                    }
                    eventDistance = -1;
                }
                // The two start markers are added once per frame, on the row whose distance
                // crosses 4096 (1.0).
                if (!this.startMarkersPlaced && 4096 >= prevDistance && 4096 < distance) {
                    this.startMarkersPlaced = true;
                    addSprite(viewRows >> 1, panRight(this.angle, 20480), 47, depthZ);
                    addSprite(viewRows >> 1, panRight(-this.angle, 20480), 48, depthZ);
                }
                if (ghostPlaced == 0) {
                    short center = this.rowCenters[viewRows - rowsLeft];
                    ghostPlaced = 0;
                    if (this.ghostEnabled) {
                        // The ghost distance is taken relative to the camera, 16384 ahead of the
                        // travelled point, and at most one ghost sprite is added per frame.
                        int ghostDistance = this.ghostPosition[1] - travelled - 16384;
                        if (ghostDistance >= prevDistance && ghostDistance < distance) {
                            int ghostX = center - (viewRows >> 1) + panLeft(this.ghostPosition[0] + lateralOffset, depthZ);
                            int ghostY;
                            if (boostEnergy > 16384) {
                                depthZ = this.ghostPosition[1] - travelled;
                                ghostY = panRight(0, depthZ);
                            } else {
                                ghostY = rowsLeft;
                            }
                            ghostPlaced = 1;
                            addSprite(ghostX, ghostY, 49, depthZ);
                        }
                    }
                }
                // Only every second screen row is sampled.
                rowsLeft -= 2;
                depthZ = depthAtRow(rowsLeft, drawSegment, start, end, axisY);
                // The first time a row lands beyond the far plane it is redone at 221183, so the
                // last row sits just inside the far plane; on later passes the loop breaks.
                if (depthZ >= 221184 && clamped == 0) {
                    clamped = 1;
                    rowsLeft += 2;
                    depthZ = 221183;
                }
            }
            if (this.segmentCurves[drawSegment] != 0) {
                int curveValue = this.segmentCurves[drawSegment];
                int turnCircumference = mulFixed(Math.abs(curveValue), 25735);
                // Same arc rule as the pitch: heading turns by segment length over radius, and the
                // X and Z axes rotate with it. A negative curve turns negative; for hills a
                // positive value turns negative and Y and Z rotate.
                int turn = divFixed(mulFixed(segmentRemaining, 25735), turnCircumference);
                if (curveValue < 0) {
                    turn = -turn;
                }
                int[] rotated = copyVec3(axisZ);
                rotateVecXZ(rotated, turn, axisZ);
                System.arraycopy(axisX, 0, rotated, 0, 3);
                rotateVecXZ(rotated, turn, axisX);
                pushVec(rotated);
            }
            if (this.segmentHills[drawSegment] != 0) {
                int hillValue = this.segmentHills[drawSegment];
                int turnCircumference = mulFixed(Math.abs(hillValue), 25735);
                int turn = divFixed(mulFixed(segmentRemaining, 25735), turnCircumference);
                if (hillValue > 0) {
                    turn = -turn;
                }
                int[] rotated = copyVec3(axisZ);
                rotateVec2Around(rotated, turn, axisZ);
                System.arraycopy(axisY, 0, rotated, 0, 3);
                rotateVec2Around(rotated, turn, axisY);
                pushVec(rotated);
            }
            // The next segment starts where this one ended, at its own beginning and full length.
            System.arraycopy(end, 0, start, 0, 3);
            drawRow++;
            if (drawRow == this.trackSegments.length) {
                drawRow = 0;
            }
            drawSegment = this.trackSegments[drawRow];
            segmentRemaining = this.segmentLengths[drawSegment];
            segmentOffset = 0;
            segmentsDrawn++;
            pushVec(end);
        }
        this.drawnRows = viewRows - rowsLeft;
        pushVec(start);
        pushVec(axisX);
        pushVec(axisY);
        pushVec(axisZ);
        int pitch = this.pitchAngle;
        int pitchSquared = mulFixed(pitch, pitch);
        // Horizon shift from a polynomial of the pitch angle
        int tilt = 54 * mulFixed(mulFixed(mulFixed(832, pitchSquared) + 1300, pitchSquared) + 4096, pitch);
        this.horizonY = getOffsetY() + panRight(tilt, 221184);
        if (this.segmentCurves[getCurrentIndex()] != 0) {
            int drift = getSpeedBoost(this.cellSize) * -7;
            if (drift != 0) {
                // Integer division truncates toward zero, so currentSpeed gets a fifth of the
                // drift while accum gets all of it. A drift of -7 adds -1 to currentSpeed.
                this.currentSpeed += drift / 5;
                this.accum += drift;
            }
        }
    }

    public final boolean saveProgress(int i) {
        boolean z = false;
        // Writes only for i up to 4 and only when canPersist is set; otherwise it returns false.
        if (i <= 4 && this.canPersist) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The write order here is the layout of record "a", so a reader must consume the same
            // types in the same order.
            try {
                dataOutputStream.writeUTF(new String(this.boardChars));
                dataOutputStream.writeInt(this.scoreTable != null ? this.scoreTable.length : 0);
                // nameTable needs at least as many rows as scoreTable.
                for (int n = 0; n < (this.scoreTable != null ? this.scoreTable.length : 0); n++) {
                    dataOutputStream.writeUTF(new String(this.nameTable[n]));
                    dataOutputStream.writeInt(this.scoreTable[n]);
                }
                // The count written is level 0's length, yet entries of all 16 levels follow, each
                // bounded by that level's own array. levelNames must match levelCounts in shape.
                dataOutputStream.writeInt(this.levelCounts[0] != null ? this.levelCounts[0].length : 0);
                int level = 0;
                while (level < 16) {
                    for (int n = 0; n < (this.levelCounts[level] != null ? this.levelCounts[level].length : 0); n++) {
                        dataOutputStream.writeUTF(new String(this.levelNames[level][n]));
                        dataOutputStream.writeInt(this.levelCounts[level][n]);
                    }
                    level++;
                }
                // flags2, achievements, bestScores and bestTimes2 need 16 entries each, each
                // flags2 row needs 4, and defaultValuesShort needs 6.
                for (int n = 0; n < 16; n++) {
                    int[] levelFlags = this.flags2[n];
                    for (int m = 0; m < 4; m++) {
                        dataOutputStream.writeInt(levelFlags[m]);
                    }
                }
                dataOutputStream.writeUTF(new String(getDisplayText(false)));
                dataOutputStream.writeInt(this.bestLevel);
                // writeUTF throws for null or for more than 65535 encoded bytes, which ends in the
                // catch below.
                dataOutputStream.writeUTF(this.titleText);
                dataOutputStream.writeUTF(this.footerText);
                int[] achievements = this.achievements;
                for (int n = 0; n < 16; n++) {
                    dataOutputStream.writeInt(achievements[n]);
                }
                dataOutputStream.writeInt(this.argCount);
                dataOutputStream.writeInt(this.firstLimit);
                short[] defaultValues = this.defaultValuesShort;
                for (int n = 0; n < 6; n++) {
                    dataOutputStream.writeShort(defaultValues[n]);
                }
                int[] bestScores = this.bestScores;
                int[] bestTimes = this.bestTimes2;
                for (int n = 0; n < 16; n++) {
                    dataOutputStream.writeInt(bestScores[n]);
                    dataOutputStream.writeInt(bestTimes[n]);
                }
                dataOutputStream.writeInt(currentValue());
                dataOutputStream.writeInt(this.frameWidth);
                dataOutputStream.writeInt(this.limitB);
                dataOutputStream.writeInt(this.bestTime);
                dataOutputStream.writeInt(activeIndex);
                dataOutputStream.flush();
                z = saveRecord(byteArrayOutputStream.toByteArray(), "a");
                try {
                    dataOutputStream.close();
                } catch (Exception e) {
                }
            } catch (Throwable th) {
                // After closing, any Exception is swallowed and false is returned; only an Error
                // escapes through the rethrow.
                try {
                    dataOutputStream.close();
                    throw th;
                } catch (Exception e) {
                }
            }
        }
        return z;
    }

    final boolean saveFlags(int i) {
        boolean z;
        boolean z2 = false;
        if (i <= 4) {
            if (this.canPersist) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                try {
                    dataOutputStream.writeBoolean(this.cameraLocked);
                    dataOutputStream.writeInt(this.localeIndex);
                    dataOutputStream.flush();
                    z = saveRecord(byteArrayOutputStream.toByteArray(), "b");
                    try {
                        dataOutputStream.close();
                    } catch (Exception e) {
                    }
                } catch (Throwable th) {
                    z = false;
                    try {
                        dataOutputStream.close();
                        throw th;
                    } catch (Exception e2) {
                    }
                }
            } else {
                z = false;
            }
        } else {
            z = false;
        }
        // hasSession is the inverse of the result: it is true whenever nothing was saved,
        // including skipped calls.
        if (!z) {
            z2 = true;
        }
        this.hasSession = z2;
        return z;
    }
}
