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
    private Timer timer;

    private Vec3 startVec, endVec;
    private Vec3 startSrc;
    private Point offset = new Point();

    private Point endPos;
    private SpriteSheet sprite;
    private int spriteFrame;

    public Tween( int timerPeriod, int period, boolean loop )
    {
        this.timer = new Timer( 0, timerPeriod );
        this.period = period;
        this.loop = loop;
        this.mode = 0;
    }

    public final void update( int flags, Actor animation )
    {
        timer.advance( GameUtil.ratio( flags, period ) );

        if( animation != null && timer.isFinished() )
            animation.visible = isDone();
    }

    public final boolean isDone()
    {
        // Once a timer with a positive period has expired, the answer is fixed at the loop
        // setting.
        if( timer.getPeriod() > 0 && timer.isExpired() )
            return loop;

        // Division binds before the mask, so this is true during every odd-numbered period. With
        // period 200, elapsed 450 gives 2 (false) and 650 gives 3 (true).
        return ( ( timer.getElapsed() / period & 0x1 ) != 0 );
    }

    public Tween( Point startPos, Point endPos, int timerPeriod, int shift )
    {
        this.startPos = new Point( startPos );
        this.endPos = new Point( endPos );
        this.timer = new Timer( 0, timerPeriod );
        this.shift = shift;
        this.mode = 5;
    }

    public Tween( Vec3 start, Vec3 end, int flags )
    {
        // The flags argument is ignored and the timer period is always 500.
        this( start, end, 500, 0 );
    }

    /**
     * The shift argument is ignored and shift stays 0. startSrc is kept by reference and is
     * overwritten on each mode 1 tick. The endpoints are copies, so later changes to the caller's
     * vectors do not move them.
     */
    private Tween( Vec3 start, Vec3 end, int timerPeriod, int shift )
    {
        startSrc = start;
        startVec = new Vec3( start );
        endVec = new Vec3( end );
        timer = new Timer( 0, timerPeriod );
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
        timer = new Timer( 0, timerPeriod );
        this.shift = shift;
        mode = 5;
    }

    public final void advance( int flags, Actor animation )
    {
        timer.advance( flags );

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

    public final void setTime( int time )
    {
        timer.setPeriod( time );
    }

    public final Point currentPosition()
    {
        return GameUtil.lerpPoint( offset, startPos, endPos, timer.getValue(), shift << 8 );
    }

    public final void computeLength( Point startPos, Point endPos )
    {
        setPositions( startPos, endPos );
        int dx = endPos.x - startPos.x;
        int dy = endPos.y - startPos.y;
        segmentLength = (short) GameUtil.sqrt( GameUtil.square( dx ) + GameUtil.square( dy ) );
        // Gives the degrees of sine swept over this segment. A length of 50 over a totalLength of
        // 100 gives 180.
        angleStep = segmentLength * 360 / totalLength;
    }

    public final void reset()
    {
        timer.reset();
    }

    public final void restartTimer()
    {
        timer.reset();
        timer.start();
    }

    public final boolean hasTimerEnded()
    {
        return timer.isExpired();
    }

    public final void tick( int flags, Actor animation )
    {
        switch( mode )
        {
            case 0:
                update( flags, animation );
                break;
            case 1:
                // Mode 1 only interpolates while the timer reports finished. On expiry it stops
                // and leaves startSrc at the last value written.
                if( !timer.isFinished() )
                    return;

                if( timer.isExpired() )
                    timer.stop();
                else
                {
                    timer.advance( flags );

                    int v = timer.getStep();
                    startSrc.x = (short) GameUtil.lerp( startVec.x, endVec.x, v, shift );
                    startSrc.y = (short) GameUtil.lerp( startVec.y, endVec.y, v, shift );
                    startSrc.z = (short) GameUtil.lerp( startVec.z, endVec.z, v, shift );
                }
                break;
            case 2:
                timer.advance( flags );

                // Restarting on expiry makes mode 2 cycle with no end.
                if( timer.isExpired() )
                {
                    timer.reset();
                    timer.start();
                }
                break;
            case 5:
                advance( flags, animation );
                break;
            case 6:
                timer.advance( flags );
                break;
            default:
                break;
        }
    }

    public final void paint( PaintContext ctx )
    {
        switch( mode )
        {
            case 5:
                Point p = currentPosition();

                if( sprite != null )
                    sprite.paintFrame( GameUtil.graphics, spriteFrame, p.x + ctx.translateX, p.y + ctx.translateY, 0, 0, 0 );

                break;
            case 6:
                if( sprite != null )
                {
                    p = currentPosition();
                    // angleStep is scaled by the timer value with 16 fractional bits. With
                    // angleStep 180 and value 32768, angle is 90.
                    int angle = angleStep * timer.getValue() >> 16;
                    // The multiply binds before the shift, so the offset is turnSpeed * sin /
                    // 32768. turnSpeed 20 with sin 16384 adds 10.
                    p.y += turnSpeed * GameUtil.sin( baseAngle + angle ) >> 15;
                    sprite.paintFrame( GameUtil.graphics, spriteFrame, p.x + ctx.translateX, p.y + ctx.translateY, 0, 0, 0 );
                }
                break;
            default:
                break;
        }
    }
}
