/*
 * Wraps a MIDP Graphics with a running translation and a stack of nested clip rectangles. Drawing
 * calls add translateX and translateY to their coordinates; translate shifts them by a delta, so
 * callers undo a shift by translating back. pushClip intersects a rectangle with the current clip
 * in absolute screen coordinates, and popClip returns to the previous clip or the whole screen;
 * updateClip reapplies the result after each change. The graphics field must be set before drawing
 * or clipping.
 */
import javax.microedition.lcdui.Graphics;

public final class TranslatedGraphics
{
    private GloftWALL app;
    Rect clip;
    int clipDepth;
    public int translateX;
    public int translateY;
    /**
     * Preallocated and reused on each push, limiting nesting to 20; clipDepth is -1 when empty.
     */
    private Rect[] clipStack;
    public Graphics graphics;
    
    public TranslatedGraphics() {
        super();
        this.clipStack = new Rect[20];
        this.app = GloftWALL.instance;
        this.clip = null;
        this.graphics = null;
        this.translateY = 0;
        this.translateX = 0;
        for (int i = 0; i < 20; ++i) {
            this.clipStack[i] = new Rect();
        }
        this.clipDepth = -1;
    }
    
    /**
     * MIDP drawRect outlines width + 1 by height + 1 pixels, so one is taken off each.
     */
    public final void drawRect(final int x, final int y, final int width, final int height) {
        this.graphics.drawRect(x + this.translateX, y + this.translateY, width - 1, height - 1);
    }
    
    public final void fillRect(final int x, final int y, final int width, final int height) {
        this.graphics.fillRect(x + this.translateX, y + this.translateY, width, height);
    }
    
    private void setClip(final int x, final int y, final int width, final int height) {
        this.graphics.setClip(x + this.translateX, y + this.translateY, width, height);
    }
    
    public final void setColor(final int color) {
        this.graphics.setColor(color);
    }
    
    public final void setColor(final Vibration color) {
        this.graphics.setColor(color.red, color.green, color.blue);
    }
    
    public final void translate(final int dx, final int dy) {
        this.translateX += dx;
        this.translateY += dy;
    }
    
    /**
     * Example: clip 0,0,240,320 and translation 120,70; pushClip(-100, 35, 200, 320) gives left
     * 20, top 105 and a clip of 20,105,200,215. A miss pushes 0,0,0,0, so each push still pairs
     * with one pop.
     */
    public final void pushClip(int x, int y, int width, int height) {
        final int left = x + this.translateX;
        final int top = y + this.translateY;
        int clipX;
        int clipY;
        int clipWidth;
        int clipHeight;
        if (this.clip != null) {
            clipX = this.clip.x;
            clipY = this.clip.y;
            clipWidth = this.clip.width;
            clipHeight = this.clip.height;
        }
        else {
            clipY = (clipX = 0);
            clipWidth = this.graphics.getClipWidth();
            clipHeight = this.graphics.getClipHeight();
        }
        // intersect the requested rectangle with the current clip
        if (left + width > clipX && top + height > clipY && clipX + clipWidth > left && clipY + clipHeight > top) {
            final int right = left + width;
            final int bottom = top + height;
            x = Game.max(left, clipX);
            y = Game.max(top, clipY);
            width = Game.min(right, clipX + clipWidth) - x;
            height = Game.min(bottom, clipY + clipHeight) - y;
        }
        else {
            y = (x = (width = (height = 0)));
        }
        ++this.clipDepth;
        this.clip = this.clipStack[this.clipDepth];
        this.clip.x = x;
        this.clip.y = y;
        this.clip.width = width;
        this.clip.height = height;
        this.updateClip();
    }
    
    public final void popClip() {
        if (this.clip != null) {
            --this.clipDepth;
            if (this.clipDepth >= 0) {
                this.clip = this.clipStack[this.clipDepth];
            }
            else {
                this.clip = null;
            }
        }
        this.updateClip();
    }
    
    /**
     * Stored clips are absolute while setClip adds translation, so it is subtracted here; without
     * a clip the whole canvas screen is allowed.
     */
    private void updateClip() {
        if (this.clip != null) {
            this.setClip(this.clip.x - this.translateX, this.clip.y - this.translateY, this.clip.width, this.clip.height);
        }
        else {
            this.setClip(-this.translateX, -this.translateY, this.app.canvas.screenSize.x, this.app.canvas.screenSize.y);
        }
    }
    
    /**
     * Takes edges, not sizes; true when nothing is clipped, and a box only touching the clip edge
     * does not count.
     */
    public final boolean intersectsClip(final int left, final int top, final int right, final int bottom) {
        return this.clip == null || (right + this.translateX > this.clip.x && left + this.translateX < this.clip.x + this.clip.width && bottom + this.translateY > this.clip.y && top + this.translateY < this.clip.y + this.clip.height);
    }
    
}
