/*
 * Graphs the history of one environment reading type. The type passed in at creation is stored as
 * the only entry of types, and every later lookup reads types.get(0). The background task loads
 * and converts that type's readings and trims them. It then plots the valid ones as a filled time
 * series, labels the daily, weekly and biweekly highs and lows on it, and picks a rounded y axis
 * range with tick labels. The trimmed list it keeps also feeds the details dialog, which shows the
 * same readings as numbered text lines with hi/lo marks and a legend.
 */
package com.garrevik.weatherstationlibrary;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseGraphingActivity;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;
import com.garrevik.weatherstationlibrary.Utilities.Formatters;
import com.garrevik.weatherstationlibrary.Utilities.UtilityClasses;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class SingleGraphingActivity extends BaseGraphingActivity {
	
	@Override
	protected void onCreateInternal(final Enums.EnvironmentReadingTypes intent_extra) {
		
		// Only one type is graphed, so this list holds a single entry, and the title, unit,
		// formatter and data lookups all read it at index 0.
		types.add(intent_extra);
		
	}
	
	@Override
	protected BackgroundLoadSingleGraphPlus getBgTask() {
		
		return new BackgroundLoadSingleGraphPlus();
		
	}
	
	@Override
	protected String getDetailsDialogTitle() {
		
		return getString(R.string.details_dialog_header) + " " + UtilityMethods.getUnit(getBaseObject().getPrefs(), getBaseObject().getResources(), types.get(0));
		
	}
	
	/**
	 * doInBackground must run before getDetailsDialogMessage because it sets type_index and
	 * converted_trimmed_data; until then converted_trimmed_data is null and the dialog reports
	 * that no readings were found.
	 */
	private class BackgroundLoadSingleGraphPlus extends BaseGraphingActivity.BackgroundLoadGraphPlus {
		
		private int type_index;
		private List<UtilityClasses.Reading> converted_trimmed_data = null;
		
		@Override
		protected String getDetailsDialogMessage() {
			
			// This no-readings text is the fallback when nothing was loaded or the trimmed list is
			// empty.
			String details_dialog_message = getString(SingleGraphingActivity.getResIdNoReadingsFound());
			
	    	if (converted_trimmed_data != null && converted_trimmed_data.size() > 0) {
	    		
	    		details_dialog_message = "";
	    		int start_index = converted_trimmed_data.size() - 1;
	    		// Numbering starts at the size of the full list, so with 500 full readings and 3
	    		// trimmed ones the lines are numbered 500, 499, 498.
	    		int counter = full_converted_data.get(type_index).size();
	    		
	    		// Newest reading first, numbered against the full (untrimmed) data set
	    		for (int index = start_index; index >= 0; index--) {
	    			
	    			UtilityClasses.Reading r = converted_trimmed_data.get(index);

	    			details_dialog_message = details_dialog_message 
	    					+ Formatters.getDecimalFormatter(Enums.DecimalFormatterTypes.WHOLE_NUMBER).format(counter) 
		            		+ " | "
		            		+ Formatters.getDateFormatter(Enums.DateFormatterTypes.MEDIUM_DATE_MEDIUM_TIME).format(new Date(r.time)) + " | " 
	    					+ UtilityMethods.getFormattedValue(getBaseObject().getPrefs(), types.get(0), r.value);
	    			
	    			// One reading can match several hi/lo times, so these checks are independent
	    			// and each adds its own mark to the same line.
	    			if (r.time == daily_hi_time[type_index]) {
	    				
	    				details_dialog_message = details_dialog_message + " " + StringConstants.daily_hi_mark;
	    				
	    			}

	    			if (r.time == daily_lo_time[type_index]) {
	    				
	    				details_dialog_message = details_dialog_message + " " + StringConstants.daily_lo_mark;
	    				
	    			}

	    			if (r.time == weekly_hi_time[type_index]) {
	    				
	    				details_dialog_message = details_dialog_message + " " + StringConstants.weekly_hi_mark;
	    				
	    			}

	    			if (r.time == weekly_lo_time[type_index]) {
	    				
	    				details_dialog_message = details_dialog_message + " " + StringConstants.weekly_lo_mark;
	    				
	    			}

	    			if (r.time == biweekly_hi_time[type_index]) {
	    				
	    				details_dialog_message = details_dialog_message + " " + StringConstants.biweekly_hi_mark;
	    				
	    			}

	    			if (r.time == biweekly_lo_time[type_index]) {
	    				
	    				details_dialog_message = details_dialog_message + " " + StringConstants.biweekly_lo_mark;
	    				
	    			}
	    			
	    			// No newline follows the line for index 0, so the separator below, which
	    			// begins with its own newline, supplies that break.
	    			if (index > 0) {
	    			
	    				details_dialog_message = details_dialog_message + "\n";
	    			
	    			}
	    			
	    			counter--;
		    		
		    	}
	    		
    			// The legend maps each mark to its label and is added only when there were
    			// readings to mark.
    			details_dialog_message = details_dialog_message 
    					+ "\n_______________________________\n"
    					+ StringConstants.daily_lo_mark + "  " + getString(R.string.daily_lo) + "\n"
    					+ StringConstants.daily_hi_mark + "  " + getString(R.string.daily_hi) + "\n"
    					+ StringConstants.weekly_lo_mark + "  " + getString(R.string.weekly_lo) + "\n"
    					+ StringConstants.weekly_hi_mark + "  " + getString(R.string.weekly_hi) 
    					;

    			details_dialog_message = details_dialog_message
    					+ "\n"
    					+ StringConstants.biweekly_lo_mark + "  " + getString(R.string.biweekly_lo) + "\n"
    					+ StringConstants.biweekly_hi_mark + "  " + getString(R.string.biweekly_hi) 
    					;
    					
	    	}
	    	
	    	return details_dialog_message;
		    
		}
		
		// Adds an annotation at the given point, merging with any annotation already there
		private TimeSeries addAnnotation(TimeSeries original_timeseries, long time, float value, String annotate) {
			
			TimeSeries return_timeseries = original_timeseries;
			
			// A point with time -1 or an infinite value gets no annotation, and the series is
			// returned unchanged.
			if (time != -1L && !Float.isInfinite(value))
			{
				int count_annotations = return_timeseries.getAnnotationCount();
				String annotation_so_far = null;
				
				// Only the first annotation at exactly the same x is merged; it is removed so that
				// the combined text replaces it instead of adding a second label.
				for (int i = 0; i < count_annotations; i++) {
					
					if (return_timeseries.getAnnotationX(i) == time)
					{
						annotation_so_far = return_timeseries.getAnnotationAt(i);
						return_timeseries.removeAnnotation(i);
						break;
						
					}
					
				}
				
				if(annotation_so_far == null) {
					
					// The first label at a point carries the formatted value and unit, as "value
					// unit | label". Later labels at that point are appended after " & " in the
					// else branch, so the order of calls in doInBackground sets the label order.
					return_timeseries.addAnnotation((UtilityMethods.getFormattedValue(getBaseObject().getPrefs(), types.get(0), value) + " " + UtilityMethods.getUnit(getBaseObject().getPrefs(), getBaseObject().getResources(), types.get(0)) + " | " + annotate),
							time, 
							value);
					
				}
				
				else {
					
					return_timeseries.addAnnotation((annotation_so_far + " & " + annotate),
							time, 
							value);
					
				}
				
			}
			
			return return_timeseries;
			
		}
		
		private XYSeriesRenderer getXYSeriesRenderer() {

	    	// Starts from the base renderer, then adds a translucent fill below the line and the
	    	// line colour.
	    	XYSeriesRenderer r = getBaseXYSeriesRenderer();
			
			XYSeriesRenderer.FillOutsideLine fol = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BELOW);
			fol.setColor(getBaseObject().getResources().getColor(R.color.app_blue_blue_trans_pro));
			r.addFillOutsideLine(fol);
			
			r.setColor(getBaseObject().getResources().getColor(R.color.app_blue_pro));
			
			return r;
			
	    }
		
		@Override
	    protected Enums.GraphingAsyncResultTypes doInBackground() {
	    	
	    	Enums.GraphingAsyncResultTypes result = Enums.GraphingAsyncResultTypes.NO_READINGS_FOR_TIME_PERIOD;
	    	
	        // type_index selects this type's slot in the per-type arrays: the full data and the
	        // hi/lo times and values. Both this method and the dialog read those slots.
	        type_index = types.get(0).getIndex();
			
		    // The full converted list is stored before trimming because the dialog numbers its
		    // lines against the full list's size.
		    full_converted_data.set(type_index, UtilityMethods.getConvertedSensorData(
		    		SingleGraphingActivity.this,
		    		getBaseObject().getPrefs(),
		    		getBaseObject().getResources(), 
		    		types.get(0),
		    		true)
		    		);

		    converted_trimmed_data = trimAndSetDailyWeeklyAndBiWeeklyHiLoTimesAndValues(
		    		full_converted_data.get(type_index),
		    		type_index);
	    	
	    	// Null or empty trimmed data ends here with NO_READINGS_FOR_TIME_PERIOD, and the
	    	// dataset and renderer are left untouched.
	    	if (converted_trimmed_data == null || converted_trimmed_data.size() == 0) {
	    		
	    		return result;
	    		
	    	}
	    		
			TimeSeries time_series = new TimeSeries("");
			// Infinities seed the extremes so that the first valid reading replaces both. min_x
			// and max_x are fields of the base task and are widened in the same pass.
			float min_y = Float.POSITIVE_INFINITY;
			float max_y = Float.NEGATIVE_INFINITY;
			
			for (UtilityClasses.Reading reading : converted_trimmed_data) {
				
				float value = reading.value;
				long time = reading.time;
				
				// NaN and infinite readings are left out of both the series and the ranges; if
				// none remain, the result is NO_VALID_READINGS_FOR_TIME_PERIOD.
				if ( ( ! Float.isNaN(value) ) && ( ! Float.isInfinite(value) ) ) {
					
					if (time > max_x) {
						
						max_x = time;
						
					}
					
					if (time < min_x) {
						
						min_x = time;
						
					}
					
					if (value > max_y) {
						
						max_y = value;
						
					}
					
					if (value < min_y) {
						
						min_y = value;
						
					}
					
					time_series.add(new Date(time), value);
					
				}
			    
			}
			
			if (time_series.getItemCount() == 0) {
				
				result = Enums.GraphingAsyncResultTypes.NO_VALID_READINGS_FOR_TIME_PERIOD;
		    	
		    	return result;
		    	
		    }

	    	// The annotations are added in this order, so a reading that is both the daily and the
	    	// weekly high shows the daily label first.
	    	time_series = addAnnotation(time_series, daily_hi_time[type_index], value_daily_max[type_index], getString(R.string.daily_hi));
			
			time_series = addAnnotation(time_series, daily_lo_time[type_index], value_daily_min[type_index], getString(R.string.daily_lo));
			
			time_series = addAnnotation(time_series, weekly_hi_time[type_index], value_weekly_max[type_index], getString(R.string.weekly_hi));
			
			time_series = addAnnotation(time_series, weekly_lo_time[type_index], value_weekly_min[type_index], getString(R.string.weekly_lo));
			
			time_series = addAnnotation(time_series, biweekly_hi_time[type_index], value_biweekly_max[type_index], getString(R.string.biweekly_hi));
			
			time_series = addAnnotation(time_series, biweekly_lo_time[type_index], value_biweekly_min[type_index], getString(R.string.biweekly_lo));
			
			mDataset = new XYMultipleSeriesDataset();
			mDataset.addSeries(time_series);
			
			mRenderer = initialize(new XYMultipleSeriesRenderer());
			mRenderer.addSeriesRenderer(getXYSeriesRenderer());
			
			final float segments_y = 10.0f;
			
			// Widen a (near) flat range so the y axis has a usable span
			if (max_y - min_y < NumericConstants.EPSILON_FLOAT_COMPARE) {
				
				// Nonzero values are padded in proportion to their size. A range stuck at zero
				// would stay flat when scaled, so it gets a fixed 0.1 each way and becomes -0.1 to
				// 0.1.
				if ( Math.abs(min_y) > NumericConstants.EPSILON_FLOAT_COMPARE || Math.abs(max_y) > NumericConstants.EPSILON_FLOAT_COMPARE ) {
					
					min_y = min_y - Math.abs(NumericConstants.graphing_close_maxima_buffer_scale_y * min_y);
					max_y = max_y + Math.abs(NumericConstants.graphing_close_maxima_buffer_scale_y * max_y);
					
				}
				else {
					
					min_y = min_y - .1f;
					max_y = max_y + .1f;
					
				}
				
			}

			// Round the tick size up to a single significant digit
			final double unroundedTickSize = (max_y - min_y) / segments_y;
			// Example: min 12.3 and max 27.8 give an unrounded tick of 1.55. Its log10 is about
			// 0.19, so x = ceil(-0.81) = 0 and pow10x = 1, and the tick rounds up to 2.
			final double x = Math.ceil(Math.log10(unroundedTickSize) - 1);
			final double pow10x = Math.pow(10, x);
			final float roundedTickRange = (float)(Math.ceil(unroundedTickSize / pow10x) * pow10x);
			
			float old_max_y = max_y;
			
			float old_min_y = min_y;
			
			// Both ends snap to multiples of the tick. In the example min_y = 2 * round(6.15) =
			// 12, which is not above 12.3, so it stays and every reading remains above the bottom.
			min_y = roundedTickRange * Math.round(min_y / roundedTickRange);
			
			if (old_min_y < min_y) {
				
				min_y = min_y - roundedTickRange;
				
			}
			
			max_y = roundedTickRange * Math.round(max_y / roundedTickRange);
			
			// The top must clear the data by at least a quarter tick. In the example 27.8 rounds
			// to 28, but 27.8 > 28 - 0.5, so max_y becomes 30.
			if (old_max_y > max_y - roundedTickRange/4f) {
				
				max_y = max_y + roundedTickRange;
				
			}
			
			mRenderer = setInitialAndFinalAxesRanges(mRenderer, max_y, min_y);
			
			
			float dummy_y_label_value = min_y;
			DecimalFormat y_label_formatter;
			
			// Label precision follows the tick size. Ticks of 1 or more get whole numbers, ticks
			// down to 0.1 get one decimal and ticks down to 0.01 get two. Smaller ticks use the
			// reading type's own formatter.
			if (roundedTickRange >= 1f) {
			
				y_label_formatter = Formatters.getDecimalFormatter(Enums.DecimalFormatterTypes.WHOLE_NUMBER);
				
			}
			else if (roundedTickRange >= .1f) {
				
				y_label_formatter = Formatters.getDecimalFormatter(Enums.DecimalFormatterTypes.ONE_DECIMAL);
				
			}
			else if (roundedTickRange >= .01f) {
				
				y_label_formatter = Formatters.getDecimalFormatter(Enums.DecimalFormatterTypes.TWO_DECIMAL);
				
			}
			else {
				
				y_label_formatter = UtilityMethods.getFormatter(getBaseObject().getPrefs(), types.get(0));
				
			}
			
			// Labels start at min_y and step by the tick while they stay below max_y, so in the
			// example 12, 14 and so on up to 28 are labelled and 30 is not.
			while (dummy_y_label_value < max_y) {
				
				mRenderer.addYTextLabel(dummy_y_label_value, UtilityMethods.getFormattedValue(y_label_formatter, dummy_y_label_value));
				
				dummy_y_label_value += roundedTickRange;
				
			}
			
			result = Enums.GraphingAsyncResultTypes.OK;

			return result;
        	
	    }
		
        @Override
        protected String getGraphingLayoutTitle() {
        	
        	return UtilityMethods.getTitle(getBaseObject().getResources(), types.get(0));
        	
        }
		
	}
	
}
