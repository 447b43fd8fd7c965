import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of palette-indexed frames, animations and font glyphs, loaded from one pack entry.
 *
 * Sheet layout (little-endian; tools/PackGen.java writes exactly this):
 *   u8 paletteCount P, u8 colourCount C, then P x C u32 ARGB colours
 *   u16 frameCount F, then per frame:
 *     u16 width, u16 height, s16 offsetX, s16 offsetY (top-left relative to the draw point)
 *     u8 partCount, then per part: s16 x, s16 y, s16 width, s16 height, u8 tag
 *     pixels: (u8 run 1-255, u8 colour index) pairs, row by row, until width x height are given
 *   u8 animationCount, then per animation: u8 stepCount, then per step: u16 frame, u8 duration
 *     (duration in ticks of 62 ms)
 *   u8 lineHeight, u8 line spacing (lineSpacing), u8 spaceWidth (font metrics)
 * The char map is not in the sheet: it is a separate short[] (pack /2 entry 2), char code ->
 * glyph frame, shared by every sheet; a char that is a space or has no glyph (outside the map or
 * negative) only advances spaceWidth. "\" and a digit in a text select that palette.
 *
 * Transform bits: 1 mirrors across the draw point, 2 flips vertically, 4 turns 90 degrees
 * clockwise (after the flips).
 */
public class SpriteSheet
{
	static short[] charMap;
	static int stringWidth;
	static int[] spanPixels = new int[2];
	private static int[] tempBuffer;
	// MIDP drawRegion transform for each value of the transform bits
	private static final int[] REGION_TRANSFORMS = { 0, 2, 1, 3, 5, 7, 4, 6 };

	public int paletteCount;
	public int spaceWidth;
	public int lineSpacing;

	private int palette;
	private int[][] palettes;
	private int frameCount;
	private int[] widths;
	private int[] heights;
	private int[] offsetsX;
	private int[] offsetsY;
	private short[][] parts;
	private byte[][] pixels;
	private short[][] animFrames;
	private byte[][] animDurations;
	private int fontHeight;
	private Image[][] cache;
	private boolean cached;

	private int pos;
	private byte[] data;

	public SpriteSheet()
	{
	}

	private int u8()
	{
		return data[pos++] & 0xFF;
	}

	private int s16()
	{
		int v = (data[pos] & 0xFF) | (data[pos + 1] << 8);
		pos += 2;
		return v;
	}

	private int u16()
	{
		return s16() & 0xFFFF;
	}

	/**
	 * Reads the sheet that starts at offset.
	 */
	public void load(byte[] bytes, int offset)
	{
		data = bytes;
		pos = offset;
		paletteCount = u8();
		int colours = u8();
		palettes = new int[paletteCount][colours];
		for(int p = 0; p < paletteCount; p++)
		{
			for(int c = 0; c < colours; c++)
			{
				palettes[p][c] = u16() | (u16() << 16);
			}
		}
		frameCount = u16();
		widths = new int[frameCount];
		heights = new int[frameCount];
		offsetsX = new int[frameCount];
		offsetsY = new int[frameCount];
		parts = new short[frameCount][];
		pixels = new byte[frameCount][];
		for(int f = 0; f < frameCount; f++)
		{
			widths[f] = u16();
			heights[f] = u16();
			offsetsX[f] = s16();
			offsetsY[f] = s16();
			int n = u8();
			parts[f] = new short[n * 5];
			for(int i = 0; i < n * 5; i += 5)
			{
				parts[f][i] = (short) s16();
				parts[f][i + 1] = (short) s16();
				parts[f][i + 2] = (short) s16();
				parts[f][i + 3] = (short) s16();
				parts[f][i + 4] = (short) u8();
			}
			byte[] px = new byte[widths[f] * heights[f]];
			for(int i = 0; i < px.length;)
			{
				int run = u8();
				byte index = (byte) u8();
				while(run-- > 0)
				{
					px[i++] = index;
				}
			}
			pixels[f] = px;
		}
		int anims = u8();
		animFrames = new short[anims][];
		animDurations = new byte[anims][];
		for(int a = 0; a < anims; a++)
		{
			int steps = u8();
			animFrames[a] = new short[steps];
			animDurations[a] = new byte[steps];
			for(int s = 0; s < steps; s++)
			{
				animFrames[a][s] = (short) u16();
				animDurations[a][s] = (byte) u8();
			}
		}
		fontHeight = u8();
		lineSpacing = u8();
		spaceWidth = u8();
		cache = new Image[paletteCount][frameCount];
		data = null;
	}

