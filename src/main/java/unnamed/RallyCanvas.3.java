package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// ============ Display ============

public final class RallyCanvas extends GameCanvas implements Runnable {
    private volatile boolean running;
    private Object lock;
    public static int soundState = -1;
    protected char[] timeBuffer;
    private int tickCount;
    private boolean paused;
    private char[][] debugLines;
    private int keyState;
    private char[][] textLines;
    private int[] intValues;
    private int nextState;
    private int snapshotTimer;
    private boolean showBanner;
    private int popupBorderColor;
    private BitmapFont hudSprite;
    private char[][] texts;
    private int countdownMs;
    private int currentSegment;
    private BitmapFont textFont;
    private char[][] popupLines;
    private BitmapFont digitFont;
    private int digitWidth;
    private int colonWidth;
    private int dotWidth;
    private Image splashImage;
    private int snapshotX;
    private int snapshotY;
    private int snapshotWidth;
    private int snapshotHeight;
    private int segmentStart;
    private int segmentResults;
    private int slideDuration;
    private int slideTime;
    private int slideStage;
    private int slideFrame;
    private int slideCount;
    private boolean slideVisible;
    private int starCount;
    private byte[] data;
    private int bannerFrame;
    private int sleepTime;
    public Object leftSoftKey;
    public Object rightSoftKey;
    public BitmapFont debugFont;
    public BitmapFont menuFont;
    public int menuIndex;
    public int tick;
    int[] trackPosition;
    int gaugeLevel;
    int currentLap;
    int finalLap;
    int stage;
    int stepCount;
    int[] segmentLengths;
    int gameState;
    boolean gaugeMode;
    boolean active;
    int weight;

