/*
 * Stand-in for the AChartEngine chart library, which no registry serves: how one series is drawn
 * (colour, line, point markers, fill below the line and annotation text).
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float line_width = 1;
    private PointStyle point_style = PointStyle.CIRCLE;
    private boolean fill_points;
    private Align annotations_text_align = Align.CENTER;
    private float annotations_text_size = 10;
    private int annotations_color = Color.LTGRAY;
    private final List<FillOutsideLine> fill_outside_lines = new ArrayList<FillOutsideLine>();

    /**
     * The constructor here ignores its type argument and no getType method exists, unlike the
     * AChartEngine library, whose FillOutsideLine keeps the type it is given and returns it from
     * getType.
     */
    public static class FillOutsideLine {
        public enum Type {
            BELOW
        }

        private int color = Color.argb(125, 0, 0, 200);

        /** BELOW, the only type, fills the area between the line and the X axis. */
        public FillOutsideLine(Type type) {
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getLineWidth() { return line_width; }
    public void setLineWidth(float line_width) { this.line_width = line_width; }
    public PointStyle getPointStyle() { return point_style; }
    public void setPointStyle(PointStyle point_style) { this.point_style = point_style; }
    public boolean isFillPoints() { return fill_points; }
    public void setFillPoints(boolean fill_points) { this.fill_points = fill_points; }
    public Align getAnnotationsTextAlign() { return annotations_text_align; }
    public void setAnnotationsTextAlign(Align align) { annotations_text_align = align; }
    public float getAnnotationsTextSize() { return annotations_text_size; }
    public void setAnnotationsTextSize(float size) { annotations_text_size = size; }
    public int getAnnotationsColor() { return annotations_color; }
    public void setAnnotationsColor(int color) { annotations_color = color; }
    public List<FillOutsideLine> getFillOutsideLines() { return fill_outside_lines; }
    public void addFillOutsideLine(FillOutsideLine fill) { fill_outside_lines.add(fill); }
}