	/**
	 * Turns frames first..last (last -1 = the final frame) into images in palette pal and keeps
	 * them for drawing. The fourth argument is not read; callers pass -1.
	 */
	public void buildCache(int pal, int first, int last, int unused)
	{
		if(last < 0)
		{
			last = frameCount - 1;
		}
		for(int f = first; f <= last; f++)
		{
			cache[pal][f] = toImage(f, pal);
		}
	}

	/**
	 * When on, frames are drawn from the images that buildCache keeps (frames it did not build are
	 * converted at each draw).
	 */
	public void setCached(boolean on)
	{
		cached = on;
	}

	/**
	 * Selects the palette that frames and text are drawn with.
	 */
	public void setPalette(int pal)
	{
		palette = pal;
	}

	public int getPalette()
	{
		return palette;
	}

	/**
	 * Adds amount to the red, green and blue of every colour of palette pal, capped at 255.
	 */
	public void applyAddMode(int pal, int amount)
	{
		int[] colours = palettes[pal];
		for(int i = 0; i < colours.length; i++)
		{
			int c = colours[i] & 0xFF000000;
			for(int shift = 0; shift < 24; shift += 8)
			{
				int v = (colours[i] >> shift & 0xFF) + amount;
				c |= (v > 255 ? 255 : v) << shift;
			}
			colours[i] = c;
		}
	}

	/**
	 * Halves the red, green and blue of every colour of palette pal.
	 */
	public void applySubMode(int pal)
	{
		int[] colours = palettes[pal];
		for(int i = 0; i < colours.length; i++)
		{
			colours[i] = colours[i] & 0xFF000000 | (colours[i] & 0xFEFEFE) >> 1;
		}
	}

	private Image toImage(int frame, int pal)
	{
		byte[] px = pixels[frame];
		int[] colours = palettes[pal];
		int[] rgb = new int[px.length];
		for(int i = 0; i < px.length; i++)
		{
			rgb[i] = colours[px[i] & 0xFF];
		}
		return Image.createRGBImage(rgb, widths[frame], heights[frame], true);
	}

	public int frameWidth(int frame)
	{
		return widths[frame];
	}

	public int frameHeight(int frame)
	{
		return heights[frame];
	}

	public int frameOffsetX(int frame)
	{
		return offsetsX[frame];
	}

	public int frameOffsetY(int frame)
	{
		return offsetsY[frame];
	}

	/**
	 * Writes x, y, width and height of frame as drawn at (x, y) with transform into rect[0..3].
	 * The last argument is not read; callers pass 0.
	 */
	public void getFrameBounds(int[] rect, int frame, int x, int y, int transform, int unused)
	{
		int left = offsetsX[frame];
		int top = offsetsY[frame];
		int w = widths[frame];
		int h = heights[frame];
		if((transform & 1) != 0)
		{
			left = -(left + w);
		}
		if((transform & 2) != 0)
		{
			top = -(top + h);
		}
		if((transform & 4) != 0)
		{
			int t = left;
			left = -(top + h);
			top = t;
			t = w;
			w = h;
			h = t;
		}
		rect[0] = x + left;
		rect[1] = y + top;
		rect[2] = w;
		rect[3] = h;
	}

