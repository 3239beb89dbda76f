package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws images, frames of a sheet (laid out left to right, then top to bottom) and bitmap text.
 * Anchors are MIDP anchors; 0 means top left.
 */
public final class SpriteRenderer {
    public Graphics graphics;

    /**
     * The amounts to subtract from a point to reach the top left of a w x h box drawn at that
     * anchor, packed dx << 16 | dy. Transforms that turn by 90 degrees swap w and h.
     */
    public static int measure(int anchor, int transform, int w, int h) {
        // The MIDP transforms numbered 4 to 7 turn by 90 or 270 degrees.
        if (transform >= 4) {
            int swap = w;
            w = h;
            h = swap;
        }
        int dx = (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
        int dy = (anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
        // dy is masked to 16 bits and read back as a short, so it must fit one. A 32 x 20 box at
        // HCENTER | BOTTOM gives 16 << 16 | 20.
        return dx << 16 | dy & 0xffff;
    }

    public void drawImage(Image img, int x, int y, int transform, int anchor) {
        if (img != null) {
            drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }

    public void drawFrame(int frame, Image img, int x, int y, int transform, int anchor, int frameW, int frameH) {
        if (img == null || frame < 0 || frameW <= 0 || frameH <= 0) {
            return;
        }
        int columns = Math.max(1, img.getWidth() / frameW);
        // Frame 5 of a 64-pixel-wide sheet of 16 x 16 frames has 4 columns, so it lies at 16, 16.
        drawRegion(img, frame % columns * frameW, frame / columns * frameH, frameW, frameH, transform, x, y, anchor);
    }

    public void drawRegion(Image img, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
        // Graphics.drawRegion throws when the region leaves the image, so such regions are skipped
        // instead.
        if (img == null || w <= 0 || h <= 0 || srcX < 0 || srcY < 0
                || srcX + w > img.getWidth() || srcY + h > img.getHeight()) {
            return;
        }
        int offsets = measure(anchor, transform, w, h);
        // The anchor has already been applied through measure, so the draw is at the top left.
        graphics.drawRegion(img, srcX, srcY, w, h, transform, x - (offsets >> 16), y - (short) offsets,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Bitmap text: glyph i of img is charset's char i; spacing pixels stand between glyphs. */
    public void drawText(Image img, String text, String charset, int x, int y, int cellW, int cellH, int anchor,
                         int spacing, int transform) {
        // Three characters with cells 8 wide and spacing 1 give 3 * 9 - 1 = 26 pixels.
        int width = text.length() * (cellW + spacing) - spacing;
        int offsets = measure(anchor, 0, width, cellH);
        x -= offsets >> 16;
        y -= (short) offsets;
        for (int i = 0; i < text.length(); i++) {
            // A character missing from charset gives -1, which drawFrame skips, leaving a gap.
            drawFrame(charset.indexOf(text.charAt(i)), img, x + i * (cellW + spacing), y, transform, 0, cellW, cellH);
        }
    }

    /** A soft-key or centre icon: frame id - 1 of img. */
    public void addButton(int id, Image img, int x, int y, int transform, int anchor, int w, int h) {
        // An id of 0 gives frame -1, so nothing is drawn.
        drawFrame(id - 1, img, x, y, transform, anchor, w, h);
    }
}
