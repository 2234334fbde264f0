/**
 * A rectangle of the screen that stands for a key when it is tapped (touch screens).
 */
public final class HitArea {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    /** A hit area whose top-left corner is (x, y), width by height pixels. */
    public HitArea(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** True when the point (px, py) lies inside the area (left/top edges inclusive). */
    public boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
