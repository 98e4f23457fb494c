/*
 * Loads environment readings on a background task, builds a horizontally pannable time chart from
 * them and shows it with zoom buttons, or shows a message layout explaining why nothing could be
 * drawn. Subclasses supply the task through getBgTask and fill mDataset and mRenderer in its
 * no-argument doInBackground; the base task then applies theme colours off the UI thread and
 * builds the chart view in onPostExecute. full_converted_data holds converted readings per type
 * index, and the export task fills empty slots on demand before writing one tab-separated file per
 * chosen type. onResume swaps between single and multi graph activities to match the preference,
 * and reruns the load when label size, date format or the multi-graph selection has changed.
 */
package com.garrevik.weatherstationlibrary.BaseClasses;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Paint.Align;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.GraphingAsyncResultTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.GraphingFailureTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.SimpleDateFormatterTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;
import com.garrevik.weatherstationlibrary.MultiGraphingActivity;
import com.garrevik.weatherstationlibrary.PreferencesActivityGraphing;
import com.garrevik.weatherstationlibrary.R;
import com.garrevik.weatherstationlibrary.SingleGraphingActivity;
import com.garrevik.weatherstationlibrary.Utilities.Formatters;
import com.garrevik.weatherstationlibrary.Utilities.MultiSelectListPreferenceHelper;
import com.garrevik.weatherstationlibrary.Utilities.UtilityClasses.Reading;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Sets up the activity state, progress dialog, menus and managed dialogs shared by the single and
 * multi graph subclasses.
 */
public abstract class BaseGraphingActivity extends BaseActivity
{
    
    /**
     * Ids for the managed dialogs opened by showDialog and built in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DETAILS_DIALOG_ID = 0;
    private static final int EXPORT_DIALOG_ID = 1;
    
    /**
     * One slot per reading type, addressed by getIndex(); null means that type has not been
     * converted yet. The constructor adds the nulls, because the capacity given here alone leaves
     * the list empty and set() would throw.
     */
    protected List<List<Reading>> full_converted_data = new ArrayList<List<Reading>>( EnvironmentReadingTypes.count );
    /**
     * Types being graphed and offered as export defaults. In the multi graph activity it is
     * replaced from the multi-graph preference; the single graph branch of initialize reads
     * element 0, so it must be non-empty there.
     */
    protected List<EnvironmentReadingTypes> types;
    /**
     * The no-argument doInBackground does the loading, and the varargs override below wraps it, so
     * every subclass task gets the same colour handling, dialog handling and chart construction.
     */
    protected abstract class BackgroundLoadGraphPlus extends AsyncTask<Void,Void,GraphingAsyncResultTypes>
    {
        /**
         * Runs on the worker thread; on OK, mDataset and mRenderer must be set, since
         * onPostExecute hands them to ChartFactory.
         */
        protected abstract GraphingAsyncResultTypes doInBackground();
        protected abstract String getDetailsDialogMessage();
        protected abstract String getGraphingLayoutTitle();
        
        /**
         * Restores the chart to the initial range stored by setInitialAndFinalAxesRanges.
         */
        private class ZoomResetOnClickListener implements View.OnClickListener
        {
            @Override
            public void onClick( View v )
            {
                mChartView.zoomReset();
            }
        }

        /**
         * Created in onPostExecute; the zoom button listeners read it only after that point.
         */
        private GraphicalView mChartView;
        protected XYMultipleSeriesDataset mDataset;
        protected XYMultipleSeriesRenderer mRenderer;
        
        /**
         * Start at the opposite extremes so that any first comparison against a reading time
         * replaces them; setInitialAndFinalAxesRanges reads both.
         */
        protected long min_x = Long.MAX_VALUE;
        protected long max_x = Long.MIN_VALUE;
        
        /**
         * Time of the lowest and highest reading in each window, per type index; -1 means no
         * reading fell in that window.
         */
        protected long[] daily_lo_time = new long[EnvironmentReadingTypes.count];
        protected long[] daily_hi_time = new long[EnvironmentReadingTypes.count];
        protected long[] weekly_lo_time = new long[EnvironmentReadingTypes.count];
        protected long[] weekly_hi_time = new long[EnvironmentReadingTypes.count];
        protected long[] biweekly_lo_time = new long[EnvironmentReadingTypes.count];
        protected long[] biweekly_hi_time = new long[EnvironmentReadingTypes.count];
        /**
         * Minima start at positive infinity and maxima at negative infinity, so the first reading
         * in a window sets both the minimum and the maximum.
         */
        protected float[] value_daily_min = new float[EnvironmentReadingTypes.count];
        protected float[] value_daily_max = new float[EnvironmentReadingTypes.count];
        protected float[] value_weekly_min = new float[EnvironmentReadingTypes.count];
        protected float[] value_weekly_max = new float[EnvironmentReadingTypes.count];
        protected float[] value_biweekly_min = new float[EnvironmentReadingTypes.count];
        protected float[] value_biweekly_max = new float[EnvironmentReadingTypes.count];
        
        /**
         * Pixel sizes are read lazily from resources by the getters below. The scaled label size
         * also bakes in scale_by_labels as it was at first use, so this task instance never sees a
         * later change.
         */
        private float scale_by_graphics;
        private float unscaled_graph_label_text_size;
        private float scaled_graph_label_text_size;
        
