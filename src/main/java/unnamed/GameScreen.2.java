package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas and its game thread. run() loads queued resources, moves the menus and the race
 * on in steps of 100 ms, and paints each frame. Game state is changed under lock, input under
 * keyLock, and pausing under this object's monitor.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private volatile boolean running;
    volatile boolean loopActive;
    volatile int state;
    private Object lock;
    public static int activeIndex = -1;
    public static int[][] checkpointTimes;
    public static int lastCheckpoint;
    static int roadRows;
    static int introScale;
    static int roadBaseY;
    protected int bottomY;
    protected int cursorCol;
    protected char[] editText;
    private int menuOffset;
    private Vector commandList;
    private boolean leftBarrier;
    private int[] angles;
    private char[][] debugLabels;
    private long frameTimeMs;
    private int[] obstacleOffsets;
    private int splashCount;
    private BitmapFont rivalSprite;
    private BitmapFont rivalShadow;
    private boolean optionFlag;
    private boolean secondaryFlag;
    private int auxValue;
    private char[][] upperKeyChars;
    private int auxIndex;
    private int[] particleTimers;
    private int[] segmentLengths;
    private char[][] lowerKeyChars;
    private int menuScroll;
    private boolean fadeFlag;
    private int[] bends;
    private long lastTick;
    private Vector pendingItems;
    private int[] markerData;
    private int hitObstacle;
    private int topSpeed;
    private int[] bonusTable;
    private int stateTimer;
    private int lapIndex;
    private int cursor;
    private boolean airborne;
    private int transitionTimer;
    private boolean rightBarrier;
    private int warningDistance;
    private boolean warningVisible;
    private int warningBlinkTimer;
    private int effectIndex;
    private int firstSplit;
    private int lateralOffset;
    private int hitSide;
    private int bounceCount;
    private int spinCount;
    private byte[] trackSegments;
    private int lapStart;
    private int[] checkpointData;
    private BitmapFont[] roadTiles;
    private short[] rowDepths;
    private byte[] rowShades;
    private byte[] rowFlags;
    private int hudMode;
    private byte[] obstacleTypes;
    private int[] obstacleX;
    private short[] firstObstacle;
    private short[] lastObstacle;
    private int secondSplit;
    private int skidIndex;
    private int engineLoad;
    private int lastRivalCar;
    private int steering;
    private int weatherDensity;
    private int collisionSide;
    private int rampEndRow;
    private int jumpState;
    private int rumbleLevel;
    private int[] loadQueue;
    private int loadHead;
    private int loadPending;
    private int loadProgress;
    private int checkpointObstacle;
    private int checkpointOrdinal;
    private char[][] raceTexts;
    private BitmapFont hudSheet;
    private char[][] menuTexts;
    private int timeLeft;
    private BitmapFont plainFont;
    private int weatherType;
    private char[][] messageLines;
    private BitmapFont boldFont;
    private int digitWidth;
    private int colonWidth;
    private int dotWidth;
    private Image iplayLogo;
    private boolean overlapsObstacle;
    private Image titleImage;
    private Object pendingObject;
    private Object cmdCancel;
    private Object altSoftKey;
    private Object alternateLeftKey;
    private Object alternateRightKey;
    private int splitGap;
    private Object cmdExtra;
    private int currentGap;
    private Object emptyLabel;
    private int lastSplitRow;
    private Object cmdAlt;
    private int splitNumber;
    private Object cmdHelp;
    private int splitDisplayTimer;
    private char[] nameBuffer;
    private boolean splitBlink;
    private char[] bottomHint;
    private int bannerIndex;
    private byte[] eventSegments;
    private int[] eventOffsets;
    private byte[] eventKinds;
    private short[] particleX;
    private short[] particleY;
    private byte[] particleKinds;
    private int messageIndex;
    private int[] effectSlots;
    private int queuedEffect;
    private int nameLimit;
    private int triggeredCode;
    private char[] savedName;
    private int countdownTicks;
    private Random rng;
    private int trailIndex;
    private int braking;
    private int trackLength;
    public short[] frameTable;
    public boolean canPersist;
    public Object cachedMenu;
    public int bufferLimit;
    public char[] defaultText;
    public char[] hintText;
    public boolean autoPlay;
    public BitmapFont menuFont;
    public BitmapFont menu;
    public int screenId;
    public Vector soundQueue;
    public byte[][] soundData;
    public Player[] players;
    public String[] soundTypes;
    public int menuSelection;
    public Object soundLock;
    public boolean soundOn;
    public int frameCounter;
    public int activeSound;
    int trackTheme;
    boolean trackOption;
    int[] targetSplits;
    int[] primaryMarkers;
    int[] secondaryMarkers;
    int carState;
    BitmapFont carSprite;
    BitmapFont effectSprite;
    BitmapFont shadowSprite;
    int autoMode;
    boolean coasting;
    int speed;
    int[] carPosition;
    int[] previousPosition;
    int airTime;
    int forwardStep;
    int lateralSpeed;
    int stageProgress;
    int racePosition;
    int[] carSize;
    int challengeUpgrades;
    int rallyUpgrades;
    int stageSegmentCount;
    Image splashImage;
    int[] highScores;
    char[][] highScoreNames;
    int[][] trackTimes;
    char[][][] trackTimeNames;
    char[][] helpTexts;
    Image licensorImage;
    int currentRow;
    int splitCount;
    Image hillsImage;
    Image horizonImage;
    int[] sectionLengths;
    BitmapFont trackElements;
    boolean hudVisible;
    int pendingEvent;
    char[] digitChars;
    int racePhase;
    boolean challengeMode;
    int challengeCar;
    int unlockedStages;
    int[] trackMedals;
    short[] carRecords;
    int totalScore;
    int score;
    int finishRank;
    boolean ghostMode;
    int[] bestSplits;
    int[] trackBestPoints;
    int[][] trackSplitRecords;
    int[] trackBestTimes;
    int selectedCar;
    boolean rivalActive;
    int[] stageSegments;
    int[] rivalPosition;
    int[] rivalPrevious;
    int rivalState;
    int rivalLateral;
    int rivalSpeed;
    int dustIndex;
    int jumpDistance;
    int checkpointY;
    char[] promptText;
    String operatorCommunity;
    String demoMode;
    boolean communityReady;
    CommunityInfo community;
    int selectedTrack;
    int unlockedTracks;
    int raceTime;
    int[] splitTimes;
    Object keyLock;
    int[] keyStates;
    int[] keySnapshot;
    int impactShake;
    int cameraOffset;

    /**
     * Runs while loopActive is set. Each pass applies a pending code, snapshots input, runs queued
     * loading for about 100 ms, steps the current screen by 100 ms, paints, handles pause and
     * resume, and waits out the rest of the frame.
     */
    public final void run() {
        int frames = 0;
        initBuffers();
        frameTimeMs = System.currentTimeMillis();
        long fpsStart = System.currentTimeMillis();
        while (loopActive) {
            // codes entered in the menu
            if (triggeredCode != -1) {
                // Codes 0 and 1 toggle the frame-rate and memory labels. Other indices look up the
                // code string in commandList. The code is cleared afterwards, so each one runs
                // once.
                switch (triggeredCode) {
                    case 0: {
                        this.debugLabels[0] = this.debugLabels[0] == null ? "N/A".toCharArray() : null;
                        break;
                    }
                    case 1: {
                        // Both memory labels are shown or hidden together, decided by the third
                        // one.
                        char[] text = this.debugLabels[2] != null ? null : "N/A".toCharArray();
                        this.debugLabels[1] = text;
                        this.debugLabels[2] = text;
                        break;
                    }
                    default: {
                        String string = (String) this.commandList.elementAt(this.triggeredCode);
                        if (string.equals("#3000")) {
                            this.promptText = null;
                            this.checkPrompt(-1);
                        } else if (string.equals("#1983")) {
                            // These result codes act only while racing, phase 8.
                            if (this.racePhase == 8) {
                                this.finishRank = 1;
                                this.racePosition = 1;
                                // The finish time is set 1000 below the last target split. The
                                // copy keeps targetSplits unchanged while that split is lowered.
                                this.raceTime = this.targetSplits[3] - 1000;
                                int[] splits = new int[this.targetSplits.length];
                                System.arraycopy(this.targetSplits, 0, splits, 0, splits.length);
                                splits[3] -= 1000;
                                this.splitTimes = splits;
                                this.recordEvent(0, 0);
                            }
                        } else if (string.equals("#1989")) {
                            if (this.racePhase == 8) {
                                this.finishRank = 4;
                                this.racePosition = 4;
                                this.raceTime = 359000;
                                // splitTimes now shares the targetSplits array, so later writes to
                                // splitTimes also change the targets.
                                this.splitTimes = this.targetSplits;
                                this.recordEvent(0, 0);
                            }
                        } else if (string.equals("#7469")) {
                            this.hudVisible = !this.hudVisible;
                        } else if (string.equals("#2769")) {
                            if (this.racePhase == 8 && this.challengeMode) {
                                this.score += 5000;
                            }
                        } else if (string.equals("#6736")) {
                            this.unlockedTracks = 15;
                            this.unlockedStages = 15;
                        } else if (string.equals("#2264")) {
                            this.stageProgress = 100;
                        } else if (string.equals("#8463")) {
                            // This leaves raceTime ten frames short of the 360000 cap, after which
                            // phase 8 ends the race.
                            this.raceTime = 359000;
                        }
                    }
                }
                this.triggeredCode = -1;
            }
            // Input is copied and aged under keyLock, so a key event cannot land between the copy
            // and the aging. Game logic reads only keySnapshot.
            synchronized (this.keyLock) {
                // 23 key slots. The snapshot is taken before aging, so this frame's logic sees
                // each state exactly as the input side left it.
                System.arraycopy(this.keyStates, 0, this.keySnapshot, 0, 23);
                for (int i = 0; i < 23; ++i) {
                    // States 3 and 7 are cleared after being copied once. Any other nonzero state
                    // gets the 4 bit, so it reads differently in the next snapshot.
                    if (this.keyStates[i] == 7 || this.keyStates[i] == 3) {
                        this.keyStates[i] = 0;
                    } else if (this.keyStates[i] != 0) {
                        this.keyStates[i] |= 4;
                    }
                }
            }
            synchronized (this.lock) {
                // queued loading steps run for at most about 100 ms per frame
                if (this.loadPending > 0) {
                    long startTime = System.currentTimeMillis();
                    do {
                        int task = this.loadQueue[this.loadHead];
                        switch (task) {
                            case 0: {
                                this.menuTexts = this.loadTextTable(0);
                                break;
                            }
                            case 1: {
                                // Read once here; null when the application property is absent.
                                this.demoMode = ((MIDlet) AppHolder.midlet).getAppProperty("UNITYDEMOMODE");
                                this.rng = new Random();
                                this.menu = new BitmapFont(false);
                                this.menuSelection = -1;
                                this.frameTable = new short[40];
                                this.savedName = new char[0];
                                this.setSoundOn(false);
                                this.addLine("#3000");
                                this.addLine("#8463");
                                this.addLine("#1983");
                                this.addLine("#1989");
                                this.addLine("#7469");
                                this.addLine("#2769");
                                this.addLine("#6736");
                                this.addLine("#2264");
                                this.setLabels(-1, "", "");
                                this.pendingEvent = -1;
                                this.setLocale(-1);
                                this.digitChars = "0123456789".toCharArray();
                                // Index 0 is the space key and 1 and 2 hold single digits. Indices
                                // 3 to 10 list the letters of each phone key followed by its
                                // digit.
                                this.upperKeyChars = new char[][]{"_".toCharArray(), "0".toCharArray(), "1".toCharArray(), "ABC2".toCharArray(), "DEF3".toCharArray(), "GHI4".toCharArray(), "JKL5".toCharArray(), "MNO6".toCharArray(), "PQRS7".toCharArray(), "TUV8".toCharArray(), "WXYZ9".toCharArray()};
                                this.lowerKeyChars = new char[][]{"_".toCharArray(), "0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(), "def3".toCharArray(), "ghi4".toCharArray(), "jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(), "tuv8".toCharArray(), "wxyz9".toCharArray()};
                                this.autoPlay = true;
                                this.defaultText = new char[0];
                                this.hintText = new char[0];
                                this.nameLimit = 10;
                                this.bufferLimit = 15;
                                this.bufferLimit = 8;
                                this.plainFont = new BitmapFont(72, false);
                                this.boldFont = new BitmapFont(73, false);
                                // digitWidth keeps the widest digit, so numbers drawn with a fixed
                                // step line up.
                                char[] glyph = new char[1];
                                for (char digit = '0'; digit <= '9'; ++digit) {
                                    glyph[0] = digit;
                                    int width = this.boldFont.measure(glyph, 0, 1);
                                    if (width > this.digitWidth) {
                                        this.digitWidth = width;
                                    }
                                }
                                glyph[0] = ':';
                                this.colonWidth = this.boldFont.measure(glyph, 0, 1);
                                glyph[0] = '.';
                                this.dotWidth = this.boldFont.measure(glyph, 0, 1);
                                this.highScoreNames = new char[10][];
                                this.highScores = new int[10];
                                // Default high scores are seeded only when the table is empty.
                                if (this.countEntries() == 0) {
                                    this.insertWord("AMY".toCharArray(), 100000);
                                    this.insertWord("KARLA".toCharArray(), 90000);
                                    this.insertWord("MAX TD".toCharArray(), 80000);
                                    this.insertWord("NORAH".toCharArray(), 70000);
                                    this.insertWord("OTTO".toCharArray(), 60000);
                                    this.insertWord("IDA".toCharArray(), 40000);
                                    this.insertWord("LENA P".toCharArray(), 20000);
                                    this.insertWord("LENA Q".toCharArray(), 10000);
                                    this.insertWord("MORITZ".toCharArray(), 5000);
                                    this.insertWord("EVE".toCharArray(), 1000);
                                }
                                // One default time per track in this branch, ten in the other.
                                if (this.hasMainText()) {
                                    this.trackTimeNames = new char[16][][];
                                    this.trackTimes = new int[16][];
                                    for (int track = 0; track < 16; ++track) {
                                        this.trackTimeNames[track] = new char[1][];
                                        this.trackTimes[track] = new int[1];
                                        this.insertEntry(track, "LOEB".toCharArray(), 360000, true);
                                    }
                                } else {
                                    this.trackTimeNames = new char[16][][];
                                    this.trackTimes = new int[16][];
                                    for (int track = 0; track < 16; ++track) {
                                        this.trackTimeNames[track] = new char[10][];
                                        this.trackTimes[track] = new int[10];
                                        String[] names = new String[]{"Amy", "Karla", "Max TD", "Norah", "Otto", "Ida", "Lena P", "Lena Q", "Moritz", "Eve"};
                                        int[] baseTimes = new int[]{106600, 102950, 101050, 115600, 113000, 109000, 125700, 117700, 117000, 130000, 139960, 132240, 135210, 137060, 136270, 145800};
                                        // each rank is 2% slower than the one above
                                        for (int rank = 0; rank < 10; ++rank) {
                                            // Each rank is 2% slower than the one above. Example:
                                            // track 0 base 106600 gives 112996 at rank 3 and
                                            // 125788 at rank 9.
                                            this.insertEntry(track, names[rank].toCharArray(), baseTimes[track] * (100 + (rank << 1)) / 100, true);
                                        }
                                    }
                                }
                                this.initLayout();
                                break;
                            }
                            case 2: {
                                this.licensorImage = BitmapFont.loadImage("/licensor.png");
                                this.splashImage = BitmapFont.loadImage("/splash.png");
                                this.splashCount = 10;
                                break;
                            }
                            case 4: {
                                this.helpTexts = this.loadTextTable(1);
                                if (this.titleImage == null) {
                                    this.titleImage = BitmapFont.loadImage("/title.png");
                                }
                                BitmapFont.releaseImages();
                                break;
                            }
                            case 3: {
                                String[] soundTable = new String[]{"/menu.mid", "audio/midi", "/lose.mid", "audio/midi", "/split_down.mid", "audio/midi", "/split_up.mid", "audio/midi", "/win_edit.mid", "audio/midi", "/reward.mid", "audio/midi", "", "audio/amr", "/beep_high.mid", "audio/midi", "/beep_low.mid", "audio/midi", "", "audio/amr", "", "audio/amr", "", "audio/amr"};
                                // Path and type are stored in pairs, so 24 entries give 12 sound
                                // slots.
                                int soundCount = soundTable.length / 2;
                                this.soundTypes = new String[soundCount];
                                this.soundData = new byte[soundCount][];
                                this.players = new Player[soundCount];
                                this.soundQueue = new Vector();
                                this.activeSound = -1;
                                this.soundLock = new Object();
                                String[] soundFiles = new String[]{"/menu.mid", "audio/midi", "/lose.mid", "audio/midi", "/split_down.mid", "audio/midi", "/split_up.mid", "audio/midi", "/win_edit.mid", "audio/midi", "/reward.mid", "audio/midi", "", "", "/beep_high.mid", "audio/midi", "/beep_low.mid", "audio/midi", "", "", "", "", "", ""};
                                for (int i = 0; i < soundFiles.length; i += 2) {
                                    // Slots with an empty path, or a player already made, are
                                    // skipped. A read failure leaves the slot's data null.
                                    if (soundFiles[i].length() > 0 && this.players[i / 2] == null) {
                                        int slot = i / 2;
                                        String path = soundFiles[i];
                                        String type = soundFiles[i + 1];
                                        try {
                                            byte[] bytes = BitmapFont.readResource(path);
                                            this.soundData[slot] = bytes;
                                            this.soundTypes[slot] = type;
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                break;
                            }
                            case 5: {
                                this.raceTexts = this.loadTextTable(2);
                                break;
                            }
                            case 6: {
                                int steeringRating = 0;
                                String model = null;
                                int brakeRating = 0;
                                int speedRating = 0;
                                String images = null;
                                switch (this.selectedCar) {
                                    case 0:
                                        images = "/common.png,/Citroen.png";
                                        model = "/Citroen.uspac";
                                        brakeRating = 7;
                                        steeringRating = 8;
                                        speedRating = 9;
                                        break;
                                    case 1:
                                        steeringRating = 7;
                                        brakeRating = 8;
                                        model = "/Ford.uspac";
                                        images = "/common.png,/Ford.png";
                                        speedRating = 9;
                                        break;
                                    case 2:
                                        speedRating = 8;
                                        brakeRating = 7;
                                        model = "/Subaru.uspac";
                                        steeringRating = 9;
                                        images = "/common.png,/Subaru.png";
                                        break;
                                    case 3:
                                        brakeRating = 9;
                                        steeringRating = 7;
                                        model = "/Munchi.uspac";
                                        images = "/common.png,/Munchi.png";
                                        speedRating = 8;
                                        break;
                                    case 4:
                                        speedRating = 7;
                                        steeringRating = 8;
                                        brakeRating = 9;
                                        model = "/Stobart.uspac";
                                        images = "/common.png,/Stobart.png";
                                        break;
                                    case 5:
                                        speedRating = 7;
                                        images = "/common.png,/Skoda.png";
                                        steeringRating = 9;
                                        brakeRating = 8;
                                        model = "/Skoda.uspac";
                                        break;
                                    default:
                                        break;
                                }
                                // Upgrades from 1 to 9 add up to 3 to each rating; other values
                                // add nothing. Example: 4 adds 2 to steering, 1 to speed and 1 to
                                // braking; 9 adds 3 to each.
                                int upgrades = this.challengeMode ? this.challengeUpgrades : this.rallyUpgrades;
                                if (upgrades > 0 && upgrades <= 9) {
                                    steeringRating += (upgrades + 2) / 3;
                                    speedRating += upgrades / 3;
                                    brakeRating += (upgrades + 1) / 3;
                                }
                                this.carSprite = BitmapFont.loadSheet(model, images, 0, 0, 0, 0, 0, null);
                                this.effectSprite = BitmapFont.loadSheet("/Effects.uspac", "/Effects.png,/Subaru.png,/HayBaleEffect.png", 0, 0, 0, 0, 0, null);
                                this.shadowSprite = BitmapFont.loadSheet("/Shadow.uspac", "/Shadow.png", 0, 0, 0, 0, 0, null);
                                // Ratings scale the base values by tenths. Example: speed 9 gives
                                // 36864, braking 7 gives -114688, steering 8 gives 27306.
                                this.topSpeed = 40960 * speedRating / 10;
                                this.braking = -163840 * brakeRating / 10;
                                this.steering = 34133 * steeringRating / 10;
                                this.carSize = new int[2];
                                short spriteWidth = this.carSprite.getSegments()[5];
                                // The collision box is the sprite's span width with half of it as
                                // height. The car, the rival and the obstacle tests all use it.
                                this.carSize[0] = this.computeSpanWidth(spriteWidth, 20480);
                                this.carSize[1] = this.carSize[0] / 2;
                                break;
                            }
                            case 7: {
                                String model = null;
                                String images = null;
                                if (this.ghostMode) {
                                    model = "/Ghost.uspac";
                                    images = "/Ghost.png";
                                } else {
                                    int car;
                                    do {
                                        // Masking the sign bit keeps the remainder in 0 to 5. With
                                        // two cars excluded at most, four choices always remain,
                                        // so the loop ends.
                                        car = (this.rng.nextInt() & 0x7fffffff) % 6;
                                    } while (car == this.selectedCar || car == this.lastRivalCar);
                                    this.lastRivalCar = car;
                                    switch (car) {
                                        case 0: {
                                            model = "/Citroen.uspac";
                                            images = "/common.png,/Citroen.png";
                                            break;
                                        }
                                        case 1: {
                                            model = "/Ford.uspac";
                                            images = "/common.png,/Ford.png";
                                            break;
                                        }
                                        case 2: {
                                            model = "/Subaru.uspac";
                                            images = "/common.png,/Subaru.png";
                                            break;
                                        }
                                        case 3: {
                                            model = "/Munchi.uspac";
                                            images = "/common.png,/Munchi.png";
                                            break;
                                        }
                                        case 4: {
                                            images = "/common.png,/Stobart.png";
                                            model = "/Stobart.uspac";
                                            break;
                                        }
                                        case 5: {
                                            images = "/common.png,/Skoda.png";
                                            model = "/Skoda.uspac";
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                this.rivalSprite = new BitmapFont(model, images);
                                this.rivalShadow = new BitmapFont("/Shadow.uspac", "/Shadow.png");
                                break;
                            }
                            case 8: {
                                this.releaseResources();
                                this.trackLength = 0;
                                this.particleX = new short[15];
                                this.particleY = new short[15];
                                this.particleKinds = new byte[15];
                                this.particleTimers = new int[15];
                                this.effectSlots = new int[6];
                                this.effectIndex = -1;
                                this.hitObstacle = -1;
                                this.cursor = -1;
                                this.trailIndex = -1;
                                this.queuedEffect = -1;
                                // Ten checkpoint records of three ints, with lastCheckpoint
                                // pointing at the final one.
                                checkpointTimes = new int[10][];
                                for (int i = 0; i < checkpointTimes.length; ++i) {
                                    checkpointTimes[i] = new int[3];
                                }
                                lastCheckpoint = checkpointTimes.length - 1;
                                break;
                            }
                            case 9: {
                                int track = this.selectedTrack;
                                DataInputStream dataInputStream;
                                // A missing track file ends the task at once and leaves the
                                // previous track's data in place.
                                try {
                                    dataInputStream = BitmapFont.openResource(new StringBuffer().append("/track").append(track).append(".bin").toString());
                                } catch (Exception e) {
                                    break;
                                }
                                try {
                                    // The track file holds, in order: the segment order, stage
                                    // bytes, section records, obstacles, events, checkpoint and
                                    // marker ints, theme, option flag, four target splits, two
                                    // marker lists, weather density, two split percentages and the
                                    // weather type. Each count is an unsigned byte, except the
                                    // obstacle and event counts, which are shorts.
                                    int segmentCount = dataInputStream.readUnsignedByte();
                                    this.trackSegments = new byte[segmentCount];
                                    for (int i = 0; i < segmentCount; ++i) {
                                        this.trackSegments[i] = dataInputStream.readByte();
                                    }
                                    // Indexed by section number as stored in the obstacle records,
                                    // not by position in trackSegments. -1 means the section has
                                    // no obstacles.
                                    this.firstObstacle = new short[segmentCount + 1];
                                    this.lastObstacle = new short[segmentCount + 1];
                                    for (int i = 0; i < segmentCount + 1; ++i) {
                                        this.firstObstacle[i] = -1;
                                        this.lastObstacle[i] = -1;
                                    }
                                    int stageCount = dataInputStream.readUnsignedByte();
                                    byte[] stageBytes = new byte[stageCount];
                                    for (int i = 0; i < stageCount; ++i) {
                                        stageBytes[i] = dataInputStream.readByte();
                                    }
                                    // Stage data is kept only outside challenge mode. In challenge
                                    // mode it is read and dropped, and stageSegments keeps its
                                    // earlier value.
                                    if (!this.challengeMode) {
                                        this.stageSegmentCount = stageCount;
                                        this.stageSegments = new int[stageCount];
                                        for (int i = 0; i < stageCount; ++i) {
                                            this.stageSegments[i] = stageBytes[i];
                                        }
                                    }
                                    int sectionCount = dataInputStream.readUnsignedByte();
                                    this.segmentLengths = new int[sectionCount];
                                    this.bends = new int[sectionCount];
                                    this.angles = new int[sectionCount];
                                    for (int i = 0; i < sectionCount; ++i) {
                                        // The first byte of each section record is skipped.
                                        dataInputStream.readUnsignedByte();
                                        short angle = dataInputStream.readShort();
                                        short bend = dataInputStream.readShort();
                                        int length = dataInputStream.readUnsignedByte();
                                        // A straight section is length << 13 long; example: length
                                        // 10 gives 81920. A curve is derived from its angle or
                                        // bend, and angles[i] or bends[i] is set as a side effect
                                        // of that expression.
                                        if (bend == 0 && angle == 0) {
                                            this.segmentLengths[i] = length << 13;
                                        } else if (bend == 0) {
                                            this.segmentLengths[i] = this.mulFixed(Math.abs(this.angles[i] = angle << 12), 25735) / 16 * length;
                                        } else {
                                            this.segmentLengths[i] = this.mulFixed(Math.abs(this.bends[i] = bend << 12), 25735) / 64 * length;
                                        }
                                    }
                                    short obstacleCount = dataInputStream.readShort();
                                    this.obstacleOffsets = new int[obstacleCount];
                                    this.obstacleTypes = new byte[obstacleCount];
                                    this.obstacleX = new int[obstacleCount];
                                    for (int i = 0; i < obstacleCount; ++i) {
                                        int type = dataInputStream.readUnsignedByte();
                                        byte xByte = dataInputStream.readByte();
                                        int segment = dataInputStream.readUnsignedByte();
                                        // Obstacle and event positions must come after the
                                        // sections, because their offsets scale by the section's
                                        // length.
                                        int position = dataInputStream.readUnsignedByte() << 12;
                                        int length = this.segmentLengths[segment];
                                        int offset = this.mulFixed(this.divFixed(position, length / 2), length);
                                        // checkpointOrdinal counts down across the split marker
                                        // types 15, 16 and 17. The one met when it reaches 0
                                        // becomes the checkpoint. After that the count is negative
                                        // and no later marker matches.
                                        if ((type == 15 || type == 16 || type == 17) && this.checkpointOrdinal-- == 0) {
                                            int index = 0;
                                            this.checkpointObstacle = i;
                                            int distance = 0;
                                            // checkpointY is the length of every track segment
                                            // before the first occurrence of this section, plus
                                            // the offset within it.
                                            for (; this.trackSegments[index] != segment; ++index) {
                                                distance += this.segmentLengths[this.trackSegments[index]];
                                            }
                                            this.checkpointY = distance + offset;
                                        }
                                        // Stored offsets are capped at the section length.
                                        // checkpointY and event offsets use the uncapped value.
                                        int clamped = offset <= length ? offset : length;
                                        // Example: x byte 50 gives (50 << 14) / 50 = 16384, the
                                        // barrier line; -25 gives -8192.
                                        int x = (xByte << 14) / 50;
                                        if (this.firstObstacle[segment] == -1) {
                                            this.firstObstacle[segment] = (short) i;
                                        }
                                        this.lastObstacle[segment] = (short) i;
                                        this.obstacleOffsets[i] = clamped;
                                        this.obstacleTypes[i] = (byte) type;
                                        this.obstacleX[i] = x;
                                    }
                                    short eventCount = dataInputStream.readShort();
                                    this.eventSegments = new byte[eventCount];
                                    this.eventOffsets = new int[eventCount];
                                    this.eventKinds = new byte[eventCount];
                                    for (int i = 0; i < eventCount; ++i) {
                                        int kind = dataInputStream.readUnsignedByte();
                                        int segment = dataInputStream.readUnsignedByte();
                                        int position = dataInputStream.readUnsignedByte() << 12;
                                        int length = this.segmentLengths[segment];
                                        int offset = this.mulFixed(this.divFixed(position, length / 2), length);
                                        this.eventSegments[i] = (byte) segment;
                                        this.eventOffsets[i] = offset;
                                        this.eventKinds[i] = (byte) kind;
                                    }
                                    for (int i = 0; i < segmentCount; ++i) {
                                        this.trackLength += this.segmentLengths[this.trackSegments[i]];
                                    }
                                    this.sectionLengths = new int[4];
                                    int[] one = new int[]{1};
                                    int covered = 0;
                                    // The first three sections come from matchRun, and the last
                                    // takes the remainder, so the four always add up to
                                    // trackLength.
                                    for (int i = 0; i < this.sectionLengths.length - 1; ++i) {
                                        int part = this.matchRun(one, this.trackLength, 0, covered)[0];
                                        covered += part;
                                        this.sectionLengths[i] = part;
                                    }
                                    this.sectionLengths[this.sectionLengths.length - 1] = this.trackLength - covered;
                                    this.checkpointData = new int[dataInputStream.readUnsignedByte()];
                                    for (int i = 0; i < this.checkpointData.length; ++i) {
                                        this.checkpointData[i] = dataInputStream.readInt();
                                    }
                                    this.markerData = new int[dataInputStream.readUnsignedByte()];
                                    for (int i = 0; i < this.markerData.length; ++i) {
                                        this.markerData[i] = dataInputStream.readInt();
                                    }
                                    this.trackTheme = dataInputStream.readUnsignedByte();
                                    this.trackOption = dataInputStream.readBoolean();
                                    this.targetSplits = new int[4];
                                    for (int i = 0; i < 4; ++i) {
                                        this.targetSplits[i] = dataInputStream.readInt();
                                    }
                                    this.primaryMarkers = new int[dataInputStream.readUnsignedByte()];
                                    for (int i = 0; i < this.primaryMarkers.length; ++i) {
                                        this.primaryMarkers[i] = dataInputStream.readInt();
                                    }
                                    this.secondaryMarkers = new int[dataInputStream.readUnsignedByte()];
                                    for (int i = 0; i < this.secondaryMarkers.length; ++i) {
                                        this.secondaryMarkers[i] = dataInputStream.readInt();
                                    }
                                    this.weatherDensity = dataInputStream.readUnsignedByte();
                                    int firstPercent = dataInputStream.readUnsignedByte();
                                    int secondPercent = dataInputStream.readUnsignedByte();
                                    // Divides before multiplying, so the result drops the
                                    // remainder. Example: length 123456 at 50 percent gives 1234 *
                                    // 50 = 61700.
                                    this.firstSplit = this.trackLength / 100 * firstPercent;
                                    this.secondSplit = this.trackLength / 100 * secondPercent;
                                    this.weatherType = dataInputStream.readUnsignedByte();
                                    // 25 December
                                    Calendar calendar = Calendar.getInstance();
                                    // Calendar field 2 is MONTH, counted from 0, and field 5 is
                                    // DAY_OF_MONTH. On the matched day the track's weather is
                                    // replaced with type 2 at density 100.
                                    if (calendar.get(2) == 11 && calendar.get(5) == 25) {
                                        this.weatherType = 2;
                                        this.weatherDensity = 100;
                                    }
                                } catch (Exception e) {
                                } finally {
                                    try {
                                        dataInputStream.close();
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            }
                            case 10: {
                                int track = this.selectedTrack;
                                // Loaded only when trackElements is null; an existing set is kept.
                                if (this.trackElements == null) {
                                    String model;
                                    String images;
                                    switch (track) {
                                        case 0: {
                                            model = "/MountainTrackElements.uspac";
                                            images = "/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,/Spectators.png,/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/FallenLog.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/TreeNoLeaves.png,/Shrub.png,/RusticBuilding.png,/Cliff.png";
                                            break;
                                        }
                                        case 1: {
                                            model = "/SnowTrackElements.uspac";
                                            images = "/FirTreeSnow_s.png,/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,/Spectators.png,/SnowMound.png,/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/FallenLog.png,/LogCabin.png,/CrashedCar.png,/FencePost.png,/LogStack.png,/TreeStump.png";
                                            break;
                                        }
                                        case 2: {
                                            model = "/NorwayTrackElements.uspac";
                                            images = "/FirTreeSnow_s.png,/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,/Spectators.png,/SnowMound.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/FallenLog.png,/LogCabin.png,/CrashedCar.png,/FencePost.png,/LogStack.png,/TreeStump.png";
                                            break;
                                        }
                                        case 3: {
                                            model = "/MexicoTrackElements.uspac";
                                            images = "/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/CrashedCar.png,/FencePost.png,/TreeNoLeaves.png,/Spectators2.png,/cactus.png,/Cliff.png,/Shrub.png";
                                            break;
                                        }
                                        case 4: {
                                            model = "/PortugalTrackElements.uspac";
                                            images = "/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/Shrub.png,/Spectators2.png,/DeciduousTree.png,/Cliff.png,/Boulder.png,/RusticBuilding.png";
                                            break;
                                        }
                                        case 5: {
                                            model = "/ArgentinaTrackElements.uspac";
                                            images = "/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,/SnowMound.png,/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/LogCabin.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/Spectators2.png,/DeciduousTree.png,/Cliff.png,/RusticBuilding.png,/Shrub.png";
                                            break;
                                        }
                                        case 6: {
                                            model = "/ItalyTrackElements.uspac";
                                            images = "/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/Shrub.png,/Spectators2.png,/DeciduousTree.png,/RusticBuilding.png,/Cliff.png";
                                            break;
                                        }
                                        case 7: {
                                            model = "/GreeceTrackElements.uspac";
                                            images = "/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,/SnowMound.png,/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/Shrub.png,/Spectators2.png,/DeciduousTree.png,/Cliff.png,/RusticBuilding.png";
                                            break;
                                        }
                                        case 8: {
                                            model = "/FinlandTrackElements.uspac";
                                            images = "/FirTree.png,/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,/Spectators.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/FallenLog.png,/CrashedCar.png,/FencePost.png,/LogStack.png,/TreeStump.png,/Shrub.png";
                                            break;
                                        }
                                        case 9: {
                                            model = "/GermanyTrackElements.uspac";
                                            images = "/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/Shrub.png,/Spectators2.png,/DeciduousTree.png";
                                            break;
                                        }
                                        case 10: {
                                            model = "/NewZealandTrackElements.uspac";
                                            images = "/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/FallenLog.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/Shrub.png,/Spectators2.png,/DeciduousTree.png,/Cliff.png";
                                            break;
                                        }
                                        case 11: {
                                            model = "/SpainTrackElements.uspac";
                                            images = "/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/Shrub.png,/Spectators2.png,/DeciduousTree.png,/Cliff.png,/RusticBuilding.png";
                                            break;
                                        }
                                        case 12: {
                                            model = "/FranceTrackElements.uspac";
                                            images = "/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/Shrub.png,/Spectators2.png,/DeciduousTree.png,/Cliff.png,/RusticBuilding.png";
                                            break;
                                        }
                                        case 13: {
                                            model = "/JapanTrackElements.uspac";
                                            images = "/FirTree.png,/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,/Spectators.png,/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/LogStack.png,/TreeStump.png,/Shrub.png,/CrashedCar.png";
                                            break;
                                        }
                                        case 14: {
                                            model = "/IrelandTrackElements.uspac";
                                            images = "/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,/Spectators.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/FencePost.png,/LogStack.png,/TreeStump.png,/TreeNoLeaves.png,/Shrub.png,/Cliff.png,/FallenLog.png,/CrashedCar.png";
                                            break;
                                        }
                                        case 15: {
                                            model = "/WalesTrackElements.uspac";
                                            images = "/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,/Spectators.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/FallenLog.png,/CrashedCar.png,/FencePost.png,/LogStack.png,/TreeStump.png,/TreeNoLeaves.png,/Shrub.png";
                                            break;
                                        }
                                        default: {
                                            images = null;
                                            model = null;
                                            break;
                                        }
                                    }
                                    this.trackElements = new BitmapFont(model, images);
                                }
                                break;
                            }
                            case 11: {
                                String horizon = null;
                                String hills = null;
                                switch (this.selectedTrack) {
                                    case 0: {
                                        hills = "/MonteCarloHills.png";
                                        horizon = "/MonteCarloHorizon.png";
                                        break;
                                    }
                                    case 1: {
                                        hills = "/SwedenHills.png";
                                        horizon = "/SwedenHorizon.png";
                                        break;
                                    }
                                    case 2: {
                                        hills = "/NorwayHills.png";
                                        horizon = "/NorwayHorizon.png";
                                        break;
                                    }
                                    case 3: {
                                        hills = "/MexicoHills.png";
                                        horizon = "/MexicoHorizon.png";
                                        break;
                                    }
                                    case 4: {
                                        hills = "/PortugalHills.png";
                                        horizon = "/PortugalHorizon.png";
                                        break;
                                    }
                                    case 5: {
                                        hills = "/ArgentinaHills.png";
                                        horizon = "/ArgentinaHorizon.png";
                                        break;
                                    }
                                    case 6: {
                                        hills = "/ItalyHills.png";
                                        horizon = "/ItalyHorizon.png";
                                        break;
                                    }
                                    case 7: {
                                        hills = "/GreeceHills.png";
                                        horizon = "/GreeceHorizon.png";
                                        break;
                                    }
                                    case 8: {
                                        hills = "/FinlandHills.png";
                                        horizon = "/FinlandHorizon.png";
                                        break;
                                    }
                                    case 9: {
                                        hills = "/GermanHills.png";
                                        horizon = "/GermanHorizon.png";
                                        break;
                                    }
                                    case 10: {
                                        hills = "/NewZealandHills.png";
                                        horizon = "/NewZealandHorizon.png";
                                        break;
                                    }
                                    case 11: {
                                        hills = "/SpainHills.png";
                                        horizon = "/SpainHorizon.png";
                                        break;
                                    }
                                    case 12: {
                                        hills = "/FranceHills.png";
                                        horizon = "/FranceHorizon.png";
                                        break;
                                    }
                                    case 13: {
                                        hills = "/JapanHills.png";
                                        horizon = "/JapanHorizon.png";
                                        break;
                                    }
                                    case 14: {
                                        hills = "/IrelandHills.png";
                                        horizon = "/IrelandHorizon.png";
                                        break;
                                    }
                                    case 15: {
                                        hills = "/WalesHills.png";
                                        horizon = "/WalesHorizon.png";
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // A missing horizon leaves the previous image; the hills image is
                                // always reloaded.
                                if (horizon != null) {
                                    this.horizonImage = BitmapFont.loadImage(horizon);
                                }
                                this.hillsImage = BitmapFont.loadImage(hills);
                                break;
                            }
                            case 12: {
                                int track = this.selectedTrack;
                                // The row count is forced even so that rows pair up. Example: 41
                                // becomes 40, giving 20 tiles.
                                int rows = roadRows - this.panRight(0, 221184) + 1;
                                if (rows % 2 == 1) {
                                    rows--;
                                }
                                String texture = null;
                                switch (track) {
                                    case 0: {
                                        texture = "/AsphaltTrack.png";
                                        break;
                                    }
                                    case 1: {
                                        texture = "/snowandice.png";
                                        break;
                                    }
                                    case 2: {
                                        texture = "/snowandice.png";
                                        break;
                                    }
                                    case 3: {
                                        texture = "/SandyGravelTrack.png";
                                        break;
                                    }
                                    case 4: {
                                        texture = "/SandyGravelTrack.png";
                                        break;
                                    }
                                    case 5: {
                                        texture = "/GravelTrack.png";
                                        break;
                                    }
                                    case 6: {
                                        texture = "/RedGravelTrack.png";
                                        break;
                                    }
                                    case 7: {
                                        texture = "/RedGravelTrack.png";
                                        break;
                                    }
                                    case 8: {
                                        texture = "/GravelTrack.png";
                                        break;
                                    }
                                    case 9: {
                                        texture = "/AsphaltTrack.png";
                                        break;
                                    }
                                    case 10: {
                                        texture = "/GravelTrack.png";
                                        break;
                                    }
                                    case 11: {
                                        texture = "/AsphaltTrack.png";
                                        break;
                                    }
                                    case 12: {
                                        texture = "/AsphaltTrack.png";
                                        break;
                                    }
                                    case 13: {
                                        texture = "/GravelTrack.png";
                                        break;
                                    }
                                    case 14: {
                                        texture = "/AsphaltTrack.png";
                                        break;
                                    }
                                    case 15: {
                                        texture = "/MudTrack.png";
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // one scaled tile per pair of road rows
                                this.roadTiles = new BitmapFont[rows >> 1];
                                for (int k = 0; k < rows; ++k) {
                                    int depth = this.computeDepthScale(roadRows - k, 0);
                                    int row = this.tileRow(depth);
                                    int scale = this.mulFixed(depth, this.divFixed(2048, 221184));
                                    int slot = k >> 1;
                                    // Each pair shares the tile built for its first, even row. The
                                    // odd row's depth is computed but only the first one is used.
                                    if (this.roadTiles[slot] == null) {
                                        this.roadTiles[slot] = new BitmapFont(texture, row, 4096, 16777215, scale);
                                    }
                                }
                                // Per-row buffers cover every road row, not only the textured
                                // ones.
                                this.rowDepths = new short[roadRows];
                                this.rowShades = new byte[roadRows];
                                this.rowFlags = new byte[roadRows];
                                break;
                            }
                            case 13: {
                                this.hudSheet = BitmapFont.loadSheet("/HudElements.uspac", "/hud_elements.png,/newspaper.png", 0, 0, 0, 0, 0, null);
                                break;
                            }
                            case 19: {
                                this.resetHud();
                                this.resetCounters();
                                this.bottomY = 60;
                                this.cursorCol = 184;
                                this.bonusTable = new int[6];
                                break;
                            }
                            case 15: {
                                // Field order here is the saved record layout. Reading stops at
                                // the first exception, which is swallowed, so fields read before
                                // it keep their new values and the rest keep their old ones.
                                byte[] record = this.loadRecord("a");
                                if (record != null) {
                                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                                    try {
                                        this.savedName = dataInputStream.readUTF().toCharArray();
                                        int scoreCount = dataInputStream.readInt();
                                        this.highScoreNames = new char[scoreCount][];
                                        this.highScores = new int[scoreCount];
                                        for (int i = 0; i < scoreCount; ++i) {
                                            this.highScoreNames[i] = dataInputStream.readUTF().toCharArray();
                                            this.highScores[i] = dataInputStream.readInt();
                                        }
                                        // This writes into trackTimeNames and trackTimes, which
                                        // task 1 allocates with 16 entries, so task 1 must run
                                        // first.
                                        int timeCount = dataInputStream.readInt();
                                        for (int track = 0; track < 16; ++track) {
                                            this.trackTimeNames[track] = new char[timeCount][];
                                            this.trackTimes[track] = new int[timeCount];
                                            for (int j = 0; j < timeCount; ++j) {
                                                this.trackTimeNames[track][j] = dataInputStream.readUTF().toCharArray();
                                                this.trackTimes[track][j] = dataInputStream.readInt();
                                            }
                                        }
                                        // initLayout runs between the time tables and the split
                                        // records. The split records are written into existing
                                        // trackSplitRecords arrays, four values per track.
                                        this.initLayout();
                                        for (int track = 0; track < 16; ++track) {
                                            int[] records = this.trackSplitRecords[track];
                                            for (int j = 0; j < 4; ++j) {
                                                records[j] = dataInputStream.readInt();
                                            }
                                        }
                                        this.promptText = dataInputStream.readUTF().toCharArray();
                                        this.setLabels(dataInputStream.readInt(), dataInputStream.readUTF(), dataInputStream.readUTF());
                                        int[] medals = new int[16];
                                        for (int j = 0; j < 16; ++j) {
                                            medals[j] = dataInputStream.readInt();
                                        }
                                        this.trackMedals = medals;
                                        this.challengeCar = dataInputStream.readInt();
                                        this.unlockedStages = dataInputStream.readInt();
                                        short[] records = new short[6];
                                        for (int j = 0; j < 6; ++j) {
                                            records[j] = dataInputStream.readShort();
                                        }
                                        this.carRecords = records;
                                        int[] bestTimes = new int[16];
                                        int[] bestPoints = new int[16];
                                        for (int j = 0; j < 16; ++j) {
                                            bestTimes[j] = dataInputStream.readInt();
                                            bestPoints[j] = dataInputStream.readInt();
                                        }
                                        this.trackBestTimes = bestTimes;
                                        this.trackBestPoints = bestPoints;
                                        this.totalScore = dataInputStream.readInt();
                                        this.challengeUpgrades = dataInputStream.readInt();
                                        this.unlockedTracks = dataInputStream.readInt();
                                        this.rallyUpgrades = dataInputStream.readInt();
                                        // activeIndex is static, so the loaded value is shared
                                        // across instances.
                                        activeIndex = dataInputStream.readInt();
                                    } catch (Exception e) {
                                    } finally {
                                        try {
                                            dataInputStream.close();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                // Set even when no record exists or reading failed, so saving is
                                // allowed from here on.
                                this.canPersist = true;
                                break;
                            }
                            case 16: {
                                byte[] record = this.loadRecord("b");
                                if (record != null) {
                                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                                    try {
                                        // The sound flag is read before the locale. A short record
                                        // leaves the locale unchanged.
                                        this.setSoundOn(dataInputStream.readBoolean());
                                        this.setLocale(dataInputStream.readInt());
                                    } catch (Exception e) {
                                    } finally {
                                        try {
                                            dataInputStream.close();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                this.canPersist = true;
                                break;
                            }
                            case 17: {
                                // Soft key labels come from the menu text table, so task 0 must
                                // have loaded it.
                                this.pendingObject = this.lookupText(29, this.menuTexts, 0);
                                this.cmdCancel = this.lookupText(33, this.menuTexts, 0);
                                this.altSoftKey = this.lookupText(29, this.menuTexts, 0);
                                this.alternateLeftKey = this.lookupText(29, this.menuTexts, 0);
                                this.alternateRightKey = this.lookupText(30, this.menuTexts, 0);
                                this.cmdExtra = this.lookupText(30, this.menuTexts, 0);
                                this.emptyLabel = this.lookupText(34, this.menuTexts, 0);
                                this.cmdAlt = this.lookupText(31, this.menuTexts, 0);
                                this.lookupText(38, this.menuTexts, 0);
                                this.cmdHelp = this.lookupText(30, this.menuTexts, 0);
                                this.nameBuffer = this.lookupText(36, this.menuTexts, 0);
                                this.bottomHint = this.lookupText(37, this.menuTexts, 0);
                                break;
                            }
                            case 18: {
                                // Registers font ids 72 and 73, which plainFont, boldFont and
                                // menuFont are built from.
                                BitmapFont.loadFont(new int[]{72}, "/PROPORTIONAL_PLAIN_MEDIUM");
                                BitmapFont.loadFont(new int[]{73}, "/PROPORTIONAL_BOLD_MEDIUM");
                                this.menuFont = new BitmapFont(72, false);
                                break;
                            }
                            case 14: {
                                this.community = new CommunityInfo();
                                this.operatorCommunity = ((MIDlet) AppHolder.midlet).getAppProperty("OPERATORCOMMUNITY");
                                this.communityReady = true;
                                break;
                            }
                            default:
                                break;
                        }
                        // loadHead wraps by the queue length. When the last pending task finishes,
                        // the queue is dropped so a new one can be set up.
                        this.loadHead = (this.loadHead + 1) % this.loadQueue.length;
                        if (--this.loadPending <= 0) {
                            this.loadPending = 0;
                            this.loadQueue = null;
                            break;
                        }
                    } while (System.currentTimeMillis() - startTime < 100);
                } else {
                    // Progress resets whenever nothing is queued.
                    this.loadProgress = 0;
                }
                switch (this.peekOperand()) {
                    case 0: {
                        this.iplayLogo = BitmapFont.loadImage("/iplay.png");
                        this.replaceTopOperand(1);
                        break;
                    }
                    case 1:
                    case 2:
                    case 7: {
                        // -4096 from computeProgress marks the end of a transition, and the screen
                        // then moves on.
                        if (this.computeProgress() == -4096) {
                            this.iplayLogo = null;
                            this.replaceTopOperand(3);
                        }
                        break;
                    }
                    case 3:
                    case 9: {
                        this.handleInput(100);
                        int screen = this.screenId;
                        switch (screen) {
                            case 7: {
                                // On screen 7, keys 17 or 18 on item 1 flip sound and save it. The
                                // scene is rebuilt with the menu position kept.
                                if (this.menu.pressedKey() == 1) {
                                    if (this.isReachable(17) || this.isReachable(18)) {
                                        this.setSoundOn(!this.soundOn);
                                        this.saveFlags(4);
                                        if (this.soundOn) {
                                            this.shiftView(0, 0);
                                        }
                                        int position = this.menu.savePosition();
                                        this.loadScene(7);
                                        this.menu.restorePosition(position);
                                    }
                                    this.cachedMenu = null;
                                }
                                break;
                            }
                            case 24: {
                                int car = this.selectedCar;
                                int focus = this.menu.pressedKey();
                                boolean changed = false;
                                if (this.isReachable(17) && focus == 11) {
                                    // Car choice wraps within 0 to 5. In challenge mode the choice
                                    // is also stored as the challenge car.
                                    int previous = car - 1;
                                    if (previous < 0) {
                                        previous = 5;
                                    }
                                    this.selectedCar = previous;
                                    if (this.challengeMode) {
                                        this.challengeCar = previous;
                                    }
                                    changed = true;
                                } else if (this.isReachable(18) && focus == 11) {
                                    int next = car + 1;
                                    if (next == 6) {
                                        next = 0;
                                    }
                                    this.selectedCar = next;
                                    if (this.challengeMode) {
                                        this.challengeCar = next;
                                    }
                                    changed = true;
                                }
                                if (changed) {
                                    this.loadScene(24);
                                }
                                break;
                            }
                            case 26:
                            case 27: {
                                int track = this.selectedTrack;
                                int focus = this.menu.pressedKey();
                                if (this.isReachable(17) && focus == 14) {
                                    // Track choice wraps within 0 to 15.
                                    if (--track < 0) {
                                        track = 15;
                                    }
                                    this.selectedTrack = track;
                                    this.loadScene(screen);
                                    break;
                                }
                                if (this.isReachable(18) && focus == 14) {
                                    if (++track >= 16) {
                                        track = 0;
                                    }
                                    this.selectedTrack = track;
                                    this.loadScene(screen);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 4: {
                        this.handleInput(100);
                        switch (this.screenId) {
                            case 69: {
                                if (this.menu.pressedKey() == 6 && (this.isReachable(17) || this.isReachable(18))) {
                                    this.setSoundOn(!this.soundOn);
                                    this.saveFlags(4);
                                    if (this.soundOn) {
                                        this.shiftView(0, 0);
                                    }
                                    int position = this.menu.savePosition();
                                    this.loadScene(69);
                                    this.menu.restorePosition(position);
                                    this.cachedMenu = null;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 5: {
                        int phase = this.racePhase;
                        switch (phase) {
                            case 1: {
                                if (this.isReachable(21)) {
                                    this.maybeCancel();
                                }
                                // The intro zoom shrinks by 3686 per frame and stops at 16384,
                                // where the countdown starts.
                                if ((introScale -= 3686) <= 16384) {
                                    introScale = 16384;
                                    this.setState(2);
                                }
                                this.updateMotion();
                                this.advance(100);
                                break;
                            }
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7: {
                                if (this.isReachable(21)) {
                                    this.maybeCancel();
                                }
                                // Phases 2 to 7 each last until countdownTicks runs out, then step
                                // to the next; phase 7 leads into the race.
                                this.countdownTicks -= 100;
                                if (this.countdownTicks <= 0) {
                                    this.setState(phase + 1);
                                }
                                this.updateMotion();
                                // The rival moves except in challenge mode, where it moves only as
                                // a ghost.
                                if (!this.challengeMode || this.ghostMode) {
                                    this.updateSubState();
                                }
                                this.advance(100);
                                break;
                            }
                            case 8: {
                                if (this.isReachable(21)) {
                                    this.maybeCancel();
                                }
                                // Each frame adds 100 to raceTime and takes 100 from timeLeft, the
                                // same as the frame length.
                                this.raceTime += 100;
                                this.timeLeft -= 100;
                                // A time limit applies only outside challenge mode. In either mode
                                // raceTime is capped at 360000, and at that cap autoMode is set to
                                // -1.
                                if (!this.challengeMode && this.timeLeft <= 0) {
                                    this.timeLeft = 0;
                                    this.setState(12);
                                } else if (this.raceTime >= 360000) {
                                    this.raceTime = 360000;
                                    this.setState(12);
                                    this.autoMode = -1;
                                }
                                this.countdownTicks -= 100;
                                // A banner clears once its ticks run out. countdownTicks is shared
                                // with the countdown phases.
                                if (this.bannerIndex != -1 && this.countdownTicks <= 0) {
                                    this.bannerIndex = -1;
                                }
                                this.updateMotion();
                                if (!this.challengeMode || this.ghostMode) {
                                    this.updateSubState();
                                }
                                // collision between the car and the rival
                                if (!this.challengeMode && this.rivalActive && this.rivalState != 5) {
                                    // sweepTime returns -1 when the boxes never meet, and any
                                    // value above 4096 is treated as no contact this frame. Both
                                    // cars use the same box, carSize, so the test is symmetric.
                                    int contact = this.sweepTime(this.carPosition, this.previousPosition, this.carSize, this.rivalPosition, this.rivalPrevious, this.carSize);
                                    if (contact != -1 && contact <= 4096) {
                                        int[] carDelta = new int[2];
                                        this.subtractVec2(this.carPosition, this.previousPosition, carDelta);
                                        int[] rivalDelta = new int[2];
                                        this.subtractVec2(this.rivalPosition, this.rivalPrevious, rivalDelta);
                                        int[] carAt = new int[2];
                                        int[] rivalAt = new int[2];
                                        int width = this.carSize[0];
                                        int height = this.carSize[1];
                                        // step back along both paths until the cars no longer overlap
                                        while (true) {
                                            this.scaleVec2(carDelta, contact, carAt);
                                            this.addVec2(this.previousPosition, carAt, carAt);
                                            this.scaleVec2(rivalDelta, contact, rivalAt);
                                            this.addVec2(this.rivalPrevious, rivalAt, rivalAt);
                                            // The loop also stops at contact 0. Cars that already
                                            // overlapped at their previous positions are left
                                            // there, still overlapping, instead of looping
                                            // forever.
                                            if (!this.rectsIntersect(carAt[0], carAt[1], width, height, rivalAt[0], rivalAt[1], width, height) || contact <= 0) {
                                                break;
                                            }
                                            contact--;
                                        }
                                        System.arraycopy(carAt, 0, this.carPosition, 0, 2);
                                        System.arraycopy(rivalAt, 0, this.rivalPosition, 0, 2);
                                        // forwardStep is recomputed from the corrected position,
                                        // so code later in this frame sees the distance actually
                                        // moved.
                                        this.forwardStep = this.carPosition[1] - this.previousPosition[1];
                                        int dx = this.carPosition[0] - this.rivalPosition[0];
                                        if (dx < width && dx > -width) {
                                            // The speed exchange has a minimum size of 34133
                                            // either way, so even a slow bump separates the cars;
                                            // a zero difference stays zero. Example: speed 100000
                                            // against rival 80000 gives 20000, which is raised to
                                            // 34133, leaving the car at 65867 and the rival at
                                            // 114133.
                                            int transfer = this.speed - this.rivalSpeed;
                                            if (transfer < 0 && transfer > -34133) {
                                                transfer = -34133;
                                            } else if (transfer > 0 && transfer < 34133) {
                                                transfer = 34133;
                                            }
                                            this.speed -= transfer;
                                            this.rivalSpeed += transfer;
                                            // The comparison is strict, so only a difference
                                            // beyond 34133 sends the rival into sub-state 5. A
                                            // clamped or exactly 34133 difference does not.
                                            if (transfer < -34133 || transfer > 34133) {
                                                this.rivalSpeed = this.speed;
                                                // The rival is pushed away from the car's side:
                                                // positive when the car is at or left of it,
                                                // negative otherwise.
                                                this.rivalLateral = dx <= 0 ? 1965 : -1965;
                                                this.enterSubState(5);
                                            }
                                        } else {
                                            // Side contact: both lateral speeds are made positive
                                            // and given floors of 982 and 245, then the car on the
                                            // left gets the negative sign, so the two always move
                                            // apart sideways. The car's lateral speed is tested
                                            // against 428 before its floor is applied.
                                            this.rivalLateral = Math.abs(this.rivalLateral);
                                            this.lateralSpeed = Math.abs(this.lateralSpeed);
                                            if (this.lateralSpeed > 428) {
                                                this.enterSubState(5);
                                            }
                                            if (this.rivalLateral < 982) {
                                                this.rivalLateral = 982;
                                            }
                                            if (this.lateralSpeed < 245) {
                                                this.lateralSpeed = 245;
                                            }
                                            if (this.carPosition[0] < this.rivalPosition[0]) {
                                                this.lateralSpeed = -this.lateralSpeed;
                                            } else {
                                                this.rivalLateral = -this.rivalLateral;
                                            }
                                        }
                                        // Both cars are pushed forward by the part of the frame
                                        // left after the contact. factor is 0 when contact is 4096
                                        // and 409600 when contact is 0.
                                        int factor = 100 * (4096 - contact);
                                        int push = this.mulFixed(this.speed, factor) / 1000;
                                        this.forwardStep = push + this.forwardStep;
                                        this.carPosition[1] += push;
                                        int rivalPush = this.mulFixed(this.rivalSpeed, factor) / 1000;
                                        this.rivalPosition[1] += rivalPush;
                                    }
                                }
                                // collision with the obstacles of the current segment
                                int stateBefore = this.carState;
                                int segment = this.getCurrentIndex();
                                int[] obstaclePos = new int[2];
                                int[] obstacleSize = this.copyVec2(this.carSize);
                                int[] carFrom = this.copyVec2(this.carPosition);
                                int[] carTo = this.copyVec2(this.previousPosition);
                                int carWidth = this.carSize[0];
                                int carHeight = this.carSize[1];
                                carFrom[0] -= carWidth / 2;
                                int hit = -1;
                                carTo[0] -= carWidth / 2;
                                // Scans every index from the segment's first to its last obstacle,
                                // so it relies on one segment's obstacles being stored one after
                                // another in the track file. -1 marks a segment with none, and the
                                // scan ends at the first hit.
                                for (int j = this.firstObstacle[segment]; j != -1 && hit == -1 && j <= this.lastObstacle[segment]; ++j) {
                                    byte type = this.obstacleTypes[j];
                                    boolean isCheckpoint = j == this.checkpointObstacle;
                                    boolean isSplitMarker = type == 15 || type == 16 || type == 17;
                                    // Knocked-over obstacles are stored negated, so type >= 0
                                    // keeps them from colliding again. Split markers and the
                                    // listed pass-through types are skipped unless the obstacle is
                                    // the checkpoint.
                                    boolean isSolid = type >= 0 && type != 18 && type != 23 && type != 44 && type != 45 && type != 42 && type != 43 && !isSplitMarker;
                                    if (isCheckpoint || isSolid) {
                                        obstaclePos[0] = this.obstacleX[j];
                                        // Obstacle y is made relative to the camera, in the same
                                        // frame as carPosition.
                                        obstaclePos[1] = roadBaseY + 20480 - this.cameraOffset + this.obstacleOffsets[j];
                                        short spriteWidth;
                                        // Type 23 has no sprite width lookup; it uses a fixed
                                        // 176-wide, 81920-tall box. Every other type uses the
                                        // car's height.
                                        if (type != 23) {
                                            BitmapFont elements = this.trackElements;
                                            int part = BitmapFont.partIndex(0);
                                            // Widths come from the element sheet's segment table,
                                            // 7 values per type from index 3, with the width at
                                            // offset 2. Example: type 4 reads index 3 + 28 + 2 =
                                            // 33.
                                            spriteWidth = ((BitmapFont) elements.parts[part]).getSegments()[3 + type * 7 + 2];
                                            obstaclePos[1] -= carHeight;
                                            obstacleSize[1] = carHeight;
                                        } else {
                                            obstaclePos[1] -= 81920;
                                            obstacleSize[1] = 81920;
                                            spriteWidth = 176;
                                        }
                                        obstacleSize[0] = this.computeSpanWidth(spriteWidth, 20480);
                                        // Turns the centre x into a left edge, matching carFrom
                                        // and carTo, which were shifted the same way.
                                        obstaclePos[0] -= obstacleSize[0] / 2;
                                        int contact = this.sweepTime(carFrom, carTo, this.carSize, obstaclePos, obstaclePos, obstacleSize);
                                        if (contact != -1 && contact <= 4096) {
                                            int obstacleLeft = obstaclePos[0];
                                            int obstacleTop = obstaclePos[1];
                                            int carLeft = carTo[0];
                                            // True when the previous box ended at or before the
                                            // obstacle's top edge and overlapped it horizontally.
                                            this.overlapsObstacle = carTo[1] + carHeight <= obstacleTop && carLeft < obstacleLeft + obstacleSize[0] && carLeft + carWidth > obstacleLeft;
                                            this.collisionSide = 0;
                                            int obstacleCentre = obstacleLeft + obstacleSize[0] / 2;
                                            // collisionSide is -1 for an obstacle on the right
                                            // half of the road whose centre is right of the car's
                                            // centre. It is 1 for one on the left half whose
                                            // centre is left of the car's left edge. Anything else
                                            // is a head-on hit, 0.
                                            if (obstacleLeft >= 0) {
                                                if (obstacleLeft > 0 && obstacleCentre > carLeft + carWidth / 2) {
                                                    this.collisionSide = -1;
                                                    hit = j;
                                                    // Setting hit ends the loop through its hit == -1
                                                    // condition; continue only skips the head-on
                                                    // assignment.
                                                    continue;
                                                }
                                            } else if (obstacleCentre < carLeft) {
                                                hit = j;
                                                this.collisionSide = 1;
                                                continue;
                                            }
                                            hit = j;
                                        }
                                    }
                                }
                                if (hit != -1) {
                                    byte type = this.obstacleTypes[hit];
                                    // Types 22 and 27 break when hit above speed 40960. The car
                                    // loses half its speed instead of crashing, and the obstacle
                                    // is negated so later frames ignore it.
                                    if (this.speed > 40960 && (type == 22 || type == 27)) {
                                        // breakable obstacle: knocked over at speed
                                        this.speed /= 2;
                                        this.impactShake = 16384;
                                        this.obstacleTypes[hit] = (byte) -this.obstacleTypes[hit];
                                        this.skidIndex = -1;
                                        this.dustIndex = -1;
                                        // hitSide is 2 when the obstacle lies right of the car's
                                        // x, otherwise 3.
                                        this.hitSide = this.obstacleX[hit] > this.carPosition[0] ? 2 : 3;
                                    } else if (stateBefore != 6) {
                                        if (this.collisionSide != 0) {
                                            boolean glancing = type == 37 || type == 36;
                                            // Types 36 and 37, or a car already pushed sideways in
                                            // the same direction, only bounce off with half speed.
                                            // Other side hits crash, car state 5.
                                            if (glancing || this.lateralSpeed == 857 * this.collisionSide) {
                                                this.impactShake = 12288;
                                                this.lateralSpeed = 857 * this.collisionSide;
                                                this.speed /= 2;
                                            } else {
                                                this.setCarState(5);
                                            }
                                        } else {
                                            this.setCarState(5);
                                        }
                                    }
                                } else if (stateBefore == 5) {
                                    this.setCarState(2);
                                } else if (stateBefore == 6) {
                                    this.setCarState(7);
                                }
                                int halfWidth = this.carSize[0] / 2;
                                // Barriers hold the car's edge within ±16384, the same x a track
                                // byte of ±50 maps to.
                                if (this.leftBarrier && this.carPosition[0] - halfWidth < -16384) {
                                    this.carPosition[0] = -16384 + halfWidth;
                                } else if (this.rightBarrier && this.carPosition[0] + halfWidth > 16384) {
                                    this.carPosition[0] = 16384 - halfWidth;
                                }
                                this.advance(100);
                                // In challenge mode the race ends when stageProgress reaches
                                // exactly 100.
                                if (this.challengeMode && this.stageProgress == 100) {
                                    this.autoMode = -1;
                                    this.setState(13);
                                }
                                this.stateTimer -= 100;
                                if (this.stateTimer <= 0) {
                                    this.messageLines = null;
                                }
                                // split time display
                                this.currentGap = this.currentDepth() - this.cameraOffset;
                                // A new split is shown when the row moves more than one past the
                                // last split row. The timer of 1000 runs down 100 per frame,
                                // toggling splitBlink for 10 frames.
                                if (this.currentRow > this.lastSplitRow + 1 && this.splitCount > 0) {
                                    this.splitNumber = this.splitCount;
                                    this.splitGap = this.currentGap;
                                    this.lastSplitRow = this.currentRow;
                                    this.splitDisplayTimer = 1000;
                                    this.splitBlink = true;
                                }
                                if ((this.lastSplitRow != this.currentRow || this.currentGap < 0) && this.splitDisplayTimer > 0) {
                                    this.splitDisplayTimer -= 100;
                                    this.splitBlink = !this.splitBlink;
                                }
                                // warning ahead of hazards and the checkpoint
                                int[] marker = this.matchRun(new int[]{2, 4, 5}, 221184, this.currentRow, this.cameraOffset + 20480);
                                if (marker != null && marker[0] > this.warningDistance && (this.challengeMode || marker[1] == 5)) {
                                    this.warningDistance = marker[0];
                                    this.warningVisible = true;
                                    this.messageIndex = this.challengeMode ? 16 : 15;
                                    this.warningBlinkTimer = 200;
                                }
                                // With no marker ahead, the checkpoint raises the warning once its
                                // gap drops from above 442368 into range. The warning clears once
                                // the car passes it.
                                if (marker == null) {
                                    int previousGap = this.checkpointY - this.previousPosition[1];
                                    int gap = this.checkpointY - this.carPosition[1];
                                    if (gap <= 442368) {
                                        if (previousGap >= 0 && gap < 0) {
                                            this.warningVisible = false;
                                            this.warningDistance = 0;
                                        } else if (previousGap > 442368) {
                                            this.warningVisible = true;
                                            this.warningDistance = gap;
                                            this.messageIndex = 15;
                                        }
                                        marker = new int[]{gap};
                                    }
                                }
                                if (this.warningDistance > 0) {
                                    if (marker != null) {
                                        this.warningBlinkTimer -= 100;
                                        if (this.warningBlinkTimer < 0) {
                                            this.warningVisible = !this.warningVisible;
                                            // The blink interval shrinks as the hazard nears.
                                            // Example: at the starting distance it is 25 + 175 =
                                            // 200 ms; at half that distance it is 25 + 87 = 112
                                            // ms.
                                            this.warningBlinkTimer = 25 + marker[0] * 175 / this.warningDistance;
                                        }
                                    } else {
                                        this.warningVisible = true;
                                        this.warningDistance = 0;
                                    }
                                }
                                // jump bonus
                                if (this.challengeMode && this.jumpState == 4) {
                                    if (!this.airborne && this.carState == 9) {
                                        this.airborne = true;
                                    } else if (this.airborne && this.airTime <= 0 || !this.airborne && this.currentRow > this.rampEndRow) {
                                        int bonus = 0;
                                        this.jumpState = -1;
                                        int distance = this.jumpDistance;
                                        // Landing in car state 6 or 7 scores nothing. Otherwise
                                        // the distance steps are 2048, 4096, 6144 and 8192, worth
                                        // 500, 1000, 1500 and 2000.
                                        if (this.carState != 7 && this.carState != 6) {
                                            if (distance >= 8192) {
                                                bonus = 2000;
                                            } else if (distance >= 6144) {
                                                bonus = 1500;
                                            } else if (distance >= 4096) {
                                                bonus = 1000;
                                            } else if (distance >= 2048) {
                                                bonus = 500;
                                            }
                                        }
                                        this.score += bonus;
                                        this.setTextLayout(Integer.toString(bonus).toCharArray(), 1000, null, 0);
                                        this.warningVisible = false;
                                        this.warningDistance = 0;
                                        // A bonus of 1500 or more enters phase 10, and 500 or 1000
                                        // enters phase 9. A zero bonus only shows "0".
                                        if (bonus >= 1500) {
                                            this.setState(10);
                                        } else if (bonus >= 500) {
                                            this.setState(9);
                                        }
                                    }
                                }
                                break;
                            }
                            case 10: {
                                if (this.isReachable(21)) {
                                    this.maybeCancel();
                                }
                                this.transitionTimer -= 100;
                                // Leaving phase 10 also drops the cached images and fonts.
                                if (this.transitionTimer <= 0) {
                                    this.setState(8);
                                    BitmapFont.cachedImages = null;
                                    BitmapFont.cachedFonts = null;
                                }
                                break;
                            }
                            case 11: {
                                if (this.isReachable(21)) {
                                    this.maybeCancel();
                                }
                                this.updateMotion();
                                if (!this.challengeMode || this.ghostMode) {
                                    this.updateSubState();
                                }
                                this.advance(100);
                                this.stateTimer -= 100;
                                if (this.stateTimer <= 0 || this.isReachable(14)) {
                                    this.advanceSlot();
                                }
                                break;
                            }
                            case 12: {
                                if (this.isReachable(21)) {
                                    this.maybeCancel();
                                }
                                this.updateMotion();
                                if (!this.challengeMode || this.ghostMode) {
                                    this.updateSubState();
                                }
                                this.advance(100);
                                // The finish sequence waits until the car has stopped. In
                                // challenge mode the split times are set to 90000, 180000, 270000
                                // and 360000 before ranking.
                                if (this.speed == 0) {
                                    this.stateTimer -= 100;
                                    if (this.stateTimer <= 0) {
                                        this.coasting = false;
                                        if (this.challengeMode) {
                                            for (int j = 0; j < 4; ++j) {
                                                this.splitTimes[j] = 90000 * (j + 1);
                                            }
                                            this.racePosition = this.computeRank() + 1;
                                            this.advanceSlot();
                                        } else {
                                            this.setState(14);
                                        }
                                    }
                                    break;
                                }
                                this.coasting = true;
                                // While the car still rolls after the finish, outside challenge
                                // mode the clock keeps running.
                                if (!this.challengeMode) {
                                    this.raceTime += 100;
                                }
                                break;
                            }
                            case 13: {
                                if (this.isReachable(21)) {
                                    this.maybeCancel();
                                }
                                this.updateMotion();
                                this.advance(100);
                                if (this.speed == 0) {
                                    this.stateTimer -= 100;
                                    if (this.stateTimer <= 0) {
                                        this.setState(14);
                                    }
                                    break;
                                }
                                this.raceTime += 100;
                                break;
                            }
                            case 14: {
                                if (this.isReachable(21)) {
                                    // From the results phase, key 21 restarts at phase 1 and key
                                    // 22 leaves the race.
                                    this.setState(1);
                                }
                                if (this.isReachable(22)) {
                                    this.resetState();
                                    this.replaceTopOperand(2);
                                }
                                this.finishSubState();
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 6: {
                        if (this.computeProgress() == -4096) {
                            this.replaceTopOperand(5);
                        }
                        break;
                    }
                    case 8: {
                        if (this.computeProgress() == -4096) {
                            this.replaceTopOperand(3);
                        }
                        break;
                    }
                    case 10: {
                        this.handleInput(100);
                        break;
                    }
                    case 11: {
                        if (this.computeProgress() == -4096) {
                            this.replaceTopOperand(10);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            this.repaint();
            this.serviceRepaints();
            ++this.frameCounter;
            boolean firstWait;
            // Pause and resume use this object's monitor. State 1 parks the thread in wait() until
            // notified, with players released, and reloads them afterwards. State 3 releases and
            // reloads them without waiting.
            synchronized (this) {
                ++frames;
                if (this.state == 1) {
                    this.releasePlayers();
                    this.updateState();
                    this.state = 2;
                    try {
                        this.wait();
                    } catch (Exception exception) {
                    }
                    this.reloadPlayers();
                } else if (this.state == 3) {
                    this.releasePlayers();
                    this.updateState();
                    this.reloadPlayers();
                    this.state = 0;
                }
                firstWait = true;
            }
            // hold each frame to 100 ms, always sleeping at least once
            while (true) {
                long now = System.currentTimeMillis();
                // Frames are paced against frameTimeMs, which moves only when a frame's time is
                // used up. Example: a frame that took 30 ms sleeps about 70 ms.
                int delay = (int) (100L - (now - this.frameTimeMs));
                if (firstWait) {
                    firstWait = false;
                    // The first pass always sleeps at least 1 ms, so other threads get a turn even
                    // when the frame overran.
                    delay = Math.max(1, delay);
                }
                if (delay <= 0) {
                    this.frameTimeMs = now;
                    char[][] labels = this.debugLabels;
                    // About once a second the frame count becomes the first label, but only while
                    // that label is shown.
                    if (now - fpsStart > 1000L) {
                        if (labels[0] != null) {
                            labels[0] = Integer.toString(frames).toCharArray();
                        }
                        frames = 0;
                        fpsStart = now;
                    }
                    // The memory labels are refreshed every frame while the third label is shown.
                    // totalMemory and freeMemory are cast to int.
                    if (labels[2] != null) {
                        labels[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        labels[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }
                try {
                    Thread.sleep(delay);
                } catch (Exception exception) {
                }
            }
        }
        // Once the loop ends, the MIDlet is told it is destroyed, if one was registered.
        if (AppHolder.midlet != null) {
            ((MIDlet) AppHolder.midlet).notifyDestroyed();
        }
    }
}
