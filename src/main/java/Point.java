/**
 * A mutable integer pair. The copy constructor and set(Point) copy x and y but leave prevX and
 * prevY at their defaults.
 */
public final class Point 
{
    public int x;
    public int y;

    public int prevY = 0;
    public int prevX = 0;

    public Point()
    {
        x = 0;
        y = 0;
    }

    public Point(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public Point(Point related)
    {
        this.x = related.x;
        this.y = related.y;
    }

    public final Point set(int x, int y)
    {
        this.x = x;
        this.y = y;

        return this;
    }

    public final Point set(Point related)
    {
        this.x = related.x;
        this.y = related.y;

        return this;
    }
}
