/*
 * Holds one drawable level item, either a whole Image or one SpriteSheet frame, at the Widget
 * position, optionally mirrored, and reports the frame's part rectangles as bounds. Part
 * rectangles come from the sheet until cacheImage renders the frame into an Image, copies the
 * rectangles into partRects and drops the sheet. From then on partCount, partBounds and
 * getTopOffset read only that copy. extractPixels returns a region's ARGB values from the cached
 * image if there is one, else from a fresh render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws either a whole Image, chosen when image is set, or one SpriteSheet frame.
 */
public final class LevelObject extends Widget
{
    boolean bonus;

    public String name;
    public boolean found;
    public Image image;
    public SpriteSheet sprite;
    /**
     * A value of -1 marks no frame, and paint then draws nothing on the sheet path.
     */
    public byte frame;
    public int sortKey;

    /**
     * Stays null until cacheImage. Each entry holds x, y, width and height, in the order getRect
     * fills them.
     */
    private int[][] partRects;
    /**
     * Set only by the positioned constructor. It flips part rectangles horizontally about width
     * and selects the mirrored drawing calls.
     */
    private boolean mirrored;

    public LevelObject( SpriteSheet sprite, byte frame )
    {
        bonus = false;
        name = null;
        found = false;
        this.frame = -1;
        sortKey = 0;
        this.sprite = sprite;
        this.frame = frame;
        width = sprite.frameWidth( frame );
        height = sprite.frameHeight( frame );
        bonus = false;
    }

    public LevelObject( SpriteSheet sprite, byte frame, Point position, boolean mirrored )
    {
        this( sprite, frame );
        this.position = new Point( position );
        this.mirrored = mirrored;
    }

    public LevelObject( String name, SpriteSheet sprite, byte frame )
    {
        this( sprite, frame );
        this.name = name;
    }

    public LevelObject( String name, Image image )
    {
        bonus = false;
        this.name = null;
        found = false;
        frame = -1;
        sortKey = 0;
        this.name = name;
        this.image = image;
        // An object built from an Image has neither sheet nor partRects, so partCount returns 0
        // and every bounds query covers the whole image.
        width = image.getWidth();
        height = image.getHeight();
        bonus = false;
    }

    public final byte partCount()
    {
        // After cacheImage, the copied rectangles replace the sheet lookup.
        if( partRects != null )
            return (byte)partRects.length;

        if( sprite == null )
            return 0;
        else
            return (byte)sprite.countParts( frame, -1 );
    }

    public final int[] partBounds( byte part )
    {
        int[] rect = new int[4];

        if( partRects != null )
        {
            for( int i = 0; i < 4; i++ )
                rect[i] = partRects[part][i];
        }
        else
            sprite.getRect( frame, part, rect, 0 );

        // The rectangle is reflected within the object's width. For example, with width 40 and a
        // part at x 5 and width 10, x becomes 25, and the result is 25 to 35 horizontally.
        if( mirrored )
            rect[0] = width - rect[0] - rect[2];

        // Returned as left, top, right and bottom, not x, y, width and height.
        return new int[] { rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3] };
    }

    public final int[] getBounds()
    {
        byte parts = partCount();

        // With one part, part 0 gives the bounds. With two or more, part 1 is used, while
        // getLocalBounds and getTopOffset keep reading part 0.
        if( parts == 0 )
            return new int[] { 0, 0, width, height };
        else if( parts == 1 )
            return partBounds( (byte)0 );
        else
            return partBounds( (byte)1 );
    }

    public final int getTopOffset()
    {
        byte parts = partCount();

        if( parts == 0 )
            return 0;
        else
        {
            int[] rect = new int[4];

            if( partRects != null )
            {
                for( int i = 0; i < 4; i++ )
                    rect[i] = partRects[0][i];
            }
            else
                sprite.getRect( frame, 0, rect, 0 );

            if( mirrored )
                rect[0] = width - ( rect[0] << 1 ) - rect[2];

            Point p = new Point( rect[0], rect[1] );
            // Only the y of part 0 is returned, so the mirroring step above does not change the
            // result.
            return p.y;
        }
    }

    public final int[] getLocalBounds()
    {
        return partCount() == 0 ? new int[] { 0, 0, width, height } : partBounds( (byte)0 );
    }

    public final boolean hasImage()
    {
        return image != null ? true : false;
    }

    public final void paint( TranslatedGraphics ctx )
    {
        if( image != null )
        {
            if( mirrored )
                ctx.graphics.drawRegion( image, 0, 0, width, height, 2, position.x + ctx.translateX, position.y + ctx.translateY, 0 );
            else
                ctx.graphics.drawRegion( image, 0, 0, width, height, 0, position.x + ctx.translateX, position.y + ctx.translateY, 0 );
        }
        else
        {
            if( frame == -1 )
                return;

            if( mirrored )
                sprite.drawFrame( ctx.graphics, frame, position.x + width + ctx.translateX, position.y + ctx.translateY, 1, 0, 0 );
            else
                sprite.drawFrame( ctx.graphics, frame, position.x + ctx.translateX, position.y + ctx.translateY, 0, 0, 0 );
        }
    }

    /**
     * The origin is shifted by -startX and -startY so the requested region lands at 0,0 of a new
     * mutable image.
     */
    private Image renderFrame( int startX, int startY, int width, int height )
    {
        Image image = Image.createImage( width, height );
        Graphics gfx = image.getGraphics();

        // When mirrored, x is this.width - startX instead of -startX, so the mirrored frame is
        // drawn into the new image.
        if( mirrored )
            sprite.drawFrame( gfx, frame, ( this.width - startX ), -startY, 1, 0, 0 );
        else
            sprite.drawFrame( gfx, frame, -startX, -startY, 0, 0, 0 );

        return image;
    }

    public final void cacheImage()
    {
        // The sprite must still be set here. The full frame is rendered, and any mirroring is
        // applied inside renderFrame.
        image = renderFrame( 0, 0, width, height );
        // Rectangles are copied before the sheet reference is dropped, since later lookups have
        // only this copy.
        partRects = new int[sprite.countParts( frame, -1 )][];

        for( int i = 0; i < partRects.length; i++ )
        {
            partRects[i] = new int[4];
            sprite.getRect( frame, i, partRects[i], 0 );
        }

        // Once the sheet is dropped, paint takes the image path, and a second call would reach
        // countParts on a null sprite.
        sprite = null;
    }

    public final int[] extractPixels( int startX, int startY, int width, int height )
    {
        Image image = null;

        if( this.image != null )
        {
            // The region is copied out of the cached image, which stays for later calls.
            image = Image.createImage( width, height );
            image.getGraphics().drawImage( this.image, -startX, -startY, 0 );
        }
        else
            image = renderFrame( startX, startY, width, height );

        // Pixels are read row by row with scan length width. For example, a 3 by 2 region gives 6
        // entries, and the pixel at x, y sits at y * width + x.
        int[] pixels = new int[width * height];
        image.getRGB( pixels, 0, width, 0, 0, width, height );

        for( int i = pixels.length - 1; i >= 0; i-- )
        {
            // Transparent pixels are normalised to 0.
            if( Game.isTransparent( pixels[i] ) )
                pixels[i] = 0;
        }

        return pixels;
    }
}
