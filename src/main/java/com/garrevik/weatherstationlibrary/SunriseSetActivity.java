/*
 * Shows the device's last known coordinates and the sunrise and sunset times for yesterday, today
 * and tomorrow. On each resume the day labels are set and a background task runs with a loading
 * dialog. Off the UI thread it reads the last known location, also saving it to preferences, and
 * formats the coordinates and six times into an eight-slot string array; onPostExecute then writes
 * them into the views on the UI thread. Without a location every slot holds the not-available
 * text. The yesterday sunrise view also supplies the paint for screenshot timestamps.
 */
package com.garrevik.weatherstationlibrary;

import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseMainActivity;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;
import com.garrevik.weatherstationlibrary.Utilities.Formatters;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import java.util.Date;

public class SunriseSetActivity extends BaseMainActivity {
	/**
	 * Looked up once in onCreate; it shows a result and is the source of the screenshot text
	 * paint.
	 */
	private TextView sun_yesterday_rise_textview;
	
	public SunriseSetActivity(){
		super(R.layout.sun_activity);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        sun_yesterday_rise_textview = (TextView)(findViewById(R.id.sun_yesterday_rise_textview));
        
        
    }
   
	@Override
	protected void onResume() {
		super.onResume();
        ((TextView)(findViewById(R.id.sun_yesterday_desc_textview))).
        	setText(getBaseObject().getResources().getString(R.string.yesterday));
        ((TextView)(findViewById(R.id.sun_today_desc_textview))).
    		setText(getBaseObject().getResources().getString(R.string.today));
        ((TextView)(findViewById(R.id.sun_tomorrow_desc_textview))).
    		setText(getBaseObject().getResources().getString(R.string.tomorrow));
        
        // Runs after the labels are set. BaseMainActivity.onPause cancels the task, so each resume
        // starts a fresh one.
        executeBgTask();
    	
	}

	@Override
	protected TextView getTextViewForTextPaint() {
		return sun_yesterday_rise_textview;
	}

	@Override
	protected BackgroundSetViews getBgTask() {
		return new BackgroundSetTextViews();
	}

	/**
	 * Slot layout: 0 latitude, 1 longitude, 2 and 3 yesterday's rise and set, 4 and 5 today's, 6
	 * and 7 tomorrow's.
	 */
	private static class BackgroundSetTextViewsResult extends BackgroundSetViewsResult {
		private final String[] texts;
		
		private BackgroundSetTextViewsResult(int texts_array_size){
			texts = new String[texts_array_size];
		}
	}
	
	private class BackgroundSetTextViews extends BaseMainActivity.BackgroundSetViews {
		/**
		 * Read when the task is built on the UI thread, before doInBackground runs.
		 */
		private final String not_avail = 
				SunriseSetActivity.this.getBaseObject().getResources().getString(R.string.not_avail);
		
		private BackgroundSetTextViews(){
			super(true);
		}
		
		/**
		 * The date is left out; the row labels name the day.
		 */
		private String getSunriseSetFormattedTime(long time){
			return Formatters.getDateFormatter(Enums.DateFormatterTypes.NO_DATE_MEDIUM_TIME).
					format(new Date(time));
		}
		
		/**
		 * Formats with the three-decimal formatter, then adds a space and the degree symbol.
		 */
		private String getLatLonFormattedValue(double value){
			return UtilityMethods.getFormattedValue(
							Formatters.getDecimalFormatter(
									Enums.DecimalFormatterTypes.THREE_DECIMAL), value) + " " + StringConstants.DEGREES_SYMBOL;
		}
		
		@Override
		protected BackgroundSetTextViewsResult doInBackground(Void... params) {
			// Eight slots, matching the indices read in onPostExecute.
			BackgroundSetTextViewsResult result = new BackgroundSetTextViewsResult(8);
	        long now = System.currentTimeMillis();
	        Location location = UtilityMethods.getLastKnownLocationAndPutToPrefs(SunriseSetActivity.this,
	        		SunriseSetActivity.this.getBaseObject().getPrefs(), 
	        		SunriseSetActivity.this.getBaseObject().getEditor());
	        if(location!=null){
	        	result.texts[0] = getLatLonFormattedValue(location.getLatitude());
	            result.texts[1] = getLatLonFormattedValue(location.getLongitude());
	            
	            // Yesterday, today and tomorrow, one day (in millis) apart.
	            SunInfoProvider sun = new SunInfoProvider(now - NumericConstants.one_day,
	            		location.getLatitude(), location.getLongitude());
	            result.texts[2] = getSunriseSetFormattedTime(sun.sunriseTimeMillis());
	            result.texts[3] = getSunriseSetFormattedTime(sun.sunsetTimeMillis());
	            
	            sun = new SunInfoProvider(now, location.getLatitude(), location.getLongitude());
	            result.texts[4] = getSunriseSetFormattedTime(sun.sunriseTimeMillis());
	            result.texts[5] = getSunriseSetFormattedTime(sun.sunsetTimeMillis());
	            
	            sun = new SunInfoProvider(now + NumericConstants.one_day,
	            		location.getLatitude(), location.getLongitude());
	            result.texts[6] = getSunriseSetFormattedTime(sun.sunriseTimeMillis());
	            result.texts[7] = getSunriseSetFormattedTime(sun.sunsetTimeMillis());
	        }else{
	        	// Every slot, coordinates included, gets the same not-available text, so both
	        	// coordinate lines show it.
	        	for(int i=0;i<result.texts.length;i++){
	        		result.texts[i] = not_avail;
	        	}
	        }
			return result;
		}
		
		@Override
		protected void onPostExecute(BackgroundSetViewsResult result){
			super.onPostExecute(result);
			// The cast holds because doInBackground returns only this subtype.
			BackgroundSetTextViewsResult text_views_result = (BackgroundSetTextViewsResult)result;
			// Resource labels plus %s slots give two lines, latitude first, then longitude.
			String lat_lon_format = 
					SunriseSetActivity.this.getBaseObject().getResources().getString(R.string.latitude) +
					": %s\n" +
					SunriseSetActivity.this.getBaseObject().getResources().getString(R.string.longitude) +
					": %s";
			((TextView)(findViewById(R.id.sun_lat_lon_textview))).setText(
					String.format(lat_lon_format, text_views_result.texts[0], text_views_result.texts[1]));
			
			sun_yesterday_rise_textview.setText(text_views_result.texts[2]);
			((TextView)(findViewById(R.id.sun_yesterday_set_textview))).setText(text_views_result.texts[3]);
			
			((TextView)(findViewById(R.id.sun_today_rise_textview))).setText(text_views_result.texts[4]);
			((TextView)(findViewById(R.id.sun_today_set_textview))).setText(text_views_result.texts[5]);
			
			((TextView)(findViewById(R.id.sun_tomorrow_rise_textview))).setText(text_views_result.texts[6]);
			((TextView)(findViewById(R.id.sun_tomorrow_set_textview))).setText(text_views_result.texts[7]);
		}
	}

}
