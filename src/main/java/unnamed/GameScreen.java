package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * A canvas that can also be handed to a Thread as its Runnable. The run loop's flags and state
 * are marked volatile.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Volatile so a write on one thread is seen by others without a lock; a read-then-write on
     * these flags is still not atomic.
     */
    private volatile boolean rankLookupPending;
    volatile boolean loopActive;
    /**
     * Volatile for the same reason as rankLookupPending; an update such as state++ can still lose a write
     * made by another thread.
     */
    volatile int state;
    private Object lock;

    /**
     * Static, so every GameScreen shares one value; it starts at -1, so the first loading screen
     * shows text 87.
     */
    public static int tipIndex = -1;
    /**
     * Static and never allocated here, so it stays null until something assigns it.
     */
    public static int[][] vecPool;
    /**
     * Static and shared by every instance; a new GameScreen does not reset it.
     */
    public static int vecPoolTop = 0;
    /**
     * Static, so all instances share these values and they start at 0.
     */
    static int roadRows;
    static int cameraX;
    static int cameraHeight;
    static int cameraY;
    protected int trackNameTextBase;
    protected int trackInfoTextBase;
    protected char[] editText;
    // height left for the content area of the current screen
    private int contentHeight;
    private Vector cheatCodes;
    private boolean leftBarrier;
    private int[] curveRadii;
    private char[][] debugLabels;
    private long frameTimeMs;
    private int[] obstacleOffsets;
    private int soundPromptSeconds;
    private Thread gameThread;
    private BitmapFont rivalSprite;
    private BitmapFont rivalShadow;
    private boolean rivalLabelVisible;
    private boolean rivalCameClose;
    private int effectAnimation;
    private char[][] upperKeyChars;
    private int effectAnimTime;
    private int[] particleDepths;
    private int[] segmentLengths;
    private char[][] lowerKeyChars;
    private BitmapFont nextMenu;
    private boolean lobbyOpened;
    private String queuedSplits;
    private int finalTotalScore;
    private long elapsedMs;
    private boolean throttleLatched;
    private int[] hillRadii;
    private String queuedBoard;
    private short[] finalCarPoints;
    private long repeatElapsedMs;
    private StringBuffer codeBuffer;
    private int cachedTotal;
    private boolean submittingChampionship;
    private Vector nextMenuRows;
    private int[] markerData;
    private int leftBarrierStartRow;
    private boolean seriesFinished;
    private int topSpeed;
    private boolean forcedFull;
    private int[] carTimes;
    private int[] coords;
    private int stateTimer;
    private int ratingCode;
    private int rightBarrierEndRow;
    private boolean airborne;
    private int transitionTimer;
    private boolean rightBarrier;
    private int warningDistance;
    private boolean warningVisible;
    private int warningBlinkTimer;
    private int horizonY;
    private int leftBarrierEndRow;
    private int rivalShadowFrame;
    private int weatherGapMin;
    private int fallTimer;
    private int nextRivalDistance;
    private int hitSide;
    private int messageBorderColor;
    private int rivalBrakeDistance;
    private byte[] trackSegments;
    private int latchedPitch;
    private int hillsScrollX;
    private int[] trackColors;
    private BitmapFont[] roadTiles;
    private short[] rowCenters;
    private byte[] rowShades;
    private byte[] rowFlags;
    private int roadRowsDrawn;
    private byte[] obstacleTypes;
    private int[] obstacleX;
    private short[] firstObstacle;
    private short[] lastObstacle;
    private int horizonScrollX;
    private int weatherGapMax;
    private int lastLaunchRow;
    private int skidIndex;
    private int particleCount;
    private int lastRivalCar;
    private int steering;
    private int weatherDensity;
    private int rewardTicks;
    private int collisionSide;
    private int rewardSpeed;
    private int rampEndRow;
    private int anchorHeight;
    private int rivalTopSpeed;
    private int rectCount;
    private int jumpState;
    private int championshipPlace;
    private int rivalNumber;
    private int keyTimer;
    /**
     * Ring buffer of pending commands. loadHead is the oldest slot, loadPending how many are
     * live, and loadProgress counts enqueues since the queue last emptied.
     */
    private int[] loadQueue;
    private int connectCancelScene;
    private int loadHead;
    private int loadPending;
    private int[] upgradeThresholds;
    private int loadProgress;
    private boolean upgradeEarned;
    private int checkpointObstacle;
    private short[] placePoints;
    private int[] operandStack;
    private int checkpointOrdinal;
    private char[][] raceTexts;
    private int operandTop;
    private BitmapFont hudSheet;
    private char[][] menuTexts;
    private int timeLeft;
    private int nextSplit;
    private BitmapFont plainFont;
    private int weatherType;
    private char[][] messageLines;
    private BitmapFont boldFont;
    private int digitWidth;
    private boolean startMarkersAdded;
    private int colonWidth;
    private int dotWidth;
    private Image iplayLogo;
    private boolean overlapsObstacle;
    private int photoX;
    private Image titleImage;
    private int photoY;
    private Object cmdOk;
    private int photoWidth;
    private Object cmdCancel;
    private int photoHeight;
    private Object cmdSelect;
    private int splitStartY;
    private Object cmdYes;
    private int splitRatings;
    private Object cmdNo;
    private int splitGap;
    private Object cmdExit;
    private int currentGap;
    private Object pauseKeyLabel;
    private int lastSplitRow;
    private Object cmdDelete;
    private int splitNumber;
    private Object cmdCancelConnect;
    private int splitDisplayTimer;
    private char[] upArrow;
    private boolean splitBlink;
    private char[] downArrow;
    private int bannerIndex;
    private byte[] eventSegments;
    private int[] eventOffsets;
    private byte[] eventKinds;
    private short[] particleX;
    private int nextWeatherChange;
    private short[] particleY;
    private byte[] particleKinds;
    private int messageIndex;
    private int rivalFrame;
    private int[] effectSlots;
    private int keyCycle;
    private int weatherFadeTimer;
    private int lastKey;
    private int nameLimit;
    private int triggeredCode;
    private int connectDoneScene;
    private int effectAnimIndex;
    private char[] savedName;
    private int countdownTicks;
    private int screenBeforePause;
    private Random rng;
    private int shownWeather;
    private int rivalAccel;
    private int layerCount;
    private int speedLevel;
    private int animTick;
    private int rightBarrierStartRow;
    private int energy;
    private int braking;
    private int activeSoundPriority;
    private int decayTimer;
    private int viewTop;
    private int trackLength;
    private int baseDelta;
    private int choice;
    /**
     * Stack of frame-stepper records, eight shorts each: current, step, limit, steps, max,
     * previous, reversed flag, jump flag. frameTop indexes the top record and is -1 when the stack
     * is empty.
     */
    public short[] frameTable;
    public boolean canPersist;
    public Object leftSoftKey;
    public Object rightSoftKey;
    public int bufferLimit;
    public char[] nameInput;
    public char[] passwordInput;
    public boolean upperCaseInput;
    public BitmapFont debugFont;
    public BitmapFont menu;
    public char[] serviceMessage;
    public int screenId;
    public int loginError;
    public Vector soundQueue;
    public byte[][] soundData;
    public Player[] players;
    public String[] soundTypes;
    public int frameTop;
    public Object soundLock;
    public boolean soundOn;
    public int frameCounter;
    public int activeSound;
    int qualifyingPlace;
    boolean awardsUpgrade;
    int[] targetSplits;
    int[] rivalGaps;
    int[] rivalOrder;
    int carState;
    int carFrame;
    int carShadowFrame;
    BitmapFont carSprite;
    BitmapFont effectSprite;
    BitmapFont shadowSprite;
    int autoMode;
    boolean coasting;
    int speed;
    int[] carPosition;
    int[] previousPosition;
    int altitude;
    int verticalVelocity;
    int forwardStep;
    int lateralSpeed;
    int damage;
    int racePosition;
    int[] carSize;
    int challengeUpgrades;
    int rallyUpgrades;
    int rivalCount;
    Image splashImage;
    int[] highScores;
    char[][] highScoreNames;
    int[][] trackTimes;
    char[][][] trackTimeNames;
    char[][] helpTexts;
    Image licensorImage;
    boolean pressKeyShown;
    int highlightRow;
    char[][] extraLines;
    int currentRow;
    int splitCount;
    Image hillsImage;
    Image horizonImage;
    int[] sectionLengths;
    BitmapFont trackElements;
    boolean hudVisible;
    BitmapFont scoreBoard;
    int pendingScore;
    String pendingSplits;
    String pendingBoard;
    int queuedScore;
    char[] digitChars;
    int racePhase;
    boolean hasSession;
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
    int[] trackBestTimes;
    int[][] trackSplitRecords;
    int[] trackBestScores;
    int selectedCar;
    boolean rivalActive;
    int[] rivalSkills;
    int[] rivalPosition;
    int[] rivalPrevious;
    int rivalState;
    int rivalLateral;
    int rivalSpeed;
    int effectFrame;
    int dustIndex;
    int jumpDistance;
    int checkpointY;
    char[] nickname;
    String operatorCommunity;
    String demoMode;
    boolean playingOffline;
    CommunityInfo community;
    int selectedTrack;
    int unlockedTracks;
    int raceTime;
    int[] splitTimes;
    boolean pauseAfterLoad;
    Object keyLock;
    int languageIndex;
    /**
     * One slot per mapped key, 23 in all, holding state bits. A state of 1 replaces the slot and
     * other states are ORed in.
     */
    int[] keyStates;
    int[] keySnapshot;
    int cameraPitch;
    int impactShake;
    int originX;
    int cameraOffset;
    int targetWeather;

    // The flags are ignored; each overload only forwards to another.
    protected GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
                         boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
                         boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
                         boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * The 23-flag overload runs before state is written here, so state ends at 0 whatever that
     * chain stored in it.
     */
    protected  GameScreen(boolean flag1,boolean flag2,boolean flag3,boolean flag4,boolean flag5,boolean flag6,
                          boolean flag7,boolean flag8,boolean flag9,boolean flag10,boolean flag11,boolean flag12,
                          boolean flag13,boolean flag14,boolean flag15,boolean flag16,boolean flag17,boolean flag18,
                          boolean flag19,boolean flag20,boolean flag21){

        this(false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false);
        this.state=0;
    }

    /**
     * Passes two false flags on, whatever the caller gave; rampEndRow is cleared only after that
     * call returns.
     */
    public GameScreen(boolean flag1,boolean flag2,boolean flag3){

        this(false,false);
        this.rampEndRow =0;
    }

    /**
     * Of the constructors shown, only this one allocates upgradeThresholds, placePoints, editText,
     * splitTimes and carRecords.
     */
    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
                      boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
                      boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
                      boolean flag19){
        // The three-flag chain runs to completion first, so every assignment below happens after
        // it and replaces whatever that chain left in these fields.
        this(false, false, false);
        this.hasSession=false;
        // Six entries, all zero until written.
        this.carRecords=new short[6];
        this.upgradeThresholds=new int[9];

        // Nine limits that rise with the index: gaps of 7500 up to index 2, then 10000 per step,
        // ending at upgradeThresholds[8] = 80000. Nothing sorts them, so any edit has to keep that
        // rising order by hand.
        upgradeThresholds[0]=5000;
        upgradeThresholds[1]=12500;
        upgradeThresholds[2]=20000;
        upgradeThresholds[3]=30000;
        upgradeThresholds[4]=40000;
        upgradeThresholds[5]=50000;
        upgradeThresholds[6]=60000;
        upgradeThresholds[7]=70000;
        upgradeThresholds[8]=80000;
        // Six place points falling from 10 to 3, the same count as the six slots of carRecords.
        this.placePoints=new short[]{10,8,6,5,4,3};
        this.editText=new char[8];
        // Four split times, all zero until written.
        this.splitTimes = new int[4];
        this.splitBlink=false;
    }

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
                // code string in cheatCodes. The code is cleared afterwards, so each one runs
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
                        String code = (String) this.cheatCodes.elementAt(this.triggeredCode);
                        if (code.equals("#3000")) {
                            this.nickname = null;
                            this.checkPrompt(-1);
                        } else if (code.equals("#1983")) {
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
                        } else if (code.equals("#1989")) {
                            if (this.racePhase == 8) {
                                this.finishRank = 4;
                                this.racePosition = 4;
                                this.raceTime = 359000;
                                // A copy, as for #1983, so later writes to splitTimes leave the
                                // targets unchanged.
                                this.splitTimes = new int[this.targetSplits.length];
                                System.arraycopy(this.targetSplits, 0, this.splitTimes, 0, this.splitTimes.length);
                                this.recordEvent(0, 0);
                            }
                        } else if (code.equals("#7469")) {
                            this.hudVisible = !this.hudVisible;
                        } else if (code.equals("#2769")) {
                            if (this.racePhase == 8 && this.challengeMode) {
                                this.score += 5000;
                            }
                        } else if (code.equals("#6736")) {
                            this.unlockedTracks = 15;
                            this.unlockedStages = 15;
                        } else if (code.equals("#2264")) {
                            this.damage = 100;
                        } else if (code.equals("#8463")) {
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
                                this.menuTexts = this.loadText(0);
                                break;
                            }
                            case 1: {
                                // Read once here; null when the application property is absent.
                                this.demoMode = GameMidlet.instance.getAppProperty("UNITYDEMOMODE");
                                this.rng = new Random();
                                this.menu = new BitmapFont(false);
                                this.frameTop = -1;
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
                                this.setPendingSubmission(-1, "", "");
                                this.queuedScore = -1;
                                this.setLanguage(-1);
                                this.digitChars = "0123456789".toCharArray();
                                // Index 0 is the space key and 1 and 2 hold single digits. Indices
                                // 3 to 10 list the letters of each phone key followed by its
                                // digit.
                                this.upperKeyChars = new char[][]{"_".toCharArray(), "0".toCharArray(), "1".toCharArray(), "ABC2".toCharArray(), "DEF3".toCharArray(), "GHI4".toCharArray(), "JKL5".toCharArray(), "MNO6".toCharArray(), "PQRS7".toCharArray(), "TUV8".toCharArray(), "WXYZ9".toCharArray()};
                                this.lowerKeyChars = new char[][]{"_".toCharArray(), "0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(), "def3".toCharArray(), "ghi4".toCharArray(), "jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(), "tuv8".toCharArray(), "wxyz9".toCharArray()};
                                this.upperCaseInput = true;
                                this.nameInput = new char[0];
                                this.passwordInput = new char[0];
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
                                    int width = this.boldFont.charsWidth(glyph, 0, 1);
                                    if (width > this.digitWidth) {
                                        this.digitWidth = width;
                                    }
                                }
                                glyph[0] = ':';
                                this.colonWidth = this.boldFont.charsWidth(glyph, 0, 1);
                                glyph[0] = '.';
                                this.dotWidth = this.boldFont.charsWidth(glyph, 0, 1);
                                this.highScoreNames = new char[10][];
                                this.highScores = new int[10];
                                // Default high scores are seeded only when the table is empty.
                                if (this.countHighScores() == 0) {
                                    this.insertHighScore("AMY".toCharArray(), 100000);
                                    this.insertHighScore("KARLA".toCharArray(), 90000);
                                    this.insertHighScore("MAX TD".toCharArray(), 80000);
                                    this.insertHighScore("NORAH".toCharArray(), 70000);
                                    this.insertHighScore("OTTO".toCharArray(), 60000);
                                    this.insertHighScore("IDA".toCharArray(), 40000);
                                    this.insertHighScore("LENA P".toCharArray(), 20000);
                                    this.insertHighScore("LENA Q".toCharArray(), 10000);
                                    this.insertHighScore("MORITZ".toCharArray(), 5000);
                                    this.insertHighScore("EVE".toCharArray(), 1000);
                                }
                                // One default time per track in this branch, ten in the other.
                                if (this.isCommunityEnabled()) {
                                    this.trackTimeNames = new char[16][][];
                                    this.trackTimes = new int[16][];
                                    for (int track = 0; track < 16; ++track) {
                                        this.trackTimeNames[track] = new char[1][];
                                        this.trackTimes[track] = new int[1];
                                        this.rankTrackTime(track, "LOEB".toCharArray(), 360000, true);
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
                                            this.rankTrackTime(track, names[rank].toCharArray(), baseTimes[track] * (100 + (rank << 1)) / 100, true);
                                        }
                                    }
                                }
                                this.initLayout();
                                break;
                            }
                            case 2: {
                                this.licensorImage = BitmapFont.loadImage("/licensor.png");
                                this.splashImage = BitmapFont.loadImage("/splash.png");
                                this.soundPromptSeconds = 10;
                                break;
                            }
                            case 4: {
                                this.helpTexts = this.loadText(1);
                                if (this.titleImage == null) {
                                    this.titleImage = BitmapFont.loadImage("/title.png");
                                }
                                BitmapFont.clearCache();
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
                                this.raceTexts = this.loadText(2);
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
                                short spriteWidth = this.carSprite.getFrameRects()[5];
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
                                this.freeMemory();
                                this.trackLength = 0;
                                this.particleX = new short[15];
                                this.particleY = new short[15];
                                this.particleKinds = new byte[15];
                                this.particleDepths = new int[15];
                                this.effectSlots = new int[6];
                                this.leftBarrierEndRow = -1;
                                this.leftBarrierStartRow = -1;
                                this.rightBarrierEndRow = -1;
                                this.rightBarrierStartRow = -1;
                                this.weatherFadeTimer = -1;
                                // Ten pooled vectors of three ints, with vecPoolTop
                                // pointing at the final one.
                                vecPool = new int[10][];
                                for (int i = 0; i < vecPool.length; ++i) {
                                    vecPool[i] = new int[3];
                                }
                                vecPoolTop = vecPool.length - 1;
                                break;
                            }
                            case 9: {
                                int track = this.selectedTrack;
                                DataInputStream dataInputStream;
                                // A missing track file ends the task at once and leaves the
                                // previous track's data in place.
                                try {
                                    dataInputStream = BitmapFont.openStream(new StringBuffer().append("/track").append(track).append(".bin").toString());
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
                                    // mode it is read and dropped, and rivalSkills keeps its
                                    // earlier value.
                                    if (!this.challengeMode) {
                                        this.rivalCount = stageCount;
                                        this.rivalSkills = new int[stageCount];
                                        for (int i = 0; i < stageCount; ++i) {
                                            this.rivalSkills[i] = stageBytes[i];
                                        }
                                    }
                                    int sectionCount = dataInputStream.readUnsignedByte();
                                    this.segmentLengths = new int[sectionCount];
                                    this.hillRadii = new int[sectionCount];
                                    this.curveRadii = new int[sectionCount];
                                    for (int i = 0; i < sectionCount; ++i) {
                                        // The first byte of each section record is skipped.
                                        dataInputStream.readUnsignedByte();
                                        short angle = dataInputStream.readShort();
                                        short bend = dataInputStream.readShort();
                                        int length = dataInputStream.readUnsignedByte();
                                        // A straight section is length << 13 long; example: length
                                        // 10 gives 81920. A curve is derived from its angle or
                                        // bend, and curveRadii[i] or hillRadii[i] is set as a side effect
                                        // of that expression.
                                        if (bend == 0 && angle == 0) {
                                            this.segmentLengths[i] = length << 13;
                                        } else if (bend == 0) {
                                            this.segmentLengths[i] = this.mulFixed(Math.abs(this.curveRadii[i] = angle << 12), 25735) / 16 * length;
                                        } else {
                                            this.segmentLengths[i] = this.mulFixed(Math.abs(this.hillRadii[i] = bend << 12), 25735) / 64 * length;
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
                                    this.trackColors = new int[dataInputStream.readUnsignedByte()];
                                    for (int i = 0; i < this.trackColors.length; ++i) {
                                        this.trackColors[i] = dataInputStream.readInt();
                                    }
                                    this.markerData = new int[dataInputStream.readUnsignedByte()];
                                    for (int i = 0; i < this.markerData.length; ++i) {
                                        this.markerData[i] = dataInputStream.readInt();
                                    }
                                    this.qualifyingPlace = dataInputStream.readUnsignedByte();
                                    this.awardsUpgrade = dataInputStream.readBoolean();
                                    this.targetSplits = new int[4];
                                    for (int i = 0; i < 4; ++i) {
                                        this.targetSplits[i] = dataInputStream.readInt();
                                    }
                                    this.rivalGaps = new int[dataInputStream.readUnsignedByte()];
                                    for (int i = 0; i < this.rivalGaps.length; ++i) {
                                        this.rivalGaps[i] = dataInputStream.readInt();
                                    }
                                    this.rivalOrder = new int[dataInputStream.readUnsignedByte()];
                                    for (int i = 0; i < this.rivalOrder.length; ++i) {
                                        this.rivalOrder[i] = dataInputStream.readInt();
                                    }
                                    this.weatherDensity = dataInputStream.readUnsignedByte();
                                    int firstPercent = dataInputStream.readUnsignedByte();
                                    int secondPercent = dataInputStream.readUnsignedByte();
                                    // Divides before multiplying, so the result drops the
                                    // remainder. Example: length 123456 at 50 percent gives 1234 *
                                    // 50 = 61700.
                                    this.weatherGapMin = this.trackLength / 100 * firstPercent;
                                    this.weatherGapMax = this.trackLength / 100 * secondPercent;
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
                                int rows = roadRows - this.projectY(0, 221184) + 1;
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
                                    int widthScale = this.scaledReciprocal(depth);
                                    int hazeBlend = this.mulFixed(depth, this.divFixed(2048, 221184));
                                    int slot = k >> 1;
                                    // Each pair shares the tile built for its first, even row. The
                                    // odd row's depth is computed but only the first one is used.
                                    if (this.roadTiles[slot] == null) {
                                        this.roadTiles[slot] = new BitmapFont(texture, widthScale, 4096, 16777215, hazeBlend);
                                    }
                                }
                                // Per-row buffers cover every road row, not only the textured
                                // ones.
                                this.rowCenters = new short[roadRows];
                                this.rowShades = new byte[roadRows];
                                this.rowFlags = new byte[roadRows];
                                break;
                            }
                            case 13: {
                                this.hudSheet = BitmapFont.loadSheet("/HudElements.uspac", "/hud_elements.png,/newspaper.png", 0, 0, 0, 0, 0, null);
                                break;
                            }
                            case 19: {
                                this.initSplitRecords();
                                // Career defaults (medals, best scores and times) that record "a"
                                // holds: with them saveProgress works before a career was started.
                                this.resetCareer();
                                this.resetCounters();
                                this.trackNameTextBase = 60;
                                this.trackInfoTextBase = 184;
                                this.carTimes = new int[6];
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
                                        this.nickname = dataInputStream.readUTF().toCharArray();
                                        this.setPendingSubmission(dataInputStream.readInt(), dataInputStream.readUTF(), dataInputStream.readUTF());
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
                                        int[] bestScores = new int[16];
                                        int[] bestTimes = new int[16];
                                        for (int j = 0; j < 16; ++j) {
                                            bestScores[j] = dataInputStream.readInt();
                                            bestTimes[j] = dataInputStream.readInt();
                                        }
                                        this.trackBestScores = bestScores;
                                        this.trackBestTimes = bestTimes;
                                        this.totalScore = dataInputStream.readInt();
                                        this.challengeUpgrades = dataInputStream.readInt();
                                        this.unlockedTracks = dataInputStream.readInt();
                                        this.rallyUpgrades = dataInputStream.readInt();
                                        // tipIndex is static, so the loaded value is shared
                                        // across instances.
                                        tipIndex = dataInputStream.readInt();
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
                                        this.setLanguage(dataInputStream.readInt());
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
                                this.cmdOk = this.lookupText(29, this.menuTexts, 0);
                                this.cmdCancel = this.lookupText(33, this.menuTexts, 0);
                                this.cmdSelect = this.lookupText(29, this.menuTexts, 0);
                                this.cmdYes = this.lookupText(29, this.menuTexts, 0);
                                this.cmdNo = this.lookupText(30, this.menuTexts, 0);
                                this.cmdExit = this.lookupText(30, this.menuTexts, 0);
                                this.pauseKeyLabel = this.lookupText(34, this.menuTexts, 0);
                                this.cmdDelete = this.lookupText(31, this.menuTexts, 0);
                                this.lookupText(38, this.menuTexts, 0);
                                this.cmdCancelConnect = this.lookupText(30, this.menuTexts, 0);
                                this.upArrow = this.lookupText(36, this.menuTexts, 0);
                                this.downArrow = this.lookupText(37, this.menuTexts, 0);
                                break;
                            }
                            case 18: {
                                // Registers font ids 72 and 73, which plainFont, boldFont and
                                // debugFont are built from.
                                BitmapFont.loadFont(new int[]{72}, "/PROPORTIONAL_PLAIN_MEDIUM");
                                BitmapFont.loadFont(new int[]{73}, "/PROPORTIONAL_BOLD_MEDIUM");
                                this.debugFont = new BitmapFont(72, false);
                                break;
                            }
                            case 14: {
                                this.community = new CommunityInfo();
                                this.operatorCommunity = GameMidlet.instance.getAppProperty("OPERATORCOMMUNITY");
                                this.playingOffline = true;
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
                                if (this.menu.getSelectedId() == 1) {
                                    if (this.isKeyPressed(17) || this.isKeyPressed(18)) {
                                        this.setSoundOn(!this.soundOn);
                                        this.saveFlags(4);
                                        if (this.soundOn) {
                                            this.playSound(0, 0);
                                        }
                                        int position = this.menu.getSelectedIndex();
                                        this.loadScene(7);
                                        this.menu.setSelectedIndex(position);
                                    }
                                    this.leftSoftKey = null;
                                }
                                break;
                            }
                            case 24: {
                                int car = this.selectedCar;
                                int focus = this.menu.getSelectedId();
                                boolean changed = false;
                                if (this.isKeyPressed(17) && focus == 11) {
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
                                } else if (this.isKeyPressed(18) && focus == 11) {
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
                                int focus = this.menu.getSelectedId();
                                if (this.isKeyPressed(17) && focus == 14) {
                                    // Track choice wraps within 0 to 15.
                                    if (--track < 0) {
                                        track = 15;
                                    }
                                    this.selectedTrack = track;
                                    this.loadScene(screen);
                                    break;
                                }
                                if (this.isKeyPressed(18) && focus == 14) {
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
                                if (this.menu.getSelectedId() == 6 && (this.isKeyPressed(17) || this.isKeyPressed(18))) {
                                    this.setSoundOn(!this.soundOn);
                                    this.saveFlags(4);
                                    if (this.soundOn) {
                                        this.playSound(0, 0);
                                    }
                                    int position = this.menu.getSelectedIndex();
                                    this.loadScene(69);
                                    this.menu.setSelectedIndex(position);
                                    this.leftSoftKey = null;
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
                                if (this.isKeyPressed(21)) {
                                    this.openPauseMenu();
                                }
                                // The intro zoom shrinks by 3686 per frame and stops at 16384,
                                // where the countdown starts.
                                if ((cameraHeight -= 3686) <= 16384) {
                                    cameraHeight = 16384;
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
                                if (this.isKeyPressed(21)) {
                                    this.openPauseMenu();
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
                                    this.updateRival();
                                }
                                this.advance(100);
                                break;
                            }
                            case 8: {
                                if (this.isKeyPressed(21)) {
                                    this.openPauseMenu();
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
                                    this.updateRival();
                                }
                                // collision between the car and the rival
                                if (!this.challengeMode && this.rivalActive && this.rivalState != 5) {
                                    // computeIntersectTime returns -1 when the boxes never meet, and any
                                    // value above 4096 is treated as no contact this frame. Both
                                    // cars use the same box, carSize, so the test is symmetric.
                                    int contact = this.computeIntersectTime(this.carPosition, this.previousPosition, this.carSize, this.rivalPosition, this.rivalPrevious, this.carSize);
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
                                            if (!this.rectsOverlap(carAt[0], carAt[1], width, height, rivalAt[0], rivalAt[1], width, height) || contact <= 0) {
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
                                                this.setRivalState(5);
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
                                                this.setRivalState(5);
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
                                int[] carNow = this.copyVec2(this.carPosition);
                                int[] carBefore = this.copyVec2(this.previousPosition);
                                int carWidth = this.carSize[0];
                                int carHeight = this.carSize[1];
                                carNow[0] -= carWidth / 2;
                                int hit = -1;
                                carBefore[0] -= carWidth / 2;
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
                                        obstaclePos[1] = cameraY + 20480 - this.cameraOffset + this.obstacleOffsets[j];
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
                                            spriteWidth = ((BitmapFont) elements.parts[part]).getFrameRects()[3 + type * 7 + 2];
                                            obstaclePos[1] -= carHeight;
                                            obstacleSize[1] = carHeight;
                                        } else {
                                            obstaclePos[1] -= 81920;
                                            obstacleSize[1] = 81920;
                                            spriteWidth = 176;
                                        }
                                        obstacleSize[0] = this.computeSpanWidth(spriteWidth, 20480);
                                        // Turns the centre x into a left edge, matching carNow
                                        // and carBefore, which were shifted the same way.
                                        obstaclePos[0] -= obstacleSize[0] / 2;
                                        int contact = this.computeIntersectTime(carNow, carBefore, this.carSize, obstaclePos, obstaclePos, obstacleSize);
                                        if (contact != -1 && contact <= 4096) {
                                            int obstacleLeft = obstaclePos[0];
                                            int obstacleTop = obstaclePos[1];
                                            int carLeft = carBefore[0];
                                            // True when the previous box ended at or before the
                                            // obstacle's top edge and overlapped it horizontally.
                                            this.overlapsObstacle = carBefore[1] + carHeight <= obstacleTop && carLeft < obstacleLeft + obstacleSize[0] && carLeft + carWidth > obstacleLeft;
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
                                // In challenge mode the race ends when damage reaches
                                // exactly 100.
                                if (this.challengeMode && this.damage == 100) {
                                    this.autoMode = -1;
                                    this.setState(13);
                                }
                                this.stateTimer -= 100;
                                if (this.stateTimer <= 0) {
                                    this.messageLines = null;
                                }
                                // split time display
                                this.currentGap = this.getCurrentDepth() - this.cameraOffset;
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
                                    } else if (this.airborne && this.altitude <= 0 || !this.airborne && this.currentRow > this.rampEndRow) {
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
                                        this.showMessage(Integer.toString(bonus).toCharArray(), 1000, null, 0);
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
                                if (this.isKeyPressed(21)) {
                                    this.openPauseMenu();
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
                                if (this.isKeyPressed(21)) {
                                    this.openPauseMenu();
                                }
                                this.updateMotion();
                                if (!this.challengeMode || this.ghostMode) {
                                    this.updateRival();
                                }
                                this.advance(100);
                                this.stateTimer -= 100;
                                if (this.stateTimer <= 0 || this.isKeyPressed(14)) {
                                    this.recordRaceResult();
                                }
                                break;
                            }
                            case 12: {
                                if (this.isKeyPressed(21)) {
                                    this.openPauseMenu();
                                }
                                this.updateMotion();
                                if (!this.challengeMode || this.ghostMode) {
                                    this.updateRival();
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
                                            this.racePosition = this.findInsertSlot() + 1;
                                            this.recordRaceResult();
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
                                if (this.isKeyPressed(21)) {
                                    this.openPauseMenu();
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
                                if (this.isKeyPressed(21)) {
                                    // From the results phase, key 21 restarts at phase 1 and key
                                    // 22 leaves the race.
                                    this.setState(1);
                                }
                                if (this.isKeyPressed(22)) {
                                    this.resetState();
                                    this.replaceTopOperand(2);
                                }
                                this.advanceFrame();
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
                    this.releaseAllKeys();
                    this.handleInterrupt();
                    this.state = 2;
                    try {
                        this.wait();
                    } catch (Exception exception) {
                    }
                    this.reloadPlayers();
                } else if (this.state == 3) {
                    this.releaseAllKeys();
                    this.handleInterrupt();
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
        if (GameMidlet.instance != null) {
            GameMidlet.instance.notifyDestroyed();
        }
    }

	void setRivalState(int newState) {
		int previousState = this.rivalState;
		this.rivalState = newState;
		switch (newState) {
			case 0:
				if (rivalCount <= 0) {
					if (ghostMode) {
						rivalPosition = new int[2];
						rivalPrevious = new int[2];
						rivalActive = true;
						rivalSpeed = 0;
						rivalLateral = 0;
						rivalFrame = 0;
						anchorHeight = -1;
						setRivalState(4);
					}
					break;
				}
				rivalPosition = new int[2];
				rivalPrevious = new int[2];
				rivalNumber = rivalCount;
				racePosition = rivalCount + 1;
				setRivalState(1);
				return;
			case 1:
				rivalActive = false;
				nextRivalDistance = 81920;
				energy = 81920;
				return;
			case 2:
				{
					rivalLabelVisible = false;
					rivalActive = true;
					decayTimer = 0;
					rivalLateral = 0;
					rivalCameClose = false;
					// A chase that comes in from state 3 starts just above the baseline at a fixed
					// speed. Any other entry starts it 221184 ahead of the car at the car's own
					// speed.
					if (previousState != 3) {
						rivalPosition[1] = carPosition[1] + 221184;
						rivalPrevious[1] = carPosition[1] + 221184;
						rivalSpeed = speed;
					} else {
						rivalPosition[1] = cameraY + 16384;
						rivalPrevious[1] = cameraY + 16384;
						rivalSpeed = 102400;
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
					rivalPosition[0] = (rng.nextInt() & 0x7fffffff) % (maxX - minX) + minX;
					// rivalNumber must be at least 1 here. State 1 only moves to 2 while
					// rivalNumber > 0. For skill 50: rivalAccel 20480, rivalBrakeDistance 16384, baseDelta
					// 16896.
					int skill = rivalSkills[rivalNumber - 1];
					rivalAccel = skill * 40960 / 100;
					rivalTopSpeed = 202752;
					rivalBrakeDistance = 221184 - 409600 * skill / 100;
					baseDelta = rivalTopSpeed / 6 * skill / 100;
					return;
				}
			case 3:
				rivalNumber++;
				if (rivalNumber > rivalCount) {
					rivalNumber = rivalCount;
				}
				setRivalState(2);
				return;
			default:
				break;
		}
	}

	protected final void updateRival() {
		System.arraycopy(this.rivalPosition, 0, rivalPrevious, 0, 2);
		switch (rivalState) {
			case 1:
				if (autoMode == 0) {
					if (rivalNumber > 0) {
						nextRivalDistance -= forwardStep;
						if (nextRivalDistance <= 0) {
							setRivalState(2);
						}
					}
					if (rivalNumber < rivalCount) {
						// Energy changes by a tenth of the speed above or below 102400 each tick.
						// Running slower drains it, and once it falls below zero the chase starts.
						energy += (speed - 102400) * 100 / 1000;
						if (energy > 81920) {
							energy = 81920;
						}
						if (energy < 0) {
							setRivalState(3);
							return;
						}
					}
				}
				break;
			case 2:
				{
					if (carPosition[1] < this.rivalPosition[1]) {
						decayTimer -= 100;
					}
					if (!rivalCameClose && cameraY + 81920 > this.rivalPosition[1]) {
						rivalTopSpeed = 202752;
						rivalCameClose = true;
					}
					if (decayTimer <= 0) {
						// Every 500 ticks of decay, the chase speed cap drops by 1%.
						rivalTopSpeed = rivalTopSpeed * 99 / 100;
						decayTimer = 500;
					}
					int ghostY = this.rivalPosition[1];
					int[] rowInfo = new int[5];
					int depth = getCurrentDepth();
					int ghostAhead = ghostY - carPosition[1];
					int visibleDepth = depth - cameraOffset;
					int row = this.currentRow;
					if (ghostAhead >= visibleDepth) {
						int remaining;
						byte rowType;
						// Walk forward through the track rows until the ghost's row is reached
						for (remaining = ghostAhead - visibleDepth; remaining > 0; remaining -= segmentLengths[rowType]) {
							row++;
							if (row == trackSegments.length) {
								row = 0;
							}
							rowType = trackSegments[row];
						}
						rowInfo[0] = -remaining;
					} else {
						rowInfo[0] = visibleDepth - ghostAhead;
					}
					byte rowType = trackSegments[row];
					rowInfo[1] = levelOf(rowType);
					rowInfo[2] = zoneOf(rowType);
					row++;
					if (row == trackSegments.length) {
						row = 0;
					}
					byte nextRowType = trackSegments[row];
					rowInfo[3] = levelOf(nextRowType);
					rowInfo[4] = zoneOf(nextRowType);
					int level = rowInfo[1];
					int nextLevel = rowInfo[3];
					int offset = rowInfo[0];
					int braking = 0;
					// Rows at level -1 or 15, or a ghost more than rivalBrakeDistance into its row, take the
					// free-acceleration path below, which is capped at rivalTopSpeed.
					if (level != -1 && level != 15 && nextLevel != -1 && nextLevel != 15 && (nextLevel == -1 || nextLevel == 15 || offset <= rivalBrakeDistance)) {
						if (level != -1 && level != 15) {
							int step = rivalTopSpeed / 6;
							this.rivalPosition[1] += (baseDelta + step * rowInfo[2]) * 100 / 1000;
						} else {
							int step = rivalTopSpeed / 6;
							int target = baseDelta + step * rowInfo[2];
							rivalSpeed = target + mulFixed(rivalTopSpeed - target, divFixed(offset, rivalBrakeDistance));
							this.rivalPosition[1] += rivalSpeed * 100 / 1000;
							braking = 1;
						}
					} else {
						rivalSpeed += rivalAccel * 100 / 1000;
						if (rivalSpeed > rivalTopSpeed) {
							rivalSpeed = rivalTopSpeed;
						}
						this.rivalPosition[1] += rivalSpeed * 100 / 1000 + mulFixed(rivalAccel, 20);
					}
					if (level != 15 && level != -1) {
						// Odd levels give +1 and even levels above 7 give -1; for example, level 9
						// gives 1 and level 8 gives -1. This is added at 245 per tick, the same
						// step the player's rate uses.
						int direction = (level - 7) % 2 * -2 + 1;
						rivalLateral += direction * 245700 / 1000;
						if (Math.abs(rivalLateral) > 857) {
							rivalLateral = direction * 857;
						}
					} else if (rivalLateral <= 0) {
						if (rivalLateral < 0) {
							rivalLateral += 245;
							if (rivalLateral > 0) {
								rivalLateral = 0;
							}
						}
					} else {
						rivalLateral -= 245;
						if (rivalLateral < 0) {
							rivalLateral = 0;
						}
					}
					if (autoMode == 0) {
						if (carPosition[1] >= this.rivalPosition[1]) {
							racePosition = rivalNumber;
						} else {
							racePosition = rivalNumber + 1;
						}
					} else if (carPosition[1] >= this.rivalPosition[1]) {
						setRivalState(1);
					}
					// A ghost that falls behind the start ends the chase, and the level lost is
					// given back.
					if (this.rivalPosition[1] < cameraY + 16384) {
						rivalNumber--;
						if (rivalNumber < 0) {
							rivalNumber = 0;
						}
						setRivalState(1);
					} else if (this.rivalPosition[1] > cameraY + 331776) {
						setRivalState(1);
					}
					int frame = sizeClass(rivalLateral);
					rivalShadowFrame = frame;
					if (braking != 0) {
						frame += 11;
					}
					rivalFrame = frame;
					int newGhostY = this.rivalPosition[1];
					// Hysteresis: the rank label turns on below baseline+165888 and off at or above
					// baseline+221184. Between the two, the earlier value is kept.
					if (newGhostY >= cameraY + 165888) {
						if (newGhostY >= cameraY + 221184) {
							rivalLabelVisible = false;
							return;
						}
						break;
					}
					rivalLabelVisible = true;
					break;
				}
			case 4:
				if (carState != 1) {
					int[] thresholds = this.bestSplits;
					int index = 0;
					int value = this.raceTime;
					int baseHeight = 0;
					int segment;
					while (true) {
						// Past the third threshold the value lands in segment 3, so bestSplits
						// and sectionLengths need at least four entries.
						if (index >= 3) {
							segment = 3;
							break;
						}
						if (value <= thresholds[index]) {
							segment = index;
							break;
						}
						baseHeight += sectionLengths[index];
						index++;
					}
					if (rivalSpeed < 204800) {
						// Each speed level takes 204/4096, about 5%, off the thrust. Level 5
						// leaves 3076, about 0.75.
						int factor = 4096 - 204 * speedLevel;
						rivalSpeed = mulFixed(topSpeed, factor) * 100 / 1000 + rivalSpeed;
					}
					if (rivalSpeed >= 204800) {
						int startValue;
						int startHeight;
						if (segment <= 0) {
							// anchorHeight is captured once per run, since it is reset to -1 only
							// on entry through state 0, and the first segment interpolates from
							// it.
							if (this.anchorHeight == -1) {
								this.anchorHeight = this.rivalPosition[1];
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
						this.rivalPosition[1] = baseHeight + startHeight + mulFixed(sectionLengths[segment] - startHeight, Math.min(4096, (value - startValue << 12) / span));
						return;
					}
					this.rivalPosition[1] += rivalSpeed * 100 / 1000;
					return;
				}
				break;
			case 5:
				{
					// After a crash the ghost slows by 4096 per tick. Leaving x range ±16384 stops
					// it at once.
					rivalSpeed -= 4096;
					if (rivalSpeed <= 0) {
						rivalSpeed = 0;
					}
					int step = rivalSpeed * 100 / 1000;
					int ghostX = this.rivalPosition[0] + mulFixed(sinFixed(rivalLateral), step);
					this.rivalPosition[0] = ghostX;
					if (ghostX >= -16384) {
						if (ghostX > 16384) {
							rivalSpeed = 0;
						}
					} else {
						rivalSpeed = 0;
					}
					this.rivalPosition[1] += step;
					rivalFrame = 10;
					rivalShadowFrame = 10;
					if (autoMode == 0) {
						if (carPosition[1] >= this.rivalPosition[1]) {
							racePosition = rivalNumber;
						} else {
							racePosition = rivalNumber + 1;
						}
					} else if (carPosition[1] >= this.rivalPosition[1]) {
						setRivalState(1);
					}
					if (this.rivalPosition[1] < cameraY + 16384) {
						rivalNumber--;
						if (rivalNumber < 0) {
							rivalNumber = 0;
						}
						setRivalState(1);
						return;
					}
					break;
				}
			default:
				break;
		}
	}

	protected final void updateMotion() {
		// Saves the position before this tick's move. setCarState(5) restores from previousPosition, putting
		// the car back where it was on the previous tick.
		System.arraycopy(carPosition, 0, previousPosition, 0, 2);
		int startState = carState;
		switch (startState) {
			case 2:
			case 5:
				{
					int braked = 0;
					int accel = 0;
					int maxSpeed = computeMaxSpeed();
					if (!coasting && autoMode == 0 && !isKeyHeld(16)) {
						if (isKeyHeld(15) || throttleLatched) {
							throttleLatched = true;
							int factor = 4096 - 204 * speedLevel;
							accel = mulFixed(topSpeed, factor);
						}
					} else {
						braked = 1;
						if (autoMode == 1 && speed <= 34133) {
							accel = 0;
						} else {
							accel = this.braking;
						}
					}
					int delta = accel * 100 / 1000;
					// Growth is clamped so speed does not pass maxSpeed, but the step is never
					// less than a tenth of braking.
					if (speed + delta >= maxSpeed) {
						delta = maxSpeed - speed;
						int minDelta = this.braking * 100 / 1000;
						if (delta < minDelta) {
							delta = minDelta;
						}
					}
					speed += delta;
					if (speed < 0) {
						speed = 0;
					}
					forwardStep = speed * 100 / 1000;
					if (speed > 0) {
						int left;
						if (!isKeyHeld(17)) {
							left = 0;
						} else {
							left = -1;
						}
						int right;
						if (isKeyHeld(18)) {
							right = 1;
						} else {
							right = 0;
						}
						int steer = left + right;
						if (autoMode == 0 && steer != 0) {
							if (steer < 0) {
								lateralSpeed -= 245;
								if (lateralSpeed < -857) {
									lateralSpeed = -857;
								}
							} else {
								lateralSpeed += 245;
								if (lateralSpeed > 857) {
									lateralSpeed = 857;
								}
							}
						} else if (lateralSpeed <= 0) {
							if (lateralSpeed < 0) {
								lateralSpeed += 245;
								if (lateralSpeed > 0) {
									lateralSpeed = 0;
								}
							}
						} else {
							lateralSpeed -= 245;
							if (lateralSpeed < 0) {
								lateralSpeed = 0;
							}
						}
						carPosition[0] += mulFixed(forwardStep, sinFixed(lateralSpeed));
					}
					int frame = sizeClass(lateralSpeed);
					carShadowFrame = frame;
					if (braked != 0) {
						frame += 11;
					}
					carFrame = frame;
					if (autoMode == 0) {
						int drift = getCurveDrift(forwardStep);
						carPosition[0] -= drift;
						if (centerCheck() != 0) {
							if (drift > 0 && speedLevel > zoneOf(getCurrentIndex()) && lateralSpeed > 771) {
								setCarState(4);
							} else if (drift < 0 && speedLevel > zoneOf(getCurrentIndex()) && lateralSpeed < -771) {
								setCarState(3);
							}
						}
					}
					// Only one launch per row: lastLaunchRow records the row, and setCarState(1) resets
					// it to -1.
					if (currentRow > lastLaunchRow && getCurrentHill() <= -(40 << 12)) {
						int jumpSpeed = mulFixed(28 * ((getCurrentHill() + 450560) / 70), speed / 50);
						if (jumpSpeed >= 14336) {
							verticalVelocity = jumpSpeed;
							lastLaunchRow = currentRow;
							// time is when the upward speed reaches zero. jumpDistance is v*t -
							// 0.5*g*t*t with 2048 as one half, which is the apex height. For v =
							// 204800: t = 4096, apex = 204800 - 102400 = 102400.
							int time = divFixed(verticalVelocity, 204800);
							jumpDistance = mulFixed(verticalVelocity, time) + mulFixed(2048, mulFixed(-204800, mulFixed(time, time)));
							setCarState(9);
						}
					}
					break;
				}
			case 3:
			case 4:
				{
					int accel = 0;
					int maxSpeed = computeMaxSpeed();
					if (!isKeyHeld(16)) {
						if (isKeyHeld(15)) {
							throttleLatched = true;
							// Gives the same thrust as mulFixed(topSpeed, 4096 - 204 *
							// speedLevel) in the states above.
							accel = topSpeed - mulFixed(topSpeed, 204 * speedLevel);
							speed += accel * 100 / 1000;
							if (speed > maxSpeed) {
								speed = maxSpeed;
							}
						}
					} else {
						accel = braking;
						speed += accel * 100 / 1000;
						if (speed < 0) {
							accel = 0;
							speed = 0;
						}
					}
					forwardStep = speed * 100 / 1000 + mulFixed(accel, 20);
					if (!isKeyHeld(17)) {
						if (isKeyHeld(18)) {
							lateralSpeed += 245;
							if (lateralSpeed > 857) {
								lateralSpeed = 857;
							}
						}
					} else {
						lateralSpeed -= 245;
						if (lateralSpeed < -857) {
							lateralSpeed = -857;
						}
					}
					int drift = getCurveDrift(forwardStep);
					int step = maxSpeed / 6;
					int threshold = steering + step * zoneOf(getCurrentIndex());
					int excess = speed - threshold;
					if (excess <= 0) {
						carPosition[0] += mulFixed(forwardStep, sinFixed(lateralSpeed));
					} else {
						carPosition[0] -= divFixed(mulFixed(drift, excess), step);
					}
					effectAnimTime += 100;
					// At most one frame advances per update, and the surplus over 66 is carried
					// forward.
					if (effectAnimTime > 66) {
						int animation = startState - 3;
						effectAnimTime -= 66;
						if (effectAnimation != animation) {
							effectAnimation = animation;
							// -1 makes the next request start the new animation at index 0.
							effectAnimIndex = -1;
						}
						// Low word holds the next frame index, high word the frame data
						long frameData = BitmapFont.nextFrame(effectSprite.getAnimations(), animation, effectAnimIndex + 1);
						effectAnimIndex = (int) frameData;
						effectFrame = (int) (frameData >> 32);
					}
					if (step * zoneOf(getCurrentIndex()) <= speed && drift != 0 && (startState != 3 || drift <= 0) && (startState != 4 || drift >= 0) && (startState != 3 || lateralSpeed < -771)
							&& (startState != 4 || lateralSpeed > 771) && centerCheck() != 0) {
						break;
					}
					setCarState(2);
					break;
				}
			case 6:
			case 7:
				verticalVelocity -= 20480;
				altitude += verticalVelocity * 100 / 1000;
				carFrame = 10;
				carShadowFrame = 10;
				// Near the ground, speed drops by 26214 per tick.
				if (altitude < 2867) {
					speed -= 26214;
				}
				if (altitude <= 0 && verticalVelocity < 0) {
					altitude = 0;
					// Landing reverses the vertical speed and halves it. Once the bounce falls
					// below 14336 the car settles, and after ten settled ticks with no speed it
					// moves to state 8.
					verticalVelocity = mulFixed(verticalVelocity, -2048);
					if (fallTimer == 0) {
						impactShake = verticalVelocity;
					}
					if (verticalVelocity < 14336) {
						fallTimer += 100;
						altitude = 0;
						verticalVelocity = 0;
						if (speed <= 0) {
							speed = 0;
							if (fallTimer >= 1000) {
								setCarState(8);
							}
						}
					}
				}
				if (speed >= 0) {
					forwardStep = speed * 100 / 1000;
					carPosition[0] -= getCurveDrift(forwardStep);
				}
				break;
			case 8:
				carFrame = 0;
				carShadowFrame = 0;
				carPosition[0] = 0;
				lateralSpeed = 0;
				throttleLatched = true;
				forwardStep = 0;
				setCarState(2);
				break;
			case 9:
				{
					verticalVelocity -= 20480;
					altitude += verticalVelocity * 100 / 1000;
					if (altitude <= 2867) {
						if (centerCheck() == 0 && speed > computeMaxSpeed()) {
							speed -= 16384;
							if (speed < 0) {
								speed = 0;
							}
						}
						if (!isKeyHeld(17)) {
							if (isKeyHeld(18)) {
								lateralSpeed += 245;
								if (lateralSpeed > 857) {
									lateralSpeed = 857;
								}
							}
						} else {
							lateralSpeed -= 245;
							if (lateralSpeed < -857) {
								lateralSpeed = -857;
							}
						}
						carFrame = sizeClass(lateralSpeed);
						carShadowFrame = carFrame;
					}
					int step = speed * 100 / 1000;
					carPosition[0] += mulFixed(step, sinFixed(lateralSpeed));
					if (verticalVelocity <= 0 && altitude > 2867 && carFrame == 0) {
						carFrame = 9;
					}
					if (altitude <= 0 && verticalVelocity < 0) {
						altitude = 0;
						verticalVelocity = mulFixed(verticalVelocity, -2048);
						impactShake = verticalVelocity;
						if (verticalVelocity < 14336) {
							altitude = 0;
							verticalVelocity = 0;
							setCarState(2);
						}
					}
					forwardStep = speed * 100 / 1000;
					break;
				}
			default:
				break;
		}
		if (this.hitSide != -1) {
			long frameData = BitmapFont.nextFrame(effectSprite.getAnimations(), this.hitSide, skidIndex + 1);
			int frame = (int) frameData;
			// The animation ends when the index returns to 0 after it has started.
			if (frame == 0 && skidIndex != -1) {
				this.hitSide = -1;
				dustIndex = -1;
			} else {
				dustIndex = (int) (frameData >> 32);
				skidIndex = frame;
			}
		}
		// Damage from collisions is capped at 100.
		if (damage > 100) {
			damage = 100;
		}
		// Keeps x within ±49152.
		if (carPosition[0] <= 49152) {
			if (carPosition[0] < -49152) {
				carPosition[0] = -49152;
			}
		} else {
			carPosition[0] = 49152;
		}
		if (startState != 1) {
			// Speed band counted from 1. For speed 102400: (102400 - 60) / 34133 is about
			// 2.998, which floors to 2, giving speedLevel 3.
			speedLevel = (divFixed(speed - 60, 34133) >> 12) + 1;
		}
		carPosition[1] += forwardStep;
	}

	protected final void setCarState(int newState) {
		effectFrame = -1;
		int previousState = carState;
		carState = newState;
		if (previousState == 0) {
			// The position arrays are allocated when leaving state 0, before any case below writes
			// to them.
			carPosition = new int[2];
			previousPosition = new int[2];
		}
		switch (newState) {
			case 1:
				carPosition[0] = 0;
				carPosition[1] = 0;
				altitude = 0;
				lateralSpeed = 0;
				forwardStep = 0;
				speed = 0;
				speedLevel = 0;
				throttleLatched = true;
				effectFrame = -1;
				effectAnimation = -1;
				autoMode = 0;
				carFrame = 0;
				carShadowFrame = 0;
				hitSide = -1;
				dustIndex = -1;
				damage = 0;
				impactShake = 0;
				verticalVelocity = 0;
				lastLaunchRow = -1;
				coasting = false;
				break;
			case 3:
			case 4:
				carFrame = 7 + (newState - 3);
				carShadowFrame = carFrame;
				return;
			case 5:
				if (previousState != 7) {
					if (previousState != 6) {
						// A hit at 68266 or less puts the car back at the previous tick's position
						// and caps its speed at 34133. Above that it crashes into state 6 with more
						// damage.
						if (speed <= 68266) {
							if (previousState != 5) {
								damage += speedLevel * 10 / 6;
							}
							forwardStep = 0;
							carPosition[1] = previousPosition[1];
							if (!overlapsObstacle) {
								carPosition[0] = previousPosition[0];
							}
							if (speed > 34133) {
								speed = 34133;
								return;
							}
							break;
						}
						fallTimer = 0;
						damage += speedLevel * 15 / 6;
						setCarState(6);
						return;
					}
					break;
				}
				// Coming from state 7, a slow hit stops the car, and a fast one caps its speed at
				// 68266 and goes back to 7.
				if (speed < 68266) {
					forwardStep = 0;
					speed = 0;
					carPosition[1] = previousPosition[1];
					carPosition[0] = previousPosition[0];
					damage += speedLevel * 10 / 6;
				} else {
					speed = 68266;
				}
				setCarState(7);
				return;
			case 6:
				verticalVelocity = 25 * (speed / 50);
				return;
			default:
				break;
		}
	}

	protected final void recordEvent(int kind, int row) {
		switch (kind) {
			case 0:
			case 1:
				splitTimes[nextSplit] = this.raceTime;
				splitStartY = carPosition[1];
				if (challengeMode) {
					int value = this.raceTime;
					int previousValue;
					if (nextSplit > 0) {
						previousValue = splitTimes[nextSplit - 1];
					} else {
						previousValue = 0;
					}
					int segmentValue = value - previousValue;
					int targetSegment;
					if (ghostMode) {
						int end = bestSplits[nextSplit];
						int start;
						if (nextSplit > 0) {
							start = bestSplits[nextSplit - 1];
						} else {
							start = 0;
						}
						targetSegment = end - start;
					} else {
						int end = targetSplits[nextSplit];
						int start;
						if (nextSplit > 0) {
							start = targetSplits[nextSplit - 1];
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
					splitRatings |= rating << (nextSplit << 1);
					int totalDifference;
					if (!ghostMode) {
						totalDifference = this.raceTime - targetSplits[nextSplit];
					} else {
						totalDifference = this.raceTime - bestSplits[nextSplit];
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
					if (kind != 0) {
						int cue;
						if (difference > 0) {
							cue = 2;
						} else {
							cue = 3;
						}
						playSound(cue, 0);
						showMessage(formatTime(totalDifference, editText, true), 2000, null, color);
					} else {
						setState(11);
					}
				} else if (kind != 0) {
					timeLeft += 42000;
					showMessage(lookupText(237, raceTexts, 2), 2000, null, 16760350);
				} else {
					setState(11);
				}
				nextSplit++;
				return;
			case 2:
				if (challengeMode) {
					jumpState = 2;
					rewardSpeed = speed;
				}
				// rewardSpeed keeps the speed from before this halving, and event 3 rates it later.
				speed /= 2;
				impactShake = 24576;
				return;
			case 3:
			case 5:
				if (challengeMode) {
					int speedReward = 0;
					jumpState = -1;
					// No reward while tumbling in states 6 or 7. Event 5 rates the current speed,
					// other events the stored one: 102400, 163840, 184320 and 204800 give 500,
					// 1000, 1500 and 2000.
					if (carState != 7 && carState != 6) {
						if (kind != 5) {
							if (rewardSpeed < 204800) {
								if (rewardSpeed < 184320) {
									if (rewardSpeed < 163840) {
										if (rewardSpeed >= 102400) {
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
						} else if (speed < 204800) {
							if (speed < 184320) {
								if (speed < 163840) {
									if (speed >= 102400) {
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
					score += speedReward;
					showMessage(Integer.toString(speedReward).toCharArray(), 1000, null, 0);
					if (speedReward < 1500) {
						if (speedReward >= 500) {
							setState(9);
						}
					} else {
						setState(10);
					}
				}
				warningVisible = false;
				warningDistance = 0;
				break;
			case 4:
				if (challengeMode) {
					jumpState = 4;
					airborne = false;
					this.rampEndRow = row;
					return;
				}
				break;
			default:
				break;
		}
	}

    /**
     * Builds the screen for the given id and, unless the id is 8,
     * keeps the screen's slot 4 and 5 objects as the left and right soft keys.
     */
    protected final BitmapFont buildMenuItem(int screenNumber) {
        BitmapFont result = null;
        switch(screenNumber) {
        case 35:
            this.beginScreen(35, 13, null, -2, -1, cmdYes, null, boldFont);
            this.addEntry(35, 0, lookupText(42, menuTexts, 0), null, -1, plainFont);
            result = this.finishScreen();
            break;
        case 36:
        case 42:
        case 43:
            this.beginScreen(screenNumber, 12, lookupText(43, menuTexts, 0), -2, -1, cmdYes, null, boldFont);
            // trackNameTextBase is used as a base offset into menuTexts, with selectedTrack selecting the
            // entry.
            this.addEntry(screenNumber, 0, lookupText(trackNameTextBase + selectedTrack, menuTexts, 0), null, -1, plainFont);
            // The time text is formatted into the shared editText.
            char[][] timeArgs = new char[][]{formatTime(carTimes[selectedCar], editText, false)};
            this.addEntry(screenNumber, 1, this.lookupText(46, menuTexts, 0), timeArgs, -1, plainFont);
            char[][] positionArgs = new char[][]{Integer.toString(racePosition).toCharArray()};
            this.addEntry(screenNumber, 2, this.lookupText(47, menuTexts, 0), positionArgs, -1, plainFont);
            if (screenNumber == 36) {
                // racePosition is 1-based here. A racePosition of 0 would index -1.
                char[][] pointsArgs = new char[][]{Integer.toString(this.placePoints[racePosition - 1]).toCharArray()};
                this.addEntry(36, 3, this.lookupText(52, menuTexts, 0), pointsArgs, -1, plainFont);
                char[][] bonusArgs = new char[][]{Integer.toString(score).toCharArray()};
                this.addEntry(36, 4, this.lookupText(51, menuTexts, 0), bonusArgs, -1, plainFont);
            }

            result = this.finishScreen();
            break;
        case 37:
            this.beginScreen(37, 13, null, -2, -1, this.cmdYes, null, this.boldFont);
            // Once challengeUpgrades is past the last limit, label 100 replaces the remaining-count line.
            if (this.challengeUpgrades <= this.upgradeThresholds.length - 1) {
                // The remaining count is the next upgrade's threshold minus totalCount().
                char[][] remaining = new char[][]{Integer.toString(this.upgradeThresholds[this.challengeUpgrades] - this.totalCount()).toCharArray()};
                this.addEntry(37, 0, this.lookupText(50, this.menuTexts, 0), remaining, -1, this.plainFont);
            } else {
                this.addEntry(37, 0, this.lookupText(100, this.menuTexts, 0), null, -1, this.plainFont);
            }

            result = this.finishScreen();
            break;
        case 38:
            this.beginScreen(38, 13, null, -2, -1, this.cmdYes, null, this.boldFont);
            // challengeUpgrades is 1-based. (challengeUpgrades - 1) % 3 picks one of labels 53 to 55, and
            // (challengeUpgrades - 1) / 3 + 1 gives the number after it. For example, challengeUpgrades 5 gives
            // label 54 and " 2".
            char[][] levelText = new char[][]{this.lookupText(53 + (this.challengeUpgrades - 1) % 3, this.menuTexts, 0), (new StringBuffer()).append(" ").append((this.challengeUpgrades - 1) / 3 + 1).toString().toCharArray()};
            this.addEntry(38, 0, this.lookupText(48, this.menuTexts, 0), levelText, -1, this.plainFont);
            result = this.finishScreen();
            break;
        case 39:
            this.beginScreen(screenNumber, 11, this.lookupText(44, this.menuTexts, 0), -2, -1, this.cmdYes, null, this.boldFont);
            short[] order = this.buildOrder(false);

            for(int rank = 0; rank < 6; ++rank) {
                // The order is read from its sixth entry back to its first, so rank 1 shows
                // order[5]. The order must hold at least six entries.
                this.addEntry(screenNumber, rank, this.formatLine(rank + 1, this.lookupText(76 + order[5 - rank], this.menuTexts, 0), this.carTimes[order[5 - rank]], true), null, -1, this.plainFont);
            }

            result = this.finishScreen();
            // After the table is built, highlightRow is set to one past championshipPlace.
            this.highlightRow = championshipPlace + 1;
            break;
        case 40:
            this.beginScreen(screenNumber, 11, this.lookupText(45, this.menuTexts, 0), -2, -1, this.cmdYes, null, this.boldFont);
            short[] sorted = this.buildOrder(true);
            int place = 0;

            // Places follow competition ranking: sorted values 9, 9, 7 give places 1, 1, 3. Only
            // neighbouring entries are compared, so equal values must sit next to each other in
            // the order from buildOrder(true).
            for(int index = 0; index < 6; ++index) {
                int entryPlace = index + 1;
                // equal values share the place of the first entry with that value
                if (this.seriesFinished) {
                    if (index > 0) {
                        if (this.finalCarPoints[sorted[index]] != this.finalCarPoints[sorted[index - 1]]) {
                            place = entryPlace;
                        }
                    } else {
                        place = entryPlace;
                    }
                } else if (index > 0) {
                    if (this.carRecords[sorted[index]] != this.carRecords[sorted[index - 1]]) {
                        place = entryPlace;
                    }
                } else {
                    place = entryPlace;
                }

                char[] label = this.lookupText(76 + sorted[index], this.menuTexts, 0);
                // The shown value comes from the same array that the tie check above compares, so
                // the places always agree with the numbers shown.
                this.addEntry(screenNumber, index, this.formatLine(place, label, this.seriesFinished ? this.finalCarPoints[sorted[index]] : this.carRecords[sorted[index]], false), null, -1, this.plainFont);
            }

            result = this.finishScreen();
            this.highlightRow = championshipPlace + 1;
            break;
        case 41:
            this.beginScreen(screenNumber, 13, null, -2, -1, this.cmdYes, null, this.boldFont);
            // The first value comes from the same array the ranking uses. The second is championshipPlace
            // shown 1-based.
            char[][] values = new char[][]{Integer.toString(!this.seriesFinished ? this.carRecords[this.challengeCar] : this.finalCarPoints[this.challengeCar]).toCharArray(), Integer.toString(this.championshipPlace + 1).toCharArray()};
            // Label 56 is used only when championshipPlace is 0, and label 57 for any other place.
            if (this.championshipPlace == 0) {
                this.addEntry(41, 1, this.lookupText(56, this.menuTexts, 0), values, -1, this.plainFont);
            } else {
                this.addEntry(41, 1, this.lookupText(57, this.menuTexts, 0), values, -1, this.plainFont);
            }

            result = this.finishScreen();
            break;
        case 44:
            this.beginScreen(screenNumber, 13, null, -2, -1, this.cmdYes, null, this.boldFont);
            // For unlockedTracks of 16 or more, the fixed label 59 replaces the built line.
            if (this.unlockedTracks < 16) {
                char[][] parts = new char[][]{this.lookupText(trackNameTextBase + this.unlockedTracks, this.menuTexts, 0), null, null, null};
                if (this.awardsUpgrade) {
                    // The same three-labels-per-number split as the level text, driven here by
                    // rallyUpgrades. rallyUpgrades 4 gives label 53 and " 2".
                    int stage = this.rallyUpgrades - 1;
                    parts[1] = this.lookupText(97, this.menuTexts, 0);
                    parts[2] = this.lookupText(53 + stage % 3, this.menuTexts, 0);
                    parts[3] = (new StringBuffer()).append(" ").append(stage / 3 + 1).toString().toCharArray();
                } else {
                    // Empty parts keep the array at four entries, so label 49 always gets the same
                    // number of arguments whether or not the rally awards an upgrade.
                    parts[1] = "".toCharArray();
                    parts[2] = "".toCharArray();
                    parts[3] = "".toCharArray();
                }

                this.addEntry(44, 0, this.lookupText(49, this.menuTexts, 0), parts, -1, this.plainFont);
            } else {
                this.addEntry(44, 0, this.lookupText(59, this.menuTexts, 0), null, -1, this.plainFont);
            }

            result = this.finishScreen();
            break;
        case 45:
            this.beginScreen(screenNumber, 14, null, -2, -1, this.cmdYes, this.cmdNo, this.boldFont);
            this.addEntry(45, 1, this.lookupText(19, this.menuTexts, 0), null, -1, this.plainFont);
            result = this.finishScreen();
            break;
        case 46:
            // Only the first of the four argument slots is filled. The rest stay null.
            char[][] lapText = new char[4][];
            lapText[0] = Integer.toString(this.qualifyingPlace).toCharArray();
            this.beginScreen(screenNumber, 14, null, -2, -1, this.cmdYes, this.cmdNo, this.boldFont);
            this.addEntry(46, 1, this.lookupText(98, this.menuTexts, 0), lapText, -1, this.plainFont);
            result = this.finishScreen();
            break;
        case 47:
            this.beginScreen(screenNumber, 14, null, -2, -1, this.cmdYes, this.cmdNo, this.boldFont);
            this.addEntry(47, 1, this.lookupText(99, this.menuTexts, 0), null, -1, this.plainFont);
            result = this.finishScreen();
            break;
        case 48:
            char[] text = this.nameInput;
            // show a cursor while there is room for more input
            if (!this.isBufferFull()) {
                text = this.concatChars(text, new char[]{'_'});
            }

            // With no text entered, the screen gets -3 and no accept or alternate command, so
            // empty input cannot be confirmed.
            beginScreen(screenNumber,
                    3,
                    null,
                    nameInput.length == 0 ? -3 : -1,
                    -1,
                    nameInput.length == 0 ? null : cmdOk,
                    nameInput.length == 0 ? null : cmdDelete,
                    boldFont);
            addEntry(screenNumber, 0, lookupText(58, menuTexts, 0), null, -1, boldFont);
            addEntry(screenNumber, 1, text, null, -1, boldFont);
            result = finishScreen();
            break;
        default:
            // The ids below are built only when main text exists. Without it, result stays null.
            if (!this.isCommunityEnabled()) {
                break;
            }

            switch(screenNumber) {
            case 50:
                result = this.buildConnectingScreen();
                break;
            case 74:
                this.beginScreen(74, 14, null, -1, -1, cmdYes, cmdNo, boldFont);
                // operatorCommunity must be non-null for any id that compares it.
                if (operatorCommunity.equals("CNG")) {
                    this.addEntry(74, 0, lookupText(86, menuTexts, 0), null, -1, this.plainFont);
                } else {
                    this.addEntry(74, 0, lookupText(87, menuTexts, 0), null, -1, this.plainFont);
                }

                result = this.finishScreen();
                break;
            case 75:
                this.beginScreen(75, 13, null, -2, -3, this.cmdOk, null, this.boldFont);
                this.addEntry(75, 0, lookupText(11, menuTexts, 0), null, -1, this.plainFont);
                result = this.finishScreen();
                break;
            case 76:
                this.beginScreen(76, 14, null, -1, -1, this.cmdYes, this.cmdNo, this.boldFont);
                if (this.operatorCommunity.equals("CNG")) {
                    this.addEntry(74, 0, this.lookupText(83, this.menuTexts, 0), null, -1, this.plainFont);
                } else {
                    this.addEntry(74, 0, this.lookupText(85, this.menuTexts, 0), null, -1, this.plainFont);
                }

                result = this.finishScreen();
                break;
            case 77: {
                this.beginScreen(77, 13, null, -2, -3, cmdOk, null, boldFont);
                addEntry(77, 0, lookupText(82, menuTexts, 0), null, -1, plainFont);
                result = finishScreen();
                break;
            }
            case 78:
                this.beginScreen(78, 13, null, -2, -3, this.cmdOk, null, this.boldFont);
                if (this.serviceMessage == null) {
                    this.addEntry(78, 0, this.lookupText(12, this.menuTexts, 0), null, -1, this.plainFont);
                } else {
                    this.addEntry(78, 0, this.serviceMessage, null, -1, this.plainFont);
                }

                result = this.finishScreen();
                break;
            case 79:
                this.beginScreen(79, 13, null, -2, -3, this.cmdOk, null, this.boldFont);
                if (this.serviceMessage == null) {
                    this.addEntry(78, 0, this.lookupText(84, this.menuTexts, 0), null, -1, this.plainFont);
                } else {
                    this.addEntry(79, 0, this.serviceMessage, null, -1, this.plainFont);
                }

                result = this.finishScreen();
                break;
            case 80:
                if (this.challengeMode) {
                    if (!this.operatorCommunity.equals("SPR") && !this.operatorCommunity.equals("NXT")) {
                        // This recursive call also sets leftSoftKey and rightSoftKey. The lines at the
                        // end then assign them the same slots again.
                        result = this.buildMenuItem(74);
                        this.loadScene(74);
                    } else {
                        this.awaitSubmission(78, 36);
                        this.setRequest(this.currentValue(), null, "", true);
                    }
                } else {
                    // unlockNextTrack() chooses the next id. That screen is built and its scene loaded
                    // in the same way as id 74 above.
                    int nextId = this.unlockNextTrack();
                    result = this.buildMenuItem(nextId);
                    this.loadScene(nextId);
                }
            }
        }

        // Every id other than 8 must leave result non-null by this point, because its slots are
        // read here without a check.
        if (screenNumber != 8) {
            this.leftSoftKey = result.data[4];
            this.rightSoftKey = result.data[5];
        }

        return result;
    }

    protected final BitmapFont buildScreen(int n)
    {
        switch (n) {
            case 0:
                beginScreen(0, 1, null, -2, -3, cmdSelect, cmdCancel, boldFont);
                addEntry(0, 0, lookupText(118, helpTexts, 1), null, -1, boldFont);
                addEntry(0, 1, lookupText(119, helpTexts, 1), null, -1, boldFont);
                addEntry(0, 2, lookupText(120, helpTexts, 1), null, -1, boldFont);
                addEntry(0, 3, lookupText(121, helpTexts, 1), null, -1, boldFont);
                addEntry(0, 4, lookupText(122, helpTexts, 1), null, -1, boldFont);
                return finishScreen();
            case 1:
            {
                beginScreen(1, 14, null, -2, -1, cmdYes, cmdNo, boldFont);
                char[][] secondsArgs = new char[1][];
                secondsArgs[0] = Integer.toString(soundPromptSeconds).toCharArray();
                int textId;
                if (!soundOn) {
                    if (soundPromptSeconds <= 1)
                        textId = 103;
                    else
                        textId = 105;
                } else if (soundPromptSeconds > 1) {
                    textId = 106;
                } else {
                    textId = 104;
                }
                addEntry(1, 0, lookupText(textId, helpTexts, 1), secondsArgs, -1, plainFont);
                BitmapFont screen = finishScreen();
                screen.setRepeatInterval(1000);
                return screen;
            }
            case 2:
            case 8:
            case 86:
            case 87:
                break;
            case 4:
            {
                beginScreen(4, 5, null, -3, -3, cmdOk, cmdCancel, boldFont);
                if (!pressKeyShown)
                    addEntry(4, 0, new char[0], null, -1, boldFont);
                else
                    addEntry(4, 0, lookupText(102, helpTexts, 1), null, -1, boldFont);
                BitmapFont screen = finishScreen();
                screen.setRepeatInterval(600);
                screen.setTimeout(10000);
                return screen;
            }
            case 5:
            {
                beginScreen(5, 6, null, -3, -3, cmdOk, cmdCancel, boldFont);
                if (pressKeyShown)
                    addEntry(5, 0, lookupText(102, helpTexts, 1), null, -1, boldFont);
                else
                    addEntry(5, 0, new char[0], null, -1, boldFont);
                addEntry(5, 0, lookupText(234, helpTexts, 1), null, -1, plainFont);
                BitmapFont screen = finishScreen();
                screen.setRepeatInterval(600);
                screen.setTimeout(2000);
                return screen;
            }
            case 6:
            {
                splashImage = null;
                licensorImage = null;
                if (hasSession)
                    saveFlags(-1);
                beginScreen(6, 15, lookupText(109, helpTexts, 1), -2, 19, cmdSelect, cmdExit, boldFont);
                if (savedName.length != 0) {
                    addEntry(6, 0, lookupText(174, helpTexts, 1), null, -1, boldFont);
                }
                if (savedName.length == 0) {
                    addEntry(6, 2, lookupText(175, helpTexts, 1), null, -1, boldFont);
                } else {
                    addEntry(6, 2, lookupText(175, helpTexts, 1), null, 21, boldFont);
                }
                addEntry(6, 1, lookupText(176, helpTexts, 1), null, -1, boldFont);
                if (isCommunityEnabled() && !playingOffline) {
                    if (!operatorCommunity.equals("") && !operatorCommunity.equals("")) {
                        if (!operatorCommunity.equals(""))
                            addEntry(6, 65, lookupText(150, helpTexts, 1), null, 65, boldFont);
                        else
                            addEntry(6, 65, lookupText(143, helpTexts, 1), null, 65, boldFont);
                    } else {
                        addEntry(6, 65, lookupText(125, helpTexts, 1), null, 65, boldFont);
                    }
                }
                addEntry(6, 4, lookupText(116, helpTexts, 1), null, 7, boldFont);
                if (isCatalogAvailable()) {
                    addEntry(6, 5, lookupText(117, helpTexts, 1), null, 9, boldFont);
                }
                if (!isCommunityEnabled()) {
                    addEntry(6, 6, lookupText(178, helpTexts, 1), null, 10, boldFont);
                }
                addEntry(6, 7, lookupText(9, menuTexts, 0), null, 15, boldFont);
                addEntry(6, 8, lookupText(115, helpTexts, 1), null, 18, boldFont);
                addEntry(6, 9, lookupText(114, helpTexts, 1), null, 19, boldFont);
                BitmapFont screen = finishScreen();
                selectedTrack = 0;
                selectedCar = 0;
                return screen;
            }
            case 7:
            {
                beginScreen(7, 1, lookupText(116, helpTexts, 1), -2, 6, cmdSelect, cmdCancel, boldFont);
                addEntry(7, 0, lookupText(112, helpTexts, 1), null, -1, boldFont);
                char[] label = lookupText(28, menuTexts, 0);
                char[][] args = new char[1][];
                char[] value;
                if (soundOn)
                    value = lookupText(26, menuTexts, 0);
                else
                    value = lookupText(27, menuTexts, 0);
                args[0] = value;
                addEntry(7, 1, label, args, -1, boldFont);
                addEntry(7, 2, lookupText(232, helpTexts, 1), null, 49, boldFont);
                return finishScreen();
            }
            case 9:
                if (isCatalogAvailable()) {
                    beginScreen(9, 14, null, -1, 6, cmdYes, cmdNo, boldFont);
                    addEntry(9, 0, lookupText(107, helpTexts, 1), null, -1, plainFont);
                    return finishScreen();
                }
                break;
            case 10:
                beginScreen(10, 1, lookupText(178, helpTexts, 1), -2, 6, cmdOk, cmdCancel, boldFont);
                addEntry(10, 0, lookupText(178, helpTexts, 1), null, 12, boldFont);
                addEntry(10, 1, lookupText(179, helpTexts, 1), null, 11, boldFont);
                return finishScreen();
            case 11:
            {
                beginScreen(11, 1, lookupText(179, helpTexts, 1), 14, 10, cmdOk, cmdCancel, boldFont);
                for (int i = 0; i < 16; i++) {
                    addEntry(11, 0, lookupText(trackNameTextBase + i, menuTexts, 0), null, -1, boldFont);
                }
                return finishScreen();
            }
            case 12:
                return buildHighScoreMenu(12, cmdOk, -2, cmdCancel, 10);
            case 13:
                return buildHighScoreMenu(13, cmdOk, -2, null, -3);
            case 14:
            {
                int selected = menu.getSelectedIndex();
                beginScreen(14, 7, lookupText(trackNameTextBase + selected, menuTexts, 0), -2, 11, cmdOk, cmdCancel, boldFont);
                int length = trackTimes[selected].length;
                for (int k = 0; k < length; k++) {
                    addEntry(14, k + 1, formatLine(k + 1, trackTimeNames[selected][k], trackTimes[selected][k], true), null, -1, plainFont);
                }
                return finishScreen();
            }
            case 15:
                return createMenu(n, 6);
            case 16:
            case 17:
                return createMenu(n, 15);
            case 18:
            {
                // application name, version and vendor from the JAD/manifest
                char[][] info = new char[3][];
                String name = GameMidlet.instance.getAppProperty("MIDlet-Name");
                if (name == null) {
                    name = "??";
                }
                info[0] = name.toCharArray();
                String version = GameMidlet.instance.getAppProperty("MIDlet-Version");
                if (version == null) {
                    version = "?.?.?";
                }
                info[1] = version.toCharArray();
                String vendor = GameMidlet.instance.getAppProperty("MIDlet-Vendor");
                if (vendor == null) {
                    vendor = "??";
                }
                info[2] = vendor.toCharArray();
                return createEntry(18, 9, 6, helpTexts, 1, 113, info, lookupText(115, helpTexts, 1));
            }
            case 19:
                beginScreen(19, 14, null, -1, 6, cmdYes, cmdNo, boldFont);
                addEntry(19, 0, lookupText(111, helpTexts, 1), null, -1, plainFont);
                return finishScreen();
            case 20:
                beginScreen(20, 1, lookupText(112, helpTexts, 1), -2, 7, cmdSelect, cmdCancel, boldFont);
                addEntry(20, 0, lookupText(118, helpTexts, 1), null, -1, boldFont);
                addEntry(20, 1, lookupText(119, helpTexts, 1), null, -1, boldFont);
                addEntry(20, 2, lookupText(120, helpTexts, 1), null, -1, boldFont);
                addEntry(20, 3, lookupText(121, helpTexts, 1), null, -1, boldFont);
                addEntry(20, 4, lookupText(122, helpTexts, 1), null, -1, boldFont);
                return finishScreen();
            case 21:
                beginScreen(21, 14, null, -1, 6, cmdYes, cmdNo, boldFont);
                addEntry(21, 0, lookupText(177, helpTexts, 1), null, -1, boldFont);
                return finishScreen();
            case 22:
            {
                char[] hel = nameInput;
                if (!isBufferFull())
                    hel = concatChars(hel, new char[]{});
                int leftKey = (nameInput.length != 0) ? -1 : -3;
                Object actionSk = (nameInput.length != 0) ? cmdOk : null;
                Object backSk = (nameInput.length == 0) ? cmdCancel : cmdDelete;
                beginScreen(22, 3, null, leftKey, -1, actionSk, backSk, boldFont);
                addEntry(22, 0, lookupText(108, helpTexts, 1), null, -1, boldFont);
                addEntry(22, 1, hel, null, -1, boldFont);
                return finishScreen();
            }
            case 23:
                beginScreen(23, 2, null, -2, -3, cmdOk, cmdCancel, boldFont);
                addEntry(23, 0, lookupText(110, helpTexts, 1), null, -1, plainFont);
                return finishScreen();
            case 24:
                beginScreen(24, 10, lookupText(182, helpTexts, 1), -2, -1, cmdSelect, cmdCancel, boldFont);
                addEntry(24, 11, lookupText(76 + selectedCar, menuTexts, 0), null, -1, boldFont);
                addEntry(24, 12, lookupText(180, helpTexts, 1), null, 25, boldFont);
                return finishScreen();
            case 25:
                beginScreen(25, 2, lookupText(76 + selectedCar, menuTexts, 0), -2, -1, cmdOk, cmdCancel, boldFont);
                addEntry(25, 1, lookupText(200 + selectedCar, helpTexts, 1), null, -1, plainFont);
                return finishScreen();
            case 26:
            case 27:
            {
                char[] title = lookupText(183, helpTexts, 1);
                Object acceptCommand;
                if (challengeMode && selectedTrack > unlockedStages || !challengeMode && selectedTrack > unlockedTracks)
                    acceptCommand = null;
                else
                    acceptCommand = cmdSelect;
                beginScreen(n, 10, title, -2, -1, acceptCommand, cmdCancel, boldFont);
                char[] slotName = lookupText(trackNameTextBase + selectedTrack, menuTexts, 0);
                char[] line;
                if (challengeMode && selectedTrack > unlockedStages || !challengeMode && selectedTrack > unlockedTracks) {
                    char[] status = lookupText(172, helpTexts, 1);
                    line = concatChars(concatChars(slotName, new char[]{}), status);
                } else {
                    char[] status = lookupText(173, helpTexts, 1);
                    line = concatChars(concatChars(slotName, new char[]{}), status);
                }
                addEntry(n, 14, line, null, -1, boldFont);
                char[] more = lookupText(180, helpTexts, 1);
                int target;
                if (n != 26)
                    target = 29;
                else
                    target = 28;
                addEntry(n, 15, more, null, target, boldFont);
                return finishScreen();
            }
            case 28:
            case 29:
                beginScreen(28, 2, lookupText(trackNameTextBase + selectedTrack, menuTexts, 0), -2, -1, cmdOk, cmdCancel, boldFont);
                addEntry(28, 1, lookupText(trackInfoTextBase + selectedTrack, helpTexts, 1), null, -1, plainFont);
                return finishScreen();
            case 30:
            case 31:
            {
                char[] title = lookupText(235, helpTexts, 1);
                int back;
                if (n == 31)
                    back = 27;
                else
                    back = 26;
                beginScreen(30, 10, title, -2, back, cmdSelect, cmdCancel, boldFont);
                addEntry(30, 9, lookupText(181, helpTexts, 1), null, -1, boldFont);
                if (trackSplitRecords[selectedTrack][3] != 0)
                    addEntry(30, 10, lookupText(227, helpTexts, 1), null, -1, boldFont);
                if (isCommunityEnabled() && !playingOffline) {
                    addEntry(30, 11, lookupText(228, helpTexts, 1), null, -1, boldFont);
                    addEntry(30, 12, lookupText(229, helpTexts, 1), null, -1, boldFont);
                }
                return finishScreen();
            }
            case 33:
                beginScreen(33, 2, null, -2, -1, cmdOk, null, boldFont);
                return finishScreen();
            case 49:
                beginScreen(2, 14, null, -1, -1, cmdYes, cmdNo, boldFont);
                addEntry(2, 0, lookupText(233, helpTexts, 1), null, -1, plainFont);
                return finishScreen();
            default:
                if (isCommunityEnabled()) {
                    switch (n) {
                        case 50:
                            return buildConnectingScreen();
                        case 51:
                            beginScreen(51, 1, lookupText(168, helpTexts, 1), -1, -3, cmdSelect, cmdCancel, boldFont);
                            addEntry(51, 0, new StringBuffer().append(new String(lookupText(159, helpTexts, 1))).append(" ")
                                    .append(new String(getDisplayText(true))).toString().toCharArray(), null, -1, boldFont);
                            addEntry(51, 1, lookupText(169, helpTexts, 1), null, -1, boldFont);
                            return finishScreen();
                        case 52:
                            beginScreen(52, 1, lookupText(167, helpTexts, 1), -1, -3, cmdSelect, cmdCancel, boldFont);
                            if (!operatorCommunity.equals("") && !operatorCommunity.equals("")) {
                                if (operatorCommunity.equals(""))
                                    addEntry(52, 0, lookupText(148, helpTexts, 1), null, -1, boldFont);
                                else
                                    addEntry(52, 0, lookupText(151, helpTexts, 1), null, -1, boldFont);
                            } else {
                                addEntry(52, 0, lookupText(127, helpTexts, 1), null, -1, boldFont);
                            }
                            addEntry(52, 1, lookupText(169, helpTexts, 1), null, -1, boldFont);
                            return finishScreen();
                        case 53:
                        {
                            if (!operatorCommunity.equals("") && !operatorCommunity.equals("") && !operatorCommunity.equals("")) {
                                char[] entered = nameInput;
                                if (!isBufferFull())
                                    entered = concatChars(entered, new char[]{});
                                char[] title = lookupText(160, helpTexts, 1);
                                Object actionSk = (nameInput.length != 0) ? cmdOk : null;
                                Object backSk = (nameInput.length != 0) ? cmdDelete : cmdCancel;
                                beginScreen(53, 3, title, -1, -1, actionSk, backSk, boldFont);
                                addEntry(53, 1, lookupText(161, helpTexts, 1), null, -1, boldFont);
                                addEntry(53, 2, entered, null, -1, boldFont);
                                BitmapFont screen = finishScreen();
                                screen.setSelectedIndex(0);
                                return screen;
                            }
                            char[] entered = nameInput;
                            if (!isBufferFull())
                                entered = concatChars(entered, new char[]{});
                            char[] hint = passwordInput;
                            char[] title = lookupText(160, helpTexts, 1);
                            Object actionSk = (nameInput.length != 0) ? cmdSelect : null;
                            Object backSk = (nameInput.length != 0) ? cmdDelete : cmdCancel;
                            beginScreen(53, 3, title, -1, -1, actionSk, backSk, boldFont);
                            addEntry(53, 1, lookupText(161, helpTexts, 1), null, -1, boldFont);
                            if (entered.length == 0)
                                addEntry(53, 2, new char[0], null, -1, boldFont);
                            else
                                addEntry(53, 2, entered, null, -1, boldFont);
                            addEntry(53, 3, lookupText(162, helpTexts, 1), null, -1, boldFont);
                            if (hint.length == 0)
                                addEntry(53, 4, new char[0], null, -1, boldFont);
                            else
                                addEntry(53, 4, hint, null, -1, boldFont);
                            return finishScreen();
                        }
                        case 54:
                        {
                            if (!operatorCommunity.equals("") && !operatorCommunity.equals("") && !operatorCommunity.equals("")) {
                                break;
                            }
                            char[] hele = concatChars(passwordInput, new char[]{});
                            char[] entered = nameInput;
                            char[] title = lookupText(160, helpTexts, 1);
                            Object actionSk = (passwordInput.length == 0) ? null : cmdSelect;
                            Object backSk = (passwordInput.length != 0) ? cmdDelete : cmdCancel;
                            beginScreen(54, 4, title, -1, -1, actionSk, backSk, boldFont);
                            addEntry(54, 1, lookupText(161, helpTexts, 1), null, -1, boldFont);
                            if (entered.length == 0)
                                addEntry(54, 2, new char[0], null, -1, boldFont);
                            else
                                addEntry(54, 2, entered, null, -1, boldFont);
                            addEntry(54, 3, lookupText(162, helpTexts, 1), null, -1, boldFont);
                            if (hele.length == 0)
                                addEntry(54, 4, new char[0], null, -1, boldFont);
                            else
                                addEntry(54, 4, hele, null, -1, boldFont);
                            BitmapFont screen = finishScreen();
                            screen.setSelectedIndex(3);
                            return screen;
                        }
                        case 55:
                        {
                            char[] message = serviceMessage;
                            int target = 53;
                            if (loginError <= 0 && loginError > -40) {
                                target = -1;
                                if (!operatorCommunity.equals("") && !operatorCommunity.equals("")) {
                                    if (!operatorCommunity.equals(""))
                                        message = lookupText(153, helpTexts, 1);
                                    else
                                        message = lookupText(147, helpTexts, 1);
                                } else {
                                    message = lookupText(124, helpTexts, 1);
                                }
                            }
                            beginScreen(55, 13, null, -2, -3, cmdOk, null, boldFont);
                            addEntry(55, 0, message, null, target, plainFont);
                            return finishScreen();
                        }
                        case 56:
                            beginScreen(56, 13, null, -2, -3, cmdOk, null, boldFont);
                            if (!operatorCommunity.equals("") && !operatorCommunity.equals("")) {
                                if (!operatorCommunity.equals("")) {
                                    if (operatorCommunity.equals(""))
                                        addEntry(56, 0, lookupText(154, helpTexts, 1), null, -1, plainFont);
                                } else {
                                    addEntry(56, 0, lookupText(145, helpTexts, 1), null, -1, plainFont);
                                }
                            } else {
                                addEntry(56, 0, lookupText(123, helpTexts, 1), null, -1, plainFont);
                            }
                            return finishScreen();
                        case 57:
                            beginScreen(57, 13, null, -2, -3, cmdOk, cmdCancel, boldFont);
                            addEntry(57, 0, serviceMessage, null, -1, plainFont);
                            return finishScreen();
                        case 58:
                        {
                            if (!operatorCommunity.equals("")) {
                                if (!operatorCommunity.equals("") && !operatorCommunity.equals("")) {
                                    beginScreen(58, 1, lookupText(157, helpTexts, 1), -2, 65, cmdSelect, cmdCancel, boldFont);
                                    addEntry(58, 0, lookupText(209, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 1, lookupText(210, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 2, lookupText(211, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 3, lookupText(212, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 4, lookupText(213, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 5, lookupText(214, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 6, lookupText(215, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 7, lookupText(216, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 8, lookupText(217, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 9, lookupText(218, helpTexts, 1), null, -1, boldFont);
                                } else {
                                    beginScreen(58, 1, lookupText(157, helpTexts, 1), -2, 65, cmdSelect, cmdCancel, boldFont);
                                    addEntry(58, 0, lookupText(133, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 1, lookupText(134, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 2, lookupText(135, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 3, lookupText(136, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 4, lookupText(137, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 5, lookupText(138, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 6, lookupText(139, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 7, lookupText(140, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 8, lookupText(141, helpTexts, 1), null, -1, boldFont);
                                    addEntry(58, 9, lookupText(142, helpTexts, 1), null, -1, boldFont);
                                }
                            } else {
                                beginScreen(58, 1, lookupText(157, helpTexts, 1), -2, 65, cmdSelect, cmdCancel, boldFont);
                                addEntry(58, 5, lookupText(220, helpTexts, 1), null, -1, boldFont);
                                addEntry(58, 6, lookupText(221, helpTexts, 1), null, -1, boldFont);
                                addEntry(58, 7, lookupText(222, helpTexts, 1), null, -1, boldFont);
                                addEntry(58, 8, lookupText(223, helpTexts, 1), null, -1, boldFont);
                                addEntry(58, 9, lookupText(224, helpTexts, 1), null, -1, boldFont);
                            }
                            BitmapFont screen = finishScreen();
                            if (operatorCommunity.equals(""))
                                screen.setSelectedIndex(5);
                            return screen;
                        }
                        case 59:
                        {
                            int option = ratingCode;
                            if (!operatorCommunity.equals("") && !operatorCommunity.equals("")) {
                                if (operatorCommunity.equals("")) {
                                    char[][] choice = new char[1][];
                                    switch (option) {
                                        case 5:
                                            choice[0] = lookupText(220, helpTexts, 1);
                                            break;
                                        case 6:
                                            choice[0] = lookupText(221, helpTexts, 1);
                                            break;
                                        case 7:
                                            choice[0] = lookupText(222, helpTexts, 1);
                                            break;
                                        case 8:
                                            choice[0] = lookupText(223, helpTexts, 1);
                                            break;
                                        case 9:
                                            choice[0] = lookupText(224, helpTexts, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                    beginScreen(59, 13, null, -2, 58, cmdOk, null, boldFont);
                                    addEntry(59, 0, lookupText(219, helpTexts, 1), choice, -1, plainFont);
                                    return finishScreen();
                                }
                                beginScreen(59, 13, null, -2, -3, cmdOk, null, boldFont);
                                addEntry(59, 0, lookupText(146, helpTexts, 1), null, -1, plainFont);
                                return finishScreen();
                            }
                            char[][] choice = new char[1][];
                            switch (option) {
                                case 0:
                                    choice[0] = lookupText(133, helpTexts, 1);
                                    break;
                                case 1:
                                    choice[0] = lookupText(134, helpTexts, 1);
                                    break;
                                case 2:
                                    choice[0] = lookupText(135, helpTexts, 1);
                                    break;
                                case 3:
                                    choice[0] = lookupText(136, helpTexts, 1);
                                    break;
                                case 4:
                                    choice[0] = lookupText(137, helpTexts, 1);
                                    break;
                                case 5:
                                    choice[0] = lookupText(138, helpTexts, 1);
                                    break;
                                case 6:
                                    choice[0] = lookupText(139, helpTexts, 1);
                                    break;
                                case 7:
                                    choice[0] = lookupText(140, helpTexts, 1);
                                    break;
                                case 8:
                                    choice[0] = lookupText(141, helpTexts, 1);
                                    break;
                                case 9:
                                    choice[0] = lookupText(142, helpTexts, 1);
                                    break;
                                default:
                                    break;
                            }
                            beginScreen(59, 13, null, -2, 58, cmdOk, null, boldFont);
                            addEntry(59, 0, lookupText(132, helpTexts, 1), choice, -1, plainFont);
                            return finishScreen();
                        }
                        case 60:
                            beginScreen(60, 13, null, -2, -3, cmdOk, null, boldFont);
                            addEntry(60, 0, lookupText(166, helpTexts, 1), null, -1, plainFont);
                            return finishScreen();
                        case 61:
                            beginScreen(61, 13, null, -2, -3, cmdOk, cmdCancel, boldFont);
                            addEntry(61, 0, lookupText(165, helpTexts, 1), null, -1, plainFont);
                            return finishScreen();
                        case 62:
                            if (operatorCommunity.equals(""))
                                beginScreen(62, 8, lookupText(225, helpTexts, 1), -2, 65, cmdOk, null, boldFont);
                            else
                                beginScreen(62, 8, lookupText(164, helpTexts, 1), -2, 65, cmdOk, null, boldFont);
                            if (scoreBoard.entryCount != 0) {
                                int entries = scoreBoard.entryCount;
                                for (int i = 0; i < entries; i++) {
                                    addEntry(62, i + 1, formatLine(i + 1, scoreBoard.entryNames[i].toCharArray(), scoreBoard.entryScores[i], false), null, -1,
                                            plainFont);
                                }
                            } else {
                                addEntry(62, 0, lookupText(208, helpTexts, 1), null, -1, plainFont);
                            }
                            if (scoreBoard.playerRank != 0) {
                                char[][] rankArgs = {Integer.toString(scoreBoard.playerRank).toCharArray()};
                                extraLines = wrapText(plainFont, lookupText(170, helpTexts, 1), 176 - (boldFont.getHeight() << 1), rankArgs);
                            } else {
                                extraLines = wrapText(plainFont, lookupText(171, helpTexts, 1), 176 - (boldFont.getHeight() << 1), null);
                            }
                            return finishScreen();
                        case 63:
                            beginScreen(63, 1, lookupText(179, helpTexts, 1), -2, 65, cmdOk, cmdCancel, boldFont);
                            for (int j = 0; j < 16; j++)
                                addEntry(63, 0, lookupText(trackNameTextBase + j, menuTexts, 0), null, -1, boldFont);
                            return finishScreen();
                        case 64:
                            beginScreen(64, 8, lookupText(trackNameTextBase + selectedTrack, menuTexts, 0), -2, 65, cmdOk, null, boldFont);
                            if (scoreBoard.entryCount != 0) {
                                int entries = scoreBoard.entryCount;
                                for (int i = 0; i < entries; i++) {
                                    addEntry(64, i + 1, formatLine(i + 1, scoreBoard.entryNames[i].toCharArray(), scoreBoard.entryScores[i], true), null, -1, plainFont);
                                }
                            } else {
                                addEntry(64, 0, lookupText(208, helpTexts, 1), null, -1, plainFont);
                            }
                            if (scoreBoard.playerRank != 0) {
                                char[][] rankArgs = {Integer.toString(scoreBoard.playerRank).toCharArray()};
                                extraLines = wrapText(plainFont, lookupText(170, helpTexts, 1), 176 - (plainFont.getHeight() << 1), rankArgs);
                            } else {
                                extraLines = wrapText(plainFont, lookupText(171, helpTexts, 1), 176 - (plainFont.getHeight() << 1), null);
                            }
                            return finishScreen();
                        case 65:
                            if (!operatorCommunity.equals("") && !operatorCommunity.equals("")) {
                                if (!operatorCommunity.equals(""))
                                    beginScreen(65, 1, lookupText(150, helpTexts, 1), -2, 6, cmdSelect, cmdCancel, boldFont);
                                else
                                    beginScreen(65, 1, lookupText(143, helpTexts, 1), -2, 6, cmdSelect, cmdCancel, boldFont);
                            } else {
                                beginScreen(65, 1, lookupText(125, helpTexts, 1), -2, 6, cmdSelect, cmdCancel, boldFont);
                            }
                            if (!operatorCommunity.equals("")) {
                                if (!operatorCommunity.equals("") && !operatorCommunity.equals("")) {
                                    addEntry(65, 0, lookupText(164, helpTexts, 1), null, -1, boldFont);
                                    addEntry(65, 1, lookupText(179, helpTexts, 1), null, -1, boldFont);
                                    addEntry(65, 2, lookupText(157, helpTexts, 1), null, -1, boldFont);
                                } else {
                                    addEntry(65, 0, lookupText(163, helpTexts, 1), null, -1, boldFont);
                                    addEntry(65, 1, lookupText(179, helpTexts, 1), null, -1, boldFont);
                                    addEntry(65, 2, lookupText(157, helpTexts, 1), null, -1, boldFont);
                                }
                            } else {
                                addEntry(65, 0, lookupText(225, helpTexts, 1), null, -1, boldFont);
                                addEntry(65, 1, lookupText(179, helpTexts, 1), null, -1, boldFont);
                                addEntry(65, 2, lookupText(157, helpTexts, 1), null, -1, boldFont);
                            }
                            if (!operatorCommunity.equals("") && !operatorCommunity.equals("")) {
                                if (operatorCommunity.equals(""))
                                    addEntry(65, 4, lookupText(206, helpTexts, 1), null, -1, boldFont);
                            } else {
                                addEntry(65, 4, lookupText(128, helpTexts, 1), null, -1, boldFont);
                                if (operatorCommunity.equals(""))
                                    addEntry(65, 3, lookupText(126, helpTexts, 1), null, -1, boldFont);
                            }
                            return finishScreen();
                        case 66:
                            if (!operatorCommunity.equals("") && !operatorCommunity.equals("") && !operatorCommunity.equals("")) {
                                break;
                            }
                            beginScreen(66, 13, null, -2, -3, cmdOk, cmdCancel, boldFont);
                            addEntry(66, 0, lookupText(130, helpTexts, 1), null, -1, plainFont);
                            return finishScreen();
                        case 67:
                            if (!operatorCommunity.equals("") && !operatorCommunity.equals("") && !operatorCommunity.equals("")) {
                                break;
                            }
                            beginScreen(67, 13, null, -3, 65, cmdOk, cmdCancel, boldFont);
                            addEntry(67, 0, lookupText(207, helpTexts, 1), null, -1, plainFont);
                            return finishScreen();
                        case 68:
                            if (!operatorCommunity.equals("") && !operatorCommunity.equals("") && !operatorCommunity.equals("")) {
                                break;
                            }
                            beginScreen(68, 13, null, -3, 65, cmdOk, cmdCancel, boldFont);
                            addEntry(68, 0, lookupText(131, helpTexts, 1), null, -1, plainFont);
                            return finishScreen();
                        case 81:
                        case 82:
                        {
                            if (scoreBoard.entryCount <= 0)
                                return buildScreen(85);
                            ghostMode = true;
                            String packed = scoreBoard.entryData[0];
                            // every pair of chars holds one 32-bit value
                            int[] values = new int[packed.length() / 2];
                            for (int j = 0; j < values.length; j++)
                                values[j] = packed.charAt(j << 1) << 16 | packed.charAt((j << 1) + 1);
                            bestSplits = values;
                            char[][] timeArgs = {formatTime(bestSplits[3], editText, false)};
                            beginScreen(n, 13, null, -1, -1, cmdOk, cmdCancel, boldFont);
                            addEntry(n, 0, lookupText(230, helpTexts, 1), timeArgs, -1, plainFont);
                            return finishScreen();
                        }
                        case 83:
                        case 84:
                            beginScreen(n, 14, null, -1, -1, cmdYes, cmdNo, boldFont);
                            addEntry(n, 0, lookupText(226, helpTexts, 1), null, -1, plainFont);
                            return finishScreen();
                        case 85:
                            ghostMode = false;
                            beginScreen(85, 13, null, -1, -1, cmdOk, null, boldFont);
                            addEntry(85, 0, lookupText(231, helpTexts, 1), null, -1, plainFont);
                            return finishScreen();
                        default:
                            break;
                    }
                }
                break;
        }
        return null;
    }

    protected final void drawScene(Graphics graphics) {
    int baseY;
    int h;
    int h2;

    // The band starts from baseY and runs to 208 inclusive, e.g. horizonY 150 and height 30 give baseY
    // 80 and height 129.
    baseY = horizonY - hillsImage.getHeight() - 40;
    h2 = 208 - baseY + 1;

    graphics.setColor(trackColors[3]);
    graphics.fillRect(0, baseY, 176, h2);

    graphics.setColor(trackColors[1]);
    graphics.fillRect(0, 0, 176, baseY);

    // Shifting right by 12 drops the fractional bits, e.g. 8192 gives 2.
    drawTiledImage(graphics, hillsImage, hillsScrollX >> 12, horizonY, 36);

    if (horizonImage != null) {
      drawTiledImage(graphics, horizonImage, horizonScrollX >> 12, horizonY, 36);
    }

    graphics.setColor(trackColors[4]);

    // Only when all six side-bar markers are unset is the ground one rectangle.
    if (leftBarrierStartRow == -1 && !leftBarrier && leftBarrierEndRow == -1 && rightBarrierStartRow == -1 && !rightBarrier && rightBarrierEndRow == -1) {
      baseY = getOffsetY() + roadRows - roadRowsDrawn;
      graphics.fillRect(0, Math.min(horizonY, baseY), 176, 208 - Math.min(horizonY, baseY));
    } else {
      h = getOffsetY() + roadRows - roadRowsDrawn - horizonY + 1;
      if (h > 0) {
        graphics.fillRect(0, horizonY, 176, h);
      }

      // Reduced to the sign of the first row's offset against the last, used as the side bars'
      // direction.
      h = rowCenters[0] - rowCenters[roadRowsDrawn - 1];
      if (h < 0) {
        h = -1;
      } else if (h > 0) {
        h = 1;
      }

      drawSideBar(graphics, leftBarrierStartRow, leftBarrierEndRow, leftBarrier, 0, h);
      drawSideBar(graphics, rightBarrierStartRow, rightBarrierEndRow, rightBarrier, 1, h);
    }

    h = 0;
    baseY = getOffsetY() + roadRows - 2;

    while (h < roadRowsDrawn) {
      h2 = baseY - h;
      int rowX = originX + rowCenters[h];
      int colorIndex = rowShades[h];
      int tileIndex = rowFlags[h] >> 1;
      BitmapFont tileFont = roadTiles[tileIndex];
      int tileWidth = tileFont.image.getWidth();

      // Only the first row repeats, moving down 2 pixels each time until it reaches 208; other
      // rows draw once.
      do {
        // Colour index 3 takes its second line from source row 0 rather than row 4.
        if (colorIndex == 3) {
          tileFont.drawRegion(graphics, 0, colorIndex, tileWidth, 1, 0, rowX - (tileWidth >> 1), h2);
          tileFont.drawRegion(graphics, 0, 0, tileWidth, 1, 0, rowX - (tileWidth >> 1), h2 + 1);
        } else {
          tileFont.drawRegion(graphics, 0, colorIndex, tileWidth, 2, 0, rowX - (tileWidth >> 1), h2);
        }

        // The first row is repeated down to the bottom of the screen
        if (h != 0 || (h2 += 2) >= 208) {
          h += 2;
          break;
        }
      } while (true);
    }

    // Events are drawn from the highest index down, so lower indices end on top.
    for (int i = particleCount - 1; i >= 0; i--) {
      byte type = particleKinds[i];
      if (type < 0) {
        continue;
      }

      // Type 23 reads cues in six ints each: flag, colour, x, y, width, height, over the range
      // from start to end; only flag 0 is drawn.
      if (type == 23) {
        int end = particleY[i];
        for (int cue = particleX[i]; cue < end; cue++) {
          int cueBase = cue * 6;
          if (effectSlots[cueBase] == 0) {
            graphics.setColor(effectSlots[cueBase + 1]);
            graphics.fillRect(effectSlots[cueBase + 2], effectSlots[cueBase + 3], effectSlots[cueBase + 4], effectSlots[cueBase + 5]);
          }
        }
        continue;
      }

      int x = originX + particleX[i];
      int y = getOffsetY() + particleY[i];
      int variant = particleDepths[i];

      if (type == 47) {
        if (dustIndex != -1) {
          effectSprite.drawFrame(graphics, dustIndex, -1, x, y);
        }
        carSprite.drawFrame(graphics, carFrame, -1, x, y);
        if (effectFrame != -1) {
          effectSprite.drawFrame(graphics, effectFrame, -1, x, y);
        }
      } else if (type == 48) {
        shadowSprite.drawFrame(graphics, carShadowFrame, -1, x, y);
      } else if (type == 49) {
        rivalShadow.drawFrameVariant(graphics, rivalShadowFrame, -1, x, y, variant);
        rivalSprite.drawFrameVariant(graphics, rivalFrame, -1, x, y, variant);
        if (rivalLabelVisible && (rivalState == 2 || rivalState == 5)) {
          // Rank label
          int labelY = y - 4 - rivalSprite.getFrameHeight(rivalFrame, variant);
          short[] box = hudSheet.getFrameRects();
          int boxX = x + box[199];
          int boxY = labelY + box[200];
          short boxW = box[201];
          short boxH = box[202];
          // Rank equals twice rivalNumber minus racePosition plus one, e.g. 3 and 4 give 3; ranks
          // outside 1 to 5 get colour 0.
          int rank = rivalNumber + rivalNumber - racePosition + 1;
          int color = 0;
          switch (rank) {
          case 1:
            color = 16711680;
            break;
          case 2:
            color = 16750848;
            break;
          case 3:
            color = 16776960;
            break;
          case 4:
            color = 65280;
            break;
          case 5:
            color = 3368703;
            break;
          default:
            break;
          }
          graphics.setColor(color);
          graphics.fillRect(boxX, boxY, boxW, boxH);
          hudSheet.drawFrame(graphics, 17, -1, x, labelY);
          // A single character, so only ranks 0 to 9 show as one digit.
          char[] digit = {(char) (48 + rank)};
          int textX = x + box[122];
          int textY = labelY + box[123];
          short textW = box[124];
          short textH = box[125];
          int digitX = textX + (textW - boldFont.charsWidth(digit, 0, digit.length)) / 2;
          int digitY = textY + (textH - boldFont.getHeight()) / 2;
          boldFont.drawChars(graphics, digit, 0, 1, digitX, digitY, 20);
        }
      } else {
        if (type == 36) {
          graphics.setColor(5853518);
          // Types 36 and 37 get a 176-wide strip beside the sprite, on the right or left.
          int shadowH = trackElements.getFrameHeight(type, variant);
          graphics.fillRect(x - 1, y - shadowH, 176, shadowH);
        } else if (type == 37) {
          graphics.setColor(5853518);
          int shadowH = trackElements.getFrameHeight(type, variant);
          graphics.fillRect(x + 1 - 176, y - shadowH, 176, shadowH);
        }
        trackElements.drawFrameVariant(graphics, type, -1, x, y, variant);
      }
    }

    // Weather effects fade in and out
    if (shownWeather != targetWeather) {
      if (targetWeather != 0) {
        if (shownWeather == 0) {
          if (weatherFadeTimer < 0) {
            weatherFadeTimer = 5000;
          }
        } else {
          shownWeather = targetWeather;
        }
      } else if (weatherFadeTimer < 0) {
        weatherFadeTimer = 5000;
      }
    }

    // While fading in from none, the effect drawn is the requested one.
    int weather = shownWeather == 0 ? targetWeather : shownWeather;
    if (weather != 0) {
      int flakeCount;
      if (weatherFadeTimer >= 0) {
        weatherFadeTimer -= 100;
        if (weatherFadeTimer < 0) {
          shownWeather = targetWeather;
        }

        // Particle count scales with the timer, e.g. 2500 gives 15, and is inverted when fading in
        // so it grows.
        flakeCount = weatherFadeTimer * 30 / 5000;
        if (shownWeather == 0) {
          flakeCount = 30 - flakeCount;
        }
      } else {
        flakeCount = 30;
      }

      // A fixed seed lays the particles out the same way every frame
      Random r = new Random(1L);
      int density = weather == 4 ? 3 : 6;
      int span = density << 12;
      int spreadX = span << 1;
      int left = cameraX - spreadX / 2;
      int top = cameraHeight - 16384;
      int spreadY = 20480;
      int layers = weather == 1 ? 1 : 3;
      int layerHeight = spreadY / layers;
      // Vertical scroll steps one layer height per 1000 ticks, e.g. three layers give a height of
      // 6826.
      int scroll = layerHeight * (animTick % (layers * 1000)) / 1000;
      int fallStep = 100 * layerHeight;
      int spawnX = cameraX + 49152;
      int depthShift = carPosition[1] / 4;
      int streakY = fallStep / 2000;
      int streakZ = forwardStep / 20;
      // Particle coordinates are view-relative; this must stay paired with the reverse translate
      // below.
      graphics.translate(0, getOffsetY());
      int blinkPhase = 0;
      if (weather == 4) {
        blinkPhase = frameCounter * 100 / 100 % 2;
      }

      switch (weather) {
      case 1:
        {
          graphics.setColor(10995407);
          int i = 0;

          while (i < flakeCount) {
            // Masking the sign bit keeps every remainder non-negative.
            int rx = (r.nextInt() & 0x7fffffff) % spreadX + spawnX;
            int ry = (r.nextInt() & 0x7fffffff) % spreadY + scroll;
            // rz stays between 4096 and 4096 plus span minus 1, wrapped by depthShift.
            int rz = 4096 + span - 1 - ((r.nextInt() & 0x7fffffff) % span + depthShift) % span;
            int worldX = left + spreadX - 1 - rx % spreadX;
            int screenX = projectX(worldX, rz);
            int worldY = top + spreadY - 1 - ry % spreadY;
            int screenY = projectY(worldY, rz);
            ++i;
            int tailZ = rz + streakZ;
            graphics.drawLine(projectX(worldX, tailZ), projectY(worldY + streakY, tailZ), screenX, screenY);
          }
          break;
        }
      case 2:
        {
          graphics.setColor(16777215);
          int i = 0;

          while (i < flakeCount) {
            int rx = (r.nextInt() & 0x7fffffff) % spreadX + spawnX;
            int ry = (r.nextInt() & 0x7fffffff) % spreadY + scroll;
            int rz = 4096 + span - 1 - ((r.nextInt() & 0x7fffffff) % span + depthShift) % span;
            ++i;
            int screenX = projectX(left + spreadX - 1 - rx % spreadX, rz);
            int screenY = projectY(top + spreadY - 1 - ry % spreadY, rz);
            // Depth maps to a size from 4 down to 1.
            int size = 4 - ((rz - 4096) / density << 2 >> 12);
            graphics.fillRect(screenX, screenY, size, size);
          }
          break;
        }
      case 4:
        {
          int i = 0;
          int[] colour = { 16777215, 16711680, 255 };

          while (i < flakeCount) {
            int rx = (r.nextInt() & 0x7fffffff) % spreadX + spawnX;
            int ry = (r.nextInt() & 0x7fffffff) % spreadY + scroll;
            int rz = 4096 + span - 1 - ((r.nextInt() & 0x7fffffff) % span + depthShift) % span;
            int screenX = projectX(left + spreadX - 1 - rx % spreadX, rz);
            int screenY = projectY(top + spreadY - 1 - ry % spreadY, rz);
            graphics.setColor(colour[(r.nextInt() & 0x7fffffff) % 3]);
            // Width runs from 10 down to 1 and height from 5 down to 1.
            int w = 10 - ((rz - 4096) / density * 10 >> 12);
            int streakHeight = 5 - ((rz - 4096) / density * 5 >> 12);
            // Every other particle is flattened to one line, and blinkPhase swaps which ones.
            if ((i + blinkPhase) % 2 == 0) {
              streakHeight = 1;
            }
            ++i;
            graphics.fillRect(screenX, screenY - streakHeight / 2, w, streakHeight);
          }
          break;
        }
      default:
        break;
      }

      graphics.translate(0, -getOffsetY());
      if (weatherFadeTimer > 0 && (weatherFadeTimer -= 100) <= 0) {
        shownWeather = targetWeather;
      }
    }
  }


  private void drawSideBar(Graphics graphics, int topRow, int bottomRow, boolean flag, int side, int direction) {
    int top;
    int height;
    if(topRow == -1)
        top = getOffsetY() + roadRows - roadRowsDrawn;
    else
        top = getOffsetY() + topRow;
    // A set flag with no top row draws nothing.
    if(flag && topRow == -1)
        height = 0;
    else
    if(bottomRow != -1)
        height = getOffsetY() + bottomRow - top;
    else
        height = 208 - getOffsetY() + roadRows - roadRowsDrawn;
    // Rows count upward from the bottom, so screen y is 208 minus row; rowIndex rounds down to
    // even because track data is stepped in pairs.
    int row = (208 - top) - 1;
    int rowIndex = row - row % 2;
    int limit = Math.max(0, 208 - (top + height));
    int probe = limit;
    int tileIndex = rowFlags[rowIndex] >> 1;
    // Edge width is 80% of the tile width, e.g. 50 gives 40.
    int rowWidth = (roadTiles[tileIndex].image.getWidth() << 3) / 10;
    int probeIndex = limit - limit % 2;
    // Keep narrowing the range to find the run of rows that can be filled at once
    while (row >= limit)
    {
        int edgeX = rowCenters[rowIndex] + (rowWidth >> 1) * direction;
        int probeTile = rowFlags[probeIndex] >> 1;
        int probeWidth = (roadTiles[probeTile].image.getWidth() << 3) / 10;
        int probeEdge = rowCenters[probeIndex] - (probeWidth >> 1) * direction;
        // If the probe row's inner edge lies past this row's edge, the probe moves halfway toward
        // row and retries; otherwise rows row down to probe share one rectangle.
        if(probeEdge * direction > edgeX * direction)
        {
            probe = (row + probe + 1) / 2;
            probeIndex = probe - probe % 2;
            continue;
        }
        // With side 0 this fills from x 0 for edgeX pixels; with side 1 it fills from edgeX to
        // 176, e.g. edgeX 60 gives width 116.
        graphics.fillRect(edgeX * side, 208 - row, 176 * side + edgeX * (1 - (side << 1)), (row - probe) + 1);
        rowWidth = probeWidth;
        row = probe - 1;
        rowIndex = row - row % 2;
        probeIndex = limit - limit % 2;
        probe = limit;
    }
  }


  private void drawMessageBox(Graphics graphics, char[][] titleLines, boolean withHeader) {
    int fh = boldFont.getHeight();
    if(withHeader)
    {
        int dividerX = titleImage.getWidth() + (getBorderHeight() << 1);
        int headerHeight = getViewHeight();
        drawHeaderImage(graphics, getBorderHeight());
        graphics.setColor(4407360);
        graphics.drawLine(0, headerHeight, 176, headerHeight);
        graphics.drawLine(dividerX, 0, dividerX, headerHeight);
    }
    graphics.setColor(4407360);
    // Top of the bottom visible line
    int bottomRow = 208 - fh;
    // Top of the line above it: one line higher than bottomRow
    int textTop = bottomRow - fh;
    graphics.drawLine(0, bottomRow - 1, 176, bottomRow - 1);
    graphics.drawLine(fh, bottomRow, fh, 208);
    int rightKeyX = 176 - fh - 1;
    graphics.drawLine(rightKeyX, bottomRow - 1, rightKeyX, 208);
    if(titleLines != null)
    {
        // Each message line moves the top divider up one line height.
        textTop = bottomRow - fh * titleLines.length;
        int maxLen = 0;
        for(int i = 0; i < titleLines.length; i++)
        {
            int len = boldFont.charsWidth(titleLines[i], 0, titleLines[i].length);
            if(maxLen <= len){ maxLen = len; }
        }
        int j = textTop;
        for(int i = 0; i < titleLines.length; i++, j+=fh)
        {
            // Lines are aligned by the widest one, 4 pixels in from the right.
            boldFont.drawChars(graphics, titleLines[i], 0, titleLines[i].length, 176 - maxLen - 4, j, 20);
        }
    }
    graphics.setColor(4407360);
    graphics.drawLine(0, textTop - 1, 176, textTop - 1);
    graphics.drawLine(35, textTop - 1, 35, bottomRow - 1);
    // Both texts must be char arrays or null, or the cast throws.
    drawSoftKeys(graphics, (char[])leftSoftKey, (char[])rightSoftKey);
  }


  /**
   * Labels are centered in squares at the bottom corners; the square is skipped only for the
   * pauseKeyLabel instance itself.
   */
  public final void drawSoftKeys(Graphics graphics, char[] leftLabel, char[] rightLabel) {
    int fh = boldFont.getHeight();
    graphics.setColor(0);
    if (leftLabel != null)
    {
        if (leftLabel != pauseKeyLabel)
        {
            graphics.fillRect(0, 208 - fh, fh, fh);
        }
        boldFont.drawChars(graphics, leftLabel, 0, leftLabel.length, fh / 2 - boldFont.charsWidth(leftLabel, 0, leftLabel.length) / 2, 208 - fh, 20);
    }
    if (rightLabel != null)
    {
        if (rightLabel != pauseKeyLabel)
        {
            graphics.fillRect(176 - fh, 208 - fh, fh, fh);
        }

        boldFont.drawChars(graphics, rightLabel, 0, rightLabel.length, 176 - fh / 2 - boldFont.charsWidth(rightLabel, 0, rightLabel.length) / 2, 208 - fh, 20);
    }
  }


  /**
   * Returns the y below the last line drawn; each line advances by the line height plus 3.
   */
  protected static int drawTextLines(Graphics graphics, BitmapFont font, char[][] chars, int x,
                               int y, int unusedArg, int firstLine, int maxLines, boolean centered, boolean clearBackground) {
    int drawn = 0;
    for(int l = firstLine; l < chars.length && drawn < maxLines;)
    {
        int lineX;
        if(centered)
        {
            lineX = x + (176 - font.charsWidth(chars[l], 0, chars[l].length) >> 1);
        } else
        {
            lineX = x;
        }
        graphics.setColor(0);
        if(chars[l].length > 0 && clearBackground)
        {
            int rows = 1;
            // The clear covers two line heights when another line follows, and empty lines are not
            // cleared.
            if(l < chars.length - 1 && drawn < maxLines - 1)
                rows = 2;
            graphics.fillRect(0, y, 176, font.getHeight() * rows);
        }
        font.drawChars(graphics, chars[l], 0, chars[l].length, lineX, y, 20);
        y += font.getHeight() + 3;
        l++;
        drawn++;
    }
    return y;
  }


  private int[] matchRun(int[] kinds, int range, int index, int offset)
  {
      int count = trackSegments.length;
      byte segment = trackSegments[index];
      int segmentLength = segmentLengths[segment];
      // An offset equal to the segment length stays in the current segment; e.g. lengths of 100
      // and offset 250 skip two segments, leaving offset 50 and a start position of -50.
      while(offset > segmentLength)
      {
          index++;
          offset -= segmentLength;
          if(index < count)
          {
              segment = trackSegments[index];
              segmentLength = segmentLengths[segment];
          }
      }

      int position = -offset;
      int kindCount = eventKinds.length;
      while(index < count && position < range) {
          for(int entry = 0; entry < kindCount; entry++)
              if(eventSegments[entry] == segment) {
                  byte kind = eventKinds[entry];
                  int match = -1;
                  for (int m = 0; m < kinds.length; m++)
                  {
                      if (kinds[m] == kind)
                      {
                          match = m;
                          break;
                      }
                  }

                  if(match == -1)
                  {
                      continue;
                  }
                  int eventPos = position + eventOffsets[entry];
                  // Only events strictly inside the window count; the first hit returns its
                  // position and kind, and null means no match.
                  if(eventPos <= 0 || eventPos >= range)
                  {
                      continue;
                  }
                  int result[] = new int[2];
                  result[0] = eventPos;
                  result[1] = kinds[match];
                  return result;
              }

          position += segmentLength;
          if(++index < count) {
              segment = trackSegments[index];
              segmentLength = segmentLengths[segment];
          }
      }

      return null;
  }


  /**
   * Returns slot numbers 0 to 5 sorted by descending value; only a strict less-than swaps, so
   * equal values keep the lower slot first.
   */
  private short[] buildOrder(boolean byPoints) {
    short[] order = new short[6];
    int[] values = new int[6];
    if (byPoints) {
      for (short i = 0; i < 6; i++)
      {
        if (!seriesFinished)
        {
          values[i] = carRecords[i];
        }
        else
        {
          values[i] = finalCarPoints[i];
        }
      }
    } else {
        System.arraycopy(carTimes, 0, values, 0, 6);
    }
    for (short i = 0; i < 6; i++)
    {
      order[i] = i;
    }
    for (short i = 0; i < values.length; i++) {
      for (short j = 0; j < values.length - 1; j++) {
        if (values[j] < values[j + 1]) {
          int tmp = values[j + 1];
          values[j + 1] = values[j];
          values[j] = tmp;
          short slot = order[j + 1];
          order[j + 1] = order[j];
          order[j] = slot;
        }
      }
    }
    // championshipPlace is the active slot's place from the top when byPoints is set, from the bottom otherwise,
    // and is left unchanged if selectedCar is not 0 to 5.
    for (int i = 0; i < order.length; i++)
    {
      if (order[i] == selectedCar)
      {
        if (byPoints)
        {
          championshipPlace = i;
          return order;
        }
        championshipPlace = order.length - (i + 1);
        break;
      }
    }
    return order;
  }
	
	private void recordRaceResult() {
		this.carTimes[this.selectedCar] = this.raceTime;
		// A stored value of 0 marks a record never set; otherwise only a lower value replaces the
		// four saved record fields.
		if(this.trackSplitRecords[this.selectedTrack][3] == 0 || this.trackSplitRecords[this.selectedTrack][3] > this.raceTime)
			System.arraycopy(this.splitTimes, 0, this.trackSplitRecords[this.selectedTrack], 0, 4);
		
		if(this.challengeMode) {
			this.rankTrackTime(this.selectedTrack, this.savedName, this.raceTime, true);
			this.buildOrder(true);
			
			// The other five slots in ascending index order, skipping selectedCar; rivalOrder indexes
			// this list, so its entries are positions 0..4.
			final int[] otherCars = new int[5];
			// Zero-based placing of this run, e.g. rank 1 is place 0.
			final int newPlace = this.racePosition - 1;
			for(int i = 0, k = 0; i < 6; i++) {
				if(i == this.selectedCar) continue;
				otherCars[k++] = i;
			}
			
			// Points of the slot's previous placing are taken back before the new placing is added
			if(this.trackMedals[this.selectedTrack] != -1) {
				// Points move only when the new placing beats the old one; an equal or worse run
				// leaves every total untouched.
				if(this.trackMedals[this.selectedTrack] > newPlace) {
					// Walk places 0..5: the current slot takes the points of its old place, and
					// the other slots take the remaining places in rivalOrder sequence.
					for(int t = 0, i = 0; i < 6; i++) {
						if(i == this.trackMedals[this.selectedTrack])
							this.carRecords[this.selectedCar] -= this.placePoints[i];
						else
							this.carRecords[otherCars[this.rivalOrder[t++]]] -= this.placePoints[i];
					}
					
					// Same walk with the new placing, so each place's points are awarded
					// exactly once.
					for(int t = 0, i = 0; i < 6; i++) {
						if(i == newPlace)
							this.carRecords[this.selectedCar] += this.placePoints[i];
						else
							this.carRecords[otherCars[this.rivalOrder[t++]]] += this.placePoints[i];
					}
					
					this.trackMedals[this.selectedTrack] = newPlace;
				}
			} else {
				for(int t = 0, i = 0; i < 6; i++) {
					if(i == newPlace)
						this.carRecords[this.selectedCar] += this.placePoints[i];
					else
						this.carRecords[otherCars[this.rivalOrder[t++]]] += this.placePoints[i];
				}
				
				this.trackMedals[this.selectedTrack] = newPlace;
			}
			
			this.upgradeEarned = false;
			
			if(this.trackBestScores[this.selectedTrack] < this.score)
				this.trackBestScores[this.selectedTrack] = this.score;
			
			if(this.challengeUpgrades < this.upgradeThresholds.length) {
				if(this.totalCount() >= this.upgradeThresholds[this.challengeUpgrades]) {
					this.challengeUpgrades++;
					this.upgradeEarned = true;
				}
			}
			
			if(this.raceTime < this.trackBestTimes[this.selectedTrack]) {
				// Each time is divided by 10 before subtracting, e.g. best 1234 and new 1187 give
				// 123 - 118 = 5 bonus.
				this.totalScore += (this.trackBestTimes[this.selectedTrack] / 10) - (this.raceTime / 10);
				this.trackBestTimes[this.selectedTrack] = this.raceTime;
			}
			
			this.cachedTotal = this.totalCount();
			this.seriesFinished = true;
			
			// Slots 0..14 are ordinary levels, and finishing the highest unlocked one unlocks the
			// next; any slot of 15 or more ends the series.
			if(this.selectedTrack < 15) {
				this.seriesFinished = false;
				if(this.selectedTrack == this.unlockedStages) this.unlockedStages++;
			}
			
			if(this.seriesFinished) {
				this.finalTotalScore = this.totalScore;
				this.finalCarPoints = new short[6];
				System.arraycopy(this.carRecords, 0, this.finalCarPoints, 0, 6);
				if(!this.isCommunityEnabled())
					this.insertHighScore(this.savedName, this.finalTotalScore);
				
				// selectedCar and challengeCar are kept across resetCareer so the finished series
				// still has its slot and menu.
				final int savedCar = this.selectedCar;
				final int savedChallengeCar = this.challengeCar;
				this.resetCareer();
				this.selectedCar = savedCar;
				this.challengeCar = savedChallengeCar;
			}
			
			this.checkPrompt(1);
		}
		
		// Outside challenge mode a rank above qualifyingPlace goes to state 14 instead.
		if(this.challengeMode || this.racePosition <= this.qualifyingPlace)
			this.replaceTopOperand(11);
		else {
			this.playSound(1, 0);
			this.setState(14);
		}
	}
	
	private int findInsertSlot() {
		final int[] otherCars = new int[5];
		for(int i = 0, k = 0; i < 6; i++) {
			if(i == this.selectedCar) continue;
			otherCars[k++] = i;
		}
		
		this.finishRank = -1;
		// Positions start at targetSplits[3] and grow by rivalGaps[0..3]; the new value goes before the
		// first position larger than it, so a tie lands after the existing entry.
		for(int i = 0, rivalTime = this.targetSplits[3]; i < 5; i++) {
			if((rivalTime > this.raceTime) && (this.finishRank == -1))
				this.finishRank = i;
			
			this.carTimes[otherCars[this.rivalOrder[i]]] = rivalTime;
			if(i < 4) rivalTime += this.rivalGaps[i];
		}
		
		// The value is not below any position, so it goes last.
		if(this.finishRank == -1) this.finishRank = 5;
		return this.finishRank;
	}
	
	/**
	 * Hands nextMenu to menu and clears the field, so each prepared sprite is taken
	 * only once.
	 */
	public final BitmapFont finishScreen() {
		if(this.nextMenuRows != null) {
			// Entries come in pairs: the lines of text, then an int[] holding two values
			this.nextMenu.data[1] = new char[this.nextMenuRows.size() / 2][0][0];
			this.nextMenu.data[2] = new int[this.nextMenuRows.size() / 2];
			this.nextMenu.data[3] = new int[this.nextMenuRows.size() / 2];
			for(int i = 0; i < this.nextMenuRows.size() / 2; i++)
				((int[])this.nextMenu.data[3])[i] = -1;
			for(int i = 0; i < this.nextMenuRows.size(); i += 2) {
				final int[] src = (int[])this.nextMenuRows.elementAt(i + 1);
				((char[][][])this.nextMenu.data[1])[i / 2] = (char[][])this.nextMenuRows.elementAt(i);
				((int[])this.nextMenu.data[2])[i / 2] = src[0];
				((int[])this.nextMenu.data[3])[i / 2] = src[1];
			}
			this.nextMenuRows = null;
		}
		
		this.menu = this.nextMenu;
		this.nextMenu = null;
		return this.menu;
	}
	
	public final void handleInput(final int dt) {
		if(this.menu.getType() != 1)
			this.advanceFrame();
		
		if(this.isKeyPressed(16)) {
			final BitmapFont screen = this.menu;
			if(screen.getType() != 3 && screen.getType() != 4) {
				final char screenRows[][][] = screen.getRows();
				final int[] screenState = (int[])screen.data[0];
				final int pos = screenState[2];
				if(screenState[1] != 2) {
					// In data[0], slot 2 holds the selected index and slot 7 its row; unless
					// data[0][1] is 2 the selection wraps from the last item to 0, otherwise only
					// the row moves, capped at the last row.
					screenState[2] = (pos + 1 < screenRows.length) ? pos + 1 : 0;
					screenState[7] = screen.rowOf(screenState[2]);
				} else
					screenState[7] = Math.min(screen.getRowCount() - 1, pos + 1);
			}
			
			final int scene = this.screenId;
			if(scene == 53) {
				if(this.operatorCommunity.equals("CNG") || this.operatorCommunity.equals("SPR") || this.operatorCommunity.equals("NXT"))
					this.loadScene(54);
			}
			
			if((screen.getType() == 9 || scene == 18 || scene == 12 || scene == 14 ||
					scene == 28 || scene == 29 || scene == 25)
					&& this.isAtEnd())
				this.leftSoftKey = null;
			
			if((scene == 27 || scene == 26) && this.challengeMode) {
				if(screen.getSelectedId() == 15)
					this.leftSoftKey = this.cmdSelect;
				else if(screen.getSelectedId() == 14 && this.selectedTrack > this.unlockedStages)
					this.leftSoftKey = null;
			} else if((scene == 27 || scene == 26) && !this.challengeMode) {
				if(screen.getSelectedId() == 15)
					this.leftSoftKey = this.cmdSelect;
				else if(screen.getSelectedId() == 14 && this.selectedTrack > this.unlockedTracks)
					this.leftSoftKey = null;
			} else if(scene == 7) {
				if(screen.getSelectedId() == 1)
					this.leftSoftKey = null;
				else
					this.leftSoftKey = this.cmdSelect;
			} else if(scene == 69) {
				if(screen.getSelectedId() == 6)
					this.leftSoftKey = null;
				else
					this.leftSoftKey = this.cmdSelect;
			}
		} else {
			if(this.isKeyPressed(15)) {
				final BitmapFont screen = this.menu;
				if(screen.getType() != 3 && screen.getType() != 4) {
					final char screenRows[][][] = screen.getRows();
					final int[] screenState = (int[])screen.data[0];
					final int pos = screenState[2];
					if(screenState[1] != 2) {
						// Moving back wraps from 0 to the last item; when data[0][1] is 2 the row
						// stops at 0.
						screenState[2] = (pos - 1 < 0) ? screenRows.length - 1 : pos - 1;
						screenState[7] = screen.rowOf(screenState[2]);
					} else
						screenState[7] = Math.max(0, pos - 1);
				}
				
				final int scene = this.screenId;
				if(scene == 54) {
					if(this.operatorCommunity.equals("CNG") || this.operatorCommunity.equals("SPR") || this.operatorCommunity.equals("NXT"))
						this.loadScene(53);
				}
				
				if((screen.getType() == 9 ||
						((screen.getType() == 2) && (scene == 25 || scene == 28 || scene == 29)) ||
						scene == 18 || scene == 12 || scene == 14)
						&& !this.isAtEnd())
					this.leftSoftKey = this.cmdOk;
				
				if((scene == 27 || scene == 26) && this.challengeMode) {
					if(screen.getSelectedId() == 15)
						this.leftSoftKey = this.cmdSelect;
					else if(screen.getSelectedId() == 14 && this.selectedTrack > this.unlockedStages)
						this.leftSoftKey = null;
				} else if((scene == 27 || scene == 26) && !this.challengeMode) {
					if(screen.getSelectedId() == 15)
						this.leftSoftKey = this.cmdSelect;
					else if(screen.getSelectedId() == 14 && this.selectedTrack > this.unlockedTracks)
						this.leftSoftKey = null;
				} else if(scene == 7) {
					if(screen.getSelectedId() == 1)
						this.leftSoftKey = null;
					else
						this.leftSoftKey = this.cmdSelect;
				} else if(scene == 69) {
					if(screen.getSelectedId() == 6)
						this.leftSoftKey = null;
					else
						this.leftSoftKey = this.cmdSelect;
				}
			} else if(this.menu.getType() == 3) {
				if(this.isKeyPressed(17))
					this.deleteLastChar();
				else {
					// Multi-tap entry: pressing the same key again cycles the last character
					for(int i = 3; i < this.upperKeyChars.length; i++) {
						// Key index i - 1 drives row i of the character tables, e.g. key 2 selects
						// row 3.
						if(this.isKeyPressed(i - 1)) {
							if(this.lastKey == i) {
								this.keyCycle = (this.keyCycle + 1) % this.upperKeyChars[this.lastKey].length;
								// Replaces the last character instead of appending, so repeated
								// presses of one key never grow the text; the cycle wraps at the
								// row length.
								this.nameInput[this.nameInput.length - 1] = (this.upperCaseInput ? this.upperKeyChars[this.lastKey][this.keyCycle] : this.lowerKeyChars[this.lastKey][this.keyCycle]);
								this.restartScene();
							} else if(this.nameInput.length < this.bufferLimit) {
								this.lastKey = i;
								this.keyCycle = 0;
								this.forcedFull = true;
								this.appendChar((this.upperCaseInput ? this.upperKeyChars[this.lastKey][this.keyCycle] : this.lowerKeyChars[this.lastKey][this.keyCycle]));
								this.restartScene();
							}
							
							this.keyTimer = 0;
						}
					}
					
					if(this.nameInput.length < this.bufferLimit) {
						// Keys 0, 1 and 11 map to rows 1, 2 and 0; lastKey is reset right after,
						// so these keys never cycle.
						if(this.isKeyPressed(0))
							this.lastKey = 1;
						else if(this.isKeyPressed(1))
							this.lastKey = 2;
						else if(this.isKeyPressed(11))
							this.lastKey = 0;
						
						// These keys enter their first character at once
						if(this.lastKey < 3 && this.lastKey != -1) {
							this.forcedFull = true;
							this.keyTimer = 0;
							this.keyCycle = 0;
							this.appendChar(this.upperKeyChars[this.lastKey][0]);
							this.restartScene();
							this.lastKey = -1;
						}
					}
					
					// upperCaseInput chooses between upperKeyChars and lowerKeyChars for later presses.
					if(this.isKeyPressed(10))
						this.upperCaseInput = !this.upperCaseInput;
					
					// After a second without a key press the next press starts a new character
					this.keyTimer += dt;
					if(this.keyTimer > 1000) {
						this.keyTimer = 0;
						this.lastKey = -1;
						this.keyCycle = 0;
						this.forcedFull = false;
						this.restartScene();
					}
				}
			} else if(this.menu.getType() == 4) {
				if(this.isKeyPressed(17))
					this.deleteLastSecondary();
				else {
					for(int i = 0; i < this.digitChars.length; i++) {
						if(this.isKeyPressed(i)) {
							final char newChar = this.digitChars[i];
							// Presses past nameLimit are dropped but still restart the scene.
							if(this.passwordInput.length < this.nameLimit) {
								final char[] newStr = new char[this.passwordInput.length + 1];
								System.arraycopy(this.passwordInput, 0, newStr, 0, this.passwordInput.length);
								newStr[this.passwordInput.length] = newChar;
								this.passwordInput = newStr;
							}
							
							this.restartScene();
						}
					}
				}
			}
		}
		
		if(this.isKeyPressed(14))
			this.confirmSelection();
		else if(this.isKeyPressed(21)) {
			if(this.leftSoftKey != null) {
				// getTarget gives -2 to advance state, -1 to pass the command to dispatchEvent,
				// and otherwise a scene number.
				final int dest = this.menu.getTarget(this.leftSoftKey);
				if(dest == -2)
					this.confirmSelection();
				else if(dest == -1)
					this.dispatchEvent(this.menu, this.screenId, this.leftSoftKey);
				else
					this.loadScene(dest);
			}
		} else if(this.isKeyPressed(22)) {
			if(this.rightSoftKey != null) {
				final int dest = this.menu.getTarget(this.rightSoftKey);
				if(dest == -2)
					this.confirmSelection();
				else if(dest == -1)
					this.dispatchEvent(this.menu, this.screenId, this.rightSoftKey);
				else
					this.loadScene(dest);
			}
		}
		
		this.elapsedMs += dt;
		this.repeatElapsedMs += dt;
		int timeout = ((int[])this.menu.data[0])[5];
		
		// An interval of -1 disables this timer; elapsedMs keeps counting until it fires and only
		// then restarts from 0.
		if(timeout != -1 && this.elapsedMs >= timeout) {
			final int scene = this.screenId;
			final int mode = this.peekOperand();
			
			if(scene == 4 && mode == 3) {
				if(!this.isDemoMode())
					this.loadScene(6);
				else
					this.replaceTopOperand(6);
			} else if(scene == 5 && mode == 3) {
				this.playSound(0, 0);
				this.loadScene(4);
			} else if(mode == 3 && this.isCommunityEnabled() && scene == 50) {
				this.restartWorker();
				
				switch(this.connectDoneScene) {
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
						this.playingOffline = true;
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
			} else if(mode == 10 && this.isCommunityEnabled() && scene == 50) {
				this.restartWorker();
				
				switch(this.connectDoneScene) {
					case 74:
					case 78:
					case 79:
						this.onScoreNotSent();
						break;
					default:
						break;
				}
			}
			
			this.elapsedMs = 0;
		}
		
		int repeatInterval = ((int[])this.menu.data[0])[6];
		
		if(repeatInterval != -1 && this.repeatElapsedMs >= repeatInterval) {
			// Reset before the actions run, so a scene loaded below starts with a fresh interval.
			this.repeatElapsedMs = 0;
			final int scene = this.screenId;
			final int mode = this.peekOperand();
			
			if(mode == 3) {
				if(scene == 5 || scene == 4) {
					this.pressKeyShown = !this.pressKeyShown;
					this.buildScreen(scene);
				} else if(scene == 1) {
					// soundPromptSeconds counts down in repeat intervals; on reaching 0 a failed
					// saveFlags(-1) leads to scene 23.
					this.soundPromptSeconds--;
					if(this.soundPromptSeconds <= 0) {
						if(!this.saveFlags(-1))
							this.loadScene(23);
						else {
							if(this.isCommunityEnabled()) {
								if(this.getDisplayText(false) == null || this.getDisplayText(false).length == 0) {
									this.awaitReply(51, 56);
									this.community.fetchProfile(this);
								} else
									this.loadScene(51);
							} else {
								this.loadScene(5);
							}
						}
					} else
						this.buildScreen(scene);
				}
			}
		}
	}

	/**
	 * Acts on a confirmed menu selection. Uses the scene table of the current item, then branches
	 * on the top operand mode (3, 4, 9 or 10) and the current scene.
	 */
	private void confirmSelection() {
		// Scene table of the current item: -1 means the selection is handled here, -4 means nothing to do
		int nextScene = ((int[])this.menu.data[3])[this.menu.getSelectedIndex()];
		if(nextScene == -1) {
			BitmapFont item = this.menu;
			int scene = this.screenId;
			int mode = this.peekOperand();
			// Mode 3 handles the menu scenes, mode 4 the overlay scenes 69 to 72, mode 9 only pops
			// the operand, and mode 10 handles the in-game scenes 35 to 44 and 75 to 79.
			if(mode == 3) {
				int code = item.getSelectedId();
				switch(scene) {
					case 0:
						this.setLanguage(code);
						this.saveFlags(-1);
						this.replaceTopOperand(8);
						return;
					case 1:
						this.handleAction(item, scene, this.cmdYes);
						return;
					case 4:
						if(this.isDemoMode()) {
							this.replaceTopOperand(6);
							return;
						}

						this.loadScene(6);
						return;
					case 5:
						this.playSound(0, 0);
						this.loadScene(4);
						return;
					case 6:
						// Set before the code is checked, so any code other than 1 leaves challengeMode
						// true. Code 1 turns it off again below.
						this.challengeMode = true;
						if(code == 0) {
							this.selectedCar = this.challengeCar;
							this.selectedTrack = this.unlockedStages;
							this.loadScene(27);
							return;
						}

						if(code == 2) {
							this.resetCareer();
							if(this.isCommunityEnabled() && !this.playingOffline) {
								this.savedName = this.getDisplayText(false);
								this.loadScene(24);
								return;
							}

							this.upperCaseInput = true;
							this.loadScene(22);
							return;
						}

						if(code == 1) {
							this.challengeMode = false;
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
						// leftSoftKey if that step made it advanceable. An already advanceable screen
						// does nothing.
						if(!this.isAtEnd()) {
							this.advanceFrameFast();
							if(this.isAtEnd()) {
								this.leftSoftKey = null;
								return;
							}
						}
						return;
					case 13:
						if(this.isAtEnd()) {
							this.loadScene(6);
							return;
						}

						this.advanceFrameFast();
						return;
					case 20:
						this.setLanguage(code);
						this.replaceTopOperand(7);
						this.saveFlags(-1);
						return;
					case 23:
						if(this.isCommunityEnabled()) {
							if(this.getDisplayText(false) != null && this.getDisplayText(false).length != 0) {
								this.loadScene(51);
								return;
							}

							this.awaitReply(51, 56);
							this.community.fetchProfile(this);
							return;
						}

						this.loadScene(5);
						return;
					case 24:
						if(!this.challengeMode) {
							int limit = this.unlockedTracks;
							// Clamps the slot to at most 15. For example, unlockedTracks 20 gives
							// selectedTrack 15. The value later indexes trackSplitRecords rows.
							if(limit >= 16) {
								limit = 15;
							}

							this.selectedTrack = limit;
						} else {
							this.selectedTrack = 0;
						}

						this.loadScene(26);
						return;
					case 26:
					case 27:
						// && binds tighter than ||. The test is (challengeMode and selectedTrack <=
						// unlockedStages) or (not challengeMode and selectedTrack <= unlockedTracks). Out-of-range
						// slots are ignored.
						if(this.challengeMode && this.selectedTrack <= this.unlockedStages || !this.challengeMode && this.selectedTrack <= this.unlockedTracks) {
							this.ghostMode = false;
							this.choice = 0;
							if(this.challengeMode) {
								boolean unlocked = false;
								// The slot counts as unlocked when the community is enabled and
								// online, or when column 3 of its trackSplitRecords row is non-zero.
								if(this.isCommunityEnabled() && !this.playingOffline) {
									unlocked = true;
								} else if(this.trackSplitRecords[this.selectedTrack][3] != 0) {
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
						// and 12 apply only with the community enabled and online. Any other code is
						// ignored.
						if(code == 9) {
							this.ghostMode = false;
							this.replaceTopOperand(6);
							return;
						}

						if(code != 10) {
							if(this.isCommunityEnabled() && !this.playingOffline && (code == 11 || code == 12)) {
								this.choice = code;
								// operatorCommunity must be non-null here. Game types other than SPR and
								// NXT first show confirm scene 83 or 84. Those two act at once.
								if(!this.operatorCommunity.equals("SPR") && !this.operatorCommunity.equals("NXT")) {
									this.loadScene(scene != 31 ? 83 : 84);
									return;
								}

								if(this.choice != 12) {
									// Code 11 requests one score entry for this slot's "rally"
									// key. Code 12 shows the hint instead.
									this.awaitReply(scene != 31 ? 81 : 82, 85);
									this.community.fetchScores("rally" + Integer.toString(this.selectedTrack), 0, 1, this);
									return;
								}

								this.awaitReply(scene == 31 ? 82 : 81, 85);
								this.fetchEntryAbovePlayer();
								return;
							}
							return;
						}

						this.ghostMode = true;
						// Shares the trackSplitRecords row array itself rather than a copy, so later writes
						// to either are visible through both.
						this.bestSplits = this.trackSplitRecords[this.selectedTrack];
						this.replaceTopOperand(6);
						return;
					default:
						if(this.isCommunityEnabled()) {
							switch(scene) {
								case 51:
									if(code == 0) {
										this.playingOffline = false;
										this.loadScene(5);
										return;
									}

									if(code == 1) {
										this.playingOffline = true;
										this.loadScene(5);
										return;
									}
									return;
								case 52:
									if(code == 0) {
										this.upperCaseInput = true;
										this.loadScene(53);
										return;
									}

									this.loadScene(5);
									this.playingOffline = true;
									return;
								case 53:
									if(this.nameInput.length > 0) {
										// CNG, SPR and NXT also need the second field, so they go
										// to scene 54. Other types log in with only the first
										// text. Nothing happens while nameInput is empty.
										if(!this.operatorCommunity.equals("CNG") && !this.operatorCommunity.equals("SPR") && !this.operatorCommunity.equals("NXT")) {
											this.awaitReply(53, 53);
											this.community.login(new String(this.nameInput), null, this);
											return;
										}

										this.loadScene(54);
										return;
									}
									return;
								case 54:
									if(this.passwordInput.length > 0) {
										this.awaitReply(54, 54);
										this.community.login(new String(this.nameInput), new String(this.passwordInput), this);
										return;
									}
									return;
								case 55:
								case 56:
									this.loadScene(5);
									return;
								case 57:
									if(this.isAtEnd()) {
										this.loadScene(5);
										return;
									}

									this.advanceFrameFast();
									return;
								case 58:
									this.ratingCode = code;
									this.awaitReply(58, 58);
									// The rating is 10 minus the item code. For example, code 2
									// sends a rating of 8.
									this.community.submitRating(10 - code, null, this);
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
									if(this.isAtEnd()) {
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

									this.advanceFrameFast();
									return;
								case 63:
									this.selectedTrack = item.getSelectedIndex();
									this.awaitReply(64, 63);
									this.community.fetchScores("rally" + Integer.toString(item.getSelectedIndex()), 0, 10, this);
									return;
								case 64:
									if(this.isAtEnd()) {
										this.loadScene(63);
										return;
									}

									this.advanceFrameFast();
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
										this.awaitReply(62, 65);
										this.community.fetchScores("", 0, 10, this);
										return;
									}

									if(code == 1) {
										this.loadScene(63);
										return;
									}

									// Code 4 opens the community only for SPR, CNG and NXT. Code 3
									// opens the lobby address only for SPR and NXT. Any other
									// combination does nothing.
									if(!this.operatorCommunity.equals("SPR") && !this.operatorCommunity.equals("CNG") && !this.operatorCommunity.equals("NXT") || code != 4) {
										if(!this.operatorCommunity.equals("SPR") && !this.operatorCommunity.equals("NXT") || code != 3) {
											return;
										}

										// The address is the lobby URI property directly followed
										// by the main property, with no separator added.
										StringBuffer buffer = new StringBuffer();
										buffer.append(GameMidlet.instance.getAppProperty("PCS-Game-Lobby-URI"));
										buffer.append(GameMidlet.instance.getAppProperty("PCS-Game-Main"));
										this.openUrl(buffer.toString());
										return;
									}

									this.awaitReply(4, 65);
									this.community.openCommunity(this);
									return;
								case 75:
								case 78:
									if(this.isAtEnd()) {
										this.replaceTopOperand(3);
										return;
									}

									this.advanceFrameFast();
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
							if(this.isAtEnd()) {
								if(!this.seriesFinished) {
									if(this.upgradeEarned) {
										this.loadScene(38);
										return;
									}

									this.loadScene(37);
									return;
								}

								this.loadScene(39);
								return;
							}

							this.advanceFrameFast();
							return;
						case 37:
						case 38:
							this.loadScene(39);
							return;
						case 39:
							if(this.isAtEnd()) {
								this.loadScene(40);
								return;
							}

							this.advanceFrameFast();
							return;
						case 40:
							if(this.isAtEnd()) {
								this.highlightRow = 0;
								if(!this.seriesFinished) {
									this.replaceTopOperand(3);
									this.selectedTrack = this.unlockedStages;
									this.loadScene(27);
									return;
								}

								this.loadScene(41);
								return;
							}

							this.advanceFrameFast();
							return;
						case 41:
							this.seriesFinished = false;
							if(this.isCommunityEnabled()) {
								this.replaceTopOperand(3);
								// Set before the score request so that scene 62 later leads back
								// to scene 6.
								this.lobbyOpened = true;
								this.awaitReply(62, 6);
								this.community.fetchScores("", 0, 10, this);
								return;
							}

							this.replaceTopOperand(3);
							this.loadScene(13);
							return;
						case 42:
							if(!this.isAtEnd()) {
								this.advanceFrameFast();
								return;
							}

							this.loadScene(44);
							return;
						case 43:
							if(!this.isCommunityEnabled()) {
								// -1 means the score did not enter the table, so the screen goes
								// straight back to scene 24. Otherwise scene 48 asks for a name.
								if(this.rankTrackTime(this.selectedTrack, this.savedName, this.raceTime, false) != -1) {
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
							if(this.isAtEnd()) {
								if(!this.isCommunityEnabled()) {
									if(this.rankTrackTime(this.selectedTrack, this.savedName, this.raceTime, false) == -1) {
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

							this.advanceFrameFast();
							return;
						default:
							if(this.isCommunityEnabled()) {
								switch(scene) {
									case 75:
									case 78:
										if(this.isAtEnd()) {
											this.loadScene(36);
											return;
										}

										this.advanceFrameFast();
										return;
									case 77:
									case 79:
										if(this.isAtEnd()) {
											if(this.challengeMode) {
												if(!this.operatorCommunity.equals("SPR") && !this.operatorCommunity.equals("NXT")) {
													this.loadScene(74);
													return;
												}

												this.awaitSubmission(78, 36);
												this.setRequest(this.currentValue(), null, "", true);
												return;
											}

											this.loadScene(this.unlockNextTrack());
											return;
										}

										this.advanceFrameFast();
										return;
									default:
										break;
								}
							}
							break;
					}
				}
			} else {
				int code = item.getSelectedId();
				switch(scene) {
					case 12:
					case 16:
					case 17:
					case 18:
						if(!this.isAtEnd()) {
							this.advanceFrameFast();
							if(this.isAtEnd()) {
								this.leftSoftKey = null;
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
	public final void handleAction(BitmapFont item, int screen, Object source) {
		switch(screen) {
			case 0:
			case 17:
				if(source == this.cmdCancel) {
					this.loadScene(15);
					return;
				}
				break;
			case 1:
				if(source == this.cmdYes) {
					this.setSoundOn(true);
				} else if(source == this.cmdNo) {
					this.setSoundOn(false);
				}

				// The next scene depends on whether the flags were saved. On failure it shows
				// scene 23, whose selection later repeats the success path.
				if(this.saveFlags(-1)) {
					if(this.isCommunityEnabled()) {
						if(this.getDisplayText(false) != null && this.getDisplayText(false).length != 0) {
							this.loadScene(51);
							return;
						}

						this.awaitReply(51, 56);
						this.community.fetchProfile(this);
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
				if(isCatalogAvailable() && source == this.cmdYes) {
					this.saveFlags(-1);
					this.checkPrompt(-1);
					this.openUrl(GameMidlet.instance.getAppProperty("UNITYGAMECATALOGURL"));
					return;
				}
				break;
			case 19:
				// Flags are always saved, and progress as checkPrompt decides (offline, or signed
				// in to the community), before the application is destroyed.
				if(source == this.cmdYes) {
					this.saveFlags(-1);
					this.checkPrompt(-1);

					GameMidlet.instance.destroyApp(true);
					return;
				}
				break;
			case 21:
				if(source == this.cmdYes) {
					this.resetCareer();
					this.challengeMode = true;
					if(this.isCommunityEnabled() && !this.playingOffline) {
						this.savedName = this.getDisplayText(false);
						this.loadScene(24);
						return;
					}

					this.upperCaseInput = true;
					this.loadScene(22);
					return;
				}

				if(source == this.cmdNo) {
					this.loadScene(6);
					return;
				}
				break;
			case 22:
				if(source == this.cmdOk) {
					// Accept with empty text does nothing. Cancel leaves savedName as an empty
					// array, never null.
					if(this.nameInput.length > 0) {
						this.savedName = this.nameInput;
						this.loadScene(24);
						return;
					}
					break;
				}

				if(source == this.cmdDelete) {
					this.deleteLastChar();
					return;
				}

				if(source == this.cmdCancel) {
					this.savedName = new char[0];
					this.loadScene(6);
					return;
				}
				break;
			case 24:
				if(source == this.cmdSelect) {
					if(!this.challengeMode) {
						this.selectedTrack = this.unlockedTracks;
					}

					this.loadScene(26);
					return;
				}

				if(source == this.cmdCancel) {
					if(this.challengeMode) {
						this.savedName = new char[0];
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

				if(item.getSelectedId() == 15) {
					this.loadScene(28);
					return;
				}
				break;
			case 27:
				if(source == this.cmdCancel) {
					this.loadScene(6);
					return;
				}

				if(item.getSelectedId() == 15) {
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
				if(source == this.cmdOk) {
					if(this.challengeMode) {
						this.loadScene(33);
						return;
					}

					this.loadScene(72);
					return;
				}
				break;
			case 33:
				if(source == this.cmdOk) {
					this.loadScene(27);
					return;
				}
				break;
			case 49:
				if(source == this.cmdYes) {
					// Only the left key resets the counters. Both keys end on scene 7.
					this.resetCounters();
					this.checkPrompt(0);
				}

				this.loadScene(7);
				return;
			default:
				if(this.isCommunityEnabled()) {
					switch(screen) {
						case 50:
							if(source == this.cmdCancelConnect) {
								this.restartWorker();
								this.loadScene(this.connectCancelScene);
								return;
							}
							break;
						case 51:
							int code = item.getSelectedId();
							if(code == 0) {
								this.playingOffline = false;
								this.loadScene(5);
								return;
							}

							if(code == 1) {
								this.playingOffline = true;
								this.loadScene(5);
								return;
							}
							break;
						case 52:
							if(source == this.cmdSelect) {
								if(item.getSelectedId() == 0) {
									this.loadScene(53);
									return;
								}

								this.playingOffline = true;
								this.loadScene(5);
								return;
							}
							break;
						case 53:
							if(source == this.cmdSelect) {
								if(!this.operatorCommunity.equals("CNG") && !this.operatorCommunity.equals("SPR") && !this.operatorCommunity.equals("NXT")) {
									this.awaitReply(53, 53);
									this.community.login(new String(this.nameInput), null, this);
									return;
								}

								this.loadScene(54);
								return;
							}

							if(source == this.cmdDelete) {
								this.deleteLastChar();
								return;
							}

							if(source == this.cmdCancel) {
								this.loadScene(52);
								return;
							}
							break;
						case 54:
							if(source == this.cmdSelect) {
								this.awaitReply(54, 54);
								this.community.login(new String(this.nameInput), new String(this.passwordInput), this);
								return;
							}

							if(source == this.cmdDelete) {
								this.deleteLastSecondary();
								return;
							}

							if(source == this.cmdCancel) {
								this.loadScene(53);
								return;
							}
							break;
						case 58:
							if(source != this.cmdSelect) {
								this.loadScene(65);
								return;
							}

							// Same rating rule as the selection path: 10 minus the item code.
							int rating = 10 - item.getSelectedId();
							this.awaitReply(58, 58);
							this.community.submitRating(rating, null, this);
							return;
						case 81:
						case 82:
							if(source == this.cmdOk) {
								this.replaceTopOperand(6);
								return;
							}

							// Any source other than accept goes back to scene 31 for 82 and to
							// scene 30 for 81.
							this.loadScene(screen == 82 ? 31 : 30);
							return;
						case 83:
						case 84:
							if(source == this.cmdYes) {
								if(this.choice != 12) {
									this.awaitReply(screen != 84 ? 81 : 82, 85);
									this.community.fetchScores("rally" + Integer.toString(this.selectedTrack), 0, 1, this);
									return;
								}

								this.awaitReply(screen != 84 ? 81 : 82, 85);
								this.fetchEntryAbovePlayer();
								return;
							}

							if(source == this.cmdNo) {
								this.replaceTopOperand(6);
								return;
							}
							break;
						case 85:
							if(source == this.cmdOk) {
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
	public final void dispatchEvent(BitmapFont item, int screen, Object source) {
		int mode = this.peekOperand();
		if(mode == 3) {
			this.handleAction(item, screen, source);
			return;
		}

		// In mode 4, a case that breaks out of the switch falls through to scene 69. A case that
		// returns does not.
		if(mode == 4) {
			switch(screen) {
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
					if(source == this.cmdYes) {
						this.resetState();
						if(this.hasSession) {
							this.saveFlags(-1);
						}

						this.popFrame();
						this.popOperand();
						// The pop must come first so that the replacement applies to the operand
						// below the mode 4 entry.
						this.replaceTopOperand(2);
						return;
					}
					break;
				case 71:
				case 72:
					if(source != this.cmdYes) {
						if(screen != 71) {
							this.resetState();
							this.popFrame();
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
			switch(screen) {
				case 40:
					if(source == this.cmdCancel) {
						this.loadScene(39);
						return;
					}
					break;
				case 48:
					if(source == this.cmdOk) {
						if(this.nameInput.length > 0) {
							// The final true is passed here, after the name is entered. Scenes 43
							// and 44 pass false. Empty text leaves the screen unchanged.
							this.rankTrackTime(this.selectedTrack, this.nameInput, this.raceTime, true);
							this.replaceTopOperand(3);
							this.loadScene(24);
							return;
						}
						break;
					}

					if(source == this.cmdDelete) {
						this.deleteLastChar();
						return;
					}
					return;
				default:
					if(this.isCommunityEnabled()) {
						switch(screen) {
							case 50:
								if(source == this.cmdCancelConnect) {
									this.restartWorker();
									this.loadScene(this.connectCancelScene);
									return;
								}
								break;
							case 74:
								if(source != this.cmdYes) {
									this.loadScene(36);
									return;
								}

								this.awaitSubmission(74, 36);
								this.setRequest(this.currentValue(), null, "", true);
								return;
							case 76:
								if(source == this.cmdYes) {
									this.awaitSubmission(79, 80);
									this.setRequest(this.raceTime, this.packToString(this.splitTimes), "rally" + Integer.toString(this.selectedTrack), false);
									return;
								}

								if(this.challengeMode) {
									if(!this.operatorCommunity.equals("SPR") && !this.operatorCommunity.equals("NXT")) {
										this.loadScene(74);
										return;
									}

									this.awaitSubmission(78, 36);
									this.setRequest(this.currentValue(), null, "", true);
									return;
								}

								this.loadScene(this.unlockNextTrack());
								return;
							default:
								break;
						}
					}
					break;
			}
		}
	}

    /**
     * Always returns at least one line, and an empty text gives one empty line. Placeholders are
     * replaced before wrapping, so widths are measured on the final text.
     */
    public static char[][] wrapText(BitmapFont font, char[] text, int maxWidth, char[][] subs) {
        // Replace "$<digit>" placeholders with the matching entry of subs
        if (subs != null && subs.length > 0) {
            int segStart = 0;
            int afterDollar = 0;
            int n = text.length;
            StringBuffer cur = new StringBuffer();
            for (int i = 0; i < n; ++i) {
                char c = text[i];
                if (c != '$') {
                    if (afterDollar != 0 && c >= '0' && c <= '9' && c - '0' < subs.length) {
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
                    }
                    // Whatever follows a '$', substituted or not, disarms it.
                    afterDollar = 0;
                } else {
                    afterDollar = 1;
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
                if (c != '\n' && c != '\u0082' && c != '\u00ad') {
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
                                if (text[i - back] != '\u0082' && text[i - back] != '\u00ad') {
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
     * trackTimes[table] is kept lowest first, and 0 marks an empty slot. Returns the 1-based rank
     * value would take, or -1 when every slot holds a value no greater than it. Example: {10, 20,
     * 0} with 15 returns 2, and with commit the table becomes {10, 15, 20}.
     */
    public final int rankTrackTime(int table, char[] text, int value, boolean commit) {
        int[] nums = trackTimes[table];
        char[][] texts = trackTimeNames[table];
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
     * Bit 0x8000000 picks keyStates, otherwise keySnapshot is used, and the remaining bits are the index.
     * An entry is ready when bit 1 is set and bit 4 is clear.
     */
    public final boolean isKeyPressed(int key) {
        boolean isSet = (key & 0x8000000) != 0;
        int index = key & 0xf7ffffff;
        int[] table = isSet ? keyStates : keySnapshot;

        // A keyStates key also counts when the same index is ready in keySnapshot.
        if (isSet && isKeyPressed(index)) {
            return true;
        }

        boolean ready = (table[index] & 1) != 0 && (table[index] & 4) == 0;

        // Otherwise the alias from mapKey is tried, keeping the table bit. mapKey returns -1 for
        // its own results, so this recurses at most one more level.
        if (!ready && (index = mapKey(index)) != -1) {
            ready = isKeyPressed(index | key & 0x8000000);
        }

        // Sets bit 2 on the entry that answered, which is the alias when one was used.
        if (isSet && ready) {
            keyStates[index] |= 2;
        }

        return ready;
    }

    public final boolean isKeyHeld(int index) {
        // An entry with bits 1, 2 and 4 all set does not count. Otherwise bit 1 or bit 4 is
        // enough.
        boolean hasRequirement = keySnapshot[index] != 7 && ((keySnapshot[index] & 4) != 0 || (keySnapshot[index] & 1) != 0);
        if (!hasRequirement && (index = mapKey(index)) != -1) {
            hasRequirement = isKeyHeld(index);
        }

        return hasRequirement;
    }

    public final void handleInterrupt() {
        int type = peekOperand();

        if (type == 6)
            pauseAfterLoad = true;
        else if (type == 5)
            openPauseMenu();
        else if (type == 3 && (screenId == 5 || screenId == 4 || screenId == 1)) {
            screenBeforePause = screenId;
            pushOperand(9);
        }

    }

    protected final void openPauseMenu() {
        // Every action code from 0 to 13 except 12 pushes 4.
        if (racePhase == 9 || racePhase == 10 || racePhase == 8 || racePhase == 0 ||
                racePhase == 11 || racePhase == 1 || racePhase == 7 || racePhase == 6 ||
                racePhase == 3 || racePhase == 2 || racePhase == 5 || racePhase == 4 ||
                racePhase == 13
        )
            pushOperand(4);
    }

    /**
     * Key codes 35, 42 and 48 to 57 are '#', '*' and the digits. '#' starts a fresh sequence, and
     * once it equals an entry of cheatCodes, that index goes to triggeredCode. Other keys end the
     * sequence.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == 35)
            codeBuffer = new StringBuffer();

        if (codeBuffer != null) {
            if (codeBuffer.length() < nameLimit && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
                codeBuffer.append((char) keyCode);
                int found = cheatCodes.indexOf(codeBuffer.toString());
                if (found != -1) {
                    codeBuffer = null;
                    triggeredCode = found;
                }
            } else {
                codeBuffer = null;
            }
        }

        setKeyState(keyCode, 1);
    }

    /**
     * Positive curve radii map to the odd codes 13, 11, 9 and 7 as they grow. Negative radii map to
     * 14, 12, 10 and 8 for the same bands. Beyond the last band the result is -1.
     */
    private int levelOf(int index) {
        if (curveRadii[index] != 0) {
            int curveRadius = curveRadii[index];
            int hillRadius = hillRadii[index];
            if (curveRadius > 0) {
                if (curveRadius < 192512) {
                    return 13;
                }

                if (curveRadius < 221184) {
                    return 11;
                }

                if (curveRadius < 335872) {
                    return 9;
                }

                if (curveRadius < 446464) {
                    return 7;
                }
            } else if (curveRadius < 0) {
                if (curveRadius > -192512) {
                    return 14;
                }

                if (curveRadius > -221184) {
                    return 12;
                }

                if (curveRadius > -335872) {
                    return 10;
                }

                if (curveRadius > -446464) {
                    return 8;
                }
            } else if (hillRadius > 2048 || hillRadius < -2048) {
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
        if (curveRadii[index] != 0) {
            int curveRadius = curveRadii[index];
            if (curveRadius > 0) {
                if (curveRadius < 192512) {
                    return 2;
                }

                if (curveRadius < 221184) {
                    return 3;
                }

                if (curveRadius < 335872) {
                    return 4;
                }

                if (curveRadius >= 446464) {
                    return 6;
                }
            } else {
                if (curveRadius >= 0) {
                    return 6;
                }

                if (curveRadius > -192512) {
                    return 2;
                }

                if (curveRadius > -221184) {
                    return 3;
                }

                if (curveRadius > -335872) {
                    return 4;
                }

                if (curveRadius <= -446464) {
                    return 6;
                }
            }

            return 5;
        }

        return 6;
    }

    protected final void resetCareer() {
        selectedCar = 0;
        challengeCar = 0;
        totalScore = 0;
        challengeUpgrades = 0;
        savedName = new char[0];

        // carRecords needs at least 6 entries.
        for (int i = 0; i < 6; ++i) {
            carRecords[i] = 0;
        }

        trackBestTimes = new int[16];
        trackMedals = new int[16];
        unlockedStages = 0;
        trackBestScores = new int[16];

        // 360000 is the starting best time, and -1 marks no achievement.
        for (int i = 0; i < 16; ++i) {
            trackMedals[i] = -1;
            trackBestTimes[i] = 360000;
            trackBestScores[i] = 0;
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
        if (type == 3 && screenId != 22 && screenId != 54 && screenId != 53 || type == 10 && screenId != 48 || type != 3 && type != 10) {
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

    public final synchronized void pauseGame() {
        // The active sound is stopped under soundLock before state becomes 1. State 2 is left
        // alone.
        if (soundLock != null) {
            synchronized (soundLock) {
                stopSound(activeSound);
            }
        }
        if (loopActive && state != 2) {
            state = 1;
        }
    }

    public final void stopActiveSound() {
        if (soundLock != null) {
            synchronized (soundLock) {
                stopPlayerAt(activeSound);
            }
        }
    }

    /**
     * stopped is set before notify so the woken worker sees it. Later requests go to the new
     * instance.
     */
    protected final void restartWorker() {
        CommunityInfo current = community;
        current.stopped = true;
        synchronized (current) {
            current.notify();
        }

        community = new CommunityInfo();
    }

    private int totalCount() {
        int count = 0;
        // With seriesFinished set, this and currentValue return cached values instead of the live sums.
        if (!seriesFinished) {
            for (int i = 0; i < 16; ++i) {
                count += trackBestScores[i];
            }

            return count;
        } else {
            return cachedTotal;
        }
    }


    public final int currentValue() {
        if (!seriesFinished) {
            return totalScore;
        }

        return finalTotalScore;
    }

    public final void onScoreNotSent() {
        if (submittingChampionship) {
            loadScene(75);
        } else {
            loadScene(77);
        }
    }

    public final void onScoreSubmitted(String text) {
        // queuedScore == -1 means nothing is waiting. Otherwise the stored request is applied and
        // cleared.
        if (queuedScore == -1) {
            setPendingSubmission(-1, "", "");
            if (text != null)
                serviceMessage = text.toCharArray();
            else
                serviceMessage = null;

            if (submittingChampionship)
                loadScene(78);
            else
                loadScene(79);
        } else {
            setPendingSubmission(queuedScore, queuedSplits, queuedBoard);
            queuedScore = -1;
            community.submitScore(pendingScore, pendingBoard, pendingSplits, this);
        }
    }

    /**
     * With no pendingScore, the request goes out at once. Otherwise the pending request is
     * sent first, and this one waits in queuedScore, queuedSplits and queuedBoard.
     */
    public final void setRequest(int points, String splits, String board, boolean championship) {
        submittingChampionship = championship;

        if (pendingScore == -1) {
            setPendingSubmission(points, splits, board);
            community.submitScore(points, board, splits, this);
        } else {
            queuedScore = points;
            queuedSplits = splits;
            queuedBoard = board;
            community.submitScore(pendingScore, pendingBoard, pendingSplits, this);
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
        // The thread is created once and only while loopActive. Later calls just resume it.
        if (gameThread == null && loopActive) {
            state = 0;
            gameThread = new Thread(this);
            gameThread.start();
        } else {
            resumeState();
        }
    }

    private int unlockNextTrack() {
        // checkPrompt runs each time unlockedTracks advances. Returns 42 then, otherwise 43.
        if (unlockedTracks <= selectedTrack) {
            if (awardsUpgrade)
                rallyUpgrades++;

            ++unlockedTracks;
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
            int result = 1;

            if (value <= 0) {
                result = 1;
                value = -value;
            } else {
                result = 4;
            }

            if (value <= 642) {
                if (value > 428) {
                    result++;
                }
            } else {
                result += 2;
            }

            return result;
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
        long wideV = v;
        int y = v + 4096 >> 1;
        for (int i = 0; i < n; i++) {
            // (v << 24) / y >> 12 is v / y at 4096 scale, and the long keeps v << 24 from
            // overflowing.
            y = (y + ((int) ((wideV << 24) / y >> 12))) >> 1;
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
        int sign = 1;
        int idx = wrapFixed(ang, 25734);
        if (idx > 6433 && idx <= 12867) {
            idx = 12867 - idx;
            sign = -1;
        } else if (idx > 6433 && idx <= 19300) {
            idx -= 12867;
            sign = -1;
        } else if (idx > 19300) {
            idx = 25734 - idx;
        }
        int x2 = mulFixed(idx, idx);
        int val = mulFixed(145, x2) - 2034;
        int val2 = mulFixed(val, x2) + 4096;
        return val2 * sign;
    }

    /**
     * Maps the quotient of (x - cameraX) over z onto 0..roadRows: -4096 gives 0, 0 gives
     * roadRows / 2, and 4096 gives roadRows. z == 0 returns the centre.
     */
    public static final int projectX(int x, int z) {
        if (z == 0) {
            return GameScreen.roadRows / 2;
        }
        return (divFixed(x - GameScreen.cameraX, z) + 4096) * GameScreen.roadRows / 2 >> 12;
    }

    /**
     * Mirror of projectX, measured from the far edge against cameraHeight. z == 0 returns 0.
     */
    public static final int projectY(int y, int z) {
        if (z == 0) {
            return 0;
        }
        int offset = (divFixed(y - GameScreen.cameraHeight, z) + 4096) * GameScreen.roadRows / 2 >> 12;
        return GameScreen.roadRows - offset;
    }

    /**
     * Returns false on empty text. Otherwise it also resets keyCycle to 0 and lastKey to -1.
     */
    public final boolean deleteLastChar() {
        if (nameInput.length != 0) {
            char[] tmp = new char[nameInput.length - 1];
            System.arraycopy(nameInput, 0, tmp, 0, nameInput.length - 1);
            nameInput = tmp;
            restartScene();
            keyCycle = 0;
            lastKey = -1;
            return true;
        } else {
            return false;
        }
    }

    public final boolean deleteLastSecondary() {
        if (passwordInput.length != 0) {
            char[] tmp = new char[passwordInput.length - 1];
            System.arraycopy(passwordInput, 0, tmp, 0, passwordInput.length - 1);
            passwordInput = tmp;
            restartScene();
            return true;
        } else {
            return false;
        }
    }

    public final boolean isDemoMode() {
        return demoMode != null;
    }

    public final boolean isCommunityEnabled() {
        return operatorCommunity != null && !isDemoMode();
    }

    protected final int centerCheck() {
        int half = mulFixed(carSize[0], 2048);
        // Returns 1 when the car's span, position plus or minus half its size, overlaps
        // -16384..16384.
        return carPosition[0] + half >= -16384 && carPosition[0] - half <= 16384 ? 1 : 0;
    }

    public final boolean isAtEnd() {
        if (frameTop != -1) {
            // The top stepper record starts at frameTop * 8. Returns false while another
            // step fits (short 0 below short 4 minus short 1), and true at the end or when no
            // record is on the stack.
            int idx = frameTop << 3;
            if (frameTable[idx] < frameTable[idx + 4] - frameTable[idx + 1])
                return false;
        }
        return true;
    }

    public final boolean isAtStart() {
        return frameTop == -1 || frameTable[frameTop << 3] == 0;
    }

    public final boolean isBufferFull() {
        // forcedFull reports full regardless of length.
        if (!forcedFull && nameInput.length < bufferLimit) {
            return false;
        } else {
            return true;
        }
    }

    private void appendChar(char ch) {
        // Characters past bufferLimit are dropped without notice.
        if (nameInput.length < bufferLimit) {
            char[] newBuf = new char[nameInput.length + 1];
            System.arraycopy(nameInput, 0, newBuf, 0, nameInput.length);
            newBuf[nameInput.length] = ch;
            nameInput = newBuf;
        }

    }

    public final char[] getDisplayText(boolean truncate) {
        if (nickname == null) {
            nickname = new char[0];
        }

        char[] out = nickname;
        // Longer texts keep 9 characters plus "...", so "ABCDEFGHIJKLMN" shows as "ABCDEFGHI...".
        if (truncate && nickname.length > 12) {
            out = new char[12];
            System.arraycopy(nickname, 0, out, 0, 12);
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
        // Lines are 176 wide. Styles 7 and 11 give up one font height, and unlisted styles
        // give up two.
        switch (style) {
            case 2:
            case 9:
            case 12:
            case 13:
                return wrapText(font, text, 176, subs);
            case 7:
            case 11:
                return wrapText(font, text, 176 - font.getHeight(), subs);
            default:
                return wrapText(font, text, 176 - (font.getHeight() << 1), subs);
        }
    }

    /**
     * highScores is kept highest first, and a tie ranks below the existing entry. The last entry
     * drops off, and the result is the 1-based rank or -1.
     */
    public final int insertHighScore(char[] name, int score) {
        for (int i = 0; i < highScores.length; ++i) {
            if (score > highScores[i]) {
                System.arraycopy(highScoreNames, i, highScoreNames, i + 1, highScoreNames.length - i - 1);
                System.arraycopy(highScores, i, highScores, i + 1, highScores.length - i - 1);
                highScoreNames[i] = name;
                highScores[i] = score;
                return i + 1;
            }
        }

        return -1;
    }

    private BitmapFont buildHighScoreMenu(int menuId, Object first, int code, Object second, int selection) {
        beginScreen(menuId, 7, lookupText(178, helpTexts, 1), -2, selection, first, second, boldFont);

        int count = countHighScores();

        for (int i = 0; i < count; ++i) {
            addEntry(menuId, i + 1, formatLine(i + 1, highScoreNames[i], highScores[i], false), null, -1, plainFont);
        }

        return finishScreen();
    }

    public final boolean checkPrompt(int index) {
        // With the community enabled and playing offline, saving is skipped and true is returned.
        if (this.isCommunityEnabled() && playingOffline) {
            return true;
        } else {
            return saveProgress(index);
        }
    }

    public final void onDismiss(int code) {
        if (code == CommunityInfo.NOT_LOGGED_IN) {
            loadScene(52);
        } else {
            loadScene(56);
            playingOffline = true;
        }
    }

    public final void submitCommand() {
        loadScene(connectDoneScene == 81 || connectDoneScene == 82 ? connectCancelScene : 61);
    }

    /**
     * Every player is unloaded before any is recreated. soundData and soundTypes are indexed like
     * players, and slots without data are not recreated.
     */
    public final void reloadPlayers() {
        if (players != null) {
            int i;
            // First release every player
            for (i = 0; i < players.length; i++) {
                if (players[i] != null)
                    releasePlayer(i);
            }
            // Then create them again
            for (i = 0; i < players.length; i++) {
                if (soundData[i] != null)
                    players[i] = createPlayer(new ByteArrayInputStream(soundData[i]), soundTypes[i]);
            }
        }
    }

    /**
     * Counts leading non-null names, at most 10. highScoreNames needs 10 slots unless a null comes
     * earlier.
     */
    public final int countHighScores() {
        int count;
        for (count = 0; count < 10 && highScoreNames[count] != null; ++count) {
        }

        return count;
    }

   public final void setInputText(String text) {
      // Only text that differs from what is shown replaces the buffer, so setting the same text
      // again does not rerun checkPrompt.
      if (text != null && !new String(this.getDisplayText(false)).equals(text)) {
         this.nickname = text.toCharArray();
         this.checkPrompt(-1);
      }
   }

   public final void onLoginSucceeded(String text) {
      this.nickname = this.nameInput;
      this.saveFlags(-1);
      this.checkPrompt(-1);
      this.serviceMessage = text.toCharArray();
      this.loadScene(57);
      this.playingOffline = false;
   }

   public final void onProfileLoaded(String text) {
      this.nickname = text.toCharArray();
      this.saveFlags(-1);
      this.checkPrompt(-1);
      this.loadScene(51);
   }

   public final void resetView() {
      this.stopActiveSound();
      this.checkPrompt(-1);
      this.saveFlags(-1);
   }

   private void awaitSubmission(int x, int y) {
      this.connectDoneScene = x;
      this.connectCancelScene = y;
      this.loadScene(50);
   }

   protected final void awaitReply(int x, int y) {
      this.connectDoneScene = x;
      this.connectCancelScene = y;
      this.loadScene(50);
   }

   public final void restartScene() {
      this.loadScene(this.screenId);
   }

   public final void popFrame() {
      // Clamped so repeated calls stop at 0.
      this.frameTop = Math.max(this.frameTop - 1, 0);
   }

   private int getViewHeight() {
      // Image height plus a 40% border above and below: a 50-pixel image gives 20 + 50 + 20 = 90.
      return this.titleImage.getHeight() + (this.getBorderHeight() << 1);
   }

   protected final int getCurrentHill() {
      // trackSegments bytes index the tables directly, so each must lie from 0 to the table length
      // minus 1.
      return this.hillRadii[this.trackSegments[this.currentRow]];
   }

   protected final int getCurrentIndex() {
      return this.trackSegments[this.currentRow];
   }

   private int peekOperand() {
      return this.operandStack[this.operandTop];
   }

   public final int popOperand() {
      this.leftSoftKey = this.pauseKeyLabel;
      this.rightSoftKey = null;
      // operandTop indexes the top element. The callback gets the old top and the new top after the
      // decrement. Popping with operandTop at 0 throws.
      this.transition(this.operandStack[this.operandTop], this.operandStack[--this.operandTop]);
      this.stopActiveSound();
      return this.operandStack[this.operandTop];
   }

   public final void pushOperand(int value) {
      int old = this.operandStack[this.operandTop];
      // operandStack holds 10 entries including the base, so at most 9 pushes fit above it.
      this.operandStack[++this.operandTop] = value;
      this.transition(old, value);
   }

   public final void replaceTopOperand(int value) {
      int old = this.operandStack[this.operandTop];
      this.operandStack[this.operandTop] = value;
      this.transition(old, value);
   }

   /**
    * Synchronized so the command, both timers and the current item change together for other
    * synchronized callers.
    */
   public final synchronized void loadScene(int command) {
      this.screenId = command;
      this.elapsedMs = 0L;
      this.repeatElapsedMs = 0L;
      this.menu = this.layoutItem(command);
      // The texts are replaced, not merged, and come from slots 4 and 5 of the new item.
      this.leftSoftKey = this.menu.data[4];
      this.rightSoftKey = this.menu.data[5];
   }

   public final void resetState() {
      this.nextMenuRows = null;
      this.screenId = 0;
      this.menu.setType(0);
      this.menu.data[6] = null;
      this.menu.setLeftCommand(null, -3);
      this.menu.setRightCommand(null, -3);
      this.menu.setTimeout(-1);
      this.menu.setRepeatInterval(-1);
      this.menu.resetSelection();
   }

   protected final void initLayout() {
      // originX becomes 0 and viewTop 32 (208 - 176).
      roadRows = 176;
      cameraX = 0;
      // In 12-bit fixed point these are 4.0 and -5.0.
      cameraHeight = 16384;
      cameraY = -20480;
      cameraPitch = 0;
      originX = 176 - roadRows >> 1;
      viewTop = 208 - roadRows;
   }

   public final void initBuffers() {
      keyStates = new int[23];
      keySnapshot = new int[23];
      this.keyLock = new Object();
   }

   // The constructor overloads differ only in arity and chain into one another.
   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14) {
      // The chained constructors finish first, so the fields below are set afterwards. cheatCodes
      // has to exist before the addLine calls.
      this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
      this.triggeredCode = -1;
      this.nameLimit = 0;
      this.cheatCodes = new Vector();
      this.lock = new Object();
      this.debugLabels = new char[3][];
      this.initBuffers();
      this.addLine("#2005");
      this.addLine("#2006");
      // loopActive is volatile and written last, so a thread that reads it as true also sees every
      // field set above.
      this.loopActive = true;
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17) {
      this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8) {
      this(false, false, false, false, false, false, false);
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
      this(false, false, false, false, false);
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18) {
      this(false, false, false, false);
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
      this(false, false, false, false, false, false);
   }

   protected GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20) {
      // false leaves key events unsuppressed, so keyReleased keeps being called alongside any
      // getKeyStates polling.
      super(false);
      this.setFullScreenMode(true);
   }

   protected final void resetCounters() {
      this.unlockedTracks = 0;
      this.rallyUpgrades = 0;
   }

   public GameScreen() {
      this(false);
      // operandStack exists only once the whole chain has returned. operandTop 0 makes slot 0 the
      // base entry.
      this.operandStack = new int[10];
      this.operandTop = 0;
   }

   public final void initSplitRecords() {
      this.trackSplitRecords = new int[16][4];
   }

   public final void showNotify() {
      // The platform calls this when the canvas gains the display, so play resumes with
      // visibility.
      this.startThread();
   }

   public final void hideNotify() {
      // Called when the canvas loses the display, so play pauses with it.
      this.pauseGame();
   }

   private static void clearScreen(Graphics graphics) {
      graphics.setColor(0);
      // Covers the fixed 176 by 208 area, not the canvas's reported size.
      graphics.fillRect(0, 0, 176, 208);
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
      this(false, false, false, false, false, false, false, false, false, false, false, false, false);
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
      this(false, false, false, false, false, false, false, false, false);
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
      this(false, false, false, false, false, false, false, false, false, false, false);
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13) {
      this(false, false, false, false, false, false, false, false, false, false);
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
      this(false, false, false, false, false, false, false, false);
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
      this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
      this.lastKey = -1;
   }

   public GameScreen(boolean flag1, boolean flag2) {
      this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
      this.lastLaunchRow = -1;
      this.skidIndex = -1;
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25, boolean flag26, boolean flag27) {
      this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
   }

   public GameScreen(boolean flag1) {
      this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
   }

   public final void setLanguage(int languageIndex) {
      this.languageIndex = languageIndex;
      if (languageIndex != -1) {
         // Each entry in the table is 9 characters long; the two-letter code follows the slash.
         int start = languageIndex * 9 + 1;
         // Example: index 2 gives start 19 and the code "IT". An index above 4 makes substring
         // throw.
         String code = "/EN.jutf8/FR.jutf8/IT.jutf8/DE.jutf8/ES.jutf8".substring(start, start + 2);
         BitmapFont.loadLanguage(GameMidlet.instance, code);
      }
   }

   public final void setSoundOn(boolean enabled) {
      this.soundOn = enabled;
      // Disabling stops the active sound. Enabling does nothing further.
      if (!enabled) {
         this.stopActiveSound();
      }
   }

   public static final int scaledReciprocal(int value) {
      // 16384 is 4.0 in this format, so this returns 4 / value, and zero maps to 0 instead of
      // throwing. Example: value 8192 (2.0) gives 8192.
      return value != 0 ? divFixed(16384, value) : 0;
   }

   private int computeProgress() {
      // This is the fraction of loadProgress left after loadPending: loadProgress 100 and loadPending 25
      // give 3072 (0.75). A zero loadProgress returns -4096 (-1.0) rather than dividing.
      return this.loadProgress != 0 ? (this.loadProgress - this.loadPending << 12) / this.loadProgress : -4096;
   }

   public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // The comparisons are strict, so rectangles that only share an edge do not overlap. A zero
      // width or height never overlaps anything.
      return x2 < x1 + w1 && x2 + w2 > x1 && y2 < y1 + h1 && y2 + h2 > y1;
   }

   public final int drawHeaderImage(Graphics graphics, int offset) {
      if (this.titleImage != null) {
         int height = this.titleImage.getHeight() + 3;
         // Anchor 20 is TOP | LEFT. The returned height adds 3 pixels of spacing, and 0 means no
         // image was drawn.
         graphics.drawImage(this.titleImage, offset, offset, 20);
         return height;
      }
      return 0;
   }

   private int computeOffset(int index, int value, int x) {
      if (this.curveRadii[index] != 0) {
         // The entry's magnitude sets the size of the offset and its sign the direction. A zero
         // entry means no offset.
         int offset = Math.abs(this.curveRadii[index]) - sqrtFixed(x - mulFixed(value, value));
         return this.curveRadii[index] < 0 ? -offset : offset;
      }
      return 0;
   }

   private int computeScaledValue(int index, int first, int second, int third) {
      if (this.curveRadii[index] != 0) {
         // The angle term runs first and its result feeds the depth term, so the order matters.
         // Each division is reached only when its table entry is nonzero.
         first = mulFixed(Math.abs(this.curveRadii[index]), sinFixed(mulFixed(divFixed(first, second), 25735)));
      }

      if (this.hillRadii[index] != 0) {
         first = mulFixed(Math.abs(this.hillRadii[index]), sinFixed(mulFixed(divFixed(first, third), 25735)));
      }

      return first;
   }

   protected final int getCurveDrift(int factor) {
      int gap = this.getCurrentDepth() - this.cameraOffset;
      int index = this.currentRow;
      // Short-circuit evaluation means index only advances when the gap between the current row's
      // depth and cameraOffset is below 20480 (5.0). The next row is then used instead, wrapping
      // to row 0 past the end of trackSegments.
      if (gap < 20480 && ++index == this.trackSegments.length) {
         index = 0;
      }

      byte entry = this.trackSegments[index];
      // A zero angle gives 0 without dividing. Otherwise factor is divided by the angle in fixed
      // point and multiplied by 7.
      return (this.curveRadii[entry] != 0 ? divFixed(factor, this.curveRadii[entry]) : 0) * 7;
   }

   private static void drawTiledImage(Graphics graphics, Image image, int x, int y, int unused) {
      int width = image.getWidth();

      // Steps x back to zero or below so the first tile covers the left edge. The image width must
      // be positive, or this loop never ends.
      while (x > 0) {
         x -= width;
      }

      while (x < 176) {
         // Anchor 36 is BOTTOM | LEFT, so y is the tiles' bottom edge. Tiling stops at the
         // 176-pixel screen width.
         graphics.drawImage(image, x, y, 36);
         x += width;
      }

   }

   /**
    * buf needs at least 8 chars, filled as sign, one digit, ':', two digits, '.', two digits.
    * Example: 83456 with plus false gives " 1:23.45". The leading digit keeps only value / 60000
    * modulo 10.
    */
   public static char[] formatTime(int value, char[] buf, boolean plus) {
      int sign;
      // The sign is '+' when plus is set, a space when it is not, and '-' for negatives, whose
      // magnitude is then formatted.
      if (value >= 0) {
         if (plus) {
            sign = 43;
         } else {
            sign = 32;
         }
      } else {
         value = -value;
         sign = 45;
      }

      buf[0] = (char)sign;
      int hundredths = value / 10;
      buf[7] = (char)('0' + hundredths % 10);
      int tenths = hundredths / 10;
      buf[6] = (char)('0' + tenths % 10);
      int seconds = tenths / 10;
      int secondsOfMinute = seconds % 60;
      buf[5] = '.';
      buf[3] = (char)('0' + secondsOfMinute / 10);
      buf[4] = (char)('0' + secondsOfMinute % 10);
      buf[2] = ':';
      buf[1] = (char)('0' + seconds / 60 % 10);
      return buf;
   }

   protected final String packToString(int[] values) {
      if (values != null && values.length != 0) {
         StringBuffer buffer = new StringBuffer();

         for(int i = 0; i < values.length && i < 10; ++i) {
            int v = values[i];
            // Each int becomes two chars, high 16 bits then low 16. Only the first 10 values are
            // packed, giving at most 20 chars. 0x00010002 becomes chars 1 then 2.
            buffer.append((char)(v >> 16));
            buffer.append((char)v);
         }

         return buffer.toString();
      } else {
         return "";
      }
   }

   public final void stopSound(int index) {
      // Serialises stopping with other code holding soundLock, which must be set before the first
      // call.
      synchronized(this.soundLock) {
         this.stopPlayerAt(index);
      }
   }

   private static boolean isCatalogAvailable() {
      try {
         // A missing platform property makes startsWith throw NullPointerException, which is
         // caught so the check falls through to the app property. Devices reporting that prefix
         // always get false.
         if (System.getProperty("microedition.platform").startsWith("Nokia6600/3")) {
            return false;
         }
      } catch (NullPointerException | IllegalArgumentException ignore) {
      }

      return GameMidlet.instance.getAppProperty("UNITYGAMECATALOGURL") != null;
   }

   public final void openUrl(String url) {
      // Any failure is swallowed, so callers get no sign that nothing opened.
      try {
         GameMidlet.instance.platformRequest(url);
      } catch (Exception e) {
      }
   }

   private static Player createPlayer(InputStream stream, String type) {
      try {
         // Any failure yields null, so every caller must check before use.
         return Manager.createPlayer(stream, type);
      } catch (Exception e) {
         return null;
      }
   }

   private final void stopPlayerAt(int index) {
      // -1 means no player. A stop that throws is ignored, and the sound state is still cleared.
      if (index != -1) {
         try {
            this.players[index].stop();
         } catch (Exception ignore) {
         }

         this.activeSound = -1;
         this.activeSoundPriority = 0;
      }
   }

   protected final void setPendingSubmission(int level, String title, String footer) {
      this.pendingScore = level;
      this.pendingSplits = title;
      this.pendingBoard = footer;
   }

   public static int[] newVec3(int x, int y, int z) {
      // Taken from the shared pool rather than allocated, so it should go back through pushVec.
      int[] v = popVec();
      v[0] = x;
      v[1] = y;
      v[2] = z;
      return v;
   }

   private static int[] newVec2(int x, int y) {
      return new int[]{x, y};
   }

   public static int[] copyVec2(int[] src) {
      // Unlike copyVec3, this allocates a fresh array that never belongs to the pool.
      int[] dst = new int[2];
      System.arraycopy(src, 0, dst, 0, 2);
      return dst;
   }

   public static int[] copyVec3(int[] src) {
      int[] dst = popVec();
      dst[0] = src[0];
      dst[1] = src[1];
      dst[2] = src[2];
      return dst;
   }

   public static int[] subtractVec3(int[] a, int[] b, int[] out) {
      out[0] = a[0] - b[0];
      out[1] = a[1] - b[1];
      out[2] = a[2] - b[2];
      return out;
   }

   public static int[] addVec3(int[] a, int[] b, int[] out) {
      out[0] = a[0] + b[0];
      out[1] = a[1] + b[1];
      out[2] = a[2] + b[2];
      return out;
   }

   public static int[] addVec2(int[] a, int[] b, int[] out) {
      out[0] = a[0] + b[0];
      out[1] = a[1] + b[1];
      return out;
   }

   public static int[] subtractVec2(int[] a, int[] b, int[] out) {
      out[0] = a[0] - b[0];
      out[1] = a[1] - b[1];
      return out;
   }

   public static int[] scaleVec2(int[] src, int factor, int[] out) {
      out[0] = mulFixed(src[0], factor);
      out[1] = mulFixed(src[1], factor);
      return out;
   }

   public static int[] scaleVec3(int[] src, int factor, int[] out) {
      out[0] = mulFixed(src[0], factor);
      out[1] = mulFixed(src[1], factor);
      out[2] = mulFixed(src[2], factor);
      return out;
   }

   public static int[] rotateVecYZ(int[] src, int angle, int[] out) {
      int sin = sinFixed(angle);
      int cos = cosFixed(angle);
      // Rotates in the plane of components 1 and 2, and component 0 of out is never written. The
      // new component 1 waits in a local until both inputs are read, so out may be the same array
      // as src.
      int first = mulFixed(src[1], cos) - mulFixed(src[2], sin);
      out[2] = mulFixed(src[1], sin) + mulFixed(src[2], cos);
      out[1] = first;
      return out;
   }

   public static int[] rotateVecXZ(int[] src, int angle, int[] out) {
      int sin = sinFixed(angle);
      int cos = cosFixed(angle);
      // Same pattern for components 2 and 0, with component 1 of out left as it was. Pass src as
      // out, or copy component 1, when that matters.
      int third = mulFixed(src[2], cos) - mulFixed(src[0], sin);
      out[0] = mulFixed(src[2], sin) + mulFixed(src[0], cos);
      out[2] = third;
      return out;
   }

   private void showMessage(char[] text, int itemCount, char[][] rows, int borderColor) {
      // Wraps to 168 pixels, 8 less than the 176-pixel screen. The rows argument is not used.
      this.messageLines = wrapText(this.boldFont, text, 168, null);
      this.stateTimer = itemCount;
      this.messageBorderColor = borderColor;
   }

   public final void addLine(String line) {
      this.cheatCodes.addElement(line);
      // Tracks the longest line in characters, not pixels.
      this.nameLimit = Math.max(line.length(), this.nameLimit);
   }

   public final void keyReleased(int key) {
      this.setKeyState(key, 2);
   }

   private static int wrapFixed(int value, int unused) {
      // The right-then-left shift floors the fixed quotient to a whole number, so the result lies
      // from 0 up to 25734 even for negative input. Example: 30000 gives 4266, and -1000 gives
      // 24734.
      return value - mulFixed(divFixed(value, 25734) >> 12 << 12, 25734);
   }

   private static int toAngleFixed(int value, int scale) {
      // Maps 0..roadRows onto -1.0..+1.0 before scaling. roadRows is 0 until initLayout
      // runs, and this divides by it. With roadRows 176, value 88 gives 0 and value 176 gives
      // scale.
      return mulFixed((value << 1 << 12) / roadRows - 4096, scale);
   }

   protected static final int computeDepthScale(int value, int unused) {
      // Maps value from 0..roadRows onto +1.0 down to -1.0, then divides -cameraHeight by that.
      // With cameraHeight 16384, value 0 gives position 4096 and a result of -16384. Value at half
      // of roadRows makes position 0, and divFixed throws.
      int position = (roadRows - value << 12 << 1) / roadRows - 4096;
      return divFixed(-cameraHeight, position);
   }

   // Fixed-point division with 12 fractional bits.
   public static int divFixed(int a, int b) {
      // Shifting up 24 and back down 12 nets a 12-bit scale-up, and the long keeps that from
      // overflowing. A b of 0 throws ArithmeticException. Example: divFixed(8192, 4096) = 8192,
      // that is 2.0 / 1.0.
      return (int)(((long)a << 24) / b >> 12);
   }

   // Fixed-point multiplication with 12 fractional bits.
   public static int mulFixed(int a, int b) {
      // The long product avoids overflow before the shift. Example: mulFixed(6144, 2048) = 3072,
      // that is 1.5 × 0.5 = 0.75.
      return (int)((long)a * b >> 12);
   }

   public static final int computeSpanWidth(int x, int unused) {
      // Measured relative to the track centre. With roadRows 176, x of 88 returns 20480.
      int half = roadRows >> 1;
      int base = toAngleFixed(half, 20480);
      return toAngleFixed(half + x, 20480) - base;
   }

   public final int getFrameStep() {
      // frameTable holds 8 shorts per record, the position at offset 0 and the step at offset 1.
      // frameTop 2 reads slot 17.
      return this.frameTable[(this.frameTop << 3) + 1];
   }

   public final int getFramePosition() {
      return this.frameTable[this.frameTop << 3];
   }

   public final int getBorderHeight() {
      return (this.titleImage.getHeight() << 2) / 10;
   }

   public final int getOffsetY() {
      return this.viewTop + (this.impactShake >> 12);
   }

   protected final int getCurrentDepth() {
      int index = this.getCurrentIndex();
      return this.segmentLengths[index];
   }

   /**
    * vecPool is a stack of reusable 3-int arrays, and vecPoolTop is the index of its
    * top. pushVec returns an array to it and popVec hands one out. Popping past index 0 throws
    * ArrayIndexOutOfBoundsException.
    */
   public static void pushVec(int[] v) {
      ++vecPoolTop;
      vecPool[vecPoolTop] = v;
   }

   public static int[] popVec() {
      int[] v = vecPool[vecPoolTop];
      // Zeroed so a caller never sees the previous user's values.
      v[0] = 0;
      v[1] = 0;
      v[2] = 0;
      --vecPoolTop;
      return v;
   }

   protected final char[] concatChars(char[] first, char[] second) {
      // Always a new array; neither input is changed.
      char[] combined = new char[first.length + second.length];
      System.arraycopy(first, 0, combined, 0, first.length);
      System.arraycopy(second, 0, combined, first.length, second.length);
      return combined;
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25) {
      this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
      this(false, false, false, false, false, false, false, false, false, false, false, false);
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22) {
      this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15) {
      this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
   }

   protected GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25, boolean flag26) {
      this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
      this.soundOn = true;
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25, boolean flag26, boolean flag27, boolean flag28) {
      this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7) {
      this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
   }

   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24) {
      this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
   }

   /**
    * Size changes are ignored, because drawing uses fixed 176 by 208 coordinates.
    */
   public final void sizeChanged(int width, int height) {
   }

    protected final void setState(int phase) {
        int previousPhase = this.racePhase;
        this.racePhase = phase;
        switch (phase) {
            case 1: {
                initLayout();
                this.animTick = 0;
                // Masking the sign bit keeps the modulo non-negative, so the roll is 0 to 99 and
                // weatherDensity acts as a percentage.
                if ((this.rng.nextInt() & 0x7fffffff) % 100 < this.weatherDensity) {
                    this.shownWeather = this.targetWeather = this.weatherType;
                } else {
                    this.targetWeather = 0;
                    this.shownWeather = 0;
                }
                // The first weather change lies from weatherGapMin up to weatherGapMax - 1. When weatherGapMax <=
                // weatherGapMin the random part is 0, which also avoids % by zero.
                int bonusLimit = this.weatherGapMax - this.weatherGapMin;
                int bonusTime = this.weatherGapMin;
                int nextRandom = bonusLimit > 0 ? (this.rng.nextInt() & 0x7fffffff) % bonusLimit : 0;
                this.nextWeatherChange = bonusTime + nextRandom;
                this.currentRow = 0;
                this.cameraOffset = -20480;
                this.hillsScrollX = 0;
                this.horizonScrollX = 0;
                this.rightBarrier = false;
                this.leftBarrier = false;
                this.checkpointOrdinal = (this.rng.nextInt() & 0x7fffffff) % 3;
                this.latchedPitch = 0;
                setCarState(1);
                if (!this.challengeMode || this.ghostMode) {
                    setRivalState(0);
                }
                cameraHeight = 40960;
                // Runs one step right away so rows, sprites and horizon are filled before the
                // first frame. It reads cameraOffset, currentRow and rng, so those must be reset
                // before this call.
                advance(100);
                this.stateTimer = 0;
                this.messageLines = null;
                this.jumpState = -1;
                this.warningDistance = 0;
                this.warningVisible = false;
                this.warningBlinkTimer = 0;
                this.lastSplitRow = -2;
                this.splitDisplayTimer = 0;
                this.raceTime = 0;
                this.timeLeft = 42000;
                this.nextSplit = 0;
                this.score = 0;
                this.splitStartY = 0;
                this.splitRatings = 0;
                this.leftSoftKey = this.pauseKeyLabel;
                this.rightSoftKey = null;
                this.bannerIndex = -1;
                this.countdownTicks = 800;
                return;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // States 2 to 7 set bannerIndex 0 to 5, and only state 2 plays no sound. Each one
                // adds 800 to the countdown started in state 1.
                if ((this.bannerIndex = phase - 2) != 0) {
                    playSound(8, phase);
                }
                this.countdownTicks += 800;
                return;
            case 8:
                // Entering 8 straight from 7 ends the countdown. From 9 or 10 nothing more
                // happens, and from any other state only the state value changes.
                if (previousPhase == 7) {
                    this.bannerIndex = 0;
                    this.countdownTicks += 800;
                    playSound(7, phase);
                    setCarState(2);
                    return;
                }
                if (previousPhase != 9 && previousPhase != 10) {
                    return;
                }
                break;
            case 9:
                // The recursive call sees previousPhase 9, so state 9 never stays; it becomes 8
                // with no further work.
                setState(8);
                return;
            case 10: {
                playSound(5, 0);
                this.transitionTimer = 1000;
                short[] frameData = this.hudSheet.getFrameRects();
                this.photoX = frameData[164];
                this.photoWidth = frameData[166];
                this.photoHeight = frameData[167];
                // Centres the image vertically. Half of entry 3 of record carFrame (7 shorts
                // per record, after 3 leading shorts) and half the image height are taken off the
                // projected position.
                this.photoY = getOffsetY() + projectY(this.altitude, 20480) - this.carSprite.getFrameRects()[3 + this.carFrame * 7 + 3] / 2 - this.photoHeight / 2;
                // Image.createImage throws IllegalArgumentException for a zero or negative size,
                // so frame entries 166 and 167 must be positive.
                BitmapFont.buffer = Image.createImage(this.photoWidth, this.photoHeight);
                return;
            }
            case 11:
                if (this.challengeMode) {
                    // findInsertSlot is 0-based and racePosition is 1-based. Only 1 gets the longer
                    // message and autoMode 1.
                    this.racePosition = findInsertSlot() + 1;
                }
                if (this.racePosition == 1) {
                    playSound(4, 0);
                    showMessage(lookupText(238, this.raceTexts, 2), 7000, null, 0);
                    this.targetWeather = 4;
                    this.autoMode = 1;
                    return;
                }
                showMessage(lookupText(236, this.raceTexts, 2), 3000, null, 0);
                this.autoMode = -1;
                return;
            case 12:
                playSound(1, 0);
                showMessage(lookupText(240, this.raceTexts, 2), 1000, null, 0);
                return;
            case 13:
                playSound(1, 0);
                showMessage(lookupText(239, this.raceTexts, 2), 1000, null, 0);
                return;
            case 14: {
                // challengeMode takes priority over the track; track 15 or later selects item
                // 47.
                if (this.challengeMode) {
                    loadScene(45);
                    return;
                }
                if (this.selectedTrack >= 15) {
                    loadScene(47);
                    return;
                }
                loadScene(46);
                return;
            }
            default:
                break;
        }
    }

    protected final void advance(int i) {
        int step = this.forwardStep;
        int markerCount = this.eventKinds.length;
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
                if (this.eventSegments[m] == segment) {
                    int markerOffset = this.eventOffsets[m];
                    // Both ends are inclusive. The window runs from offset to offset + step and
                    // spills into following segments with offset 0. Markers never wrap past the
                    // last segment.
                    if (markerOffset >= offset && markerOffset <= limit) {
                        recordEvent(this.eventKinds[m], row);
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
        this.cameraOffset += this.forwardStep;
        int depth = getCurrentDepth();
        if (this.hillRadii[getCurrentIndex()] != 0) {
            int hill = this.hillRadii[getCurrentIndex()];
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
            // The turn is added onto latchedPitch, which latches the pitch each time a hill segment
            // is left, so pitch accumulates over consecutive hills. A positive hill tilts the
            // pitch negative.
            this.cameraPitch = this.latchedPitch + turn;
        }
        for (; this.cameraOffset >= depth; depth = getCurrentDepth()) {
            this.cameraOffset -= depth;
            if (this.hillRadii[getCurrentIndex()] != 0) {
                this.latchedPitch = this.cameraPitch;
            }
            this.currentRow++;
            if (this.currentRow == this.trackSegments.length) {
                this.currentRow = 0;
            }
        }
        this.animTick += 100;
        int travelledBefore = cameraY;
        // This uses the distance before this step's forwardStep is added. The next weather change lands
        // weatherGapMin plus a random 0 to weatherGapMax - weatherGapMin - 1 ahead, or exactly weatherGapMin ahead
        // when that range is not positive.
        if (travelledBefore > this.nextWeatherChange && this.autoMode == 0) {
            int bonus;
            if ((this.rng.nextInt() & 0x7fffffff) % 100 < this.weatherDensity) {
                bonus = this.weatherType;
            } else {
                bonus = 0;
            }
            this.targetWeather = bonus;
            int bonusRange = this.weatherGapMax - this.weatherGapMin;
            int nextBase = travelledBefore + this.weatherGapMin;
            int extra;
            if (bonusRange > 0) {
                extra = (this.rng.nextInt() & 0x7fffffff) % bonusRange;
            } else {
                extra = 0;
            }
            this.nextWeatherChange = nextBase + extra;
        }
        cameraY += this.forwardStep;
        cameraX = this.carPosition[0];
        if (this.impactShake >> 12 != 0) {
            // Each step multiplies by -3276/4096, about -0.8, so shake flips sign and decays. It
            // is cleared once shifting right by 12 gives 0, which means it lies in 0 to 4095.
            this.impactShake = mulFixed(this.impactShake, -3276);
        } else {
            this.impactShake = 0;
        }
        int nextRow = this.currentRow + 1;
        // At the last row splitCount keeps its old value, because this lookup does not wrap.
        if (nextRow < this.trackSegments.length) {
            this.splitCount = levelOf(this.trackSegments[nextRow]);
        }
        // The per-frame lists and zone rows are rebuilt by the projection below. A value of -1
        // means no start or end row this frame.
        this.particleCount = 0;
        this.rectCount = 0;
        this.leftBarrierEndRow = -1;
        this.leftBarrierStartRow = -1;
        this.rightBarrierEndRow = -1;
        this.rightBarrierStartRow = -1;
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
        int rowsLeft = roadRows;
        int segmentOffset = this.cameraOffset;
        byte drawSegment = this.trackSegments[drawRow];
        byte eventSegment = drawSegment;
        byte firstSegment = this.trackSegments[drawRow];
        int segmentRemaining = this.segmentLengths[firstSegment] - this.cameraOffset;
        int eventBase = -this.cameraOffset;
        int eventRow = this.currentRow;
        int eventIndex = this.firstObstacle[drawSegment];
        this.startMarkersAdded = false;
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
            int curve = Math.abs(this.curveRadii[drawSegment]);
            int curveCircumference = mulFixed(25735, curve);
            int curveRadiusSquared = mulFixed(curve, curve);
            int hill = Math.abs(this.hillRadii[drawSegment]);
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
            if (this.hillRadii[drawSegment] != 0) {
                // Height on the hill arc is r - sqrt(r*r - f*f) for forward distance f, negated
                // for hills with a negative value.
                rise = Math.abs(this.hillRadii[drawSegment]) - sqrtFixed(hillRadiusSquared - mulFixed(forward, forward));
                if (this.hillRadii[drawSegment] < 0) {
                    rise = -rise;
                }
            }
            int[] riseVec = newVec3(0, 0, 0);
            scaleVec3(axisY, rise, riseVec);
            addVec3(forwardVec, sideVec, end);
            addVec3(end, riseVec, end);
            addVec3(start, end, end);
            // Pops and pushes stay balanced: every vector taken in this loop goes back through
            // pushVec once it is no longer read.
            pushVec(forwardVec);
            pushVec(sideVec);
            pushVec(riseVec);
            depthZ = computeRowDepth(rowsLeft, drawSegment, start, end, axisY);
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
                rowOffset = segmentOffset + along;
                int rowIndex = roadRows - rowsLeft;
                distance = prevDistance + (rowOffset - previousOffset);
                int screenX;
                if (this.curveRadii[drawSegment] != 0) {
                    int curvedForward = computeScaledValue(drawSegment, along, curveCircumference, hillCircumference);
                    int curvedSide = computeOffset(drawSegment, curvedForward, curveRadiusSquared);
                    int[] forwardPart = popVec();
                    scaleVec3(axisZ, curvedForward, forwardPart);
                    int[] sidePart = popVec();
                    scaleVec3(axisX, curvedSide, sidePart);
                    addVec3(forwardPart, sidePart, forwardPart);
                    addVec3(forwardPart, start, forwardPart);
                    screenX = projectX(forwardPart[0], depthZ);
                    pushVec(forwardPart);
                    pushVec(sidePart);
                } else {
                    int[] forwardPart = popVec();
                    scaleVec3(axisZ, along, forwardPart);
                    addVec3(forwardPart, start, forwardPart);
                    screenX = projectX(forwardPart[0], depthZ);
                    pushVec(forwardPart);
                }
                this.rowCenters[rowIndex] = (short) screenX;
                // This gives a stripe band from 0 to 3, with one cycle per 40960 (10.0) of road.
                // The double modulo keeps negative offsets in range: -4096 gives 36864, which is
                // band 3.
                this.rowShades[roadRows - rowsLeft] = (byte) (((rowOffset % 40960 + 40960) % 40960 << 2) / 40960);
                int eventDistance = -1;
                this.rowFlags[roadRows - rowsLeft] = (byte) (roadRows - projectY(cameraHeight - 16384, depthZ));
                if (eventIndex != -1) {
                    eventDistance = eventBase + this.obstacleOffsets[eventIndex];
                }
                // Fires each event whose distance falls in (prevDistance, distance], walking into
                // following segments and wrapping at the track end. firstObstacle and lastObstacle
                // give each segment's contiguous index range, with -1 meaning none.
                while (eventDistance <= distance) {
                    checkEvent: {
                        if (eventDistance > prevDistance) {
                            int type = this.obstacleTypes[eventIndex];
                            if (eventIndex != this.checkpointObstacle) {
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
                            int eventX = this.rowCenters[roadRows - rowsLeft] - (roadRows >> 1) + projectX(cameraX + this.obstacleX[eventIndex], depthZ);
                            if (type != 44 && type != 45 && type != 42 && type != 43) {
                                if (type == 23) {
                                    // At most 15 events and 6 rectangles are kept per frame, and
                                    // further type 23 events are dropped.
                                    if (this.particleCount < 15 && this.rectCount < 6) {
                                        if (type == 23) {
                                            this.particleX[this.particleCount] = (short) this.rectCount;
                                            this.particleKinds[this.particleCount] = (byte) type;
                                            int[] markerStart = scaleVec3(axisZ, along - 81920, popVec());
                                            int[] markerPoint = addVec3(start, markerStart, markerStart);
                                            int groundY;
                                            // When the point is behind the camera or projects off
                                            // screen, the bottom edge falls back to roadRows.
                                            if (markerPoint[2] < 0 || (groundY = projectY(markerPoint[1], markerPoint[2])) < 0 || groundY > roadRows) {
                                                groundY = roadRows;
                                            }
                                            // Six ints per rectangle
                                            int base = this.rectCount * 6;
                                            this.effectSlots[base] = 0;
                                            this.effectSlots[base + 1] = 255;
                                            this.effectSlots[base + 2] = 0;
                                            this.effectSlots[base + 3] = getOffsetY() + rowsLeft;
                                            this.effectSlots[base + 4] = 176;
                                            this.effectSlots[base + 5] = groundY - rowsLeft;
                                            this.rectCount++;
                                            pushVec(markerPoint);
                                        }
                                        this.particleY[this.particleCount] = (short) this.rectCount;
                                        this.particleCount++;
                                    }
                                } else {
                                    // A negative type stays hidden until it is first seen beyond
                                    // depth 102400 (25.0). The flip is stored back, so from then
                                    // on it is drawn at any depth.
                                    if (type < 0 && depthZ > 102400) {
                                        type = -type;
                                        this.obstacleTypes[eventIndex] = (byte) type;
                                    }
                                    if (type >= 0) {
                                        int spriteY;
                                        if (cameraHeight <= 16384) {
                                            spriteY = rowsLeft;
                                        } else {
                                            spriteY = projectY(16384 - cameraHeight, depthZ);
                                        }
                                        addEvent(eventX, spriteY, type, depthZ);
                                    }
                                }
                            } else {
                                // Types 44 and 45 open and close the left barrier span, and 42 and 43
                                // the right one. Each records the screen row and sets leftBarrier or
                                // rightBarrier.
                                if (type == 44) {
                                    this.leftBarrierStartRow = rowsLeft;
                                    this.leftBarrierEndRow = -1;
                                    this.leftBarrier = true;
                                }
                                if (type == 42) {
                                    this.rightBarrierStartRow = rowsLeft;
                                    this.rightBarrierEndRow = -1;
                                    this.rightBarrier = true;
                                }
                                if (type == 45) {
                                    this.leftBarrierStartRow = -1;
                                    this.leftBarrierEndRow = rowsLeft;
                                    this.leftBarrier = false;
                                }
                                if (type == 43) {
                                    this.rightBarrierStartRow = -1;
                                    this.rightBarrierEndRow = rowsLeft;
                                    this.rightBarrier = false;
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
                        eventDistance = eventBase + this.obstacleOffsets[eventIndex];
                        continue;
                    }
                    eventDistance = -1;
                }
                // The two start markers are added once per frame, on the row whose distance
                // crosses 4096 (1.0).
                if (!this.startMarkersAdded && 4096 >= prevDistance && 4096 < distance) {
                    this.startMarkersAdded = true;
                    addEvent(roadRows >> 1, projectY(this.altitude, 20480), 47, depthZ);
                    addEvent(roadRows >> 1, projectY(-this.altitude, 20480), 48, depthZ);
                }
                if (ghostPlaced == 0) {
                    short center = this.rowCenters[roadRows - rowsLeft];
                    ghostPlaced = 0;
                    if (this.rivalActive) {
                        // The ghost distance is taken relative to the camera, 16384 ahead of the
                        // travelled point, and at most one ghost sprite is added per frame.
                        int ghostDistance = this.rivalPosition[1] - cameraY - 16384;
                        if (ghostDistance >= prevDistance && ghostDistance < distance) {
                            int ghostX = center - (roadRows >> 1) + projectX(this.rivalPosition[0] + cameraX, depthZ);
                            int ghostY;
                            if (cameraHeight > 16384) {
                                depthZ = this.rivalPosition[1] - cameraY;
                                ghostY = projectY(0, depthZ);
                            } else {
                                ghostY = rowsLeft;
                            }
                            ghostPlaced = 1;
                            addEvent(ghostX, ghostY, 49, depthZ);
                        }
                    }
                }
                // Only every second screen row is sampled.
                rowsLeft -= 2;
                depthZ = computeRowDepth(rowsLeft, drawSegment, start, end, axisY);
                // The first time a row lands beyond the far plane it is redone at 221183, so the
                // last row sits just inside the far plane; on later passes the loop breaks.
                if (depthZ >= 221184 && clamped == 0) {
                    clamped = 1;
                    rowsLeft += 2;
                    depthZ = 221183;
                }
            }
            if (this.curveRadii[drawSegment] != 0) {
                int curveValue = this.curveRadii[drawSegment];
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
            if (this.hillRadii[drawSegment] != 0) {
                int hillValue = this.hillRadii[drawSegment];
                int turnCircumference = mulFixed(Math.abs(hillValue), 25735);
                int turn = divFixed(mulFixed(segmentRemaining, 25735), turnCircumference);
                if (hillValue > 0) {
                    turn = -turn;
                }
                int[] rotated = copyVec3(axisZ);
                rotateVecYZ(rotated, turn, axisZ);
                System.arraycopy(axisY, 0, rotated, 0, 3);
                rotateVecYZ(rotated, turn, axisY);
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
        this.roadRowsDrawn = roadRows - rowsLeft;
        pushVec(start);
        pushVec(axisX);
        pushVec(axisY);
        pushVec(axisZ);
        int pitch = this.cameraPitch;
        int pitchSquared = mulFixed(pitch, pitch);
        // Horizon shift from a polynomial of the pitch angle
        int tilt = 54 * mulFixed(mulFixed(mulFixed(832, pitchSquared) + 1300, pitchSquared) + 4096, pitch);
        this.horizonY = getOffsetY() + projectY(tilt, 221184);
        if (this.curveRadii[getCurrentIndex()] != 0) {
            int drift = getCurveDrift(this.forwardStep) * -7;
            if (drift != 0) {
                // Integer division truncates toward zero, so hillsScrollX gets a fifth of the
                // drift while horizonScrollX gets all of it. A drift of -7 adds -1 to hillsScrollX.
                this.hillsScrollX += drift / 5;
                this.horizonScrollX += drift;
            }
        }
    }

    public final boolean saveProgress(int i) {
        boolean saved = false;
        // Writes only for i up to 4 and only when canPersist is set; otherwise it returns false.
        if (i <= 4 && this.canPersist) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The write order here is the layout of record "a", so a reader must consume the same
            // types in the same order.
            try {
                dataOutputStream.writeUTF(new String(this.savedName));
                dataOutputStream.writeInt(this.highScores != null ? this.highScores.length : 0);
                // highScoreNames needs at least as many rows as highScores.
                for (int n = 0; n < (this.highScores != null ? this.highScores.length : 0); n++) {
                    dataOutputStream.writeUTF(new String(this.highScoreNames[n]));
                    dataOutputStream.writeInt(this.highScores[n]);
                }
                // The count written is level 0's length, yet entries of all 16 levels follow, each
                // bounded by that level's own array. trackTimeNames must match trackTimes in shape.
                dataOutputStream.writeInt(this.trackTimes[0] != null ? this.trackTimes[0].length : 0);
                int level = 0;
                while (level < 16) {
                    for (int n = 0; n < (this.trackTimes[level] != null ? this.trackTimes[level].length : 0); n++) {
                        dataOutputStream.writeUTF(new String(this.trackTimeNames[level][n]));
                        dataOutputStream.writeInt(this.trackTimes[level][n]);
                    }
                    level++;
                }
                // trackSplitRecords, achievements, trackBestScores and trackBestTimes need 16 entries each, each
                // trackSplitRecords row needs 4, and carRecords needs 6.
                for (int n = 0; n < 16; n++) {
                    int[] splitRecord = this.trackSplitRecords[n];
                    for (int m = 0; m < 4; m++) {
                        dataOutputStream.writeInt(splitRecord[m]);
                    }
                }
                dataOutputStream.writeUTF(new String(getDisplayText(false)));
                dataOutputStream.writeInt(this.pendingScore);
                // writeUTF throws for null or for more than 65535 encoded bytes, which ends in the
                // catch below. A pending championship score has no splits (null): stored as empty.
                dataOutputStream.writeUTF(this.pendingSplits != null ? this.pendingSplits : "");
                dataOutputStream.writeUTF(this.pendingBoard);
                int[] achievements = this.trackMedals;
                for (int n = 0; n < 16; n++) {
                    dataOutputStream.writeInt(achievements[n]);
                }
                dataOutputStream.writeInt(this.challengeCar);
                dataOutputStream.writeInt(this.unlockedStages);
                short[] records = this.carRecords;
                for (int n = 0; n < 6; n++) {
                    dataOutputStream.writeShort(records[n]);
                }
                int[] bestScores = this.trackBestScores;
                int[] bestTimes = this.trackBestTimes;
                for (int n = 0; n < 16; n++) {
                    dataOutputStream.writeInt(bestScores[n]);
                    dataOutputStream.writeInt(bestTimes[n]);
                }
                dataOutputStream.writeInt(currentValue());
                dataOutputStream.writeInt(this.challengeUpgrades);
                dataOutputStream.writeInt(this.unlockedTracks);
                dataOutputStream.writeInt(this.rallyUpgrades);
                dataOutputStream.writeInt(tipIndex);
                dataOutputStream.flush();
                saved = saveRecord(byteArrayOutputStream.toByteArray(), "a");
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
        return saved;
    }

    final boolean saveFlags(int i) {
        boolean saved;
        if (i <= 4) {
            if (this.canPersist) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                try {
                    dataOutputStream.writeBoolean(this.soundOn);
                    dataOutputStream.writeInt(this.languageIndex);
                    dataOutputStream.flush();
                    saved = saveRecord(byteArrayOutputStream.toByteArray(), "b");
                    try {
                        dataOutputStream.close();
                    } catch (Exception e) {
                    }
                } catch (Throwable th) {
                    saved = false;
                    try {
                        dataOutputStream.close();
                        throw th;
                    } catch (Exception e2) {
                    }
                }
            } else {
                saved = false;
            }
        } else {
            saved = false;
        }
        // hasSession is the inverse of the result: it is true whenever nothing was saved,
        // including skipped calls.
        this.hasSession = !saved;
        return saved;
    }

    /**
     * Builds or picks the item for id according to peekOperand, then sets contentHeight and the row layout
     * from the item's type. paintItem relies on contentHeight being set here for the same item.
     */
    public final BitmapFont layoutItem(int id) {
        int operand = peekOperand();
        // Read before any new item is built, so previousType is the type of the screen being left. The
        // popFrame checks below depend on that order.
        int previousType = menu.getType();
        BitmapFont item = null;

        if (operand == 1 || operand == 2 || operand == 3 || operand == 11) {
            item = buildScreen(id);
        } else if (operand != 4 && operand != 6) {
            if (operand != 9) {
                if (operand == 5 || operand == 10) {
                    item = buildMenuItem(id);
                }
            } else {
                beginScreen(3, 2, lookupText(21, menuTexts, 0), -3, -3, null, null, this.boldFont);
                addEntry(3, 0, lookupText(102, helpTexts, 1), null, -1, this.plainFont);
                item = finishScreen();
            }
        } else {
            // For states 4 and 6, ids not listed below keep menu.
            item = menu;

            switch (id) {
                case 69: {
                    beginScreen(69, 1, lookupText(21, menuTexts, 0), -2, -1, cmdSelect, cmdCancel, this.boldFont);
                    addEntry(69, 4, lookupText(16, menuTexts, 0), null, -1, this.boldFont);
                    addEntry(69, 5, lookupText(20, menuTexts, 0), null, 71, this.boldFont);
                    char[] head = lookupText(28, menuTexts, 0);
                    char[][] body = new char[1][];
                    {
                        char[] text;
                        // The body line under text 28 shows text 26 when sound is on and
                        // text 27 otherwise.
                        if(!soundOn) {
                            text = lookupText(27, menuTexts, 0);
                        }else {
                            text = lookupText(26, menuTexts, 0);
                        }
                        body[0] = text;
                    }
                    addEntry(69, 6, head, body, -1, this.boldFont);
                    addEntry(69, 7, lookupText(9, menuTexts, 0), null, 73, this.boldFont);
                    addEntry(69, 8, lookupText(18, menuTexts, 0), null, 70, this.boldFont);
                    item = finishScreen();
                    break;
                }
                case 70:
                    beginScreen(70, 14, null, -1, 69, cmdYes, cmdNo, this.boldFont);
                    addEntry(70, 0, lookupText(17, menuTexts, 0), null, -1, this.plainFont);
                    item = finishScreen();
                    break;
                // 71 and 72 share one screen. It is registered under id 70 like case 70, but shows
                // text 19 instead of 17.
                case 71:
                case 72:
                    beginScreen(70, 14, null, -1, 69, cmdYes, cmdNo, this.boldFont);
                    addEntry(70, 0, lookupText(19, menuTexts, 0), null, -1, this.plainFont);
                    item = finishScreen();
                    break;
                case 16:
                case 17:
                    item = createMenu(id, 73);
                    break;
                case 73:
                    item = createMenu(id, 69);
                    break;
            }
        }

        // item is still null here for any state other than 1 to 6 and 9 to 11.
        switch (item.getType()) {
            case 2:
            case 6:
            case 9:
            case 13:
            case 14: {
                int viewH = 0;

                if (item.getType() != 9) {
                    viewH = getViewHeight();
                }

                int textH;

                if (item.getTitleLines() != null) {
                    textH = this.boldFont.getHeight() * (item.getTitleLines()).length;
                } else {
                    textH = this.boldFont.getHeight();
                }

                // contentHeight is what remains of 208 after the title line, the soft-key lines and the
                // view area. Example: font 12, two labels, view 20: 208-12-24-20 = 152.
                this.contentHeight = 208 - this.boldFont.getHeight() - textH - viewH;

                // popFrame runs only when the previous screen's type is not 0, 1, 3, 4, 10 or
                // 15.
                if (previousType != 0 && previousType != 1 && previousType != 15 && previousType != 10
                    && previousType != 3 && previousType != 4) {
                    popFrame();
                }

                // h totals every line of the first row at body height plus 3. If it exceeds contentHeight,
                // two font lines are reserved for the arrows.
                int h = (item.getRows())[0].length * (this.plainFont.getHeight() + 3);
                int rowsH = this.contentHeight;

                // leave room for the scroll arrows when the text does not fit
                if (h > rowsH) {
                    rowsH -= this.boldFont.getHeight() << 1;
                }

                pushFrame(rowsH, item.getRowCount(), this.plainFont.getHeight() + 3, 0, false);
                break;
            }
            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 15:
                int viewH = getViewHeight();

                if (viewH != 0) {
                    // This adds a one-pixel gap below a non-empty view.
                    viewH++;
                }

                int textH;

                if (item.getTitleLines() != null) {
                    textH = this.boldFont.getHeight() * (item.getTitleLines()).length + 1;
                } else {
                    textH = 0;
                }

                int h = 0;
                int a = this.boldFont.getHeight() + 1;

                if (item.getType() == 8) {
                    if (this.extraLines != null) {
                        // The last line has no 3-pixel gap after it, hence the -3. Example: 2
                        // lines, body height 10: 2*13-3 = 23.
                        h = (this.extraLines).length * (this.plainFont.getHeight() + 3) - 3;
                    }
                }

                this.contentHeight = 208 - textH - a - viewH - h;

                if (previousType != 0 && previousType != 1 && previousType != 15 && previousType != 10
                    && previousType != 3 && previousType != 4) {
                    popFrame();
                }

                int ty = item.getType();

                if (ty != 0 && ty != 1 && ty != 10 && ty != 15 && ty != 3 && ty != 4) {
                    int rowPx = this.boldFont.getHeight();
                    int op = rowPx + 3;
                    h = this.contentHeight / op;
                    int rowCount = item.getRowCount();

                    if (rowCount > h) {
                        // This follows the same rule paintItem uses: when the rows do not all fit
                        // at font height plus 3, two font lines are taken off for the arrows. Both
                        // methods must use the same numbers, or the rows drawn will not match this
                        // layout.
                        h = this.contentHeight - (this.boldFont.getHeight() << 1);
                    } else {
                        h = this.contentHeight;
                    }

                    pushFrame(h, item.getRowCount(), this.boldFont.getHeight() + 3, 0, false);
                }
                break;
            case 5:
                break;
        }
        return item;
    }

    /**
     * Draws item according to its type, using the contentHeight and layout set by layoutItem. action
     * matters only for type 7.
     */
    public final void paintItem(Graphics graphics, BitmapFont item, int action) {
        int bodyHeight = this.plainFont.getHeight();
        int fontHeight = boldFont.getHeight();

        switch (item.getType()) {
            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 15: {
                clearScreen(graphics);
                int viewH = getViewHeight();

                if (item.getRows() != null) {
                    int areaH = this.contentHeight;
                    int lineH = boldFont.getHeight();
                    int scrollAreaH = areaH - (lineH << 1);
                    int top = viewH;
                    int rowH = lineH + 3;
                    int fitRows = areaH / rowH;
                    int rowCount = item.getRowCount();
                    int showDown = 0;
                    int showUp = 0;
                    int y;

                    if (rowCount > fitRows) {
                        int visibleRows = scrollAreaH / rowH;
                        int visibleH = visibleRows * rowH - 3;
                        // Example: contentHeight 152 and font height 12 give scrollAreaH 128, rowH 15, 8
                        // visible rows and visibleH 117. So y starts 5 pixels below top plus the
                        // font line kept for the up arrow.
                        y = (scrollAreaH - visibleH) / 2 + (top + lineH);
                        // The clip starts one pixel above y and runs 3 pixels past the visible
                        // rows. This keeps the border lines drawn at y-1 and below the last line
                        // of a selected row.
                        graphics.clipRect(0, y - 1, 176, visibleH + 3);

                        if (item.getType() != 7 && item.getType() != 8 && item.getType() != 11 && item.getType() != 12) {
                            showUp = 1;
                            int selectedRow = ((int[]) item.data[0])[7];
                            showDown = 1;

                            // scroll so that the selected row stays in the middle
                            if (rowH * selectedRow > scrollAreaH / 2) {
                                // The offset centres the selected row plus half of its extra
                                // lines. It is clamped to maxOffset so the list never scrolls past
                                // its last row. Example: rowH 15, 14 rows, 8 visible, selectedRow
                                // 10, one line: offset 90, maxOffset 90, so y moves up 90.
                                int offset = (lineH + 3) * (selectedRow - visibleRows / 2)
                                        + (item.getRows()[item.getSelectedIndex()].length - 1) * (lineH + 3) / 2;
                                int maxOffset = (rowCount - visibleRows) * (lineH + 3);

                                if (offset >= maxOffset) {
                                    y -= maxOffset;
                                } else {
                                    y -= offset;
                                }
                            }
                        } else {
                            // frameTable holds 8 shorts per record. The text moves up by the
                            // product of entries 0 and 3 of that group.
                            int frame = frameTop << 3;
                            y -= frameTable[frame] * frameTable[frame + 3];

                            if (!isAtEnd()) {
                                showUp = 1;
                            }

                            if (!isAtStart()) {
                                showDown = 1;
                            }
                        }
                    } else {
                        int contentH = rowCount * rowH - 3;

                        if (item.getType() != 3) {
                            if (item.getType() != 4) {
                                y = top + (areaH - contentH) / 2;
                            } else {
                                y = top;
                            }
                        } else {
                            y = top;
                        }

                        graphics.clipRect(0, y - 1, 176, contentH + 3);
                    }

                    char[][][] rows = item.getRows();

                    for (int row = 0; row < rows.length; row++) {
                        char[][] lines = rows[row];
                        int bottom;

                        // With arrows, the last font line of the area is kept for the down arrow.
                        // A row is drawn only if it lies fully between top and bottom.
                        if (showUp == 0 && showDown == 0) {
                            bottom = top + areaH;
                        } else {
                            bottom = top + lineH + scrollAreaH;
                        }

                        if (y >= top && y + lineH <= bottom) {
                            int selected = 0;

                            if (item.getType() == 1 || item.getType() == 10 || item.getType() == 15) {
                                if (item.getSelectedIndex() != row) {
                                    selected = 0;
                                } else {
                                    selected = 1;
                                }
                            }

                            if (item.getType() == 7 || item.getType() == 8 || item.getType() == 11) {
                                // highlightRow is 1-based here.
                                if (row == highlightRow - 1) {
                                    selected = 1;
                                } else {
                                    selected = 0;
                                }
                            }

                            if (item.getType() != 3) {
                                if (item.getType() == 4) {
                                    if (row != 3) {
                                        selected = 0;
                                    } else {
                                        selected = 1;
                                    }
                                }
                            } else if (row != 1) {
                                selected = 0;
                            } else {
                                selected = 1;
                            }

                            int textColor;

                            // Colours are RGB: 0 is black and 16777215 (0xFFFFFF) is white.
                            // Selected rows also draw with font rather than plainFont.
                            if (selected != 0) {
                                textColor = 0;
                            } else {
                                textColor = 16777215;
                            }

                            int anchor = 20;
                            graphics.setColor(textColor);

                            if (screenId == 26 || screenId == 27) {
                                int index;

                                // This maps row into 0 to rowCount-1 before data[2] is indexed. It
                                // holds for rows from -rowCount up to 2*rowCount-1.
                                if (row >= 0) {
                                    if (row >= item.getRowCount()) {
                                        index = row - item.getRowCount();
                                    } else {
                                        index = row;
                                    }
                                } else {
                                    index = row + item.getRowCount();
                                }

                                if (((int[]) item.data[2])[index] == 14
                                        && (challengeMode && selectedTrack > unlockedStages || !challengeMode && selectedTrack > unlockedTracks)) {
                                    anchor = 532;
                                }
                            }

                            if (item.getType() != 7 && item.getType() != 8 && item.getType() != 11 && item.getType() != 12) {
                                int lineY = y;

                                for (int k = 0; k < lines.length; k++) {
                                    BitmapFont lineFont;

                                    if (selected == 0) {
                                        lineFont = this.plainFont;
                                    } else {
                                        lineFont = boldFont;
                                    }

                                    lineFont.drawChars(graphics, lines[k], 0, lines[k].length, 88, lineY + 1, 17);
                                    lineY += lineH;
                                }
                            } else {
                                if (item.getType() != 12) {
                                    int rowBottom = y + rowH;
                                    int even;

                                    // Even rows get a black left column and a 0x333333 right
                                    // column. Odd rows get 0x333333 on the left and 0x666666 on
                                    // the right. The column split is at x 123.
                                    if (row % 2 != 0) {
                                        even = 0;
                                    } else {
                                        even = 1;
                                    }

                                    int leftColor;

                                    if (even != 0) {
                                        leftColor = 0;
                                    } else {
                                        leftColor = 3355443;
                                    }

                                    graphics.setColor(leftColor);
                                    graphics.fillRect(0, y, 123, rowBottom - y);
                                    int rightColor;

                                    if (even == 0) {
                                        rightColor = 6710886;
                                    } else {
                                        rightColor = 3355443;
                                    }

                                    graphics.setColor(rightColor);
                                    graphics.fillRect(123, y, 176, rowBottom - y);
                                }

                                int indent;

                                if (item.getType() == 12) {
                                    // Type 12 rows have no background bands and only a small
                                    // indent.
                                    indent = fontHeight / 6;
                                } else {
                                    indent = fontHeight;
                                }

                                int lineY = y;
                                int k = 0;

                                while (k < item.getRows()[row].length) {
                                    char[] text = item.getRows()[row][k];
                                    // The separator is the first char of text 40. The search stops
                                    // at its first occurrence, and split is -1 if it is absent.
                                    char separator = lookupText(40, menuTexts, 0)[0];
                                    int split = 0;

                                    // find the separator between the left and the right-aligned part
                                    while (true) {
                                        if (split >= text.length) {
                                            split = -1;
                                            break;
                                        }

                                        if (text[split] == separator) {
                                            break;
                                        }

                                        split++;
                                    }

                                    int x = indent + this.plainFont.getHeight() / 2;

                                    if (split != -1) {
                                        int extra = 0;

                                        if (screenId == 42 || screenId == 43 || screenId == 36) {
                                            extra = 1;
                                        }

                                        // extra is 1 on screens 42, 43 and 36, so the separator
                                        // character is drawn with the left part. The right part
                                        // always starts after the separator and ends half a body
                                        // font height from the right edge.
                                        this.plainFont.drawChars(graphics, item.getRows()[row][k], 0, split + extra, x, lineY + 3, anchor);
                                        this.plainFont.drawChars(graphics, item.getRows()[row][k], split + 1,
                                                item.getRows()[row][k].length - (split + 1), 176 - this.plainFont.getHeight() / 2,
                                                lineY + 3, 24);
                                    } else {
                                        this.plainFont.drawChars(graphics, item.getRows()[row][k], 0, item.getRows()[row][k].length, x,
                                                lineY + 3, anchor);
                                    }

                                    k++;
                                    lineY += lineH;
                                }
                            }

                            if (selected != 0) {
                                int lineY = y;
                                graphics.setColor(16777215);

                                for (int k = 0; k < lines.length; k++) {
                                    if (k == 0) {
                                        graphics.drawLine(0, lineY - 1, 176, lineY - 1);
                                    }

                                    if (k == lines.length - 1) {
                                        int lineBottom = lineY + lineH + 1;
                                        graphics.drawLine(0, lineBottom, 176, lineBottom);
                                    }

                                    lineY += lineH;
                                }

                                // This centres one font line vertically on the block of lines of
                                // the selected row.
                                int markerY = y + (lines.length * rowH - 3) / 2 - boldFont.getHeight() / 2;
                                int itemId = item.getSelectedId();

                                // On these screen and item pairs, the selected row gets a mark on
                                // both sides: the first char of text 31 and of text 32. Elsewhere
                                // it gets only the first char of 32 at the left edge.
                                if (screenId == 24 && itemId == 11 || screenId == 26 && itemId == 14 || screenId == 27 && itemId == 14
                                        || screenId == 7 && itemId == 1 || screenId == 69 && itemId == 6) {
                                    char[] marker = lookupText(31, menuTexts, 0);
                                    int markerW = boldFont.charsWidth(marker, 0, marker.length);
                                    boldFont.drawChars(graphics, marker, 0, 1, markerW, markerY, 17);
                                    boldFont.drawChars(graphics, lookupText(32, menuTexts, 0), 0, 1, 176 - markerW, markerY, 17);
                                } else {
                                    char[] marker = lookupText(32, menuTexts, 0);
                                    boldFont.drawChars(graphics, marker, 0, 1, 0, markerY, 20);
                                }
                            }

                            y += lines.length * rowH;
                        } else {
                            // y still advances for hidden rows, so later rows keep their
                            // positions.
                            y += lines.length * rowH;
                        }
                    }

                    // clipRect only narrows the clip, so the full 176x208 clip must be restored
                    // here. Otherwise the arrows and soft keys would be cut to the row area.
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    int arrowW = boldFont.charsWidth(upArrow, 0, upArrow.length);

                    if (showUp != 0) {
                        int x = (176 - arrowW) / 2;
                        boldFont.drawChars(graphics, upArrow, 0, upArrow.length, x, top, 20);
                    }

                    if (showDown != 0) {
                        int x = (176 - arrowW) / 2;
                        boldFont.drawChars(graphics, downArrow, 0, upArrow.length, x, top + areaH - lineH, 20);
                    }
                }

                if (item.getType() == 8) {
                    int titleH;

                    if (item.getTitleLines() != null) {
                        titleH = fontHeight * item.getTitleLines().length;
                    } else {
                        titleH = fontHeight;
                    }

                    // The extra lines sit just above the soft-key area, 3 pixels clear of it. This
                    // matches the h that layoutItem subtracts for type 8.
                    int lineY = 208 - fontHeight - titleH - 3 - (extraLines.length * (bodyHeight + 3) - 3);

                    for (int k = 0; k < extraLines.length; k++) {
                        this.plainFont.drawChars(graphics, extraLines[k], 0, extraLines[k].length, 88, lineY, 17);
                        lineY += bodyHeight + 3;
                    }
                }

                // A type-7 screen clears leftSoftKey once it is scrolled to the end, unless
                // action is 13.
                if (item.getType() == 7 && action != 13 && isAtEnd()) {
                    leftSoftKey = null;
                }

                drawMessageBox(graphics, item.getTitleLines(), true);
                break;
            }
            case 2:
            case 9:
            case 13:
            case 14: {
                clearScreen(graphics);
                int viewH = getViewHeight();
                int contentH = item.getRows()[0].length * (bodyHeight + 3);
                int arrowX = (176 - boldFont.charsWidth(upArrow, 0, upArrow.length)) / 2;

                if (item.getType() == 9) {
                    viewH = 0;
                }

                // One title line is reserved even without a title. The down arrow sits one font
                // line above the title.
                int titleTop = 208 - fontHeight - fontHeight;

                if (item.getTitleLines() != null) {
                    titleTop = 208 - fontHeight - fontHeight * item.getTitleLines().length;
                }

                int downY = titleTop - fontHeight;

                // Scrolled drawing is used only when the text is taller than contentHeight. Otherwise the
                // text is centred, and types 2 and 9 clear leftSoftKey at once.
                if (contentH > this.contentHeight) {
                    drawTextLines(graphics, this.plainFont, item.getRows()[0], 0, viewH + fontHeight, 176, getFramePosition(), getFrameStep(), true, false);

                    if (!isAtEnd()) {
                        boldFont.drawChars(graphics, upArrow, 0, upArrow.length, arrowX, viewH, 20);
                    }

                    if (!isAtStart() && contentH > this.contentHeight) {
                        boldFont.drawChars(graphics, downArrow, 0, downArrow.length, arrowX, downY, 20);
                    } else if (item.getType() == 9) {
                        leftSoftKey = null;
                    }
                } else {
                    // Example: view 20, contentHeight 152, contentH 65: textY = 20+76-32 = 64.
                    int textY = viewH + this.contentHeight / 2 - contentH / 2;
                    drawTextLines(graphics, this.plainFont, item.getRows()[0], 0, textY, 176, 0, item.getRows()[0].length, true, false);

                    if (item.getType() == 9 || item.getType() == 2) {
                        leftSoftKey = null;
                    }
                }

                char[][] titleLines = item.getTitleLines();
                boolean showHeader;

                // Type 9 draws no header, and its view height is treated as 0.
                if (item.getType() == 9) {
                    showHeader = false;
                } else {
                    showHeader = true;
                }

                drawMessageBox(graphics, titleLines, showHeader);
                return;
            }
            case 5:
                if (splashImage != null) {
                    // Graphics anchor 3 (HCENTER | VCENTER) centres the image on the 176x208
                    // screen.
                    graphics.drawImage(splashImage, 88, 104, 3);
                } else {
                    clearScreen(graphics);
                }

                if (pressKeyShown) {
                    // (208 + logo height) >> 1 is the bottom edge of a logo centred at y 104. The
                    // text starts one font line lower. Example: logo 60, font 12: 134+12 = 146.
                    int textY = (208 + licensorImage.getHeight() >> 1) + boldFont.getHeight();
                    drawTextLines(graphics, boldFont, item.getRows()[0], 0, textY, 176, getFramePosition(), getFrameStep(), true, true);
                    return;
                }
                break;
            case 6: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(licensorImage, 88 - licensorImage.getWidth() / 2, 104 - licensorImage.getHeight() / 2, 20);

                if (pressKeyShown) {
                    int textY = (208 + licensorImage.getHeight() >> 1) + boldFont.getHeight();
                    drawTextLines(graphics, boldFont, item.getRows()[0], 0, textY, 176, getFramePosition(), getFrameStep(), true, true);
                }

                // The hint is right-aligned with a margin of one body font height. Its top is 1.5
                // body lines above the bottom.
                int hintY = 208 - (this.plainFont.getHeight() * 3 >> 1);
                int hintX = 176 - this.plainFont.getHeight()
                        - this.plainFont.charsWidth(item.getRows()[1][0], 0, item.getRows()[1][0].length);
                drawTextLines(graphics, this.plainFont, item.getRows()[1], hintX, hintY, 176, getFramePosition(), getFrameStep(), false, false);
                return;
            }
            default:
                break;
        }
    }

    /**
     * The whole frame is drawn while holding lock. The top-level state picks the screen, and
     * everything is laid out for a fixed 176x208 screen.
     */
    public final void paint(Graphics g) {
        synchronized (lock) {
            int topState = peekOperand();
            switch (topState) {
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 11: {
                if (topState == 1) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(iplayLogo, 88, 104, Graphics.HCENTER
                            | Graphics.VCENTER);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                }
                int progress = computeProgress();
                // -4096 is -1.0 with 12 fractional bits. That value skips the bar and status text
                // but leaves the cleared background.
                if (progress != -4096) {
                    if (topState == 6) {
                        drawHeaderImage(g, getBorderHeight());
                        // tipIndex starts at -1, which selects text 87.
                        char[] txt = lookupText(88 + tipIndex, menuTexts, 0);
                        char[][] lines = wrapForStyle(txt, null, 0, plainFont);
                        // Centres the wrapped lines plus 3 extra line heights around y 104, the
                        // vertical middle of the 208-pixel screen.
                        int y = 104 - (lines.length + 3) * plainFont.getHeight() / 2;
                        drawTextLines(g, plainFont, lines, 0, y, 176, 0, lines.length, true, false);
                    }
                    if (topState == 1) {
                        g.setColor(0xFF5D00);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    g.drawRect(26, 178, 122, 7);
                    if (topState == 1) {
                        g.setColor(0xFF5D00);
                    } else {
                        g.setColor(0x767676);
                    }
                    // progress is fixed-point with 12 fractional bits
                    g.fillRect(28, 180, 119 * progress >> 12, 4);
                    if (topState != 1) {
                        int statusId;
                        if (topState == 6)
                            statusId = 14;
                        else
                            statusId = 15;
                        char[] sTxt = lookupText(statusId, menuTexts, 0);
                        g.setColor(0);
                        // The status text is bottom-anchored at 177, directly above the bar
                        // outline at 178.
                        plainFont.drawChars(g, sTxt, 0, sTxt.length, 88, 177, Graphics.BOTTOM
                                | Graphics.HCENTER);
                    }
                }
                break;
            }

            case 3:
            case 4:
            case 9:
            case 10:
                paintItem(g, menu, screenId);
                break;

            case 5: {
                int gameState = this.racePhase;
                switch (gameState) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 11:
                case 12:
                case 13: {
                    drawScene(g);
                    short[] layout = hudSheet.getFrameRects();
                    int timeX = layout[3] + 4;
                    int timeY = layout[4] + 4;
                    short timeW = layout[5];
                    short timeH = layout[6];

                    hudSheet.drawFrame(g, 0, -1, 4, 4);
                    char[] timeChars = formatTime(raceTime, this.editText, false);

                    BitmapFont font = this.boldFont;
                    // The 7 drawn characters are 5 digits, a colon and a dot, with 6 one-pixel
                    // gaps between them. This width is centred inside the time box.
                    int x = timeX + (timeW - (digitWidth * 5 + colonWidth + dotWidth + 6)) / 2;
                    int y = timeY + (timeH - font.getHeight()) / 2;
                    // characters 2 and 5 are the separators and get their own widths
                    for (int i = 1; i < 8; i++, x++) {
                        if (i != 2) {
                            if (i != 5) {
                                x += digitWidth;
                            } else {
                                x += dotWidth;
                            }
                        } else {
                            x += colonWidth;
                        }
                        font.drawChars(g, timeChars, i, 1, x, y, 24);
                    }

                    for (int seg = 0; seg < 4; seg++) {
                        // The layout indexes used here follow records of 7 shorts from index 3,
                        // where record n starts at 3 + 7n and holds x, y, width and height.
                        // Segment 0 uses record 2 at index 17, and the +4 matches frame 0 being
                        // drawn at 4,4.
                        int base = 3 + (2 + seg) * 7;
                        int segX = layout[base] + 4;
                        int segY = layout[base + 1] + 4;
                        short segW = layout[base + 2];
                        short segH = layout[base + 3];
                        if (seg != nextSplit) {
                            int color;
                            if (seg < nextSplit) {
                                // two result bits per segment
                                int result = splitRatings >> (seg << 1) & 0x3;
                                if (challengeMode) {
                                    if (result == 3) {
                                        color = 0xFF5D00;
                                    } else if (result != 1) {
                                        color = 0xFF1829;
                                    } else {
                                        color = 0x64FF2F;
                                    }
                                } else {
                                    color = 0x64FF2F;
                                }
                            } else {
                                color = 0;
                            }
                            g.setColor(color);
                            g.fillRect(segX, segY, segW, segH);
                        } else {
                            int length = sectionLengths[seg];
                            int filled = divFixed(segW * (carPosition[1] - splitStartY), length) >> 12;
                            g.setColor(0x959595);
                            g.fillRect(segX, segY, filled, segH);
                            g.setColor(0x0);
                            g.fillRect(segX + filled, segY, segW - filled, segH);
                        }
                    }

                    // The gauge box is positioned from the right edge, in line with frame 6 being
                    // drawn at x 172.
                    int gaugeX = 176 + layout[45] - 4;
                    int gaugeY = layout[46] + 4;
                    short gaugeW = layout[47];
                    short gaugeH = layout[48];

                    if (challengeMode) {
                        int level = damage;
                        int green;
                        int red;
                        if (level > 50) {
                            // Up to 50, red rises while green stays full. Above 50, green falls.
                            // For example, level 75 gives red 255 and green 127.
                            green = (100 - level) * 0xFF / 50;
                            red = 0xFF;

                            if (level >= 80) {
                                // pulse when the gauge is nearly full
                                int pulse = Math.abs(frameCounter * 100 % 500 - 250);
                                red = pulse * 0xFF / 250;
                                green = green * pulse / 250;
                            }
                        } else {
                            red = level * 0xFF / 50;
                            green = 0xFF;
                        }

                        g.setColor(red << 16 | green << 8);
                        g.fillRect(gaugeX, gaugeY, gaugeW, gaugeH);
                        hudSheet.drawFrame(g, 6, -1, 172, 4);
                    } else {
                        hudSheet.drawFrame(g, 6, -1, 172, 4);
                        g.setColor(0x0);
                        g.fillRect(gaugeX, gaugeY, gaugeW, gaugeH);
                        // The lap digits are '0' + n, so only values 0–9 show as digits. rivalCount
                        // is shown plus one.
                        char[] lapChars = { (char) (48 + racePosition), '/', (char) (48 + rivalCount + 1) };
                        BitmapFont lapFont = this.boldFont;
                        lapFont.drawChars(g, lapChars, 0, lapChars.length, gaugeX + gaugeW / 2,
                                gaugeY + (gaugeH - lapFont.getHeight()) / 2, 17);
                    }

                    short bannerW = layout[54];
                    int bannerX = (176 - bannerW) / 2;
                    int bannerY = 52;
                    // The banner sits at y 52, unless the gauge's bottom edge plus 4 is lower.
                    if (52 < gaugeY + gaugeH + 4) {
                        bannerY = gaugeY + gaugeH + 4;
                    }
                    if ((this.racePhase == 8) && (splitDisplayTimer > 0)) {
                        int slideX;
                        // The banner slides only while lastSplitRow equals stage and currentGap is
                        // not negative. In every other case it rests centred.
                        if (lastSplitRow == currentRow) {
                            if (currentGap >= 0) {
                                int targetX;
                                // The parity of splitNumber - 7 picks the exit side: even slides
                                // off the left edge and odd slides off the right. slideX moves
                                // from bannerX toward the target in proportion to currentGap /
                                // splitGap.
                                if ((splitNumber - 7) % 2 == 0) {
                                    targetX = -bannerW;
                                } else {
                                    targetX = 176;
                                }
                                slideX = bannerX + (divFixed((targetX - bannerX) * currentGap, splitGap) >> 12);
                            } else {
                                slideX = bannerX;
                            }
                        } else {
                            slideX = bannerX;
                        }
                        if (splitBlink) {
                            hudSheet.drawFrame(g, splitNumber, -1, slideX, bannerY);
                        }
                    }
                    if (warningVisible) {
                        hudSheet.drawFrame(g, messageIndex, -1, bannerX, bannerY);
                    }
                    if (!challengeMode) {
                        int current = this.racePhase;
                        // Within this branch the countdown appears only outside gauge mode and for
                        // states 8, 11, 12 and 13. Whole seconds are truncated, so 2999 ms shows
                        // 2.
                        if (current != 1 && current != 3 && current != 5 && current != 6 && current != 7
                                && current != 4 && current != 2) {
                            char[] seconds = Integer.toString(timeLeft / 1000)
                                    .toCharArray();
                            int clockX = (176 - layout[145]) / 2;
                            int clockY = layout[144] + 4;
                            hudSheet.drawFrame(g, 20, 20, clockX, clockY);
                            int textY = clockY + (layout[146] - this.boldFont.getHeight() + 1) / 2;
                            this.boldFont.drawChars(g, seconds, 0, seconds.length, 88, textY, 17);
                        }
                    }

                    if (this.messageLines != null) {
                        // The popup box is as wide as the widest line plus 3 pixels each side,
                        // centred on the 176x208 screen. A border colour of 0 gives a plain box
                        // with a white outline. Any other colour adds a 2-pixel frame in that
                        // colour with a black outline.
                        int maxWidth = -1;
                        char[][] lines = this.messageLines;
                        BitmapFont popupFont = this.boldFont;
                        int borderColor = this.messageBorderColor;
                        for (int i = 0; i < lines.length; i++) {
                            int w = popupFont.charsWidth(lines[i], 0, lines[i].length);
                            if (w > maxWidth) {
                                maxWidth = w;
                            }
                        }
                        int textHeight = lines.length * popupFont.getHeight();
                        g.setColor(0);
                        int top = (208 - textHeight) / 2;
                        int left = (176 - maxWidth) / 2;
                        int boxX = left - 3;
                        int boxW = maxWidth + 6;
                        g.fillRect(boxX, top, boxW, textHeight);
                        int boxY;
                        int boxH;
                        if (borderColor != 0) {
                            boxY = top - 2;
                            boxX -= 2;
                            boxW += 4;
                            boxH = textHeight + 4;
                            g.setColor(borderColor);
                            g.fillRect(boxX, boxY, boxW, 2);
                            g.fillRect(boxX, boxY, 2, boxH);
                            g.fillRect(boxX, boxY + boxH - 2, boxW, 2);
                            g.fillRect(boxX + boxW - 2, boxY, 2, boxH);
                            g.setColor(0);
                        } else {
                            boxH = textHeight;
                            boxY = top;
                            g.setColor(0xFFFFFF);
                        }
                        g.drawRect(boxX - 1, boxY - 1, boxW + 1, boxH + 1);
                        int count = lines.length;
                        int centerX = left + maxWidth / 2;
                        int centerY = top + textHeight / 2;
                        if (count > lines.length) {
                            count = lines.length;
                        }
                        int lineHeight = popupFont.getHeight();
                        int lineY = centerY - count * lineHeight / 2;
                        for (int i = 0; i < count; i++, lineY += lineHeight) {
                            // Anchor 17 is TOP|HCENTER, so each line is centred on centerX.
                            popupFont.drawChars(g, lines[i], 0, lines[i].length, centerX, lineY, 17);
                        }
                    }

                    // bannerIndex -1 hides the row. Otherwise 5 stars are centred, the first
                    // bannerIndex use frame 19 and the rest use frame 18.
                    if (bannerIndex != -1) {
                        int starY = 104 - layout[132] / 2;
                        short starW = layout[131];
                        int starX = 88 - 5 * starW / 2;
                        for (int i = 0; i < 5; i++) {
                            if (i >= bannerIndex) {
                                hudSheet.drawFrame(g, 18, -1, starX + i * starW, starY);
                            } else {
                                hudSheet.drawFrame(g, 19, -1, starX + i * starW, starY);
                            }
                        }
                    }
                    drawSoftKeys(g, (char[]) leftSoftKey, (char[]) rightSoftKey);
                    break;
                }
                case 10: {
                    hudSheet.drawFrame(g, 21, 21, 0, 0);
                    // When transitionTimer equals 1000, the scene is captured instead of shown. The
                    // buffer is translated by minus the snapshot origin so that rectangle lands at
                    // 0,0 before getRGB reads it. During this frame the screen is only filled
                    // white.
                    if (transitionTimer == 1000) {
                        // render the scene off screen and turn it into a greyscale image
                        int offsetX = -this.photoX;
                        int offsetY = -this.photoY;
                        Graphics bufferGraphics = BitmapFont.buffer.getGraphics();
                        bufferGraphics.translate(offsetX, offsetY);
                        drawScene(bufferGraphics);
                        int w = this.photoWidth;
                        int h = this.photoHeight;
                        int[] pixels = new int[w * h];
                        BitmapFont.buffer.getRGB(pixels, 0, w, 0, 0, w, h);
                        for (int i = 0; i < pixels.length; i++) {
                            int pixel = pixels[i];
                            // The weights 76+150+29 sum to 255, so white stays 255. For example,
                            // pure red becomes 76 grey.
                            int grey = (pixel >> 16 & 0xff) * 76 / 255
                                    + (pixel >> 8 & 0xff) * 150 / 255
                                    + (pixel & 0xff) * 29 / 255;
                            pixels[i] = grey << 16 | grey << 8 | grey;
                        }
                        BitmapFont.greyImage = Image.createRGBImage(pixels, w, h, false);
                    }
                    // The clip is reset to the whole screen so the greyscale image and frames
                    // below can cover all 176x208 pixels.
                    g.setClip(0, 0, 176, 208);
                    if (transitionTimer != 1000) {
                        g.drawImage(BitmapFont.greyImage, this.photoX, this.photoY, 20);
                        short[] layout = hudSheet.getFrameRects();
                        int top = this.photoY - layout[165];
                        hudSheet.drawFrame(g, 24, 24, 0, top);
                        int bottom = top + layout[172];
                        short frameH = layout[174];
                        int below = top + frameH;
                        int space = 208 - (bottom + frameH);
                        hudSheet.drawFrame(g, 22, 22, 0, 0);
                        short minY = layout[160];
                        short capH = layout[181];
                        short stripH = layout[188];
                        int capY;
                        // The cap goes above the snapshot when the area above it (bottom - minY)
                        // is larger than the free space below. Otherwise the cap goes below.
                        // Strips then repeat upward until remaining reaches minY, and downward
                        // until the screen bottom at 208.
                        if (bottom - minY > space) {
                            capY = top - capH;
                            top = capY;
                            bottom -= capH;
                        } else {
                            capY = below;
                            below += capH;
                        }
                        int upY = top - stripH;
                        hudSheet.drawFrame(g, 25, 25, 0, capY);
                        int remaining = bottom - stripH;
                        while (remaining > minY) {
                            hudSheet.drawFrame(g, 26, 26, 0, upY);
                            remaining -= stripH;
                            upY -= stripH;
                        }
                        for (; below < 208; below += stripH) {
                            hudSheet.drawFrame(g, 26, 26, 0, below);
                        }
                    } else {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, 176, 208);
                    }
                    drawSoftKeys(g, (char[]) leftSoftKey, (char[]) rightSoftKey);
                    break;
                }
                case 14:
                    paintItem(g, menu, gameState);
                    drawSoftKeys(g, (char[]) leftSoftKey, (char[]) rightSoftKey);
                    break;
                default:
                    break;
                }
                break;
            }
            default:
                break;
            }

            // The debug overlay shows when line 0 is set, or when line 2 is set and a debug font
            // exists. Each of the 3 rows keeps its slot even when empty, and each row is one pixel
            // taller than the font.
            if ((debugLabels[0] != null) || (debugLabels[2] != null && (debugFont != null))) {
                g.setClip(0, 0, 176, 208);
                int itemH = debugFont.getHeight() + 1;
                int y = 0;
                for (int i = 0; i < 3; i++) {
                    char[] info = debugLabels[i];
                    if (info != null) {
                        int w = debugFont.charsWidth(info, 0, info.length);
                        g.setColor(0xFF00FF);
                        g.fillRect(0, y, w, itemH);
                        g.setColor(0x0);
                        debugFont.drawChars(g, info, 0, info.length, 0, y, 20);
                    }
                    y += itemH;
                }
            }
        }
    }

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
                    raceTexts = null;
                    trackSegments = null;
                    segmentLengths = null;
                    hillRadii = null;
                    curveRadii = null;
                    effectSlots = null;
                    particleKinds = null;
                    firstObstacle = null;
                    lastObstacle = null;
                    rivalGaps = null;
                    sectionLengths = null;
                    targetSplits = null;
                    rivalOrder = null;
                    roadTiles = null;
                    obstacleOffsets = null;
                    obstacleTypes = null;
                    obstacleX = null;
                    eventSegments = null;
                    eventOffsets = null;
                    eventKinds = null;
                    particleX = null;
                    particleY = null;
                    trackElements = null;
                    particleDepths = null;
                    rowCenters = null;
                    rowShades = null;
                    rowFlags = null;
                    horizonImage = null;
                    hillsImage = null;
                    trackColors = null;
                    carSprite = null;
                    shadowSprite = null;
                    rivalPosition = null;
                    rivalPrevious = null;
                    effectSprite = null;
                    rivalSkills = null;
                    rivalCount = 0;
                    rivalActive = false;
                    hudSheet = null;
                    // Called after every reference is nulled, so the arrays are unreachable when
                    // memory is reclaimed.
                    freeMemory();
                }
                leftSoftKey = null;
                rightSoftKey = null;
                enqueueCommand(4);
                return;
            // State 3 only routes onward by where it came from. Coming from 9, it goes back to the
            // state saved in screenBeforePause.
            case 3:
                if (previous == 2) {
                    loadScene(6);
                    return;
                }
                if (previous == 1) {
                    if (languageIndex != -1) {
                        loadScene(1);
                        return;
                    }
                    loadScene(0);
                    return;
                }
                if (previous == 7) {
                    loadScene(7);
                    return;
                }
                if (previous == 8) {
                    loadScene(1);
                    return;
                }
                if (previous == 9) {
                    loadScene(screenBeforePause);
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
                    stopActiveSound();
                }
                loadScene(69);
                break;
            case 6:
                splashImage = null;
                licensorImage = null;
                // falls through
            case 5:
            case 10:
                if (next == 6) {
                    // Coming back from 4 resumes the loaded race. Any other origin picks the next
                    // track and queues a full reload.
                    if (previous != 4) {
                        freeMemory();
                        resetState();
                        // tipIndex cycles through 0..5 and maps to text 88 + tipIndex. For
                        // example, outside challenge mode, going from 1 gives 2 (text 90), which is
                        // skipped to 3 (91) and then to 4. From 4 it gives 5 (93), which wraps to
                        // 0 while selectedTrack is below 8.
                        tipIndex = (tipIndex + 1) % 6;
                        // texts 90 and 91 are only shown in challenge mode
                        if (!challengeMode) {
                            if (88 + tipIndex == 90) {
                                tipIndex++;
                            }
                            if (88 + tipIndex == 91) {
                                tipIndex++;
                            }
                        }
                        if (selectedTrack < 8 && 88 + tipIndex == 93) {
                            tipIndex = 0;
                        }
                        if (previous == 3) {
                            helpTexts = null;
                            freeMemory();
                        }
                        // Memory is freed and the cache cleared before the loads are queued, so
                        // they run against freed memory.
                        BitmapFont.clearCache();
                        enqueueCommand(8);
                        enqueueCommand(6);
                        enqueueCommand(9);
                        // Command 7 is queued for normal races, and in bonus mode only with
                        // ghostMode on.
                        if (!challengeMode || ghostMode) {
                            enqueueCommand(7);
                        }
                        enqueueCommand(13);
                        enqueueCommand(10);
                        enqueueCommand(12);
                        enqueueCommand(11);
                        enqueueCommand(5);
                    }
                    stopSound(0);
                    leftSoftKey = null;
                    rightSoftKey = null;
                    return;
                }
                if (next == 10) {
                    if (!challengeMode) {
                        // A score is offered once per result. SPR and NXT submit here through
                        // state 79, which then returns to the next state. Every other platform
                        // goes to state 76.
                        if (isCommunityEnabled() && !playingOffline) {
                            if (!operatorCommunity.equals("SPR") && !operatorCommunity.equals("NXT")) {
                                loadScene(76);
                                return;
                            }
                            awaitReply(79, unlockNextTrack());
                            setRequest(raceTime, packToString(splitTimes),
                                    new StringBuffer().append("rally").append(Integer.toString(selectedTrack)).toString(),
                                    false);
                            return;
                        }
                        loadScene(unlockNextTrack());
                        return;
                    }
                    if (isCommunityEnabled() && !playingOffline) {
                        if (!operatorCommunity.equals("SPR") && !operatorCommunity.equals("NXT")) {
                            loadScene(76);
                            return;
                        }
                        awaitReply(79, 80);
                        setRequest(raceTime, packToString(splitTimes),
                                new StringBuffer().append("rally").append(Integer.toString(selectedTrack)).toString(), false);
                        return;
                    }
                    loadScene(36);
                    return;
                }
                if (next == 5) {
                    if (previous == 6) {
                        setState(1);
                        // A pause made while loading is acted on once, then cleared.
                        if (pauseAfterLoad) {
                            pauseAfterLoad = false;
                            pushOperand(4);
                            return;
                        }
                    } else if (previous == 4) {
                        stopSound(0);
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
                loadScene(3);
                return;
            default:
                break;
        }
    }

    /**
     * After fetchEntryAbovePlayer, the first call clears the flag and asks for the one board entry
     * ranked just above the player. Later calls store the board and go to connectDoneScene.
     */
    public final void onScoresReceived(BitmapFont board) {
        int doneScene = this.connectDoneScene;
        if (rankLookupPending) {
            rankLookupPending = false;
            community.fetchScores(new StringBuffer().append("rally").append(Integer.toString(selectedTrack)).toString(),
                    board.playerRank - 2, 1, this);
            return;
        }
        this.scoreBoard = board;
        loadScene(doneScene);
    }

    protected final void fetchEntryAbovePlayer() {
        rankLookupPending = true;
        community.fetchScores(new StringBuffer().append("rally").append(Integer.toString(selectedTrack)).toString(), 0, 1, this);
    }

    /**
     * Builds "rank, separator, name, separator, value". The value is formatted as a time when
     * asTime is set and as a plain number otherwise.
     */
    protected final char[] formatLine(int rank, char[] name, int value, boolean asTime) {
        StringBuffer line = new StringBuffer();
        line.append(rank);
        line.append(lookupText(41, menuTexts, 0));
        line.append(" ");
        // long names are cut to twelve characters and an ellipsis
        if (name.length > 12) {
            StringBuffer shortened = new StringBuffer();
            // For example, a 15-character name keeps characters 0..11 and gets the ellipsis text
            // appended.
            shortened.append(name, 0, 12);
            shortened.append(lookupText(25, menuTexts, 0));
            name = shortened.toString().toCharArray();
        }
        line.append(name);
        line.append(lookupText(40, menuTexts, 0));
        if (asTime) {
            line.append(formatTime(value, editText, false));
        } else {
            line.append(value);
        }
        return line.toString().toCharArray();
    }

    protected final BitmapFont createMenu(int id, int rightKey) {
        switch (id) {
            case 15:
            case 73:
                beginScreen(id, 1, lookupText(9, menuTexts, 0), -2, rightKey, cmdSelect, cmdCancel, boldFont);
                addEntry(id, 0, lookupText(23, menuTexts, 0), null, 16, plainFont);
                addEntry(id, 1, lookupText(22, menuTexts, 0), null, 17, plainFont);
                return finishScreen();
            case 16:
                return createEntry(id, 9, rightKey, menuTexts, 0, 24, null, lookupText(23, menuTexts, 0));
            case 17:
                {
                    // The second slot is left null.
                    char[][] extra = new char[2][];
                    extra[0] = (char[]) pauseKeyLabel;
                    return createEntry(id, 9, rightKey, menuTexts, 0, 39, extra, lookupText(22, menuTexts, 0));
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
        beginScreen(id, 9, title, -2, rightKey, cmdOk, cancel, boldFont);
        addEntry(id, 0, lookupText(textId, texts, textBase), extra, -1, plainFont);
        return finishScreen();
    }

    protected final BitmapFont buildConnectingScreen() {
        int rightKey;
        // With no cancel scene the right soft key is hidden (-3). Otherwise it carries the cancel
        // command on key -1.
        if (connectCancelScene == 0) {
            rightKey = -3;
        } else {
            rightKey = -1;
        }
        Object rightCommand;
        if (connectCancelScene == 0) {
            rightCommand = null;
        } else {
            rightCommand = cmdCancelConnect;
        }
        beginScreen(50, 13, null, -3, rightKey, null, rightCommand, boldFont);
        addEntry(50, 0, lookupText(13, menuTexts, 0), null, -1, plainFont);
        BitmapFont confirmMenu = finishScreen();
        confirmMenu.setTimeout(60000);
        return confirmMenu;
    }

    /**
     * With no steering direction lean is zero and the full maxAngle is returned. Otherwise lean is
     * the car's distance from the side it steers toward (16384 ∓ position). That distance, times
     * 20480/(100 << 12) of maxAngle and divided by 2 << 14, is taken off maxAngle.
     */
    private int computeMaxSpeed() {
        int maxAngle;
        if (centerCheck() != 0) {
            maxAngle = 204800;
        } else {
            maxAngle = 34133;
        }
        int position = carPosition[0];
        int direction = steerDirection(lateralSpeed);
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
    private int computeRowDepth(int lane, int index, int[] start, int[] end, int[] direction) {
        if (hillRadii[index] != 0) {
            int[] origin = popVec();
            int radius = hillRadii[index];
            int[] offsetVec = scaleVec3(direction, radius, popVec());
            int[] center = addVec3(start, offsetVec, origin);
            int[] near = newVec3(0, cameraHeight, 0);
            int[] far = newVec3(0, cameraHeight + 16384 - (lane << 15) / roadRows, 16384);
            int[] nearRel = subtractVec3(near, center, near);
            int[] farRel = subtractVec3(far, center, far);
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
        int sideY = cameraHeight + 16384 - (lane << 15) / roadRows - cameraHeight;
        int base = mulFixed(-16384, cameraHeight);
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
     * step, or -1. Boxes that already overlap at their start positions also give -1.
     */
    public static final int computeIntersectTime(int[] endA, int[] startA, int[] sizeA, int[] endB,
            int[] startB, int[] sizeB) {
        int[] velocityA = new int[2];
        subtractVec2(endA, startA, velocityA);
        int[] velocityB = new int[2];
        subtractVec2(endB, startB, velocityB);
        int[] relative = new int[2];
        subtractVec2(velocityB, velocityA, relative);
        int[] entry = newVec2(0, 0);
        int[] exit = newVec2(4096, 4096);
        if (!rectsOverlap(startA[0], startA[1], sizeA[0], sizeA[1], startB[0], startB[1], sizeB[0],
                sizeB[1])) {
            for (int axis = 0; axis < 2; axis++) {
                int minA = startA[axis];
                int maxA = minA + sizeA[axis];
                int minB = startB[axis];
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
        if (languageIndex == -1) {
            lang = 0;
        } else {
            lang = languageIndex;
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
            coords = new int[stream.readShort() << 1];
            for (int n = 0; n < coords.length; n++) {
                coords[n] = stream.readInt();
            }
            int line = 0;
            int first = coords[block << 1];
            int end = coords[(block << 1) + 1];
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
        if (soundOn && (players[sound] != null || soundData[sound] != null)) {
            synchronized (soundLock) {
                if (this.activeSound == -1 || players[this.activeSound].getState() != Player.STARTED
                        || this.activeSoundPriority < priority) {
                    if (players[sound] == null && soundData[sound] != null) {
                        // release the single loaded player before creating another
                        if (soundQueue.size() == 1) {
                            Object player = soundQueue.elementAt(0);
                            for (int n = 0; n < players.length; n++) {
                                if (players[n] == player) {
                                    releasePlayer(n);
                                    break;
                                }
                            }
                        }
                        // A player built from raw bytes stays in players[sound] until releasePlayer
                        // closes it.
                        players[sound] = createPlayer(new ByteArrayInputStream(soundData[sound]), soundTypes[sound]);
                    }
                    stopPlayerAt(this.activeSound);
                    this.activeSound = sound;
                    this.activeSoundPriority = priority;
                    try {
                        // soundQueue is kept in play order, with the most recent player last.
                        if (soundQueue.size() == 0
                                || soundQueue.elementAt(soundQueue.size() - 1) != players[sound]) {
                            soundQueue.removeElement(players[sound]);
                            soundQueue.addElement(players[sound]);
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
                        // Any playback failure stops the active sound.
                        stopActiveSound();
                    }
                }
            }
        }
    }

    private void releasePlayer(int index) {
        synchronized (soundLock) {
            try {
                soundQueue.removeElement(players[index]);
                players[index].stop();
                players[index].close();
                players[index] = null;
                if (activeSound == index) {
                    activeSound = -1;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Every key with bit 4 or bit 1 set also gets bit 2.
     */
    public final void releaseAllKeys() {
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
    private void setKeyState(int keyCode, int bit) {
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
                if (bit != 1) {
                    keyStates[key] |= bit;
                } else {
                    keyStates[key] = bit;
                }
            }
        }
    }

    public final void enqueueCommand(int command) {
        // An empty queue always restarts on a fresh ten-slot array with the counters reset.
        if (loadPending == 0) {
            loadQueue = new int[10];
            loadHead = 0;
            loadProgress = 0;
        }
        // grow the ring buffer when it is full
        int capacity = loadQueue.length;
        // When full, the contents are unrolled so the head lands at index 0. For example, capacity
        // 10 with head 7 copies slots 7..9 then 0..6 into a 20-slot array, and the next command
        // goes in slot 10.
        if (loadPending == capacity) {
            int[] grown = new int[capacity + 10];
            int tail = capacity - loadHead;
            System.arraycopy(loadQueue, loadHead, grown, 0, tail);
            System.arraycopy(loadQueue, 0, grown, tail, loadHead);
            loadQueue = grown;
            loadHead = 0;
            capacity += 10;
        }
        int pos = (loadHead + loadPending) % capacity;
        loadQueue[pos] = command;
        loadPending++;
        loadProgress++;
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
            if (!isKeyHeld(forwardKey)) {
                int backKey;
                if (reversed == 0) {
                    backKey = 15;
                } else {
                    backKey = 17;
                }
                if (!isKeyHeld(backKey)) {
                    if (jumpAllowed != 0 && isKeyHeld(14)) {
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

    private void addEvent(int x, int y, int type, int depth) {
        int limit;
        // Up to 15 events are kept, fewer by layerCount until the hint has been shown. Type -1
        // is never stored, and x and y are cut to shorts.
        if (startMarkersAdded) {
            limit = 15;
        } else {
            limit = 15 - layerCount;
        }
        if (particleCount < limit && type != -1) {
            particleX[particleCount] = (short) x;
            particleY[particleCount] = (short) y;
            particleDepths[particleCount] = depth;
            particleKinds[particleCount] = (byte) type;
            particleCount++;
        }
    }

    /**
     * Replaces nextMenu with a new label. Entries added after this call are sized to its
     * content width. A key of -3 hides that soft key.
     */
    public final void beginScreen(int id, int type, char[] title, int leftKey, int rightKey,
            Object leftCommand, Object rightCommand, BitmapFont titleFont) {
        nextMenu = new BitmapFont(false);
        nextMenu.setType(type);
        char[][] formattedTitle;
        if (title == null) {
            formattedTitle = null;
        } else {
            // The title is wrapped to a width of 141.
            formattedTitle = wrapText(titleFont, title, 141, null);
        }
        nextMenu.data[6] = formattedTitle;
        if (leftKey != -3) {
            nextMenu.setLeftCommand(leftCommand, leftKey);
        } else {
            nextMenu.setLeftCommand(null, -2);
        }
        if (rightKey == -3) {
            nextMenu.setRightCommand(null, -2);
        } else {
            nextMenu.setRightCommand(rightCommand, rightKey);
        }
        nextMenu.setTimeout(-1);
        nextMenu.setRepeatInterval(-1);
        nextMenu.resetSelection();
        // Slot 7 is cleared only after layout has run.
        nextMenu.data[7] = null;
    }

    /**
     * Each entry adds two elements to nextMenuRows: the wrapped text, then {rowId, target}.
     */
    public final void addEntry(int id, int rowId, char[] text, char[][] extra, int target, BitmapFont entryFont) {
        char[][] content = wrapForStyle(text, extra, nextMenu.getType(), entryFont);
        if (nextMenuRows == null) {
            nextMenuRows = new Vector(2);
        }
        nextMenuRows.addElement(content);
        nextMenuRows.addElement(new int[]{rowId, target});
    }

    /** Lets the collector reclaim what a left race or a reload dropped. */
    private void freeMemory() {
        System.gc();
    }

    /** The sign of a steering value: -1 left, 1 right, 0 straight. */
    private static int steerDirection(int steering) {
        return steering > 0 ? 1 : steering < 0 ? -1 : 0;
    }
}
