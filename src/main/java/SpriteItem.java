import javax.microedition.lcdui.Graphics;

public final class SpriteItem extends Sprite 
{
    boolean loaded = false;
    public String label = null;
    public boolean active = false;

    private Font sheet;
    private boolean mirrored;
    
    public byte frameIndex = -1;
    public int anchorOffset = 0;
    
    private SpriteItem(Font font, byte frame)
    {
        this.sheet = font;
        this.frameIndex = frame;

        this.width = sheet.getFrameWidth(frameIndex);
        this.height = sheet.getFrameHeight(frameIndex);

        loaded = false;
    }

    public SpriteItem(Font font, byte frame, Point point, boolean mirror)
    {
        this(font, frame);
        this.position = new Point(point);
        this.mirrored = mirror;
    }
    
    public SpriteItem(String label, Font font, byte frame)
    {
        this(font, frame);
        this.label = label;
    }

    /**
     * Returns the frame's rect count, truncated to a byte, and not the frame index.
     */
    public final byte getFrame()
    {
        return (byte)sheet.getRectCount(frameIndex);
    }

    public final int[] computeBounds(byte offsetIndex)
    {
        int[] array = new int[4];

        sheet.getFrameRect(frameIndex, offsetIndex, array, 0);

        int x = array[0];
        int w = array[2];

        // When mirrored, the rectangle is reflected across the sprite width. For example, width 20
        // with x 2 and w 5 gives x 13.
        if (mirrored)
            x = width - x - w;

        int[] result = new int[]{
            x,
            array[1],
            x + w,
            array[1] + array[3]
        };

        return result;
    }
    
    /**
     * The result is {left, top, right, bottom}. With no rects, the whole sprite is used. With one
     * rect, rect 0 is used, and with more, rect 1 is used.
     */
    public final int[] getFrameBounds() 
    {
        byte frame = getFrame();

        if (frame == 0)
            return new int[]{0, 0, width, height};
        else if (frame == 1)
            return computeBounds((byte) 0);
        else
            return computeBounds((byte) 1);
    }

    private Point computeOrigin(byte offsetIndex)
    {
        int[] array = new int[4];

        sheet.getFrameRect(frameIndex, offsetIndex, array, 0);

        // This mirror formula differs from computeBounds by subtracting twice the x offset.
        if (mirrored)
            array[0] = width - (array[0] << 1) - array[2];

        return new Point(array[0], array[1]);
    }

    public final int getAnchorY()
    {    	
        if (getFrame() == 0)
            return 0;

        return computeOrigin((byte) 0).y;
    }

    public final int[] getDefaultBounds()
    {
        if (getFrame() == 0)
            return new int[]{0, 0, width, height};

        return computeBounds((byte)0);
    }
    
    public final void paint(ClipGraphics clip) 
    {
        if (this.frameIndex == -1)
            return;

        // The mirrored paint is anchored at the right edge, position.x + width, with transform 1.
        if (mirrored)
        {
            this.sheet.paintFrame(
                    clip.graphics,
                    this.frameIndex,
                    position.x + width + clip.offsetX,
                    position.y + clip.offsetY,
                    1,
                    0, 0);
        }
        else
        {
            this.sheet.paintFrame(
                    clip.graphics,
                    this.frameIndex,
                    position.x + clip.offsetX,
                    position.y + clip.offsetY,
                    0,
                    0, 0);
        }
    }
}
