/*
 * Stand-in for the AChartEngine chart library, which no registry serves: how a whole time chart is
 * drawn (ranges, margins, labels, grid, legend, colours, and the pan and zoom it allows). It keeps
 * what is set and hands it back to the chart view.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    public enum Orientation {
        HORIZONTAL
    }

    private final List<XYSeriesRenderer> series_renderers = new ArrayList<XYSeriesRenderer>();
    private final List<Double> y_text_label_values = new ArrayList<Double>();
    private final List<String> y_text_labels = new ArrayList<String>();
    private int[] margins = { 20, 30, 10, 20 }; // top, left, bottom, right
    private double[] initial_range;
    /**
     * These bounds start as fixed numbers and have no unset state, unlike AChartEngine, where
     * bounds left unset are fitted to the data.
     */
    private double x_min, x_max, y_min = 0, y_max = 1;
    private boolean apply_background_color, antialiasing = true, show_legend = true,
            show_custom_text_grid, show_grid_y, pan_x = true, zoom_x = true, zoom_y = true, external_zoom;
    private int background_color = Color.BLACK, margins_color = Color.TRANSPARENT,
            labels_color = Color.LTGRAY, x_labels_color = Color.LTGRAY, y_labels_color = Color.LTGRAY,
            axes_color = Color.LTGRAY, grid_color = Color.argb(75, 200, 200, 200), x_labels = 5;
    private float labels_text_size = 10, axis_title_text_size = 12, legend_text_size = 12, point_size = 3;
    private String x_title = "", y_title = "";
    private Align y_labels_align = Align.CENTER;

    public void addSeriesRenderer(XYSeriesRenderer renderer) { series_renderers.add(renderer); }
    public int getSeriesRendererCount() { return series_renderers.size(); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return series_renderers.get(index); }

    /** A null text draws the grid line alone. */
    public void addYTextLabel(double y, String text) {
        // A repeated y adds a second label here, unlike AChartEngine, which keeps one text per
        // value and lets the later one win.
        y_text_label_values.add(y);
        y_text_labels.add(text);
    }
    public int getYTextLabelCount() { return y_text_labels.size(); }
    public double getYTextLabelValue(int index) { return y_text_label_values.get(index); }
    public String getYTextLabel(int index) { return y_text_labels.get(index); }

    public int[] getMargins() { return margins; }
    public void setMargins(int[] margins) { this.margins = margins; }
    /** [min x, max x, min y, max y], the range that zoom reset returns to. */
    public double[] getInitialRange() { return initial_range; }
    public void setInitialRange(double[] range) { initial_range = range; }
    public double getXAxisMin() { return x_min; }
    public void setXAxisMin(double min) { x_min = min; }
    public double getXAxisMax() { return x_max; }
    public void setXAxisMax(double max) { x_max = max; }
    public double getYAxisMin() { return y_min; }
    public void setYAxisMin(double min) { y_min = min; }
    public double getYAxisMax() { return y_max; }
    public void setYAxisMax(double max) { y_max = max; }

    public boolean isApplyBackgroundColor() { return apply_background_color; }
    public void setApplyBackgroundColor(boolean apply) { apply_background_color = apply; }
    public int getBackgroundColor() { return background_color; }
    public void setBackgroundColor(int color) { background_color = color; }
    public int getMarginsColor() { return margins_color; }
    public void setMarginsColor(int color) { margins_color = color; }
    public boolean isAntialiasing() { return antialiasing; }
    public void setAntialiasing(boolean antialiasing) { this.antialiasing = antialiasing; }
    public boolean isShowLegend() { return show_legend; }
    public void setShowLegend(boolean show) { show_legend = show; }
    /** The legend always wraps its rows to fit the chart's width. */
    public void setFitLegend(boolean fit) { }
    public float getLegendTextSize() { return legend_text_size; }
    public void setLegendTextSize(float size) { legend_text_size = size; }
    /** Only the horizontal orientation exists here. */
    public void setOrientation(Orientation orientation) { }
    public String getXTitle() { return x_title; }
    public void setXTitle(String title) { x_title = title; }
    public String getYTitle() { return y_title; }
    public void setYTitle(String title) { y_title = title; }
    public float getAxisTitleTextSize() { return axis_title_text_size; }
    public void setAxisTitleTextSize(float size) { axis_title_text_size = size; }
    public float getLabelsTextSize() { return labels_text_size; }
    public void setLabelsTextSize(float size) { labels_text_size = size; }
    public float getPointSize() { return point_size; }
    public void setPointSize(float size) { point_size = size; }
    /** The number of date labels along X. */
    public int getXLabels() { return x_labels; }
    public void setXLabels(int count) { x_labels = count; }
    /** Numeric Y labels are not drawn: the app sets 0 and adds its own with addYTextLabel. */
    public void setYLabels(int count) { }
    public Align getYLabelsAlign() { return y_labels_align; }
    public void setYLabelsAlign(Align align) { y_labels_align = align; }
    public boolean isShowCustomTextGrid() { return show_custom_text_grid; }
    public void setShowCustomTextGrid(boolean show) { show_custom_text_grid = show; }
    public boolean isShowGridY() { return show_grid_y; }
    public void setShowGridY(boolean show) { show_grid_y = show; }
    public int getGridColor() { return grid_color; }
    public void setGridColor(int color) { grid_color = color; }
    public int getLabelsColor() { return labels_color; }
    public void setLabelsColor(int color) { labels_color = color; }
    public int getXLabelsColor() { return x_labels_color; }
    public void setXLabelsColor(int color) { x_labels_color = color; }
    /** One colour for every Y scale; the scale index is accepted and not used. */
    public int getYLabelsColor(int scale) { return y_labels_color; }
    public void setYLabelsColor(int scale, int color) { y_labels_color = color; }
    public int getAxesColor() { return axes_color; }
    public void setAxesColor(int color) { axes_color = color; }

    public boolean isPanXEnabled() { return pan_x; }
    /** Panning moves the X range only; the app allows no Y panning. */
    public void setPanEnabled(boolean x, boolean y) { pan_x = x; }
    public boolean isZoomXEnabled() { return zoom_x; }
    public boolean isZoomYEnabled() { return zoom_y; }
    public void setZoomEnabled(boolean x, boolean y) { zoom_x = x; zoom_y = y; }
    /** No zoom buttons are drawn on the chart; the app has buttons of its own. */
    public void setZoomButtonsVisible(boolean visible) { }
    public boolean isExternalZoomEnabled() { return external_zoom; }
    public void setExternalZoomEnabled(boolean enabled) { external_zoom = enabled; }
}
