package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Game screen and state machine. It also holds the command queue, the key-state table, the
 * frame-stepper stack and the sound players; key and sound state each have their own lock.
 */
public final class RallyCanvas extends GameCanvas implements Runnable {
    private volatile boolean closing;
    public static int activeIndex = -1;
    static int trackLength;
    static int horizonOffset;
    protected int selectedValue;
    protected char[] textBuffer;
    private int stepCount;
    private boolean paused;
    private int[] trackPoints;
    private char[][] menuTexts;
    private int[] lanePositions;
    private BitmapFont headerSprite;
    private boolean ready;
    private char[][] helpLines;
    private int[] cooldowns;
    private int[] segmentData;
    private BitmapFont cursorSprite;
    private int lastTime;
    private int[] depths;
    private long startTime;
    private Vector entities;
    private int[] textIndex;
    private int scrollY;
    private int scrollX;
    private int offset;
    private byte[] keyBytes;
    private int lapCount;
    private int[] animFrames;
    private BitmapFont[] tileSprites;
    private short[] firstObstacle;
    private byte[] flags;
    private byte[] panBuffer;
    private byte[] eventKinds;
    private int[] animValues;
    private short[] obstacleStarts;
    private short[] obstacleEnds;
    private int groupCount;
    private int lastCue;
    /**
     * Ring buffer of pending commands. commandHead is the oldest slot, commandCount how many are
     * live, and commandTotal counts enqueues since the queue last emptied.
     */
    private int[] commandQueue;
    private int entryCount;
    private int commandHead;
    private int commandCount;
    private int commandTotal;
    private char[][] trackNames;
    private BitmapFont resultMenu;
    private char[][] lines;
    private BitmapFont bodyFont;
    private BitmapFont font;
    private boolean hintShown;
    private Object cmdAccept;
    private Object cmdCancel;
    private Object altSoftKey;
    private Object emptyLabel;
    private Object cmdHelp;
    private byte[] laneTypes;
    private int[] bounceTable;
    private byte[] eventFlags;
    private short[] eventStarts;
    private short[] eventEnds;
    private byte[] eventTypes;
    private int[] noteOffsets;
    private int returnState;
    private int previousState;
    private int channelCount;
    private int soundPriority;
    private int charSize;
    /**
     * Stack of frame-stepper records, eight shorts each: current, step, limit, steps, max,
     * previous, reversed flag, jump flag. frameTop indexes the top record and is -1 when the stack
     * is empty.
     */
    public short[] frameTable;
    public Object topText;
    public Object bottomText;
    public int selectedItem;
    public char[] nameBuffer;
    public Vector activePlayers;
    public byte[][] rawSounds;
    public Player[] players;
    public String[] soundTypes;
    public int frameTop;
    public Object soundLock;
    public boolean soundEnabled;
    public int currentSound;
    int[] curveTable;
    int[] heightTable;
    int[] widthTable;
    BitmapFont hudSprite;
    BitmapFont carSprite;
    BitmapFont backgroundSprite;
    boolean visible;
    int[] carPosition;
    int[] targetPosition;
    int steering;
    int tick;
    int yPos;
    int zPos;
    Image splashImage;
    char[][] introLines;
    Image logoImage;
    int speed;
    Image fontImage;
    Image bottomImage;
    int[] roadColors;
    BitmapFont auxSprite;
    BitmapFont menuSprite;
    String playerName;
    int score;
    boolean bonusMode;
    boolean debugMode;
    boolean loaded;
    int[] ghostData;
    int[] contentTop;
    int[] contentBottom;
    String platformCode;
    boolean scoreSubmitted;
    DialogManager dialogs;
    int rallyIndex;
    int resultTime;
    int[] resultData;
    boolean resumePending;
    Object keyLock;
    int language;
    /**
     * One slot per mapped key, 23 in all, holding state bits. A state of 1 replaces the slot and
     * other states are ORed in.
     */
    int[] keyStates;

