/*
 * Planar geometry helpers for Android PointF values: Euclidean distance and midpoint, each offered
 * for raw coordinates and for points. The PointF overloads reject null arguments with
 * IllegalArgumentException and then delegate to the coordinate forms. The allocating midPoint
 * overloads create a new PointF and fill it through the void overloads, which write into a
 * caller-supplied point.
 */
package com.seltaren.universal.util;

import android.graphics.PointF;
import android.util.FloatMath;

public abstract class AndroidMath
{
    public static float distance(float x1, float y1, float x2, float y2)
    {
        float dx = x1 - x2;
        float dy = y1 - y2;
        // Example: from (0,0) to (3,4) gives dx=-3 and dy=-4, so sqrt(9+16)=5; the sign of the
        // differences does not matter because they are squared.
        return FloatMath.sqrt(dx * dx + dy * dy);
    }
    
    public static float distance(PointF p0, PointF p1)
    {
        if (p0 == null) throw new IllegalArgumentException ("p0 must not be null");
        if (p1 == null) throw new IllegalArgumentException ("p1 must not be null");
        
        return distance(p0.x, p0.y, p1.x, p1.y);
    }
    
    public static PointF midPoint(float x1, float y1, float x2, float y2)
    {
        PointF mid = new PointF();
        AndroidMath.midPoint(x1, y1, x2, y2, mid);
        return mid;
    }
    
    public static PointF midPoint(PointF p0, PointF p1)
    {
        if (p0 == null) throw new IllegalArgumentException ("p0 must not be null");
        if (p1 == null) throw new IllegalArgumentException ("p1 must not be null");
        
        PointF mid = new PointF();
        AndroidMath.midPoint(p0, p1, mid);
        return mid;
    }
    
    /**
     * Writes into the given point instead of allocating, so callers can reuse one PointF; for
     * (0,0) and (4,2) it stores (2,1).
     */
    public static void midPoint(float x1, float y1, float x2, float y2, PointF midPoint)
    {
        if (midPoint == null) throw new IllegalArgumentException ("midPoint must not be null");
        
        midPoint.set((x1 + x2) / 2, (y1 + y2) / 2);
    }
    
    public static void midPoint(PointF p0, PointF p1, PointF midPoint)
    {
        if (p0 == null) throw new IllegalArgumentException ("p0 must not be null");
        if (p1 == null) throw new IllegalArgumentException ("p1 must not be null");
        if (midPoint == null) throw new IllegalArgumentException ("midPoint must not be null");
        
        AndroidMath.midPoint(p0.x, p0.y, p1.x, p1.y, midPoint);
    }
}
