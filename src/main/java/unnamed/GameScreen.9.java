package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    private volatile boolean running;
    volatile boolean active2;
    volatile int state;

    public static int activeIndex = -1;

    static int trackLength;
    static int dirRight;
    static int boostEnergy;
    protected int cursorCol;
    private int phase;
    private Vector commandList;
    private int[] angles;
    private Thread gameThread;
    private boolean paused;
    private boolean closing;
    private char[][] lines;
    private int selectedIndex;
    private String pendingTitle;
    private int cachedCount;
    private long elapsedMs;
    private int[] depths;
    private String pendingNote;
    private long startTime;
    private StringBuffer logBuffer;
    private int cachedTotal;
    private boolean fadeIn;
    private boolean hasBonus;
    private boolean forcedFull;
    private int[] coords;
    private int chosenIndex;
    private int cursor;
    private int carry;
    private int cameraTarget;
    private int animFrame;
    private byte[] levelData;
    private int lastCommand;
    private int itemCount;
    private BitmapFont[] tileSprites;
    private short[] cellHp;
    private byte[] flags;
    private int bufferedCount;
    private int[] animFrames;
    private int cursorOffset;
    private int animIndex;
    private BitmapFont bodyFont;
    private BitmapFont font;
    private int charIndex;
    private int groupIndex;
    private int maxLineLength;
    private int frameSkip;
    private int cameraX;
    private char[] boardChars;
    private int inputCursor;
    private int charSize;

    // Sound entries take 8 shorts each
    public short[] frameTable;
    public int bufferLimit;
    public char[] defaultText;
    public char[] hintText;
    public boolean autoPlay;
    public char[] hintChars;
    public int command;
    public byte[][] rawSounds;
    public Player[] players;
    public String[] soundNames;
    public int activeSound;
    public Object soundLock;
    public int activeSound2;
    boolean bossDefeated;
    int centerFrame;
    int autoMode;
    boolean crouching;
    int[] carPosition;
    int[] pattern;
    int angle;
    int cellSize;
    int rate;
    int energyBonus;
    int levelNumber;
    int[] carSize;
    int frameWidth;
    int bestTime;
    int[] scoreTable;
    char[][] nameTable;
    int[][] levelCounts;
    char[][][] levelNames;
    char[][] helpText2;
    BitmapFont menuSprite;
    int bestLevel;
    String titleText;
    String footerText;
    int cameraTilt;
    int actionCode;
    int argCount;
    int firstLimit;
    int[] achievements;
    short[] defaultValuesShort;
    int bonusScore;
    int[] bestTimes2;
    int[] bestScores;
    int activeSlot;
    char[] inputBuffer;
    String gameType;
    String altText;
    boolean hasSideBar;
    CommunityInfo dialogs;
    int currentSlot;
    int limitB;
    boolean done;
    int[] flagsA;
    int[] flagsB;

    /**
     * Always returns at least one line, and an empty text gives one empty line. Placeholders are
     * replaced before wrapping, so widths are measured on the final text.
     */
    public static char[][] wrapText(BitmapFont font, char[] text, int maxWidth, char[][] subs) {
        // Replace "$<digit>" placeholders with the matching entry of subs
        if (subs != null && subs.length > 0) {
            int segStart = 0;
            int state = 0;
            int n = text.length;
            StringBuffer cur = new StringBuffer();
            for (int i = 0; i < n; ++i) {
                char c = text[i];
                if (c != '$') {
                    if (state != 0 && c >= '0' && c <= '9' && c - '0' < subs.length) {
                        // segLen stops one short of the digit, which drops the '$'. Example: "Hi
                        // $0!" with subs[0] = "Bo" gives i = 4 and segLen = 3, so "Hi " is copied,
                        // then "Bo", and the tail "!" makes "Hi Bo!".
                        int segLen = i - 1 - segStart;
                        if (text.length != 0) {
                            cur.append(text, segStart, segLen);
                        }

                        char[] repl = subs[c - '0'];
                        if (repl.length != 0) {
                            cur.append(repl, 0, repl.length);
                        }

                        // Copying resumes after the digit. A digit that is not a valid subs index
                        // stays in the text.
                        segStart = i + 1;
                        state = 0;
                    }
                } else {
                    state = 1;
                }
            }
            int tail = n - segStart;
            if (text.length != 0) {
                cur.append(text, segStart, tail);
            }
            text = new char[cur.length()];
            if (cur.length() != 0) {
                cur.getChars(0, cur.length(), text, 0);
            }
        }

        // Break into lines no wider than maxWidth, splitting at spaces or soft hyphens
        int n = text.length;
        Vector lines = new Vector(10);
        if (text.length != 0) {
            int spaceEnd = 0;
            int lineStart = 0;
            StringBuffer cur = new StringBuffer();
            int lastSpace = 0;
            for (int i = 0; i < n; ++i) {
                boolean emit = false;
                char c = text[i];
                if (c != '\n' && c != '\u0082' && c != '\u0082' && c != '\u00ad') {
                    cur.append(c);
                }
                // A word ends at a space, a newline or the last character, and only then is its
                // width checked.
                if (c == ' ' || i == n - 1 || c == '\n') {
                    int wordLen = cur.length();
                    if (c == ' ') {
                        --wordLen;
                    }
                    char[] word = new char[wordLen];
                    if (wordLen != 0) {
                        cur.getChars(0, wordLen, word, 0);
                    }
                    if (font.charsWidth(word, 0, wordLen) > maxWidth) {
                        // lastSpace stays 0 while the line has no earlier space, so a single word
                        // that is too wide must be broken inside itself.
                        if (lastSpace == 0) {
                            int trimmed = 0;
                            boolean matched = false;
                            for (int back = 0; back < i - lineStart - lastSpace; ++back) {
                                if (text[i - back] != '\u0082' && text[i - back] != '\u0082' && text[i - back] != '\u00ad') {
                                    ++trimmed;
                                } else if (text[i - back] == '\u00ad') {
                                    char[] hyphen = {'-'};
                                    if (maxWidth - font.charsWidth(hyphen, 0, hyphen.length) >= font.charsWidth(word, 0, cur.length() - trimmed)) {
                                        i -= back;
                                        matched = true;
                                        cur.delete(cur.length() - trimmed, cur.length());
                                        cur.append('-');
                                        break;
                                    }
                                } else if (font.charsWidth(word, 0, cur.length() - trimmed) <= maxWidth) {
                                    cur.delete(cur.length() - trimmed, cur.length());
                                    matched = true;
                                    i -= back;
                                    break;
                                }
                            }
                            if (!matched) {
                                // No marker fitted, so the word is cut where its width first
                                // overflows.
                                for (int cut = lastSpace; cut < cur.length() - spaceEnd - 1; ++cut) {
                                    if (font.charsWidth(word, 0, cut) > maxWidth) {
                                        cur.delete(cut - 1, i - lineStart + 1);
                                        i = lineStart + (cut - 1) - 1;
                                    }
                                }
                            }
                        } else {
                            // spaceEnd is the index of the space in cur, so this drops the space
                            // and the word that overflowed. i goes back to that space, and the
                            // word starts the next line.
                            cur.delete(spaceEnd, cur.length());
                            i = lastSpace;
                        }
                        emit = true;
                    } else if (i != n - 1 && c != '\n') {
                        lastSpace = i;
                        spaceEnd = cur.length() - 1;
                    } else {
                        emit = true;
                    }
                }
                if (emit) {
                    int lineLen = cur.length();
                    char[] line = new char[lineLen];
                    if (lineLen != 0) {
                        cur.getChars(0, lineLen, line, 0);
                    }
                    // Per-line state is reset after each emitted line.
                    lineStart = i + 1;
                    cur = new StringBuffer();
                    lines.addElement(line);
                    spaceEnd = 0;
                    lastSpace = 0;
                }
            }
        } else {
            lines.addElement(text);
        }
        char[][] out = new char[lines.size()][];
        for (int i = 0; i < lines.size(); ++i) {
            out[i] = (char[]) lines.elementAt(i);
        }
        return out;
    }

    /**
     * levelCounts[table] is kept lowest first, and 0 marks an empty slot. Returns the 1-based rank
     * value would take, or -1 when every slot holds a value no greater than it. Example: {10, 20,
     * 0} with 15 returns 2, and with commit the table becomes {10, 15, 20}.
     */
    public final int saveProgressLookup(int table, char[] text, int value, boolean commit) {
        int[] nums = levelCounts[table];
        char[][] texts = levelNames[table];
        int size = nums.length;
        for (int argc = 0; argc < size; ++argc) {
            if (value >= nums[argc] && nums[argc] != 0)
                continue;

            if (commit) {
                int offset = size - argc - 1;
                // The shift drops the last entry. Names and values move together, so they stay
                // paired.
                System.arraycopy(texts, argc, texts, argc + 1, offset);
                System.arraycopy(nums, argc, nums, argc + 1, offset);
                texts[argc] = text;
                nums[argc] = value;
            }

            return argc + 1;
        }

        return -1;
    }

    /**
     * Bit 0x8000000 picks flagsA, otherwise flagsB is used, and the remaining bits are the index.
     * An entry is ready when bit 1 is set and bit 4 is clear.
     */
    public final boolean isReachable(int key) {
        boolean isSet = (key & 0x8000000) != 0;
        int index = key & 0xf7ffffff;
        int[] table = isSet ? flagsA : flagsB;

        // A flagsA key also counts when the same index is ready in flagsB.
        if (isSet && isReachable(index)) {
            return true;
        }

        boolean ready = (table[index] & 1) != 0 && (table[index] & 4) == 0;

        // Otherwise the alias from mapKey is tried, keeping the table bit. mapKey returns -1 for
        // its own results, so this recurses at most one more level.
        if (!ready && (index = mapKey(index)) != -1) {
            ready = isReachable(index | key & 0x8000000);
        }

        // Sets bit 2 on the entry that answered, which is the alias when one was used.
        if (isSet && ready) {
            flagsA[index] |= 2;
        }

        return ready;
    }

    public final boolean isSatisfied(int index) {
        // An entry with bits 1, 2 and 4 all set does not count. Otherwise bit 1 or bit 4 is
        // enough.
        boolean hasRequirement = flagsB[index] != 7 && ((flagsB[index] & 4) != 0 || (flagsB[index] & 1) != 0);
        if (!hasRequirement && (index = mapKey(index)) != -1) {
            hasRequirement = isSatisfied(index);
        }

        return hasRequirement;
    }

    public final void updateState() {
        int type = peekOperand();

        if (type == 6)
            done = true;
        else if (type == 5)
            maybeCancel();
        else if (type == 3 && (command == 5 || command == 4 || command == 1)) {
            inputCursor = command;
            pushOperand(9);
        }

    }

    protected final void maybeCancel() {
        // Every action code from 0 to 13 except 12 pushes 4.
        if (actionCode == 9 || actionCode == 10 || actionCode == 8 || actionCode == 0 ||
                actionCode == 11 || actionCode == 1 || actionCode == 7 || actionCode == 6 ||
                actionCode == 3 || actionCode == 2 || actionCode == 5 || actionCode == 4 ||
                actionCode == 13
        )
            pushOperand(4);
    }

    /**
     * Key codes 35, 42 and 48 to 57 are '#', '*' and the digits. '#' starts a fresh sequence, and
     * once it equals an entry of commandList, that index goes to frameSkip. Other keys end the
     * sequence.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == 35)
            logBuffer = new StringBuffer();

        if (logBuffer != null) {
            if (logBuffer.length() < maxLineLength && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
                logBuffer.append((char) keyCode);
                int found = commandList.indexOf(logBuffer.toString());
                if (found != -1) {
                    logBuffer = null;
                    frameSkip = found;
                }
            } else {
                logBuffer = null;
            }
        }

        System.currentTimeMillis();
        applyLevel(keyCode, 1);
    }

    /**
     * Positive angles map to the odd codes 13, 11, 9 and 7 as they grow. Negative angles map to
     * 14, 12, 10 and 8 for the same bands. Beyond the last band the result is -1.
     */
    private int levelOf(int index) {
        if (angles[index] != 0) {
            int val = angles[index];
            int depth = depths[index];
            if (val > 0) {
                if (val < 192512) {
                    return 13;
                }

                if (val < 221184) {
                    return 11;
                }

                if (val < 335872) {
                    return 9;
                }

                if (val < 446464) {
                    return 7;
                }
            } else if (val < 0) {
                if (val > -192512) {
                    return 14;
                }

                if (val > -221184) {
                    return 12;
                }

                if (val > -335872) {
                    return 10;
                }

                if (val > -446464) {
                    return 8;
                }
            } else if (depth > 2048 || depth < -2048) {
                return 15;
            }
        }

        return -1;
    }

    /**
     * Uses the same bands as levelOf but only by magnitude: 2, 3 and 4, then 5 up to the fourth
     * limit. Beyond it, and for a zero angle, the result is 6.
     */
    protected final int zoneOf(int index) {
        if (angles[index] != 0) {
            int val = angles[index];
            if (val > 0) {
                if (val < 192512) {
                    return 2;
                }

                if (val < 221184) {
                    return 3;
                }

                if (val < 335872) {
                    return 4;
                }

                if (val >= 446464) {
                    return 6;
                }
            } else {
                if (val >= 0) {
                    return 6;
                }

                if (val > -192512) {
                    return 2;
                }

                if (val > -221184) {
                    return 3;
                }

                if (val > -335872) {
                    return 4;
                }

                if (val <= -446464) {
                    return 6;
                }
            }

            return 5;
        }

        return 6;
    }

    protected final void resetState2() {
        activeSlot = 0;
        argCount = 0;
        bonusScore = 0;
        frameWidth = 0;
        boardChars = new char[0];

        // defaultValuesShort needs at least 6 entries.
        for (int i = 0; i < 6; ++i) {
            defaultValuesShort[i] = 0;
        }

        bestTimes2 = new int[16];
        achievements = new int[16];
        firstLimit = 0;
        bestScores = new int[16];

        // 360000 is the starting best time, and -1 marks no achievement.
        for (int i = 0; i < 16; ++i) {
            achievements[i] = -1;
            bestTimes2[i] = 360000;
            bestScores[i] = 0;
        }

    }

    /**
     * Reads record 1 only. Returns null if the store is missing or any step fails. An Error from
     * the read is rethrown after the store is closed.
     */
    public static byte[] loadRecord(String storeName) {
        RecordStore store;
        byte[] data;

        try {
            store = RecordStore.openRecordStore(storeName, false);
        } catch (Exception e) {
            return null;
        }

        try {
            data = store.getRecord(1);
        } catch (Throwable t) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                return null;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            return null;
        }

        try {
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean saveRecord(byte[] data, String storeName) {
        RecordStore store;

        try {
            try {
                // The store is deleted first, so the data lands as record 1 of an empty store. If
                // the delete fails, that failure is ignored and record 1 is overwritten.
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
            }
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            return false;
        }

        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Throwable t) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                return false;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            return false;
        }

        try {
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final int mapKey(int key) {
        int type = peekOperand();

        // Keys 14 to 18 alias to 5, 2, 8, 4 and 6. This is skipped while the top operand is 3 with
        // command 22, 53 or 54, or 10 with command 48. Every other case gives -1.
        if (type == 3 && command != 22 && command != 54 && command != 53 || type == 10 && command != 48 || type != 3 && type != 10) {
            switch (key) {
                case 14:
                    return 5;
                case 15:
                    return 2;
                case 16:
                    return 8;
                case 17:
                    return 4;
                case 18:
                    return 6;
            }
        }

        return -1;
    }

    public final synchronized void requestRepaint() {
        // The active sound is stopped under soundLock before state becomes 1. State 2 is left
        // alone.
        if (soundLock != null) {
            synchronized (soundLock) {
                stopSound(activeSound2);
            }
        }
        if (active2 && state != 2) {
            state = 1;
        }
    }

    public final void dispatchPending() {
        if (soundLock != null) {
            synchronized (soundLock) {
                stopPlayerAt(activeSound2);
            }
        }
    }

    /**
     * stopped is set before notify so the woken worker sees it. Later requests go to the new
     * instance.
     */
    protected final void restartWorker() {
        CommunityInfo current = dialogs;
        current.stopped = true;
        synchronized (current) {
            current.notify();
        }

        dialogs = new CommunityInfo();
    }

    private int totalCount() {
        int count = 0;
        // With hasBonus set, this and currentValue return cached values instead of the live sums.
        if (!hasBonus) {
            for (int i = 0; i < 16; ++i) {
                count += bestScores[i];
            }

            return count;
        } else {
            return cachedTotal;
        }
    }


    public final int currentValue() {
        if (!hasBonus) {
            return bonusScore;
        }

        return cachedCount;
    }

    public final void confirmAction() {
        if (fadeIn) {
            loadScene(75);
        } else {
            loadScene(77);
        }
    }

    public final void startInput(String text) {
        // cameraTilt == -1 means nothing is waiting. Otherwise the stored request is applied and
        // cleared.
        if (cameraTilt == -1) {
            setLabels(-1, "", "");
            if (text != null)
                hintChars = text.toCharArray();
            else
                hintChars = null;

            if (fadeIn)
                loadScene(78);
            else
                loadScene(79);
        } else {
            setLabels(cameraTilt, pendingTitle, pendingNote);
            cameraTilt = -1;
            dialogs.request(bestLevel, footerText, titleText, this);
        }
    }

    /**
     * With no bestLevel pending, the request goes out at once. Otherwise the bestLevel request is
     * sent first, and this one waits in cameraTilt, pendingTitle and pendingNote.
     */
    public final void setRequest(int tilt, String title, String note, boolean fade) {
        fadeIn = fade;

        if (bestLevel == -1) {
            setLabels(tilt, title, note);
            dialogs.request(tilt, note, title, this);
        } else {
            cameraTilt = tilt;
            pendingTitle = title;
            pendingNote = note;
            dialogs.request(bestLevel, footerText, titleText, this);
        }

    }


    /**
     * States 1 and 3 become 3. Any other state resets to 0 and wakes threads waiting on this
     * object.
     */
    public final synchronized void resumeState() {
        if (state == 1 || state == 3) {
            state = 3;
        } else {
            state = 0;
            notifyAll();
        }
    }


    public final synchronized void startThread() {
        // The thread is created once and only while active2. Later calls just resume it.
        if (gameThread == null && active2) {
            state = 0;
            gameThread = new Thread(this);
            gameThread.start();
        } else {
            resumeState();
        }
    }

    private int advanceStep() {
        // checkPrompt runs each time limitB advances. Returns 42 then, otherwise 43.
        if (limitB <= currentSlot) {
            if (bossDefeated)
                bestTime++;

            ++limitB;
            checkPrompt(1);
            return 42;
        }
        return 43;
    }

    /**
     * Returns 0 for zero, 1 to 3 for negative values and 4 to 6 for positive ones. The step is
     * picked by magnitude: up to 428, 429 to 642, or above 642. Example: 500 gives 5 and -700
     * gives 3.
     */
    private static int sizeClass(int value) {
        if (value != 0) {
            int sign = 1;

            if (value <= 0) {
                sign = 1;
                value = -value;
            } else {
                sign = 4;
            }

            if (value <= 642) {
                if (value > 428) {
                    sign++;
                }
            } else {
                sign += 2;
            }

            return sign;
        }
        return 0;
    }

    /**
     * Fixed-point square root with 4096 as 1.0. It uses Newton's step y = (y + v / y) / 2,
     * starting from (v + 1.0) / 2. Inputs above 100.0 or 1000.0 get 12 or 16 steps instead of 8.
     * Example: 16384 (4.0) converges to about 8192 (2.0). Expects v >= 0, since -4096 makes the
     * first guess 0 and the division throws.
     */
    public static int sqrtFixed(int v) {
        int n = 8;
        if (v > 409600) {
            n = 12;
        }
        if (v > 4096000) {
            n = 16;
        }
        long key = v;
        int y = v + 4096 >> 1;
        for (int i2 = 0; i2 < n; i2++) {
            // (v << 24) / y >> 12 is v / y at 4096 scale, and the long keeps v << 24 from
            // overflowing.
            y = (y + ((int) ((key << 24) / ((long) y) >> 12))) >> 1;
        }
        return y;
    }


    /**
     * The angle is in radians times 4096: 25734 is a full turn, 12867 a half and 6433 a quarter.
     * It is folded into the first quarter, with the sign negated for the second half, then fed to
     * an odd polynomial close to x - x³/6 + x⁵/120.
     */
    public static int sinFixed(int ang) {
        int idx = wrapFixed(ang, 25734);
        int neg = 1;
        if (idx > 6433 && idx <= 12867) {
            idx = 12867 - idx;
        } else if (idx > 12867 && idx <= 19300) {
            idx -= 12867;
            neg = -1;
        } else if (idx > 19300) {
            idx = 25734 - idx;
            neg = -1;
        }
        int x2 = mulFixed(idx, idx);
        int poly = mulFixed(mulFixed(31, x2) - 680, x2) + 4096;
        return neg * mulFixed(poly, idx);
    }

    /**
     * Uses the same folding with an even polynomial near 1 - x²/2. The sign is negative for the
     * second and third quarters.
     */
    public static int cosFixed(int ang) {
        int i = 1;
        int idx = wrapFixed(ang, 25734);
        if (idx > 6433 && idx <= 12867) {
            idx = 12867 - idx;
            i = -1;
        } else if (idx > 6433 && idx <= 19300) {
            idx -= 12867;
            i = -1;
        } else if (idx > 19300) {
            idx = 25734 - idx;
        }
        int x2 = mulFixed(idx, idx);
        int val = mulFixed(145, x2) - 2034;
        int val2 = mulFixed(val, x2) + 4096;
        return val2 * i;
    }

    /**
     * Maps the quotient of (x - dirRight) over z onto 0..trackLength: -4096 gives 0, 0 gives
     * trackLength / 2, and 4096 gives trackLength. z == 0 returns the centre.
     */
    public static final int panLeft(int x, int z) {
        if (z == 0) {
            return GameScreen.trackLength / 2;
        }
        return (divFixed(x - GameScreen.dirRight, z) + 4096) * GameScreen.trackLength / 2 >> 12;
    }

    /**
     * Mirror of panLeft, measured from the far edge against boostEnergy. z == 0 returns 0.
     */
    public static final int panRight(int x, int z) {
        if (z == 0) {
            return 0;
        }
        int offset = (divFixed(x - GameScreen.boostEnergy, z) + 4096) * GameScreen.trackLength / 2 >> 12;
        return GameScreen.trackLength - offset;
    }

    /**
     * Returns false on empty text. Otherwise it also resets charIndex to 0 and groupIndex to -1.
     */
    public final boolean deleteLastChar() {
        if (defaultText.length != 0) {
            char[] tmp = new char[defaultText.length - 1];
            System.arraycopy(defaultText, 0, tmp, 0, defaultText.length - 1);
            defaultText = tmp;
            restartScene();
            charIndex = 0;
            groupIndex = -1;
            return true;
        } else {
            return false;
        }
    }

    public final boolean deleteLastSecondary() {
        if (hintText.length != 0) {
            char[] tmp = new char[hintText.length - 1];
            System.arraycopy(hintText, 0, tmp, 0, hintText.length - 1);
            hintText = tmp;
            restartScene();
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasAltText() {
        return altText != null;
    }

    public final boolean hasMainText() {
        return gameType != null && !hasAltText();
    }

    protected final int centerCheck() {
        int half = mulFixed(carSize[0], 2048);
        // Returns 1 when the car's span, position plus or minus half its size, overlaps
        // -16384..16384.
        return carPosition[0] + half >= -16384 && carPosition[0] - half <= 16384 ? 1 : 0;
    }

    public final boolean canAdvance() {
        if (activeSound != -1) {
            // A sound's block starts at activeSound * 8, so sound 2 uses shorts 16 to 23. Returns
            // false while short 0 is below short 4 minus short 1, and true when no sound is
            // active.
            int idx = activeSound << 3;
            if (frameTable[idx] < frameTable[idx + 4] - frameTable[idx + 1])
                return false;
        }
        return true;
    }

    public final boolean isFinished() {
        return activeSound == -1 || frameTable[activeSound << 3] == 0;
    }

    public final boolean isBufferFull() {
        // forcedFull reports full regardless of length.
        if (!forcedFull && defaultText.length < bufferLimit) {
            return false;
        } else {
            return true;
        }
    }

    private void appendChar(char ch) {
        // Characters past bufferLimit are dropped without notice.
        if (defaultText.length < bufferLimit) {
            char[] newBuf = new char[defaultText.length + 1];
            System.arraycopy(defaultText, 0, newBuf, 0, defaultText.length);
            newBuf[defaultText.length] = ch;
            defaultText = newBuf;
        }

    }

    public final char[] getDisplayText(boolean truncate) {
        if (inputBuffer == null) {
            inputBuffer = new char[0];
        }

        char[] out = inputBuffer;
        // Longer texts keep 9 characters plus "...", so "ABCDEFGHIJKLMN" shows as "ABCDEFGHI...".
        if (truncate && inputBuffer.length > 12) {
            out = new char[12];
            System.arraycopy(inputBuffer, 0, out, 0, 12);
            System.arraycopy("...".toCharArray(), 0, out, 9, 3);
        }

        return out;
    }

    public final char[] lookupText(int key, char[][] table, int offIndex) {
        // coords holds pairs. The first value of pair offIndex is subtracted from key to index
        // table, and an empty entry shows "!MTF!".
        char[] out = table[key - coords[offIndex << 1]];
        return out.length == 0 ? "!MTF!".toCharArray() : out;
    }

    public final char[][] wrapForStyle(char[] text, char[][] subs, int style, BitmapFont font) {
        // Lines are 176 wide. Styles 7 and 11 give up one character width, and unlisted styles
        // give up two.
        switch (style) {
            case 2:
            case 9:
            case 12:
            case 13:
                return wrapText(font, text, 176, subs);
            case 7:
            case 11:
                return wrapText(font, text, 176 - font.getCharWidth(), subs);
            default:
                return wrapText(font, text, 176 - (font.getCharWidth() << 1), subs);
        }
    }

    /**
     * scoreTable is kept highest first, and a tie ranks below the existing entry. The last entry
     * drops off, and the result is the 1-based rank or -1.
     */
    public final int insertWord(char[] name, int score) {
        for (int i = 0; i < scoreTable.length; ++i) {
            if (score > scoreTable[i]) {
                System.arraycopy(nameTable, i, nameTable, i + 1, nameTable.length - i - 1);
                System.arraycopy(scoreTable, i, scoreTable, i + 1, scoreTable.length - i - 1);
                nameTable[i] = name;
                scoreTable[i] = score;
                return i + 1;
            }
        }

        return -1;
    }

    private BitmapFont buildMenu(int menuId, Object first, int code, Object second, int selection) {
        addMenuTitle(menuId, 7, lookupText(178, helpText2, 1), -2, selection, first, second, font);

        int count = countEntries();

        for (int i = 0; i < count; ++i) {
            addMenuEntry(menuId, i + 1, formatText(i + 1, nameTable[i], scoreTable[i], false), null, -1, bodyFont);
        }

        return takeLevelData();
    }

    public final boolean checkPrompt(int index) {
        // With main text and the side bar both shown, saving is skipped and true is returned.
        if (this.hasMainText() && hasSideBar) {
            return true;
        } else {
            return saveProgress(index);
        }
    }

    public final void onDismiss(int code) {
        if (code == -40) {
            loadScene(52);
        } else {
            loadScene(56);
            hasSideBar = true;
        }
    }

    public final void submitCommand() {
        loadScene(cameraX == 81 || cameraX == 82 ? animIndex : 61);
    }

    /**
     * Every player is unloaded before any is recreated. rawSounds and soundNames are indexed like
     * players, and slots without data are not recreated.
     */
    public final void reloadPlayers() {
        if (players != null) {
            int i;
            // 先卸载全部
            for (i = 0; i < players.length; i++) {
                if (players[i] != null)
                    unloadPlayer(i);
            }
            // 再重新创建
            for (i = 0; i < players.length; i++) {
                if (rawSounds[i] != null)
                    players[i] = createPlayer(new ByteArrayInputStream(rawSounds[i]), soundNames[i]);
            }
        }
    }

    /**
     * Counts leading non-null names, at most 10. nameTable needs 10 slots unless a null comes
     * earlier.
     */
    public final int countEntries() {
        int count;
        for (count = 0; count < 10 && nameTable[count] != null; ++count) {
        }

        return count;
    }
}
