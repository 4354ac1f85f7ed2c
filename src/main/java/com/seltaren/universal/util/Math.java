package com.seltaren.universal.util;

/**
 * Static geometry helpers on float coordinates. This class is also called Math, so calls into the
 * standard library are written as java.lang.Math.
 */
public abstract class Math {
    // ---------------------------------------------------------------
    // Classes
    // ---------------------------------------------------------------
    /**
     * Class which is used to represent pointer locations, transitions, etc.
     */
    public static class Point
    {
        // ---------------------------------------------------------------
        // Public data members.
        // ---------------------------------------------------------------
        /** X coordinate */
        public float x;

        /** Y coordinate */
        public float y;

        // ---------------------------------------------------------------
        // Constructors.
        // ---------------------------------------------------------------
        /**
         * Default constructor for Point. Sets x, y to 0.
         */
        public Point()
        {
            x = 0;
            y = 0;
        }

        /**
         * Custom constructor for Point.
         * @param x X coordinate.
         * @param y Y coordinate.
         */
        public Point(float x, float y)
        {
            set(x, y);
        }

        // ---------------------------------------------------------------
        // Overrides.
        // ---------------------------------------------------------------
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof Point))
            {
                return false;
            }
            Point p = (Point) obj;
            // Coordinates are compared exactly, with no tolerance. Points produced by different
            // arithmetic may differ in the last bit and then compare unequal.
            return ((p.x == x) && (p.y == y));
        };

        @Override
        public int hashCode()
        {
            Float fx = new Float(x);
            Float fy = new Float(y);
            // Built from the same two fields that equals compares.
            return fx.hashCode() + fy.hashCode();
        };

        // ---------------------------------------------------------------
        // Public methods.
        // ---------------------------------------------------------------
        /**
         * Sets this Point's values to the input values.
         * @param x X coordinate.
         * @param y Y coordinate.
         */
        public void set(float x, float y)
        {
            this.x = x;
            this.y = y;
        }
    }

    // ---------------------------------------------------------------
    // Public methods.
    // ---------------------------------------------------------------
    /**
     * Computes the distance between two given points.
     * @param x0 x coordinate of first Point.
     * @param y0 y coordinate of first Point.
     * @param x1 x coordinate of second Point.
     * @param y1 y coordinate of second Point.
     * @return distance between two Points.
     */
    public static float distance(float x0, float y0, float x1, float y1)
    {
        // Euclidean distance. For example, (0,0) to (3,4) gives dx = -3 and dy = -4, so sqrt(9 +
        // 16) = 5. The sign of the differences does not matter because they are squared.
        float dx = x0 - x1;
        float dy = y0 - y1;
        return (float) java.lang.Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Computes the distance between two given points.
     * @param p0 First Point.
     * @param p1 Second Point.
     * @return distance between two Points.
     * @see #distance(float, float, float, float)
     */
    public static float distance(Point p0, Point p1)
    {
        // A null point is rejected with IllegalArgumentException before any field is read.
        if (p0 == null)
        {
            throw new IllegalArgumentException("p0 must not be null");
        }
        else if (p1 == null)
        {
            throw new IllegalArgumentException("p1 must not be null");
        }
        return distance(p0.x, p0.y, p1.x, p1.y);
    }

    /**
     * Gets midpoint between given x and y coordinates.
     * @param x0 x coordinate of first Point.
     * @param y0 y coordinate of first Point.
     * @param x1 x coordinate of second Point.
     * @param y1 y coordinate of second Point.
     * @return new Point at the midpoint.
     * @see #midPoint(float, float, float, float, Point)
     */
    public static Point midPoint(float x0, float y0, float x1, float y1)
    {
        // This allocates a new Point on every call. Use the five-argument overload to write into
        // an existing Point instead.
        Point midPoint = new Point();
        midPoint(x0, y0, x1, y1, midPoint);
        return midPoint;
    }

    /**
     * Gets midpoint between two given Points.
     * @param p0 First Point.
     * @param p1 Second Point.
     * @return new Point at the midpoint.
     * @see #midPoint(Point, Point, Point)
     */
    public static Point midPoint(Point p0, Point p1)
    {
        if (p0 == null)
        {
            throw new IllegalArgumentException("p0 must not be null");
        }
        else if (p1 == null)
        {
            throw new IllegalArgumentException("p1 must not be null");
        }

        Point midPoint = new Point();
        midPoint(p0, p1, midPoint);
        return midPoint;
    }

    /**
     * As midpoint, but allows calling object to specify the Point location to modify.
     * @param x0 x coordinate of first Point.
     * @param y0 y coordinate of first Point.
     * @param x1 x coordinate of second Point.
     * @param y1 y coordinate of second Point.
     * @param midPoint Output Point.
     */
    public static void midPoint(float x0, float y0, float x1, float y1, Point midPoint)
    {
        if (midPoint == null)
        {
            throw new IllegalArgumentException("midPoint must not be null");
        }
        // Each coordinate is averaged. For example, (2,6) and (4,10) give (3,8).
        midPoint.set((x0 + x1) / 2.0f, (y0 + y1) / 2.0f);
    }

    /**
     * As midpoint, but allows calling object to specify the Point location to modify.
     * @param p0 First Point.
     * @param p1 Second Point.
     * @param midPoint Output Point.
     */
    public static void midPoint(Point p0, Point p1, Point midPoint)
    {
        // All three arguments are checked before anything is written, so a null argument leaves
        // midPoint unchanged.
        if (p0 == null)
        {
            throw new IllegalArgumentException("p0 must not be null");
        }
        else if (p1 == null)
        {
            throw new IllegalArgumentException("p1 must not be null");
        }
        else if (midPoint == null)
        {
            throw new IllegalArgumentException("midPoint must not be null");
        }
        // The fields of p0 and p1 are passed by value before midPoint is written, so midPoint may
        // be p0 or p1 itself.
        midPoint(p0.x, p0.y, p1.x, p1.y, midPoint);
    }
}
