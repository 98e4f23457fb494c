/*
 * Stand-in for the AChartEngine chart library, which no registry serves: builds the time chart
 * view the graph screens show.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public final class ChartFactory {
    private ChartFactory() {
    }

    /**
     * format is a SimpleDateFormat pattern for the X labels. Every series needs its renderer, so
     * a dataset and renderer with different series counts are refused.
     */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer, String format) {
        if (dataset == null || renderer == null || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException("The dataset and the renderer need the same number of series");
        }
        return new GraphicalView(context, dataset, renderer, format);
    }
}
