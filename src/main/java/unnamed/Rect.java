/*
 * Plain mutable holder of four edges plus dx, dy and speed values.
 */
package unnamed;

public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int dx;
    public int dy;
    public int speed;
}
