/*
 * Draws and updates one HUD element whose behaviour is picked by the private kind field, which
 * each constructor sets: a countdown (0), a framed image tile (1), a scrollbar thumb (2), a solid
 * block (4), a button panel (6), a sliding panel (7) or text (8). paint and update both switch on
 * kind, and kinds 3 and 5 do nothing in either. Text has three textModes: a plain caption, a
 * single line that scrolls sideways, and wrapped lines. A bar made by the public scrolling-text
 * constructor that takes bounds owns a nested countdown, clock, which tick advances. The static
 * colour scratch fields are rewritten by drawFramed and drawGradient on every call.
 */
import javax.microedition.lcdui.Image;

/**
 * Layout comes from the inherited position, width and height and from getX(0) and getY(0).
 */
public final class HudBar extends Sprite {

    private int total;
    /**
     * Can drop below zero, because update subtracts the whole dt without clamping.
     */
    private int remaining;
    private boolean enabled;
    /**
     * Column and row of the tile in sheet that kind 1 draws.
     */
    public byte frameX;
    public byte frameY;
    private Image sheet;

    /**
     * The kind argument is not read; the bar always becomes the kind 0 countdown.
     */
    public HudBar(int kind, int total) {
        super(new Point(0, 0), 0, 9);
        setTotal(total);
        // Kind 0 is a countdown timer: setTotal fills it, and update drains it by dt only while
        // enabled is set.
        enabled = false;
        this.kind = 0;
    }

    /**
     * Refills the countdown, so remaining is total again and getFilled is 0.
     */
    public final void setTotal(int total) {
        this.total = total;
        remaining = total;
    }

    /**
     * Refills the countdown and also stops it, so show must be called again before update drains
     * it.
     */
    public final void resetCountdown() {
        remaining = total;
        enabled = false;
    }

