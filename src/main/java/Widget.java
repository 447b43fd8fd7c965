public abstract class Widget
{
	/**
	 * Holds at most 50 effects; no bounds check is made.
	 */
	public final void addEffect(Tween effect)
	{
		effects[effectCount++] = effect;
	}
	
	public Widget()
	{
		// Flags 0x01 and 0x08 anchor at the top-left corner.
		this((byte)(0x01 | 0x08));
	}
	
	public Widget(byte anchorFlags)
	{
		position = new Point();
		position.x = position.y = 0;
		width = height = 0;
		visible = true;
		flags = anchorFlags;
		effects = new Tween[50];
		effectCount = 0;
	}
	
	/**
	 * The given width and height are ignored; the sprite gets width 0 and height 9.
	 */
	public Widget(Point position, int w, int h)
	{
		this(position, 0, 9, (byte)9);
	}
	
	public Widget(Point position, int width, int height, byte anchorFlags)
	{
		this.position = new Point(position);
		this.width = width;
		this.height = height;
		visible = true;
		this.flags = anchorFlags;
		effects = new Tween[50];
		effectCount = 0;
	}
	
	public void reset() { }
	
	public void animate(int delta)
	{
		for (int q = 0; q < effectCount; ++q)
		{
			effects[q].update(delta, this);
		}
	}
	
	public abstract void paint(TranslatedGraphics gfx);

	/**
	 * Flag 0x02 anchors the right edge, and clearing 0x08 centres; e.g. width 20 at x 100 gives 80
	 * or 90.
	 */
	public final int getX(int unused)
	{
		return 0 + position.x - ((flags & 0x02) != 0 ? width : ((flags & 0x08) == 0 ? (width >> 1) : 0));
	}
	
	public final int getY(int unused)
	{
		return 0 + position.y - ((flags & 0x04) != 0 ? height : ((flags & 0x01) == 0 ? (height >> 1) : 0));
	}
	
	/**
	 * Only forgets the effects; the animators themselves are left unchanged.
	 */
	public final void clearEffects()
	{
		for (int q = 0; q < effectCount; ++q)
		{
			Tween e = effects[q];
		}
		
		effectCount = 0;
	}
	
	public Point position;
	
	public int width, height;
	
	public boolean visible;
	
	public byte flags;
	
	public final Tween[] effects;
	public int effectCount;
}
