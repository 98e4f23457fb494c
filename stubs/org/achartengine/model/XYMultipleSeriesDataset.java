/*
 * Stand-in for the AChartEngine chart library, which no registry serves: the series drawn together
 * on one chart, in the order their renderers are added.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<TimeSeries> series = new ArrayList<TimeSeries>();

    public void addSeries(TimeSeries time_series) {
        series.add(time_series);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public TimeSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
