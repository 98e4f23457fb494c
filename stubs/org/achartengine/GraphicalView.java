/*
 * Stand-in for the AChartEngine chart library, which no registry serves: the view that draws a
 * time chart from a dataset and its renderer (axes, date labels, the custom Y labels with their
 * grid lines, lines with point markers, the fill below a line, annotations and the legend), and
 * that pans and zooms the X range as the renderer allows.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GraphicalView extends View {
    private static final float ZOOM_RATE = 1.5f;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final SimpleDateFormat date_format;
    private final Paint paint = new Paint();
    private final RectF plot = new RectF();
    private float last_touch_x = Float.NaN;
    private float last_span = Float.NaN;

    /**
     * Unlike AChartEngine, whose public GraphicalView constructor takes a Context and an
     * AbstractChart, this stub's constructor is package-private. It takes the dataset, renderer
     * and date pattern directly, so only ChartFactory in this package can build the view.
     */
    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.date_format = new SimpleDateFormat(format, Locale.getDefault());
    }

    public void zoomIn() {
        zoom(1 / ZOOM_RATE);
    }

    public void zoomOut() {
        zoom(ZOOM_RATE);
    }

    /** Goes back to the renderer's initial range. */
    public void zoomReset() {
        double[] range = renderer.getInitialRange();
        if (range != null) {
            renderer.setXAxisMin(range[0]);
            renderer.setXAxisMax(range[1]);
            renderer.setYAxisMin(range[2]);
            renderer.setYAxisMax(range[3]);
        }
        invalidate();
    }

    private void zoom(float factor) {
        if (renderer.isExternalZoomEnabled()) {
            zoomAxes(factor, renderer.isZoomXEnabled(), renderer.isZoomYEnabled());
        }
    }

    /** Scales the range about its centre: a factor below 1 shows less of it. */
    private void zoomAxes(float factor, boolean x, boolean y) {
        if (x) {
            double centre = (renderer.getXAxisMin() + renderer.getXAxisMax()) / 2;
            double half = (renderer.getXAxisMax() - renderer.getXAxisMin()) / 2 * factor;
            renderer.setXAxisMin(centre - half);
            renderer.setXAxisMax(centre + half);
        }
        if (y) {
            double centre = (renderer.getYAxisMin() + renderer.getYAxisMax()) / 2;
            double half = (renderer.getYAxisMax() - renderer.getYAxisMin()) / 2 * factor;
            renderer.setYAxisMin(centre - half);
            renderer.setYAxisMax(centre + half);
        }
        invalidate();
    }

    /** One finger pans, two fingers pinch to zoom; both only along the axes the renderer allows. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last_touch_x = event.getX();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                last_span = Math.abs(event.getX(0) - event.getX(1));
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float span = Math.abs(event.getX(0) - event.getX(1));
                    if (span > 0 && last_span > 0) {
                        zoomAxes(last_span / span, renderer.isZoomXEnabled(), false);
                    }
                    last_span = span;
                } else if (renderer.isPanXEnabled() && !Float.isNaN(last_touch_x) && plot.width() > 0) {
                    double shift = (last_touch_x - event.getX())
                            * (renderer.getXAxisMax() - renderer.getXAxisMin()) / plot.width();
                    renderer.setXAxisMin(renderer.getXAxisMin() + shift);
                    renderer.setXAxisMax(renderer.getXAxisMax() + shift);
                    last_touch_x = event.getX();
                    invalidate();
                }
                break;
            default:
                // A lifted finger ends the gesture, so the next move does not jump.
                last_touch_x = Float.NaN;
                last_span = Float.NaN;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] margins = renderer.getMargins();
        float labels_size = renderer.getLabelsTextSize();
        float titles_size = renderer.getAxisTitleTextSize();
        float legend_height = renderer.isShowLegend() ? drawLegend(canvas, 0, false) : 0;
        plot.set(margins[1], margins[0], getWidth() - margins[3],
                getHeight() - margins[2] - legend_height - 1.5f * labels_size - 1.5f * titles_size);
        paint.reset();
        paint.setAntiAlias(renderer.isAntialiasing());
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getMarginsColor() != Color.TRANSPARENT ? renderer.getMarginsColor()
                    : renderer.getBackgroundColor());
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(plot, paint);
        }
        double x_min = renderer.getXAxisMin(), x_max = renderer.getXAxisMax();
        double y_min = renderer.getYAxisMin(), y_max = renderer.getYAxisMax();
        if (x_max <= x_min || y_max <= y_min || plot.width() <= 0 || plot.height() <= 0) {
            return;
        }

        // Custom Y labels and their grid lines
        paint.setTextSize(labels_size);
        Align y_align = renderer.getYLabelsAlign();
        paint.setTextAlign(y_align);
        float label_x = y_align == Align.RIGHT ? plot.left - labels_size / 2 : plot.left / 2;
        for (int i = 0; i < renderer.getYTextLabelCount(); i++) {
            double value = renderer.getYTextLabelValue(i);
            if (value < y_min || value > y_max) {
                continue;
            }
            float y = toY(value, y_min, y_max);
            if (renderer.isShowCustomTextGrid() || renderer.isShowGridY()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(plot.left, y, plot.right, y, paint);
            }
            if (renderer.getYTextLabel(i) != null) {
                paint.setColor(renderer.getYLabelsColor(0));
                canvas.drawText(renderer.getYTextLabel(i), label_x, y + labels_size / 3, paint);
            }
        }

        // Date labels along X, each left out where it would overlap the one before
        paint.setTextAlign(Align.CENTER);
        float last_right = Float.NEGATIVE_INFINITY;
        int count = renderer.getXLabels();
        for (int i = 0; count > 1 && i < count; i++) {
            double value = x_min + i * (x_max - x_min) / (count - 1);
            String text = date_format.format(new Date((long) value));
            float x = toX(value, x_min, x_max);
            float half_width = paint.measureText(text) / 2;
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(x, plot.bottom, x, plot.bottom + labels_size / 3, paint);
            // A label at an end of the axis is moved inward to stay inside the view.
            float text_x = Math.max(half_width, Math.min(getWidth() - half_width, x));
            if (text_x - half_width > last_right) {
                paint.setColor(renderer.getXLabelsColor());
                canvas.drawText(text, text_x, plot.bottom + 1.3f * labels_size, paint);
                last_right = text_x + half_width + labels_size / 2;
            }
        }

        // Axes and their titles
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(titles_size);
        canvas.drawText(renderer.getXTitle(), plot.centerX(), plot.bottom + 1.5f * labels_size + 1.2f * titles_size, paint);
        canvas.save();
        canvas.rotate(-90, titles_size, plot.centerY());
        canvas.drawText(renderer.getYTitle(), titles_size, plot.centerY(), paint);
        canvas.restore();

        // Series: the fill below each line, the line, and its point markers
        int series_count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
        canvas.save();
        canvas.clipRect(plot);
        for (int i = 0; i < series_count; i++) {
            TimeSeries series = dataset.getSeriesAt(i);
            XYSeriesRenderer series_renderer = renderer.getSeriesRendererAt(i);
            if (series.getItemCount() == 0) {
                continue;
            }
            Path line = new Path();
            for (int j = 0; j < series.getItemCount(); j++) {
                float x = toX(series.getX(j), x_min, x_max), y = toY(series.getY(j), y_min, y_max);
                if (j == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            for (XYSeriesRenderer.FillOutsideLine fill : series_renderer.getFillOutsideLines()) {
                Path area = new Path(line);
                area.lineTo(toX(series.getX(series.getItemCount() - 1), x_min, x_max), plot.bottom);
                area.lineTo(toX(series.getX(0), x_min, x_max), plot.bottom);
                area.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fill.getColor());
                canvas.drawPath(area, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(series_renderer.getLineWidth());
            paint.setColor(series_renderer.getColor());
            canvas.drawPath(line, paint);
            paint.setStyle(series_renderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            for (int j = 0; j < series.getItemCount(); j++) {
                drawPoint(canvas, series_renderer.getPointStyle(), toX(series.getX(j), x_min, x_max),
                        toY(series.getY(j), y_min, y_max), renderer.getPointSize());
            }
        }
        canvas.restore();

        // Annotations above their points, where they lie in the visible range
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < series_count; i++) {
            TimeSeries series = dataset.getSeriesAt(i);
            XYSeriesRenderer series_renderer = renderer.getSeriesRendererAt(i);
            paint.setColor(series_renderer.getAnnotationsColor());
            paint.setTextSize(series_renderer.getAnnotationsTextSize());
            paint.setTextAlign(series_renderer.getAnnotationsTextAlign());
            for (int j = 0; j < series.getAnnotationCount(); j++) {
                float x = toX(series.getAnnotationX(j), x_min, x_max);
                if (x >= plot.left && x <= plot.right) {
                    canvas.drawText(series.getAnnotationAt(j), x,
                            toY(series.getAnnotationY(j), y_min, y_max) - 2 * renderer.getPointSize(), paint);
                }
            }
        }

        if (renderer.isShowLegend()) {
            drawLegend(canvas, getHeight() - margins[2] - legend_height, true);
        }
    }

    /**
     * Lays the series titles out in rows, each after a short line in its colour, and returns the
     * height they take; draws them from top when draw is true.
     */
    private float drawLegend(Canvas canvas, float top, boolean draw) {
        float size = renderer.getLegendTextSize();
        float row_height = 1.5f * size;
        float left = renderer.getMargins()[1];
        float x = left;
        float y = top + row_height;
        paint.reset();
        paint.setAntiAlias(renderer.isAntialiasing());
        paint.setTextSize(size);
        paint.setTextAlign(Align.LEFT);
        int series_count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
        for (int i = 0; i < series_count; i++) {
            String title = dataset.getSeriesAt(i).getTitle();
            float width = 2 * size + paint.measureText(title) + size;
            if (x > left && x + width > getWidth() - renderer.getMargins()[3]) {
                x = left;
                y += row_height;
            }
            if (draw) {
                XYSeriesRenderer series_renderer = renderer.getSeriesRendererAt(i);
                paint.setColor(series_renderer.getColor());
                paint.setStrokeWidth(series_renderer.getLineWidth());
                canvas.drawLine(x, y - size / 3, x + 1.5f * size, y - size / 3, paint);
                drawPoint(canvas, series_renderer.getPointStyle(), x + 0.75f * size, y - size / 3, renderer.getPointSize());
                paint.setColor(renderer.getLabelsColor());
                canvas.drawText(title, x + 2 * size, y, paint);
            }
            x += width;
        }
        return y - top + size / 2;
    }

    private void drawPoint(Canvas canvas, PointStyle style, float x, float y, float size) {
        Path shape = new Path();
        switch (style) {
            case X:
                canvas.drawLine(x - size, y - size, x + size, y + size, paint);
                canvas.drawLine(x - size, y + size, x + size, y - size, paint);
                return;
            case CIRCLE:
                canvas.drawCircle(x, y, size, paint);
                return;
            case SQUARE:
                canvas.drawRect(x - size, y - size, x + size, y + size, paint);
                return;
            case TRIANGLE:
                shape.moveTo(x, y - size);
                shape.lineTo(x + size, y + size);
                shape.lineTo(x - size, y + size);
                break;
            case DIAMOND:
                shape.moveTo(x, y - size);
                shape.lineTo(x + size, y);
                shape.lineTo(x, y + size);
                shape.lineTo(x - size, y);
                break;
        }
        shape.close();
        canvas.drawPath(shape, paint);
    }

    private float toX(double x, double x_min, double x_max) {
        return (float) (plot.left + (x - x_min) / (x_max - x_min) * plot.width());
    }

    private float toY(double y, double y_min, double y_max) {
        return (float) (plot.bottom - (y - y_min) / (y_max - y_min) * plot.height());
    }
}
