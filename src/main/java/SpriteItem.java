/*
 * Draws one frame of a Font sheet at a position, optionally mirrored across the frame's width, and
 * reports rectangles for the frame's parts, which are the sub-rectangles the sheet lists for that
 * frame. Part rectangles are read from the sheet as x, y, width and height, then returned as left,
 * top, right and bottom, with x reflected when the item is mirrored. getFrameBounds,
 * getDefaultBounds and getAnchorY fall back to the whole frame or to 0 when the frame has no
 * parts.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteItem extends Sprite 
{
    boolean bonus = false;
    public String label = null;
    public boolean found = false;

    private Font sheet;
    private boolean mirrored;
    
    public byte frameIndex = -1;
    public int sortKey = 0;
    
    /**
     * Both public constructors chain here, so width and height always come from the chosen frame.
     */
    private SpriteItem(Font font, byte frame)
    {
        this.sheet = font;
        this.frameIndex = frame;

        this.width = sheet.getFrameWidth(frameIndex);
        this.height = sheet.getFrameHeight(frameIndex);

        bonus = false;
    }

    public SpriteItem(Font font, byte frame, Point point, boolean mirror)
    {
        this(font, frame);
        this.position = new Point(point);
        this.mirrored = mirror;
    }
    
    /**
     * This constructor leaves mirrored false and does not assign position.
     */
    public SpriteItem(String label, Font font, byte frame)
    {
        this(font, frame);
        this.label = label;
    }

    public final byte partCount()
    {
        return (byte)sheet.getRectCount(frameIndex);
    }

    public final int[] partBounds(byte part)
    {
        int[] array = new int[4];

        sheet.getFrameRect(frameIndex, part, array, 0);

        int x = array[0];
        int w = array[2];

        // For example, width 20 and a part at x 3 with width 5 give left 12 and right 17.
        if (mirrored)
            x = width - x - w;

        return new int[]{
            x,
            array[1],
            x + w,
            array[1] + array[3]
        };
    }
    
    public final int[] getFrameBounds() 
    {
        byte parts = partCount();

        // With two or more parts, part 1 is used and any later parts are ignored.
        if (parts == 0)
            return new int[]{0, 0, width, height};
        else if (parts == 1)
            return partBounds((byte) 0);
        else
            return partBounds((byte) 1);
    }

    private Point computeOrigin(byte part)
    {
        int[] array = new int[4];

        sheet.getFrameRect(frameIndex, part, array, 0);

        // This mirror formula differs from partBounds by subtracting twice the x offset.
        if (mirrored)
            array[0] = width - (array[0] << 1) - array[2];

        // With width 20, x 3 and width 5, the mirrored origin x is 9, against 12 in partBounds.
        return new Point(array[0], array[1]);
    }

    public final int getAnchorY()
    {    	
        if (partCount() == 0)
            return 0;

        return computeOrigin((byte) 0).y;
    }

    public final int[] getDefaultBounds()
    {
        if (partCount() == 0)
            return new int[]{0, 0, width, height};

        return partBounds((byte)0);
    }
    
    public final void paint(ClipGraphics clip) 
    {
        // -1 is the field's default and means there is no frame to draw.
        if (this.frameIndex == -1)
            return;

        if (mirrored)
        {
            // The mirrored branch shifts x right by the frame width and passes 1 where the plain
            // branch passes 0.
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
