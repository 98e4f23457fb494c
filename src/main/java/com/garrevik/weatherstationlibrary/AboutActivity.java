package com.garrevik.weatherstationlibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseActivity;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;
import com.garrevik.weatherstationlibrary.Utilities.Formatters;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import java.util.Date;

public class AboutActivity extends BaseActivity {
	private static final int RECORDS_DIALOG_ID = 0;
	private static final int DELETE_DIALOG_ID = 1;
	/**
	 * Because onCreate puts "v" in front of it, this default reads as "version not found" when the
	 * package lookup fails; being static, a version found once is kept for later instances.
	 */
	private static String versionName = "ersion not found";
	
	public AboutActivity() {
		super(R.layout.about_textview, true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// Looks up the package named in StringConstants, which need not be this context's own
			// package; on NameNotFoundException versionName keeps whatever value it already had.
			PackageInfo pInfo = getPackageManager().getPackageInfo(StringConstants.application_package_name, PackageManager.GET_META_DATA);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			//Don't know if this is possible, but anyway just show a default text.
		}

		TextView dtv = (TextView) findViewById(R.id.disclaimer_body1);
		dtv.setText("v" + versionName + "\n©\u200E" + Formatters.getSimpleDateFormatter(Enums.SimpleDateFormatterTypes.YEAR).format(new Date(System.currentTimeMillis())) + " A-Minor");
				
		TextView dtv1 = (TextView) findViewById(R.id.disclaimer_body2_links);
		// LinkMovementMethod lets links inside this text view respond to taps.
		dtv1.setMovementMethod(LinkMovementMethod.getInstance());

		TextView dtv2 = (TextView) findViewById(R.id.disclaimer_body2);
		dtv2.setText( getString(R.string.pref_pro_version_pro) + ". " + getString(R.string.pref_pro_version_pro_summary)+
				getString(R.string.disclaimer_body2_pro) + getString(R.string.disclaimer_body2_base));
	}
	
	/**
	 * Builds one "type | value | time" block per record, separated by blank lines, or the none and
	 * not_avail strings in place of value and time when that record's time is negative.
	 */
	private String getRecordsDialogMessage() {
		String return_message = "";
		
		// Records, records_times keys and the records_types array all share the same index, so
		// each must hold at least 24 entries.
		int count_records = 24;
		float records[] = UtilityMethods.getRecords(getBaseObject().getPrefs());
		long records_times[] = new long [count_records];
		for(int i = 0; i < count_records; i++) {
			// -1 is the unset marker; any stored time of zero or more counts as a recorded value.
			records_times[i] = getBaseObject().getPrefs().getLong(StringConstants.MySharedPreferencesKeys.records_times[i], -1);
		}  	
		String records_types[] = getBaseObject().getResources().getStringArray(R.array.records_types); 
		for(int i = 0; i < count_records; i++) {
			if(records_times[i] >= 0) {
				// Two consecutive records share one reading type: i = 4 and i = 5 both give type
				// index 2.
				Enums.EnvironmentReadingTypes type = Enums.EnvironmentReadingTypes.getEnvironmentReadingType(i / 2);
				
				return_message += records_types[i] + " | " + 
						UtilityMethods.getFormattedValueAndUnit(getBaseObject().getPrefs(), getBaseObject().getResources(), type, records[i], true) + "\u200E" +
						" | " + Formatters.getDateFormatter(Enums.DateFormatterTypes.FULL_DATE_MEDIUM_TIME).format(new Date(records_times[i]));
			} else {
				return_message += records_types[i] + " | " +
						getString(R.string.none) + " | " +
						getString(R.string.not_avail);
			}
			// No separator follows the last entry (i = 23), so the message ends without trailing
			// blank lines.
			if(i < 23){
				return_message += "\n\n";
			} 					
		}
		
		return return_message;
	}
	
	
	/**
	 * Returns true as soon as any of the 24 record times is zero or more; onPrepareDialog uses it
	 * to decide whether deleting is offered.
	 */
	private boolean areRecordsSet() {
		boolean set = false;
		
		for(int i = 0; i < 24; i++) {
			if(getBaseObject().getPrefs().getLong(StringConstants.MySharedPreferencesKeys.records_times[i], -1) >= 0) {
				set = true;
				break;
			}
		}
		
		return set;
	}

	public void onRecordsClicked(View v) {
		showDialog(RECORDS_DIALOG_ID);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case RECORDS_DIALOG_ID: {
			// An empty message is set here so the dialog has a message area that onPrepareDialog
			// can fill with the current records on each showing.
			dialog = new AlertDialog.Builder(this).
					setMessage("").
					setTitle(R.string.records_dialog_header).
					setNegativeButton("x", null).
					setPositiveButton(R.string.delete_records, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showDialog(DELETE_DIALOG_ID);
						}
					}).
					create();
			break;
		}
		case DELETE_DIALOG_ID: {
			dialog = new AlertDialog.Builder(this).
					setMessage(R.string.delete_dialog_message).
					setIcon(android.R.drawable.ic_dialog_alert).
					setTitle(R.string.delete_dialog_title).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Backing out of the confirmation returns to the records list instead of
						// closing it.
						public void onCancel(DialogInterface dialog) {
							showDialog(RECORDS_DIALOG_ID);
						}
					}).
					setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showDialog(RECORDS_DIALOG_ID);
						}
					}).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Resets all 24 records: times back to the -1 unset marker and values
							// to the per-index default from UtilityMethods.
							for(int i = 0; i < 24; i++) {
								getBaseObject().getEditor().putLong(StringConstants.MySharedPreferencesKeys.records_times[i], -1);
								getBaseObject().getEditor().putFloat(StringConstants.MySharedPreferencesKeys.records[i], UtilityMethods.getRecordDefaultValueBasedOnIndex(i));
							}

							// Only a successful commit leads to setRecords(null) and the success
							// toast; the records dialog reopens either way.
							if (getBaseObject().getEditor().commit()) {
								UtilityMethods.setRecords(null);								
								Toast.makeText(AboutActivity.this, R.string.delete_dialog_toast_success, Toast.LENGTH_SHORT).show();
							}
							
							showDialog(RECORDS_DIALOG_ID);
						}
					}).
					create();
			break;
		}		
		default: {
			break;
		}
		}

		return dialog;
	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) { 
        switch(id) {
		case RECORDS_DIALOG_ID: {
			AlertDialog ad = (AlertDialog) dialog;
			boolean records_set = areRecordsSet();
			// Delete is enabled only when at least one record is set; with nothing set the
			// negative button reads OK instead of Cancel, as it is the only action left.
			ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(records_set);
			ad.getButton(DialogInterface.BUTTON_NEGATIVE).setText(records_set ? android.R.string.cancel : android.R.string.ok);
			ad.setMessage(getRecordsDialogMessage());
			break;
		}
		default: {
			break;
		}
		}
        super.onPrepareDialog(id, dialog);
    }
}