    /**
     * Runs the entry work for state next, coming from previous. Some branches queue load commands
     * and others jump straight on through changeState.
     */
    private void transition(int previous, int next) {
        switch (next) {
            case 1:
                enqueueCommand(14);
                enqueueCommand(18);
                enqueueCommand(1);
                enqueueCommand(2);
                enqueueCommand(19);
                enqueueCommand(16);
                enqueueCommand(0);
                enqueueCommand(15);
                enqueueCommand(17);
                enqueueCommand(3);
                enqueueCommand(4);
                return;
            case 2:
            case 11:
                // Only leaving a race state (4, 5 or 6) frees the race data. Reaching a menu from
                // anywhere else keeps it.
                if (previous == 4 || previous == 5 || previous == 6) {
                    // leaving the race: drop everything it loaded
                    trackNames = null;
                    keyBytes = null;
                    segmentData = null;
                    depths = null;
                    trackPoints = null;
                    noteOffsets = null;
                    eventTypes = null;
                    obstacleStarts = null;
                    obstacleEnds = null;
                    heightTable = null;
                    roadColors = null;
                    curveTable = null;
                    widthTable = null;
                    tileSprites = null;
                    lanePositions = null;
                    eventKinds = null;
                    animValues = null;
                    laneTypes = null;
                    bounceTable = null;
                    eventFlags = null;
                    eventStarts = null;
                    eventEnds = null;
                    auxSprite = null;
                    cooldowns = null;
                    firstObstacle = null;
                    flags = null;
                    panBuffer = null;
                    bottomImage = null;
                    fontImage = null;
                    animFrames = null;
                    hudSprite = null;
                    backgroundSprite = null;
                    contentTop = null;
                    contentBottom = null;
                    carSprite = null;
                    ghostData = null;
                    zPos = 0;
                    loaded = false;
                    resultMenu = null;
                    // Called after every reference is nulled, so the arrays are unreachable when
                    // memory is reclaimed.
                    freeMemory();
                }
                topText = null;
                bottomText = null;
                enqueueCommand(4);
                return;
            // State 3 only routes onward by where it came from. Coming from 9, it goes back to the
            // state saved in previousState.
            case 3:
                if (previous == 2) {
                    changeState(6);
                    return;
                }
                if (previous == 1) {
                    if (language != -1) {
                        changeState(1);
                        return;
                    }
                    changeState(0);
                    return;
                }
                if (previous == 7) {
                    changeState(7);
                    return;
                }
                if (previous == 8) {
                    changeState(1);
                    return;
                }
                if (previous == 9) {
                    changeState(previousState);
                    return;
                }
                break;
            case 4:
                // Only a race state reaches 69 from here. Sounds are stopped only when leaving
                // state 5.
                if (previous != 5 && previous != 6) {
                    break;
                }
                if (previous == 5) {
                    stopAllSounds();
                }
                changeState(69);
                break;
            case 6:
                splashImage = null;
                logoImage = null;
                // falls through
            case 5:
            case 10:
                if (next == 6) {
                    // Coming back from 4 resumes the loaded race. Any other origin picks the next
                    // track and queues a full reload.
                    if (previous != 4) {
                        freeMemory();
                        resetState();
                        // activeIndex cycles through 0..5 and maps to track 88 + activeIndex. For
                        // example, without bonus mode, going from 1 gives 2 (track 90), which is
                        // skipped to 3 (91) and then to 4. From 4 it gives 5 (93), which wraps to
                        // 0 while rallyIndex is below 8.
                        activeIndex = (activeIndex + 1) % 6;
                        // tracks 90 and 91 are only playable in bonus mode
                        if (!bonusMode) {
                            if (88 + activeIndex == 90) {
                                activeIndex++;
                            }
                            if (88 + activeIndex == 91) {
                                activeIndex++;
                            }
                        }
                        if (rallyIndex < 8 && 88 + activeIndex == 93) {
                            activeIndex = 0;
                        }
                        if (previous == 3) {
                            introLines = null;
                            freeMemory();
                        }
                        // Memory is freed and the cache cleared before the loads are queued, so
                        // they run against freed memory.
                        BitmapFont.clearCache();
                        enqueueCommand(8);
                        enqueueCommand(6);
                        enqueueCommand(9);
                        // Command 7 is queued for normal races, and in bonus mode only with
                        // debugMode on.
                        if (!bonusMode || debugMode) {
                            enqueueCommand(7);
                        }
                        enqueueCommand(13);
                        enqueueCommand(10);
                        enqueueCommand(12);
                        enqueueCommand(11);
                        enqueueCommand(5);
                    }
                    selectScreen(0);
                    topText = null;
                    bottomText = null;
                    return;
                }
                if (next == 10) {
                    if (!bonusMode) {
                        // A score is offered once per result. SPR and NXT submit here through
                        // state 79, which then returns to the next state. Every other platform
                        // goes to state 76.
                        if (canSubmitScore() && !scoreSubmitted) {
                            if (!platformCode.equals("SPR") && !platformCode.equals("NXT")) {
                                changeState(76);
                                return;
                            }
                            enterStateWithReturn(79, nextMenuState());
                            submitScore(resultTime, encodeResult(resultData),
                                    new StringBuffer().append("rally").append(Integer.toString(rallyIndex)).toString(),
                                    false);
                            return;
                        }
                        changeState(nextMenuState());
                        return;
                    }
                    if (canSubmitScore() && !scoreSubmitted) {
                        if (!platformCode.equals("SPR") && !platformCode.equals("NXT")) {
                            changeState(76);
                            return;
                        }
                        enterStateWithReturn(79, 80);
                        submitScore(resultTime, encodeResult(resultData),
                                new StringBuffer().append("rally").append(Integer.toString(rallyIndex)).toString(), false);
                        return;
                    }
                    changeState(36);
                    return;
                }
                if (next == 5) {
                    if (previous == 6) {
                        resumeGame(1);
                        // A resume request made while paused is acted on once, then cleared.
                        if (resumePending) {
                            resumePending = false;
                            runAction(4);
                            return;
                        }
                    } else if (previous == 4) {
                        selectScreen(0);
                        return;
                    }
                }
                break;
            case 7:
            case 8:
                enqueueCommand(0);
                enqueueCommand(4);
                return;
            case 9:
                changeState(3);
                return;
            default:
                break;
        }
    }

