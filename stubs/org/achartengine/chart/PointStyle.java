/*
 * Stand-in for the AChartEngine chart library, which no registry serves: the point markers that
 * the app's graph screens choose for their series.
 */
package org.achartengine.chart;

public enum PointStyle {
    /**
     * No POINT marker here, unlike AChartEngine.
     */
    X, CIRCLE, TRIANGLE, SQUARE, DIAMOND
}
