/*
 * Builds one graph that overlays several reading types, chosen from the multi-graph preference in
 * onCreateInternal, by running BackgroundLoadMultiGraphPlus as the base class's background task.
 * For each chosen type, doInBackground loads and caches converted sensor data, trims it while
 * recording daily, weekly and biweekly highs and lows, rescales it onto a shared 0 to 10 axis and
 * adds it as a series with its own color and point style. The recorded highs and lows sit in
 * base-class arrays indexed by type index and later feed the details dialog text. Rescaling
 * depends on the trimming step having run first for that type.
 */
package com.garrevik.weatherstationlibrary;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseGraphingActivity;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.DateFormatterTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.GraphingAsyncResultTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.Utilities.Formatters;
import com.garrevik.weatherstationlibrary.Utilities.MultiSelectListPreferenceHelper;
import com.garrevik.weatherstationlibrary.Utilities.UtilityClasses.Reading;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import java.util.Date;
import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class MultiGraphingActivity extends BaseGraphingActivity
{
	private class BackgroundLoadMultiGraphPlus extends BackgroundLoadGraphPlus
	{

		/**
		 * Marker shapes handed out by type index, wrapping around once indices pass the array
		 * length.
		 */
		private final PointStyle point_styles[] = { PointStyle.X, PointStyle.CIRCLE, PointStyle.TRIANGLE, PointStyle.SQUARE, PointStyle.DIAMOND };


		private BackgroundLoadMultiGraphPlus()
		{
			super();
		}

		/**
		 * Maps each reading linearly so the type's biweekly low lands at 0 and its high at 10,
		 * letting types with different units share one axis; for min 10 and max 30 the constant is
		 * -10 and the divisor 2, so a reading of 20 becomes 5. Readings that come out NaN or
		 * infinite are dropped and the rest widen the shared max_x/min_x bounds. A null or empty
		 * input, or a series where every value was dropped, yields null.
		 */
		private TimeSeries normalizeAndClean( List<Reading> normalize_and_clean_this, EnvironmentReadingTypes type )
		{
			TimeSeries normalized_and_cleaned = null;
			if( normalize_and_clean_this != null && normalize_and_clean_this.size() > 0 )
			{
				normalized_and_cleaned = new TimeSeries( UtilityMethods.getTitle( getBaseObject().getResources(), type ) );
				float norm_constant, norm_denom;
				// A flat range would divide by nearly zero, so the series is instead shifted to
				// sit at 5 with no scaling.
				if( value_biweekly_max[ type.getIndex() ] - value_biweekly_min[ type.getIndex() ] < NumericConstants.EPSILON_FLOAT_COMPARE )
				{
					norm_constant = 5.0f - value_biweekly_max[ type.getIndex() ];
					norm_denom = 1.0f;
				}
				else
				{
					norm_constant = -value_biweekly_min[ type.getIndex() ];
					norm_denom = ( ( value_biweekly_max[ type.getIndex() ] + norm_constant ) / 10.0f );
				}
				for( int i = 0; i < normalize_and_clean_this.size(); i++ )
				{
					Reading r = normalize_and_clean_this.get( i );
					float value = ( r.value + norm_constant ) / norm_denom;
					if( !Float.isNaN( value ) && !Float.isInfinite( value ) )
					{
						if( r.time > max_x )
						{
							max_x = r.time;
						}
						if( r.time < min_x )
						{
							min_x = r.time;
						}
						normalized_and_cleaned.add( new Date( r.time ), value );
					}
				}
			}
			if( normalized_and_cleaned != null && normalized_and_cleaned.getItemCount() == 0 )
			{
				normalized_and_cleaned = null;
			}
			return normalized_and_cleaned;
		}

		private String getValueUnitAndDate( EnvironmentReadingTypes type, long time, float value )
		{
			String return_string;
			// A time of -1 or an infinite value is treated as a high or low that was never
			// recorded and shown as not available.
			if( time == -1l || Float.isInfinite( value ) )
			{
				return_string = getString( R.string.none ) + " | " + getString( R.string.not_avail );
			}
			else
			{
				return_string = UtilityMethods.getFormattedValueAndUnit( getBaseObject().getPrefs(), getBaseObject().getResources(), type, value, false ) + " | " + Formatters.getDateFormatter( DateFormatterTypes.MEDIUM_DATE_MEDIUM_TIME ).format( new Date( time ) );
			}
			return return_string;
		}


		@Override
		protected String getDetailsDialogMessage()
		{
			// Builds six hi/lo lines per chosen type, with a blank line between types; with no
			// types the result is null rather than an empty string.
			String return_string = "";
			for( EnvironmentReadingTypes type : types )
			{
				if( !"".equals( return_string ) )
				{
					return_string += "\n\n";
				}
				return_string += UtilityMethods.getTitle( getBaseObject().getResources(), type ) + " " + getString( R.string.daily_hi ) + " | " + getValueUnitAndDate( type, daily_hi_time[ type.getIndex() ], value_daily_max[ type.getIndex() ] ) + "\n";
				return_string += UtilityMethods.getTitle( getBaseObject().getResources(), type ) + " " + getString( R.string.daily_lo ) + " | " + getValueUnitAndDate( type, daily_lo_time[ type.getIndex() ], value_daily_min[ type.getIndex() ] ) + "\n";
				return_string += UtilityMethods.getTitle( getBaseObject().getResources(), type ) + " " + getString( R.string.weekly_hi ) + " | " + getValueUnitAndDate( type, weekly_hi_time[ type.getIndex() ], value_weekly_max[ type.getIndex() ] ) + "\n";
				return_string += UtilityMethods.getTitle( getBaseObject().getResources(), type ) + " " + getString( R.string.weekly_lo ) + " | " + getValueUnitAndDate( type, weekly_lo_time[ type.getIndex() ], value_weekly_min[ type.getIndex() ] ) + "\n";
				return_string += UtilityMethods.getTitle( getBaseObject().getResources(), type ) + " " + getString( R.string.biweekly_hi ) + " | " + getValueUnitAndDate( type, biweekly_hi_time[ type.getIndex() ], value_biweekly_max[ type.getIndex() ] ) + "\n";
				return_string += UtilityMethods.getTitle( getBaseObject().getResources(), type ) + " " + getString( R.string.biweekly_lo ) + " | " + getValueUnitAndDate( type, biweekly_lo_time[ type.getIndex() ], value_biweekly_min[ type.getIndex() ] );
			}
			if( "".equals( return_string ) )
			{
				return_string = null;
			}
			return return_string;
		}

		private XYSeriesRenderer getXYSeriesRenderer( EnvironmentReadingTypes type )
		{
			XYSeriesRenderer return_renderer = getBaseXYSeriesRenderer();
			return_renderer.setColor( getBaseObject().getResources().getColor( type.getColorResId() ) );
			if( point_styles != null && point_styles.length > 1 )
			{
				// Equivalent to index modulo length: index 7 with five styles gives 7 - 5*1 = 2,
				// the triangle.
				return_renderer.setPointStyle( point_styles[ type.getIndex() - ( point_styles.length * ( type.getIndex() / point_styles.length ) ) ] );
			}
			return return_renderer;
		}

		@Override
		protected GraphingAsyncResultTypes doInBackground()
		{
			// Result precedence: OK if any series survived cleaning, NO_VALID_READINGS if readings
			// existed but all were dropped, NO_READINGS_FOR_TIME_PERIOD if trimming left nothing,
			// NO_READINGS_CHOSEN if no type is selected.
			GraphingAsyncResultTypes result = Enums.GraphingAsyncResultTypes.NO_READINGS_FOR_TIME_PERIOD;
			if( types.size() > 0 )
			{
				boolean readings_for_time_period = false, valid_values = false;
				mDataset = new XYMultipleSeriesDataset();
				mRenderer = new XYMultipleSeriesRenderer();
				for( EnvironmentReadingTypes type : types )
				{
					// Converted data is cached per type index, so later runs reuse it instead of
					// reloading.
					if( full_converted_data.get( type.getIndex() ) == null )
					{
						full_converted_data.set( type.getIndex(), UtilityMethods.getConvertedSensorData( MultiGraphingActivity.this, getBaseObject().getPrefs(), getBaseObject().getResources(), type, true ) );
					}
					// Must run before normalizeAndClean, which reads the biweekly min and max this
					// call stores.
					List<Reading> trimmed = trimAndSetDailyWeeklyAndBiWeeklyHiLoTimesAndValues( full_converted_data.get( type.getIndex() ), type.getIndex() );
					if( trimmed != null && trimmed.size() > 0 )
					{
						readings_for_time_period = true;
						TimeSeries normalized_cleaned = normalizeAndClean( trimmed, type );
						if( normalized_cleaned != null && normalized_cleaned.getItemCount() > 0 )
						{
							valid_values = true;
							mDataset.addSeries( normalized_cleaned );
							// Series and renderer are added together so their positions in the
							// dataset and renderer stay paired.
							mRenderer.addSeriesRenderer( getXYSeriesRenderer( type ) );
						}
					}
				}
				if( valid_values )
				{
					// Fixed to match the 0 to 10 scale that normalizeAndClean produces.
					final float min_y = 0, max_y = 10;
					// Initialize.
					mRenderer = initialize( mRenderer );
					// Set Y Range.
					mRenderer = setInitialAndFinalAxesRanges( mRenderer, max_y, min_y );
					// Places a label at each of the 11 whole steps from 0 to 10, with null text,
					// as the scaled numbers are not real reading values.
					for( float increment = min_y; increment <= max_y; increment += 1.0f )
					{
						mRenderer.addYTextLabel( increment, null );
					}
					result = Enums.GraphingAsyncResultTypes.OK;
				}
				else if( readings_for_time_period )
				{
					result = Enums.GraphingAsyncResultTypes.NO_VALID_READINGS_FOR_TIME_PERIOD;
				}
			}
			else
			{
				result = GraphingAsyncResultTypes.NO_READINGS_CHOSEN;
			}
			return result;
		}

		@Override
		protected String getGraphingLayoutTitle()
		{
			return getString( R.string.pref_graph_multi );
		}


	}

	@Override
	protected void onCreateInternal( EnvironmentReadingTypes intent_extra )
	{
		// The graphed types come from the saved multi-graph selection; the intent extra is not
		// used.
		types.addAll( MultiSelectListPreferenceHelper.getMultiGraphValues( getBaseObject().getPrefs() ) );
	}

	@Override
	protected BackgroundLoadGraphPlus getBgTask()
	{
		return new BackgroundLoadMultiGraphPlus();
	}

	@Override
	protected String getDetailsDialogTitle()
	{
		return getString( R.string.records_dialog_header);
	}

}