    /**
     * After openDialog, the first call reopens the dialog with the chosen selection shifted down
     * by two and clears the flag. Later calls store the menu and go to returnState.
     */
    public final void returnToMenu(BitmapFont prevMenu) {
        int menuState = this.returnState;
        if (closing) {
            closing = false;
            dialogs.show(new StringBuffer().append("rally").append(Integer.toString(rallyIndex)).toString(),
                    prevMenu.selection - 2, 1, this);
            return;
        }
        this.menuSprite = prevMenu;
        changeState(menuState);
    }

    protected final void openDialog() {
        closing = true;
        dialogs.show(new StringBuffer().append("rally").append(Integer.toString(rallyIndex)).toString(), 0, 1, this);
    }

    /**
     * Builds "rank, separator, name, separator, value". The value is formatted as a time when
     * asTime is set and as a plain number otherwise.
     */
    protected final char[] formatLine(int rank, char[] name, int value, boolean asTime) {
        StringBuffer line = new StringBuffer();
        line.append(rank);
        line.append(lookupText(41, lines, 0));
        line.append(" ");
        // long names are cut to twelve characters and an ellipsis
        if (name.length > 12) {
            StringBuffer shortened = new StringBuffer();
            // For example, a 15-character name keeps characters 0..11 and gets the ellipsis text
            // appended.
            shortened.append(name, 0, 12);
            shortened.append(lookupText(25, lines, 0));
            name = shortened.toString().toCharArray();
        }
        line.append(name);
        line.append(lookupText(40, lines, 0));
        if (asTime) {
            line.append(formatTime(value, textBuffer, false));
        } else {
            line.append(value);
        }
        return line.toString().toCharArray();
    }

