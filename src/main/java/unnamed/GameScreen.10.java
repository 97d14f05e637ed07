package unnamed;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
   private volatile boolean running;
   volatile boolean ready;
   private Object lock;
   public static int pendingIndex = -1;
   public static int[][] checkpointTimes;
   public static int lastCheckpoint;
   static int trackLength;
   static int dirRight;
   static int boostEnergy;
   static int baseline;
   protected int cursorCol;
   protected int bottomY;
   protected char[] buffer;
   private int phase;
   private Vector commandList;
   private boolean compact;
   private int[] angles;
   private char[][] labels;
   private long frameTimeMs;
   private boolean closing;
   private boolean exitPending;
   private char[][] lines;
   private int selectedIndex;
   private int[] bitWidths;
   private int chosenIndex;
   private long elapsedMs;
   private boolean lowMemory;
   private int[] depths;
   private long startTime;
   private Vector entities;
   private int[] lineWidths;
   private int itemCount2;
   private int gridWidth;
   private int frameWidth;
   private boolean cameraLocked;
   private int hudX;
   private int borderColor;
   private byte[] levelData;
   private byte[] imageData;
   private short[] firstObstacle;
   private short[] lastObstacle;
   private int lastTouchX;
   private int lastTouchY;
   private int autoMode;
   private int animIndex;
   private int bestTime3;
   private int comboTimer;
   private int[] operandStack;
   private int heroLevel;
   private char[][] bossNames;
   private BitmapFont font;
   private Image backgroundImage;
   private Object emptyLabel;
   private int[] bounceTable;
   private byte[] eventTypes;
   private int selectedLevel;
   private int maxLineLength;
   private int levelcounter;
   private int cameraX;
   private int bombCount;
   private int flashTicks;
   private int frameSkip;
   public short[] frameTable;
   public Object topText;
   public Object bottomText;
   public char[] defaultText;
   public BitmapFont currentItem;
   public char[] hintChars;
   public int command;
   public Player[] players;
   public int cachedCount;
   public Object soundLock;
   public boolean enabled;
   public int activeSound2;
   int maxLevel;
   int bestTime;
   int lapTime;
   int scoreValue;
   int timeLeft;
   int speedValue;
   int velocity;
   int posX;
   int levelNumber;
   int posZ;
   int currentRow;
   int stageIndex;
   int bestLevel;
   String titleText;
   String footerText;
   int damageCount;
   int[] scoreTable;
   int[][] rectTable;
   char[] inputBuffer;
   boolean hasSideBar;
   int limitB;
   Object cacheLock;
   int languageIndex;
   int[] flagsA;
   int[] flagsB;
   int cameraMode;
   int damping;
   int originX;
   int cameraOffset;

   public final void setInputText(String text) {
      // Only text that differs from what is shown replaces the buffer, so setting the same text
      // again does not rerun checkPrompt.
      if (text == null || !new String(this.getDisplayText(false)).equals(text)) {
         this.inputBuffer = text.toCharArray();
         this.checkPrompt(-1);
      }
   }

   public final void setPromptText(String text) {
      this.inputBuffer = this.defaultText;
      this.saveFlags(-1);
      this.checkPrompt(-1);
      this.hintChars = text.toCharArray();
      this.loadScene(57);
      this.hasSideBar = false;
   }

   public final void setTitleText(String text) {
      this.inputBuffer = text.toCharArray();
      this.saveFlags(-1);
      this.checkPrompt(-1);
      this.loadScene(51);
   }

   public final void resetView() {
      this.dispatchPending();
      this.checkPrompt(-1);
      this.saveFlags(-1);
   }

   private void setScrollOffset(int x, int y) {
      this.cameraX = x;
      this.animIndex = y;
      this.loadScene(50);
   }

   protected final void moveCamera(int x, int y) {
      this.cameraX = x;
      this.animIndex = y;
      this.loadScene(50);
   }

   public final void restartScene() {
      this.loadScene(this.command);
   }

   public final void decayCounter() {
      // Clamped so repeated calls stop at 0.
      this.cachedCount = Math.max(this.cachedCount - 1, 0);
   }

   private int getViewHeight() {
      // Image height plus a 40% border above and below: a 50-pixel image gives 20 + 50 + 20 = 90.
      return this.backgroundImage.getHeight() + (this.getBorderHeight() << 1);
   }

   protected final int getCurrentSpeed() {
      // levelData bytes index the tables directly, so each must lie from 0 to the table length
      // minus 1.
      return this.depths[this.levelData[this.currentRow]];
   }

   protected final int getCurrentIndex() {
      return this.levelData[this.currentRow];
   }

   private int peekOperand() {
      return this.operandStack[this.heroLevel];
   }

   public final int popOperand() {
      this.topText = this.emptyLabel;
      this.bottomText = null;
      // heroLevel indexes the top element. The callback gets the old top and the new top after the
      // decrement. Popping with heroLevel at 0 throws.
      this.onOperandChange(this.operandStack[this.heroLevel], this.operandStack[--this.heroLevel]);
      this.dispatchPending();
      return this.operandStack[this.heroLevel];
   }

   public final void pushOperand(int value) {
      int old = this.operandStack[this.heroLevel];
      // operandStack holds 10 entries including the base, so at most 9 pushes fit above it.
      this.operandStack[++this.heroLevel] = value;
      this.onOperandChange(old, value);
   }

   public final void replaceTopOperand(int value) {
      int old = this.operandStack[this.heroLevel];
      this.operandStack[this.heroLevel] = value;
      this.onOperandChange(old, value);
   }

   /**
    * Synchronized so the command, both timers and the current item change together for other
    * synchronized callers.
    */
   public final synchronized void loadScene(int command) {
      this.command = command;
      this.elapsedMs = 0L;
      this.startTime = 0L;
      this.currentItem = this.layoutItem(command);
      // The texts are replaced, not merged, and come from slots 4 and 5 of the new item.
      this.topText = this.currentItem.labels[4];
      this.bottomText = this.currentItem.labels[5];
   }

   public final void resetState() {
      this.entities = null;
      this.command = 0;
      this.currentItem.setMode(0);
      this.currentItem.labels[6] = null;
      this.currentItem.setSlot((Object)null, -3);
      this.currentItem.setAlt((Object)null, -3);
      this.currentItem.setIndex(-1);
      this.currentItem.setFlag(-1);
      this.currentItem.refresh();
   }

   protected final void initLayout() {
      // Evaluates to 176, so originX becomes 0 and flashTicks 32 (208 - 176).
      trackLength = Math.min(176, 208);
      dirRight = 0;
      // In 12-bit fixed point these are 4.0 and -5.0.
      boostEnergy = 16384;
      baseline = -20480;
      cameraMode = 0;
      originX = 176 - trackLength >> 1;
      flashTicks = 208 - trackLength;
   }

   public final void initBuffers() {
      flagsA = new int[23];
      flagsB = new int[23];
      this.cacheLock = new Object();
   }

   // The constructor overloads differ only in arity and chain into one another.
   public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14) {
      // The chained constructors finish first, so the fields below are set afterwards. commandList
      // has to exist before the addLine calls.
      this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
      this.levelcounter = -1;
      this.maxLineLength = 0;
      this.commandList = new Vector();
      this.lock = new Object();
      this.labels = new char[3][];
      this.initBuffers();
      this.addLine("#2005");
      this.addLine("#2006");
      // ready is volatile and written last, so a thread that reads it as true also sees every
      // field set above.
      this.ready = true;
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
      this.limitB = 0;
      this.levelNumber = 0;
   }

   public GameScreen() {
      this(false);
      // operandStack exists only once the whole chain has returned. heroLevel 0 makes slot 0 the
      // base entry.
      this.operandStack = new int[10];
      this.heroLevel = 0;
   }

   public final void initRectTable() {
      this.rectTable = new int[16][4];
   }

   public final void showNotify() {
      // The platform calls this when the canvas gains the display, so play resumes with
      // visibility.
      this.resumeGame();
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
      this.selectedLevel = -1;
   }

   public GameScreen(boolean flag1, boolean flag2) {
      this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
      this.lastTouchX = -1;
      this.lastTouchY = -1;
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
         BitmapFont.loadLanguage(AppHolder.midlet, code);
      }
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
      // Disabling flushes pending work. Enabling does nothing further.
      if (!enabled) {
         this.dispatchPending();
      }
   }

   public static final int scaledReciprocal(int value) {
      // 16384 is 4.0 in this format, so this returns 4 / value, and zero maps to 0 instead of
      // throwing. Example: value 8192 (2.0) gives 8192.
      return value != 0 ? divFixed(16384, value) : 0;
   }

   private int computeProgress() {
      // This is the fraction of comboTimer left after bestTime3: comboTimer 100 and bestTime3 25
      // give 3072 (0.75). A zero comboTimer returns -4096 (-1.0) rather than dividing.
      return this.comboTimer != 0 ? (this.comboTimer - this.bestTime3 << 12) / this.comboTimer : -4096;
   }

   public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // The comparisons are strict, so rectangles that only share an edge do not overlap. A zero
      // width or height never overlaps anything.
      return x2 < x1 + w1 && x2 + w2 > x1 && y2 < y1 + h1 && y2 + h2 > y1;
   }

   public final int drawHeaderImage(Graphics graphics, int offset) {
      if (this.backgroundImage != null) {
         int height = this.backgroundImage.getHeight() + 3;
         // Anchor 20 is TOP | LEFT. The returned height adds 3 pixels of spacing, and 0 means no
         // image was drawn.
         graphics.drawImage(this.backgroundImage, offset, offset, 20);
         return height;
      }
      return 0;
   }

   private int computeOffset(int index, int value, int x) {
      if (this.angles[index] != 0) {
         // The entry's magnitude sets the size of the offset and its sign the direction. A zero
         // entry means no offset.
         int offset = Math.abs(this.angles[index]) - sqrtFixed(x - mulFixed(value, value));
         return this.angles[index] < 0 ? -offset : offset;
      }
      return 0;
   }

   private int computeScaledValue(int index, int first, int second, int third) {
      if (this.angles[index] != 0) {
         // The angle term runs first and its result feeds the depth term, so the order matters.
         // Each division is reached only when its table entry is nonzero.
         first = mulFixed(Math.abs(this.angles[index]), sinFixed(mulFixed(divFixed(first, second), 25735)));
      }

      if (this.depths[index] != 0) {
         first = mulFixed(Math.abs(this.depths[index]), sinFixed(mulFixed(divFixed(first, third), 25735)));
      }

      return first;
   }

   protected final int getSpeedBoost(int factor) {
      int gap = this.getCurrentDepth() - this.cameraOffset;
      int index = this.currentRow;
      // Short-circuit evaluation means index only advances when the gap between the current row's
      // depth and cameraOffset is below 20480 (5.0). The next row is then used instead, wrapping
      // to row 0 past the end of levelData.
      if (gap < 20480 && ++index == this.levelData.length) {
         index = 0;
      }

      byte entry = this.levelData[index];
      // A zero angle gives 0 without dividing. Otherwise factor is divided by the angle in fixed
      // point and multiplied by 7.
      return (this.angles[entry] != 0 ? divFixed(factor, this.angles[entry]) : 0) * 7;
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
      int secs = value / 10;
      buf[7] = (char)('0' + secs % 10);
      int mins = secs / 10;
      buf[6] = (char)('0' + mins % 10);
      int hours = mins / 10;
      int rem = hours % 60;
      buf[5] = '.';
      buf[3] = (char)('0' + rem / 10);
      buf[4] = (char)('0' + rem % 10);
      buf[2] = ':';
      buf[1] = (char)('0' + hours / 60 % 10);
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

      return ((MIDlet)AppHolder.midlet).getAppProperty("UNITYGAMECATALOGURL") != null;
   }

   public final void openUrl(String url) {
      // Any failure is swallowed, so callers get no sign that nothing opened.
      try {
         ((MIDlet)AppHolder.midlet).platformRequest(url);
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

         this.activeSound2 = -1;
         this.bombCount = 0;
      }
   }

   protected final void setLabels(int level, String title, String footer) {
      this.bestLevel = level;
      this.titleText = title;
      this.footerText = footer;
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
      int[] v = new int[]{x, y};
      return v;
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

   public static int[] rotateVec2Around(int[] src, int angle, int[] out) {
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

   private void setTextLayout(char[] text, int itemCount, char[][] rows, int borderColor) {
      // Wraps to 168 pixels, 8 less than the 176-pixel screen. The rows argument is not used.
      this.bossNames = wrapText(this.font, text, 168, null);
      this.itemCount2 = itemCount;
      this.borderColor = borderColor;
   }

   public final void addLine(String line) {
      this.commandList.addElement(line);
      // Tracks the longest line in characters, not pixels.
      this.maxLineLength = Math.max(line.length(), this.maxLineLength);
   }

   public final void keyReleased(int key) {
      this.applyDelta(key, 2);
   }

   private static int wrapFixed(int value, int unused) {
      // The right-then-left shift floors the fixed quotient to a whole number, so the result lies
      // from 0 up to 25734 even for negative input. Example: 30000 gives 4266, and -1000 gives
      // 24734.
      return value - mulFixed(divFixed(value, 25734) >> 12 << 12, 25734);
   }

   private static int toAngleFixed(int value, int scale) {
      // Maps 0..trackLength onto -1.0..+1.0 before scaling. trackLength is 0 until initLayout
      // runs, and this divides by it. With trackLength 176, value 88 gives 0 and value 176 gives
      // scale.
      return mulFixed((value << 1 << 12) / trackLength - 4096, scale);
   }

   protected static final int computeDepthScale(int value, int unused) {
      // Maps value from 0..trackLength onto +1.0 down to -1.0, then divides -boostEnergy by that.
      // With boostEnergy 16384, value 0 gives position 4096 and a result of -16384. Value at half
      // of trackLength makes position 0, and divFixed throws.
      int position = (trackLength - value << 12 << 1) / trackLength - 4096;
      return divFixed(1 * (0 - boostEnergy), position);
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
      // Measured relative to the track centre. With trackLength 176, x of 88 returns 20480.
      int half = trackLength >> 1;
      int base = toAngleFixed(half, 20480);
      return toAngleFixed(half + x, 20480) - base;
   }

   public final int getFrameY() {
      // frameTable holds 8 shorts per entry, x at offset 0 and y at offset 1. cachedCount 2 reads
      // slots 16 and 17.
      return this.frameTable[(this.cachedCount << 3) + 1];
   }

   public final int getFrameX() {
      int index = this.cachedCount << 3;
      return this.frameTable[index];
   }

   public final int getBorderHeight() {
      return (this.backgroundImage.getHeight() << 2) / 10;
   }

   public final int getOffsetY() {
      return this.flashTicks + (this.damping >> 12);
   }

   protected final int getCurrentDepth() {
      int index = this.getCurrentIndex();
      return this.bitWidths[index];
   }

   /**
    * checkpointTimes is a stack of reusable 3-int arrays, and lastCheckpoint is the index of its
    * top. pushVec returns an array to it and popVec hands one out. Popping past index 0 throws
    * ArrayIndexOutOfBoundsException.
    */
   public static void pushVec(int[] v) {
      ++lastCheckpoint;
      checkpointTimes[lastCheckpoint] = v;
   }

   public static int[] popVec() {
      int[] v = checkpointTimes[lastCheckpoint];
      // Zeroed so a caller never sees the previous user's values.
      v[0] = 0;
      v[1] = 0;
      v[2] = 0;
      int[] result = v;
      --lastCheckpoint;
      return result;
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
      this.enabled = true;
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

}