        /**
         * Puts every type index into the "nothing seen yet" state for all three windows.
         */
        protected BackgroundLoadGraphPlus()
        {
            for( int i=0; i<EnvironmentReadingTypes.count; i++ )
            {
                daily_lo_time[i] = -1L;
                daily_hi_time[i] = -1L;
                weekly_lo_time[i] = -1L;
                weekly_hi_time[i] = -1L;
                biweekly_lo_time[i] = -1L;
                biweekly_hi_time[i] = -1L;
                value_daily_min[i] = Float.POSITIVE_INFINITY;
                value_daily_max[i] = Float.NEGATIVE_INFINITY;
                value_weekly_min[i] = Float.POSITIVE_INFINITY;
                value_weekly_max[i] = Float.NEGATIVE_INFINITY;
                value_biweekly_min[i] = Float.POSITIVE_INFINITY;
                value_biweekly_max[i] = Float.NEGATIVE_INFINITY;
            }
            // NaN marks the sizes as not yet looked up
            scale_by_graphics = Float.NaN;
            unscaled_graph_label_text_size = Float.NaN;
            scaled_graph_label_text_size = Float.NaN;
        }
        
        /**
         * Dimension used as the multiplier for line width and point size; it is looked up once per
         * task.
         */
        private float getScaleByGraphics()
        {
            if( Float.isNaN( scale_by_graphics ) )
                scale_by_graphics = getBaseObject().getResources().getDimension( R.dimen.width_line_point );
            return scale_by_graphics;
        }
        
        /**
         * Scaled label size = scale_by_labels × unscaled size, e.g. 1.5 × 20 px = 30 px. It is
         * cached, so the value is fixed for the life of this task.
         */
        private float getScaledGraphLabelTextSize()
        {
            if( Float.isNaN( scaled_graph_label_text_size ) )
                scaled_graph_label_text_size = scale_by_labels * getUnscaledGraphLabelTextSize();
            return scaled_graph_label_text_size;
        }
        
        private float getUnscaledGraphLabelTextSize()
        {
            if( Float.isNaN( unscaled_graph_label_text_size ) )
                unscaled_graph_label_text_size = getBaseObject().getResources().getDimension( R.dimen.graph_label_txt );
            return unscaled_graph_label_text_size;
        }
        
        /**
         * Returns copies of the readings newer than the two-week cutoff, in their original order,
         * and records the daily, weekly and two-week highs and lows for the given type index. The
         * input must be ascending by time: the walk starts at the newest reading and stops at the
         * first one that is too old. Returns null for null or empty input, and an empty list when
         * even the newest reading is too old.
         */
        protected List<Reading> trimAndSetDailyWeeklyAndBiWeeklyHiLoTimesAndValues( List<Reading> trim_this, int index )
        {
            List<Reading> trimmed = null;
            if( trim_this != null && trim_this.size()>0 )
            {
                long interval_time = UtilityMethods.getIntervalTimeForBackgroundReadings( getBaseObject().getPrefs() );
                long current_time = System.currentTimeMillis();
                // The weekly and two-week cutoffs are pushed back by one background reading
                // interval, but the daily one is not. For example, with a 30-minute interval, a
                // reading taken 14 days and 10 minutes ago is still kept.
                long weekly_cutoff = current_time - NumericConstants.one_week - interval_time;
                long biweekly_cutoff = current_time - NumericConstants.two_weeks - interval_time;
                long daily_cutoff = current_time - NumericConstants.one_day;
                long final_cutoff = biweekly_cutoff;
                trimmed = new ArrayList<Reading>();
                for( int i=( trim_this.size()-1 ); i>=0; i-- )
                {
                    Reading r_trim_this = trim_this.get( i );
                    if( r_trim_this.time > final_cutoff )
                    {
                        // Inserting at the front while walking backwards restores ascending order
                        // in the copy.
                        trimmed.add( 0, new Reading( r_trim_this.time, r_trim_this.value ) );
                        if( r_trim_this.time >= biweekly_cutoff )
                        {
                            // Strict comparisons keep the first match met; because the walk goes
                            // newest first, a tie records the newest time.
                            if( r_trim_this.value > value_biweekly_max[index] ) 
                            {
                                biweekly_hi_time[index] = r_trim_this.time;
                                value_biweekly_max[index] = r_trim_this.value;
                            }
                            if( r_trim_this.value < value_biweekly_min[index] ) 
                            {
                                biweekly_lo_time[index] = r_trim_this.time;
                                value_biweekly_min[index] = r_trim_this.value;
                            }
                        }
                        if( r_trim_this.time >= weekly_cutoff )
                        {
                            if( r_trim_this.value > value_weekly_max[index] ) 
                            {
                                weekly_hi_time[index] = r_trim_this.time;
                                value_weekly_max[index] = r_trim_this.value;
                            }
                            if( r_trim_this.value < value_weekly_min[index] ) 
                            {
                                weekly_lo_time[index] = r_trim_this.time;
                                value_weekly_min[index] = r_trim_this.value;
                            }
                        }
                        if( r_trim_this.time >= daily_cutoff )
                        {
                            if( r_trim_this.value > value_daily_max[index] ) 
                            {
                                daily_hi_time[index] = r_trim_this.time;
                                value_daily_max[index] = r_trim_this.value;
                            }
                            if( r_trim_this.value < value_daily_min[index] ) 
                            {
                                daily_lo_time[index] = r_trim_this.time;
                                value_daily_min[index] = r_trim_this.value;
                            }
                        }
                    }
                    else
                    {
                        // Every earlier reading is older still, given the ascending order.
                        break;
                    }
                }
            }
            return trimmed;
        }
        
