/**
 * Scrolls a fixed-capacity list of child widgets kept sorted by depth. addWidget inserts each
 * child in depth order and, with autoExtent, grows levelWidth and levelHeight. scrollTo clamps
 * offset into that level size and pushes the new position to the optional scroll bars, which
 * updateBars sizes. animate moves offset by velocity, a 16.16 fixed-point step per frame, decays
 * velocity by friction, then animates every child. drawLayer clips to this widget, translates by
 * the negative offset and paints the visible children that meet the clip.
 */
public class BaseScreen extends Widget
{
	public BaseScreen(boolean autoExtent)
	{
		this(autoExtent, (byte)9);
	}

	private BaseScreen(boolean autoExtent, byte anchorFlags)
	{
		super((byte)(0x01 | 0x08));

		this.autoExtent = autoExtent;
		offset = new Point();
		velocity = new Point();
		offset.x = offset.y = 0;
		levelWidth = levelHeight = 0;
		verticalBar = horizontalBar = null;
		// Friction is applied per unit of delta as a 16.16 fraction: -0x100 takes 1/256 off the
		// velocity for every unit of delta.
		friction = -0x100;
		// Capacity is fixed at 100 entries, and children and childDepths are kept in step by
		// index.
		children = new Widget[100];
		childDepths = new int[100];
		childCount = 0;
	}
	
	public void reset() { }
	
