/**
 * Scrollable sprite container keeping up to 100 children sorted by ascending depth.
 */
public class BaseScreen extends Widget
{
	public BaseScreen(boolean autoExtent)
	{
		this(autoExtent, (byte)9);
	}

	private BaseScreen(boolean view, byte dflags)
	{
		super((byte)(0x01 | 0x08));

		autoExtent = view;
		offset = new Point();
		velocity = new Point();
		offset.x = offset.y = 0;
		levelWidth = levelHeight = 0;
		horizontalBar = verticalBar = null;
		friction = -0x100;
		children = new Widget[100];
		childOrder = new int[100];
		childCount = 0;
	}
	
	public void reset() { }
	
	/**
	 * Velocity is 16.16 fixed point; the whole-pixel part is moved, with truncation toward zero
	 * for both signs.
	 */
	public void animate(int delta)
	{
		super.animate(delta);
		
		Point step = new Point();
		
		if (velocity.x >= 0)
		{
			step.x = velocity.x >> 16;
		}
		else
		{
			step.x = -(-velocity.x >> 16);
		}
		
		if (velocity.y >= 0)
		{
			step.y = velocity.y >> 16;
		}
		else
		{
			step.y = -(-velocity.y >> 16);
		}

		scrollTo(offset.x + step.x, offset.y + step.y);
		
		// Friction is -0x100 per time unit, so a delta of 256 or more gives a non-positive factor
		// and the sign clamp stops motion.
		if (velocity.x >= 0)
		{
			velocity.x = (velocity.x >> 8) * (0x10000 + (delta * friction)) >> 8;
			
			if (velocity.x < 0)
				velocity.x = 0;
		}
		else
		{
			velocity.x = -((-velocity.x >> 8) * (0x10000 + (delta * friction)) >> 8);
			
			if (velocity.x > 0)
				velocity.x = 0;
		}
		
		if (velocity.y >= 0)
		{
			velocity.y = (velocity.y >> 8) * (0x10000 + (delta * friction)) >> 8;
			
			if (velocity.y < 0)
				velocity.y = 0;
		}
		else
		{
			velocity.y = -((-velocity.y >> 8) * (0x10000 + (delta * friction)) >> 8);
			
			if (velocity.y > 0)
				velocity.y = 0;
		}
		
		// Speeds below one pixel per update are zeroed so the drift ends instead of creeping.
		if (Game.absInt(velocity.x) < 0x10000)
			velocity.x = 0;
		
		if (Game.absInt(velocity.y) < 0x10000)
			velocity.y = 0;
		
		for (int q = 0, t = delta; q < childCount; ++q)
		{
			Widget e = children[q];
			
			e.animate(t);
		}
	}
	
	public void paint(TranslatedGraphics gfx)
	{
		drawLayer(gfx, Integer.MAX_VALUE);
	}
	
	/**
	 * Inserts after all children of equal or lower depth, so equal depths keep insertion order;
	 * more than 100 children overflows the arrays.
	 */
	public final Widget addWidget(Widget sprite, int depth)
	{
		if (childCount == 0)
		{
			children[childCount] = sprite;
			childOrder[childCount++] = depth;
		}
		else
		{
			int q;
			
			for (q = 0; q < childCount && depth >= childOrder[q]; ++q) ;

			// Starts at childCount, the free slot just past the last child.
			for (int t = childCount; t > q; --t)
			{
				children[t] = children[t - 1];
				childOrder[t] = childOrder[t - 1];
			}
			
			children[q] = sprite;
			childOrder[q] = depth;
			
			++childCount;
		}
		
		// Content extent only grows; invisible children and removals never shrink it.
		if (autoExtent)
		{
			int cw, ch;
			
			if (sprite.visible)
			{
			    if ((cw = sprite.position.x + sprite.width) > levelWidth)
			    	levelWidth = cw;
			    if ((ch = sprite.position.y + sprite.height) > levelHeight)
			    	levelHeight = ch;
		    }
			
			updateBars();
		}
		
		return sprite;
	}
	
