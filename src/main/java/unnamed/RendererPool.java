package unnamed;

import javax.microedition.lcdui.Graphics;

/** Hands out the one SpriteRenderer, bound to the Graphics being painted. */
public final class RendererPool {
    private static final SpriteRenderer renderer = new SpriteRenderer();

    public static SpriteRenderer obtain(Graphics graphics) {
        renderer.graphics = graphics;
        return renderer;
    }
}
