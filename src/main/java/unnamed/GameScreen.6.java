package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private volatile boolean running;
    public static int activeIndex = -1;
    static int trackLength;
    static int dirRight;
    static int boostEnergy;
    protected int bottomY;
    private int phase;
    private boolean compact;
    private BitmapFont bodySprite;
    private BitmapFont enemySprite;
    private boolean paused;
    private int[] cooldowns;
    private int[] bitWidths;
    private long elapsedMs;
    private short[] defaultOrder;
    private long startTime;
    private int entityCount;
    private boolean hasBonus;
    private int[] bonusTable;
    private int[] coords;
    private int cursor;
    private boolean lowMemory;
    private int ammo;
    private int cameraTarget;
    private int animFrame;
    private byte[] levelData;
    private int itemCount;
    private int[] levelTimes;
    private BitmapFont[] tileSprites;
    private short[] cellHp;
    private byte[] panBuffer;
    private byte[] flags;
    private int bufferedCount;
    private int accum;
    private int groupCount;
    private int hudY;
    private int cursorOffset;
    private BitmapFont spriteSheet;
    private BitmapFont font;
    private Image backgroundImage;
    private Object emptyLabel;
    private byte[] keyBytes;
    private int[] bounceTable;
    private byte[] eventKinds;
    private short[] eventStarts;
    private short[] eventEnds;
    private byte[] eventTypes;
    private int overlayFrame;
    private int[] cueData;
    private int fadeTimer;
    private int fadeMode;
    private int animTick;
    private int lastSelection;
    private int charSize;
    public Object topText;
    public Object bottomText;
    public int frameCounter;
    int centerFrame;
    int frameIndexBase;
    BitmapFont centerSprite;
    BitmapFont auxSprite;
    BitmapFont currentScreen;
    int[] carPosition;
    int cellSize;
    int levelNumber;
    int currentSpeed;
    Image fontImage;
    Image bottomImage;
    BitmapFont effectSprite;
    short[] defaultValuesShort;
    int activeSlot;
    int collisionState;
    int auxFrameB;
    int aiTarget;
    boolean hasSideBar;
    int originX;
    int comboBonus;

    protected final void drawScene(Graphics graphics) {
    int baseY;
    int h;
    int h2;

    // The band starts from baseY and runs to 208 inclusive, e.g. ammo 150 and height 30 give baseY
    // 80 and height 129.
    baseY = ammo - fontImage.getHeight() - 40;
    h2 = 208 - baseY + 1;

    graphics.setColor(levelTimes[3]);
    graphics.fillRect(0, baseY, 176, h2);

    graphics.setColor(levelTimes[1]);
    graphics.fillRect(0, 0, 176, baseY);

    // Shifting right by 12 drops the fractional bits, e.g. 8192 gives 2.
    drawTiledImage(graphics, fontImage, itemCount >> 12, ammo, 36);

    if (bottomImage != null) {
      drawTiledImage(graphics, bottomImage, accum >> 12, ammo, 36);
    }

    graphics.setColor(levelTimes[4]);

    // Only when all six side-bar markers are unset is the ground one rectangle.
    if (entityCount == -1 && !compact && cameraTarget == -1 && lastSelection == -1 && !lowMemory && cursor == -1) {
      baseY = getOffsetY() + trackLength - bufferedCount;
      graphics.fillRect(0, Math.min(ammo, baseY), 176, 208 - Math.min(ammo, baseY));
    } else {
      h = getOffsetY() + trackLength - bufferedCount - ammo + 1;
      if (h > 0) {
        graphics.fillRect(0, ammo, 176, h);
      }

      // Reduced to the sign of the first row's offset against the last, used as the side bars'
      // direction.
      h = cellHp[0] - cellHp[bufferedCount - 1];
      if (h < 0) {
        h = -1;
      } else if (h > 0) {
        h = 1;
      }

      drawSideBar(graphics, entityCount, cameraTarget, compact, 0, h);
      drawSideBar(graphics, lastSelection, cursor, lowMemory, 1, h);
    }

    h = 0;
    baseY = getOffsetY() + trackLength - 2;

    while (h < bufferedCount) {
      h2 = baseY - h;
      int shadowX = originX + cellHp[h];
      int colorIndex = panBuffer[h];
      int tileIndex = flags[h] >> 1;
      BitmapFont tileFont = tileSprites[tileIndex];
      int tileWidth = tileFont.image.getWidth();

      // Only the first row repeats, moving down 2 pixels each time until it reaches 208; other
      // rows draw once.
      do {
        // Colour index 3 takes its second line from source row 0 rather than row 4.
        if (colorIndex == 3) {
          tileFont.drawRegion(graphics, 0, colorIndex, tileWidth, 1, 0, shadowX - (tileWidth >> 1), h2);
          tileFont.drawRegion(graphics, 0, 0, tileWidth, 1, 0, shadowX - (tileWidth >> 1), h2 + 1);
        } else {
          tileFont.drawRegion(graphics, 0, colorIndex, tileWidth, 2, 0, shadowX - (tileWidth >> 1), h2);
        }

        // 第一行一直向下铺到屏幕底部
        if (h != 0 || (h2 += 2) >= 208) {
          h += 2;
          break;
        }
      } while (true);
    }

    // Events are drawn from the highest index down, so lower indices end on top.
    for (int i = groupCount - 1; i >= 0; i--) {
      byte type = eventTypes[i];
      if (type < 0) {
        continue;
      }

      // Type 23 reads cues in six ints each: flag, colour, x, y, width, height, over the range
      // from start to end; only flag 0 is drawn.
      if (type == 23) {
        int end = eventEnds[i];
        for (int cue = eventStarts[i]; cue < end; cue++) {
          int cueBase = cue * 6;
          if (cueData[cueBase] == 0) {
            graphics.setColor(cueData[cueBase + 1]);
            graphics.fillRect(cueData[cueBase + 2], cueData[cueBase + 3], cueData[cueBase + 4], cueData[cueBase + 5]);
          }
        }
        continue;
      }

      int x = originX + eventStarts[i];
      int y = getOffsetY() + eventEnds[i];
      int variant = cooldowns[i];

      if (type == 47) {
        if (aiTarget != -1) {
          auxSprite.drawFrame(graphics, aiTarget, -1, x, y);
        }
        centerSprite.drawFrame(graphics, centerFrame, -1, x, y);
        if (auxFrameB != -1) {
          auxSprite.drawFrame(graphics, auxFrameB, -1, x, y);
        }
      } else if (type == 48) {
        currentScreen.drawFrame(graphics, frameIndexBase, -1, x, y);
      } else if (type == 49) {
        enemySprite.drawFrameVariant(graphics, animFrame, -1, x, y, variant);
        bodySprite.drawFrameVariant(graphics, overlayFrame, -1, x, y, variant);
        if (paused && (collisionState == 2 || collisionState == 5)) {
          // 名次标签
          int labelY = y - 4 - bodySprite.getFrameHeight(overlayFrame, variant);
          short[] box = spriteSheet.getFrameRects();
          int boxX = x + box[199];
          int boxY = labelY + box[200];
          short boxW = box[201];
          short boxH = box[202];
          // Rank equals twice cursorOffset minus levelNumber plus one, e.g. 3 and 4 give 3; ranks
          // outside 1 to 5 get colour 0.
          int rank = cursorOffset + cursorOffset - levelNumber + 1;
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
          spriteSheet.drawFrame(graphics, 17, -1, x, labelY);
          // A single character, so only ranks 0 to 9 show as one digit.
          char[] digit = {(char) (48 + rank)};
          int textX = x + box[122];
          int textY = labelY + box[123];
          short textW = box[124];
          short textH = box[125];
          int digitX = textX + (textW - font.charsWidth(digit, 0, digit.length)) / 2;
          int digitY = textY + (textH - font.getLineHeight()) / 2;
          font.drawChars(graphics, digit, 0, 1, digitX, digitY, 20);
        }
      } else {
        if (type == 36) {
          graphics.setColor(5853518);
          // Types 36 and 37 get a 176-wide strip beside the sprite, on the right or left.
          int shadowH = effectSprite.getFrameHeight(type, variant);
          graphics.fillRect(x - 1, y - shadowH, 176, shadowH);
        } else if (type == 37) {
          graphics.setColor(5853518);
          int shadowH = effectSprite.getFrameHeight(type, variant);
          graphics.fillRect(x + 1 - 176, y - shadowH, 176, shadowH);
        }
        effectSprite.drawFrameVariant(graphics, type, -1, x, y, variant);
      }
    }

    // 天气效果的淡入淡出
    if (fadeMode != comboBonus) {
      if (comboBonus != 0) {
        if (fadeMode == 0) {
          if (fadeTimer < 0) {
            fadeTimer = 5000;
          }
        } else {
          fadeMode = comboBonus;
        }
      } else if (fadeTimer < 0) {
        fadeTimer = 5000;
      }
    }

    // While fading in from none, the effect drawn is the requested one.
    baseY = fadeMode == 0 ? comboBonus : fadeMode;
    if (baseY != 0) {
      int lineHeight;
      if (fadeTimer >= 0) {
        fadeTimer -= 100;
        if (fadeTimer < 0) {
          fadeMode = comboBonus;
        }

        // Particle count scales with the timer, e.g. 2500 gives 15, and is inverted when fading in
        // so it grows.
        lineHeight = fadeTimer * 30 / 5000;
        if (fadeMode == 0) {
          lineHeight = 30 - lineHeight;
        }
      } else {
        lineHeight = 30;
      }

      // 固定种子，每帧粒子分布相同
      Random r = new Random(1L);
      int density = baseY == 4 ? 3 : 6;
      int span = density << 12;
      int apothem = span << 1;
      int left = dirRight - apothem / 2;
      int top = boostEnergy - 16384;
      int boundary = 20480;
      int layers = baseY == 1 ? 1 : 3;
      int layerHeight = boundary / layers;
      // Vertical scroll steps one layer height per 1000 ticks, e.g. three layers give a height of
      // 6826.
      int scroll = layerHeight * (animTick % (layers * 1000)) / 1000;
      int fallStep = 100 * layerHeight;
      int spawnX = dirRight + 49152;
      int depthShift = carPosition[1] / 4;
      int streakY = fallStep / 2000;
      int streakZ = cellSize / 20;
      // Particle coordinates are view-relative; this must stay paired with the reverse translate
      // below.
      graphics.translate(0, getOffsetY());
      int blinkPhase = 0;
      if (baseY == 4) {
        blinkPhase = frameCounter * 100 / 100 % 2;
      }

      switch (baseY) {
      case 1:
        {
          graphics.setColor(10995407);
          int i = 0;

          while (i < lineHeight) {
            // Masking the sign bit keeps every remainder non-negative.
            int rx = (r.nextInt() & 0x7fffffff) % apothem + spawnX;
            int ry = (r.nextInt() & 0x7fffffff) % boundary + scroll;
            // rz stays between 4096 and 4096 plus span minus 1, wrapped by depthShift.
            int rz = 4096 + span - 1 - ((r.nextInt() & 0x7fffffff) % span + depthShift) % span;
            int worldX = left + apothem - 1 - rx % apothem;
            int screenX = panLeft(worldX, rz);
            int worldY = top + boundary - 1 - ry % boundary;
            int screenY = panRight(worldY, rz);
            ++i;
            int tailZ = rz + streakZ;
            graphics.drawLine(panLeft(worldX, tailZ), panRight(worldY + streakY, tailZ), screenX, screenY);
          }
          break;
        }
      case 2:
        {
          graphics.setColor(16777215);
          int i = 0;

          while (i < lineHeight) {
            int rx = (r.nextInt() & 0x7fffffff) % apothem + spawnX;
            int ry = (r.nextInt() & 0x7fffffff) % boundary + scroll;
            int rz = 4096 + span - 1 - ((r.nextInt() & 0x7fffffff) % span + depthShift) % span;
            ++i;
            int screenX = panLeft(left + apothem - 1 - rx % apothem, rz);
            int screenY = panRight(top + boundary - 1 - ry % boundary, rz);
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

          while (i < lineHeight) {
            int rx = (r.nextInt() & 0x7fffffff) % apothem + spawnX;
            int ry = (r.nextInt() & 0x7fffffff) % boundary + scroll;
            int rz = 4096 + span - 1 - ((r.nextInt() & 0x7fffffff) % span + depthShift) % span;
            int screenX = panLeft(left + apothem - 1 - rx % apothem, rz);
            int screenY = panRight(top + boundary - 1 - ry % boundary, rz);
            graphics.setColor(colour[(r.nextInt() & 0x7fffffff) % 3]);
            // Width runs from 10 down to 1 and height from 5 down to 1.
            int w = 10 - ((rz - 4096) / density * 10 >> 12);
            int hh = 5 - ((rz - 4096) / density * 5 >> 12);
            // Every other particle is flattened to one line, and blinkPhase swaps which ones.
            if ((i + blinkPhase) % 2 == 0) {
              hh = 1;
            }
            ++i;
            graphics.fillRect(screenX, screenY - hh / 2, w, hh);
          }
          break;
        }
      default:
        break;
      }

      graphics.translate(0, -getOffsetY());
      if (fadeTimer > 0 && (fadeTimer -= 100) <= 0) {
        fadeMode = comboBonus;
      }
    }
  }


  private void drawSideBar(Graphics graphics, int topRow, int bottomRow, boolean flag, int side, int direction) {
    int top;
    int height;
    if(topRow == -1)
        top = getOffsetY() + trackLength - bufferedCount;
    else
        top = getOffsetY() + topRow;
    // A set flag with no top row draws nothing.
    if(flag && topRow == -1)
        height = 0;
    else
    if(bottomRow != -1)
        height = getOffsetY() + bottomRow - top;
    else
        height = 208 - getOffsetY() + trackLength - bufferedCount;
    // Rows count upward from the bottom, so screen y is 208 minus row; rowIndex rounds down to
    // even because track data is stepped in pairs.
    int row = (208 - top) - 1;
    int rowIndex = row - row % 2;
    int limit = Math.max(0, 208 - (top + height));
    int probe = limit;
    int tileIndex = flags[rowIndex] >> 1;
    // Edge width is 80% of the tile width, e.g. 50 gives 40.
    int rowWidth = (tileSprites[tileIndex].image.getWidth() << 3) / 10;
    int probeIndex = limit - limit % 2;
    // 不断缩小区间，找出可一次填充的连续行
    while (row >= limit)
    {
        int edgeX = cellHp[rowIndex] + (rowWidth >> 1) * direction;
        int probeTile = flags[probeIndex] >> 1;
        int probeWidth = (tileSprites[probeTile].image.getWidth() << 3) / 10;
        int probeEdge = cellHp[probeIndex] - (probeWidth >> 1) * direction;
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


  private void drawMessageBox(Graphics graphics, char[][] chars, boolean flag) {
    int fh = font.getLineHeight();
    if(flag)
    {
        int dividerX = backgroundImage.getWidth() + (getBorderHeight() << 1);
        int maxGoAdsH = getViewHeight();
        drawLogo(graphics, getBorderHeight());
        graphics.setColor(4407360);
        graphics.drawLine(0, maxGoAdsH, 176, maxGoAdsH);
        graphics.drawLine(dividerX, 0, dividerX, maxGoAdsH);
    }
    graphics.setColor(4407360);
    // 底部可视行起点
    int bottomRow = 208 - fh;
    // 顶部可视行起点 = 底部可视行起点再上移一行
    int textTop = bottomRow - fh;
    graphics.drawLine(0, bottomRow - 1, 176, bottomRow - 1);
    graphics.drawLine(fh, bottomRow, fh, 208);
    int cmdBar4X = 176 - fh - 1;
    graphics.drawLine(cmdBar4X, bottomRow - 1, cmdBar4X, 208);
    if(chars != null)
    {
        // Each message line moves the top divider up one line height.
        textTop = bottomRow - fh * chars.length;
        int maxLen = 0;
        for(int i = 0; i < chars.length; i++)
        {
            int len = font.charsWidth(chars[i], 0, chars[i].length);
            if(maxLen <= len){ maxLen = len; }
        }
        int j = textTop;
        for(int i = 0; i < chars.length; i++, j+=fh)
        {
            // Lines are aligned by the widest one, 4 pixels in from the right.
            font.drawChars(graphics, chars[i], 0, chars[i].length, 176 - maxLen - 4, j, 20);
        }
    }
    graphics.setColor(4407360);
    graphics.drawLine(0, textTop - 1, 176, textTop - 1);
    graphics.drawLine(35, textTop - 1, 35, bottomRow - 1);
    // Both texts must be char arrays or null, or the cast throws.
    drawSoftKeys(graphics, (char[])topText, (char[])bottomText);
  }


  /**
   * Labels are centered in squares at the bottom corners; the square is skipped only for the
   * emptyLabel instance itself.
   */
  public final void drawSoftKeys(Graphics graphics, char[] chars, char[] chars1) {
    int fh = font.getLineHeight();
    graphics.setColor(0);
    if (chars != null)
    {
        if (chars != emptyLabel)
        {
            graphics.fillRect(0, 208 - fh, fh, fh);
        }
        font.drawChars(graphics, chars, 0, chars.length, fh / 2 - font.charsWidth(chars, 0, chars.length) / 2, 208 - fh, 20);
    }
    if (chars1 != null)
    {
        if (chars1 != emptyLabel)
        {
            graphics.fillRect(176 - fh, 208 - fh, fh, fh);
        }

        font.drawChars(graphics, chars1, 0, chars1.length, 176 - fh / 2 - font.charsWidth(chars1, 0, chars1.length) / 2, 208 - fh, 20);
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
            graphics.fillRect(0, y, 176, font.getLineHeight() * rows);
        }
        font.drawChars(graphics, chars[l], 0, chars[l].length, lineX, y, 20);
        y += font.getLineHeight() + 3;
        l++;
        drawn++;
    }
    return y;
  }


  private int[] matchRun(int[] kinds, int range, int index, int offset)
  {
      int count = levelData.length;
      byte segment = levelData[index];
      int segmentLength = bitWidths[segment];
      // An offset equal to the segment length stays in the current segment; e.g. lengths of 100
      // and offset 250 skip two segments, leaving offset 50 and a start position of -50.
      while(offset > segmentLength)
      {
          index++;
          offset -= segmentLength;
          if(index < count)
          {
              segment = levelData[index];
              segmentLength = bitWidths[segment];
          }
      }

      int position = -offset;
      int kindCount = eventKinds.length;
      int limit = offset + range;
      while(index < count && position < range) {
          for(int entry = 0; entry < kindCount; entry++)
              if(keyBytes[entry] == segment) {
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
                  int eventPos = position + bounceTable[entry];
                  // Only events strictly inside the window count; the first hit returns its
                  // position and kind, and null means no match.
                  if(eventPos <= 0 || eventPos >= limit)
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
              segment = levelData[index];
              segmentLength = bitWidths[segment];
          }
      }

      return null;
  }


  /**
   * Returns slot numbers 0 to 5 sorted by descending value; only a strict less-than swaps, so
   * equal values keep the lower slot first.
   */
  private short[] buildOrder(boolean flag) {
    short[] order = new short[6];
    int[] hp = new int[6];
    if (flag) {
      for (short i = 0; i < 6; i++)
      {
        if (!hasBonus)
        {
          hp[i] = defaultValuesShort[i];
        }
        else
        {
          hp[i] = defaultOrder[i];
        }
      }
    } else {
        byte benchSize;
        benchSize = 6;
        System.arraycopy(bonusTable, 0, hp, 0, benchSize);
    }
    for (short i = 0; i < 6; i++)
    {
      order[i] = i;
    }
    for (short i = 0; i < hp.length; i++) {
      for (short j = 0; j < hp.length - 1; j++) {
        if (hp[j] < hp[j + 1]) {
          int tmp = hp[j + 1];
          hp[j + 1] = hp[j];
          hp[j] = tmp;
          short slot = order[j + 1];
          order[j + 1] = order[j];
          order[j] = slot;
        }
      }
    }
    // hudY is the active slot's place from the top when flag is set, from the bottom otherwise,
    // and is left unchanged if activeSlot is not 0 to 5.
    for (int i = 0; i < order.length; i++)
    {
      if (order[i] == activeSlot)
      {
        if (flag)
        {
          hudY = i;
          return order;
        }
        hudY = order.length - (i + 1);
        break;
      }
    }
    return order;
  }


}
