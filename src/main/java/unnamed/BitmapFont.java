/*
 * Holds one drawable or resource object in one of several roles, and which role it plays depends
 * on the constructor that builds it. The roles are a canvas screen (an int state vector plus row
 * and command slots in data), a leaderboard (parallel arrays), a sprite sheet (a binary model plus
 * a comma-separated image list), a system font with its own colour, or one road strip that is
 * scaled and hazed once when it is built. The static loaders read jar resources and keep images
 * and font specs in hashtables. Each loader recreates its table when it finds it null, so callers
 * may drop the tables at any time. A sprite sheet builds its smaller depth copies on first use and
 * keeps them in parts, so later draws at the same depth reuse them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's own drawing and resource class. One object plays one of these roles:
 * a screen built by the canvas (menu rows, soft-key commands, timers, selection), an online
 * leaderboard result, a sprite sheet read from a .uspac file (optionally with depth-scaled
 * levels), a font, or one scaled road-texture strip. The static part loads and caches resources.
 */
public final class BitmapFont {
    /** Image cache by path; the canvas may null it, so every loader recreates it. */
    static Hashtable cachedImages;
    /** Font descriptors by font id; may be nulled like cachedImages. */
    static Hashtable cachedFonts;
    /** Off-screen image the race draws the newspaper photo into. */
    static Image buffer;
    /** Grey copy of that photo. */
    static Image greyImage;
    /** Two-letter code of the language last chosen. */
    static String language;

    // Screen role: [0] int[8] state, [1] rows, [2] row ids, [3] row targets, [4] left command,
    // [5] right command, [6] wrapped title, [7] scratch. State: [1] type, [2] selected entry,
    // [3] left key, [4] right key, [5] timeout, [6] repeat interval, [7] first line of the selection.
    public Object[] data;

    // Leaderboard role, filled by the community service.
    public int entryCount;
    /**
     * Per-entry values of the board, read by entry index alongside entryCount, as the community
     * tests read entryScores[0].
     */
    public String[] entryNames;
    public int[] entryScores;
    public String[] entryData;
    /** The player's 1-based rank on the board, 0 when unranked. */
    public int playerRank;

    // Sprite-sheet role.
    private short[] rects;
    /**
     * Indexed by the image field of a frame, rects[o + 4] in drawFrame.
     */
    private Image[] images;
    /**
     * Each row lists frame numbers; level hands the same arrays to every depth copy.
     */
    private short[][] animations;
    /** Depth levels: [0] is this sheet unscaled, [k] the sheet at scale (8-k)/8, built on use. */
    public Object[] parts;

    // Font role.
    private Font font;
    /**
     * An 0xRRGGBB value that drawChars always uses, so text colour never depends on the Graphics
     * colour.
     */
    private int color;

    // Road-tile role.
    public Image image;

    /** An empty screen of type 0. */
    public BitmapFont(boolean unused) {
        data = new Object[8];
        int[] state = new int[8];
        // Both key slots start at -3, and timeout and repeat start at -1, meaning none; type,
        // selection and first selected line stay 0.
        state[3] = -3;
        state[4] = -3;
        state[5] = -1;
        state[6] = -1;
        data[0] = state;
    }

    /** An empty leaderboard, filled by its creator. */
    public BitmapFont() {
        // Delegates to the screen constructor, so a leaderboard also carries a data array with
        // default state; its own int fields start at 0, which for playerRank means unranked until
        // filled.
        this(false);
    }

    /** The font registered under fontId by loadFont. */
    public BitmapFont(int fontId, boolean unused) {
        // spec is null when loadFont never registered this id or the table was dropped; the id
        // itself is then split into Font flags, e.g. FACE_PROPORTIONAL|STYLE_BOLD|SIZE_LARGE =
        // 64|1|16 = 81 gives face 64, style 1, size 16.
        String[] spec = cachedFonts == null ? null : (String[]) cachedFonts.get(new Integer(fontId));
        int face = fontId & (Font.FACE_MONOSPACE | Font.FACE_PROPORTIONAL);
        int style = fontId & (Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED);
        int size = fontId & (Font.SIZE_SMALL | Font.SIZE_LARGE);
        color = 0xFFFFFF;
        // A registered spec replaces the id bits entirely: any face word other than MONOSPACE or
        // SYSTEM means proportional, only BOLD gives a style, and a colour that is not hex makes
        // parseInt throw NumberFormatException.
        if (spec != null) {
            face = spec[0].equals("MONOSPACE") ? Font.FACE_MONOSPACE
                    : spec[0].equals("SYSTEM") ? Font.FACE_SYSTEM : Font.FACE_PROPORTIONAL;
            style = spec[1].equals("BOLD") ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
            size = spec[2].equals("SMALL") ? Font.SIZE_SMALL
                    : spec[2].equals("LARGE") ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
            color = Integer.parseInt(spec[3], 16);
        }
        font = Font.getFont(face, style, size);
    }