    /**
     * Also true after the last dt overshoots past zero.
     */
    public final boolean isEmpty() {
        if (remaining <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Elapsed amount; it can exceed total once remaining is negative.
     */
    public final int getFilled() {
        return total - remaining;
    }

    public final int getRemaining() {
        return remaining;
    }

    public final int getTotal() {
        return total;
    }

    /**
     * Elapsed fraction in 1/256 units, from 0 to 256; the shift binds looser than the subtraction.
     * For example, total 1000 and remaining 250 give (750 << 8) / 1000 = 192, or 75%. The clamp
     * hides any overshoot past zero.
     */
    public final int getPercent() {
        if (total == 0) {
            return 0;
        }
        return GameCanvas.clamp((total - remaining << 8) / total, 0, (1 << 8));
    }

    /**
     * Elapsed fraction in 1/65536 units, computed at 13 bits and then shifted left 3, so the low
     * three bits are always zero. For example, 750 of 1000 gives 6144000 / 1000 = 6144, and 6144
     * << 3 = 49152.
     */
    public final int getScaled() {
        if (total == 0) {
            return 0;
        }
        return GameCanvas.clamp((total - remaining << 13) / total << 3, 0, (1 << 13) << 3);
    }

    /**
     * The inverse of getPercent, with percent in 1/256 units: total 1000 and percent 64 give 1000
     * * 64 >> 8 = 250 elapsed, so remaining is 750. The result is not clamped.
     */
    public final void setPercent(int percent) {
        if (total == 0) {
            return;
        }
        remaining = total - (total * percent >> 8);
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Only an image tile gives up its sheet reference; other kinds keep their state.
     */
    public void reset() {
        switch (kind) {
            case 1:
                sheet = null;
                break;
        }
    }

    /**
     * The kind argument is not read. No bounds are passed to Sprite, so the tile's size has to
     * come from width and height being set elsewhere.
     */
    public HudBar(int kind, byte frameX, byte frameY, Image source) {
        this.kind = 1;
        this.frameX = frameX;
        this.frameY = frameY;
        sheet = source;
    }

    public final void paint(ClipGraphics g) {
        switch (kind) {
            case 0:
                break;

            case 1:
                // Kind 1 draws straight onto GameCanvas.graphics, so g's offset and clip stack
                // play no part. The sheet is read as a grid of width by height cells, and only
                // each cell's interior, inset by 1 pixel, is copied inside the 1-pixel border.
                GameCanvas.graphics.setColor(0x888DF7);
                GameCanvas.graphics.fillRect(position.x + 1, position.y + 1, width - 2, height
                        - 2);
                GameCanvas.graphics.setColor(0);
                GameCanvas.drawBorder(position.x, position.y, width, height, 1, 1, 1, 1);
                GameCanvas.graphics.drawRegion(sheet, frameX * width + 1, frameY * height
                        + 1, width - 2, height - 2, 0, position.x + 1, position.y + 1, 0);
                break;

            case 2: {
                // Kind 2 draws the scrollbar thumb. barSize starts as the full bar, and the length
                // along the scrolling axis becomes fillSize. A thumb shorter than 7 px is widened
                // to 7, or to the track left plus 4 if that is less, and pulled back by 2 px. For
                // example, width 100, fillStart 95 and fillSize 3 give min(7, 9) = 7 at x + 93.
                int x = getX(0);
                int y = getY(0);
                barSize.set(width, height);
                if (horizontal) {
                    x += fillStart;
                    barSize.x = fillSize;
                    if (barSize.x < 7) {
                        barSize.x = GameCanvas.min(7, width - fillStart + 4);
                        x -= 2;
                    }
                } else {
                    barSize.y = fillSize;
                    if (barSize.y < 7) {
                        barSize.y = GameCanvas.min(7, height - fillStart + 4);
                        y -= 2;
                    }
                    // In the vertical branch the offset is applied after the 2 px adjustment. In
                    // the horizontal branch it is applied before it, so both end up as fillStart -
                    // 2.
                    y += fillStart;
                }
                switch (style) {
                    case 0:
                        // Style 0 draws a white thumb. Its outline is four separate edge strips,
                        // each one pixel short at both ends, so the corner pixels stay unpainted.
                        g.setPaintColor(16777215);
                        g.fillRectangle(x + 1, y + 1, barSize.x - 2, barSize.y - 2);
                        g.setPaintColor(9290722);
                        g.drawRectangle(x + 1, y, barSize.x - 2, 1);
                        g.drawRectangle(x + 1, y + barSize.y - 1, barSize.x - 2, 1);
                        g.drawRectangle(x, y + 1, 1, barSize.y - 2);
                        g.drawRectangle(x + barSize.x - 1, y + 1, 1, barSize.y - 2);
                        // grip lines around the middle of the thumb
                        if (horizontal) {
                            // Grip lines sit every 4 px from the middle minus 10 up to the middle
                            // plus 10, skipping any within 4 px of either end. For example, a 40
                            // px thumb gets lines at 10, 14, 18, 22, 26 and 30. This break leaves
                            // the style switch.
                            for (int i = (barSize.x >> 1) - 10; i < barSize.x - 4
                                    && i <= (barSize.x >> 1) + 10; i += 4) {
                                if (i >= 4) {
                                    g.drawRectangle(x + i, y, 1, barSize.y);
                                }
                            }
                            break;
                        }
                        for (int i = (barSize.y >> 1) - 10; i < barSize.y - 4
                                && i <= (barSize.y >> 1) + 10; i += 4) {
                            if (i >= 4) {
                                g.drawRectangle(x, y + i, barSize.x, 1);
                            }
                        }
                        break;

                    case 1:
                        // x or y already holds fillStart; the track starts at the bar's own edge
                        // and only the thumb is offset, by the fillStart added back below.
                        if (horizontal) {
                            x -= fillStart;
                        } else {
                            y -= fillStart;
                        }
                        // Style 1 draws the track outline and fill over the whole bar. The thumb
                        // is then inset by 2 px on every side and drawn at fillStart along the
                        // track.
                        g.setPaintColor(3622222);
                        g.drawRectangle(x, y, width, height);
                        g.setPaintColor(9943506);
                        g.fillRectangle(x + 1, y + 1, width - 2, height - 2);
                        x += 2;
                        y += 2;
                        barSize.x -= 4;
                        barSize.y -= 4;
                        if (horizontal) {
                            g.setPaintColor(3622222);
                            g.drawRectangle(x + fillStart, y, barSize.x, barSize.y);
                            g.setPaintColor(5866397);
                            g.fillRectangle(x + fillStart + 1, y + 1, barSize.x - 2, barSize.y - 2);
                            break;
                        }
                        g.setPaintColor(3622222);
                        g.drawRectangle(x, y + fillStart, barSize.x, barSize.y);
                        g.setPaintColor(5866397);
                        g.fillRectangle(x + 1, y + fillStart + 1, barSize.x - 2, barSize.y - 2);
                        break;
                }
                break;
            }

            case 3:
                break;

            case 4:
                // Kind 4 is a plain rectangle in textColor.
                g.setColorFrom(textColor);
                g.fillRectangle(getX(0), getY(0), width, height);
                break;

            case 5:
                break;

            case 6:
                drawBar(g);
                break;

            case 7:
                drawTween(g);
                break;

            case 8:
                switch (textMode) {
                    case 0:
                        drawCaption(g);
                        break;

                    case 1: {
                        // A line that fits is drawn like a caption, with no scrolling.
                        if (textWidth < width) {
                            drawCaption(g);
                            break;
                        }
                        int x = getX(0);
                        int y = getY(0);
                        // The clip reaches 2 px above the bar, and the text is shifted left by the
                        // integer part of the 16.16 scrollOffset. That shift is clamped to 0
                        // through textWidth - width, so the text holds still during the negative
                        // delay part and again at the end.
                        g.pushClip(x, y - 2, width, height + 2);
                        final short scrollX = (short) GameCanvas.clamp(scrollOffset >> 16, 0, textWidth
                                - width);
                        font.drawString(g.graphics, text, x - scrollX + g.offsetX, y + g.offsetY, 0);
                        g.popClip();
                        break;
                    }

                    case 2: {
                        int anchorY = getY(0);
                        int x = position.x;
                        g.graphics.getClipY();
                        g.graphics.getClipHeight();
                        int align;
                        // Flag bit 2 selects alignment 3, otherwise bit 8 selects 9, otherwise 1;
                        // toAnchor turns the value into an anchor inside drawLines.
                        if ((flags & 2) != 0) {
                            align = 3;
                        } else if ((flags & 8) != 0) {
                            align = 9;
                        } else {
                            align = 1;
                        }

                        g.setColorFrom(textColor);
                        // Screen 8 places the text at a fixed x of 90, 10 px below the anchor,
                        // with alignment 16. Screen 5 adds position.y and the clip offset to the
                        // anchor and lifts the text 20 px.
                        if (GameMode.screenId == 8) {
                            drawLines(g, text, 90, anchorY + 10, 0, text.length(), (byte) 16);
                        } else if (GameMode.screenId == 5) {
                            drawLines(g, text, x, anchorY + position.y + g.offsetY - 20, 0,
                                    text.length(), (byte) align);
                        } else {
                            drawLines(g, text, x, anchorY, 0, text.length(), (byte) align);
                        }
                        break;
                    }
                }

                break;
        }
    }

    private int kind;

    /**
     * Advances state by dt. Only the countdown, the sliding panel and scrolling text change over
     * time.
     */
    public final void update(int dt) {
        switch (kind) {
            case 0:
                if (enabled) {
                    // Nothing happens while disabled, so a countdown that has not been shown stays
                    // full.
                    remaining -= dt;
                }
                break;

            case 1:
                break;

            case 2:
                break;

            case 3:
                break;

            case 4:
                break;

            case 5:
                break;

            case 6:
                break;

            case 7:
                super.update(dt);
                // Modes 0 and 1 are resting states and need no tween. Modes 2 and 3 advance the
                // Animator, and when it finishes they settle into 0 or 1 and drop it.
                if (mode == 0 || mode == 1) {
                    return;
                }

                tween.applyLinear(dt, null);

                switch (mode) {
                    case 0:
                    case 1:
                        break;

                    case 2:
                        if (tween.isFinished()) {
                            mode = 0;
                            tween = null;
                        }
                        break;

                    case 3:
                        if (tween.isFinished()) {
                            mode = 1;
                            tween = null;
                        }
                        break;
                }
                break;

            case 8:
                scroll(dt);

                break;
        }
    }

    /**
     * Scrollbar inputs in content units. updateFill must run after any of them changes, because
     * paint reads only the pixel results.
     */
    public boolean horizontal;
    public int contentSize;
    public int viewSize;
    public int pos;
    /**
     * Thumb offset and length along the track in pixels, recomputed by updateFill.
     */
    private short fillStart;
    private short fillSize;
    private byte style;
    private Point barSize = new Point();
    /**
     * Used as a frame sheet, with drawFrame picking an icon by frame index.
     */
    private Font icon;
    public byte iconIndex;
    /**
     * Count shown centred on a kind 6 button. Above 8, icon frame 2 is drawn instead.
     */
    public byte badgeCount;
    public Font font;
    /**
     * Shared by two kinds. For kind 6 it picks the button's look in drawBar; for kind 7 it is the
     * slide state in update and drawTween.
     */
    public byte mode;
    private Color panelColor;
    public Color insetColor;
    private Animator tween;
    /**
     * Static scratch points shared by every instance, rewritten on each drawTween call.
     */
    private static Point scratchOffset = new Point();
    private static Point scratchPos = new Point();

    static {
        // two spare points are allocated and discarded at class load
        new Point();
        new Point();
    }

    private Point drawPos = new Point();
    public static final Color paletteShadow = new Color(7696753);
    public static final Color palettePanel = new Color(8949239);
    public static final Color paletteInset = new Color(14577002);
    public static final Color paletteHighlight = new Color(11818326);
    public static final Color paletteLight = new Color(14205980);
    public static final Color paletteHot = new Color(15014199);
    public static final Color paletteGold = new Color(16768512);
    /**
     * Scratch colours derived again from the input colour on each drawFramed or drawGradient call.
     */
    private static Color borderDark = new Color();
    private static Color borderDeep = new Color();
    private static Color gradientTop = new Color();
    private static Color gradientMid = new Color();

    public final void updateFill() {
        // When viewSize is larger than contentSize, or contentSize is not positive, the thumb covers the
        // whole track. That check also guards against dividing by zero below.
        if (viewSize > contentSize || contentSize <= 0) {
            fillStart = 0;
            fillSize = (short) (this.horizontal ? this.width : this.height);
        } else {
            if (this.horizontal) {
                // fillStart and fillSize scale pos and viewSize onto the track in pixels. For
                // example, width 100, contentSize 50, pos 10 and viewSize 5 give a start of 20 and
                // a size of 10. Both values are truncated to short.
                fillStart = (short) (this.width * this.pos / this.contentSize);
                fillSize = (short) (this.width * this.viewSize / this.contentSize);
            } else {
                fillStart = (short) (this.height * this.pos / this.contentSize);
                fillSize = (short) (this.height * this.viewSize / this.contentSize);
            }
        }
    }

    /**
     * The kind argument is not read; this always builds a scrollbar, and align goes to Sprite.
     */
    public HudBar(int kind, boolean horizontal_, byte style_, byte align) {
        super(align);
        this.kind = 2;
        this.horizontal = horizontal_;
        this.style = style_;
    }

    public HudBar(int kind, boolean horizontal_, byte style_) {
        // Uses the default alignment of 8 | 1.
        this(2, horizontal_, style_, (byte) (8 | 1));
        this.kind = 2;
    }

    /**
     * Builds a kind 6 button in mode 0, which draws a plain box.
     */
    public HudBar(int kind, Font icon_, Font font_) {
        this.kind = 6;
        mode = 0;
        icon = icon_;
        font = font_;
        badgeCount = 0;
    }

    /**
     * Java matches the numbered cases first, so only modes other than 0, 4, 5, 6 and 7 reach the
     * default gradient look. Modes 4 to 7 draw a framed panel with icon frames 3, 2, 0 and 1 in
     * turn.
     */
    public final void drawBar(ClipGraphics g) {
        drawPos.x = getX(0);
        drawPos.y = getY(0);
        switch (mode) {
            default:
                if (badgeCount > 8) {
                    drawGradient(g, drawPos, width, height, paletteInset, icon, (byte) 2);
                    break;
                }
                drawGradient(g, drawPos, width, height, paletteInset, null, (byte) 0);
                if (badgeCount > 0) {
                    // The badge number is centred on the button and nudged 2 px lower.
                    int anchor = GameCanvas.toAnchor((byte) (8 | 8));

                    font.drawString(g.graphics, String.valueOf(badgeCount), drawPos.x + (width >> 1) + g.offsetX,
                            drawPos.y + (height >> 1) + g.offsetY + 2, anchor);
                }
                break;

            case 5:
                drawFramed(g, drawPos, width, height, palettePanel, icon, (byte) 2);
                break;

            case 4:
                drawFramed(g, drawPos, width, height, palettePanel, icon, (byte) 3);
                break;

            case 6:
                drawFramed(g, drawPos, width, height, palettePanel, icon, (byte) 0);
                break;

            case 7:
                drawFramed(g, drawPos, width, height, palettePanel, icon, (byte) 1);
                break;

            case 0:
                drawBox(g, drawPos, width, height, palettePanel);
                break;
        }
    }

    /**
     * Builds a kind 7 sliding panel. It starts in mode 0, where the panel in panelColor covers its
     * slot.
     */
    public HudBar(int kind, Font icon_, byte iconIndex_, Color color, Color insetColor_) {
        this.kind = 7;
        mode = 0;
        icon = icon_;
        iconIndex = iconIndex_;
        panelColor = new Color(color);
        insetColor = new Color(insetColor_);
        tween = null;
    }

    /**
     * Mode 0 draws only the resting panel and mode 1 only the inset gradient. While sliding, the
     * inset is drawn first and the panel is drawn over it at the tween's offset. The clip top
     * moves down by reveal >> 7; for example, revealRange 256 and 512 give reveal 384 and a 3 px
     * shift.
     */
    public final void drawTween(ClipGraphics g) {
        drawPos.x = getX(0);
        drawPos.y = getY(0);
        if (mode == 0) {
            drawAt(g, drawPos);
            return;
        }
        drawGradient(g, drawPos, width, height, insetColor, icon, iconIndex);
        if (mode == 1) {
            return;
        }
        GameCanvas canvas = GloftWALL.instance.canvas;
        int reveal = (canvas.revealRange.x + canvas.revealRange.y) >> 1;
        g.pushClip(drawPos.x, drawPos.y + (reveal >> 7), width, height - (reveal >> 7));
        scratchOffset.setFrom(tween.currentPosition());
        scratchPos.x = drawPos.x + scratchOffset.x;
        scratchPos.y = drawPos.y + scratchOffset.y;
        drawAt(g, scratchPos);
        g.popClip();
    }

    /**
     * Replaces any running tween. The panel slides from one full height above down to its slot,
     * then update sets mode 0.
     */
    public final void startTweenIn() {
        if (tween != null) {
            tween = null;
        }
        tween = new Animator(new Point(0, -height), new Point(), 200, 1 << 8);
        tween.restart();
        mode = 2;
    }

    /**
     * Slides the panel from its slot to one height above, and update then sets mode 1, which
     * leaves the inset showing.
     */
    public final void startTweenOut() {
        if (tween != null) {
            tween = null;
        }
        tween = new Animator(new Point(), new Point(0, -height), 200, -(1 << 8));
        tween.restart();
        mode = 3;
    }

    private void drawAt(ClipGraphics g, Point pos) {
        drawBox(g, pos, width, height, panelColor);
    }

    /**
     * A framed panel with no icon.
     */
    public static void drawBox(ClipGraphics g, Point pos, int width, int height, Color color) {
        drawFramed(g, pos, width, height, color, null, (byte) 0);
    }

    /**
     * The border is width / 20 px and at least 1; width 60 gives border 3, highlightWidth 54 and
     * innerWidth 48. Painting goes in order: a black base, a darker band over the top half, the
     * main colour inside it and across the lower half, a dark strip, then the deepest shade
     * filling the rest of the lower half. For example, red 160 becomes 150 in borderDark and 140
     * in borderDeep.
     */
    private static void drawFramed(ClipGraphics g, Point pos, int width, int height, Color color,
            Font font, byte frame) {
        // borderDark is color minus 1/16 of itself; borderDeep, minus 1/8, is darker again.
        // Both are written into shared statics, so this is not reentrant.
        borderDark.set((short) (color.red - (color.red >> 4)),
                (short) (color.green - (color.green >> 4)), (short) (color.blue - (color.blue >> 4)));
        borderDeep.set((short) (color.red - (color.red >> 3)),
                (short) (color.green - (color.green >> 3)),
                (short) (color.blue - (color.blue >> 3)));
        int x = pos.x;
        int y = pos.y;
        int borderSize = GameCanvas.max(1, width / 20);
        int doubleBorder = borderSize << 1;
        int halfHeight = height >> 1;
        int highlightWidth = width - doubleBorder;
        int innerWidth = highlightWidth - doubleBorder;
        int innerTop = y + borderSize + halfHeight;
        g.setPaintColor(0);
        g.fillRectangle(x, y, width, height);
        g.setColorFrom(borderDark);
        g.fillRectangle(x + borderSize, y + borderSize, highlightWidth, halfHeight);
        g.setColorFrom(color);
        g.fillRectangle(x + doubleBorder, y + doubleBorder, innerWidth, halfHeight - borderSize);
        g.fillRectangle(x + borderSize, innerTop, highlightWidth, height - halfHeight - doubleBorder);
        g.setColorFrom(borderDark);
        g.fillRectangle(x + doubleBorder, innerTop, innerWidth, borderSize);
        g.setColorFrom(borderDeep);
        g.fillRectangle(x + doubleBorder, innerTop + borderSize, innerWidth,
                height - halfHeight - (doubleBorder << 1));
        if (font != null) {
            int iconH = font.getFrameHeight(frame);
            int iconW = font.getFrameWidth(frame);
            int iconX = pos.x + ((width - iconW) >> 1);
            int iconY = pos.y + ((height - iconH) >> 1);
            // The icon is centred and drawn on GameCanvas.graphics, with g's offset added by hand.
            font.drawFrame(GameCanvas.graphics, frame, iconX + g.offsetX, iconY + g.offsetY, 0, 0, 0);
        }
    }

    private static void drawGradient(ClipGraphics g, Point pos, int width, int height,
            Color color, Font font, byte frame) {
        // blend is asked to fill gradientTop and gradientMid from color. The Color it returns for
        // the middle is then darkened by 25 per channel and clamped to 0 to 255.
        color.blend(gradientTop, 224);
        Color mid = color.blend(gradientMid, 272);
        mid.red = (short) GameCanvas.clamp(mid.red - 25, 0, 255);
        mid.green = (short) GameCanvas.clamp(mid.green - 25, 0, 255);
        mid.blue = (short) GameCanvas.clamp(mid.blue - 25, 0, 255);
        // Four nested fills, each inset by another border on every side: black, then gradientTop,
        // then gradientMid, then color. For example, 40 by 20 with border 2 gives 40x20, 36x16,
        // 32x12 and 28x8.
        int borderSize = GameCanvas.max(1, width / 20);
        int doubleBorder = borderSize << 1;
        int x = pos.x;
        int y = pos.y;
        g.setPaintColor(0);
        g.fillRectangle(x, y, width, height);
        x += borderSize;
        y += borderSize;
        int innerWidth = width - doubleBorder;
        int innerHeight = height - doubleBorder;
        g.setColorFrom(gradientTop);
        g.fillRectangle(x, y, innerWidth, innerHeight);
        x += borderSize;
        y += borderSize;
        innerWidth -= doubleBorder;
        innerHeight -= doubleBorder;
        g.setColorFrom(gradientMid);
        g.fillRectangle(x, y, innerWidth, innerHeight);
        x += borderSize;
        y += borderSize;
        innerWidth -= doubleBorder;
        innerHeight -= doubleBorder;
        g.setColorFrom(color);
        g.fillRectangle(x, y, innerWidth, innerHeight);
        if (font != null) {
            int iconH = font.getFrameHeight(frame);
            int iconW = font.getFrameWidth(frame);
            int iconX = pos.x + ((width - iconW) >> 1);
            int iconY = pos.y + ((height - iconH) >> 1);
            font.drawFrame(GameCanvas.graphics, frame, iconX + g.offsetX, iconY + g.offsetY, 0, 0, 0);
        }
    }

    /**
     * The kind argument is not read, and the result is always scrolling text. It also gets a
     * nested countdown with total 0, which tick and show depend on.
     */
    public HudBar(int kind, short scrollSpeed, short scrollDelay, String text_, Font font_, Color color,
            boolean autoSize_, Point pos, int width, int height, byte align, byte reserved) {
        this(8, scrollSpeed, scrollDelay, text_, font_, color, autoSize_, pos, width, height, align);
        clock = new HudBar(0, 0);
        this.kind = 8;
    }

    /**
     * Pixel width of text, kept up to date by setText in mode 1.
     */
    private short textWidth;
    /**
     * Pixels per unit of dt in 16.16 fixed point.
     */
    private int scrollSpeed;
    private short scrollStart;
    /**
     * Scroll position in 16.16 fixed point; it is negative during the start delay.
     */
    private int scrollOffset;
    private boolean scrolling;

    /**
     * Only a line wider than the bar moves. After reaching the end, it holds for the same delay
     * length before jumping back to the negative start. For example, speed 1966 with delay 500
     * starts at -983000, which is about 15 px, and so waits 500 units of dt.
     */
    public final void scroll(int dt) {
        if (!scrolling) {
            return;
        }
        if (textWidth < width) {
            return;
        }

        scrollOffset += scrollSpeed * dt;

        if (scrollOffset > ((textWidth - width) << 16) + (scrollStart * scrollSpeed)) {
            scrollOffset = -1 * scrollStart * scrollSpeed;
        }
    }

    /**
     * Resumes from the current offset and does not rewind.
     */
    public final void startScroll() {
        scrolling = true;
    }

    /**
     * Rewinds to the start of the delay, so the next show begins with the pause.
     */
    public final void stopScroll() {
        scrollOffset = -1 * scrollStart * scrollSpeed;
        scrolling = false;
    }

    /**
     * Frame counter and pixel offset for the self-timed scroll that drawLabel uses for white text.
     */
    private short pixelScrollFrame = 1;
    private short pixelScrollOffset = 10;
    private HudBar clock;

    /**
     * Converts a speed given per 1000 units of dt to 16.16; for example, 30 gives (30 << 16) /
     * 1000 = 1966.
     */
    private void initScroll(short scrollSpeed, short scrollDelay) {
        this.scrollSpeed = (scrollSpeed << 16) / 1000;
        this.scrollStart = scrollDelay;
        this.scrollOffset = -1 * scrollStart * this.scrollSpeed;
    }

    /**
     * Drives text scrolling and the nested countdown in one step.
     */
    public final void tick(int dt) {
        scroll(dt);
        // This requires clock, which only the public scrolling-text constructor creates.
        clock.update(dt);
    }

    /**
     * Only a non-countdown bar owns a clock. For those it restarts the nested countdown and text
     * scrolling. The countdown kind just starts draining. The nested clock.show() acts on that
     * clock's own kind.
     */
    public final void show() {
        if (kind != 0) {
            clock.resetCountdown();
            clock.show();
            startScroll();
        } else {
            // A countdown only starts draining and is not refilled here.
            enabled = true;
        }
    }

    /**
     * Text stops and rewinds, but the nested clock keeps draining in tick. A countdown pauses with
     * its remaining value kept.
     */
    public final void hide() {
        if (kind != 0) {
            stopScroll();
        } else {
            enabled = false;
        }
    }

    /**
     * Also stores the measured textWidth, so scroll uses this draw's value. White text is
     * underlined only for the length of this call.
     */
    public final void drawLabel(ClipGraphics g) {
        int x = getX(0);

        byte align = flags;

        int drawX = position.x;
        int drawY = position.y;

        Font font_ = font;

        font_.setUnderlined(0);

        if (textColor.toInt() == 0xffffff) {
            font_.setUnderlined(1);
        }

        textWidth = (short) GameCanvas.stringWidth(font_, text);

        // Overflowing text keeps only its horizontal bit and always gets bit 8. It is drawn
        // relative to getX(0), while fitting text is drawn at position.x.
        if (textWidth > width) {
            if ((align & 4) != 0) {
                align = 12;
            } else if ((align & 1) != 0) {
                align = 9;
            } else {
                align = 8;
            }

            if (textColor.toInt() == 0xffffff) {
                // White text scrolls on its own, one pixel every second draw. It wraps to -10 once
                // it passes textWidth - width + 10; for example, textWidth 120 and width 100 give
                // offsets from -10 to 30.
                pixelScrollFrame = (short) ((pixelScrollFrame + 1) % 50);

                if (pixelScrollFrame % 2 == 0) {
                    pixelScrollOffset++;
                    if (textWidth - width + 10 < pixelScrollOffset) {
                        pixelScrollOffset = -10;
                    }
                }
                drawX = x - pixelScrollOffset;
            } else {
                // Other colours follow scrollOffset and reset the self-timed counters, so a later
                // switch to white starts from zero.
                drawX = x - GameCanvas.clamp(scrollOffset >> 16, 0, textWidth - width);
                pixelScrollFrame = 0;
                pixelScrollOffset = 0;
            }

            if ((align & 8) == 0 && (align & 4) == 0) {
                drawY -= font_.getAscent();
            }
        }

        int anchor = GameCanvas.toAnchor(align);

        // These alignments are remapped to anchors 3 and 6 and do not use toAnchor's result.
        if (align == 1) {
            anchor = 3;
        } else if (align == 9 || align == 8) {
            anchor = 6;
        }

        font_.drawString(g.graphics, text, drawX + g.offsetX, drawY + (height >> 1) + g.offsetY, anchor);

        if (textColor.toInt() == 0xffffff) {
            font_.setUnderlined(0);
        }
    }

    /**
     * The kind argument is not read. textWidth comes from the width left in Font.lastWidth by
     * measure, and no nested clock is created.
     */
    public HudBar(int kind, short scrollSpeed, short scrollDelay, String text_, Font font_, Color color,
            boolean autoSize_, byte align) {
        this(8, text_, font_, color, autoSize_, align);
        initScroll(scrollSpeed, scrollDelay);
        font_.measure(text_, null);
        textWidth = (short) Font.lastWidth;
        textMode = 1;
        this.kind = 8;
    }

    /**
     * Shared by the bounded public constructor. textMode is set after setText has run, so the
     * width is measured here.
     */
    private HudBar(int kind, short scrollSpeed, short scrollDelay, String text_, Font font_, Color color,
            boolean autoSize_, Point pos, int width, int height, byte align) {
        this(kind, text_, font_, color, autoSize_, pos, width, height, align);
        initScroll(scrollSpeed, scrollDelay);
        textWidth = (short) GameCanvas.stringWidth(font, text_);
        textMode = 1;
        this.kind = kind;
    }

    /**
     * The kind argument is not read, and autoSize is always true whatever is passed. The delegated
     * constructor ran setText in mode 0, so wrapping is done explicitly before mode 2 is set.
     */
    public HudBar(int kind, Font font_, String text_, Color color, boolean autoSize_, byte align) {
        this(8, text_, font_, color, true, align);
        lineEnds = null;
        wrapLines();
        textMode = 2;
        this.kind = 8;
    }

    private int textMode;
    private boolean autoSize;
    private int lineCount;

    public Color textColor;
    /**
     * Character index where each line ends; only the first lineCount entries are valid.
     */
    private int[] lineEnds;
    private String text;

    /**
     * Every character counts as 7 px. A line breaks at the last space after its start, and ptr is
     * rewound so scanning resumes after that space; a newline forces a break. For example, width
     * 21 and "ab cd" record one end at 3, and the unrecorded last line is covered by lines + 1.
     * With width 0 nothing is wrapped, and autoSize gives one line's height.
     */
    private void wrapLines() {
        short lines = 0;
        if (width != 0) {
            this.lineEnds = null;
            int lineWidth = 0;
            int lastBreak = 0;
            int lineStart = 0;
            int textLength = text.length();
            for (int ptr = 0; ptr < textLength; ptr++) {
                final char c = text.charAt(ptr);

                if (c == ' ') {
                    lastBreak = ptr;
                }

                // every character is counted as 7 pixels wide
                if (lineWidth + 7 <= width && c != '\n') {
                    lineWidth += 7;
                } else {
                    int endIndex;
                    if (c != '\n' && lastBreak > lineStart) {
                        endIndex = lastBreak + 1;
                        ptr = endIndex - 1;
                    } else {
                        endIndex = ptr;
                    }

                    if (this.lineEnds == null) {
                        // Starts at 128 ends and doubles when full.
                        this.lineEnds = new int[128];
                        this.lineCount = 0;
                    }

                    if (this.lineCount >= this.lineEnds.length) {
                        final int[] newArray = new int[this.lineEnds.length << 1];
                        System.arraycopy(this.lineEnds, 0, newArray, 0, this.lineEnds.length);
                        this.lineEnds = newArray;
                    }

                    this.lineEnds[this.lineCount] = endIndex;
                    this.lineCount++;
                    lines++;

                    lastBreak = endIndex;
                    lineStart = endIndex;
                    lineWidth = 0;
                }
            }
        }

        if (autoSize) {
            height = (font.getHeight() + font.getLeading() + 3) * (lines + 1);
        }
    }

    /**
     * Trims spaces from both ends of [start, end) and draws nothing if only spaces remain. The
     * trimmed text is then rewrapped by the font to the bar width.
     */
    private void drawLines(ClipGraphics g, String text_, int x, int y, int start, int end, byte align) {
        if (end <= 0) {
            return;
        }

        while (text_.charAt(start) == ' ') {
            if (++start >= end) {
                return;
            }
        }

        while (text_.charAt(end - 1) == ' ') {
            if (start >= --end) {
                return;
            }
        }

        final int align_ = GameCanvas.toAnchor(align);
        // Only the trimmed range is wrapped, to the bar width.
        text_ = text_.substring(start, end);
        short[] offsets = font.wrap(text_, width, false);

        font.setUnderlined(0);
        font.drawWrapped(g.graphics, text_, offsets, x + g.offsetX, y + g.offsetY, 0, 999, align_, -1);
    }

    /**
     * No bounds are passed to Sprite, and align goes into flags. setText runs while textMode is
     * still 0, so it only stores the text.
     */
    private HudBar(int kind, String text_, Font font_, Color color, boolean autoSize_, byte align) {
        flags = align;
        font = font_;
        textColor = new Color(color);
        autoSize = autoSize_;
        setText(text_);
        textMode = 0;
        this.kind = kind;
    }

    private HudBar(int kind, String text, Font font_, Color color, boolean autoSize_, Point pos, int width,
            int height, byte align) {
        super(pos, width, height, align);
        this.font = font_;
        textColor = new Color(color);
        autoSize = autoSize_;
        setText(text);
        textMode = 0;
        this.kind = kind;
    }

    /**
     * Menu states 1 and 4 to 10 lower the caption by 4 px. State 2 and every other state draw it
     * at position.
     */
    private void drawCaption(ClipGraphics g) {
        final int anchor = GameCanvas.toAnchor(flags);
        if (GameMode.menuState == 2) {
            font.drawString(g.graphics, text, position.x + g.offsetX, position.y + g.offsetY, anchor);
        } else if (GameMode.menuState != 4 && GameMode.menuState != 5 && GameMode.menuState != 6
                && GameMode.menuState != 7 && GameMode.menuState != 8 && GameMode.menuState != 9
                && GameMode.menuState != 10) {
            if (GameMode.menuState == 1) {
                font.drawString(g.graphics, text, position.x + g.offsetX, position.y + g.offsetY + 4,
                        anchor);
            } else {
                font.drawString(g.graphics, text, position.x + g.offsetX, position.y + g.offsetY,
                        anchor);
            }
        } else {
            font.drawString(g.graphics, text, position.x + g.offsetX, position.y + g.offsetY + 4,
                    anchor);
        }
    }

    /**
     * Recomputes what the current mode depends on: line ends for wrapped text, pixel width for
     * scrolling text. An unknown mode ignores the new text.
     */
    public final void setText(String text_) {
        switch (textMode) {
            case 2:
                applyText(text_);
                wrapLines();
                break;

            case 1:
                applyText(text_);
                textWidth = (short) GameCanvas.stringWidth(font, text_);
                break;

            case 0:
                applyText(text_);
                break;

            default:
                break;
        }
    }

    /**
     * Null becomes an empty string. With autoSize the height is reset to one font line, which
     * wrapLines later overrides in mode 2.
     */
    public final void applyText(String text_) {
        if (text_ == null) {
            text_ = "";
        }
        text = text_;

        if (autoSize) {
            height = font.getHeight();
        }
    }

    /**
     * The argument is not read. Each known mode applies a width of 276, and wrapped text is
     * rewrapped to it.
     */
    public final void resetWidth(int width) {
        switch (textMode) {
            case 2:
                setWidth(276);
                wrapLines();
                break;

            case 1:
                setWidth(276);
                break;

            case 0:
                setWidth(276);
                break;

            default:
                break;
        }
    }

    /**
     * With autoSize the height also goes back to one font line.
     */
    private void setWidth(final int width) {

        this.width = width;

        if (autoSize) {
            height = font.getHeight();
        }
    }
}
