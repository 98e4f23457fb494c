/*
 * Graphing settings screen that loads its layout from XML and keeps the multi-graph reading
 * selection in a sorted set seeded from saved preferences. The set is edited through a checkbox
 * dialog opened by the multi-select preference. Each tick updates the set, and the dialog's
 * confirm button writes the set to preferences and refreshes the summary. onResume and
 * onSharedPreferenceChanged keep the label size and date/time format summaries current.
 */
package com.garrevik.weatherstationlibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseObject;
import com.garrevik.weatherstationlibrary.BaseClasses.BasePreferenceActivity;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;
import com.garrevik.weatherstationlibrary.Utilities.MultiSelectListPreferenceHelper;

import java.util.SortedSet;
import java.util.TreeSet;

public class PreferencesActivityGraphing extends BasePreferenceActivity
{
	// Dialogs
	private final static int MULTI_SELECT_DIALOG_ID = 0;

	private Preference multi_select_pref;
	/**
	 * Sorted, so types stay in a stable order and each type appears at most once.
	 */
	private SortedSet<EnvironmentReadingTypes> multi_selected_items = new TreeSet<EnvironmentReadingTypes>();
	
	/**
	 * Lazily loaded entries for the date/time format list, cleared in onResume.
	 */
	private String[] pref_graph_labels_date_time_format_entries = null;

	public PreferencesActivityGraphing()
	{
	}

	private String[] getPrefGraphLabelsDateTimeFormatEntries()
	{
		if( pref_graph_labels_date_time_format_entries == null )
		{
			pref_graph_labels_date_time_format_entries = getBaseObject().getResources().getStringArray( R.array.pref_graph_labels_date_time_format_entries );
		}
		return pref_graph_labels_date_time_format_entries;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Load the preferences from an XML resource
		addPreferencesFromResource( R.xml.preferences_graphing );

		// Setup the dialogs.
		multi_select_pref = findPreference( "pref_graph_multi_select" );
		
		// Initialize pref class objects from saved values.
		multi_selected_items.addAll( MultiSelectListPreferenceHelper.getMultiGraphValues( getBaseObject().getPrefs() ) );

		multi_select_pref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick( Preference preference )
			{
				showDialog( MULTI_SELECT_DIALOG_ID );
				return true;
			}
		} );
		
		findPreference( "pref_graph_multi" ).setEnabled( true );
		
		// The date/time label format option is removed on platforms the JELLY_BEAN_18_PLUS flag
		// excludes.
		if( !BaseObject.JELLY_BEAN_18_PLUS ) 
		{
			( (PreferenceCategory)findPreference( "pref_category_graph_appearance" ) ).removePreference( findPreference( "pref_graph_labels_date_time_format" ) );
		}
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		switch( id )
		{
		case MULTI_SELECT_DIALOG_ID:
			// One slot per reading type, indexed by type index; types already in the set start
			// checked.
			boolean[] selected_items_defaults = new boolean[ EnvironmentReadingTypes.count ];
			for( EnvironmentReadingTypes type : multi_selected_items )
			{
				selected_items_defaults[ type.getIndex() ] = true;
			}
			dialog = createMultiSelectDialog( R.string.pref_diag_multi_select, R.array.pref_all_readings_entries, selected_items_defaults, new DialogInterface.OnMultiChoiceClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which, boolean isChecked )
				{
					// The checkbox position is turned back into a type by the same index, so list
					// entry order must follow type index order.
					multi_selected_items = addOrRemoveFromMultiSet( isChecked, EnvironmentReadingTypes.getEnvironmentReadingType( which ), multi_selected_items );
				}
			}, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int id )
				{
					// The selection is only saved on confirm; ticks alone change just the
					// in-memory set.
					commitMultiSelectAllReadingsDialogToPrefs( StringConstants.MySharedPreferencesKeys.pref_graph_multi_select, multi_selected_items );
					onMultiSelectDialogChanged( multi_select_pref, multi_selected_items );
				}
			} );
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Dropping the cache makes the next summary refresh read the entries from resources again.
		pref_graph_labels_date_time_format_entries = null;
		
		// Show correct summary values.
		onMultiSelectDialogChanged( multi_select_pref, multi_selected_items );
		
		// Calls the change handler directly to set both summaries from the values currently
		// stored.
		onSharedPreferenceChanged( getBaseObject().getPrefs(), "pref_graph_labels_size" );
		onSharedPreferenceChanged( getBaseObject().getPrefs(), "pref_graph_labels_date_time_format" );
		
		( (EditTextPreference)findPreference( "pref_graph_labels_size" ) ).setDialogTitle( getSizeDialogTitle() );
	}
	
	@Override
	public void onSharedPreferenceChanged( SharedPreferences sps, String key )
	{
		Preference pref = findPreference( key );
		if( "pref_graph_labels_size".equals( key ) )
		{
			// Label size is handled as a numeric text entry bounded by the text size limits in
			// NumericConstants.
			onEditTextPreferenceParsableNumericValueChanged( pref, key, "0", true, getString( R.string.pref_widget_size_summary ), getString( R.string.pref_widget_size_summary2 ), NumericConstants.max_text_size, NumericConstants.min_text_size, true, false );
		} 
		else if( "pref_graph_labels_date_time_format".equals( key ) )
		{
			// Uses the lazily loaded entries array to describe the stored choice.
			onListPreferenceValueChanged( pref, getPrefGraphLabelsDateTimeFormatEntries(), null, null );
		}
	}
	
}
