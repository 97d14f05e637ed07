package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Main game canvas; the screen is laid out for 176x208 pixels.
public final class RallyCanvas extends GameCanvas implements Runnable {
    private Object lock;
    public static int activeIndex = -1;
    protected int bottomY;
    private int phase;      // height left for the content area of the current screen
    private int[] rowOffsets;
    private char[][] titleLines;
    private char[][] bodyLines;
    private int cachedCount;
    private long elapsedMs;
    private long startTime;
    private int coins;
    private int zoom;
    private char[][] labels2;
    private Sprite bodyFont;
    private Sprite font;
    private Object cmdCancel;
    private Object altSoftKey;
    private Object alternateLeftKey;
    private Object alternateRightKey;
    private char[] upArrow;
    private char[] downArrow;
    private int lineCount;
    /**
     * Holds 8 shorts for each scrollRow value.
     */
    public short[] frameTable;
    public Object pendingObject;
    public int menuPosition;
    public Sprite currentItem;
    public int screenId;
    public int scrollRow;
    public boolean cameraLocked;
    int distance;
    Image backgroundImage;
    char[][] helpText2;
    Image logoImage;
    boolean showText;
    int currentSlot;
    char[][] extraLines;
    boolean hasOwner;
    int firstLimit;
    int currentValue;
    int limitB;

