import java.util.Random;

public final class ParticleSystem 
{
    private static int STATE_ACTIVE = 1;
    private static int STATE_DONE = 2;
    
    private Sprite[] animators;

    private int[][] particles;
    private byte[] particleKind;
    
    private int state; 
    
    private Random random = new Random(System.currentTimeMillis());
    private int tickCount = 0;
    
    public ParticleSystem(SpriteSheet font)
    {
        animators = new Sprite[2];

        animators[0] = new Sprite(font, 0, 0);
        animators[0].setTrack(2, -1);

        animators[1] = new Sprite(font, 0, 0);
        animators[1].setTrack(3, -1);
    }
    
    /**
     * The remainder keeps the sign of nextInt, so abs gives 0..n-1. An argument of 0 throws
     * ArithmeticException.
     */
    private int randomInt(int maxOrMin)
    {
        return Math.abs(random.nextInt() % maxOrMin);    
    }
    
    public final void spawn(int x, int y, int xRadius, int yRadius, int numParticles)
    {
        particles = new int[numParticles][];
        particleKind = new byte[numParticles];

        for (int i = 0; i < numParticles; i++)
        {
            particleKind[i] = (byte)randomInt(2);
            
            int chX = 0;
            int chY = 0;
            
            int chOffsetX = 0;
            int chOffsetY = 0;
            
            int reserves = 0;

            // The first third of the particles start in an inner box half the size of the outer
            // one and move slower, at 1..2 units against 2..3.
            if (i < numParticles / 3)
            {
                chOffsetX = xRadius >> 2;
                chOffsetY = yRadius >> 2;

                chX = x + randomInt(xRadius >> 1) - chOffsetX;
                chY = y + randomInt(yRadius >> 1) - chOffsetY;

                // 1..2
                reserves = randomInt(2) + 1;
            }
            else
            {
                chOffsetX = xRadius >> 1;
                chOffsetY = yRadius >> 1;

                chX = x + randomInt(xRadius) - chOffsetX;
                chY = y + randomInt(yRadius) - chOffsetY;

                // 2..3
                reserves = randomInt(2) + 2;
            }
            
            // The layout is x, y, vx, vy in 28.4 fixed point, so positions are shifted left by 4
            // and read back with a right shift of 4.
            particles[i] = new int[4];
            
            particles[i][0] = chX << 4;
            particles[i][1] = chY << 4;

            if (x == chX)
            {
                particles[i][2] = 0;

                if (chY > y)
                    particles[i][3] = reserves << 4;
                else
                    particles[i][3] = -(reserves << 4);
            }
            else
            {
                // Slope dy/dx in 8-bit fixed point. The velocity is scaled so that its length is
                // close to reserves·16: vx = sqrt(r²·2^24 / (k² + 2^16)). For example, with r = 2
                // and k = 0 (horizontal), vx = sqrt(2^26 / 2^16) = 32. Steep slopes can make k²
                // overflow.
                int reserves_k = (chY - y << 8) / (chX - x);

                int vy_ = -1;
                
                int var_a = (reserves * reserves) << 12 << 12;
                int var_b = (reserves_k * reserves_k) + (1 << 16);
                
                int remainder = var_a / var_b;
                if (remainder < 0)
                {
                    vy_ = -1;
                }
                else
                {
                    // integer square root
                    int l_res = 0;
                    int l_rem = remainder;

                    // Bitwise square root on the doubled result. The final right shift by 1 gives
                    // floor(sqrt).
                    for (int bit = 15; bit > 0; bit--)
                    {
                        int l_trial = l_res + (1 << bit);
                        int l_shifted = l_trial << bit;

                        if (l_rem >= l_shifted)
                        {
                            l_rem -= l_shifted;
                            l_res |= 2 << bit;
                        }
                    }

                    if (l_rem >= l_res + 1)
                    {
                        l_res |= 2;
                    }

                    vy_ = l_res >> 1;
                }

                int vx_ = vy_;

                vy_ = Math.abs(reserves_k) * vx_ >> 8;

                // Shifting left then right by 9 keeps only the low 23 bits, sign-extended.
                vx_ = vx_ << 9 >> 9;
                vy_ = vy_ << 9 >> 9;

                if (chX > x)
                    particles[i][2] = vx_;
                else
                    particles[i][2] = -vx_;

                if (chY > y)
                    particles[i][3] = vy_;
                else
                    particles[i][3] = -vy_;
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
        
        // The system reports done after 31 updates, whatever the particle positions are.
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
            // Each particle kind is 0 or 1 and shares one of two animators. They are moved to each
            // particle's position before rendering.
            Sprite animator = animators[particleKind[i]];
            
            int x = particles[i][0] >> 4;
            int y = particles[i][1] >> 4;

            animator.x = x;
            animator.y = y;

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