    /**
     * The whole frame is drawn while holding lock. The top-level state picks the screen, and
     * everything is laid out for a fixed 176x208 screen.
     */
    public final void paint(Graphics g) {
        synchronized (lock) {
            int state = peekOperand();
            switch (state) {
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 11: {
                if (state == 1) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(splashImage, 88, 104, Graphics.HCENTER
                            | Graphics.VCENTER);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                }
                int progress = computeProgress();
                // -4096 is -1.0 with 12 fractional bits. That value skips the bar and status text
                // but leaves the cleared background.
                if (progress != -4096) {
                    if (state == 6) {
                        drawLogo(g, getBorderHeight());
                        // soundState starts at -1, which selects text 87.
                        char[] txt = lookupText(88 + soundState, texts, 0);
                        char[][] lines = wrapForStyle(txt, null, 0, textFont);
                        // Centres the wrapped lines plus 3 extra line heights around y 104, the
                        // vertical middle of the 208-pixel screen.
                        int y = 104 - (lines.length + 3) * textFont.getHeight() / 2;
                        drawTextLines(g, textFont, lines, 0, y, 176, 0, lines.length, true, false);
                    }
                    if (state == 1) {
                        g.setColor(0xFF5D00);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    g.drawRect(26, 178, 122, 7);
                    if (state == 1) {
                        g.setColor(0xFF5D00);
                    } else {
                        g.setColor(0x767676);
                    }
                    // progress is fixed-point with 12 fractional bits
                    g.fillRect(28, 180, 119 * progress >> 12, 4);
                    if (state != 1) {
                        int statusId;
                        if (state == 6)
                            statusId = 14;
                        else
                            statusId = 15;
                        char[] sTxt = lookupText(statusId, texts, 0);
                        g.setColor(0);
                        // The status text is bottom-anchored at 177, directly above the bar
                        // outline at 178.
                        textFont.drawChars(g, sTxt, 0, sTxt.length, 88, 177, Graphics.BOTTOM
                                | Graphics.HCENTER);
                    }
                }
                break;
            }

            case 3:
            case 4:
            case 9:
            case 10:
                drawItem(g, menuFont, menuIndex);
                break;

            case 5: {
                int gameState = this.gameState;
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
                    short[] layout = hudSprite.getLayout();
                    int timeX = layout[3] + 4;
                    int timeY = layout[4] + 4;
                    short timeW = layout[5];
                    short timeH = layout[6];

                    hudSprite.drawFrame(g, 0, -1, 4, 4);
                    char[] timeChars = formatTime(weight, this.timeBuffer, false);

                    BitmapFont font = this.digitFont;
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
                        if (seg != currentSegment) {
                            int color;
                            if (seg < currentSegment) {
                                // two result bits per segment
                                int result = segmentResults >> (seg << 1) & 0x3;
                                if (gaugeMode) {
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
                            int length = segmentLengths[seg];
                            int filled = fixedDiv(segW * (trackPosition[1] - segmentStart), length) >> 12;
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

                    if (gaugeMode) {
                        int level = gaugeLevel;
                        int green;
                        int red;
                        if (level > 50) {
                            // Up to 50, red rises while green stays full. Above 50, green falls.
                            // For example, level 75 gives red 255 and green 127.
                            green = (100 - level) * 0xFF / 50;
                            red = 0xFF;

                            if (level >= 80) {
                                // pulse when the gauge is nearly full
                                int pulse = Math.abs(tick * 100 % 500 - 250);
                                red = pulse * 0xFF / 250;
                                green = green * pulse / 250;
                            }
                        } else {
                            red = level * 0xFF / 50;
                            green = 0xFF;
                        }

                        g.setColor(red << 16 | green << 8);
                        g.fillRect(gaugeX, gaugeY, gaugeW, gaugeH);
                        hudSprite.drawFrame(g, 6, -1, 172, 4);
                    } else {
                        hudSprite.drawFrame(g, 6, -1, 172, 4);
                        g.setColor(0x0);
                        g.fillRect(gaugeX, gaugeY, gaugeW, gaugeH);
                        // The lap digits are '0' + n, so only values 0–9 show as digits. finalLap
                        // is shown plus one.
                        char[] lapChars = { (char) (48 + currentLap), '/', (char) (48 + finalLap + 1) };
                        BitmapFont lapFont = this.digitFont;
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
                    if ((this.gameState == 8) && (slideCount > 0)) {
                        int slideX;
                        // The banner slides only while slideStage equals stage and slideTime is
                        // not negative. In every other case it rests centred.
                        if (slideStage == stage) {
                            if (slideTime >= 0) {
                                int targetX;
                                // The parity of slideFrame - 7 picks the exit side: even slides
                                // off the left edge and odd slides off the right. slideX moves
                                // from bannerX toward the target in proportion to slideTime /
                                // slideDuration.
                                if ((slideFrame - 7) % 2 == 0) {
                                    targetX = -bannerW;
                                } else {
                                    targetX = 176;
                                }
                                slideX = bannerX + (fixedDiv((targetX - bannerX) * slideTime, slideDuration) >> 12);
                            } else {
                                slideX = bannerX;
                            }
                        } else {
                            slideX = bannerX;
                        }
                        if (slideVisible) {
                            hudSprite.drawFrame(g, slideFrame, -1, slideX, bannerY);
                        }
                    }
                    if (showBanner) {
                        hudSprite.drawFrame(g, bannerFrame, -1, bannerX, bannerY);
                    }
                    if (!gaugeMode) {
                        int current = this.gameState;
                        // Within this branch the countdown appears only outside gauge mode and for
                        // states 8, 11, 12 and 13. Whole seconds are truncated, so 2999 ms shows
                        // 2.
                        if (current != 1 && current != 3 && current != 5 && current != 6 && current != 7
                                && current != 4 && current != 2) {
                            char[] seconds = Integer.toString(countdownMs / 1000)
                                    .toCharArray();
                            int clockX = (176 - layout[145]) / 2;
                            int clockY = layout[144] + 4;
                            hudSprite.drawFrame(g, 20, 20, clockX, clockY);
                            int textY = clockY + (layout[146] - this.digitFont.getHeight() + 1) / 2;
                            this.digitFont.drawChars(g, seconds, 0, seconds.length, 88, textY, 17);
                        }
                    }

                    if (this.popupLines != null) {
                        // The popup box is as wide as the widest line plus 3 pixels each side,
                        // centred on the 176x208 screen. A border colour of 0 gives a plain box
                        // with a white outline. Any other colour adds a 2-pixel frame in that
                        // colour with a black outline.
                        int maxWidth = -1;
                        char[][] lines = this.popupLines;
                        BitmapFont popupFont = this.digitFont;
                        int borderColor = this.popupBorderColor;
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

                    // starCount -1 hides the row. Otherwise 5 stars are centred, the first
                    // starCount use frame 19 and the rest use frame 18.
                    if (starCount != -1) {
                        int starY = 104 - layout[132] / 2;
                        short starW = layout[131];
                        int starX = 88 - 5 * starW / 2;
                        for (int i = 0; i < 5; i++) {
                            if (i >= starCount) {
                                hudSprite.drawFrame(g, 18, -1, starX + i * starW, starY);
                            } else {
                                hudSprite.drawFrame(g, 19, -1, starX + i * starW, starY);
                            }
                        }
                    }
                    drawSoftKeys(g, (char[]) leftSoftKey, (char[]) rightSoftKey);
                    break;
                }
                case 10: {
                    hudSprite.drawFrame(g, 21, 21, 0, 0);
                    // When snapshotTimer equals 1000, the scene is captured instead of shown. The
                    // buffer is translated by minus the snapshot origin so that rectangle lands at
                    // 0,0 before getRGB reads it. During this frame the screen is only filled
                    // white.
                    if (snapshotTimer == 1000) {
                        // render the scene off screen and turn it into a greyscale image
                        int offsetX = -this.snapshotX;
                        int offsetY = -this.snapshotY;
                        Graphics bufferGraphics = BitmapFont.buffer.getGraphics();
                        bufferGraphics.translate(offsetX, offsetY);
                        drawScene(bufferGraphics);
                        int w = this.snapshotWidth;
                        int h = this.snapshotHeight;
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
                    if (snapshotTimer != 1000) {
                        g.drawImage(BitmapFont.greyImage, this.snapshotX, this.snapshotY, 20);
                        short[] layout = hudSprite.getLayout();
                        int top = this.snapshotY - layout[165];
                        hudSprite.drawFrame(g, 24, 24, 0, top);
                        int bottom = top + layout[172];
                        short frameH = layout[174];
                        int below = top + frameH;
                        int space = 208 - (bottom + frameH);
                        hudSprite.drawFrame(g, 22, 22, 0, 0);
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
                        hudSprite.drawFrame(g, 25, 25, 0, capY);
                        int remaining = bottom - stripH;
                        while (remaining > minY) {
                            hudSprite.drawFrame(g, 26, 26, 0, upY);
                            remaining -= stripH;
                            upY -= stripH;
                        }
                        for (; below < 208; below += stripH) {
                            hudSprite.drawFrame(g, 26, 26, 0, below);
                        }
                    } else {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, 176, 208);
                    }
                    drawSoftKeys(g, (char[]) leftSoftKey, (char[]) rightSoftKey);
                    break;
                }
                case 14:
                    drawItem(g, menuFont, gameState);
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
            if ((debugLines[0] != null) || (debugLines[2] != null && (debugFont != null))) {
                g.setClip(0, 0, 176, 208);
                int itemH = debugFont.getHeight() + 1;
                int y = 0;
                for (int i = 0; i < 3; i++) {
                    char[] info = debugLines[i];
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

}
