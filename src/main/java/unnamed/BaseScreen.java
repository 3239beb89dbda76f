package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas base: turns key codes into masks (1 left, 2 right, 4 up, 8 down, 16 fire, 32 left soft
 * key, 64 right soft key, 65536 << n for digit n, then * and #) and hands painting on to
 * paintScreen.
 */
public abstract class BaseScreen extends Canvas {
    public static final int MASK_STAR = 65536 << 10;
    public static final int MASK_POUND = 65536 << 11;

    /**
     * The key callbacks gather presses and releases here, and pollKeys hands them to the frame. A
     * press and release between two frames still count.
     */
    private static int held;
    private static int pressedSincePoll;
    private static int releasedSincePoll;
    private static int pressed;
    private static int released;
    private static boolean repeatKeys;

    private final int leftSoftKey;
    private final int rightSoftKey;

    /** The soft keys are the key codes -leftSoftKey and -rightSoftKey. */
    protected BaseScreen(int leftSoftKey, int rightSoftKey) {
        this.leftSoftKey = -leftSoftKey;
        this.rightSoftKey = -rightSoftKey;
    }

    public abstract void paintScreen(SpriteRenderer renderer, Graphics graphics);

    protected final void paint(Graphics graphics) {
        paintScreen(RendererPool.obtain(graphics), graphics);
    }

    private int toMask(int keyCode) {
        // Soft keys are checked first, so their codes never map to a digit or a game action.
        if (keyCode == leftSoftKey) {
            return 32;
        }
        if (keyCode == rightSoftKey) {
            return 64;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            int digit = keyCode - KEY_NUM0;
            // The number pad also drives directions and fire. Key 2 gives 65536 << 2 | 4, that is
            // 262148.
            int direction = digit == 2 ? 4 : digit == 4 ? 1 : digit == 6 ? 2 : digit == 8 ? 8 : digit == 5 ? 16 : 0;
            return (65536 << digit) | direction;
        }
        if (keyCode == KEY_STAR) {
            return MASK_STAR;
        }
        if (keyCode == KEY_POUND) {
            return MASK_POUND;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException exception) {
            return 0;
        }
        switch (action) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case UP:
                return 4;
            case DOWN:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int mask = toMask(keyCode);
        held |= mask;
        pressedSincePoll |= mask;
    }

    protected void keyRepeated(int keyCode) {
        if (repeatKeys) {
            // A repeat adds a press only; held is set on the first press.
            pressedSincePoll |= toMask(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        int mask = toMask(keyCode);
        held &= ~mask;
        releasedSincePoll |= mask;
    }

    /** Takes the presses and releases since the last poll as this frame's key state. */
    public static void pollKeys() {
        // Called once per frame. The gathered events become this frame's state and gathering
        // starts over.
        pressed = pressedSincePoll;
        released = releasedSincePoll;
        pressedSincePoll = 0;
        releasedSincePoll = 0;
    }

    /** Forgets this frame's presses, so the press that changed a screen is not read again. */
    public static void clearKeys() {
        pressed = 0;
        pressedSincePoll = 0;
        // releasedSincePoll and held are left alone, so a key still down stays held.
        released = 0;
    }

    /** Forgets every key, held ones too. */
    public static void resetKeys() {
        clearKeys();
        releasedSincePoll = 0;
        held = 0;
    }

    /** With input mode on, a key held down repeats its press. */
    public static void setInputMode(boolean repeat) {
        repeatKeys = repeat;
    }

    public static boolean isKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public static boolean isReleased(int mask) {
        return (released & mask) != 0;
    }
}