        /**
         * Common series style: the line width is scaled by the graphics dimension, and the
         * annotation colour follows the theme text colour only when the theme supplied one.
         */
        protected XYSeriesRenderer getBaseXYSeriesRenderer()
        {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setLineWidth( NumericConstants.graphing_line_width * getScaleByGraphics() );
            r.setPointStyle( PointStyle.CIRCLE );
            r.setFillPoints( true );
            r.setAnnotationsTextAlign( Align.CENTER );
            r.setAnnotationsTextSize( getScaledGraphLabelTextSize() );
            if( text_color!=null )
                r.setAnnotationsColor( text_color );
            return r;
        }
        
        /**
         * Applies settings shared by both graph kinds to the given renderer and returns the same
         * object. Multi graphs get a legend and equal left and right margins; single graphs get a
         * unit Y title and separate left, bottom and right buffers. Margins use the AChartEngine
         * order top, left, bottom, right.
         */
        protected XYMultipleSeriesRenderer initialize( XYMultipleSeriesRenderer initial_renderer )
        {
            XYMultipleSeriesRenderer return_renderer = initial_renderer;
            boolean multi_graph = BaseGraphingActivity.this instanceof MultiGraphingActivity;
            return_renderer.setApplyBackgroundColor( true );
            return_renderer.setBackgroundColor( getBaseObject().getResources().getColor( android.R.color.black ) );
            return_renderer.setAntialiasing( true );
            return_renderer.setShowLegend( multi_graph );
            return_renderer.setOrientation( XYMultipleSeriesRenderer.Orientation.HORIZONTAL );
            return_renderer.setXTitle( getBaseObject().getResources().getString( R.string.date_time ) );
            return_renderer.setAxisTitleTextSize( getBaseObject().getResources().getDimension( R.dimen.graph_axis_title_txt ) * 
                                                                                                scale_by_labels );
            return_renderer.setLabelsTextSize( getScaledGraphLabelTextSize() );
            return_renderer.setPointSize( NumericConstants.graphing_point_size * getScaleByGraphics() );
            return_renderer.setXLabels( 7 );
            return_renderer.setYLabels( 0 );
            // Pan and zoom work only along the time axis; the Y range stays fixed.
            return_renderer.setPanEnabled( true, false );
            return_renderer.setZoomEnabled( true, false );
            return_renderer.setZoomButtonsVisible( false );
            // Lets the custom buttons call zoomIn and zoomOut, because the built-in zoom buttons
            // are hidden.
            return_renderer.setExternalZoomEnabled( true );
            int[] margins = return_renderer.getMargins();
            if( multi_graph )
            {
                // Left becomes right plus a label-size buffer, and right is then copied from it.
                // For example, with right 20, label size 15 and factor k, both become 20 +
                // (int)(15k).
                margins[1] = margins[3] + (int)( return_renderer.getLabelsTextSize() * NumericConstants.graphing_multi_buffer_left_right_margin );
                margins[3] = margins[1];
                return_renderer.setFitLegend( true );
                return_renderer.setLegendTextSize( return_renderer.getLabelsTextSize() );
                DisplayMetrics dpm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics( dpm );
                // enlarge the bottom (legend) margin on high density screens
                if( dpm.density>1f )
                {
                    // Linear in density and equal to 1.0 at density 1. At density 2 it is about
                    // 1.2526, so the bottom margin grows by about 2 × 1.2526 ≈ 2.5 times.
                    float base_scale_factor = 0.2526316f * dpm.density + 
                                                                            0.7473684f;
                    margins[2] = (int)( margins[2] * dpm.density * base_scale_factor );
                }
                // The labels size equals scale_by_labels × unscaled size, so this multiplies the
                // bottom margin by scale_by_labels^2.1, e.g. 1.5^2.1 ≈ 2.34; at scale 1 it is
                // unchanged.
                margins[2] = (int)( margins[2] * Math.pow( return_renderer.getLabelsTextSize() /
                                                    getUnscaledGraphLabelTextSize(), 2.1 ) );
            }
            else
            {
                // The Y title is the unit of the first and only graphed type.
                return_renderer.setYTitle( UtilityMethods.getUnit( getBaseObject().getPrefs(), 
                                            getBaseObject().getResources(), types.get( 0 ) ) );
                margins[1] += (int)( return_renderer.getLabelsTextSize() * NumericConstants.graphing_buffer_left_margin );
                margins[2] = (int)( margins[2] * NumericConstants.graphing_buffer_bottom_margin );
                margins[3] += (int)( return_renderer.getLabelsTextSize() * NumericConstants.graphing_buffer_right_margin );
                return_renderer.setYLabelsAlign( Align.RIGHT );
            }
            return_renderer.setMargins( margins );
            return_renderer.setShowCustomTextGrid( true );
            return_renderer.setGridColor( getBaseObject().getResources().getColor( R.color.gray_trans ) );
            return_renderer.setShowGridY( true );
            return return_renderer;
        }
        
