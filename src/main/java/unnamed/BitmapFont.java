/*
 * Draws strings from a glyph atlas image whose per-glyph widths and atlas offsets come from a
 * companion .fnt table, and load must run before any measuring or drawing. Characters map to
 * glyphs by subtracting 32. Drawing clips to one glyph cell at a time and moves the whole atlas so
 * the wanted glyph sits under the pen. drawAligned uses measureWidth to shift the origin, then
 * hands off to drawTextClipped.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    public Image image;
    public short[] glyphOffsetX;
    public short[] glyphOffsetY;
    public short[] glyphWidths;
    public int lineHeight;
    public int spacing;
    public int glyphCount;

    /**
     * Recolours name.png when oldColors is given, otherwise loads the plain image. It then reads
     * big-endian shorts: the glyph count, the line height, and a width, x offset and y offset for
     * each glyph. Read errors are swallowed, so a short file leaves the trailing glyphs zeroed.
     */
    public final void load(String name, int spacing, int[] oldColors, int[] newColors) {
        this.spacing = spacing;
        if (oldColors != null) {
            this.image = ResourceUtil.loadRecoloredImage(name + ".png", oldColors, newColors);
        } else {
            this.image = ResourceUtil.loadImage(name);
        }
        DataInputStream input = ResourceUtil.openResourceStream(name + ".fnt");
        try {
            this.glyphCount = input.readShort();
            this.glyphWidths = new short[this.glyphCount];
            this.glyphOffsetX = new short[this.glyphCount];
            this.glyphOffsetY = new short[this.glyphCount];
            this.lineHeight = input.readShort();
            for (int i = 0; i < this.glyphCount; i++) {
                this.glyphWidths[i] = input.readShort();
                this.glyphOffsetX[i] = input.readShort();
                this.glyphOffsetY[i] = input.readShort();
            }
        } catch (Exception e) {
        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
    }

    public final int measureWidth(String text) {
        int width = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            // The glyph index is the character code minus 32, so space is glyph 0, and characters
            // outside the table add no width.
            int c = text.charAt(i) - 32;
            if (c >= 0 && c < this.glyphCount) {
                width += this.glyphWidths[c];
            }
        }
        // Spacing is counted once per gap between characters: widths 5 and 6 with spacing 1 give 5
        // + 6 + 1 = 12.
        return width + (this.spacing * (length - 1));
    }

    public final void drawTextClipped(Graphics gc, String text, int x, int y, boolean doClip) {
        int curX = x;
        int curY = y;
        int length = text.length();
        int clipW = gc.getClipWidth();
        int clipH = gc.getClipHeight();
        int clipX = gc.getClipX();
        int clipY = gc.getClipY();
        for (int i = 0; i < length; i++) {
            int c = text.charAt(i) - 32;
            if (c >= 0 && c < this.glyphCount) {
                // The clip window is exactly one glyph cell, so only that glyph of the atlas
                // shows, and doClip narrows it further to the caller's clip.
                gc.setClip(curX, curY, this.glyphWidths[c], this.lineHeight);
                if (doClip) {
                    gc.clipRect(clipX, clipY, clipW, clipH);
                }
                gc.drawImage(this.image, curX - this.glyphOffsetX[c], curY - this.glyphOffsetY[c], Graphics.TOP | Graphics.LEFT);
                curX += this.glyphWidths[c] + this.spacing;
            }
        }
        // Puts back the caller's clip, which each glyph overwrote.
        gc.setClip(clipX, clipY, clipW, clipH);
    }

    public final void drawText(Graphics gc, String text, int x, int y) {
        drawTextClipped(gc, text, x, y, false);
    }

    public final void drawAligned(Graphics gc, String text, int x, int y, int align) {
        // Bit 1 centres and bit 2 right-aligns, with bit 1 winning if both are set; for example,
        // width 40 with bit 1 moves x from 120 to 100. Bits 4 and 8 do the same vertically using
        // lineHeight.
        if ((align & 1) != 0) {
            x -= measureWidth(text) >> 1;
        } else if ((align & 2) != 0) {
            x -= measureWidth(text);
        }
        if ((align & 4) != 0) {
            y -= this.lineHeight >> 1;
        } else if ((align & 8) != 0) {
            y -= this.lineHeight;
        }
        drawTextClipped(gc, text, x, y, false);
    }
}