    protected final BitmapFont createMenu(int id, int rightKey) {
        switch (id) {
            case 15:
            case 73:
                buildLabelSprite(id, 1, lookupText(9, lines, 0), -2, rightKey, altSoftKey, cmdCancel, font);
                addEntry(id, 0, lookupText(23, lines, 0), null, 16, bodyFont);
                addEntry(id, 1, lookupText(22, lines, 0), null, 17, bodyFont);
                return finishMenu();
            case 16:
                return createEntry(id, 9, rightKey, lines, 0, 24, null, lookupText(23, lines, 0));
            case 17:
                {
                    // The second slot is left null.
                    char[][] extra = new char[2][];
                    extra[0] = (char[]) emptyLabel;
                    return createEntry(id, 9, rightKey, lines, 0, 39, extra, lookupText(22, lines, 0));
                }
            default:
                return null;
        }
    }

    private BitmapFont createEntry(int id, int style, int rightKey, char[][] texts, int textBase, int textId,
            char[][] extra, char[] title) {
        Object cancel = null;
        // Only ids 16, 17 and 18 get a cancel command. Other ids show accept alone.
        if (id == 16 || id == 17 || id == 18) {
            cancel = cmdCancel;
        }
        buildLabelSprite(id, 9, title, -2, rightKey, cmdAccept, cancel, font);
        addEntry(id, 0, lookupText(textId, texts, textBase), extra, -1, bodyFont);
        return finishMenu();
    }

    protected final BitmapFont buildConfirmMenu() {
        int rightKey;
        // With no entries the right soft key is hidden (-3). Otherwise it carries the help command
        // on key -1.
        if (entryCount == 0) {
            rightKey = -3;
        } else {
            rightKey = -1;
        }
        Object rightCommand;
        if (entryCount == 0) {
            rightCommand = null;
        } else {
            rightCommand = cmdHelp;
        }
        buildLabelSprite(50, 13, null, -3, rightKey, null, rightCommand, font);
        addEntry(50, 0, lookupText(13, lines, 0), null, -1, bodyFont);
        BitmapFont confirmMenu = finishMenu();
        confirmMenu.setTimeout(60000);
        return confirmMenu;
    }

    /**
     * With no steering direction lean is zero and the full maxAngle is returned. Otherwise lean is
     * the car's distance from the side it steers toward (16384 ∓ position). That distance, times
     * 20480/(100 << 12) of maxAngle and divided by 2 << 14, is taken off maxAngle.
     */
    private int computeAngle() {
        int maxAngle;
        if (raceMode() != 0) {
            maxAngle = 204800;
        } else {
            maxAngle = 34133;
        }
        int position = carPosition[0];
        int direction = steerDirection(steering);
        int divisor = 2 << 14;
        int lean = 0;
        if (direction <= 0) {
            if (direction < 0) {
                lean = 16384 + position;
            }
        } else {
            lean = 16384 - position;
        }
        return maxAngle - divFixed(mulFixed(lean, divFixed(mulFixed(20480, maxAngle), 100 << 12)), divisor);
    }