        /**
         * Sets the full axis bounds and the initial range that zoomReset returns to. Note the
         * parameter order: max_y comes before min_y. When the data spans more than a day, only the
         * last day is shown at first; otherwise the whole span is shown.
         */
        protected XYMultipleSeriesRenderer setInitialAndFinalAxesRanges( XYMultipleSeriesRenderer renderer, 
                                                    float max_y, float min_y ) 
        {
            XYMultipleSeriesRenderer return_renderer = renderer;
            long method_min_x = min_x;
            long method_max_x = max_x;
            // A single timestamp would give a zero-width axis, so it is widened by 12 hours on
            // each side, making a 24-hour span.
            if( method_min_x == method_max_x )
            {
                method_min_x = method_min_x - NumericConstants.twelve_hours;
                method_max_x = method_max_x + NumericConstants.twelve_hours;
            }
            // Order is min x, max x, min y, max y.
            double[] init_range = new double[4];
            init_range[1] = method_max_x;
            init_range[2] = min_y;
            init_range[3] = max_y;
            // For example, readings over 3 days ending at M open on M−1d to M, and the earlier
            // days are reached by panning.
            if( ( method_max_x - NumericConstants.one_day ) > method_min_x )
            {
                long init_min_x = method_max_x - NumericConstants.one_day;
                return_renderer.setXAxisMin( init_min_x );
                init_range[0] = init_min_x;
            }
            else
            {
                return_renderer.setXAxisMin( method_min_x );
                init_range[0] = method_min_x;
            }
            return_renderer.setXAxisMax( method_max_x );
            return_renderer.setYAxisMax( max_y );
            return_renderer.setYAxisMin( min_y );
            return_renderer.setInitialRange( init_range );
            return return_renderer;
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Not cancellable, and shown only while no view has loaded yet.
            createAndShowProgressDialogIfNecessary( getString( R.string.loading ), false );
        }
        
        /**
         * Runs the subclass load on the worker thread, captures the details text for the details
         * dialog, then applies theme colours to the renderer before the UI thread builds the view
         * from it.
         */
        @Override
        protected GraphingAsyncResultTypes doInBackground( Void... params )
        {
            Formatters.refreshAllFormatters();
            GraphingAsyncResultTypes return_type = doInBackground();
            details_dialog_message = getDetailsDialogMessage();
            if( isOKToModifyColors() )
            {
                mRenderer.setMarginsColor( background_color );
                mRenderer.setBackgroundColor( background_color );
                mRenderer.setLabelsColor( text_color );
                mRenderer.setXLabelsColor( text_color );
                mRenderer.setYLabelsColor( 0, text_color );
                mRenderer.setAxesColor( text_color );
            }
            return return_type;
        }
        
        /**
         * mRenderer can be null when the subclass returned a failure result before creating it.
         */
        private boolean isOKToModifyColors()
        {
            return background_color!=null && text_color!=null && mRenderer!=null;
        }
        
