package unnamed;

/**
 * A width x height view of the world that keeps its target at (anchorX, anchorY) on screen,
 * within the bounds of the map.
 */
public final class Camera {
    public int width;
    public int height;
    private int x;
    private int y;
    private final int anchorX;
    private final int anchorY;
    private int goalX;
    private int goalY;
    private int left;
    private int top;
    private int right;
    private int bottom;

    public Camera(int x, int y, int width, int height, int anchorX, int anchorY) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        // Until setBounds is called, the view is confined to 0..width and 0..height.
        this.right = width;
        this.bottom = height;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** Horizontal target: the point x + offset goes to anchorX; snap jumps there at once. */
    public void setTarget(int offset, int x, int y, boolean snap) {
        // Target x 200 with anchorX 88, bounds 0..400 and width 176 gives 112.
        goalX = clamp(x + offset - anchorX, left, right - width);
        this.x = snap ? goalX : step(this.x, goalX);
    }

    /** Vertical target: the point y + offset goes to anchorY; snap jumps there at once. */
    public void setSecondaryTarget(int offset, int x, int y, boolean snap) {
        goalY = clamp(y + offset - anchorY, top, bottom - height);
        this.y = snap ? goalY : step(this.y, goalY);
    }

    public boolean isReady() {
        // Ready only once both axes have reached their goals.
        return x == goalX && y == goalY;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    private static int clamp(int value, int min, int max) {
        // When the map is smaller than the view, max falls below min and the view pins to min.
        return value > max ? Math.max(min, max) : value < min ? min : value;
    }

    /** Moves half the way, at least one pixel, so the view eases onto its target. */
    private static int step(int from, int to) {
        // From 0 to 10 the view moves 5, 7, 8, 9, 10. A delta of 0 snaps straight to the goal.
        int delta = (to - from) / 2;
        return delta != 0 ? from + delta : to;
    }
}
