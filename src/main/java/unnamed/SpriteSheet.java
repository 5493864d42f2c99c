/*
 * Slices one image into a grid of equal frames. It draws the current frame by clipping to a
 * frame-sized window and offsetting the whole image beneath it. The current cell is a column and
 * row, set by setFrame, setFrameIndex or advance. paintClipped also intersects the window with a
 * shared static rectangle that setClip must set first. paint, paintCell and paintClipped each
 * restore the caller's clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet
{
    public int column;
    public int columns;
    public int frameHeight;
    public int frameWidth;
    public Image image;
    public int row;
    public int rows;
    
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;

    /**
     * Frame size is the image size divided by the grid, with any remainder dropped. If the image
     * fails to load, the sizes are left unset and every paint method draws nothing.
     */
    public final void load(String name, int columns, int rows) {
        this.image = ResourceUtil.loadImage(name);
        if (this.image != null) {
            this.columns = columns;
            this.rows = rows;
            this.frameWidth = this.image.getWidth() / this.columns;
            this.frameHeight = this.image.getHeight() / this.rows;
            reset();
        }
    }

    public final void reset() {
        this.row = 0;
        this.column = 0;
    }

    /**
     * Steps through the grid row by row and wraps to the first cell after the last.
     */
    public final void advance() {
        this.column++;
        if (this.column >= this.columns) {
            this.column = 0;
            this.row++;
            if (this.row >= this.rows) {
                this.row = 0;
            }
        }
    }

    /**
     * Callers must keep column and row inside the grid.
     */
    public final void setFrame(int column, int row) {
        this.column = column;
        this.row = row;
    }

    public final void paint(Graphics g, int dstX, int dstY) {
        if (this.image != null) {
            int width = g.getClipWidth();
            int height = g.getClipHeight();
            int x = g.getClipX();
            int y = g.getClipY();
            g.setClip(dstX, dstY, this.frameWidth, this.frameHeight);
            // For example, column 2, row 1 with 16-pixel frames draws the image at dstX - 32, dstY
            // - 16, so that cell fills the window.
            g.drawImage(this.image, dstX - (this.column * this.frameWidth), dstY - (this.row * this.frameHeight), Graphics.TOP | Graphics.LEFT);
            g.setClip(x, y, width, height);
        }
    }

    /**
     * For example, index 7 with 5 columns gives column 2, row 1.
     */
    public final void setFrameIndex(int index) {
        this.column = index % this.columns;
        this.row = index / this.columns;
    }

    public SpriteSheet() {
    }

    public SpriteSheet(String name, int columns, int rows) {
        load(name, columns, rows);
    }
    
    /**
     * Shared by all sheets; only paintClipped reads it.
     */
    public static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    public final void paintCell(Graphics gc, int dstX, int dstY) {
        if (this.image != null) {
            int width = gc.getClipWidth();
            int height = gc.getClipHeight();
            int x = gc.getClipX();
            int y = gc.getClipY();
            gc.setClip(dstX, dstY, this.frameWidth, this.frameHeight);
            // Unlike paint, this copies just the cell and mirrors it left to right.
            gc.drawRegion(this.image, this.column * this.frameWidth, this.row * this.frameHeight, this.frameWidth, this.frameHeight, Sprite.TRANS_MIRROR, dstX, dstY, Graphics.TOP | Graphics.LEFT);
            gc.setClip(x, y, width, height);
        }
    }
    
    /**
     * Draws the whole image with the given transform, anchored top-left at the destination.
     */
    public static void drawImageRegion(Graphics gc, Image src, int transform, int dstX, int dstY) {
        gc.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), transform, dstX, dstY, Graphics.TOP | Graphics.LEFT);
    }

    public final void paintClipped(Graphics g, int dstX, int dstY) {
        if (this.image != null) {
            int width = g.getClipWidth();
            int height = g.getClipHeight();
            int x = g.getClipX();
            int y = g.getClipY();
            g.setClip(dstX, dstY, this.frameWidth, this.frameHeight);
            // Limits drawing to the part of the frame that lies inside the shared static
            // rectangle.
            g.clipRect(clipX, clipY, clipWidth, clipHeight);
            g.drawImage(this.image, dstX - (this.column * this.frameWidth), dstY - (this.row * this.frameHeight), Graphics.TOP | Graphics.LEFT);
            g.setClip(x, y, width, height);
        }
    }
}
