package unnamed;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private volatile boolean catchAndRelease;
    public static int activeIndex = -1;
    protected int cursorCol;
    protected char[] textBuffer;
    private int phase;
    private boolean compact;
    private char[][] labels;
    private boolean paused;
    private boolean closing;
    private short[] defaultOrder;
    private boolean hasBonus;
    private int[] bonusTable;
    private int carry;
    private int lastCommand;
    private int[] animFrames;
    private int iconSize;
    private int[] levelLimits;
    private short[] sizeTable;
    private char[][] labels2;
    private BitmapFont bodyFont;
    private BitmapFont font;
    private Object cmdAccept;
    private Object alternateLeftKey;
    private Object alternateRightKey;
    private Object cmdAlt;
    private int charSize;
    public Object topText;
    public Object bottomText;
    public int bufferLimit;
    public char[] defaultText;
    public char[] hintChars;
    int lapCount;
    boolean bossDefeated;
    BitmapFont backAnim;
    int distance;
    int levelNumber;
    int frameWidth;
    int bestTime;
    int hudY;
    int currentSpeed;
    boolean blinkOn;
    int argCount;
    int[] achievements;
    short[] defaultValues;
    int bestTime2;
    int activeSlot;
    String gameType;
    int currentSlot;
    int limitB;

    /**
     * Builds the screen for the given id and, unless the id is 8,
     * keeps the screen's slot 4 and 5 objects as top and bottom text.
     */
    protected final BitmapFont buildMenuItem(int keycode) {
        BitmapFont result = null;
        switch(keycode) {
        case 35:
            this.addMenuEntry(35, 13, null, -2, -1, alternateLeftKey, null, font);
            this.addMenuItem(35, 0, lookupText(42, labels2, 0), null, -1, bodyFont);
            result = this.takeLevelData();
            break;
        case 36:
        case 42:
        case 43:
            this.addMenuEntry(keycode, 12, lookupText(43, labels2, 0), -2, -1, alternateLeftKey, null, font);
            // cursorCol is used as a base offset into labels2, with currentSlot selecting the
            // entry.
            this.addMenuItem(keycode, 0, lookupText(cursorCol + currentSlot, labels2, 0), null, -1, bodyFont);
            // The time text is formatted into the shared textBuffer.
            char[][] levelDistlennote = new char[][]{formatTime(bonusTable[activeSlot], textBuffer, false)};
            this.addMenuItem(keycode, 1, this.lookupText(46, labels2, 0), levelDistlennote, -1, bodyFont);
            char[][] levelNumberString = new char[][]{Integer.toString(levelNumber).toCharArray()};
            this.addMenuItem(keycode, 2, this.lookupText(47, labels2, 0), levelNumberString, -1, bodyFont);
            if (keycode == 36) {
                // levelNumber is 1-based here. A levelNumber of 0 would index -1.
                char[][] requirements = new char[][]{Integer.toString((int)this.sizeTable[levelNumber - 1]).toCharArray()};
                this.addMenuItem(36, 3, this.lookupText(52, labels2, 0), requirements, -1, bodyFont);
                char[][] remainNotesStr = new char[][]{Integer.toString(bestTime2).toCharArray()};
                this.addMenuItem(36, 4, this.lookupText(51, labels2, 0), remainNotesStr, -1, bodyFont);
            }

            result = this.takeLevelData();
            break;
        case 37:
            this.addMenuEntry(37, 13, null, -2, -1, this.alternateLeftKey, null, this.font);
            // Once frameWidth is past the last limit, label 100 replaces the remaining-count line.
            if (this.frameWidth <= this.levelLimits.length - 1) {
                // The remaining count is the current frame's limit minus totalCount().
                char[][] remaining = new char[][]{Integer.toString(this.levelLimits[this.frameWidth] - this.totalCount()).toCharArray()};
                this.addMenuItem(37, 0, this.lookupText(50, this.labels2, 0), remaining, -1, this.bodyFont);
            } else {
                this.addMenuItem(37, 0, this.lookupText(100, this.labels2, 0), null, -1, this.bodyFont);
            }

            result = this.takeLevelData();
            break;
        case 38:
            this.addMenuEntry(38, 13, null, -2, -1, this.alternateLeftKey, null, this.font);
            // frameWidth is 1-based. (frameWidth - 1) % 3 picks one of labels 53 to 55, and
            // (frameWidth - 1) / 3 + 1 gives the number after it. For example, frameWidth 5 gives
            // label 54 and " 2".
            char[][] levelText = new char[][]{this.lookupText(53 + (this.frameWidth - 1) % 3, this.labels2, 0), (new StringBuffer()).append(" ").append((this.frameWidth - 1) / 3 + 1).toString().toString().toCharArray()};
            this.addMenuItem(38, 0, this.lookupText(48, this.labels2, 0), levelText, -1, this.bodyFont);
            result = this.takeLevelData();
            break;
        case 39:
            this.addMenuEntry(keycode, 11, this.lookupText(44, this.labels2, 0), -2, -1, this.alternateLeftKey, null, this.font);
            short[] order = this.buildOrder(false);

            for(int rank = 0; rank < 6; ++rank) {
                // The order is read from its sixth entry back to its first, so rank 1 shows
                // order[5]. The order must hold at least six entries.
                this.addMenuItem(keycode, rank, this.formatMenuLabel(rank + 1, this.lookupText(76 + order[5 - rank], this.labels2, 0), this.bonusTable[order[5 - rank]], true), null, -1, this.bodyFont);
            }

            result = this.takeLevelData();
            // After the table is built, hudY is set to one past iconSize.
            this.hudY = iconSize + 1;
            break;
        case 40:
            this.addMenuEntry(keycode, 11, this.lookupText(45, this.labels2, 0), -2, -1, this.alternateLeftKey, null, this.font);
            short[] sorted = this.buildOrder(true);
            int place = 0;

            // Places follow competition ranking: sorted values 9, 9, 7 give places 1, 1, 3. Only
            // neighbouring entries are compared, so equal values must sit next to each other in
            // the order from buildOrder(true).
            for(int index = 0; index < 6; ++index) {
                int previous = index + 1;
                // equal values share the place of the first entry with that value
                if (this.hasBonus) {
                    if (index > 0) {
                        if (this.defaultOrder[sorted[index]] != this.defaultOrder[sorted[index - 1]]) {
                            place = previous;
                        }
                    } else {
                        place = previous;
                    }
                } else if (index > 0) {
                    if (this.defaultValues[sorted[index]] != this.defaultValues[sorted[index - 1]]) {
                        place = previous;
                    }
                } else {
                    place = previous;
                }

                char[] label = this.lookupText(76 + sorted[index], this.labels2, 0);
                // The shown value comes from the same array that the tie check above compares, so
                // the places always agree with the numbers shown.
                this.addMenuItem(keycode, index, this.formatMenuLabel(place, label, this.hasBonus ? this.defaultOrder[sorted[index]] : this.defaultValues[sorted[index]], false), null, -1, this.bodyFont);
            }

            result = this.takeLevelData();
            this.hudY = iconSize + 1;
            break;
        case 41:
            this.addMenuEntry(keycode, 13, null, -2, -1, this.alternateLeftKey, null, this.font);
            // The first value comes from the same array the ranking uses. The second is iconSize
            // shown 1-based.
            char[][] values = new char[][]{Integer.toString(!this.hasBonus ? this.defaultValues[this.argCount] : this.defaultOrder[this.argCount]).toCharArray(), Integer.toString((int)(this.iconSize + 1)).toCharArray()};
            // Label 56 is used only when iconSize is 0, and label 57 for any other size.
            if (this.iconSize == 0) {
                this.addMenuItem(41, 1, this.lookupText(56, this.labels2, 0), values, -1, this.bodyFont);
            } else {
                this.addMenuItem(41, 1, this.lookupText(57, this.labels2, 0), values, -1, this.bodyFont);
            }

            result = this.takeLevelData();
            break;
        case 44:
            this.addMenuEntry(keycode, 13, null, -2, -1, this.alternateLeftKey, null, this.font);
            // For limitB of 16 or more, the fixed label 59 replaces the built line.
            if (this.limitB < 16) {
                char[][] parts = new char[][]{this.lookupText(cursorCol + this.limitB, this.labels2, 0), null, null, null};
                if (this.bossDefeated) {
                    // The same three-labels-per-number split as the level text, driven here by
                    // bestTime. bestTime 4 gives label 53 and " 2".
                    int stage = this.bestTime - 1;
                    parts[1] = this.lookupText(97, this.labels2, 0);
                    parts[2] = this.lookupText(53 + stage % 3, this.labels2, 0);
                    parts[3] = (new StringBuffer()).append(" ").append(stage / 3 + 1).toString().toString().toCharArray();
                } else {
                    // Empty parts keep the array at four entries, so label 49 always gets the same
                    // number of arguments whether or not the boss was defeated.
                    parts[1] = "".toCharArray();
                    parts[2] = "".toCharArray();
                    parts[3] = "".toCharArray();
                }

                this.addMenuItem(44, 0, this.lookupText(49, this.labels2, 0), parts, -1, this.bodyFont);
            } else {
                this.addMenuItem(44, 0, this.lookupText(59, this.labels2, 0), null, -1, this.bodyFont);
            }

            result = this.takeLevelData();
            break;
        case 45:
            this.addMenuEntry(keycode, 14, null, -2, -1, this.alternateLeftKey, this.alternateRightKey, this.font);
            this.addMenuItem(45, 1, this.lookupText(19, this.labels2, 0), null, -1, this.bodyFont);
            result = this.takeLevelData();
            break;
        case 46:
            // Only the first of the four argument slots is filled. The rest stay null.
            char[][] lapText = new char[4][];
            lapText[0] = Integer.toString(this.lapCount).toCharArray();
            this.addMenuEntry(keycode, 14, null, -2, -1, this.alternateLeftKey, this.alternateRightKey, this.font);
            this.addMenuItem(46, 1, this.lookupText(98, this.labels2, 0), lapText, -1, this.bodyFont);
            result = this.takeLevelData();
            break;
        case 47:
            this.addMenuEntry(keycode, 14, null, -2, -1, this.alternateLeftKey, this.alternateRightKey, this.font);
            this.addMenuItem(47, 1, this.lookupText(99, this.labels2, 0), null, -1, this.bodyFont);
            result = this.takeLevelData();
            break;
        case 48:
            char[] text = this.defaultText;
            // show a cursor while there is room for more input
            if (!this.isBufferFull()) {
                text = this.concatChars(text, new char[]{'_'});
            }

            // With no text entered, the screen gets -3 and no accept or alternate command, so
            // empty input cannot be confirmed.
            addMenuEntry(keycode,
                    3,
                    null,
                    defaultText.length == 0 ? -3 : -1,
                    -1,
                    defaultText.length == 0 ? null : cmdAccept,
                    defaultText.length == 0 ? null : cmdAlt,
                    font);
            addMenuItem(keycode, 0, lookupText(58, labels2, 0), null, -1, font);
            addMenuItem(keycode, 1, text, null, -1, font);
            result = takeLevelData();
            break;
        default:
            // The ids below are built only when main text exists. Without it, result stays null.
            if (!this.hasMainText()) {
                break;
            }

            switch(keycode) {
            case 50:
                result = this.createBackScreen();
                break;
            case 74:
                this.addMenuEntry(74, 14, null, -1, -1, alternateLeftKey, alternateRightKey, font);
                // gameType must be non-null for any id that compares it.
                if (gameType.equals("CNG")) {
                    this.addMenuItem(74, 0, lookupText(86, labels2, 0), null, -1, this.bodyFont);
                } else {
                    this.addMenuItem(74, 0, lookupText(87, labels2, 0), null, -1, this.bodyFont);
                }

                result = this.takeLevelData();
                break;
            case 75:
                this.addMenuEntry(75, 13, null, -2, -3, this.cmdAccept, null, this.font);
                this.addMenuItem(75, 0, lookupText(11, labels2, 0), null, -1, this.bodyFont);
                result = this.takeLevelData();
                break;
            case 76:
                this.addMenuEntry(76, 14, null, -1, -1, this.alternateLeftKey, this.alternateRightKey, this.font);
                if (this.gameType.equals("CNG")) {
                    this.addMenuItem(74, 0, this.lookupText(83, this.labels2, 0), null, -1, this.bodyFont);
                } else {
                    this.addMenuItem(74, 0, this.lookupText(85, this.labels2, 0), null, -1, this.bodyFont);
                }

                result = this.takeLevelData();
                break;
            case 77: {
                this.addMenuEntry(77, 13, null, -2, -3, cmdAccept, null, font);
                addMenuItem(77, 0, lookupText(82, labels2, 0), null, -1, bodyFont);
                result = takeLevelData();
                break;
            }
            case 78:
                this.addMenuEntry(78, 13, null, -2, -3, this.cmdAccept, null, this.font);
                if (this.hintChars == null) {
                    this.addMenuItem(78, 0, this.lookupText(12, this.labels2, 1), null, -1, this.bodyFont);
                } else {
                    this.addMenuItem(78, 0, this.hintChars, null, -1, this.bodyFont);
                }

                result = this.takeLevelData();
                break;
            case 79:
                this.addMenuEntry(79, 13, null, -2, -3, this.cmdAccept, null, this.font);
                if (this.hintChars == null) {
                    this.addMenuItem(78, 0, this.lookupText(84, this.labels2, 0), null, -1, this.bodyFont);
                } else {
                    this.addMenuItem(79, 0, this.hintChars, null, -1, this.bodyFont);
                }

                result = this.takeLevelData();
                break;
            case 80:
                if (this.blinkOn) {
                    if (!this.gameType.equals("SPR") && !this.gameType.equals("NXT")) {
                        // This recursive call also sets topText and bottomText. The lines at the
                        // end then assign them the same slots again.
                        result = this.buildMenuItem(74);
                        this.loadScene(74);
                    } else {
                        this.setScrollOffset(78, 36);
                        this.setRequest(this.currentValue(), null, "", true);
                    }
                } else {
                    // advanceStep() chooses the next id. That screen is built and its scene loaded
                    // in the same way as id 74 above.
                    int tmp = this.advanceStep();
                    result = this.buildMenuItem(tmp);
                    this.loadScene(tmp);
                }
            }
        }

        // Every id other than 8 must leave result non-null by this point, because its slots are
        // read here without a check.
        if (keycode != 8) {
            this.topText = result.slots[4];
            this.bottomText = result.slots[5];
        }

        return result;
    }
}