	public final void clearScreen()
	{
		for (int q = 0; q < childCount; ++q)
		{
			Widget child = children[q];
			  
			child.clearEffects();
			child.reset();
		}
		
		childCount = 0;
	}
	
	public final void setBar(Widget2 bar)
	{
		if (bar.vertical)
			verticalBar = bar;
		else
			horizontalBar = bar;
		
		updateBars();
	}
	
	public final void updateBars()
	{
		// The vertical bar tracks width and the horizontal one height, matching scrollTo below.
		if (verticalBar != null)
		{
			verticalBar.contentSize = levelWidth;
			verticalBar.viewSize = width;
			
			verticalBar.visible = width < levelWidth;
		}

		if (horizontalBar != null)
		{
			horizontalBar.contentSize = levelHeight;
			horizontalBar.viewSize = height;

			horizontalBar.visible = height < levelHeight;
		}		
	}

	/**
	 * Reports whether the offset moved since the last call; originX stores y and originY stores x.
	 */
	public final boolean consumeChanged()
	{
		boolean flag = false;

		if (offset.originX != offset.y)
			flag = true;

		offset.originX = offset.y;

		if (offset.originY != offset.x)
			flag = true;

		offset.originY = offset.x;

		return flag;
	}
	
	/**
	 * Clamps the far edge first and the near edge last, so content smaller than the view pins to
	 * 0.
	 */
	public final void scrollTo(int scrollX, int scrollY)
	{
		offset.x = scrollX;
		offset.y = scrollY;
		
		if (offset.x + width > levelWidth)
			offset.x = levelWidth - width;
		
		if (offset.x < 0)
			offset.x = 0;
		
		if (offset.y + height > levelHeight)
			offset.y = levelHeight - height;
		
		if (offset.y < 0)
			offset.y = 0;
		
		if (verticalBar != null)
		{
			verticalBar.pos = offset.x;
			verticalBar.update();
		}

		if (horizontalBar != null)
		{
			horizontalBar.pos = offset.y;
			horizontalBar.update();
		}

	}
	
	public final void probeFor(Point step)
	{
		scrollTo(offset.x + step.x, offset.y + step.y);
	}
	
	public final void centerOn()
	{
		scrollTo(position.x - (width >> 1), position.y - (height >> 1));
	}
	
	protected final void paintAll(TranslatedGraphics clip)
	{
		drawLayer(clip, Integer.MAX_VALUE);
	}
	
	protected final void drawLayer(TranslatedGraphics clip, int maxdepth)
	{
		int left = getX(0), top = getY(0);

		if (width > 0 && height > 0)
		    clip.pushClip(left, top, width, height);
		
		// Shifts drawing so children use content coordinates; it is undone after the loop.
		clip.translate(left - offset.x, top - offset.y);
		
	    // Children are depth-sorted, so the loop stops at the first child deeper than maxdepth.
	    for (int q = 0, depth; q < childCount && ((depth = childOrder[q]) <= maxdepth); ++q)
	    {
	    	Widget child = children[q];
	    	
	    	// without a limit every non-negative depth is painted,
	    	// with one only the children at exactly that depth
	    	if (maxdepth == Integer.MAX_VALUE ? depth >= 0 : depth >= maxdepth)
	    	{
		    	if (child.visible)
		    	{
		    		int x1 = child.getX(0), y1 = child.getY(0);
		    		
					if (clip.intersectsClip(
						x1,
						y1,
			    		x1 + child.width,
			    		y1 + child.height
					))
					{
						child.paint(clip);
					}
		    	}
	    	}
	    }
	    
	    clip.translate(offset.x - left, offset.y - top);
	    
	    if (width > 0 && height > 0)
	        clip.popClip();
	}

	final Point offset;
	final Point velocity;
	
	private int friction;

	private Widget2 verticalBar, horizontalBar;
	private Widget[] children;
	private int[] childOrder;

	private boolean autoExtent;
	private int childCount;
	
	public int levelWidth, levelHeight;
}
