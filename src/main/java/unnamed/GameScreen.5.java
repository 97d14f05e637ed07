package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable
{

    private volatile boolean running;
    public static int lastScreenId = -1;
    protected int cursorCol;
    protected int bottomY;
    protected char textBuffer[];
    private int stateCounter;
    private int count;
    private Thread gameThread;
    private char lines[][];
    private int selectedOption;
    private int animState;
    private int tickCount;
    private int layoutMode;
    private int waitTicks;
    private char labels2[][];
    private BitmapFont bodyFont;
    private BitmapFont font;
    private Object cmdAccept;
    private Object cmdCancel;
    private Object altSoftKey;
    private Object alternateLeftKey;
    private Object alternateRightKey;
    private Object cmdExtra;
    private Object cmdAlt;
    private char boardChars[];
    private int auxCounter;
    public int currentScreenId;
    public char defaultText[];
    public char hintText[];
    public BitmapFont currentItem;
    public char hintChars[];
    public int bonusScore2;
    public boolean cameraLocked;
    int flagValue;
    BitmapFont overlayMenu;
    Image backgroundImage;
    int levelCounts[][];
    char levelNames[][][];
    char helpText2[][];
    Image logoImage;
    boolean hasOwner;
    char extraLines[][];
    int statusValue;
    BitmapFont menuSprite;
    boolean hasSession;
    boolean blinkOn;
    int firstLimit;
    int auxValues[];
    boolean debugMode;
    int altThresholds[];
    int flags2[][];
    int activeSlot;
    String gameType;
    boolean hasSideBar;
    int currentSlot;
    int limitB;

    protected final BitmapFont buildScreen(int n)
    {
        switch (n) {
            case 0:
                addItem(0, 1, null, -2, -3, altSoftKey, cmdCancel, font);
                addText(0, 0, lookupText(118, helpText2, 1), null, -1, font);
                addText(0, 1, lookupText(119, helpText2, 1), null, -1, font);
                addText(0, 2, lookupText(120, helpText2, 1), null, -1, font);
                addText(0, 3, lookupText(121, helpText2, 1), null, -1, font);
                addText(0, 4, lookupText(122, helpText2, 1), null, -1, font);
                return takeLevelData();
            case 1:
            {
                addItem(1, 14, null, -2, -1, alternateLeftKey, alternateRightKey, font);
                char[][] temp = new char[1][];
                temp[0] = Integer.toString(count).toCharArray();
                int textId;
                if (!cameraLocked) {
                    if (count <= 1)
                        textId = 103;
                    else
                        textId = 105;
                } else if (count > 1) {
                    textId = 106;
                } else {
                    textId = 104;
                }
                addText(1, 0, lookupText(textId, helpText2, 1), temp, -1, bodyFont);
                BitmapFont screen = takeLevelData();
                screen.setDelay(1000);
                return screen;
            }
            case 2:
            case 8:
            case 86:
            case 87:
                break;
            case 4:
            {
                addItem(4, 5, null, -3, -3, cmdAccept, cmdCancel, font);
                if (!hasOwner)
                    addText(4, 0, new char[0], null, -1, font);
                else
                    addText(4, 0, lookupText(102, helpText2, 1), null, -1, font);
                BitmapFont screen = takeLevelData();
                screen.setDelay(600);
                screen.setTimeout(10000);
                return screen;
            }
            case 5:
            {
                addItem(5, 6, null, -3, -3, cmdAccept, cmdCancel, font);
                if (hasOwner)
                    addText(5, 0, lookupText(102, helpText2, 1), null, -1, font);
                else
                    addText(5, 0, new char[0], null, -1, font);
                addText(5, 0, lookupText(234, helpText2, 1), null, -1, bodyFont);
                BitmapFont screen = takeLevelData();
                screen.setDelay(600);
                screen.setTimeout(2000);
                return screen;
            }
            case 6:
            {
                backgroundImage = null;
                logoImage = null;
                if (hasSession)
                    saveFlags(-1);
                addItem(6, 15, lookupText(109, helpText2, 1), -2, 19, altSoftKey, cmdExtra, font);
                if (boardChars.length != 0) {
                    addText(6, 0, lookupText(174, helpText2, 1), null, -1, font);
                }
                if (boardChars.length == 0) {
                    addText(6, 2, lookupText(175, helpText2, 1), null, -1, font);
                } else {
                    addText(6, 2, lookupText(175, helpText2, 1), null, 21, font);
                }
                addText(6, 1, lookupText(176, helpText2, 1), null, -1, font);
                if (hasMainText() && !hasSideBar) {
                    if (!gameType.equals("") && !gameType.equals("")) {
                        if (!gameType.equals(""))
                            addText(6, 65, lookupText(150, helpText2, 1), null, 65, font);
                        else
                            addText(6, 65, lookupText(143, helpText2, 1), null, 65, font);
                    } else {
                        addText(6, 65, lookupText(125, helpText2, 1), null, 65, font);
                    }
                }
                addText(6, 4, lookupText(116, helpText2, 1), null, 7, font);
                if (isCatalogAvailable()) {
                    addText(6, 5, lookupText(117, helpText2, 1), null, 9, font);
                }
                if (!hasMainText()) {
                    addText(6, 6, lookupText(178, helpText2, 1), null, 10, font);
                }
                addText(6, 7, lookupText(9, labels2, 0), null, 15, font);
                addText(6, 8, lookupText(115, helpText2, 1), null, 18, font);
                addText(6, 9, lookupText(114, helpText2, 1), null, 19, font);
                BitmapFont screen = takeLevelData();
                currentSlot = 0;
                activeSlot = 0;
                return screen;
            }
            case 7:
            {
                addItem(7, 1, lookupText(116, helpText2, 1), -2, 6, altSoftKey, cmdCancel, font);
                addText(7, 0, lookupText(112, helpText2, 1), null, -1, font);
                char[] label = lookupText(28, labels2, 0);
                char[][] args = new char[1][];
                char[] value;
                if (cameraLocked)
                    value = lookupText(26, labels2, 0);
                else
                    value = lookupText(27, labels2, 0);
                args[0] = value;
                addText(7, 1, label, args, -1, font);
                addText(7, 2, lookupText(232, helpText2, 1), null, 49, font);
                return takeLevelData();
            }
            case 9:
                if (isCatalogAvailable()) {
                    addItem(9, 14, null, -1, 6, alternateLeftKey, alternateRightKey, font);
                    addText(9, 0, lookupText(107, helpText2, 1), null, -1, bodyFont);
                    return takeLevelData();
                }
                break;
            case 10:
                addItem(10, 1, lookupText(178, helpText2, 1), -2, 6, cmdAccept, cmdCancel, font);
                addText(10, 0, lookupText(178, helpText2, 1), null, 12, font);
                addText(10, 1, lookupText(179, helpText2, 1), null, 11, font);
                return takeLevelData();
            case 11:
            {
                addItem(11, 1, lookupText(179, helpText2, 1), 14, 10, cmdAccept, cmdCancel, font);
                for (int i = 0; i < 16; i++) {
                    addText(11, 0, lookupText(cursorCol + i, labels2, 0), null, -1, font);
                }
                return takeLevelData();
            }
            case 12:
                return buildMenu(12, cmdAccept, -2, cmdCancel, 10);
            case 13:
                return buildMenu(13, cmdAccept, -2, null, -3);
            case 14:
            {
                Object accept = cmdAccept;
                Object cancel = cmdCancel;
                int selected = currentItem.getSelectedIndex();
                addItem(14, 7, lookupText(cursorCol + selected, labels2, 0), -2, 11, accept, cancel, font);
                int length = levelCounts[selected].length;
                for (int k = 0; k < length; k++) {
                    addText(14, k + 1, formatEntry(k + 1, levelNames[selected][k], levelCounts[selected][k], true), null, -1, bodyFont);
                }
                return takeLevelData();
            }
            case 15:
                return openMenu(n, 6);
            case 16:
            case 17:
                return openMenu(n, 15);
            case 18:
            {
                // application name, version and vendor from the JAD/manifest
                char[][] info = new char[3][];
                String name = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Name");
                if (name == null) {
                    name = "??";
                }
                info[0] = name.toCharArray();
                String version = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Version");
                if (version == null) {
                    version = "?.?.?";
                }
                info[1] = version.toCharArray();
                String vendor = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Vendor");
                if (vendor == null) {
                    vendor = "??";
                }
                info[2] = vendor.toCharArray();
                return buildInfoMenu(18, 9, 6, helpText2, 1, 113, info, lookupText(115, helpText2, 1));
            }
            case 19:
                addItem(19, 14, null, -1, 6, alternateLeftKey, alternateRightKey, font);
                addText(19, 0, lookupText(111, helpText2, 1), null, -1, bodyFont);
                return takeLevelData();
            case 20:
                addItem(20, 1, lookupText(112, helpText2, 1), -2, 7, altSoftKey, cmdCancel, font);
                addText(20, 0, lookupText(118, helpText2, 1), null, -1, font);
                addText(20, 1, lookupText(119, helpText2, 1), null, -1, font);
                addText(20, 2, lookupText(120, helpText2, 1), null, -1, font);
                addText(20, 3, lookupText(121, helpText2, 1), null, -1, font);
                addText(20, 4, lookupText(122, helpText2, 1), null, -1, font);
                return takeLevelData();
            case 21:
                hasMainText();
                addItem(21, 14, null, -1, 6, alternateLeftKey, alternateRightKey, font);
                addText(21, 0, lookupText(177, helpText2, 1), null, -1, font);
                return takeLevelData();
            case 22:
            {
                char[] hel = defaultText;
                if (!isBufferFull())
                    hel = concatChars(hel, new char[]{});
                int sk = (defaultText.length != 0) ? -1 : -3;
                Object actionSk = (defaultText.length != 0) ? cmdAccept : null;
                Object backSk = (defaultText.length == 0) ? cmdCancel : cmdAlt;
                addItem(22, 3, null, sk, -1, actionSk, backSk, font);
                addText(22, 0, lookupText(108, helpText2, 1), null, -1, font);
                addText(22, 1, hel, null, -1, font);
                return takeLevelData();
            }
            case 23:
                addItem(23, 2, null, -2, -3, cmdAccept, cmdCancel, font);
                addText(23, 0, lookupText(110, helpText2, 1), null, -1, bodyFont);
                return takeLevelData();
            case 24:
                addItem(24, 10, lookupText(182, helpText2, 1), -2, -1, altSoftKey, cmdCancel, font);
                addText(24, 11, lookupText(76 + activeSlot, labels2, 0), null, -1, font);
                addText(24, 12, lookupText(180, helpText2, 1), null, 25, font);
                return takeLevelData();
            case 25:
                addItem(25, 2, lookupText(76 + activeSlot, labels2, 0), -2, -1, cmdAccept, cmdCancel, font);
                addText(25, 1, lookupText(200 + activeSlot, helpText2, 1), null, -1, bodyFont);
                return takeLevelData();
            case 26:
            case 27:
            {
                char[] title = lookupText(183, helpText2, 1);
                Object as;
                if (blinkOn && currentSlot > firstLimit || !blinkOn && currentSlot > limitB)
                    as = null;
                else
                    as = altSoftKey;
                addItem(n, 10, title, -2, -1, as, cmdCancel, font);
                char[] slotName = lookupText(cursorCol + currentSlot, labels2, 0);
                char[] line;
                if (blinkOn && currentSlot > firstLimit || !blinkOn && currentSlot > limitB) {
                    char[] status = lookupText(172, helpText2, 1);
                    line = concatChars(concatChars(slotName, new char[]{}), status);
                } else {
                    char[] status = lookupText(173, helpText2, 1);
                    line = concatChars(concatChars(slotName, new char[]{}), status);
                }
                addText(n, 14, line, null, -1, font);
                char[] more = lookupText(180, helpText2, 1);
                int target;
                if (n != 26)
                    target = 29;
                else
                    target = 28;
                addText(n, 15, more, null, target, font);
                return takeLevelData();
            }
            case 28:
            case 29:
                addItem(28, 2, lookupText(cursorCol + currentSlot, labels2, 0), -2, -1, cmdAccept, cmdCancel, font);
                addText(28, 1, lookupText(bottomY + currentSlot, helpText2, 1), null, -1, bodyFont);
                return takeLevelData();
            case 30:
            case 31:
            {
                char[] title = lookupText(235, helpText2, 1);
                int back;
                if (n == 31)
                    back = 27;
                else
                    back = 26;
                addItem(30, 10, title, -2, back, altSoftKey, cmdCancel, font);
                addText(30, 9, lookupText(181, helpText2, 1), null, -1, font);
                int slot = currentSlot;
                boolean flagged = flags2[slot][3] != 0;
                if (flagged)
                    addText(30, 10, lookupText(227, helpText2, 1), null, -1, font);
                if (hasMainText() && !hasSideBar) {
                    addText(30, 11, lookupText(228, helpText2, 1), null, -1, font);
                    addText(30, 12, lookupText(229, helpText2, 1), null, -1, font);
                }
                return takeLevelData();
            }
            case 33:
                addItem(33, 2, null, -2, -1, cmdAccept, null, font);
                return takeLevelData();
            case 49:
                addItem(2, 14, null, -1, -1, alternateLeftKey, alternateRightKey, font);
                addText(2, 0, lookupText(233, helpText2, 1), null, -1, bodyFont);
                return takeLevelData();
            default:
                if (hasMainText()) {
                    switch (n) {
                        case 50:
                            return createScreen();
                        case 51:
                            addItem(51, 1, lookupText(168, helpText2, 1), -1, -3, altSoftKey, cmdCancel, font);
                            addText(51, 0, new StringBuffer().append(new String(lookupText(159, helpText2, 1))).append(" ")
                                    .append(new String(getDisplayText(true))).toString().toCharArray(), null, -1, font);
                            addText(51, 1, lookupText(169, helpText2, 1), null, -1, font);
                            return takeLevelData();
                        case 52:
                            addItem(52, 1, lookupText(167, helpText2, 1), -1, -3, altSoftKey, cmdCancel, font);
                            if (!gameType.equals("") && !gameType.equals("")) {
                                if (gameType.equals(""))
                                    addText(52, 0, lookupText(148, helpText2, 1), null, -1, font);
                                else
                                    addText(52, 0, lookupText(151, helpText2, 1), null, -1, font);
                            } else {
                                addText(52, 0, lookupText(127, helpText2, 1), null, -1, font);
                            }
                            addText(52, 1, lookupText(169, helpText2, 1), null, -1, font);
                            return takeLevelData();
                        case 53:
                        {
                            if (!gameType.equals("") && !gameType.equals("") && !gameType.equals("")) {
                                char[] entered = defaultText;
                                if (!isBufferFull())
                                    entered = concatChars(entered, new char[]{});
                                char[] title = lookupText(160, helpText2, 1);
                                Object actionSk = (defaultText.length != 0) ? cmdAccept : null;
                                Object backSk = (defaultText.length != 0) ? cmdAlt : cmdCancel;
                                addItem(53, 3, title, -1, -1, actionSk, backSk, font);
                                addText(53, 1, lookupText(161, helpText2, 1), null, -1, font);
                                addText(53, 2, entered, null, -1, font);
                                BitmapFont screen = takeLevelData();
                                screen.setSelectedIndex(0);
                                return screen;
                            }
                            char[] entered = defaultText;
                            if (!isBufferFull())
                                entered = concatChars(entered, new char[]{});
                            char[] hint = hintText;
                            char[] title = lookupText(160, helpText2, 1);
                            Object actionSk = (defaultText.length != 0) ? altSoftKey : null;
                            Object backSk = (defaultText.length != 0) ? cmdAlt : cmdCancel;
                            addItem(53, 3, title, -1, -1, actionSk, backSk, font);
                            addText(53, 1, lookupText(161, helpText2, 1), null, -1, font);
                            if (entered.length == 0)
                                addText(53, 2, new char[0], null, -1, font);
                            else
                                addText(53, 2, entered, null, -1, font);
                            addText(53, 3, lookupText(162, helpText2, 1), null, -1, font);
                            if (hint.length == 0)
                                addText(53, 4, new char[0], null, -1, font);
                            else
                                addText(53, 4, hint, null, -1, font);
                            return takeLevelData();
                        }
                        case 54:
                        {
                            if (!gameType.equals("") && !gameType.equals("") && !gameType.equals("")) {
                                break;
                            }
                            char[] hele = concatChars(hintText, new char[]{});
                            char[] entered = defaultText;
                            char[] title = lookupText(160, helpText2, 1);
                            Object actionSk = (hintText.length == 0) ? null : altSoftKey;
                            Object backSk = (hintText.length != 0) ? cmdAlt : cmdCancel;
                            addItem(54, 4, title, -1, -1, actionSk, backSk, font);
                            addText(54, 1, lookupText(161, helpText2, 1), null, -1, font);
                            if (entered.length == 0)
                                addText(54, 2, new char[0], null, -1, font);
                            else
                                addText(54, 2, entered, null, -1, font);
                            addText(54, 3, lookupText(162, helpText2, 1), null, -1, font);
                            if (hele.length == 0)
                                addText(54, 4, new char[0], null, -1, font);
                            else
                                addText(54, 4, hele, null, -1, font);
                            BitmapFont screen = takeLevelData();
                            screen.setSelectedIndex(3);
                            return screen;
                        }
                        case 55:
                        {
                            char[] hmm = hintChars;
                            int target = 53;
                            if (bonusScore2 <= 0 && bonusScore2 > -40) {
                                target = -1;
                                if (!gameType.equals("") && !gameType.equals("")) {
                                    if (!gameType.equals(""))
                                        hmm = lookupText(153, helpText2, 1);
                                    else
                                        hmm = lookupText(147, helpText2, 1);
                                } else {
                                    hmm = lookupText(124, helpText2, 1);
                                }
                            }
                            addItem(55, 13, null, -2, -3, cmdAccept, null, font);
                            addText(55, 0, hmm, null, target, bodyFont);
                            return takeLevelData();
                        }
                        case 56:
                            addItem(56, 13, null, -2, -3, cmdAccept, null, font);
                            if (!gameType.equals("") && !gameType.equals("")) {
                                if (!gameType.equals("")) {
                                    if (gameType.equals(""))
                                        addText(56, 0, lookupText(154, helpText2, 1), null, -1, bodyFont);
                                } else {
                                    addText(56, 0, lookupText(145, helpText2, 1), null, -1, bodyFont);
                                }
                            } else {
                                addText(56, 0, lookupText(123, helpText2, 1), null, -1, bodyFont);
                            }
                            return takeLevelData();
                        case 57:
                            addItem(57, 13, null, -2, -3, cmdAccept, cmdCancel, font);
                            addText(57, 0, hintChars, null, -1, bodyFont);
                            return takeLevelData();
                        case 58:
                        {
                            if (!gameType.equals("")) {
                                if (!gameType.equals("") && !gameType.equals("")) {
                                    addItem(58, 1, lookupText(157, helpText2, 1), -2, 65, altSoftKey, cmdCancel, font);
                                    addText(58, 0, lookupText(209, helpText2, 1), null, -1, font);
                                    addText(58, 1, lookupText(210, helpText2, 1), null, -1, font);
                                    addText(58, 2, lookupText(211, helpText2, 1), null, -1, font);
                                    addText(58, 3, lookupText(212, helpText2, 1), null, -1, font);
                                    addText(58, 4, lookupText(213, helpText2, 1), null, -1, font);
                                    addText(58, 5, lookupText(214, helpText2, 1), null, -1, font);
                                    addText(58, 6, lookupText(215, helpText2, 1), null, -1, font);
                                    addText(58, 7, lookupText(216, helpText2, 1), null, -1, font);
                                    addText(58, 8, lookupText(217, helpText2, 1), null, -1, font);
                                    addText(58, 9, lookupText(218, helpText2, 1), null, -1, font);
                                } else {
                                    addItem(58, 1, lookupText(157, helpText2, 1), -2, 65, altSoftKey, cmdCancel, font);
                                    addText(58, 0, lookupText(133, helpText2, 1), null, -1, font);
                                    addText(58, 1, lookupText(134, helpText2, 1), null, -1, font);
                                    addText(58, 2, lookupText(135, helpText2, 1), null, -1, font);
                                    addText(58, 3, lookupText(136, helpText2, 1), null, -1, font);
                                    addText(58, 4, lookupText(137, helpText2, 1), null, -1, font);
                                    addText(58, 5, lookupText(138, helpText2, 1), null, -1, font);
                                    addText(58, 6, lookupText(139, helpText2, 1), null, -1, font);
                                    addText(58, 7, lookupText(140, helpText2, 1), null, -1, font);
                                    addText(58, 8, lookupText(141, helpText2, 1), null, -1, font);
                                    addText(58, 9, lookupText(142, helpText2, 1), null, -1, font);
                                }
                            } else {
                                addItem(58, 1, lookupText(157, helpText2, 1), -2, 65, altSoftKey, cmdCancel, font);
                                addText(58, 5, lookupText(220, helpText2, 1), null, -1, font);
                                addText(58, 6, lookupText(221, helpText2, 1), null, -1, font);
                                addText(58, 7, lookupText(222, helpText2, 1), null, -1, font);
                                addText(58, 8, lookupText(223, helpText2, 1), null, -1, font);
                                addText(58, 9, lookupText(224, helpText2, 1), null, -1, font);
                            }
                            BitmapFont screen = takeLevelData();
                            if (gameType.equals(""))
                                screen.setSelectedIndex(5);
                            return screen;
                        }
                        case 59:
                        {
                            int option = selectedOption;
                            if (!gameType.equals("") && !gameType.equals("")) {
                                if (gameType.equals("")) {
                                    char[][] choice = new char[1][];
                                    switch (option) {
                                        case 5:
                                            choice[0] = lookupText(220, helpText2, 1);
                                            break;
                                        case 6:
                                            choice[0] = lookupText(221, helpText2, 1);
                                            break;
                                        case 7:
                                            choice[0] = lookupText(222, helpText2, 1);
                                            break;
                                        case 8:
                                            choice[0] = lookupText(223, helpText2, 1);
                                            break;
                                        case 9:
                                            choice[0] = lookupText(224, helpText2, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                    addItem(59, 13, null, -2, 58, cmdAccept, null, font);
                                    addText(59, 0, lookupText(219, helpText2, 1), choice, -1, bodyFont);
                                    return takeLevelData();
                                }
                                addItem(59, 13, null, -2, -3, cmdAccept, null, font);
                                addText(59, 0, lookupText(146, helpText2, 1), null, -1, bodyFont);
                                return takeLevelData();
                            }
                            char[][] choice = new char[1][];
                            switch (option) {
                                case 0:
                                    choice[0] = lookupText(133, helpText2, 1);
                                    break;
                                case 1:
                                    choice[0] = lookupText(134, helpText2, 1);
                                    break;
                                case 2:
                                    choice[0] = lookupText(135, helpText2, 1);
                                    break;
                                case 3:
                                    choice[0] = lookupText(136, helpText2, 1);
                                    break;
                                case 4:
                                    choice[0] = lookupText(137, helpText2, 1);
                                    break;
                                case 5:
                                    choice[0] = lookupText(138, helpText2, 1);
                                    break;
                                case 6:
                                    choice[0] = lookupText(139, helpText2, 1);
                                    break;
                                case 7:
                                    choice[0] = lookupText(140, helpText2, 1);
                                    break;
                                case 8:
                                    choice[0] = lookupText(141, helpText2, 1);
                                    break;
                                case 9:
                                    choice[0] = lookupText(142, helpText2, 1);
                                    break;
                                default:
                                    break;
                            }
                            addItem(59, 13, null, -2, 58, cmdAccept, null, font);
                            addText(59, 0, lookupText(132, helpText2, 1), choice, -1, bodyFont);
                            return takeLevelData();
                        }
                        case 60:
                            addItem(60, 13, null, -2, -3, cmdAccept, null, font);
                            addText(60, 0, lookupText(166, helpText2, 1), null, -1, bodyFont);
                            return takeLevelData();
                        case 61:
                            addItem(61, 13, null, -2, -3, cmdAccept, cmdCancel, font);
                            addText(61, 0, lookupText(165, helpText2, 1), null, -1, bodyFont);
                            return takeLevelData();
                        case 62:
                            if (gameType.equals(""))
                                addItem(62, 8, lookupText(225, helpText2, 1), -2, 65, cmdAccept, null, font);
                            else
                                addItem(62, 8, lookupText(-1, helpText2, 1), -2, 65, cmdAccept, null, font);
                            if (menuSprite.entryCount != 0) {
                                int entries = menuSprite.entryCount;
                                for (int i = 0; i < entries; i++) {
                                    addText(62, i + 1, formatEntry(i + 1, menuSprite.entryNames[i].toCharArray(), menuSprite.entryScores[i], false), null, -1,
                                            bodyFont);
                                }
                            } else {
                                addText(62, 0, lookupText(208, helpText2, 1), null, -1, bodyFont);
                            }
                            if (menuSprite.playerRank != 0) {
                                char[][] s21 = {Integer.toString(menuSprite.playerRank).toCharArray()};
                                extraLines = wrapText(bodyFont, lookupText(170, helpText2, 1), 176 - (font.getMargin() << 1), s21);
                            } else {
                                extraLines = wrapText(bodyFont, lookupText(171, helpText2, 1), 176 - (font.getMargin() << 1), null);
                            }
                            return takeLevelData();
                        case 63:
                            addItem(63, 1, lookupText(179, helpText2, 1), -2, 65, cmdAccept, cmdCancel, font);
                            for (int j = 0; j < 16; j++)
                                addText(63, 0, lookupText(cursorCol + j, labels2, 0), null, -1, font);
                            return takeLevelData();
                        case 64:
                            addItem(64, 8, lookupText(cursorCol + currentSlot, labels2, 0), -2, 65, cmdAccept, null, font);
                            if (menuSprite.entryCount != 0) {
                                int entries = menuSprite.entryCount;
                                for (int i = 0; i < entries; i++) {
                                    addText(64, i + 1, formatEntry(i + 1, menuSprite.entryNames[i].toCharArray(), menuSprite.entryScores[i], true), null, -1, bodyFont);
                                }
                            } else {
                                addText(64, 0, lookupText(208, helpText2, 1), null, -1, bodyFont);
                            }
                            if (menuSprite.playerRank != 0) {
                                char[][] s21 = {Integer.toString(menuSprite.playerRank).toCharArray()};
                                extraLines = wrapText(bodyFont, lookupText(170, helpText2, 1), 176 - (bodyFont.getMargin() << 1), s21);
                            } else {
                                extraLines = wrapText(bodyFont, lookupText(171, helpText2, 1), 176 - (bodyFont.getMargin() << 1), null);
                            }
                            return takeLevelData();
                        case 65:
                            if (!gameType.equals("") && !gameType.equals("")) {
                                if (!gameType.equals(""))
                                    addItem(65, 1, lookupText(150, helpText2, 1), -2, 6, altSoftKey, cmdCancel, font);
                                else
                                    addItem(65, 1, lookupText(143, helpText2, 1), -2, 6, altSoftKey, cmdCancel, font);
                            } else {
                                addItem(65, 1, lookupText(125, helpText2, 1), -2, 6, altSoftKey, cmdCancel, font);
                            }
                            if (!gameType.equals("")) {
                                if (!gameType.equals("") && !gameType.equals("")) {
                                    addText(65, 0, lookupText(164, helpText2, 1), null, -1, font);
                                    addText(65, 1, lookupText(179, helpText2, 1), null, -1, font);
                                    addText(65, 2, lookupText(157, helpText2, 1), null, -1, font);
                                } else {
                                    addText(65, 0, lookupText(163, helpText2, 1), null, -1, font);
                                    addText(65, 1, lookupText(179, helpText2, 1), null, -1, font);
                                    addText(65, 2, lookupText(157, helpText2, 1), null, -1, font);
                                }
                            } else {
                                addText(65, 0, lookupText(225, helpText2, 1), null, -1, font);
                                addText(65, 1, lookupText(179, helpText2, 1), null, -1, font);
                                addText(65, 2, lookupText(157, helpText2, 1), null, -1, font);
                            }
                            if (!gameType.equals("") && !gameType.equals("")) {
                                if (gameType.equals(""))
                                    addText(65, 4, lookupText(206, helpText2, 1), null, -1, font);
                            } else {
                                addText(65, 4, lookupText(128, helpText2, 1), null, -1, font);
                                if (gameType.equals(""))
                                    addText(65, 3, lookupText(126, helpText2, 1), null, -1, font);
                            }
                            return takeLevelData();
                        case 66:
                            if (!gameType.equals("") && !gameType.equals("") && !gameType.equals("")) {
                                break;
                            }
                            addItem(66, 13, null, -2, -3, cmdAccept, cmdCancel, font);
                            addText(66, 0, lookupText(130, helpText2, 1), null, -1, bodyFont);
                            return takeLevelData();
                        case 67:
                            if (!gameType.equals("") && !gameType.equals("") && !gameType.equals("")) {
                                break;
                            }
                            addItem(67, 13, null, -3, 65, cmdAccept, cmdCancel, font);
                            addText(67, 0, lookupText(207, helpText2, 1), null, -1, bodyFont);
                            return takeLevelData();
                        case 68:
                            if (!gameType.equals("") && !gameType.equals("") && !gameType.equals("")) {
                                break;
                            }
                            addItem(68, 13, null, -3, 65, cmdAccept, cmdCancel, font);
                            addText(68, 0, lookupText(131, helpText2, 1), null, -1, bodyFont);
                            return takeLevelData();
                        case 81:
                        case 82:
                        {
                            if (menuSprite.entryCount <= 0)
                                return buildScreen(85);
                            debugMode = true;
                            String packed = menuSprite.entryData[0];
                            // every pair of chars holds one 32-bit value
                            int[] values = new int[packed.length() / 2];
                            for (int j = 0; j < values.length; j++)
                                values[j] = packed.charAt(j << 1) << 16 | packed.charAt((j << 1) + 1);
                            altThresholds = values;
                            char[][] aa2 = {formatTime(altThresholds[3], textBuffer, false)};
                            addItem(n, 13, null, -1, -1, cmdAccept, cmdCancel, font);
                            addText(n, 0, lookupText(230, helpText2, 1), aa2, -1, bodyFont);
                            return takeLevelData();
                        }
                        case 83:
                        case 84:
                            addItem(n, 14, null, -1, -1, alternateLeftKey, alternateRightKey, font);
                            addText(n, 0, lookupText(226, helpText2, 1), null, -1, bodyFont);
                            return takeLevelData();
                        case 85:
                            debugMode = false;
                            addItem(85, 13, null, -1, -1, cmdAccept, null, font);
                            addText(85, 0, lookupText(231, helpText2, 1), null, -1, bodyFont);
                            return takeLevelData();
                        default:
                            break;
                    }
                }
                break;
        }
        return null;
    }
}
