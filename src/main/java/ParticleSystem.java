/*
 * Spawns a burst of particles around a centre point, moves them in straight lines and draws them
 * with two shared animated sprites. spawn must run before update or draw. It creates the particle
 * arrays, sets each particle's start position and velocity in fixed point with 4 fractional bits,
 * and marks the burst active. Each update adds each velocity to its position, advances both
 * sprites once and, on the 31st call, marks the burst done. draw shows particles only while the
 * burst is active, and isDone reports when it has ended.
 */
import java.util.Random;

public final class ParticleSystem 
{
    private static int STATE_ACTIVE = 1;
    private static int STATE_DONE = 2;
    
    /**
     * Indexed by the 0 or 1 stored in particleKind, so every particle of one kind shares a single
     * sprite and shows the same frame.
     */
    private Sprite[] animators;

    /**
     * Each row holds x, y, vx and vy, all scaled by 16.
     */
    private int[][] particles;
    private byte[] particleKind;
    
    /**
     * Starts at 0, which is neither state, so draw does nothing until spawn has run.
     */
    private int state; 
    
    private Random random = new Random(System.currentTimeMillis());
    private int tickCount = 0;
    
    public ParticleSystem(SpriteSheet sheet)
    {
        animators = new Sprite[2];

        animators[0] = new Sprite(sheet, 0, 0);
        animators[0].setTrack(2, -1);

        animators[1] = new Sprite(sheet, 0, 0);
        animators[1].setTrack(3, -1);
    }
    
    private int randomInt(int bound)
    {
        // Yields 0 to bound-1. A bound of 0 throws ArithmeticException, so spawn needs radii of at
        // least 2.
        return Math.abs(random.nextInt() % bound);    
    }
    
    public final void spawn(int x, int y, int xRadius, int yRadius, int numParticles)
    {
        particles = new int[numParticles][];
        particleKind = new byte[numParticles];

        for (int i = 0; i < numParticles; i++)
        {
            particleKind[i] = (byte)randomInt(2);
            
            int startX = 0;
            int startY = 0;
            
            int offsetX = 0;
            int offsetY = 0;
            
            int speed = 0;

            // The first third (integer division, so none when numParticles is below 3) starts
            // within half the radius and moves slower, and the rest spread over the full radius.
            // For example, xRadius 8 gives inner x offsets of -2..1 and outer offsets of -4..3.
            if (i < numParticles / 3)
            {
                offsetX = xRadius >> 2;
                offsetY = yRadius >> 2;

                startX = x + randomInt(xRadius >> 1) - offsetX;
                startY = y + randomInt(yRadius >> 1) - offsetY;

                // 1..2
                speed = randomInt(2) + 1;
            }
            else
            {
                offsetX = xRadius >> 1;
                offsetY = yRadius >> 1;

                startX = x + randomInt(xRadius) - offsetX;
                startY = y + randomInt(yRadius) - offsetY;

                // 2..3
                speed = randomInt(2) + 2;
            }
            
            particles[i] = new int[4];
            
            particles[i][0] = startX << 4;
            particles[i][1] = startY << 4;

            // A particle directly above or below the centre has no defined slope, so it moves
            // straight up or down at speed·16.
            if (x == startX)
            {
                particles[i][2] = 0;

                if (startY > y)
                    particles[i][3] = speed << 4;
                else
                    particles[i][3] = -(speed << 4);
            }
            else
            {
                // Slope dy/dx in 8-bit fixed point. The velocity is scaled so that its length is
                // close to speed·16: vx = sqrt(r²·2^24 / (k² + 2^16)). For example, with r = 2
                // and k = 0 (horizontal), vx = sqrt(2^26 / 2^16) = 32. Steep slopes can make k²
                // overflow.
                int slope = (startY - y << 8) / (startX - x);

                int vy = -1;
                
                int numerator = (speed * speed) << 12 << 12;
                int denominator = (slope * slope) + (1 << 16);
                
                int vxSquared = numerator / denominator;
                // A negative quotient, which wrapped arithmetic can produce, skips the root and
                // leaves a magnitude of -1.
                if (vxSquared < 0)
                {
                    vy = -1;
                }
                else
                {
                    // integer square root
                    int root = 0;
                    int rest = vxSquared;

                    // Bit-by-bit square root: root holds twice the partial result, and bit 0 is
                    // settled after the loop, so root >> 1 is the floor square root. For vxSquared
                    // 4, bit 1 subtracts 4, root becomes 4, and the result is 2.
                    for (int bit = 15; bit > 0; bit--)
                    {
                        int trial = root + (1 << bit);
                        int shifted = trial << bit;

                        if (rest >= shifted)
                        {
                            rest -= shifted;
                            root |= 2 << bit;
                        }
                    }

                    if (rest >= root + 1)
                    {
                        root |= 2;
                    }

                    vy = root >> 1;
                }

                int vx = vy;

                // The vertical magnitude follows the slope. With r = 2 and slope 256 (45 degrees),
                // vxSquared is 512, vx is 22 and vy is 22, giving a length near 32.
                vy = Math.abs(slope) * vx >> 8;

                // Keeps only the low 23 bits of each component, sign-extended.
                vx = vx << 9 >> 9;
                vy = vy << 9 >> 9;

                // The signs come from which side of the centre the particle started on, so each
                // particle moves away from it.
                if (startX > x)
                    particles[i][2] = vx;
                else
                    particles[i][2] = -vx;

                if (startY > y)
                    particles[i][3] = vy;
                else
                    particles[i][3] = -vy;
            }
        }

        state = STATE_ACTIVE;
    }

    public final void update()
    {
        for (int i = 0; i < particles.length; i++)
        {
            particles[i][0] += particles[i][2];
            particles[i][1] += particles[i][3];
        }
        
        // spawn does not reset tickCount; only the end of a burst resets it.
        if (++tickCount > 30)
        {
        	state = STATE_DONE;
        	tickCount = 0;
        }

        animators[0].advance(Game.frameTime);
        animators[1].advance(Game.frameTime);
    }
    
    public final void draw()
    {
        if (!(state == STATE_ACTIVE))
            return;
        
        for (int i = 0; i < particles.length; i++)
        {
            Sprite animator = animators[particleKind[i]];
            
            // Shifts back from 1/16 units to whole pixels before drawing.
            animator.x = particles[i][0] >> 4;
            animator.y = particles[i][1] >> 4;

            animators[particleKind[i]].draw();
        }
    }

    public final boolean isDone()
    {
        if (state == STATE_DONE)
            return true;

        return false;
    }
}
