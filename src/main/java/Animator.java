/**
 * Animates through a single HudBar timer, in a mode fixed once by the constructor through state:
 * blinking visibility, a tween between two colours, interpolation between two points, a swing
 * between two endpoints, or a loop that restarts the timer. Each frame the caller passes the
 * elapsed time to update, which runs the one apply method for that state. That method advances the
 * timer and, where it has an output, derives it from the timer's progress. reset and restart
 * rewind the timer, and isFinished reports whether it has run out.
 */
public final class Animator
{
	/**
	 * Blink mode: delay becomes the timer's span, interval the blink period that isVisible divides
	 * by, and visible the state reported once a finite timer has run out.
	 */
	public Animator(int delay, int interval, boolean visible)
	{
		timer = new HudBar(0, delay);
		
		this.interval = interval;
		visibleAtEnd = visible;
		
		state = STATE_TOGGLE;
	}
	
	public Animator(Color from, Color to, int time)
	{
		this(from, to, 500, 0);
	}
	
	private Animator(Color from, Color to, int time, int mode)
	{
		// currentColor is the caller's own from object, not the new Color built from it, so
		// applyColor writes the tweened channels straight into it and the caller sees them.
		currentColor = from;
		
		startColor = new Color(from);
		endColor = new Color(to);
		
		timer = new HudBar(0, time);
		
		steepness = /*SCALE_LINEAR*/ 0;
		state = STATE_COLOR;
	}
	
	private Animator(Point from, Point to, int time)
	{
		this(from, to, time, 0);
	}
	
	public Animator(Point from, Point to, int time, int steepness)
	{
		startPos = new Point(from);
		endPos = new Point(to);
		
		timer = new HudBar(0, time);
		
		this.steepness = steepness;
		state = STATE_LINEAR;
	}
	
	public Animator(Font font, int id, Point from, Point to, int time)
	{
		this(from, to, time);
	}
	
	/**
	 * segmentLength is the straight distance between endpoints, truncated to a short.
	 */
	private Animator(short amplitude, short wavelength, short baseAngle, Point from, Point to, int time, int mode)
	{
		// Chaining to the two-argument constructor creates startPos and endPos first; setEndpoints
		// only writes into existing points and would hit null without them.
		this(time, 0);
			
		this.wavelength = wavelength;
		
		setEndpoints(from, to);
		
		segmentLength = (short)GameCanvas.sqrt(GameCanvas.square(to.x - from.x) + GameCanvas.square(to.y - from.y));
		
		state = STATE_SWING;
	}
	
	public Animator(Font font, int id, short amplitude, short wavelength, short baseAngle, Point from, Point to, int time)
	{
		this(amplitude, wavelength, baseAngle, from, to, time, 0);
	}
	
	private Animator(int time, int steepness)
	{
		startPos = new Point();
		endPos = new Point();
		
		timer = new HudBar(0, time);
		
		this.steepness = steepness;
		state = STATE_LINEAR;
	}
	
	/**
	 * A state value that matches no case leaves both the timer and the sprite untouched.
	 */
	public final void update(int delta, Sprite sprite)
	{
		switch (state)
		{
		case STATE_LINEAR:
			applyLinear(delta, sprite);
			break;
		case STATE_SWING:
			applySwing(delta, sprite);
			break;
		case STATE_TOGGLE:
			apply(delta, sprite);
			break;
		case STATE_COLOR:
			applyColor(delta, sprite);
			break;
		case STATE_LOOP:
			applyLoop(delta, sprite);
			break;
		}
	}
	
	public final void reset()
	{
		timer.reset2();
	}
	
	/**
	 * reset alone rewinds the timer; restart also shows it, which the colour mode needs because
	 * applyColor only runs while the timer is enabled.
	 */
	public final void restart()
	{
		reset();

		timer.show();
	}
	
	public final boolean isFinished()
	{
		return timer.isEmpty();
	}
	
	/**
	 * Scales elapsed by interval before feeding the timer, and sets visibility only when the timer
	 * is enabled.
	 */
	public final void apply(int elapsed, Sprite sprite)
	{
		timer.update(GameCanvas.scaleTime(elapsed, interval));
		
		if (sprite != null)
			if (timer.isEnabled())
				sprite.visible = isVisible();
	}
	
	public final void applyLinear(int elapsed, Sprite sprite)
	{
		timer.update(elapsed);
		if (sprite != null)
		{
			sprite.position.setFrom(currentPosition());
		}
	}
	
	// runs the timer and starts it over once it has run out
	private void applyLoop(int elapsed, Sprite sprite)
	{
		timer.update(elapsed);
		
		if (timer.isEmpty())
		{
			timer.reset2();
			timer.show();
		}
	}
	
	private void applySwing(int elapsed, Sprite sprite)
	{
		timer.update(elapsed);
	}
	
	private void applyColor(int elapsed, Sprite sprite)
	{
		// Once the timer is found empty it is hidden instead of updated, so the last tweened
		// colour stays in currentColor and later calls leave it alone.
		if (timer.isEnabled())
		{
			if (timer.isEmpty())
			{
				timer.hide();
			}
			else
			{
				timer.update(elapsed);
				
				int mu = timer.getPercent();
				
				currentColor.red = (short)GameCanvas.tween(startColor.red, endColor.red, mu, steepness);
				currentColor.green = (short)GameCanvas.tween(startColor.green, endColor.green, mu, steepness);
				currentColor.blue = (short)GameCanvas.tween(startColor.blue, endColor.blue, mu, steepness);
			}
		}
	}
	
	/**
	 * After a finite timer runs out the fixed visibleAtEnd wins; otherwise visibility flips each
	 * interval, so interval must not be zero.
	 */
	public final boolean isVisible()
	{
		// Example with interval 250: filled 600 gives 600 / 250 = 2, whose low bit is 0, so the
		// sprite is hidden; filled 800 gives 3, so it is shown.
		if (timer.getTotal() > 0 && timer.isEmpty())
			return visibleAtEnd;
		else
			return ((timer.getFilled() / interval) & 1) != 0;
	}
	
	public final void setEndpoints(Point from, Point to)
	{
		startPos.setFrom(from);
		endPos.setFrom(to);
	}
	
	public final void setTime(int percent)
	{
		timer.setPercent(percent);
	}
	
	public final Point currentPosition()
	{
		// currentPos is handed over as the same object on every call, and steepness goes in
		// shifted left by 8, so a steepness of 1 arrives as 256.
		return GameCanvas.interpolate(
			currentPos, startPos, endPos,
			timer.getScaled(), steepness << 8);
	}
	
	/**
	 * startPos and endPos stay null for the blink and colour constructors, so setEndpoints and
	 * currentPosition need an Animator built for positions.
	 */
	private Point startPos, endPos, currentPos = new Point();
	
	private short wavelength, segmentLength;
	private HudBar timer;
	
	private int interval;
	
	private Color startColor, endColor, currentColor;
	private int steepness;
	
	private boolean visibleAtEnd;
	
	private int state;
	
	// states:
	private static final int STATE_TOGGLE = 0;
	private static final int STATE_COLOR = 1;
	private static final int STATE_LOOP = 2;
	private static final int STATE_LINEAR = 5;
	private static final int STATE_SWING = 6;
}