    /**
     * Returns where the line for this lane meets the segment, or -1 when it never does. A nonzero
     * depths entry marks a curved segment, solved as a line–circle intersection; otherwise a
     * straight-line intersection is used.
     */
    private int computeTimeToHit(int lane, int index, int[] start, int[] end, int[] direction) {
        if (depths[index] != 0) {
            int[] origin = popVec();
            int radius = depths[index];
            int[] offsetVec = scaleVec(direction, radius, popVec());
            int[] center = addVec(start, offsetVec, origin);
            int[] near = newVec3(0, horizonOffset, 0);
            int[] far = newVec3(0, horizonOffset + 16384 - (lane << 15) / trackLength, 16384);
            int[] nearRel = subtractVec(near, center, near);
            int[] farRel = subtractVec(far, center, far);
            int dz = farRel[2] - nearRel[2];
            int dy = farRel[1] - nearRel[1];
            int length = sqrtFixed(mulFixed(dz, dz) + mulFixed(dy, dy));
            int cross = mulFixed(nearRel[2], farRel[1]) - mulFixed(farRel[2], nearRel[1]);
            int lengthSquared = mulFixed(length, length);
            // This is the circle-line discriminant, r²·L² − D². Negative means no hit, zero means
            // a tangent with a single root.
            int discriminant = mulFixed(mulFixed(radius, radius), lengthSquared) - mulFixed(cross, cross);
            int hit;
            if (discriminant >= 0) {
                if (discriminant != 0) {
                    int sign = 4096;
                    if (dy < 0) {
                        sign = -4096;
                    }
                    int base = mulFixed(cross, dy);
                    int step = mulFixed(sign, dz);
                    int root = sqrtFixed(discriminant);
                    hit = center[2] + divFixed(base + mulFixed(step, root), lengthSquared);
                    int other = center[2] + divFixed(base - mulFixed(step, root), lengthSquared);
                    // The sign of radius picks which of the two roots is used.
                    if (radius > 0 ? hit <= other : hit > other) {
                        hit = other;
                    }
                } else {
                    hit = divFixed(mulFixed(cross, dy), lengthSquared) + center[2];
                }
            } else {
                hit = -1;
            }
            // center shares origin's array, and nearRel and farRel share near and far, so these
            // four pushes cover every vector used above.
            pushVec(center);
            pushVec(offsetVec);
            pushVec(nearRel);
            pushVec(farRel);
            return hit;
        }
        // A flat segment (equal heights) uses the depth scale directly.
        if (start[1] == end[1]) {
            return computeDepthScale(lane, 0);
        }
        int sideY = horizonOffset + 16384 - (lane << 15) / trackLength - horizonOffset;
        int base = mulFixed(-16384, horizonOffset);
        int dy = end[1] - start[1];
        int dz = start[2] - end[2];
        int constant = mulFixed(dy, start[2]) + mulFixed(dz, start[1]);
        int divisor = mulFixed(sideY, dz) - mulFixed(dy, -16384);
        // A zero divisor means the two lines are parallel, so there is no hit.
        if (divisor != 0) {
            return divFixed(mulFixed(dz, base) - mulFixed(-16384, constant), divisor);
        }
        return -1;
    }

    /**
     * Swept box test. Returns the first contact time as a fraction where 4096 means the whole
     * step, or -1. Boxes that already overlap at their current positions also give -1.
     */
    public static final int computeIntersectTime(int[] previousA, int[] positionA, int[] sizeA, int[] previousB,
            int[] positionB, int[] sizeB) {
        int[] movedA = new int[2];
        deltaVec2(previousA, positionA, movedA);
        int[] velocityA = movedA;
        int[] velocityB = new int[2];
        deltaVec2(previousB, positionB, velocityB);
        int[] relative = new int[2];
        deltaVec2(velocityB, velocityA, relative);
        int[] entry = newVec2(0, 0);
        int[] exit = newVec2(4096, 4096);
        if (!rectsOverlap(positionA[0], positionA[1], sizeA[0], sizeA[1], positionB[0], positionB[1], sizeB[0],
                sizeB[1])) {
            for (int axis = 0; axis < 2; axis++) {
                int minA = positionA[axis];
                int maxA = minA + sizeA[axis];
                int minB = positionB[axis];
                int maxB = minB + sizeB[axis];
                int velocity = relative[axis];
                if (velocity != 0) {
                    if (minB < maxA) {
                        if (maxB <= minA) {
                            if (velocity > 0) {
                                entry[axis] = divFixed(minA - maxB, velocity);
                            } else {
                                // Integer.MAX_VALUE marks an axis that is never entered, so the
                                // max below fails the 4096 check.
                                entry[axis] = Integer.MAX_VALUE;
                            }
                        }
                    } else if (velocity < 0) {
                        entry[axis] = divFixed(maxA - minB, velocity);
                    } else {
                        entry[axis] = Integer.MAX_VALUE;
                    }
                    if (maxB > minA && velocity < 0) {
                        exit[axis] = divFixed(minA - maxB, velocity);
                    } else if (minB < maxA && velocity > 0) {
                        exit[axis] = divFixed(maxA - minB, velocity);
                    }
                } else {
                    int overlapping;
                    if (minB < maxA && maxB > minA) {
                        overlapping = 1;
                    } else {
                        overlapping = 0;
                    }
                    if (overlapping == 0) {
                        entry[axis] = Integer.MAX_VALUE;
                    }
                }
            }
            int max = Math.max(entry[0], entry[1]);
            // Contact needs the latest entry to come no later than the earliest exit and within
            // this step.
            if (max <= Math.min(exit[0], exit[1]) && max <= 4096) {
                return max;
            }
        }
        return -1;
    }