    /**
     * Builds or picks the item for id according to peekOperand, then sets phase and the row layout
     * from the item's type. paintItem relies on phase being set here for the same item.
     */
    public final Sprite layoutItem(int id) {
        int state = peekOperand();
        // Read before any new item is built, so itemType is the type of the screen being left. The
        // decayCounter checks below depend on that order.
        int itemType = currentItem.getType();
        Sprite item = null;

        if (state == 1 || state == 2 || state == 3 || state == 11) {
            item = buildScreen(id);
        } else if (state != 4 && state != 6) {
            if (state != 9) {
                if (state == 5 || state == 10) {
                    item = buildMenuItem(id);
                }
            } else {
                addMenuEntry(3, 2, lookupText(21, labels2, 0), -3, -3, null, null, this.font);
                addText(3, 0, lookupText(102, helpText2, 1), null, -1, this.bodyFont);
                item = takeLevelData();
            }
        } else {
            // For states 4 and 6, ids not listed below keep currentItem.
            item = currentItem;

            switch (id) {
                case 69: {
                    addMenuEntry(69, 1, lookupText(21, labels2, 0), -2, -1, altSoftKey, cmdCancel, this.font);
                    addText(69, 4, lookupText(16, labels2, 0), null, -1, this.font);
                    addText(69, 5, lookupText(20, labels2, 0), null, 71, this.font);
                    char[] head = lookupText(28, labels2, 0);
                    char[][] body = new char[1][];
                    {
                        char[] text;
                        // The body line under text 28 shows text 26 when the camera is locked and
                        // text 27 otherwise.
                        if(!cameraLocked) {
                            text = lookupText(27, labels2, 0);
                        }else {
                            text = lookupText(26, labels2, 0);
                        }
                        body[0] = text;
                    }
                    addText(69, 6, head, body, -1, this.font);
                    addText(69, 7, lookupText(9, labels2, 0), null, 73, this.font);
                    addText(69, 8, lookupText(18, labels2, 0), null, 70, this.font);
                    item = takeLevelData();
                    break;
                }
                case 70:
                    addMenuEntry(70, 14, null, -1, 69, alternateLeftKey, alternateRightKey, this.font);
                    addText(70, 0, lookupText(17, labels2, 0), null, -1, this.bodyFont);
                    item = takeLevelData();
                    break;
                // 71 and 72 share one screen. It is registered under id 70 like case 70, but shows
                // text 19 instead of 17.
                case 71:
                case 72:
                    addMenuEntry(70, 14, null, -1, 69, alternateLeftKey, alternateRightKey, this.font);
                    addText(70, 0, lookupText(19, labels2, 0), null, -1, this.bodyFont);
                    item = takeLevelData();
                    break;
                case 16:
                case 17:
                    item = buildSubMenu(id, 73);
                    break;
                case 73:
                    item = buildSubMenu(id, 69);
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

                if (item.getSoftKeyLabels() != null) {
                    textH = this.font.getHeight() * (item.getSoftKeyLabels()).length;
                } else {
                    textH = this.font.getHeight();
                }

                // phase is what remains of 208 after the title line, the soft-key lines and the
                // view area. Example: font 12, two labels, view 20: 208-12-24-20 = 152.
                this.phase = 208 - this.font.getHeight() - textH - viewH;

                // decayCounter runs only when the previous screen's type is not 0, 1, 3, 4, 10 or
                // 15.
                if (itemType != 0 && itemType != 1 && itemType != 15 && itemType != 10
                    && itemType != 3 && itemType != 4) {
                    decayCounter();
                }

                // h totals every line of the first row at body height plus 3. If it exceeds phase,
                // two font lines are reserved for the arrows.
                int h = (item.getRows())[0].length * (this.bodyFont.getHeight() + 3);
                int rowsH = this.phase;

                // leave room for the scroll arrows when the text does not fit
                if (h > rowsH) {
                    rowsH -= this.font.getHeight() << 1;
                }

                layoutRows(rowsH, item.getRowCount(), this.bodyFont.getHeight() + 3, 0, false);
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

                if (item.getSoftKeyLabels() != null) {
                    textH = this.font.getHeight() * (item.getSoftKeyLabels()).length + 1;
                } else {
                    textH = 0;
                }

                int h = 0;
                int a = this.font.getHeight() + 1;

                if (item.getType() == 8) {
                    if (this.extraLines != null) {
                        // The last line has no 3-pixel gap after it, hence the -3. Example: 2
                        // lines, body height 10: 2*13-3 = 23.
                        h = (this.extraLines).length * (this.bodyFont.getHeight() + 3) - 3;
                    }
                }

                this.phase = 208 - textH - a - viewH - h;

                if (itemType != 0 && itemType != 1 && itemType != 15 && itemType != 10
                    && itemType != 3 && itemType != 4) {
                    decayCounter();
                }

                int ty = item.getType();

                if (ty != 0 && ty != 1 && ty != 10 && ty != 15 && ty != 3 && ty != 4) {
                    int rowPx = this.font.getHeight();
                    int op = rowPx + 3;
                    h = this.phase / op;
                    int rowCount = item.getRowCount();

                    if (rowCount > h) {
                        // This follows the same rule paintItem uses: when the rows do not all fit
                        // at font height plus 3, two font lines are taken off for the arrows. Both
                        // methods must use the same numbers, or the rows drawn will not match this
                        // layout.
                        h = this.phase - (this.font.getHeight() << 1);
                    } else {
                        h = this.phase;
                    }

                    layoutRows(h, item.getRowCount(), this.font.getHeight() + 3, 0, false);
                }
                break;
            case 5:
                break;
        }
        return item;
    }

    /**
     * Draws item according to its type, using the phase and layout set by layoutItem. action
     * matters only for type 7.
     */
    public final void paintItem(Graphics graphics, Sprite item, int action) {
        int bodyHeight = this.bodyFont.getHeight();
        int fontHeight = font.getHeight();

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
                drawBackground(graphics);
                int viewH = getViewHeight();

                if (item.getRows() != null) {
                    int areaH = this.phase;
                    int lineH = font.getHeight();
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
                        // Example: phase 152 and font height 12 give scrollAreaH 128, rowH 15, 8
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
                            // frameTable holds 8 shorts per scrollRow. The text moves up by the
                            // product of entries 0 and 3 of that group.
                            int frame = scrollRow << 3;
                            y -= frameTable[frame] * frameTable[frame + 3];

                            if (!canAdvance()) {
                                showUp = 1;
                            }

                            if (!isFinished()) {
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
                                // currentSlot is 1-based here.
                                if (row == currentSlot - 1) {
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
                            // Selected rows also draw with font rather than bodyFont.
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
                                        && (hasOwner && currentValue > firstLimit || !hasOwner && currentValue > limitB)) {
                                    anchor = 532;
                                }
                            }

                            if (item.getType() != 7 && item.getType() != 8 && item.getType() != 11 && item.getType() != 12) {
                                int lineY = y;

                                for (int k = 0; k < lines.length; k++) {
                                    Sprite lineFont;

                                    if (selected == 0) {
                                        lineFont = this.bodyFont;
                                    } else {
                                        lineFont = font;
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
                                    char separator = lookupText(40, labels2, 0)[0];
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

                                    int x = indent + this.bodyFont.getHeight() / 2;

                                    if (split != -1) {
                                        int extra = 0;

                                        if (screenId == 42 || screenId == 43 || screenId == 36) {
                                            extra = 1;
                                        }

                                        if (item.getType() == 12) {}

                                        // extra is 1 on screens 42, 43 and 36, so the separator
                                        // character is drawn with the left part. The right part
                                        // always starts after the separator and ends half a body
                                        // font height from the right edge.
                                        this.bodyFont.drawChars(graphics, item.getRows()[row][k], 0, split + extra, x, lineY + 3, anchor);
                                        this.bodyFont.drawChars(graphics, item.getRows()[row][k], split + 1,
                                                item.getRows()[row][k].length - (split + 1), 176 - this.bodyFont.getHeight() / 2,
                                                lineY + 3, 24);
                                    } else {
                                        this.bodyFont.drawChars(graphics, item.getRows()[row][k], 0, item.getRows()[row][k].length, x,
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
                                int markerY = y + (lines.length * rowH - 3) / 2 - font.getHeight() / 2;
                                int itemId = item.getItemId();

                                // On these screen and item pairs, the selected row gets a mark on
                                // both sides: the first char of text 31 and of text 32. Elsewhere
                                // it gets only the first char of 32 at the left edge.
                                if (screenId == 24 && itemId == 11 || screenId == 26 && itemId == 14 || screenId == 27 && itemId == 14
                                        || screenId == 7 && itemId == 1 || screenId == 69 && itemId == 6) {
                                    char[] marker = lookupText(31, labels2, 0);
                                    int markerW = font.charsWidth(marker, 0, marker.length);
                                    font.drawChars(graphics, marker, 0, 1, markerW, markerY, 17);
                                    font.drawChars(graphics, lookupText(32, labels2, 0), 0, 1, 176 - markerW, markerY, 17);
                                } else {
                                    char[] marker = lookupText(32, labels2, 0);
                                    font.drawChars(graphics, marker, 0, 1, 0, markerY, 20);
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
                    int arrowW = font.charsWidth(upArrow, 0, upArrow.length);

                    if (showUp != 0) {
                        int x = (176 - arrowW) / 2;
                        font.drawChars(graphics, upArrow, 0, upArrow.length, x, top, 20);
                    }

                    if (showDown != 0) {
                        int x = (176 - arrowW) / 2;
                        font.drawChars(graphics, downArrow, 0, upArrow.length, x, top + areaH - lineH, 20);
                    }
                }

                if (item.getType() == 8) {
                    int softH;

                    if (item.getSoftKeyLabels() != null) {
                        softH = fontHeight * item.getSoftKeyLabels().length;
                    } else {
                        softH = fontHeight;
                    }

                    // The extra lines sit just above the soft-key area, 3 pixels clear of it. This
                    // matches the h that layoutItem subtracts for type 8.
                    int lineY = 208 - fontHeight - softH - 3 - (extraLines.length * (bodyHeight + 3) - 3);

                    for (int k = 0; k < extraLines.length; k++) {
                        this.bodyFont.drawChars(graphics, extraLines[k], 0, extraLines[k].length, 88, lineY, 17);
                        lineY += bodyHeight + 3;
                    }
                }

                // A type-7 screen clears pendingObject once it is scrolled to the end, unless
                // action is 13.
                if (item.getType() == 7 && action != 13 && isFinished()) {
                    pendingObject = null;
                }

                drawSoftKeys(graphics, item.getSoftKeyLabels(), true);
                break;
            }
            case 2:
            case 9:
            case 13:
            case 14: {
                drawBackground(graphics);
                int viewH = getViewHeight();
                int contentH = item.getRows()[0].length * (bodyHeight + 3);
                int arrowX = (176 - font.charsWidth(upArrow, 0, upArrow.length)) / 2;

                if (item.getType() == 9) {
                    viewH = 0;
                }

                // One soft-key line is reserved even without labels. The down arrow sits one font
                // line above the soft keys.
                int softTop = 208 - fontHeight - fontHeight;

                if (item.getSoftKeyLabels() != null) {
                    softTop = 208 - fontHeight - fontHeight * item.getSoftKeyLabels().length;
                }

                int downY = softTop - fontHeight;

                // Scrolled drawing is used only when the text is taller than phase. Otherwise the
                // text is centred, and types 2 and 9 clear pendingObject at once.
                if (contentH > this.phase) {
                    drawTextBlock(graphics, this.bodyFont, item.getRows()[0], 0, viewH + fontHeight, 176, getScrollStart(), getScrollEnd(), true, false);

                    if (!canAdvance()) {
                        font.drawChars(graphics, upArrow, 0, upArrow.length, arrowX, viewH, 20);
                    }

                    if (!isFinished() && contentH > this.phase) {
                        font.drawChars(graphics, downArrow, 0, downArrow.length, arrowX, downY, 20);
                    } else if (item.getType() == 9) {
                        pendingObject = null;
                    }
                } else {
                    // Example: view 20, phase 152, contentH 65: textY = 20+76-32 = 64.
                    int textY = viewH + this.phase / 2 - contentH / 2;
                    drawTextBlock(graphics, this.bodyFont, item.getRows()[0], 0, textY, 176, 0, item.getRows()[0].length, true, false);

                    if (item.getType() == 9 || item.getType() == 2) {
                        pendingObject = null;
                    }
                }

                char[][] softKeys = item.getSoftKeyLabels();
                boolean showKeys;

                // Type 9 draws no soft keys, and its view height is treated as 0.
                if (item.getType() == 9) {
                    showKeys = false;
                } else {
                    showKeys = true;
                }

                drawSoftKeys(graphics, softKeys, showKeys);
                return;
            }
            case 5:
                if (backgroundImage != null) {
                    // Graphics anchor 3 (HCENTER | VCENTER) centres the image on the 176x208
                    // screen.
                    graphics.drawImage(backgroundImage, 88, 104, 3);
                } else {
                    drawBackground(graphics);
                }

                if (showText) {
                    // (208 + logo height) >> 1 is the bottom edge of a logo centred at y 104. The
                    // text starts one font line lower. Example: logo 60, font 12: 134+12 = 146.
                    int textY = (208 + logoImage.getHeight() >> 1) + font.getHeight();
                    drawTextBlock(graphics, font, item.getRows()[0], 0, textY, 176, getScrollStart(), getScrollEnd(), true, true);
                    return;
                }
                break;
            case 6: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(logoImage, 88 - logoImage.getWidth() / 2, 104 - logoImage.getHeight() / 2, 20);

                if (showText) {
                    int textY = (208 + logoImage.getHeight() >> 1) + font.getHeight();
                    drawTextBlock(graphics, font, item.getRows()[0], 0, textY, 176, getScrollStart(), getScrollEnd(), true, true);
                }

                // The hint is right-aligned with a margin of one body font height. Its top is 1.5
                // body lines above the bottom.
                int hintY = 208 - (this.bodyFont.getHeight() * 3 >> 1);
                int hintX = 176 - this.bodyFont.getHeight()
                        - this.bodyFont.charsWidth(item.getRows()[1][0], 0, item.getRows()[1][0].length);
                drawTextBlock(graphics, this.bodyFont, item.getRows()[1], hintX, hintY, 176, getScrollStart(), getScrollEnd(), false, false);
                return;
            }
            default:
                break;
        }
    }
}
