/*
 * Stand-in for the AChartEngine chart library, which no registry serves: one series of values over
 * time, with text annotations placed at chart coordinates.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Unlike AChartEngine, where TimeSeries extends XYSeries, this stub is a standalone class that
 * keeps points in the order they are added.
 */
public class TimeSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();
    private final List<String> annotations = new ArrayList<String>();
    private final List<double[]> annotation_points = new ArrayList<double[]>();

    public TimeSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void add(Date x, double y) {
        points.add(new double[] { x.getTime(), y });
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }

    public void addAnnotation(String annotation, double x, double y) {
        annotations.add(annotation);
        annotation_points.add(new double[] { x, y });
    }

    public void removeAnnotation(int index) {
        annotations.remove(index);
        annotation_points.remove(index);
    }

    public int getAnnotationCount() {
        return annotations.size();
    }

    public String getAnnotationAt(int index) {
        return annotations.get(index);
    }

    public double getAnnotationX(int index) {
        return annotation_points.get(index)[0];
    }

    public double getAnnotationY(int index) {
        return annotation_points.get(index)[1];
    }
}