    /** A depth-scaled sprite sheet. */
    public BitmapFont(String model, String imageList) {
        // A bad model throws from readSheet; slot 0 of parts is this sheet and slots 1 to 7 stay
        // null until level builds them.
        readSheet(model, imageList);
        parts = new Object[8];
        parts[0] = this;
    }

    /**
     * One road strip: the texture scaled horizontally by hScale and vertically by vScale
     * (12-bit fixed point), then blended toward the haze colour by blend/4096.
     */
    public BitmapFont(String texture, int hScale, int vScale, int haze, int blend) {
        Image source = loadImage(texture);
        int w = source.getWidth();
        int h = source.getHeight();
        // Scales are 12-bit fixed point with 4096 = 1.0, so a 64-pixel width at hScale 2048 gives
        // 32; Math.max keeps a tiny scale from producing an empty image.
        int newW = Math.max(1, w * hScale >> 12);
        int newH = Math.max(1, h * vScale >> 12);
        int[] src = new int[w * h];
        source.getRGB(src, 0, w, 0, 0, w, h);
        int[] out = new int[newW * newH];
        // blend is clamped to 0..4096 and keep is the share of texture colour left; blend 1024
        // gives keep 3072, so a channel of 200 over haze 0 becomes (200*3072)>>12 = 150.
        int keep = 4096 - Math.min(4096, Math.max(0, blend));
        for (int y = 0; y < newH; y++) {
            for (int x = 0; x < newW; x++) {
                // Nearest-neighbour sampling: row y*h/newH and column x*w/newW stay below h and w
                // because y < newH and x < newW.
                int p = src[(y * h / newH) * w + x * w / newW];
                int r = mix(p >> 16 & 255, haze >> 16 & 255, keep);
                int g = mix(p >> 8 & 255, haze >> 8 & 255, keep);
                int b = mix(p & 255, haze & 255, keep);
                // Alpha is forced to opaque, and createRGBImage is called with processAlpha false,
                // so texture transparency does not carry into the strip.
                out[y * newW + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        image = Image.createRGBImage(out, newW, newH, false);
    }

    /**
     * The two weights keep and 4096-keep add up to 4096, so the result stays within 0..255 for
     * inputs in that range.
     */
    private static int mix(int c, int haze, int keep) {
        return (c * keep + haze * (4096 - keep)) >> 12;
    }

    // ---------------------------------------------------------------- resources

    /** A stream over a resource of the jar; throws when it is missing. */
    public static DataInputStream openStream(String path) throws IOException {
        // getResourceAsStream gives null for a missing resource; turning that into an IOException
        // with the path means callers handle one failure type.
        InputStream in = BitmapFont.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        return new DataInputStream(in);
    }

    /** The whole resource as bytes. */
    public static byte[] readResource(String path) throws IOException {
        DataInputStream in = openStream(path);
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // Reads until read returns 0 or -1; the finally block closes the stream even when a
            // read throws.
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** A PNG of the jar, cached by path. */
    public static Image loadImage(String path) {
        // The table is recreated here because clearCache or the canvas may have set it to null.
        if (cachedImages == null) {
            cachedImages = new Hashtable();
        }
        Image img = (Image) cachedImages.get(path);
        if (img == null) {
            try {
                // A failed load becomes an unchecked exception that names the path, so callers
                // need no throws clause, but a missing image aborts them.
                img = Image.createImage(path);
            } catch (IOException e) {
                throw new RuntimeException("missing image " + path);
            }
            // Only images that loaded are cached; a failed path is retried on the next call.
            cachedImages.put(path, img);
        }
        return img;
    }

    /** Drops the cached images; objects already built keep theirs. */
    public static void clearCache() {
        // The next loadImage starts an empty table, while sheets and strips keep the Image
        // references they already hold.
        cachedImages = null;
    }

    /**
     * Registers a font under each id. The resource is readable text of key=value lines
     * (face, style, size, color) naming the system font it stands for and its colour.
     */
    public static void loadFont(int[] ids, String path) {
        // These defaults stand for every key the resource leaves out, and for all four when it
        // cannot be read.
        String[] spec = {"PROPORTIONAL", "PLAIN", "MEDIUM", "FFFFFF"};
        String[] keys = {"face", "style", "size", "color"};
        try {
            String text = new String(readResource(path), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                // Lines split on '\n' and are trimmed, so a trailing '\r' from CRLF endings is
                // dropped.
                String line = text.substring(start, end).trim();
                int eq = line.indexOf('=');
                // eq > 0 skips lines with no '=' or a leading '='; unknown keys are ignored, a
                // later line for the same key wins, and "size = large" sets spec[2] to "LARGE".
                for (int k = 0; eq > 0 && k < keys.length; k++) {
                    if (line.substring(0, eq).trim().equals(keys[k])) {
                        spec[k] = line.substring(eq + 1).trim().toUpperCase();
                    }
                }
                start = end + 1;
            }
        } catch (IOException e) {
            // the defaults stand in for a missing descriptor
        }
        if (cachedFonts == null) {
            cachedFonts = new Hashtable();
        }
        for (int k = 0; k < ids.length; k++) {
            // Every id maps to the same spec array object.
            cachedFonts.put(new Integer(ids[k]), spec);
        }
    }

    /** Remembers the language the texts are read in. */
    public static void loadLanguage(Object midlet, String code) {
        // The midlet argument is not read; only the code is stored.
        language = code;
    }

    // ---------------------------------------------------------------- screen role

    private int[] state() {
        // Only objects built through the screen constructor have data, so these accessors suit
        // screens and leaderboards alone.
        return (int[]) data[0];
    }

    public int getType() {
        return state()[1];
    }

    public void setType(int type) {
        state()[1] = type;
    }

    public void setLeftCommand(Object command, int key) {
        data[4] = command;
        // The key goes into state[3] next to the command in data[4]; getTarget reads it back.
        state()[3] = key;
    }

    public void setRightCommand(Object command, int key) {
        data[5] = command;
        state()[4] = key;
    }

    /** Milliseconds until the screen's one-shot action, -1 for none. */
    public void setTimeout(int ms) {
        state()[5] = ms;
    }

    /** Milliseconds between the screen's repeated updates, -1 for none. */
    public void setRepeatInterval(int ms) {
        state()[6] = ms;
    }

    public void resetSelection() {
        // Zeroes both the selected entry and its cached first line, so the two stay consistent.
        state()[2] = 0;
        state()[7] = 0;
    }

    public int getSelectedIndex() {
        return state()[2];
    }

    public void setSelectedIndex(int index) {
        state()[2] = index;
        state()[7] = rowOf(index);
    }

    /** The id of the selected row, -1 when the screen has no rows. */
    public int getSelectedId() {
        int[] ids = (int[]) data[2];
        // The row ids are indexed by entry, not by text line; an out-of-range selection fails with
        // the array's own exception.
        return ids == null ? -1 : ids[state()[2]];
    }

    public char[][][] getRows() {
        return (char[][][]) data[1];
    }

    /** Text lines over all rows. */
    public int getRowCount() {
        char[][][] rows = getRows();
        // Passing rows.length sums the lines of every row; rows of 2, 1 and 3 lines give 6.
        return rows == null ? 0 : rowOf(rows.length);
    }

    /** The first text line of the given row. */
    public int rowOf(int entry) {
        char[][][] rows = getRows();
        int line = 0;
        // The loop stops at the entry or at the end of rows, so an entry past the end gives the
        // total, and null rows give 0.
        for (int k = 0; rows != null && k < entry && k < rows.length; k++) {
            line += rows[k].length;
        }
        return line;
    }

    /** The wrapped title lines. */
    public char[][] getTitleLines() {
        return (char[][]) data[6];
    }

    /** The key stored with a soft-key command. */
    public int getTarget(Object command) {
        // Commands are compared by reference; any command other than the one in data[5] yields the
        // left key.
        return command == data[5] ? state()[4] : state()[3];
    }

    // ---------------------------------------------------------------- sprite sheets

    /** A sprite sheet at its own size; the five ints and the object are not used. */
    public static BitmapFont loadSheet(String model, String imageList, int a, int b, int c, int d, int e, Object unused) {
        // Built through the leaderboard constructor, so the sheet also carries a screen data
        // array; unlike the two-string constructor, its parts has a single slot.
        BitmapFont sheet = new BitmapFont();
        sheet.readSheet(model, imageList);
        sheet.parts = new Object[] {sheet};
        return sheet;
    }

    /**
     * .uspac: u16 frames, u16 7, u16 images; per frame s16 x, y, w, h, image, srcX, srcY
     * (x, y relative to the anchor; image -1 = a layout rectangle only); u16 animations, each a
     * u16 length and that many s16 frames.
     */
    private void readSheet(String model, String imageList) {
        try {
            DataInputStream in = openStream(model);
            int frames = in.readUnsignedShort();
            int fields = in.readUnsignedShort();
            int count = in.readUnsignedShort();
            // The header's field count sets how many shorts are read per frame, frames*fields in
            // all after the three header shorts.
            rects = new short[3 + frames * fields];
            rects[0] = (short) frames;
            rects[1] = (short) fields;
            rects[2] = (short) count;
            for (int k = 3; k < rects.length; k++) {
                rects[k] = in.readShort();
            }
            // The animation table follows directly after the frame table in the same stream.
            animations = new short[in.readUnsignedShort()][];
            for (int k = 0; k < animations.length; k++) {
                animations[k] = new short[in.readUnsignedShort()];
                for (int f = 0; f < animations[k].length; f++) {
                    animations[k][f] = in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
            // Any read error, a short file included, becomes an unchecked exception that names the
            // model.
            throw new RuntimeException("bad sheet " + model);
        }
        // The image count comes from the header, and names are taken from the list in order, split
        // on commas and not trimmed; "a.png,b.png" with count 2 loads "a.png" and "b.png".
        images = new Image[rects[2]];
        int start = 0;
        for (int k = 0; k < images.length; k++) {
            int end = imageList.indexOf(',', start);
            if (end < 0) {
                end = imageList.length();
            }
            images[k] = loadImage(imageList.substring(start, end));
            start = end + 1;
        }
    }

    /** 3 header shorts (frames, 7, images), then x, y, w, h, image, srcX, srcY per frame. */
    public short[] getFrameRects() {
        return rects;
    }

    public Object getAnimations() {
        return animations;
    }

    /**
     * Steps an animation: the low word is the index used (0 again once past the end), the high
     * word the frame at that index.
     */
    public static long nextFrame(Object animations, int animation, int index) {
        // An index that is negative or past the end restarts at 0.
        short[] frames = ((short[][]) animations)[animation];
        int i = index >= frames.length || index < 0 ? 0 : index;
        // The frame goes in the high 32 bits and the index in the low 32; frames {4,5} at index 2
        // give i = 0 and the value (4L << 32) | 0, so the caller reads the frame as (int) (r >>
        // 32) and the index as (int) r.
        return ((long) frames[i] << 32) | (i & 0xFFFFFFFFL);
    }

    /**
     * Draws a frame. With align -1 the frame's anchor is at (x, y); otherwise the rectangle of
     * frame align has its top-left corner at (x, y).
     */
    public void drawFrame(Graphics g, int frame, int align, int x, int y) {
        // o is the offset of the frame's seven shorts: x, y, w, h, image, srcX, srcY.
        int o = 3 + 7 * frame;
        int w = rects[o + 2];
        int h = rects[o + 3];
        // Layout-only rectangles (image -1) and frames with no area draw nothing.
        if (rects[o + 4] < 0 || w <= 0 || h <= 0) {
            return;
        }
        if (align >= 0) {
            // Subtracting the align frame's offset places that frame's corner at (x, y); with an
            // align offset of (-10, -20), x = 100 puts the anchor at 110.
            x -= rects[3 + 7 * align];
            y -= rects[4 + 7 * align];
        }
        // Copies w by h pixels from (srcX, srcY) of the frame's image with no transform, at the
        // anchor plus the frame's offset.
        g.drawRegion(images[rects[o + 4]], rects[o + 5], rects[o + 6], w, h, 0, x + rects[o], y + rects[o + 1],
                Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a frame at the size for depth z (12-bit fixed point). */
    public void drawFrameVariant(Graphics g, int frame, int align, int x, int y, int depth) {
        // Depth picks a level index, and level builds or reuses that scaled copy.
        level(partIndex(depth)).drawFrame(g, frame, align, x, y);
    }

    public int getFrameHeight(int frame, int depth) {
        // 6 + 7*frame is the h field at o + 3, so this returns the height at the chosen level's
        // scale.
        return level(partIndex(depth)).rects[6 + 7 * frame];
    }

    /** Sheets are drawn at their own size up to depth 5.0, then smaller in eighths. */
    public static int partIndex(int depth) {
        // 20480 is 5.0 in the 12-bit depth scale; every depth up to it, zero and negatives
        // included, uses level 0, so the division below never sees zero.
        if (depth <= 20480) {
            return 0;
        }
        // Depth 40960 gives 8 - 163840/40960 = 4, drawn at 4/8; depth 24576 gives 8 - 6 = 2, drawn
        // at 6/8; the clamp keeps the smallest at 1/8.
        return Math.max(0, Math.min(7, 8 - 8 * 20480 / depth));
    }

    private BitmapFont level(int k) {
        // Each level is built once and stored in the unscaled sheet's parts array.
        if (parts[k] == null) {
            BitmapFont scaled = new BitmapFont();
            scaled.rects = new short[rects.length];
            // The three header shorts are copied unscaled because they are counts.
            System.arraycopy(rects, 0, scaled.rects, 0, 3);
            int num = 8 - k;
            for (int i = 3; i < rects.length; i++) {
                // image indices stay, positions and sizes scale
                scaled.rects[i] = (i - 3) % 7 == 4 ? rects[i] : (short) (rects[i] * num / 8);
            }
            scaled.images = new Image[images.length];
            for (int i = 0; i < images.length; i++) {
                scaled.images[i] = scale(images[i], num);
            }
            // Frame numbers do not change with scale, so the animation arrays are shared rather
            // than copied.
            scaled.animations = animations;
            // A scaled sheet's own parts holds only itself, so each level belongs to one base
            // sheet.
            scaled.parts = new Object[] {scaled};
            parts[k] = scaled;
        }
        return (BitmapFont) parts[k];
    }

    private static Image scale(Image source, int eighths) {
        int w = source.getWidth();
        int h = source.getHeight();
        // Nearest-neighbour downscale to eighths/8: 16x16 at 6 gives 12x12, and pixel x = 11 reads
        // source column 11*8/6 = 14.
        int newW = Math.max(1, w * eighths / 8);
        int newH = Math.max(1, h * eighths / 8);
        int[] src = new int[w * h];
        source.getRGB(src, 0, w, 0, 0, w, h);
        int[] out = new int[newW * newH];
        for (int y = 0; y < newH; y++) {
            for (int x = 0; x < newW; x++) {
                out[y * newW + x] = src[(y * 8 / eighths) * w + x * 8 / eighths];
            }
        }
        // processAlpha is true here, so sprite transparency survives, unlike the opaque road
        // strips.
        return Image.createRGBImage(out, newW, newH, true);
    }

    // ---------------------------------------------------------------- font role

    public int getHeight() {
        return font.getHeight();
    }

    public int charsWidth(char[] chars, int offset, int length) {
        return font.charsWidth(chars, offset, length);
    }

    /**
     * Draws in the font's own colour, whatever the Graphics colour is; anchor bit 512 draws the
     * text dimmed.
     */
    public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        int previous = g.getColor();
        Font previousFont = g.getFont();
        // Dimming halves each channel: the shift moves the bits down and the 0x7F7F7F mask clears
        // those that crossed channel borders, so 0xFFFFFF becomes 0x7F7F7F.
        g.setColor((anchor & 512) != 0 ? (color >> 1) & 0x7F7F7F : color);
        g.setFont(font);
        // Bit 512 is removed so that Graphics receives only the standard anchor bits.
        g.drawChars(chars, offset, length, x, y, anchor & ~512);
        // Font and colour are restored in reverse order, leaving later drawing on g unaffected.
        g.setFont(previousFont);
        g.setColor(previous);
    }

    // ---------------------------------------------------------------- road-tile role

    public void drawRegion(Graphics g, int srcX, int srcY, int w, int h, int transform, int x, int y) {
        // The strip is drawn with a top-left anchor, so x and y give its corner.
        g.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