	/**
	 * Number of parts of frame whose tag is tag (-1: all parts).
	 */
	public int countParts(int frame, int tag)
	{
		short[] p = parts[frame];
		int n = 0;
		for(int i = 0; i < p.length; i += 5)
		{
			if(tag < 0 || p[i + 4] == tag)
			{
				n++;
			}
		}
		return n;
	}

	/**
	 * The x, y pairs of the parts of frame whose tag is tag (-1: all), written into out from
	 * offset on; a null out gets a new array of just that size.
	 */
	public int[] getPartPositions(int frame, int[] out, int offset, int tag)
	{
		if(out == null)
		{
			out = new int[offset + countParts(frame, tag) * 2];
		}
		short[] p = parts[frame];
		for(int i = 0; i < p.length; i += 5)
		{
			if(tag < 0 || p[i + 4] == tag)
			{
				out[offset++] = p[i];
				out[offset++] = p[i + 1];
			}
		}
		return out;
	}

	/**
	 * Writes x, y, width and height of part index of frame into rect from offset on.
	 */
	public void getRect(int frame, int index, int[] rect, int offset)
	{
		short[] p = parts[frame];
		for(int i = 0; i < 4; i++)
		{
			rect[offset + i] = p[index * 5 + i];
		}
	}

	/**
	 * Draws frame with its top-left at (x + offsetX, y + offsetY), mirrored or turned about (x, y)
	 * by transform. The last two arguments are not read; callers pass 0.
	 */
	public void drawFrame(Graphics g, int frame, int x, int y, int transform, int unusedA, int unusedB)
	{
		Image image = cached ? cache[palette][frame] : null;
		if(image == null)
		{
			image = toImage(frame, palette);
		}
		int[] rect = new int[4];
		getFrameBounds(rect, frame, x, y, transform, 0);
		g.drawRegion(image, 0, 0, widths[frame], heights[frame], REGION_TRANSFORMS[transform & 7], rect[0], rect[1], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Number of steps of animation anim.
	 */
	public int getFrameCount(int anim)
	{
		return animFrames[anim].length;
	}

	/**
	 * Duration of step of animation anim, in ticks of 62 ms.
	 */
	public int getFrameDuration(int anim, int step)
	{
		return animDurations[anim][step];
	}

	/**
	 * Draws the frame of step of animation anim like drawFrame.
	 */
	public void paintAnimationFrame(Graphics g, int anim, int step, int x, int y, int transform, int unusedA, int unusedB)
	{
		drawFrame(g, animFrames[anim][step], x, y, transform, unusedA, unusedB);
	}

	/**
	 * rgb holds a source image that after transform is w by h (for bit 4 the source is h by w);
	 * returns the transformed pixels in a new array.
	 */
	public static int[] transformRgb(int[] rgb, int w, int h, int transform)
	{
		int sw = (transform & 4) != 0 ? h : w;
		int sh = (transform & 4) != 0 ? w : h;
		int[] out = new int[w * h];
		for(int y = 0; y < h; y++)
		{
			for(int x = 0; x < w; x++)
			{
				int sx = x;
				int sy = y;
				if((transform & 4) != 0)
				{
					sx = y;
					sy = w - 1 - x;
				}
				if((transform & 1) != 0)
				{
					sx = sw - 1 - sx;
				}
				if((transform & 2) != 0)
				{
					sy = sh - 1 - sy;
				}
				out[y * w + x] = rgb[sy * sw + sx];
			}
		}
		return out;
	}

	/**
	 * A shared scratch array of at least w x h ints; rgb is not read.
	 */
	public static int[] getTempBuffer(int[] rgb, int w, int h)
	{
		if(tempBuffer == null || tempBuffer.length < w * h)
		{
			tempBuffer = new int[w * h];
		}
		return tempBuffer;
	}

	public void setCharMap(short[] map)
	{
		charMap = map;
	}

	/**
	 * Height of a text line, without the spacing.
	 */
	public int getHeight()
	{
		return fontHeight;
	}

	/**
	 * Extra pixels between two text lines (lineSpacing).
	 */
	public int getSpacing()
	{
		return lineSpacing;
	}

	private int glyph(char c)
	{
		if(c == ' ' || c >= charMap.length)
		{
			return -1;
		}
		return charMap[c];
	}

	private int width(String text, int start, int end)
	{
		int w = 0;
		for(int i = start; i < end; i++)
		{
			char c = text.charAt(i);
			if(c == '\\' && i + 1 < end && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9')
			{
				i++;
			}
			else
			{
				int f = glyph(c);
				w += f < 0 ? spaceWidth : widths[f];
			}
		}
		return w;
	}

	/**
	 * Measures text as one line and leaves its width in the static stringWidth (0 for a null
	 * text, which Widget2's scrolling-text constructor passes). The second argument is not read;
	 * callers pass null.
	 */
	public void measureLine(String text, short[] unused)
	{
		stringWidth = text == null ? 0 : width(text, 0, text.length());
	}

	/**
	 * Breaks text at spaces into lines no wider than maxWidth (a word wider than that gets a line
	 * of its own). Returns { line count, then start and end index of each line }. The third
	 * argument is not read; callers pass false.
	 */
	public short[] wrapText(String text, int maxWidth, boolean unused)
	{
		short[] lines = new short[1 + 2 * (text.length() + 1)];
		int n = 0;
		int start = 0;
		int len = text.length();
		while(start <= len)
		{
			int end = text.indexOf(' ', start);
			if(end < 0)
			{
				end = len;
			}
			while(end < len)
			{
				int next = text.indexOf(' ', end + 1);
				if(next < 0)
				{
					next = len;
				}
				if(width(text, start, next) > maxWidth)
				{
					break;
				}
				end = next;
			}
			lines[1 + 2 * n] = (short) start;
			lines[2 + 2 * n] = (short) end;
			n++;
			start = end + 1;
		}
		lines[0] = (short) n;
		return lines;
	}

	/**
	 * Draws text as one line at (x, y) with a Graphics anchor (0 = TOP | LEFT).
	 */
	public void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		if(text == null)
		{
			return;	// the result dialogs leave their best-time pair null when there is no record
		}
		short[] line = { 1, 0, (short) text.length() };
		drawText(g, text, line, x, y, 0, 1, anchor, 0);
	}

	/**
	 * Draws lines first..first + count - 1 (count -1: to the end) of text as wrapText split it.
	 * The anchor places the block of lines (height: lines x getHeight() plus the spacing between
	 * them) and each line within it. The last argument is not read; callers pass -1.
	 */
	public void drawText(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor, int unused)
	{
		int last = lines[0];
		if(count >= 0 && first + count < last)
		{
			last = first + count;
		}
		int n = last - first;
		int blockHeight = n * fontHeight + (n - 1) * lineSpacing;
		if((anchor & Graphics.VCENTER) != 0)
		{
			y -= blockHeight >> 1;
		}
		else if((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
		{
			y -= blockHeight;
		}
		int saved = palette;
		for(int l = first; l < last; l++)
		{
			int start = lines[1 + 2 * l];
			int end = lines[2 + 2 * l];
			int penX = x;
			if((anchor & Graphics.HCENTER) != 0)
			{
				penX -= width(text, start, end) >> 1;
			}
			else if((anchor & Graphics.RIGHT) != 0)
			{
				penX -= width(text, start, end);
			}
			for(int i = start; i < end; i++)
			{
				char c = text.charAt(i);
				if(c == '\\' && i + 1 < end && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9')
				{
					palette = text.charAt(++i) - '0';
				}
				else
				{
					int f = glyph(c);
					if(f < 0)
					{
						penX += spaceWidth;
					}
					else
					{
						drawFrame(g, f, penX, y, 0, 0, 0);
						penX += widths[f];
					}
				}
			}
			y += fontHeight + lineSpacing;
		}
		palette = saved;
	}
}
