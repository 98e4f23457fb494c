/*
 * Base preference screen that applies the saved theme, reads an optional app widget ID from the
 * launching intent, and uses that ID to turn off home navigation to MainActivity while a widget is
 * being configured. All methods get prefs, the editor and resources from one BaseObject that is
 * created lazily. The shared-preference listener is registered in onResume and removed in onPause,
 * and pending edits are committed in onStop. Protected helpers let subclasses check numeric text
 * values, rebuild list and multi-select summaries, and keep a SortedSet of reading types that is
 * later written out as one boolean per key.
 */
package com.garrevik.weatherstationlibrary.BaseClasses;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.DecimalFormatterTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.MainActivity;
import com.garrevik.weatherstationlibrary.R;
import com.garrevik.weatherstationlibrary.Utilities.Formatters;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import java.util.SortedSet;

public abstract class BasePreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	/**
	 * Created on first use by getBaseObject, so read it through that method rather than the field
	 * to avoid a null.
	 */
	private BaseObject base_object = null;
	/**
	 * Cached by getSizeDialogTitle and cleared in onResume, so the next call after a resume
	 * rebuilds it.
	 */
	private String size_dialog_title = null;
	
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID; any other
	 * value marks widget configuration and disables home navigation both here and in nested
	 * screens.
	 */
	protected int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	protected BaseObject getBaseObject(){
		// the activity is passed to the class in this constructor
		if(base_object == null){
			base_object = new BaseObject(this);
		}
		return base_object;
	}
	
	protected String getSizeDialogTitle(){
		// size dialog title with the allowed value range appended
		if(size_dialog_title == null){
			// The title is built as the resource text, then "≥ min & ≤ max)". The left-to-right
			// marks around each number keep the range in order when the layout is right-to-left.
			size_dialog_title = getString(R.string.pref_diag_widget_size1) + "≥ "+"\u200e" +
				Formatters.getDecimalFormatter(DecimalFormatterTypes.WHOLE_NUMBER).format(
						NumericConstants.min_text_size)+
				"\u200e"+ " &" + " ≤ " + "\u200e" +
				Formatters.getDecimalFormatter(DecimalFormatterTypes.WHOLE_NUMBER).format(
						NumericConstants.max_text_size)+"\u200e"+")";
		}
		return size_dialog_title;
	}

	@Override
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the views created there use it; if setTheme
		// throws, the device default theme is used instead.
		int theme_resid = UtilityMethods.getTheme(getBaseObject().getPrefs());
		try{setTheme(theme_resid);}catch(Exception ex){
			setTheme(android.R.style.Theme_DeviceDefault);
		}
		super.onCreate(savedInstanceState);
		// read the app widget ID if this activity was started for a widget
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		ActionBar actionBar = getActionBar();
		// During widget configuration the home button is disabled, so the user cannot leave the
		// configuration for MainActivity.
		if(mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
			actionBar.setHomeButtonEnabled(false);
		} else {
			actionBar.setHomeButtonEnabled(true);
		}
		actionBar.setDisplayHomeAsUpEnabled(false);
	} 
	
	@SuppressWarnings("deprecation")
	@Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
    	Preference preference)
    {
		// A nested PreferenceScreen opens as its own Dialog with its own action bar, so its home
		// button is wired here, but only outside widget configuration. Exceptions are swallowed so
		// the click still reaches super.
		if(preference != null)
			if(preference instanceof PreferenceScreen){ // it's a dialog
				if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){ 
					// only outside of widget configuration
					try{
						initializeActionBar((PreferenceScreen) preference);
					}catch(Exception ex){}
				}
			}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
	
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	private void initializeActionBar(PreferenceScreen preferenceScreen) {
		// If the screen has no dialog, nothing is wired.
		Dialog dialog = preferenceScreen.getDialog();
		if (dialog != null) {
			ActionBar ab = dialog.getActionBar();
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(false);
	        View homeBtn = dialog.findViewById(android.R.id.home);
	
	        if (homeBtn != null) {
				// The home click calls goHome, so it opens MainActivity rather than only closing
				// the nested dialog.
				android.view.View.OnClickListener dismissDialogClickListener =
					new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							goHome();
						}
					};
	
	            // Prepare yourself for some hacky programming
	            ViewParent homeBtnContainer = homeBtn.getParent();
	            
	            // Depending on Android version, the home button sits
	            // in different locations of the view hierarchy.
	            if (BaseObject.JELLY_BEAN_17_PLUS && homeBtnContainer instanceof FrameLayout){
	                // On API 17 and later, when the home button sits in a FrameLayout, the
	                // listener goes on that container's LinearLayout parent if there is one,
	                // otherwise on the FrameLayout. On other versions it goes on the button
	                // itself.
	                ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();

	                if (containerParent instanceof LinearLayout) {
	                	((LinearLayout)containerParent).setOnClickListener(
							dismissDialogClickListener);
	                } else {
	                	((FrameLayout)homeBtnContainer).setOnClickListener(
							dismissDialogClickListener);
	                }
	            } else {
		            homeBtn.setOnClickListener(dismissDialogClickListener);
	            }
			}
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		getBaseObject().Refresh();
		// Checked on every resume so a change to pref_keep_screen_on made elsewhere takes effect
		// on return.
		if(getBaseObject().getPrefs().getBoolean("pref_keep_screen_on", false)){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// Paired with the unregister in onPause, so no change callbacks arrive while the activity
		// is paused.
		getBaseObject().getPrefs().registerOnSharedPreferenceChangeListener(this);
		size_dialog_title = null;
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		getBaseObject().getPrefs().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onStop() {
		// save pending preference edits
		super.onStop();
		// commit writes synchronously whatever the helpers put into the shared editor and did not
		// commit themselves.
		getBaseObject().getEditor().commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	goHome();
	            return true;
	        default: 
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	private void goHome(){
        Intent intent = new Intent(BasePreferenceActivity.this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are finished and it is
        // brought forward instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//this means we go back in hierarchy
        startActivity(intent);
	}
	
	private String getFormattedPreferenceSummaryNumericValue(double value,
	boolean isInteger, boolean isPlusOrMinus){
		// The result always starts with a left-to-right mark. isInteger takes precedence, so
		// isPlusOrMinus only chooses between the two decimal formatters.
		String formatted_value = "\u200e";
		if(isInteger){
			formatted_value += Formatters.getDecimalFormatter(
					DecimalFormatterTypes.WHOLE_NUMBER).format(value);
		}else{
			if(isPlusOrMinus){
				formatted_value += Formatters.getDecimalFormatter(
					DecimalFormatterTypes.TWO_DECIMAL_PLUS_MINUS).format(value);
			}else{
				formatted_value += Formatters.getDecimalFormatter(
					DecimalFormatterTypes.TWO_DECIMAL).format(value);
			}
		}
		return formatted_value;
	}
	
	protected void onEditTextPreferenceParsableNumericValueChanged(Preference pref, String key, 
			String default_value, boolean isZeroCompare, String ending_text_greater_than_or_equal_to_zero,
			String ending_text_less_than_zero, double max_value, double min_value, boolean isInteger, 
			boolean isPlusOrMinus){
		// invalid or out-of-range values are reset to the default value
		if(pref instanceof EditTextPreference){
			// Parses the stored string, or default_value if the key is absent. A
			// NumberFormatException leaves success false, which resets the value below.
			double parsed_value = Double.NaN;
			boolean success = false;
			try{
				parsed_value = Double.parseDouble(getBaseObject().getPrefs().getString(key,
					default_value));
				success = true;
			} catch(NumberFormatException ex){
			}

			if(success){
				String formatted_value = getFormattedPreferenceSummaryNumericValue(parsed_value,
					isInteger, isPlusOrMinus);
				// Example with min -10 and max 50: 20 gets the zero-or-above ending, -5 gets the
				// below-zero ending, and 60 or -11 are rejected. A parsed "NaN" fails every
				// comparison and is rejected too.
				if(isZeroCompare){
					if(parsed_value >= 0 && parsed_value <= max_value){
						pref.setSummary(formatted_value + "\u200e" +
							ending_text_greater_than_or_equal_to_zero);
					}else if(parsed_value >= min_value && parsed_value < 0){
						pref.setSummary(formatted_value + "\u200e" + ending_text_less_than_zero);
					} else {
						success = false;
					}
				} else {
					// Without zero comparison, one ending is used: the first one if it is
					// non-empty, else the second if it is non-null, else nothing.
					String ending_text = "";
					if(ending_text_greater_than_or_equal_to_zero!= null &&
					!"".equals(ending_text_greater_than_or_equal_to_zero)){
						ending_text = ending_text_greater_than_or_equal_to_zero;
					}else if(ending_text_less_than_zero != null){
						ending_text = ending_text_less_than_zero;
					}
					if(parsed_value <= max_value && parsed_value >= min_value){
						pref.setSummary(formatted_value + "\u200e" + ending_text);
					} else {
						success = false;
					}
				}
			}

			// Unparsable or out-of-range input is replaced by default_value through setText, and a
			// toast asks for a valid number.
			if(!success){
				((EditTextPreference)pref).setText(default_value);
				Toast.makeText(this, R.string.choose_valid_number, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	protected void onListPreferenceValueChanged(Preference pref,
			String[] array_resource_entries, String start_text, String end_text){
		if(pref instanceof ListPreference){
			String summary = null;
			try{
				// The stored value is used as an index into the entries. A null, non-numeric or
				// out-of-range value leaves the summary null, which clears it; start and end text
				// are only added around a found entry.
				summary = array_resource_entries[
					Integer.parseInt(((ListPreference)pref).getValue())];
			}catch(Exception ex){
			}
			if(summary != null){
				if(start_text != null)
					summary = start_text + summary;
				if(end_text != null)
					summary += end_text;
			}
			pref.setSummary(summary);
		}
	}
	
	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected AlertDialog createMultiSelectDialog(int title, int array_id,
			boolean[] currently_selected_items,
			android.content.DialogInterface.OnMultiChoiceClickListener onmulti_listener,
			android.content.DialogInterface.OnClickListener onclick_listener){
		// Items come from the array resource and their initial checks from
		// currently_selected_items. OK calls onclick_listener, and Cancel only closes the dialog.
		AlertDialog.Builder diag_builder = new AlertDialog.Builder(this);
		diag_builder.setTitle(this.getString(title));
		diag_builder.setMultiChoiceItems(array_id, currently_selected_items, onmulti_listener);
		diag_builder.setPositiveButton(android.R.string.ok, onclick_listener);
		diag_builder.setNegativeButton(android.R.string.cancel, null);
		return diag_builder.create();
	}
	
	protected boolean commitMultiSelectAllReadingsDialogToPrefs(String[] prefs_keys,
			SortedSet<EnvironmentReadingTypes> post_select_set){
		// note: there is no check mechanism to see if every EnvironmentReadingType is
		// represented in String[] prefs_keys!
		for(int i=0; i<prefs_keys.length; i++){
			// Key i is paired with EnvironmentReadingTypes.getEnvironmentReadingType(i), so
			// prefs_keys must follow that index order. The method returns the result of commit.
			getBaseObject().getEditor().putBoolean(prefs_keys[i],
				post_select_set.contains(EnvironmentReadingTypes.getEnvironmentReadingType(i)));
		}
		return getBaseObject().getEditor().commit();
	}
	
	protected void onMultiSelectDialogChanged(Preference pref,
			SortedSet<EnvironmentReadingTypes> new_vals){
		String summary = null;
		if(new_vals != null){
			// SortedSet order keeps the summary stable; for example, two chosen types give
			// "TitleA, TitleB". A null or empty set leaves the summary null and clears it.
			for (EnvironmentReadingTypes chosen_item : new_vals) {
				if(summary != null)
					summary += ", ";
				else
					summary = "";
				summary += UtilityMethods.getTitle(
					getBaseObject().getResources(), chosen_item);
			}
		}
		pref.setSummary(summary);
	}
	
	protected SortedSet<EnvironmentReadingTypes> addOrRemoveFromMultiSet(boolean isChecked,
			EnvironmentReadingTypes current_item, SortedSet<EnvironmentReadingTypes> post_click_set){
		if (isChecked) {
			// Changes the caller's set in place and returns that same instance. Adding a type
			// already present, or removing one that is absent, changes nothing.
			post_click_set.add(current_item);
		} else {
			post_click_set.remove(current_item);
		}
		return post_click_set;
	}
}
