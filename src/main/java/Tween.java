/**
 * Moves a point or vector between two endpoints as a Timer advances. The constructor picks the
 * mode, and the mode decides what tick and paint do: 0 is a blink toggle, 1 writes into a caller's
 * Vec3, 5 is a straight path and 6 is a path with a sine offset.
 */
public final class Tween
{
    private int period;
    private boolean loop;
    
    private Point startPos;
    private short totalLength;

    private short turnSpeed;
    private short segmentLength;
    private short baseAngle;
    private int angleStep;

    private int shift;
    private int mode;
    private Widget2 timer;

    private Vibration startVec, endVec;
    private Vibration startSrc;
    private Point offset = new Point();

    private Point endPos;
    SpriteSheet sprite;
    private int spriteFrame;

    public Tween( int timerPeriod, int period, boolean loop )
    {
        this.timer = new Widget2( 0, timerPeriod );
        this.period = period;
        this.loop = loop;
        this.mode = 0;
    }

    public final void tick( int flags, Widget animation )
    {
        timer.animate( Game.divideRounded( flags, period ) );

        if( animation != null && timer.isEnabled() )
            animation.visible = isDone();
    }

    public final boolean isDone()
    {
        // Once a timer with a positive period has expired, the answer is fixed at the loop
        // setting.
        if( timer.getCapacity() > 0 && timer.isDepleted() )
            return loop;

        // Division binds before the mask, so this is true during every odd-numbered period. With
        // period 200, elapsed 450 gives 2 (false) and 650 gives 3 (true).
        return ( ( timer.getUsed() / period & 0x1 ) != 0 );
    }

    public Tween( Point startPos, Point endPos, int timerPeriod, int shift )
    {
        this.startPos = new Point( startPos );
        this.endPos = new Point( endPos );
        this.timer = new Widget2( 0, timerPeriod );
        this.shift = shift;
        this.mode = 5;
    }

    public Tween( Vibration start, Vibration end, int flags )
    {
        // The flags argument is ignored and the timer period is always 500.
        this( start, end, 500, 0 );
    }

    /**
     * The shift argument is ignored and shift stays 0. startSrc is kept by reference and is
     * overwritten on each mode 1 tick. The endpoints are copies, so later changes to the caller's
     * vectors do not move them.
     */
    private Tween( Vibration start, Vibration end, int timerPeriod, int shift )
    {
        startSrc = start;
        startVec = new Vibration( start );
        endVec = new Vibration( end );
        timer = new Widget2( 0, timerPeriod );
        this.shift = 0;
        mode = 1;
    }

    private Tween( Point startPos, Point endPos, int timerPeriod )
    {
        this( startPos, endPos, timerPeriod, 0 );
    }

    public Tween( SpriteSheet sprite, int slot, Point startPos, Point endPos, int timerPeriod )
    {
        this( startPos, endPos, timerPeriod );
        this.sprite = sprite;
        this.spriteFrame = slot;
    }

    private Tween( short turnSpeed, short totalLength, short baseAngle, Point startPos, Point endPos, int timerPeriod, int shift )
    {
        // This allocates startPos and endPos first, because computeLength writes into those
        // existing points.
        this( timerPeriod, 0 );
        this.turnSpeed = turnSpeed;
        this.totalLength = totalLength;
        this.baseAngle = baseAngle;
        // totalLength must already be set and must be nonzero, since computeLength divides by it.
        computeLength( startPos, endPos );
        mode = 6;
    }

    public Tween( SpriteSheet sprite, int slot, short turnSpeed, short totalLength, short baseAngle, Point startPos, Point endPos, int timerPeriod )
    {
        this( turnSpeed, totalLength, baseAngle, startPos, endPos, timerPeriod, 0 );
        this.sprite = sprite;
        this.spriteFrame = slot;
    }

    private Tween( int timerPeriod, int shift )
    {
        startPos = new Point();
        endPos = new Point();
        timer = new Widget2( 0, timerPeriod );
        this.shift = shift;
        mode = 5;
    }

    public final void advance( int flags, Widget animation )
    {
        timer.animate( flags );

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

    public final void setSeed( int time )
    {
        timer.setPercent( time );
    }

    public final Point currentPosition()
    {
        return Game.lerpPoint( offset, startPos, endPos, timer.getFraction(), shift << 8 );
    }

    public final void computeLength( Point startPos, Point endPos )
    {
        setPositions( startPos, endPos );
        int dx = endPos.x - startPos.x;
        int dy = endPos.y - startPos.y;
        segmentLength = (short) Game.sqrtInt( Game.squareInt( dx ) + Game.squareInt( dy ) );
        // Gives the degrees of sine swept over this segment. A length of 50 over a totalLength of
        // 100 gives 180.
        angleStep = segmentLength * 360 / totalLength;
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

    public final void update( int flags, Widget animation )
    {
        switch( mode )
        {
            case 0:
                tick( flags, animation );
                break;
            case 1:
                // Mode 1 only interpolates while the timer reports finished. On expiry it stops
                // and leaves startSrc at the last value written.
                if( !timer.isEnabled() )
                    return;

                if( timer.isDepleted() )
                    timer.hide();
                else
                {
                    timer.animate( flags );

                    int v = timer.getPercent();
                    startSrc.red = (short) Game.lerpEase( startVec.red, endVec.red, v, shift );
                    startSrc.green = (short) Game.lerpEase( startVec.green, endVec.green, v, shift );
                    startSrc.blue = (short) Game.lerpEase( startVec.blue, endVec.blue, v, shift );
                }
                break;
            case 2:
                timer.animate( flags );

                // Restarting on expiry makes mode 2 cycle with no end.
                if( timer.isDepleted() )
                {
                    timer.reset();
                    timer.show();
                }
                break;
            case 5:
                advance( flags, animation );
                break;
            case 6:
                timer.animate( flags );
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
                    // The multiply binds before the shift, so the offset is turnSpeed * sin /
                    // 32768. turnSpeed 20 with sin 16384 adds 10.
                    p.y += turnSpeed * Game.sinDeg( baseAngle + angle ) >> 15;
                    sprite.drawFrame( Game.currentGraphics, spriteFrame, p.x + ctx.translateX, p.y + ctx.translateY, 0, 0, 0 );
                }
                break;
            default:
                break;
        }
    }
}