        /**
         * getBestDateTimePattern needs API 18, so this is only reached when JELLY_BEAN_18_PLUS is
         * true.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        private String getBestDateTimePattern( String skeleton )
        {
            return DateFormat.getBestDateTimePattern( Locale.getDefault(), skeleton );
        }
        
        /**
         * On OK, builds the chart and swaps in the graphing layout; other known results show the
         * matching failure layout. The progress dialog is dismissed in every case, including a
         * failed chart build.
         */
        @Override
        protected void onPostExecute( GraphingAsyncResultTypes result )
        {
            super.onPostExecute( result ); 
            if( result==GraphingAsyncResultTypes.OK )
            {
                try
                {
                    // The default label pattern is used unless, on API 18+, the preference is "1"
                    // or "2", which select the two descriptive skeletons instead.
                    String format = Formatters.getSimpleDateFormatter( SimpleDateFormatterTypes.
                                                            SHORT_DATE_SHORT_TIME ).toPattern();
                    if( BaseObject.JELLY_BEAN_18_PLUS )
                    {
                        if( "1".equals( labels_date_time_format ) )
                            format = getBestDateTimePattern( StringConstants.DESCRIPTIVE_DATE_FORMAT_JB18 );
                        else if( "2".equals( labels_date_time_format ) )
                            format = getBestDateTimePattern( StringConstants.DESCRIPTIVE_DATE_SHORT_FORMAT_JB18 );
                    }
                    mChartView = ChartFactory.getTimeChartView( BaseGraphingActivity.this, mDataset,
                                        mRenderer, format );
                    mChartView.setLayerType( View.LAYER_TYPE_SOFTWARE, null );
                    // Goes through the override below, so view_has_loaded becomes true and later
                    // resumes do not show the loading dialog.
                    setContentView( R.layout.graphing );
                    if( isOKToModifyColors() )
                        findViewById( R.id.graph_base_viewgroup ).setBackgroundColor( background_color );
                    TextView button = ( TextView )findViewById( R.id.graph_button1 );
                    button.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            mChartView.zoomIn();
                        }
                    } );
                    TextView button1 = ( TextView )findViewById( R.id.graph_button2 );
                    button1.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            mChartView.zoomOut();
                        }
                    } ); 
                    TextView button2 = ( TextView )findViewById( R.id.graph_button3 );
                    ZoomResetOnClickListener zrocl = new ZoomResetOnClickListener();
                    button2.setOnClickListener( zrocl );
                    ( ( TextView )findViewById( R.id.graph_title ) ).setText( getGraphingLayoutTitle() );
                    FrameLayout layout = ( FrameLayout )findViewById( R.id.graph_frame );
                    layout.addView( mChartView );
                }
                catch( IllegalArgumentException e )
                {
                    // Thrown from chart creation or the layout calls above; the user gets the
                    // generic failure text instead of a crash.
                    setActivityViewForGraphingFailure( GraphingFailureTypes.UNKNOWN );
                }
            }
            else if( result==GraphingAsyncResultTypes.NO_READINGS_FOR_TIME_PERIOD )
                setActivityViewForGraphingFailure( GraphingFailureTypes.NO_READINGS_FOR_TIME_PERIOD );
            else if( result==GraphingAsyncResultTypes.NO_VALID_READINGS_FOR_TIME_PERIOD )
                setActivityViewForGraphingFailure( GraphingFailureTypes.NO_VALID_READINGS_FOR_TIME_PERIOD );
            else if( result==GraphingAsyncResultTypes.NO_READINGS_CHOSEN )
                setActivityViewForGraphingFailure( GraphingFailureTypes.NO_READINGS_CHOSEN );
            destroyAndStopShowingProgressDialog();
        }
    }
    
    /**
     * Writes each chosen type to its own file and returns {files written, types requested}, or
     * null when no type array was passed.
     */
    private class BackgroundExportReadings extends
                                            AsyncTask<EnvironmentReadingTypes[],Void,int[]>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            createAndShowProgressDialogIfNecessary( getString( R.string.exporting ), true );
        }
        
        @Override
        protected int[] doInBackground( EnvironmentReadingTypes[]... types_array )
        {
            int[] return_numbers = null;
            if( types_array!=null && types_array.length>0 )
            {
                EnvironmentReadingTypes[] types = types_array[0];
                if( types!=null )
                {
                    // [0] = exported count, [1] = requested count
                    return_numbers = new int[2];
                    return_numbers[1] = types.length;
                    for( EnvironmentReadingTypes type : types )
                    {
                        // Stops between types and returns the counts so far. A cancelled AsyncTask
                        // calls onCancelled instead of onPostExecute, so no toast appears.
                        if( isCancelled() )
                            return return_numbers;
                        // Reuses readings already converted for the graph. Otherwise it converts
                        // them here and stores them so a later export of the same type skips the
                        // conversion.
                        List<Reading> converted_data = full_converted_data.get( type.getIndex() );
                        if( converted_data==null )
                        {
                            full_converted_data.set( type.getIndex(),
                                UtilityMethods.getConvertedSensorData( BaseGraphingActivity.this,
                                                        getBaseObject().getPrefs(), 
                                                        getBaseObject().getResources(), type, true ) );
                            converted_data = full_converted_data.get( type.getIndex() );
                        }
                        // A type with no data counts toward the requested number but not the
                        // written one.
                        if( converted_data!=null && converted_data.size()>0 )
                        {
                            BufferedWriter writer = null;
                            try
                            {
                                // mkdir creates only the last directory and its result is ignored;
                                // if the file cannot be opened, the exception below leaves this
                                // type uncounted.
                                File file = new File( StringConstants.directory );
                                file.mkdir();
                                // FileWriter without append replaces any earlier export of the
                                // same type.
                                File file2 = new File( file, type.getEnglishFileName() + 
                                                                    StringConstants.filename_readings_export_appendage );
                                writer = new BufferedWriter( new FileWriter( file2 ) );
                                writer.write( getString( R.string.export_first_line ) +
                                        UtilityMethods.getUnit( getBaseObject().getPrefs(), 
                                        getBaseObject().getResources(), type ) );
                                int count = 1;
                                for( Reading r : converted_data )
                                {
                                    // Each row is preceded by "\r" plus the platform line
                                    // separator. A row is a 1-based counter, the time in whole
                                    // seconds (milliseconds / 1000, truncated) and the value,
                                    // separated by tabs.
                                    writer.write( "\r" );
                                    writer.newLine();
                                    writer.write( count + "\t" +
                                            r.time/1000L + 
                                            "\t" + r.value );
                                    count++;
                                }
                                // Counted only after the header and every row were written; a
                                // later flush or close failure does not undo it.
                                return_numbers[0]++;
                            }
                            catch( Exception e ) 
                            {
                            }
                            finally 
                            {
                                // Flush and close are tried separately so that close still runs if
                                // flush throws.
                                if( writer!=null )
                                {
                                    try 
                                    {
                                        writer.flush();
                                    }
                                    catch( IOException e ) 
                                    {
                                    }
                                    try 
                                    {
                                        writer.close();
                                    }
                                    catch( IOException e ) 
                                    {                                            
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return return_numbers;
        }
        
        @Override
        protected void onPostExecute( int[] readings_exported )
        {
            // The dialog is dismissed before the toast; a null result means there was nothing to
            // report.
            super.onPostExecute( readings_exported );
            destroyAndStopShowingProgressDialog();
            if( readings_exported!=null )
                showToast( readings_exported );
        }
        
        /**
         * Public so the export dialog's OK handler can report 0 of n when execute throws.
         */
        public void showToast( int[] readings_exported )
        {
            // Builds the message from [0] files written, [1] types requested and the
            // exported-toast text.
            String text = UtilityMethods.getMultipleOperationsCompletionMessage( 
                                readings_exported[0], readings_exported[1], 
                                getString( R.string.exported_toast ) );
            Toast.makeText( BaseGraphingActivity.this, text, Toast.LENGTH_SHORT ).show();
        }
    }
    
    /**
     * Receives the type from saved state or the intent. It runs before the label scale and date
     * format are read and before the load task starts.
     */
    protected abstract void onCreateInternal( EnvironmentReadingTypes single_type );
    /**
     * Called on every load. An AsyncTask can execute only once, and executeBgTask turns the
     * resulting IllegalStateException into the generic failure view.
     */
    protected abstract BackgroundLoadGraphPlus getBgTask();
    protected abstract String getDetailsDialogTitle();
    
    /**
     * Filled on the first call and never changed, so every call returns the same string id.
     */
    private static Integer resId_no_readings_found;
    protected static int getResIdNoReadingsFound()
    {
        if( resId_no_readings_found==null )
            resId_no_readings_found = R.string.no_readings_found_pro;
        return resId_no_readings_found;
    }
    
    /**
     * Restored from saved state, and forwarded when switching between the single and multi graph
     * activities.
     */
    private EnvironmentReadingTypes single_type;
    
    private BackgroundLoadGraphPlus bgTask;
    private BackgroundExportReadings bgTaskExport;
    
    /**
     * Compared with a fresh preference read in onResume to decide whether to reload.
     */
    private float scale_by_labels;
    /**
     * Read only on API 18+; otherwise it stays null, and onPostExecute keeps the default date
     * pattern.
     */
    private String labels_date_time_format;
        
    /**
     * Written by the load task on its worker thread and cleared whenever a new load starts.
     */
    private String details_dialog_message = null;
    /**
     * Rebuilt only when the managed export dialog is created. Because Android creates a managed
     * dialog once and reuses it, ticks persist between showings of the dialog.
     */
    private SortedSet<EnvironmentReadingTypes> export_selected_items;
    
    /**
     * Set by any setContentView, for a graph or a failure; it suppresses the loading dialog on
     * later resumes.
     */
    private boolean view_has_loaded = false;
    
    private ProgressDialog pd = null;

    /**
     * Theme colours, or null when the attribute was missing or the lookup threw; with null the
     * renderer keeps its own colours.
     */
    private Integer background_color = null;
    private Integer text_color = null;
    
    /**
     * Adds one null per type so full_converted_data.set(index, ...) is valid for every type index.
     */
    protected BaseGraphingActivity()
    {
        super( null, false );
        for( int i=0; i<EnvironmentReadingTypes.count; i++ )
            full_converted_data.add( null );
        types = new ArrayList<EnvironmentReadingTypes>();
    }
    
    /**
     * Order matters: the theme colours and type are read first, then the subclass sets up, then
     * the label preferences are read, and finally the load starts.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        getBaseObject().Refresh();
        TypedArray ta = null;
        try
        {
            // INVALID_COLOR is used as the "attribute not found" sentinel
            ta = obtainStyledAttributes( UtilityMethods.getTheme( getBaseObject().getPrefs() ),
                                                                                new int[] { 
                                                                                android.R.attr.colorBackground,
                                                                                android.R.attr.textColorPrimary
                                                                                } );
            // Each local shadows its field; the field is set only when a real colour came back.
            int background_color = ta.getColor( 0, NumericConstants.INVALID_COLOR );
            if( background_color!=NumericConstants.INVALID_COLOR )
                this.background_color = background_color;
            int text_color = ta.getColor( 1, NumericConstants.INVALID_COLOR );
            if( text_color!=NumericConstants.INVALID_COLOR )
                this.text_color = text_color;
        }
        catch( Exception e )
        {            
        }
        finally
        {
            // TypedArray must be recycled after use, even when reading it threw.
            if( ta!=null )
                ta.recycle();
        }
        // Saved state wins over the intent, so a recreated activity keeps its type. Without saved
        // state, the intent must carry extras.
        if( savedInstanceState!=null )
            single_type = ( EnvironmentReadingTypes )savedInstanceState.getSerializable( 
                            StringConstants.NAME_INTENT_EXTRA_ENV_READ_TYPE_GRAPH );
        else
            single_type = ( EnvironmentReadingTypes )getIntent().getExtras().getSerializable( 
                            StringConstants.NAME_INTENT_EXTRA_ENV_READ_TYPE_GRAPH );
        onCreateInternal( single_type );
        scale_by_labels = UtilityMethods.getScaleFromPercent( getBaseObject().getPrefs().getString( 
                                        "pref_graph_labels_size", "0" ) );
        if( BaseObject.JELLY_BEAN_18_PLUS )
            labels_date_time_format = getBaseObject().getPrefs().getString( 
                                            "pref_graph_labels_date_time_format",
                                            "0" );
        executeBgTask();
    }
    
    /**
     * Clearing view_has_loaded makes onPreExecute show the loading dialog again. An execute that
     * throws, for example on a task instance that already ran, leaves the failure view instead.
     */
    private void executeBgTask()
    {
        details_dialog_message = null;
        view_has_loaded = false;
        bgTask = getBgTask();
        try
        {
            bgTask.execute();
        }
        catch( IllegalStateException e )
        {
            setActivityViewForGraphingFailure( GraphingFailureTypes.UNKNOWN );
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putSerializable( StringConstants.NAME_INTENT_EXTRA_ENV_READ_TYPE_GRAPH, 
                                                        single_type );
    }
    
    /**
     * Shows a dialog while loading before any view exists, or always when exporting, but never
     * while one is already showing. That check stops onResume from adding a second dialog on top
     * of the one onPreExecute opened. Only the export dialog can be cancelled by the user.
     */
    private void createAndShowProgressDialogIfNecessary( String message, boolean exporting )
    {
        if( ( !view_has_loaded || exporting ) && ( pd==null || 
                                    !pd.isShowing() ) )
        {
            pd = new ProgressDialog( this );
            pd.setTitle( null );
            pd.setMessage( message );
            pd.setCancelable( exporting );
            pd.show();
        }
    }
    
    /**
     * Dropping the reference lets the next call create a new dialog.
     */
    private void destroyAndStopShowingProgressDialog()
    {
        if( pd!=null && pd.isShowing() )
            pd.dismiss();
        pd = null;
    }
    
    /**
     * Only the multi graph activity with the preference on is checked. It returns true and
     * replaces types with the preference set, in its sorted order, when the two differ. For
     * example, types [A, B] and preference {A, C} have equal sizes, but only 1 of 2 preference
     * values is contained, so the method reloads with [A, C].
     */
    private boolean checkMultiGraphPrefChangeReInitializeTypesIfNecessary( 
                                                        boolean isMultiGraphingEnabled )
    {
        boolean reexecute = false;
        if( isMultiGraphingEnabled && this instanceof MultiGraphingActivity )
        {
            SortedSet<EnvironmentReadingTypes> multi_values = MultiSelectListPreferenceHelper.getMultiGraphValues( 
                                                                            getBaseObject().getPrefs() );
            if( multi_values.size()!=types.size() )
                reexecute = true;
            if( !( reexecute ) )
            {
                int contains = 0;
                for( EnvironmentReadingTypes type : multi_values )
                    if( types.contains( type ) )
                        contains++;
                if( contains!=multi_values.size() )
                    reexecute = true;
            }
            if( reexecute )
            {
                types.clear();
                types.addAll( multi_values );
            }
        }
        return reexecute;
    }
    
    @Override
    protected void onResume()
    {
        // Also runs right after onCreate; the scale and format were just read then, so only the
        // multi-graph check can trigger a reload at that point.
        super.onResume();
        boolean isMultiGraphingEnabled = getBaseObject().getPrefs().getBoolean( 
                                                            "pref_graph_multi", 
                                                            false );
        if( isMultiGraphingEnabled && this instanceof SingleGraphingActivity )
        {
            // The same type is passed on so the new activity opens on it, and finish removes this
            // one from the back stack.
            startActivity( new Intent( this, MultiGraphingActivity.class ).putExtra( 
                StringConstants.NAME_INTENT_EXTRA_ENV_READ_TYPE_GRAPH, single_type ) );
            finish();
        }
        else if( this instanceof MultiGraphingActivity && !isMultiGraphingEnabled )
        {
            startActivity( new Intent( this, SingleGraphingActivity.class ).putExtra( 
                StringConstants.NAME_INTENT_EXTRA_ENV_READ_TYPE_GRAPH, single_type ) );
            finish();
        }
        else
        {
            boolean reexecute_case1;
            boolean reexecute_case2 = false;
            float old_scale_by_labels = scale_by_labels;
            scale_by_labels = UtilityMethods.getScaleFromPercent( getBaseObject().getPrefs().getString( 
                                    "pref_graph_labels_size", "0" ) );
            // Float scales are compared within a tolerance so that rounding alone does not cause a
            // reload.
            if( Math.abs( old_scale_by_labels - scale_by_labels ) > NumericConstants.EPSILON_FLOAT_COMPARE )
                reexecute_case1 = true;
            else
                reexecute_case1 = false;
            if( BaseObject.JELLY_BEAN_18_PLUS )
            {
                String old_labels_date_time_format = labels_date_time_format;
                labels_date_time_format = getBaseObject().getPrefs().getString( 
                        "pref_graph_labels_date_time_format", "0" );
                // If the preference comes back null, no reload is triggered by the format.
                if( labels_date_time_format!=null )
                {
                    if( labels_date_time_format.equals( old_labels_date_time_format ) )
                        reexecute_case2 = false;
                    else
                        reexecute_case2 = true;
                }
            }
            // Evaluated even when an earlier case already demands a reload, because it also
            // updates types before the new task reads them.
            boolean reexecute_case3 = checkMultiGraphPrefChangeReInitializeTypesIfNecessary( 
                                                                    isMultiGraphingEnabled );
            if( reexecute_case1 || reexecute_case2 || reexecute_case3 )
                executeBgTask();
            else
                createAndShowProgressDialogIfNecessary( getString( R.string.loading ), false );
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // The dialog must not outlive the paused window. The load task keeps running and is
        // cancelled only in onDestroy, but an export is cancelled on every pause.
        destroyAndStopShowingProgressDialog();
        if( bgTaskExport!=null )
            bgTaskExport.cancel( true );
    }
    
    @Override
    protected void onDestroy() 
    {
        if( bgTask!=null )
            bgTask.cancel( true );
        bgTask = null;
        bgTaskExport = null;
        super.onDestroy();
    }
    
    @Override
    public void setContentView( int layoutResID )
    {
        // Both the graph and the failure layouts pass through here, which keeps view_has_loaded
        // accurate.
        super.setContentView( layoutResID );
        view_has_loaded = true;
    }
    
    /**
     * Replaces the content with the failure layout and picks its text; UNKNOWN and any unlisted
     * value fall through to the generic failure string.
     */
    private void setActivityViewForGraphingFailure( GraphingFailureTypes failure_type )
    {
        setContentView( R.layout.graphing_fail );
        int resid;
        switch( failure_type )
        {
            case NO_READINGS_FOR_TIME_PERIOD:
                resid = getResIdNoReadingsFound();
                break;
            case NO_VALID_READINGS_FOR_TIME_PERIOD:
                resid = R.string.no_readings_found_values;
                break;
            case NO_READINGS_CHOSEN:
                resid = R.string.no_readings_chosen;
                break;
            case UNKNOWN:
            default:
                resid = R.string.graphing_failed;
        }
        ( ( TextView )findViewById( R.id.graph_textview ) ).setText( resid );
    }
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.activity_graphing, menu );
        initPrintingOnMenu( menu );
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = true;
        int itemId = item.getItemId();
        // Details and export use managed dialogs, created by onCreateDialog. Returning from the
        // settings screen runs onResume, which applies any changed preferences.
        if( itemId == R.id.menu_details )
            showDialog( DETAILS_DIALOG_ID );
        else if( itemId == R.id.menu_export )
            showDialog( EXPORT_DIALOG_ID );
        else if( itemId == R.id.menu_share )
            shareScreenshot( false, null );
        else if( itemId == R.id.menu_print )
            printScreenshot( false, null );
        else if( itemId == R.id.menu_settings )
        {
            Intent intent = new Intent( this, PreferencesActivityGraphing.class );
            startActivity( intent );
        }
        else
            handled = super.onOptionsItemSelected( item );
        return handled;
    }
    
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        // Multi graph details dialogs are created with an empty message and filled here on each
        // showing, since the managed dialog is created once but the text changes with each load.
        if( this instanceof MultiGraphingActivity ) switch( id ) {
        case DETAILS_DIALOG_ID:
            AlertDialog alert = (AlertDialog)dialog;
            alert.setMessage( details_dialog_message );
            break;
        }
        super.onPrepareDialog( id, dialog );
    }
    
    @Override
    protected Dialog onCreateDialog( int id )
    {
        AlertDialog alert = null;
        switch( id ) {
        case DETAILS_DIALOG_ID:
            // Single graph dialogs take the message current at creation time; multi graph ones get
            // it in onPrepareDialog.
            alert = new AlertDialog.Builder( this ).setMessage( this instanceof 
                        MultiGraphingActivity ? "" : details_dialog_message )
                        .setPositiveButton( android.R.string.ok, null )
                        .setTitle( getDetailsDialogTitle() )
                        .create();
            break;
        case EXPORT_DIALOG_ID:            
            // Ticks default to the graphed types. Checkbox position which is mapped through
            // getEnvironmentReadingType and defaults are indexed by getIndex, so list positions
            // must match type indices.
            export_selected_items = new TreeSet<EnvironmentReadingTypes>();
            export_selected_items.addAll( types );
            boolean[] export_selected_items_defaults = new boolean[EnvironmentReadingTypes.count];
            for( EnvironmentReadingTypes type : types )
                export_selected_items_defaults[type.getIndex()] = true;        
            alert = new AlertDialog.Builder( this ).setTitle( R.string.export_dialog_title )
                    .setMultiChoiceItems( R.array.pref_all_readings_entries, 
                     export_selected_items_defaults,
                     new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which, boolean isChecked ) 
                        {
                            EnvironmentReadingTypes type = EnvironmentReadingTypes.
                                                        getEnvironmentReadingType( which );
                            if( isChecked )
                                export_selected_items.add( type );
                            else
                                export_selected_items.remove( type );
                        }    
                    } )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int id ) 
                        {
                            bgTaskExport = new BackgroundExportReadings();
                            try
                            {
                                // The sorted set fixes the export order. If execute throws, the
                                // toast reports 0 of the chosen count.
                                bgTaskExport.execute( export_selected_items.toArray( 
                                                new EnvironmentReadingTypes[export_selected_items.
                                                size()] ) );
                            }
                            catch( IllegalStateException e )
                            {
                                bgTaskExport.showToast( new int[] { 0, export_selected_items.size() } );
                            }
                        }    
                    } )
                    .setNegativeButton( android.R.string.cancel, null ).create();
        }
        // Null for any id other than the two handled above.
        return alert;
    }
    
}
