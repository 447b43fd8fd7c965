/**
 * Moves a point or vector between two endpoints as a Timer advances. The constructor picks the
 * mode, and the mode decides what update and draw do: 0 is a blink toggle, 1 writes into a caller's
 * Vibration, 5 is a straight path and 6 is a path with a sine offset.
 */
public final class Tween
{
    private int period;
    private boolean visibleAtEnd;
    
    private Point startPos;
    private short wavelength;

    private short amplitude;
    private short segmentLength;
    private short baseAngle;
    private int angleStep;

    private int steepness;
    private int mode;
    private Widget2 timer;

    private Vibration startColor, endColor;
    private Vibration targetColor;
    private Point currentPos = new Point();

    private Point endPos;
    SpriteSheet sprite;
    private int spriteFrame;

    public Tween( int timerPeriod, int period, boolean visibleAtEnd )
    {
        this.timer = new Widget2( 0, timerPeriod );
        this.period = period;
        this.visibleAtEnd = visibleAtEnd;
        this.mode = 0;
    }

    public final void tick( int elapsed, Widget animation )
    {
        timer.animate( Game.divideRounded( elapsed, period ) );

        if( animation != null && timer.isEnabled() )
            animation.visible = isVisible();
    }

    public final boolean isVisible()
    {
        // Once a timer with a positive period has expired, the answer is fixed at the visibleAtEnd
        // setting.
        if( timer.getCapacity() > 0 && timer.isDepleted() )
            return visibleAtEnd;

        // Division binds before the mask, so this is true during every odd-numbered period. With
        // period 200, elapsed 450 gives 2 (false) and 650 gives 3 (true).
        return ( ( timer.getUsed() / period & 0x1 ) != 0 );
    }

    public Tween( Point startPos, Point endPos, int timerPeriod, int steepness )
    {
        this.startPos = new Point( startPos );
        this.endPos = new Point( endPos );
        this.timer = new Widget2( 0, timerPeriod );
        this.steepness = steepness;
        this.mode = 5;
    }

    public Tween( Vibration start, Vibration end, int time )
    {
        // The time argument is ignored and the timer period is always 500.
        this( start, end, 500, 0 );
    }

    /**
     * The steepness argument is ignored and steepness stays 0. targetColor is kept by reference and is
     * overwritten on each mode 1 tick. The endpoints are copies, so later changes to the caller's
     * vectors do not move them.
     */
    private Tween( Vibration start, Vibration end, int timerPeriod, int steepness )
    {
        targetColor = start;
        startColor = new Vibration( start );
        endColor = new Vibration( end );
        timer = new Widget2( 0, timerPeriod );
        this.steepness = 0;
        mode = 1;
    }

    private Tween( Point startPos, Point endPos, int timerPeriod )
    {
        this( startPos, endPos, timerPeriod, 0 );
    }

    public Tween( SpriteSheet sprite, int frame, Point startPos, Point endPos, int timerPeriod )
    {
        this( startPos, endPos, timerPeriod );
        this.sprite = sprite;
        this.spriteFrame = frame;
    }

    private Tween( short amplitude, short wavelength, short baseAngle, Point startPos, Point endPos, int timerPeriod, int steepness )
    {
        // This allocates startPos and endPos first, because setSwingPath writes into those
        // existing points.
        this( timerPeriod, 0 );
        this.amplitude = amplitude;
        this.wavelength = wavelength;
        this.baseAngle = baseAngle;
        // wavelength must already be set and must be nonzero, since setSwingPath divides by it.
        setSwingPath( startPos, endPos );
        mode = 6;
    }

    public Tween( SpriteSheet sprite, int frame, short amplitude, short wavelength, short baseAngle, Point startPos, Point endPos, int timerPeriod )
    {
        this( amplitude, wavelength, baseAngle, startPos, endPos, timerPeriod, 0 );
        this.sprite = sprite;
        this.spriteFrame = frame;
    }

    private Tween( int timerPeriod, int steepness )
    {
        startPos = new Point();
        endPos = new Point();
        timer = new Widget2( 0, timerPeriod );
        this.steepness = steepness;
        mode = 5;
    }

    public final void advance( int elapsed, Widget animation )
    {
        timer.animate( elapsed );

        if( animation != null )
            animation.position.set( currentPosition() );
    }

    /**
     * Copies into the existing points. The mode 0 and mode 1 constructors leave them null.
     */
    public final void setPositions( Point startPos, Point endPos )
    {
        this.startPos.set( startPos );
        this.endPos.set( endPos );
    }

    public final void setPercent( int percent )
    {
        timer.setPercent( percent );
    }

    public final Point currentPosition()
    {
        return Game.lerpPoint( currentPos, startPos, endPos, timer.getFraction(), steepness << 8 );
    }

    public final void setSwingPath( Point startPos, Point endPos )
    {
        setPositions( startPos, endPos );
        int dx = endPos.x - startPos.x;
        int dy = endPos.y - startPos.y;
        segmentLength = (short) Game.sqrtInt( Game.squareInt( dx ) + Game.squareInt( dy ) );
        // Gives the degrees of sine swept over this segment. A length of 50 over a wavelength of
        // 100 gives 180.
        angleStep = segmentLength * 360 / wavelength;
    }

    public final void rewind()
    {
        timer.reset();
    }

    public final void start()
    {
        timer.reset();
        timer.show();
    }

    public final boolean isFinished()
    {
        return timer.isDepleted();
    }

    public final void update( int elapsed, Widget animation )
    {
        switch( mode )
        {
            case 0:
                tick( elapsed, animation );
                break;
            case 1:
                // Mode 1 only interpolates while the timer is enabled. On expiry it stops
                // and leaves targetColor at the last value written.
                if( !timer.isEnabled() )
                    return;

                if( timer.isDepleted() )
                    timer.hide();
                else
                {
                    timer.animate( elapsed );

                    int v = timer.getPercent();
                    targetColor.red = (short) Game.lerpEase( startColor.red, endColor.red, v, steepness );
                    targetColor.green = (short) Game.lerpEase( startColor.green, endColor.green, v, steepness );
                    targetColor.blue = (short) Game.lerpEase( startColor.blue, endColor.blue, v, steepness );
                }
                break;
            case 2:
                timer.animate( elapsed );

                // Restarting on expiry makes mode 2 cycle with no end.
                if( timer.isDepleted() )
                {
                    timer.reset();
                    timer.show();
                }
                break;
            case 5:
                advance( elapsed, animation );
                break;
            case 6:
                timer.animate( elapsed );
                break;
            default:
                break;
        }
    }

    public final void draw( TranslatedGraphics ctx )
    {
        switch( mode )
        {
            case 5:
                Point p = currentPosition();

                if( sprite != null )
                    sprite.drawFrame( Game.currentGraphics, spriteFrame, p.x + ctx.translateX, p.y + ctx.translateY, 0, 0, 0 );

                break;
            case 6:
                if( sprite != null )
                {
                    p = currentPosition();
                    // angleStep is scaled by the timer value with 16 fractional bits. With
                    // angleStep 180 and value 32768, angle is 90.
                    int angle = angleStep * timer.getFraction() >> 16;
                    // The multiply binds before the shift, so the offset is amplitude * sin /
                    // 32768. amplitude 20 with sin 16384 adds 10.
                    p.y += amplitude * Game.sinDeg( baseAngle + angle ) >> 15;
                    sprite.drawFrame( Game.currentGraphics, spriteFrame, p.x + ctx.translateX, p.y + ctx.translateY, 0, 0, 0 );
                }
                break;
            default:
                break;
        }
    }
}
