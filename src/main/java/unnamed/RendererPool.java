package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Hands out a SpriteRenderer bound to a Graphics. Two are kept, so the screen's renderer and the
 * one that fills the world's offscreen buffer can be used in the same frame.
 */
public final class RendererPool {
    private static final SpriteRenderer[] renderers = {new SpriteRenderer(), new SpriteRenderer()};
    private static int last;

    public static SpriteRenderer obtain(Graphics graphics) {
        // The same Graphics gets its renderer back. A new one rebinds the other renderer, so two
        // Graphics that alternate each keep their own.
        if (renderers[last].graphics != graphics) {
            last = 1 - last;
            renderers[last].graphics = graphics;
        }
        return renderers[last];
    }
}
