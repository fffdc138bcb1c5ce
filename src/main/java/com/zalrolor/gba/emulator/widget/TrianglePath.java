package com.zalrolor.gba.emulator.widget;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Hit-testable triangle built from three vertices kept in constructor order; each geometry method
 * indexes positions 0 to 2 directly.
 */
class TrianglePath implements ShapePath {
    private List<PointF> mPointList = new ArrayList<>();

    public TrianglePath(PointF pointA, PointF pointB, PointF pointC) {
        mPointList.add(pointA);
        mPointList.add(pointB);
        mPointList.add(pointC);
    }

    @Override
    public boolean contains(float x, float y) {
        // 遍历所有边
        for (int i = 0; i < 3; i++) {
            PointF a = mPointList.get(i);
            PointF b = mPointList.get((i + 1) % 3);
            // Edges are checked first so points on the boundary count as inside, since the
            // crossing test below can miss them; the 0.001 tolerance absorbs float rounding.
            if (pointOnSegment(x, y, a, b, 0.001f)) {
                return true;
            }
        }
        // 射线法判断点是否在三角形内部
        boolean inside = false;
        // j trails i, so the pairs are (0,2), (1,0), (2,1), covering every edge once.
        for (int i = 0, j = 2; i < 3; j = i, i++) {
            PointF a = mPointList.get(i);
            PointF b = mPointList.get(j);
            // Toggles once per edge crossed by a ray going right from the point; only edges
            // straddling y qualify, which also keeps b.y - a.y nonzero. For (0,0),(4,0),(0,4) and
            // point (1,1), only edge (0,4)-(4,0) crosses to the right, at x=3, so inside ends
            // true.
            if ((a.y > y) != (b.y > y) &&
                    (x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x)) {
                inside = !inside;
            }
        }
        return inside;
    }

    @Override
    public RectF getRect() {
        // The box spans the min and max vertex coordinates, so a degenerate triangle gives zero
        // width or height.
        float left = mPointList.get(0).x;
        float top = mPointList.get(0).y;
        float right = mPointList.get(0).x;
        float bottom = mPointList.get(0).y;
        for (int i = 1; i < 3; i++) {
            left = Math.min(left, mPointList.get(i).x);
            top = Math.min(top, mPointList.get(i).y);
            right = Math.max(right, mPointList.get(i).x);
            bottom = Math.max(bottom, mPointList.get(i).y);
        }
        return new RectF(left, top, right, bottom);
    }

    @Override
    public float getLeft() {
        float left = mPointList.get(0).x;
        for (int i = 1; i < 3; i++) {
            left = Math.min(left, mPointList.get(i).x);
        }
        return left;
    }

    @Override
    public float getTop() {
        float top = mPointList.get(0).y;
        for (int i = 1; i < 3; i++) {
            top = Math.min(top, mPointList.get(i).y);
        }
        return top;
    }

    /**
     * Returns the backing list itself, so edits through it change what contains and the bounds
     * report.
     */
    public List<PointF> getPoints() {
        return mPointList;
    }

    @Override
    public boolean isEmpty() {
        // The constructor always adds three entries, so this is false unless entries are removed
        // through getPoints.
        return mPointList.isEmpty();
    }

    /**
     * 计算点是否在线段上
     * @param x 点的x坐标
     * @param y 点的y坐标
     * @param start 线段起点
     * @param end 线段终点
     * @param epsilon 误差范围
     * @return 如果点在线段上返回true，否则返回false
     */
    private static boolean pointOnSegment(float x, float y, PointF start, PointF end, float epsilon) {
        // 快速排除明显不可能的情况
        if (x < Math.min(start.x, end.x) - epsilon ||
            x > Math.max(start.x, end.x) + epsilon ||
            y < Math.min(start.y, end.y) - epsilon ||
            y > Math.max(start.y, end.y) + epsilon) {
            // The epsilon-padded box rejects points beyond the segment ends, which the
            // collinearity test alone would accept.
            return false;
        }

        // 判断点是否在直线上（利用叉积）
        float crossProduct = (end.x - start.x) * (y - start.y) - 
                              (end.y - start.y) * (x - start.x);
        
        // The tolerance applies to the raw cross product, which grows with segment length, so the
        // allowed distance from longer edges is smaller.
        return !(Math.abs(crossProduct) > epsilon);
    }
}
