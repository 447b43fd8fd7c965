/*
 * Wraps a MIDP Graphics so that drawing calls are shifted by an accumulated translation offset and
 * limited by a stack of nested clip rectangles. pushClip intersects a new area with the current
 * clip and makes the result current, and popClip goes back to the previous one; both then reapply
 * the clip to the Graphics. Clip rectangles are stored with the offset already added, so a later
 * translate does not move a clip that was already pushed. The graphics field must be set before
 * any drawing or clip call.
 */
import javax.microedition.lcdui.Graphics;

public final class ClipGraphics {
    private GloftWALL app;
    Rect clipRect;
    /**
     * Index of the top clip in clipStack; -1 means no clip is pushed, which matches clipRect being
     * null.
     */
    int clipDepth;
    public int offsetX;
    public int offsetY;
    private Rect[] clipStack;
    public Graphics graphics;

    public ClipGraphics() {
        this.app = GloftWALL.instance;
        this.clipRect = null;
        this.graphics = null;
        this.offsetY = 0;
        this.offsetX = 0;
        // Entries are created once here and overwritten by each push, so pushing a clip allocates
        // no new objects.
        this.clipStack = new Rect[20];

        for(int i = 0; i < 20; ++i) {
            this.clipStack[i] = new Rect();
        }

        this.clipDepth = -1;
    }

    public final void drawRectangle(int left, int top, int width, int height) {
        // MIDP drawRect outlines an area one pixel wider and taller than its arguments, so
        // subtracting one makes the outline cover exactly width by height pixels.
        this.graphics.drawRect(left + this.offsetX, top + this.offsetY, width - 1, height - 1);
    }

    public final void fillRectangle(int left, int top, int width, int height) {
        this.graphics.fillRect(left + this.offsetX, top + this.offsetY, width, height);
    }

    private void setClipRect(int clipX, int clipY, int clipWidth, int clipHeight) {
        this.graphics.setClip(clipX + this.offsetX, clipY + this.offsetY, clipWidth, clipHeight);
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    public final void setColorFrom(Vibration color) {
        this.graphics.setColor(color.red, color.green, color.blue);
    }

    public final void translate(int dx, int dy) {
        this.offsetX += dx;
        this.offsetY += dy;
    }

    public final void pushClip(int clipX, int clipY, int requestedWidth, int requestedHeight) {
        int adjustedX = clipX + this.offsetX;
        int adjustedY = clipY + this.offsetY;
        int currentClipX;
        int currentClipY;
        int currentClipWidth;
        int currentClipHeight;

        if(this.clipRect != null) {
            currentClipX = this.clipRect.x;
            currentClipY = this.clipRect.y;
            currentClipWidth = this.clipRect.width;
            currentClipHeight = this.clipRect.height;
        } else {
            // With no clip pushed, the bounds start at the origin and take their size from the
            // Graphics' own clip.
            currentClipX = 0;
            currentClipY = 0;
            currentClipWidth = this.graphics.getClipWidth();
            currentClipHeight = this.graphics.getClipHeight();
        }

        // The comparisons are strict, so rectangles that only share an edge count as not
        // overlapping and produce an empty clip.
        boolean overlaps = adjustedX + requestedWidth > currentClipX && adjustedY + requestedHeight > currentClipY && currentClipX + currentClipWidth > adjustedX && currentClipY + currentClipHeight > adjustedY;

        int clippedX = 0;
        int clippedY = 0;
        int finalWidth = 0;
        int finalHeight = 0;

        // intersect the requested area with the current clip; an empty rectangle if they do not overlap
        if(overlaps) {
            int adjustedRight = adjustedX + requestedWidth;
            int adjustedBottom = adjustedY + requestedHeight;

            // Example: offset (10,0) and a current clip of (10,0,100,50); pushClip(50,20,100,100)
            // gives an adjusted corner of (60,20) and right and bottom edges of 160 and 120, which
            // are cut to 110 and 50, leaving (60,20,50,30).
            clippedX = Game.max(adjustedX, currentClipX);
            clippedY = Game.max(adjustedY, currentClipY);
            adjustedRight = Game.min(adjustedRight, currentClipX + currentClipWidth);
            adjustedBottom = Game.min(adjustedBottom, currentClipY + currentClipHeight);
            finalWidth = adjustedRight - clippedX;
            finalHeight = adjustedBottom - clippedY;
        }

        this.clipDepth++;
        this.clipRect = this.clipStack[this.clipDepth];
        this.clipRect.x = clippedX;
        this.clipRect.y = clippedY;
        this.clipRect.width = finalWidth;
        this.clipRect.height = finalHeight;
        this.applyClip();
    }


    public final void popClip() {
        // Popping with nothing pushed changes no state and only reapplies the full-screen clip.
        if (this.clipRect != null) {
            this.clipDepth--;
            if (this.clipDepth >= 0) {
                this.clipRect = this.clipStack[this.clipDepth];
            } else {
                this.clipRect = null;
            }
        }
        this.applyClip();
    }

    private void applyClip() {
        int x = 0;
        int y = 0;

        if (this.clipRect != null) {
            // Subtracting the offset here cancels the offset that setClipRect adds, so the
            // Graphics receives the stored rectangle unchanged.
            x = this.clipRect.x - this.offsetX;
            y = this.clipRect.y - this.offsetY;

            this.setClipRect(x, y, this.clipRect.width, this.clipRect.height);
        } else {
            x = -this.offsetX;
            y = -this.offsetY;
            this.setClipRect(x, y, this.app.canvas.screenSize.x, this.app.canvas.screenSize.y);
        }
    }

    public final boolean intersectsClip(int left, int top, int right, int bottom) {
        // Right and bottom are exclusive edges. With clip (60,20,50,30) and no offset, an area
        // whose left edge is 110 returns false, because 110 >= 60+50.
        if (this.clipRect != null && (right + this.offsetX <= this.clipRect.x || left + this.offsetX >= this.clipRect.x + this.clipRect.width || bottom + this.offsetY <= this.clipRect.y || top + this.offsetY >= this.clipRect.y + this.clipRect.height)) {
            return false;
        }
        return true;
    }
}