	public void animate(int delta)
	{
		super.animate(delta);
		
		Point step = new Point();
		
		// Negative velocities are negated before the shift, so the whole-pixel step rounds toward
		// zero: -0x18000 (-1.5 px) gives a step of -1, where a plain shift would give -2.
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
		
		if (velocity.x >= 0)
		{
			// Example with delta 16: the factor is 0x10000 - 16 * 0x100 = 61440, so a velocity of
			// 0x40000 (4 px) becomes 0x400 * 61440 >> 8 = 0x3C000 (3.75 px).
			velocity.x = (velocity.x >> 8) * (0x10000 + (delta * friction)) >> 8;
			
			// A delta of 256 or more makes the factor zero or negative; this clamp stops the
			// velocity from reversing direction.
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
		
		// Below one whole pixel the step would already truncate to 0, so the residue is cleared
		// and the glide ends.
		if (Game.absInt(velocity.x) < 0x10000)
			velocity.x = 0;
		
		if (Game.absInt(velocity.y) < 0x10000)
			velocity.y = 0;
		
		for (int q = 0; q < childCount; ++q)
		{
			children[q].animate(delta);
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
	public final Widget addWidget(Widget child, int depth)
	{
		if (childCount == 0)
		{
			children[childCount] = child;
			childDepths[childCount++] = depth;
		}
		else
		{
			int q;
			
			// Finds the first child deeper than the new one. Example: with depths 1, 3, 3, 5, a
			// new depth of 3 gets q = 3 and lands before the 5.
			for (q = 0; q < childCount && depth >= childDepths[q]; ++q) ;

			// Starts at childCount, the free slot just past the last child.
			for (int t = childCount; t > q; --t)
			{
				children[t] = children[t - 1];
				childDepths[t] = childDepths[t - 1];
			}
			
			children[q] = child;
			childDepths[q] = depth;
			
			++childCount;
		}
		
		// The level extent only grows, and only from visible children, measured as position plus
		// size.
		if (autoExtent)
		{
			int cw, ch;
			
			if (child.visible)
			{
			    if ((cw = child.position.x + child.width) > levelWidth)
			    	levelWidth = cw;
			    if ((ch = child.position.y + child.height) > levelHeight)
			    	levelHeight = ch;
		    }
			
			updateBars();
		}
		
		return child;
	}
	
	public final void clearScreen()
	{
		for (int q = 0; q < childCount; ++q)
		{
			Widget child = children[q];
			  
			child.clearEffects();
			child.reset();
		}
		
		// levelWidth and levelHeight keep their current values; only the child count is cleared.
		childCount = 0;
	}
	
	public final void setBar(Widget2 bar)
	{
		if (bar.horizontal)
			horizontalBar = bar;
		else
			verticalBar = bar;
		
		updateBars();
	}
	
	public final void updateBars()
	{
		// The horizontal bar tracks width and the vertical one height, matching scrollTo below.
		if (horizontalBar != null)
		{
			horizontalBar.contentSize = levelWidth;
			horizontalBar.viewSize = width;
			
			// A bar is shown only when the content is larger than the view along its own axis.
			horizontalBar.visible = width < levelWidth;
		}

		if (verticalBar != null)
		{
			verticalBar.contentSize = levelHeight;
			verticalBar.viewSize = height;

			verticalBar.visible = height < levelHeight;
		}		
	}

	/**
	 * Reports whether the offset moved since the last call, remembered in prevX and prevY of offset.
	 */
	public final boolean consumeChanged()
	{
		boolean changed = false;

		// Both axes are compared and then stored even when the first one already differs, so the
		// next call measures from the current offset.
		if (offset.prevY != offset.y)
			changed = true;

		offset.prevY = offset.y;

		if (offset.prevX != offset.x)
			changed = true;

		offset.prevX = offset.x;

		return changed;
	}
	
	public final void scrollTo(int scrollX, int scrollY)
	{
		offset.x = scrollX;
		offset.y = scrollY;
		
		// The far-edge clamp runs before the zero clamp, so content smaller than the view pins to
		// 0: levelWidth 100 with width 200 gives -100, then 0.
		if (offset.x + width > levelWidth)
			offset.x = levelWidth - width;
		
		if (offset.x < 0)
			offset.x = 0;
		
		if (offset.y + height > levelHeight)
			offset.y = levelHeight - height;
		
		if (offset.y < 0)
			offset.y = 0;
		
		if (horizontalBar != null)
		{
			horizontalBar.pos = offset.x;
			horizontalBar.update();
		}

		if (verticalBar != null)
		{
			verticalBar.pos = offset.y;
			verticalBar.update();
		}

	}
	
	public final void scrollBy(Point step)
	{
		scrollTo(offset.x + step.x, offset.y + step.y);
	}
	
	public final void centerOn()
	{
		// Centres on this widget's own position, not on a child's.
		scrollTo(position.x - (width >> 1), position.y - (height >> 1));
	}
	
	protected final void paintAll(TranslatedGraphics gfx)
	{
		drawLayer(gfx, Integer.MAX_VALUE);
	}
	
	protected final void drawLayer(TranslatedGraphics gfx, int maxdepth)
	{
		int left = getX(0), top = getY(0);

		if (width > 0 && height > 0)
		    gfx.pushClip(left, top, width, height);
		
		// Children paint in content coordinates. The translation is undone in reverse afterwards,
		// and the clip is popped under the same size test that pushed it, so the push and pop stay
		// paired.
		gfx.translate(left - offset.x, top - offset.y);
		
	    // Because children are sorted by depth, the loop can stop at the first depth above
	    // maxdepth.
	    for (int q = 0, depth; q < childCount && ((depth = childDepths[q]) <= maxdepth); ++q)
	    {
	    	Widget child = children[q];
	    	
	    	// without a limit every non-negative depth is painted,
	    	// with one only the children at exactly that depth
	    	if (maxdepth == Integer.MAX_VALUE ? depth >= 0 : depth >= maxdepth)
	    	{
		    	if (child.visible)
		    	{
		    		int x1 = child.getX(0), y1 = child.getY(0);
		    		
					// Children whose bounds miss the current clip are skipped without painting.
					if (gfx.intersectsClip(
						x1,
						y1,
			    		x1 + child.width,
			    		y1 + child.height
					))
					{
						child.paint(gfx);
					}
		    	}
	    	}
	    }
	    
	    gfx.translate(offset.x - left, offset.y - top);
	    
	    if (width > 0 && height > 0)
	        gfx.popClip();
	}

	/**
	 * offset also keeps prevX and prevY, which only consumeChanged updates.
	 */
	final Point offset;
	final Point velocity;
	
	private int friction;

	private Widget2 horizontalBar, verticalBar;
	private Widget[] children;
	private int[] childDepths;

	private boolean autoExtent;
	private int childCount;
	
	/**
	 * The scroll bars see new values only after updateBars runs.
	 */
	public int levelWidth, levelHeight;
}
