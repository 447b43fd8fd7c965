/*
 * Widget2 is one widget class whose behaviour is chosen by the type set in each constructor. Type
 * 0 is a countdown, 1 a tile cut from an image sheet, 2 a scrollbar, 5 a swinging translucent
 * triangle, 6 a bevelled badge panel, 7 a panel that slides in and out, and 8 a text label that is
 * plain, scrolling or wrapped according to textMode. paint calls paintContent, and animate
 * advances state; both switch on type. show and hide start and stop the countdown or scrolling.
 * Types 5 and 8 use a nested type 0 widget in clock as their elapsed-time source. The static
 * scratch points and border colours are overwritten by every drawing call, so their values only
 * hold within one call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget2 extends Widget {
	/**
	 * Full amount of a type 0 countdown; value starts here and counts down.
	 */
	private int capacity;
	/**
	 * Remaining amount. animate subtracts dt without a floor, so it can go negative.
	 */
	public int value;
	/**
	 * A type 0 countdown only runs while this is true. show and hide toggle it.
	 */
	private boolean enabled;
	/**
	 * Type 1 tile column and row in sheet; paintContent reads the source rectangle at column *
	 * width + 1, row * height + 1.
	 */
	public byte column;
	public byte row;
	private Image sheet;
	/**
	 * Scrollbar thumb position and length in pixels along the bar, recomputed by update from pos,
	 * viewSize and contentSize.
	 */
	private short offset;
	private short size;
	/**
	 * Scrollbar look: 0 draws tiled uiSprites frames, 1 draws plain rectangles, and any other
	 * value draws nothing.
	 */
	public byte style;
	/**
	 * Thumb extent used while painting; its long side is replaced by size, or by a minimum of 7
	 * pixels.
	 */
	private Point innerSize = new Point();
	public boolean horizontal;
	public int contentSize;
	public int viewSize;
	public int pos;
	/**
	 * Nested countdown whose used amount grows with animate calls; type 5 turns it into a swing
	 * angle.
	 */
	private Widget2 clock;
	/**
	 * Triangle base endpoints along x, rewritten by animate each step from the swing offset plus
	 * or minus halfWidth.
	 */
	private int leftX;
	private int rightX;
	/**
	 * Triangle apex; tip.y is the base row and tip.x the centre the base swings around.
	 */
	public Point origin;
	public Point tip;
	public int spread;
	public int halfWidth;
	public int speed;
	public int triangleHeight;
	public SpriteSheet font;
	public byte badgeCount;
	/**
	 * For type 6 it picks the panel look in paintFrame. For type 7, 0 is resting, 1 is hidden, 2
	 * is sliding in and 3 is sliding out.
	 */
	public byte animState;
	private Vibration panelColor;
	public Vibration insetColor;
	/**
	 * Slide tween for type 7; animate drops it when a slide finishes, so it is non-null only in
	 * states 2 and 3.
	 */
	private Tween animator;
	/**
	 * Shared scratch points for paintAnimated, overwritten on every call.
	 */
	private static Point scratchPoint = new Point();
	private static Point scratchOffset = new Point();
	static {
		// allocated but never stored
		new Point();
		new Point();
	}
	private SpriteSheet iconSheet;
	public byte iconFrame;
	private Point drawPos = new Point();
	public static final Vibration COLOR_DARK = new Vibration(0x757171);
	public static final Vibration COLOR_PANEL = new Vibration(0x888DF7);
	public static final Vibration COLOR_INSET = new Vibration(0xDE6D6A);
	public static final Vibration COLOR_LIGHT = new Vibration(0xB45556);
	public static final Vibration COLOR_FACE = new Vibration(0xD8C41C);
	public static final Vibration COLOR_HIGHLIGHT = new Vibration(0xE51937);
	public static final Vibration COLOR_AMBER = new Vibration(0xFFDE00);
	/**
	 * Colour slots filled from the caller's colour at the start of each panel draw, then used as
	 * fill colours.
	 */
	private static Vibration borderDark = new Vibration();
	private static Vibration borderDeep = new Vibration();
	private static Vibration bevelLight = new Vibration();
	private static Vibration bevelMid = new Vibration();
	/**
	 * Scroll speed in 16.16 pixels per millisecond.
	 */
	private int scrollStep;
	/**
	 * Pause in milliseconds. scrollPos starts at -scrollStart * scrollStep, and drawing clamps
	 * negatives to 0, so the text holds still that long.
	 */
	private short scrollStart;
	private boolean scrolling;
	private short textWidth;
	/**
	 * Scroll offset in 16.16 pixels; its integer part (>> 16) is the pixel shift.
	 */
	private int scrollPos;
	/**
	 * Per-paint counters for the white-text scroll in paintText, which moves one pixel per paint
	 * instead of following scrollPos.
	 */
	private short pixelScrollFrame = 1;
	private short pixelScrollOffset = 20;
	/**
	 * End indices of wrapped lines. The array starts at 128 entries and doubles when full;
	 * lineCount is the number used.
	 */
	private int[] lineBreaks;
	private int lineCount;
	private String text;
	private boolean autoSize;
	/**
	 * Text layout: 0 plain, 1 single line that scrolls when too wide, 2 word-wrapped; setText and
	 * setWidth branch on it.
	 */
	private int textMode;
	public Vibration textColor;
	private int type;

	/**
	 * Type 0 countdown: capacity and value both start at capacity; the first argument is not
	 * stored.
	 */
	public Widget2(int kind, int capacity) {
		super(new Point(0, 0), 0, 9);
		this.setCapacity(capacity);
		this.enabled = false;
		this.type = 0;
	}

	public final void setCapacity(int v) {
		// Both fields are set, so a new capacity starts full and getUsed is 0.
		this.value = this.capacity = v;
	}

	public final void reset() {
		this.value = this.capacity;
		this.enabled = false;
	}

	public final boolean isDepleted() {
		return value <= 0;
	}

	public final int getUsed() {
		// Amount consumed so far. It exceeds capacity once value has gone below zero.
		return capacity - value;
	}

	public final int getValue() {
		return value;
	}
	public final int getCapacity() {
		return capacity;
	}
	public final int getPercent() {
		if (capacity == 0) {
			return 0;
		}
		// Used share as 0..256. Example: capacity 200, value 50 gives (150 << 8) / 200 = 192. The
		// clamp covers a negative value or one above capacity.
		return (Game.clamp(((capacity - value << 8) / capacity), 0, 256));
	}
	public final int getFraction() {
		if (capacity == 0) {
			return 0;
		}
		// Used share in 16.16. Shifting by 13 before the divide and by 3 after keeps the
		// intermediate product 8 times smaller than a direct << 16. Example: capacity 200, value
		// 50 gives (150 << 13) / 200 = 6144, then << 3 = 49152, which is 0.75.
		return Game.clamp((((capacity - value) << 13) / capacity) << 3, 0,
				1 << 16);
	}
	public final void setPercent(int percentUsed) {
		if (capacity == 0) {
			return;
		}
		// Inverse of getPercent. Example: capacity 200, percentUsed 192 gives 200 - (38400 >> 8) =
		// 50.
		value = capacity - ((capacity * percentUsed) >> 8);
	}
	public final boolean isEnabled() {
		return this.enabled;
	}
	/**
	 * Type 1 tile. No super arguments are passed, so width and height must be set before
	 * paintContent can cut the tile.
	 */
	public Widget2(int kind, byte column_, byte row_, Image sheet_) {
		this.column = column_;
		this.row = row_;
		this.sheet = sheet_;
		this.type = 1;
	}
	/**
	 * Converts pos and viewSize, counted in the same units as contentSize, to pixel offset and size
	 * along the bar. Example: height 100, contentSize 10, pos 3, viewSize 2 gives offset 30, size 20.
	 * When viewSize exceeds contentSize or contentSize is not positive, the thumb fills the whole bar.
	 */
	public final void update() {
		if ((this.viewSize <= this.contentSize) && (this.contentSize > 0)) {
			if (this.horizontal) {
				// Multiplying before dividing keeps precision; the result truncates toward zero.
				this.offset = (short) (this.width * this.pos / this.contentSize);
				this.size = (short) (this.width * this.viewSize / this.contentSize);
			} else {
				this.offset = (short) (super.height * this.pos / this.contentSize);
				this.size = (short) (super.height * this.viewSize / this.contentSize);
			}
		} else {
			this.offset = 0;
			this.size = horizontal ? (short) width : (short) super.height;
		}
	}
	/**
	 * Leaves one pixel free at each end of the bar: horizontal bars narrow by 2 and move right
	 * by 1, vertical bars shrink in height by 2 and move down by 1.
	 */
	public final void setBounds(int x, int y, int width, int height) {
		// Which end gets the one-pixel inset depends on horizontal, so set horizontal before
		// calling this.
		if (horizontal) {
			position.x = x + 1;
			position.y = y;
			this.width = width - 2;
			super.height = height;
		} else {
			position.x = x;
			position.y = y + 1;
			this.width = width;
			super.height = height - 2;
		}
	}
	public Widget2(int kind, boolean horizontal_, byte style_) {
		this(2, horizontal_, style_, (byte) 9);
		this.type = 2;
	}
	public Widget2(int kind, boolean horizontal_, byte style_, byte anchorFlags_) {
		super(anchorFlags_);
		this.horizontal = horizontal_;
		this.style = style_;
		this.type = 2;
	}
	/**
	 * Type 5: clock is an uncapped type 0 countdown started at once; its growing used count is
	 * the clock driving the swing in animate.
	 */
	public Widget2(int kind, byte anchorFlags) {
		// The anchorFlags argument is not used; the superclass always gets 8.
		super((byte) 8);
		this.origin = new Point();
		this.tip = new Point();
		// The clock is shown at once, so its used count grows from the first animate.
		this.clock = new Widget2(0, 0);
		this.clock.show();
		this.type = 5;
	}
	/**
	 * Returns the x at which the line through (x0,y0) and (x1,y1) reaches height y, using a 16.16
	 * slope. A vertical line returns x0, and a horizontal one returns Integer.MIN_VALUE. Example:
	 * (0,0), (10,20), y 10 gives m = 131072, b = 0, x = 655360 / 131072 = 5.
	 */
	private static int interpolate(int x0, int y0, int x1, int y1, int y) {
		if (x0 == x1) {
			return x0;
		}
		if (y0 == y1) {
			return Integer.MIN_VALUE;
		}
		final int m = ((y1 - y0) << 16) / (x1 - x0);
		final int b = (y1 << 16) - m * x1;
		return ((y << 16) - b) / m;
	}
	public Widget2(int kind, SpriteSheet iconSheet_, SpriteSheet badgeFont) {
		animState = 0;
		iconSheet = iconSheet_;
		this.font = badgeFont;
		badgeCount = 0;
		type = 6;
	}
	/**
	 * animState 0 draws a plain bevel, 4..7 a bevel with the matching iconSheet frame, and any
	 * other state an inset panel. Badge counts above 8 show a fixed frame instead of the number;
	 * zero shows no badge.
	 */
	public final void paintFrame(TranslatedGraphics g) {
		// getX(0) and getY(0) come from Widget and give the drawing origin. The result is cached
		// in drawPos for the panel helpers.
		drawPos.x = getX(0);
		drawPos.y = getY(0);
		switch (animState) {
			case 0:
				drawBevelPanel(g, drawPos, width, super.height,
						COLOR_PANEL);
				break;
			case 4:
				drawFramedPanel(g, drawPos, width, super.height,
						COLOR_PANEL, iconSheet, (byte) 3);
				break;
			case 5:
				drawFramedPanel(g, drawPos, width, super.height,
						COLOR_PANEL, iconSheet, (byte) 2);
				break;
			case 6:
				drawFramedPanel(g, drawPos, width, super.height,
						COLOR_PANEL, iconSheet, (byte) 0);
				break;

			case 7:
				drawFramedPanel(g, drawPos, width, super.height,
						COLOR_PANEL, iconSheet, (byte) 1);
				break;
			default:
				if (badgeCount > 8) {
					drawInsetPanel(g, drawPos, width, super.height,
							COLOR_INSET, iconSheet, (byte) 2);
				} else {
					drawInsetPanel(g, drawPos, width, super.height,
							COLOR_INSET, null, (byte) 0);
					if (badgeCount > 0) {
						// The badge number is centred on the panel. The translate offsets are
						// added by hand because drawText gets the raw Graphics.
						font.drawText(g.graphics, String.valueOf(badgeCount),
								g.translateX + drawPos.x + (width >> 1), g.translateY + drawPos.y + (super.height >> 1),
								Game.anchor((byte) 16));
					}
				}
				break;
		}
	}
	/**
	 * Type 7 keeps its own Vibration copies of both colours, so changing insetColor does not touch
	 * the caller's objects.
	 */
	public Widget2(int kind, SpriteSheet iconSheet_, byte iconFrame_, Vibration panelColor_, Vibration insetColor_) {
		this.animState = 0;
		this.iconSheet = iconSheet_;
		this.iconFrame = iconFrame_;
		this.panelColor = new Vibration(panelColor_);
		this.insetColor = new Vibration(insetColor_);
		this.animator = null;
		this.type = 7;
	}
	/**
	 * Draws the raised panel in place in state 0. In any other state it draws the inset panel with
	 * the icon as a background; state 1 stops there, and states 2 and 3 draw the raised panel
	 * shifted by the tween's position.
	 */
	public final void paintAnimated(TranslatedGraphics g) {
		drawPos.x = getX(0);
		drawPos.y = getY(0);
		if (animState == 0) {
			drawAt(g, drawPos);
		} else {
			drawInsetPanel(g, drawPos, width, super.height, insetColor, iconSheet, iconFrame);
			if (animState == 1) {
				return;
			}
			// Clip inset is the mean of the screen sides divided by 128. Example: 240 by 320 gives
			// 280 >> 7 = 2. The sliding panel is cut off that many pixels below the panel's top
			// edge.
			final int inset = (GloftWALL.instance.canvas.screenSize.x + GloftWALL.instance.canvas.screenSize.y >> 1) >> 7;
			g.pushClip(drawPos.x, drawPos.y + inset, width, super.height - inset);
			// The tween position is copied into a scratch point before offsetting, so the tween's
			// own point is left unchanged.
			scratchPoint.set(animator.currentPosition());
			scratchOffset.x = drawPos.x + scratchPoint.x;
			scratchOffset.y = drawPos.y + scratchPoint.y;
			this.drawAt(g, scratchOffset);
			g.popClip();
		}
	}
	public final void startSlideIn() {
		if (animator != null) {
			animator = null;
		}
		// Slides from one panel height above the resting place down to (0,0) over 200. animate
		// sets state 0 when the tween finishes.
		animator = new Tween(new Point(0, -super.height), new Point(), 200, 256);
		animator.start();
		animState = 2;
	}
	public final void startSlideOut() {
		if (animator != null) {
			animator = null;
		}
		// Reverse slide, from rest to one height above. When it finishes, animate sets state 1 and
		// only the inset panel stays visible.
		animator = new Tween(new Point(), new Point(0, -super.height), 200, -256);
		animator.start();
		animState = 3;
	}
	private void drawAt(TranslatedGraphics g, Point p) {
		drawBevelPanel(g, p, width, super.height, panelColor);
	}
	public static void drawBevelPanel(TranslatedGraphics g, Point p, int width, int height, Vibration color) {
		drawFramedPanel(g, p, width, height, color, null, (byte) 0);
	}
	/**
	 * Borders are the base colour darkened by 1/16 and 1/8. Border thickness is width / 20 but
	 * at least 1, so the layers stay visible in narrow panels.
	 */
	private static void drawFramedPanel(TranslatedGraphics g, Point p, int width, int height,
			Vibration color, SpriteSheet font, byte frame) {
		// Example: red 160 gives 150 for borderDark and 140 for borderDeep.
		borderDark.set(color.red - (color.red >> 4), color.green - (color.green >> 4),
				color.blue - (color.blue >> 4));
		borderDeep.set(color.red - (color.red >> 3), color.green - (color.green >> 3),
				color.blue - (color.blue >> 3));
		int x = p.x;
		int y = p.y;
		int border, borderx2, midHeight, upperHeight, innerWidth;
		// Example: width 100 gives border 5 and borderx2 10; width 15 gives 0, which is raised to
		// 1.
		border = Game.max(1, width / 20);
		borderx2 = border << 1;
		midHeight = (height >> 1);
		innerWidth = width - borderx2;
		upperHeight = midHeight - border;
		// Top of the lower half, one border below the midline; the deepest fill starts one border
		// further down.
		final int halfY = y + border + midHeight;
		// Layers are painted back to front: black full rect, dark upper half, base colour inset on
		// the upper half, base colour on the lower half, a dark strip at the midline, then the
		// deepest colour inside the lower half.
		g.setColor(0);
		g.fillRect(x, y, width, height);
		g.setColor(borderDark);
		g.fillRect(x + border, y + border, innerWidth, midHeight);
		g.setColor(color);
		g.fillRect(x + borderx2, y + borderx2, innerWidth - borderx2, upperHeight);
		g.fillRect(x + border, y + border + midHeight, innerWidth, height - midHeight - borderx2);
		g.setColor(borderDark);
		g.fillRect(x + borderx2, y + border + midHeight, innerWidth - borderx2, border);
		g.setColor(borderDeep);
		// The lower inner fill loses four borders of height (borderx2 << 1) so a rim of base
		// colour shows under it.
		g.fillRect(x + borderx2, halfY + border, innerWidth - borderx2, height - midHeight - (borderx2 << 1));
		// An optional frame of the given sheet is drawn centred on the panel; null skips it.
		if (font != null) {
			int h = font.frameHeight(frame);
			int w = font.frameWidth(frame);
			int lx = (p.x + (width - w >> 1));
			int ly = (p.y + (height - h >> 1));
			font.drawFrame(Game.graphics, frame, lx + g.translateX, ly + g.translateY, 0, 0, 0);
		}
	}
	private static void drawInsetPanel(TranslatedGraphics g, Point p, int width, int height,
			Vibration color, SpriteSheet font, byte frame) {
		// The first call fills bevelLight with color scaled by 224. The result of the second call,
		// with 272, is then darkened by 25 per channel and clamped to 0..255.
		color.scale(bevelLight, 224);
		final Vibration shaded = color.scale(bevelMid, 272);
		shaded.red = (short) Game.clamp(shaded.red - 25, 0, 255);
		shaded.green = (short) Game.clamp(shaded.green - 25, 0, 255);
		shaded.blue = (short) Game.clamp(shaded.blue - 25, 0, 255);
		// Example: width 60 gives border 3, so the rings start at 3, 6 and 9 pixels in from each
		// side.
		final int border = Game.max(1, width / 20);
		final int border2 = border << 1;
		final int x = p.x;
		final int y = p.y;
		{
			// Rings are filled from the outside in, each one border smaller per side: black,
			// bevelLight, bevelMid, then color in the centre.
			g.setColor(0);
			g.fillRect(x, y, width, height);
		}
		{
			final int outerX = x + border;
			final int outerY = y + border;
			final int outerW = width - border2;
			final int outerH = height - border2;
			g.setColor(bevelLight);
			g.fillRect(outerX, outerY, outerW, outerH);
			final int midX = outerX + border;
			final int midY = outerY + border;
			final int midW = outerW - border2;
			final int midH = outerH - border2;
			g.setColor(bevelMid);
			g.fillRect(midX, midY, midW, midH);
			final int innerX = midX + border;
			final int innerY = midY + border;
			final int innerW = midW - border2;
			final int innerH = midH - border2;
			g.setColor(color);
			g.fillRect(innerX, innerY, innerW, innerH);
		}
		if (font != null) {
			int h = font.frameHeight(frame);
			int w = font.frameWidth(frame);
			int lx = (p.x + (width - w >> 1));
			int ly = (p.y + (height - h >> 1));
			font.drawFrame(Game.graphics, frame, g.translateX + lx, g.translateY + ly, 0, 0, 0);
		}
	}
	/**
	 * The alignment argument is not used. Adds a fresh clock, which show and tick need for type 8.
	 */
	public Widget2(int kind, short scrollSpeed, short scrollStart, String text, SpriteSheet font, Vibration textColor, boolean autoSize, Point p, int width, int height,
			byte anchorFlags, byte alignment) {
		this(8, scrollSpeed, scrollStart, text, font, textColor, autoSize, p, width, height, anchorFlags);
		this.clock = new Widget2(0, 0);
		this.type = 8;
	}
	public Widget2(int kind, short scrollSpeed, short scrollStart, String text, SpriteSheet font, Vibration textColor, boolean autoSize, byte anchorFlags) {
		this(8, text, font, textColor, autoSize, anchorFlags);
		setScrollSpeed(scrollSpeed, scrollStart);
		// measureLine leaves its result in the static SpriteSheet.stringWidth, which is read
		// straight after.
		font.measureLine(text, null);
		this.textWidth = (short) SpriteSheet.stringWidth;
		this.textMode = 1;
		this.type = 8;
	}
	/**
	 * Shared by the public scrolling constructors. Runs the base text setup, then the speed, pause
	 * and measured width; textMode is set to 1 only after setText has run in mode 0.
	 */
	private Widget2(int kind, short scrollSpeed, short scrollStart, String text, SpriteSheet font, Vibration textColor, boolean autoSize, Point p, int width, int height,
			byte anchorFlags) {
		this(kind, text, font, textColor, autoSize, p, width,
				height, anchorFlags);
		setScrollSpeed(scrollSpeed, scrollStart);
		textWidth = (short) Game.measureText(font, text);
		textMode = 1;
		type = kind;
	}
	/**
	 * Moves only while scrolling and only if the text is wider than the widget. Past the overflow
	 * plus one more pause length, it jumps back to -limit. Drawing clamps scrollPos to
	 * 0..overflow, so the text waits at each end for scrollStart ms. Example: step 1310,
	 * scrollStart 1000 gives a limit of 1,310,000, about 20 px.
	 */
	public final void advanceScroll(int dt) {
		if (!scrolling) {
			return;
		}
		if (textWidth < Widget2.this.width) {
			return;
		}
		scrollPos += scrollStep * dt;
		int limit = (scrollStep * scrollStart);
		if (scrollPos > limit + (textWidth - width << 16)) {
			scrollPos = -limit;
		}
	}
	public final void startScroll() {
		scrolling = true;
	}
	public final void stopScroll() {
		// Puts the text back at the start of its leading pause, so the next startScroll begins
		// with the full wait.
		scrollPos = -scrollStart * scrollStep;
		scrolling = false;
	}
	/**
	 * scrollStep is pixels per millisecond in 16.16: a speed of 20 px/s gives (20 << 16) / 1000 =
	 * 1310, about 0.02 px/ms.
	 */
	private void setScrollSpeed(short scrollSpeed, short scrollStartMs) {
		scrollStep = (scrollSpeed << 16) / 1000;
		scrollStart = scrollStartMs;
		// Starting below zero by one pause length makes the first scroll wait scrollStart ms.
		scrollPos = -scrollStartMs * scrollStep;
	}
	/**
	 * Advances the scroll and the clock together. Needs a non-null clock.
	 */
	public final void tick(int dt) {
		advanceScroll(dt);
		clock.animate(dt);
	}
	/**
	 * Type 0 only sets enabled; every other type restarts clock and scrolling, so clock
	 * must be set.
	 */
	public final void show() {
		if (type != 0) {
			clock.reset();
			clock.show();
			scrolling = true;
			return;
		}
		enabled = true;
	}
	public final void hide() {
		if (type != 0) {
			stopScroll();
		} else {
			enabled = false;
		}
	}
	/**
	 * If the text overflows, alignment is forced to left-based flags so the text can slide. White
	 * text uses a per-frame pixel scroll with outline; others follow scrollPos, clamped to
	 * the overflow.
	 */
	public final void paintText(TranslatedGraphics g) {
		int posX0 = getX(0);
		byte flags = this.flags;
		int posX = position.x;
		int posY = position.y;
		SpriteSheet font = this.font;
		font.setPalette(0);
		// Palette 1 is used for white text and reset to 0 at the end of the method.
		if (textColor.getRgb() == 0xFFFFFF) {
			font.setPalette(1);
		}
		// Re-measured on every paint, so a text or font change shows without calling setText.
		textWidth = (short) Game.measureText(font, text);
		if (textWidth > width) {
			// Overflowing text is re-anchored: flag 4 becomes 12, flag 1 becomes 9, and anything
			// else becomes 8.
			if ((flags & 4) != 0) {
				flags = 12;
			} else {
				if ((flags & 1) != 0) {
					flags = 9;
				} else {
					flags = 8;
				}
			}
			if (textColor.getRgb() == 0xFFFFFF) {
				pixelScrollFrame = (short) ((pixelScrollFrame + 1) % 50);
				if (0 == 0) {
					// Moves one pixel per paint, so the speed follows the frame rate. Example:
					// textWidth 120, width 100: offsets -20..40 are drawn, then 41 wraps back to
					// -20.
					pixelScrollOffset++;
					if (textWidth - width + 20 < pixelScrollOffset) {
						pixelScrollOffset = -20;
					}
				}
				posX = posX0 - pixelScrollOffset;
			} else {
				// Same clamp as paintContent: the shift stays at 0 during the start pause and
				// stops at the overflow.
				posX = posX0 - Game.clamp(scrollPos >> 16, 0, textWidth - width);
				pixelScrollFrame = 0;
				pixelScrollOffset = 0;
			}
			if ((flags & 8) == 0 && (flags & 4) == 0) {
				posY -= font.getHeight();
			}
		}
		// Flag values 1, 8 and 9 override the anchor from Game.anchor with fixed justify codes.
		int justify = 0 | Game.anchor(flags);
		if (flags == 1) {
			justify = 3;
		} else {
			if (flags == 9 || flags == 8) {
				justify = 6;
			}
		}
		// The baseline reference is the vertical middle of the widget.
		font.drawText(g.graphics, this.text, posX + g.translateX, posY + (super.height >> 1) + g.translateY, justify);
		if (textColor.getRgb() == 0xFFFFFF) {
			font.setPalette(0);
		}
	}
	public Widget2(int kind, SpriteSheet font, String text, Vibration textColor, boolean autoSize, byte anchorFlags) {
		// autoSize is always true here, whatever the argument, so wrapLines sets the height from
		// the line count.
		this(8, text, font, textColor, true, anchorFlags);
		this.lineBreaks = null;
		// When width is still 0, the wrap loop is skipped and the height covers one line.
		wrapLines();
		this.textMode = 2;
		this.type = 8;
	}
	/**
	 * Breaks text at a fixed 7 pixels per character rather than font widths. A line ends at a
	 * newline, at the last space inside it, or where the next character would pass the width.
	 * Example: width 21 fits 3 characters, so "ab cd" breaks after the space, at index 3.
	 */
	private void wrapLines() {
		short wrapLineCount = 0;
		if (width != 0) {
			lineBreaks = null;
			final int maxWidth = width;
			final int advance = 7;
			int currentRowWidth = 0;
			int lastSpace = 0;
			int lineStart = 0;
			for (int i = 0, j = text.length(); i < j; i++) {
				char c = text.charAt(i);
				if (c == ' ') {
					lastSpace = i;
				}
				if ((currentRowWidth + advance <= maxWidth) && c != '\n') {
					currentRowWidth += advance;
				} else {
					int lineEnd;
					if (c != '\n' && lastSpace > lineStart) {
						lineEnd = lastSpace + 1;
						// Restarts scanning just after the space; the loop's i++ lands on lineEnd.
						i = lineEnd - 1;
					} else {
						lineEnd = i;
					}
					if (lineBreaks == null) {
						lineBreaks = new int[128];
						lineCount = 0;
					}
					if (lineCount >= lineBreaks.length) {
						int[] newArray = new int[lineBreaks.length << 1];
						System.arraycopy(lineBreaks, 0, newArray, 0,
								lineBreaks.length);
						lineBreaks = newArray;
					}
					lineBreaks[lineCount] = lineEnd;
					lineCount++;
					currentRowWidth = 0;
					// The next line starts at the break, and earlier spaces no longer count.
					lineStart = lastSpace = lineEnd;
					wrapLineCount++;
				}
			}
		}
		if (autoSize) {
			// Height per line is font height plus spacing plus 3, times breaks plus one. Example:
			// height 10, spacing 2, 2 breaks gives 15 * 3 = 45.
			super.height = (font.getHeight() + font.getSpacing() + 3) * (wrapLineCount + 1);
		}
	}
	/**
	 * Trims spaces from both ends of text[start, end) and returns if nothing is left or end is not
	 * positive. Then font.wrapText wraps the rest to width, and it is drawn at x, y.
	 */
	private void drawWrappedLine(TranslatedGraphics g, String text, int x, int y, int start, int end, byte flags) {
		if (end <= 0) {
			return;
		}
		while (text.charAt(start) == ' ') {
			start++;
			if (start >= end) {
				return;
			}
		}
		while (text.charAt(end - 1) == ' ') {
			end--;
			if (start >= end) {
				return;
			}
		}
		int justify = Game.anchor(flags);
		text = text.substring(start, end);
		short[] extents;
		extents = font.wrapText(text, width, false);
		font.setPalette(0);
		font.drawText(g.graphics, text, extents, x + g.translateX, y + g.translateY, 0, 999, justify, -1);
	}
	/**
	 * Base text setup without bounds. setText runs while textMode is 0, so it only stores the
	 * text; callers set textMode afterwards.
	 */
	private Widget2(int kind, String text, SpriteSheet font, Vibration textColor_, boolean autoSize, byte anchorFlags) {
		this.flags = anchorFlags;
		this.font = font;
		// The colour is copied, so later changes to textColor stay inside this widget.
		this.textColor = new Vibration(textColor_);
		this.autoSize = autoSize;
		setText(text);
		textMode = 0;
		type = kind;
	}
	private Widget2(int kind, String text, SpriteSheet font, Vibration textColor_, boolean autoSize, Point p,
			int width, int height, byte anchorFlags) {
		super(p, width, height, anchorFlags);
		this.font = font;
		this.textColor = new Vibration(textColor_);
		this.autoSize = autoSize;
		setText(text);
		textMode = 0;
		type = kind;
	}
	/**
	 * Draws from position directly, not from getX and getY.
	 */
	private void paintLabel(TranslatedGraphics g) {
		int justify = 0 | Game.anchor(flags);
		if (GameState.currentState == 3) {
			font.drawText(g.graphics, text, position.x + g.translateX, position.y + g.translateY, justify);
		} else {
			font.drawText(g.graphics, text, position.x + g.translateX, position.y + g.translateY, justify);
		}
	}
	/**
	 * Mode 1 also re-measures the width used by scrolling, and mode 2 re-wraps and resizes.
	 * Unknown modes ignore the new text.
	 */
	public final void setText(String text) {
		switch (textMode) {
			case 0:
				assignText(text);
				break;
			case 1:
				{
					assignText(text);
					textWidth = (short) Game.measureText(font, text);
				}
				break;
			case 2:
				assignText(text);
				wrapLines();
				break;
			default:
				break;
		}
	}
	public final void assignText(String s) {
		// A null text is stored as "", so measuring and wrapping never get null. In mode 2,
		// wrapLines then replaces this one-line height.
		text = (s != null) ? s : "";
		if (autoSize) {
			super.height = (font.getHeight());
		}
	}
	/**
	 * Mode 2 must re-wrap, because line breaks depend on the width.
	 */
	public final void setWidth(int width) {
		switch (textMode) {
			case 0:
				applyWidth(width);
				break;
			case 1:
				{
					applyWidth(width);
				}
				break;
			case 2:
				applyWidth(width);
				wrapLines();
				break;
			default:
				break;
		}
	}
	private void applyWidth(int width) {
		this.width = width;
		if (autoSize) {
			super.height = (font.getHeight());
		}
	}
	/**
	 * Dispatches on type. Types 1, 2, 4 and 5 draw here; types 6 and 7 delegate to paintFrame and
	 * paintAnimated, and type 8 draws by textMode.
	 */
	public final void paintContent(TranslatedGraphics g) {
		switch (type) {
			case 1:
				Game.graphics.setColor(8949239);
				// Type 1: a one-pixel black frame around the cell, and the tile taken from a
				// 1-pixel inset of its width-by-height cell in the sheet.
				Game.graphics.fillRect(position.x + 1, position.y + 1, width - 2, super.height - 2);
				Game.graphics.setColor(0);
				Game.fillFrame(position.x, position.y, width, super.height, 1, 1, 1, 1);
				Game.graphics.drawRegion(sheet, (column * width) + 1,  (row * super.height) + 1,
						width - 2, super.height - 2, 0,
						position.x + 1, position.y + 1, 0);
				return;
			case 2:
				int posX = getX(0);
				int posY = getY(0);
				innerSize.set(width, super.height);
				if (horizontal) {
					innerSize.x = size;
					// Thumbs under 7 px are drawn 7 px long and moved 2 px back. Near the far end,
					// width - offset + 4 limits the length. Example: width 100, offset 98 gives
					// min(7, 6) = 6.
					if (innerSize.x < 7) {
						innerSize.x = Game.min(7, width - offset + 4);
						posX -= 2;
					}
				} else {
					innerSize.y = size;
					if (innerSize.y < 7) {
						innerSize.y = Game.min(7, super.height - offset + 4);
						posY -= 2;
					}
				}
				switch (style) {
					case 0:
						if (horizontal) {
							int trackFrame = 12;
							final int rightCap = 13;
							final int leftCap = 11;
							// Track length between the caps; frame 12 fills it in whole tiles by
							// integer division.
							final int w = width + 2 - Game.uiSprites.frameWidth(leftCap) - Game.uiSprites.frameWidth(rightCap);
							final int trackTiles = w / Game.uiSprites.frameWidth(trackFrame);
							int x = posX - 1;
							Game.uiSprites.drawFrame(Game.graphics, leftCap, x, posY, 0, 0, 0);
							x += Game.uiSprites.frameWidth(leftCap);
							for (int i = 0; i < trackTiles; i++) {
								Game.uiSprites.drawFrame(Game.graphics, trackFrame, x, posY, 0, 0, 0);
								x += Game.uiSprites.frameWidth(trackFrame);
							}
							// An extra track tile placed flush against the right cap covers the
							// remainder the whole tiles miss.
							Game.uiSprites.drawFrame(Game.graphics, trackFrame, posX - 1 + width + 2 - Game.uiSprites.frameWidth(rightCap) - Game.uiSprites.frameWidth(trackFrame), posY, 0, 0, 0);
							Game.uiSprites.drawFrame(Game.graphics, rightCap, posX - 1 + width + 2 - Game.uiSprites.frameWidth(rightCap), posY, 0, 0, 0);
							final int thumbTileWidth = Game.uiSprites.frameWidth(15);
							// Rounds up so the thumb tiles cover its full length; the clip trims
							// the last tile.
							final int thumbTiles = (innerSize.x - 1) / thumbTileWidth + 1;
							int thumbX = posX + offset;
							int[] save = Game.saveClip(Game.graphics);
							Game.graphics.clipRect(thumbX, posY, innerSize.x + 1,
									innerSize.y);
							for (int i2 = 0; i2 < thumbTiles; i2++) {
								Game.uiSprites.drawFrame(Game.graphics, 15, thumbX, posY, 0, 0, 0);
								thumbX += thumbTileWidth;
							}
							// Restores the clip saved before the thumb, so later drawing is not
							// limited to the thumb.
							Game.graphics.setClip(save[0], save[1], save[2],
									save[3]);
						} else {
							int trackFrame = 12;
							final int rightCap = 13;
							final int leftCap = 11;
							// Vertical bars use the same frames with transform argument 6 and step
							// along y by each frame's width.
							final int h = super.height + 2 - Game.uiSprites.frameWidth(leftCap) - Game.uiSprites.frameWidth(rightCap);
							final int trackTiles = h / Game.uiSprites.frameWidth(trackFrame);
							int y = posY - 1;
							Game.uiSprites.drawFrame(Game.graphics, leftCap, posX, y, 6, 0, 0);
							y += Game.uiSprites.frameWidth(leftCap);
							for (int i = 0; i < trackTiles; i++) {
								Game.uiSprites.drawFrame(Game.graphics, trackFrame, posX, y, 6, 0, 0);
								y += Game.uiSprites.frameWidth(trackFrame);
							}
							Game.uiSprites.drawFrame(Game.graphics, trackFrame, posX, posY - 1 + super.height + 2 - Game.uiSprites.frameWidth(rightCap) - Game.uiSprites.frameWidth(trackFrame), 6, 0, 0);
							Game.uiSprites.drawFrame(Game.graphics, rightCap, posX, posY - 1 + super.height + 2 - Game.uiSprites.frameWidth(rightCap), 6, 0, 0);
							final int thumbTileWidth = Game.uiSprites.frameWidth(15);
							final int thumbTiles = (innerSize.y - 1) / thumbTileWidth + 1;
							int thumbY = posY + offset;
							int[] save = Game.saveClip(Game.graphics);
							Game.graphics.clipRect(posX, thumbY, innerSize.x,
									innerSize.y + 1);
							for (int i2 = 0; i2 < thumbTiles; i2++) {
								Game.uiSprites.drawFrame(Game.graphics, 15, posX, thumbY, 6, 0, 0);
								thumbY += thumbTileWidth;
							}
							Game.graphics.setClip(save[0], save[1], save[2],
									save[3]);
						}
						break;
					case 1:
						g.setColor(3622222);
						g.drawRect(posX, posY, width, super.height);
						g.setColor(9943506);
						g.fillRect(posX + 1, posY + 1, width - 2, super.height - 2);
						// Style 1 thumb sits 2 pixels inside the track on every side, so its
						// extent shrinks by 4.
						posX += 2;
						posY += 2;
						innerSize.x -= 4;
						innerSize.y -= 4;
						if (horizontal) {
							g.setColor(3622222);
							g.drawRect(posX + offset, posY, innerSize.x, innerSize.y);
							g.setColor(5866397);
							g.fillRect(posX + offset + 1, posY + 1, innerSize.x - 2, innerSize.y - 2);
						} else {
							g.setColor(3622222);
							g.drawRect(posX, posY + offset, innerSize.x, innerSize.y);
							g.setColor(5866397);
							g.fillRect(posX + 1, posY + offset + 1, innerSize.x - 2, innerSize.y - 2);
						}
						break;
					default:
						break;
				}
				return;
			case 4: {
				final int backX = getX(0);
				final int backY = getY(0);
				// Type 4 fills the widget with textColor.
				g.setColor(textColor);
				g.fillRect(backX, backY, width, super.height);
				return;
			}
			case 5: {
				final int ox = getX(position.x);
				final int oy = getY(position.y);
				g.pushClip(ox, oy, width, super.height);
				g.setColor(16758784);
				// The two triangle sides are extended to height triangleHeight to find how far the
				// swinging base reaches in x, which sets the offscreen image width.
				final int leftBottomX =
						interpolate(ox + origin.x, oy + origin.y, ox + leftX, oy
								+ tip.y, triangleHeight);
				final int rightBottomX =
						interpolate(ox + origin.x, oy + origin.y, ox + rightX, oy
								+ tip.y, triangleHeight);
				int minX = leftX, maxX = leftX;
				if (rightX < minX) {
					minX = rightX;
				}
				if (leftBottomX < minX) {
					minX = leftBottomX;
				}
				if (rightBottomX < minX) {
					minX = rightBottomX;
				}
				if (rightX > maxX) {
					maxX = rightX;
				}
				if (leftBottomX > maxX) {
					maxX = leftBottomX;
				}
				if (rightBottomX > maxX) {
					maxX = rightBottomX;
				}
				// createImage gives a mutable image filled with white and needs both sizes to be
				// positive.
				Image image = Image.createImage(maxX - minX, triangleHeight);
				Graphics ig = image.getGraphics();
				ig.setColor(16758784);
				ig.fillTriangle(origin.x - minX, origin.y, leftX - minX,
						tip.y, rightX - minX, tip.y);
				// blit at half alpha, white pixels become transparent
				final int imageWidth = image.getWidth();
				final int imageHeight = image.getHeight();
				int[] pixels = new int[imageWidth * imageHeight];
				image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
				for (int p = 0; p < pixels.length; p++) {
					// White background pixels become fully transparent. Others get about half
					// opacity: getRGB reports opaque pixels, and adding 128 << 24 wraps the alpha
					// byte to 0x7F.
					if ((pixels[p] & 0xffffff) == 0xFFFFFF) {
						pixels[p] = 0;
					} else {
						pixels[p] = (128 << 24) + pixels[p];
					}
				}
				Game.graphics.drawRGB(pixels, 0, imageWidth, ox + minX, oy, imageWidth, imageHeight, true);
				g.popClip();
				break;
			}
			case 6:
				paintFrame(g);
				break;
			case 7:
				paintAnimated(g);
				break;
			case 8:
				switch (textMode) {
					case 0:
						paintLabel(g);
						break;
					case 1: {
						// Text narrower than the widget is drawn as a plain label.
						if (textWidth < width) {
							paintLabel(g);
							break;
						}
						final int posX0 = getX(0);
						final int posY0 = getY(0);
						// The clip reaches 2 pixels above the widget, and the drawn x shifts left
						// by the clamped scroll offset.
						g.pushClip(posX0, posY0 - 2, width, super.height + 2);
						final int x = posX0 - Game.clamp(scrollPos >> 16, 0, textWidth - width);
						font.drawText(g.graphics, text, x + g.translateX, posY0 + g.translateY, 0);
						g.popClip();
						break;
					}
					case 2: {
						final int y = getY(0);
						final int x = position.x;
						final int clipY = g.graphics.getClipY();
						final int clipHeight = g.graphics.getClipHeight();
						final int justify;
						// Wrapped text justify comes from flags: bit 2 gives 3, bit 8 gives 9, and
						// anything else gives 1. Game states 8 and 5 use other positions.
						if ((flags & 2) != 0) {
							justify = 3;
						} else if ((flags & 8) != 0) {
							justify = 9;
						} else {
							justify = 1;
						}
						g.setColor(textColor);
						if (GameState.currentState == 8) {
							drawWrappedLine(g, text, 90, y + 10, 0, text.length(), (byte) 16);
						} else {
							if (GameState.currentState == 5) {
								drawWrappedLine(g, text, x, y + position.y
										+ g.translateY - 20, 0, text.length(), (byte) justify);
							} else {
								drawWrappedLine(g, text, x, y, 0, text.length(), (byte) justify);
							}
						}
						break;
					}
					default:
						break;
				}
				break;
			default:
				break;
		}
	}
	public final void animate(int dt) {
		switch (type) {
			case 0:
				// Counts down by the elapsed dt only while shown; hidden countdowns keep their
				// value.
				if (enabled) value -= dt;
				break;
			case 5:
				clock.animate(dt);
				final int elapsed = clock.getUsed();
				// The long product avoids int overflow for large elapsed times. The angle is
				// elapsed * speed >> 18, so speed 256 is one degree per 1024 units of elapsed
				// time. The sine is scaled by spread >> 16 and then centred on tip.x.
				int swingX = (Game.sinDeg((int) ((long) elapsed * speed >> 18))) * spread >> 16;
				swingX += tip.x;
				leftX = swingX - halfWidth;
				rightX = swingX + halfWidth;
				break;
			case 7:
				super.animate(dt);
				// The tween only runs during a slide; states 0 and 1 leave animator untouched.
				if (animState != 0 && animState != 1) {
					animator.update(dt, null);
					switch (animState) {
						case 2:
							if (animator.isFinished()) {
								animState = 0;
								animator = null;
							}
							break;
						case 3:
							if (animator.isFinished()) {
								animState = 1;
								animator = null;
							}
						default:
							break;
					}
				}
				break;
			case 8:
				// Type 8 only advances the scroll here; tick also advances the clock.
				advanceScroll(dt);
				break;
			default:
				break;
		}
	}
	/**
	 * Only type 1 holds an image, so other types have nothing to release.
	 */
	public final void releaseImage() {
		switch (type) {
			case 1:
				sheet = null;
				break;
			default:
				break;
		}
	}
	/**
	 * Widget's paint method, as BaseScreen calls it on its children: it runs paintContent.
	 */
	public final void paint(TranslatedGraphics g) {
		paintContent(g);
	}
}
