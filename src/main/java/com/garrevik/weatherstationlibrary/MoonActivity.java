/*
 * Shows the moon's current illumination and the current plus next four major moon phases, with a
 * time, name and image for each. Values are computed off the UI thread and then written into the
 * layout's views. onCreate caches one text view that the base class also reads through
 * getTextViewForTextPaint, and onResume starts a background run each time the screen comes back.
 * doInBackground fills a result holder with 11 strings and 5 image resource ids in fixed slots,
 * and onPostExecute copies them into views by the same indexes, so the slot order in both methods
 * must stay in step.
 */
package com.garrevik.weatherstationlibrary;

import android.location.Location;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseMainActivity;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;
import com.garrevik.weatherstationlibrary.Utilities.Formatters;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import java.util.Date;

public class MoonActivity extends BaseMainActivity {

	/**
	 * Assigned in onCreate, so it is null before that. It serves both as the text-paint view for
	 * the base class and as the view for the first upcoming phase time.
	 */
	private TextView moon_1_left_textview;
	
	public MoonActivity() {
		// Hands the layout resource to the base class, which is expected to inflate it before
		// findViewById is used in onCreate.
		super(R.layout.moon_activity);
	}
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moon_1_left_textview=(TextView)findViewById(R.id.moon_1_left_textview);
    }

	@Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on first creation, so the percentage and upcoming phases
        // are recomputed whenever the screen returns.
        executeBgTask();
    }

	@Override
	protected TextView getTextViewForTextPaint() {
		return moon_1_left_textview;
	}
    
    @Override
    protected BaseMainActivity.BackgroundSetViews getBgTask() {
    	// Returns a new task object on every call instead of reusing one.
    	return new BackgroundSetTextAndImageViews();
    }
    
	/**
	 * Slot layout. texts[0] holds the illumination line and texts[1] the "now" label. texts[2..5]
	 * hold the next four phase times, and texts[6..10] hold the phase names, current first.
	 * image_res_ids[0] is the current phase image and image_res_ids[1..4] are the next four.
	 */
	private static class BackgroundSetTextAndImageViewsResult extends BaseMainActivity.BackgroundSetViewsResult {
    	
    	private final String[] texts;
    	private final int[] image_res_ids;
    	
		private BackgroundSetTextAndImageViewsResult(
				final int texts_array_size, final int image_res_ids_array_size) {
			super();
			this.texts=new String[texts_array_size];
			this.image_res_ids=new int[image_res_ids_array_size];
		}
    }
    	
    private class BackgroundSetTextAndImageViews extends BaseMainActivity.BackgroundSetViews {
    	
    	private BackgroundSetTextAndImageViews() {
    		super(true);
    	}
    	
    	@Override
    	protected BackgroundSetTextAndImageViewsResult doInBackground(final Void... nothing) {
			// The sizes 11 and 5 must match the highest indexes written below, 10 and 4, or an
			// index error follows.
			final BackgroundSetTextAndImageViewsResult result = new BackgroundSetTextAndImageViewsResult(11, 5);
			final long time=System.currentTimeMillis();
			final Location last_known_location=UtilityMethods.getLastKnownLocationAndPutToPrefs(MoonActivity.this, getBaseObject().getPrefs(), getBaseObject().getEditor());
			final double latitude;
			if (last_known_location !=null ) {
				latitude = last_known_location.getLatitude();
			} else {
				// With no known location, latitude 0 is still passed to every image lookup below.
				latitude = 0;
			}
			final MoonInfoProvider moon = new MoonInfoProvider(time);
			// The lit fraction is scaled to a percentage before formatting. For example, 0.4567
			// becomes 45.67, which the one-decimal formatter then renders.
			result.texts[0]=getBaseObject().getResources().getString(R.string.illuminated)+": "
	            	+UtilityMethods.getFormattedValue(Formatters.getDecimalFormatter(Enums.DecimalFormatterTypes.ONE_DECIMAL), 
	            				moon.getFractionLit()*100d)+" "+StringConstants.PERCENT_SYMBOL;
	        // Indexes 0 to 3 are read directly, which relies on the returned array holding at
	        // least four entries.
	        final long[] next_four_times=moon.getNextImportantPhasesMillis(4);
	        result.texts[1]=getBaseObject().getResources().getString(R.string.now);
	        result.texts[2]=Formatters.getDateFormatter(Enums.DateFormatterTypes.SHORT_DATE_MEDIUM_TIME).format(new Date(next_four_times[0]));
	        result.texts[3]=Formatters.getDateFormatter(Enums.DateFormatterTypes.SHORT_DATE_MEDIUM_TIME).format(new Date(next_four_times[1]));
	        result.texts[4]=Formatters.getDateFormatter(Enums.DateFormatterTypes.SHORT_DATE_MEDIUM_TIME).format(new Date(next_four_times[2]));
	        result.texts[5]=Formatters.getDateFormatter(Enums.DateFormatterTypes.SHORT_DATE_MEDIUM_TIME).format(new Date(next_four_times[3]));
			// Read by index in the same way as next_four_times, so row n pairs time n with phase n
			// from two separate calls on the same moon object.
			final Enums.MoonPhaseTypes[] next_four_phases = moon.getNextImportantPhases(4);
	        result.image_res_ids[0]=Enums.MoonPhaseTypes.getMoonPhaseImageResource(moon.getMoonPhaseType(), latitude);
	        result.image_res_ids[1]=Enums.MoonPhaseTypes.getMoonPhaseImageResource(next_four_phases[0], latitude);
	        result.image_res_ids[2]=Enums.MoonPhaseTypes.getMoonPhaseImageResource(next_four_phases[1], latitude);
	        result.image_res_ids[3]=Enums.MoonPhaseTypes.getMoonPhaseImageResource(next_four_phases[2], latitude);
	        result.image_res_ids[4]=Enums.MoonPhaseTypes.getMoonPhaseImageResource(next_four_phases[3], latitude);
	        result.texts[6]=UtilityMethods.getMoonPhaseName(getBaseObject().getResources(),moon.getMoonPhaseType());
	        result.texts[7]=UtilityMethods.getMoonPhaseName(getBaseObject().getResources(),next_four_phases[0]);
	        result.texts[8]=UtilityMethods.getMoonPhaseName(getBaseObject().getResources(),next_four_phases[1]);
	        result.texts[9]=UtilityMethods.getMoonPhaseName(getBaseObject().getResources(),next_four_phases[2]);
	        result.texts[10]=UtilityMethods.getMoonPhaseName(getBaseObject().getResources(),next_four_phases[3]);
	        return result;
    	}
    	
    	@Override
    	protected void onPostExecute(final BackgroundSetViewsResult super_result) {
    		super.onPostExecute(super_result);
    		// The cast holds because this class's doInBackground returns this subtype.
    		final BackgroundSetTextAndImageViewsResult result=(BackgroundSetTextAndImageViewsResult)super_result;
    		((TextView)findViewById(R.id.moon_top_textview)).setText(result.texts[0]);
    		((TextView)findViewById(R.id.moon_0_left_textview)).setText(result.texts[1]);
    		// Uses the cached field instead of a lookup; it is the same view the base class uses
    		// for text painting.
    		moon_1_left_textview.setText(result.texts[2]);
    		((TextView)findViewById(R.id.moon_2_left_textview)).setText(result.texts[3]);
    		((TextView)findViewById(R.id.moon_3_left_textview)).setText(result.texts[4]);
    		((TextView)findViewById(R.id.moon_4_left_textview)).setText(result.texts[5]);
    		((TextView)findViewById(R.id.moon_0_right_textview)).setText(result.texts[6]);
    		((TextView)findViewById(R.id.moon_1_right_textview)).setText(result.texts[7]);
    		((TextView)findViewById(R.id.moon_2_right_textview)).setText(result.texts[8]);
    		((TextView)findViewById(R.id.moon_3_right_textview)).setText(result.texts[9]);
    		((TextView)findViewById(R.id.moon_4_right_textview)).setText(result.texts[10]);
    		((ImageView)findViewById(R.id.moon_0_imageview)).setImageResource(result.image_res_ids[0]);
    		((ImageView)findViewById(R.id.moon_1_imageview)).setImageResource(result.image_res_ids[1]);
    		((ImageView)findViewById(R.id.moon_2_imageview)).setImageResource(result.image_res_ids[2]);
    		((ImageView)findViewById(R.id.moon_3_imageview)).setImageResource(result.image_res_ids[3]);
    		((ImageView)findViewById(R.id.moon_4_imageview)).setImageResource(result.image_res_ids[4]);
    	}
    }

}