    /**
     * Returns the lines of one text block in the current language, falling back to index 0 when
     * none is set. Returns null if the file cannot be opened.
     */
    public final char[][] loadText(int block) {
        int lang;
        if (language == -1) {
            lang = 0;
        } else {
            lang = language;
        }
        char[][] result = null;
        // every path in the list is nine characters long
        String path = "/EN.jutf8/FR.jutf8/IT.jutf8/DE.jutf8/ES.jutf8".substring(lang * 9, lang * 9 + 9);
        DataInputStream stream;
        try {
            stream = BitmapFont.openStream(path);
        } catch (Exception e) {
            return result;
        }
        try {
            // The header is a count N followed by 2N ints. Block b covers lines from entry 2b up
            // to, but not including, entry 2b+1.
            textIndex = new int[stream.readShort() << 1];
            for (int n = 0; n < textIndex.length; n++) {
                textIndex[n] = stream.readInt();
            }
            int line = 0;
            int first = textIndex[block << 1];
            int end = textIndex[(block << 1) + 1];
            char[][] blockLines = new char[end - first][];
            int count = 0;
            result = blockLines;
            // The loop ends when readUTF throws at end of stream. The catch below absorbs that,
            // and the filled result is still returned.
            while (true) {
                String text = stream.readUTF();
                if (text == null) {
                    break;
                }
                if (line >= first && line < end) {
                    blockLines[count] = text.toCharArray();
                    count++;
                }
                line++;
            }
        } catch (Exception e) {
            // reading ends at the end of the file
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * A sound starts only when nothing is current, the current player is not STARTED, or the new
     * priority is strictly higher. Equal priority never interrupts.
     */
    public final void playSound(int sound, int priority) {
        if (soundEnabled && (players[sound] != null || rawSounds[sound] != null)) {
            synchronized (soundLock) {
                if (this.currentSound == -1 || players[this.currentSound].getState() != Player.STARTED
                        || this.soundPriority < priority) {
                    if (players[sound] == null && rawSounds[sound] != null) {
                        // release the single loaded player before creating another
                        if (activePlayers.size() == 1) {
                            Object player = activePlayers.elementAt(0);
                            for (int n = 0; n < players.length; n++) {
                                if (players[n] == player) {
                                    stopPlayer(n);
                                    break;
                                }
                            }
                        }
                        // A player built from raw bytes stays in players[sound] until stopPlayer
                        // closes it.
                        players[sound] = createPlayer(new ByteArrayInputStream(rawSounds[sound]), soundTypes[sound]);
                    }
                    stopPlayerAt(this.currentSound);
                    this.currentSound = sound;
                    this.soundPriority = priority;
                    try {
                        // activePlayers is kept in play order, with the most recent player last.
                        if (activePlayers.size() == 0
                                || activePlayers.elementAt(activePlayers.size() - 1) != players[sound]) {
                            activePlayers.removeElement(players[sound]);
                            activePlayers.addElement(players[sound]);
                        }
                        try {
                            players[sound].setLoopCount(1);
                        } catch (Exception e) {
                        }
                        // Start, stop and rewinding to 0 before the final start make each call
                        // play from the beginning.
                        players[sound].start();
                        players[sound].stop();
                        players[sound].setMediaTime(0L);
                        players[sound].start();
                    } catch (Exception e) {
                        // Any playback failure stops every sound.
                        stopAllSounds();
                    }
                }
            }
        }
    }

    private void stopPlayer(int index) {
        synchronized (soundLock) {
            try {
                activePlayers.removeElement(players[index]);
                players[index].stop();
                players[index].close();
                players[index] = null;
                if (currentSound == index) {
                    currentSound = -1;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Every key with bit 4 or bit 1 set also gets bit 2.
     */
    public final void markFlags() {
        synchronized (keyLock) {
            for (int key = 0; key < 23; key++) {
                if ((keyStates[key] & 4) != 0 || (keyStates[key] & 1) != 0) {
                    keyStates[key] |= 2;
                }
            }
        }
    }

    /**
     * Digits 0–9 map to slots 0–9, '*' to 10 and '#' to 11, and the negative game-key codes to
     * 14–22. Unmapped codes are ignored.
     */
    private void setKeyState(int keyCode, int state) {
        int key;
        if (keyCode >= 48 && keyCode <= 57) {
            key = keyCode - 48;
        } else {
            switch (keyCode) {
                case -11:
                    key = 20;
                    break;
                case -8:
                    key = 19;
                    break;
                case -7:
                    key = 22;
                    break;
                case -6:
                    key = 21;
                    break;
                case -5:
                    key = 14;
                    break;
                case -4:
                    key = 18;
                    break;
                case -3:
                    key = 17;
                    break;
                case -2:
                    key = 16;
                    break;
                case -1:
                    key = 15;
                    break;
                case 35:
                    key = 11;
                    break;
                case 42:
                    key = 10;
                    break;
                default:
                    key = -1;
                    break;
            }
        }
        synchronized (keyLock) {
            if (key != -1) {
                if (state != 1) {
                    keyStates[key] |= state;
                } else {
                    keyStates[key] = state;
                }
            }
        }
    }

    public final void enqueueCommand(int command) {
        // An empty queue always restarts on a fresh ten-slot array with the counters reset.
        if (commandCount == 0) {
            commandQueue = new int[10];
            commandHead = 0;
            commandTotal = 0;
        }
        // grow the ring buffer when it is full
        int capacity = commandQueue.length;
        // When full, the contents are unrolled so the head lands at index 0. For example, capacity
        // 10 with head 7 copies slots 7..9 then 0..6 into a 20-slot array, and the next command
        // goes in slot 10.
        if (commandCount == capacity) {
            int[] grown = new int[capacity + 10];
            int tail = capacity - commandHead;
            System.arraycopy(commandQueue, commandHead, grown, 0, tail);
            System.arraycopy(commandQueue, 0, grown, tail, commandHead);
            commandQueue = grown;
            commandHead = 0;
            capacity += 10;
        }
        int pos = (commandHead + commandCount) % capacity;
        commandQueue[pos] = command;
        commandCount++;
        commandTotal++;
    }

    /**
     * Steps the top record by one on the forward or back key. The jump key 14 moves by step,
     * capped at max - 1. The reversed flag swaps the forward and back keys from 16/15 to 18/17.
     */
    public final void advanceFrame() {
        if (frameTop != -1) {
            int base = frameTop << 3;
            int reversed;
            if (frameTable[base + 6] != 1) {
                reversed = 0;
            } else {
                reversed = 1;
            }
            short current = frameTable[base];
            short limit = frameTable[base + 2];
            short previous = frameTable[base + 5];
            short max = frameTable[base + 4];
            short step = frameTable[base + 1];
            int jumpAllowed;
            if (frameTable[base + 7] != 1) {
                jumpAllowed = 0;
            } else {
                jumpAllowed = 1;
            }
            int forwardKey;
            if (reversed != 0) {
                forwardKey = 18;
            } else {
                forwardKey = 16;
            }
            if (!isKeyDown(forwardKey)) {
                int backKey;
                if (reversed == 0) {
                    backKey = 15;
                } else {
                    backKey = 17;
                }
                if (!isKeyDown(backKey)) {
                    if (jumpAllowed != 0 && isKeyDown(14)) {
                        if (current < max - step) {
                            previous = current;
                            current = (short) Math.min(current + step, max - 1);
                        } else {
                            previous = current;
                        }
                    }
                } else {
                    previous = current;
                    // Backing off never goes below 0, and forward movement never goes past limit.
                    current = (short) Math.max(current - 1, 0);
                }
            } else if (current < limit) {
                previous = current;
                current = (short) Math.min(current + 1, limit);
            } else {
                previous = current;
            }
            frameTable[base + 5] = previous;
            frameTable[base] = current;
        }
    }

    /**
     * Requires a record on the stack, since frameTop is not checked. For example, with step 25 and
     * max 100, current 10 becomes 35, while current 80 stays put because 80 ≥ 75.
     */
    public final void advanceFrameFast() {
        int base = frameTop << 3;
        short current = frameTable[base];
        short max = frameTable[base + 4];
        short step = frameTable[base + 1];
        short next;
        if (current < max - step) {
            next = (short) Math.min(current + step, max - 1);
        } else {
            next = current;
        }
        frameTable[base + 5] = current;
        frameTable[base] = next;
    }

    public final void pushFrame(int range, int max, int steps, int initial, boolean reversed) {
        // The stack holds at most five records. Pushing past the fifth overwrites the top one, so
        // frameTable needs 40 shorts.
        int base = (frameTop = Math.min(frameTop + 1, 4)) << 3;
        if (steps != 0) {
            // For example, range 100 over 4 steps gives step 25 and limit max - 25. Zero steps
            // gives a zero step and a zero limit.
            short step = (short) (range / steps);
            frameTable[base + 1] = step;
            frameTable[base + 2] = (short) (max - step);
        } else {
            frameTable[base + 2] = 0;
            frameTable[base + 1] = 0;
        }
        frameTable[base + 3] = (short) steps;
        frameTable[base + 4] = (short) max;
        frameTable[base] = 0;
        frameTable[base + 5] = 0;
        frameTable[base + 7] = 0;
        frameTable[base + 6] = 0;
    }

    private void addEvent(int start, int end, int type, int value) {
        int limit;
        // Up to 15 events are kept, fewer by channelCount until the hint has been shown. Type -1
        // is never stored, and start and end are cut to shorts.
        if (hintShown) {
            limit = 15;
        } else {
            limit = 15 - channelCount;
        }
        if (groupCount < limit && type != -1) {
            eventStarts[groupCount] = (short) start;
            eventEnds[groupCount] = (short) end;
            cooldowns[groupCount] = value;
            eventTypes[groupCount] = (byte) type;
            groupCount++;
        }
    }

    /**
     * Replaces cursorSprite with a new label. Entries added after this call are sized to its
     * content width. A key of -3 hides that soft key.
     */
    public final void buildLabelSprite(int id, int style, char[] title, int leftKey, int rightKey,
            Object leftCommand, Object rightCommand, BitmapFont titleFont) {
        cursorSprite = new BitmapFont(false);
        cursorSprite.setStyle(style);
        char[][] formattedTitle;
        if (title == null) {
            formattedTitle = null;
        } else {
            // The title is wrapped to a width of 141.
            formattedTitle = wrapText(titleFont, title, 141, null);
        }
        cursorSprite.texts[6] = formattedTitle;
        if (leftKey != -3) {
            cursorSprite.setLeftCommand(leftCommand, leftKey);
        } else {
            cursorSprite.setLeftCommand(null, -2);
        }
        if (rightKey == -3) {
            cursorSprite.setRightCommand(null, -2);
        } else {
            cursorSprite.setRightCommand(rightCommand, rightKey);
        }
        cursorSprite.setTimeout(-1);
        cursorSprite.setFocus(-1);
        cursorSprite.layout();
        // Slot 7 is cleared only after layout has run.
        cursorSprite.texts[7] = null;
    }

    /**
     * Each entry adds two elements to entities: the wrapped text, then {style, target}.
     */
    public final void addEntry(int id, int style, char[] text, char[][] extra, int target, BitmapFont entryFont) {
        if (extra == null) {
            extra = null;
        }
        char[][] content = wrapForStyle(text, extra, cursorSprite.contentWidth(), entryFont);
        if (entities == null) {
            entities = new Vector(2);
        }
        entities.addElement(content);
        entities.addElement(new int[]{style, target});
    }
}
