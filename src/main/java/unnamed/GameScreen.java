package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * A canvas that can also be handed to a Thread as its Runnable, so fields touched from more than
 * one thread are marked volatile.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Volatile so a write on one thread is seen by others without a lock; a read-then-write on
     * these flags is still not atomic.
     */
    private volatile boolean running;
    volatile boolean active2;
    /**
     * Volatile for the same reason as running; an update such as state++ can still lose a write
     * made by another thread.
     */
    volatile int state;
    private Object lock;

    /**
     * Static, so every GameScreen shares one value; it starts at -1, which no array index can
     * equal.
     */
    public static int activeIndex = -1;
    /**
     * Static and never allocated here, so it stays null until something assigns it.
     */
    public static int[][] checkpointTimes;
    /**
     * Static and shared by every instance; a new GameScreen does not reset it.
     */
    public static int lastCheckpoint = 0;
    /**
     * Static, so all instances share these values and they start at 0.
     */
    static int trackLength;
    static int dirRight;
    static int boostEnergy;
    static int baseline;
    protected int cursorCol;
    protected int bottomY;
    protected char[] textBuffer;
    private int phase;
    private Vector commandList;
    private boolean compact;
    private int[] angles;
    private char[][] labels;
    private long frameTimeMs;
    private int[] noteOffsets;
    private int count;
    private Thread gameThread;
    private Sprite bodySprite;
    private Sprite enemySprite;
    private boolean paused;
    private boolean closing;
    private int lastInput;
    private char[][] lines;
    private int selectedIndex;
    private int[] cooldowns;
    private int[] slotValues;
    private char[][] helpText;
    private Sprite cursorSprite;
    private boolean lobbyOpened;
    private String pendingTitle;
    private int cachedCount;
    private long elapsedMs;
    private boolean exitPending;
    private int[] depths;
    private String pendingNote;
    private short[] defaultOrder;
    private long startTime;
    private StringBuffer logBuffer;
    private int cachedTotal;
    private boolean fadeIn;
    private Vector entities;
    private int[] entityX;
    private int entityCount;
    private boolean hasBonus;
    private int carRadius;
    private boolean forcedFull;
    private int[] bonusTable;
    private int[] coords;
    private int itemCount2;
    private int chosenIndex;
    private int cursor;
    private boolean musicPlaying;
    private int combo;
    private boolean lowMemory;
    private int coins;
    private boolean dirty;
    private int carry;
    private int ammo;
    private int currentRow;
    private int cameraTarget;
    private int bonusTime;
    private int animFrame;
    private int fallTimer;
    private int cursorIndex;
    private int carState;
    private int borderColor;
    private byte[] levelData;
    private int lastCommand;
    private int itemCount;
    private int[] levelTimes;
    private Sprite[] tileSprites;
    private short[] cellHp;
    private byte[] panBuffer;
    private byte[] flags;
    private int bufferedCount;
    private byte[] imageData;
    private int[] animFrames;
    private short[] firstObstacle;
    private short[] lastObstacle;
    private int accum;
    private int cameraY;
    private int lastTouchX;
    private int mapHeight;
    private int groupCount;
    private int hudX;
    private int hudY;
    private int baseThreshold;
    private int checkpointsMaxHeat;
    private int rewardTicks;
    private int deathTicks;
    private int drift;
    private int dialogIndex;
    private int comboCount;
    private int anchorHeight;
    private int gridWidth;
    private int idleTicks;
    private int lastCue;
    private int cursorOffset;
    private int[] animTable;
    private int animIndex;
    private int commandHead;
    private int bestTime3;
    private int[] levelLimits;
    private int comboTimer;
    private boolean comboActive;
    private int checkpointSegment;
    private short[] sizeTable;
    private int[] operandStack;
    private int pathLength;
    private char[][] bigGlyphs;
    private int heroLevel;
    private Sprite spriteSheet;
    private char[][] labels2;
    private int bonusTotal;
    private int activeSlot2;
    private Sprite bodyFont;
    private int bossHp;
    private char[][] bossNames;
    private Sprite font;
    private int digitWidth;
    private boolean hintShown;
    private int colonWidth;
    private int dotWidth;
    private Image background;
    private boolean lockSideways;
    private int logoFrame;
    private Image backgroundImage;
    private int backgroundOffset;
    private Object cmdAccept;
    private int imageWidth;
    private Object cmdCancel;
    private int imageHeight;
    private Object altSoftKey;
    private int baseValue;
    private Object alternateLeftKey;
    private int audioState;
    private Object alternateRightKey;
    private int lastDistance;
    private Object cmdExtra;
    private int distanceDelta;
    private Object emptyLabel;
    private int lastRecordedQ;
    private Object cmdAlt;
    private int recordedSpeed;
    private Object cmdHelp;
    private int slideCount;
    private char[] nameBuffer;
    private boolean nameEntered;
    private char[] bottomHint;
    private int ghostIndex;
    private byte[] keyBytes;
    private int[] bounceTable;
    private byte[] eventKinds;
    private short[] eventStarts;
    private int bufferPos;
    private short[] eventEnds;
    private byte[] eventTypes;
    private int messageIndex;
    private int overlayFrame;
    private int[] cueData;
    private int lookupValue;
    private int localeIndex;
    private int cameraMode;
    private int damping;
    private int command;
    private int charIndex;
    private int groupIndex;
    private int maxLineLength;
    private char[] charBuffer;
    private int keyRepeat;
    private int activeSound;
    private Random rng;
    private int frameSkip;
    private int cameraX;
    private int currentSlot;
    private int limitB;
    private int inputCursor;
    private int frameCounter;
    private int fadeMode;
    private int baseSpeed;
    private int channelCount;
    private int animTick;
    private int bombCount;
    private int lastSelection;
    private int speedLevel;
    private int energy;
    public short[] frameTable;
    public boolean canPersist;
    public Object topText;
    public Object bottomText;
    public int bufferLimit;
    public char[] defaultText;
    public char[] hintText;
    public boolean autoPlay;
    public Sprite coinSprite;
    public Sprite currentItem;
    public char[] hintChars;
    public int bonusScoreA;
    public int bonusScoreB;
    public Vector popups;
    public byte[][] rawSounds;
    public Player[] players;
    public String[] soundNames;
    public int currentSound;
    public Object soundLock;
    public boolean cameraLocked;
    public int bonusScoreC;
    public int bonusScoreD;
    int lapCount;
    boolean bossDefeated;
    int[] bossDamage;
    int[] enemySpeeds;
    int[] bestTimes;
    int focusIndex;
    int centerFrame;
    int frameIndexBase;
    Sprite centerSprite;
    Sprite auxSprite;
    Sprite currentScreen;
    int autoMode;
    boolean crouching;
    int distance;
    int[] carPosition;
    int[] pattern;
    int angle;
    int rowBase;
    int cellSize;
    int rate;
    int energyBonus;
    int levelNumber;
    int[] carSize;
    int frameWidth;
    int bestTime;
    int maxLevel;
    Image background2;
    int[] effectParams;
    char[][] nameTable;
    int[][] levelCounts;
    char[][][] levelNames;
    char[][] helpText2;
    Image background3;
    boolean hasOwner;
    int iconSize;
    char[][] uiLabels;
    int stackPointer;
    int currentSpeed;
    Image bottomImage;
    Image overlayImage;
    int[] animValues;
    Sprite effectSprite;
    boolean hudVisible;
    Sprite menuSprite;
    int bestLevel;
    String titleText;
    String footerText;
    int cameraTilt;
    char[] digitsChars;
    int actionCode;
    boolean hasSession;
    boolean blinkOn;
    int argCount;
    int firstLimit;
    int[] achievements;
    short[] defaultValuesShort;
    int bonusScore;
    int bestTime2;
    int insertSlot;
    boolean debugMode;
    int[] altThresholds;
    int[] bestTimes2;
    int[][] flags2;
    int[] bestScores;
    int activeSlot;
    boolean active;
    int[] segmentLengths;
    int[] ghostPos;
    int[] currentPos;
    int collisionState;
    int stepRetries;
    int lateralVelocity;
    int auxFrameB;
    int aiTarget;
    int launchSpeed;
    int checkpointY;
    char[] inputBuffer;
    String gameType;
    String altText;
    boolean hasSideBar;
    Dialog dialogs;
    int currentSlotB;
    int menuIndex;
    int scrollOffset;
    int[] bitWidths;
    boolean frameReady;
    Object cacheLock;
    int tickCount;
    int[] scoreTable;
    int[] timeTable;
    int soundVolume;
    int loopCount;
    int timerValue;
    int stageIndex;
    int rewardIndex;

    // The flags are ignored; each overload only forwards to a longer one.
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
        new Object();
    }

    /**
     * Passes two false flags on, whatever the caller gave; drift is cleared only after that call
     * returns.
     */
    public GameScreen(boolean flag1,boolean flag2,boolean flag3){

        this(false,false);
        this.drift =0;
    }

    /**
     * Of the constructors shown, only this one allocates levelLimits, sizeTable, textBuffer,
     * bitWidths and defaultValuesShort.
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
        this.defaultValuesShort=new short[6];
        this.levelLimits=new int[9];

        // Nine limits that rise with the index: gaps of 7500 up to index 2, then 10000 per step,
        // ending at levelLimits[8] = 80000. Nothing sorts them, so any edit has to keep that
        // rising order by hand.
        levelLimits[0]=5000;
        levelLimits[1]=12500;
        levelLimits[2]=20000;
        levelLimits[3]=30000;
        levelLimits[4]=40000;
        levelLimits[5]=50000;
        levelLimits[6]=60000;
        levelLimits[7]=70000;
        levelLimits[8]=80000;
        // Six sizes falling from 10 to 3, the same count as the six slots of defaultValuesShort.
        this.sizeTable=new short[]{10,8,6,5,4,3};
        this.textBuffer=new char[8];
        // Four widths, all zero until written.
        this.bitWidths = new int[4];
        this.nameEntered=false;
    }
}
