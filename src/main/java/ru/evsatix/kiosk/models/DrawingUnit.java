/*
 * Stores one drawn stroke: its color, its thickness, whether it erases, and the list of points it
 * passes through.
 */
package ru.evsatix.kiosk.models;

import android.graphics.PointF;

import java.util.ArrayList;

public class DrawingUnit {
    public int color;
    public float thickness;
    public ArrayList<PointF> points;
    public boolean erase;

    /**
     * Keeps the caller's list as given, and erase stays false.
     */
    public DrawingUnit(int color, float thickness, ArrayList<PointF> points) {
        this.color = color;
        this.thickness = thickness;
        this.points = points;
    }

    /**
     * Starts a new empty list for addPoint to append to.
     */
    public DrawingUnit(int color, float thickness, boolean erase) {
        this.color = color;
        this.thickness = thickness;
        this.erase = erase;
        points = new ArrayList<>();
    }

    public void addPoint(PointF p) {
        points.add(p);
    }
}
