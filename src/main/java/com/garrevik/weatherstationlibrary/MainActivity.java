/*
 * Main screen activity built on BaseMainSensorActivity. On creation, if the preference
 * "pro_init_showed" is not set and a context for the package named by
 * application_package_name_free can be created, it shows a dialog offering to copy that package's
 * data. Accepting deserializes each of that package's private files and saves it with
 * saveRawSensorData, copies each supported preference value, shows a toast with counts and
 * recreates the activity. The background readings alarm is set in onResume when no dialog exists,
 * and otherwise when the dialog is answered or cancelled. Three click handlers open the sub
 * activity for the reading type shown in each of three screen compartments.
 */
package com.garrevik.weatherstationlibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseMainSensorActivity;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;
import com.garrevik.weatherstationlibrary.Utilities.Alarms;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * The main activity.
 */
public class MainActivity extends BaseMainSensorActivity {

    /**
     * Passed to showDialog and matched in onCreateDialog.
     */
    private static final int IMPORT_DIALOG_ID = 0;

    /**
     * Set when the dialog is built and cleared in onPause; onResume sets the alarm itself only
     * while this is null.
     */
    private AlertDialog import_dialog;


    public MainActivity() {
        super(true);
    }


    /**
     * Offers to import data from the free version, if it is installed and the offer was not yet answered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only onImportDialogAction(true) writes this flag. After Ok or No the offer is not made
        // again, but after a cancel it is offered again on the next creation.
        if (!getBaseObject().getPrefs().getBoolean("pro_init_showed", false)) {
            // createPackageContext throws when no such package is installed; the empty catch then
            // leaves free_context null, so no dialog is shown.
            try {
                free_context = createPackageContext(StringConstants.application_package_name_free, Context.CONTEXT_RESTRICTED);
            } catch (Exception e) {
            }
            if (free_context != null) {
                showDialog(IMPORT_DIALOG_ID);
            }
        }
    }

    /**
     * Set in onCreate and read by the Ok handler to list and open the other package's files and
     * read its default preferences.
     */
    private Context free_context;

    /**
     * The alarm is always set here because onResume skipped it while the dialog existed. Only a
     * real answer (Ok or No) commits the flag that stops the offer.
     */
    private void onImportDialogAction(boolean user_acted) {
        if (user_acted) {
            getBaseObject().getEditor().putBoolean("pro_init_showed", true);
            getBaseObject().getEditor().commit();
        }
        Alarms.setBackgroundReadingsAlarm(this, getBaseObject().getPrefs());
    }

    /**
     * showDialog calls this for an id the first time; an unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case IMPORT_DIALOG_ID:
                this.import_dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.copy_dialog_title)
                        .setMessage(R.string.copy_dialog_message)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // A cancel, by the back key or by touching outside, sets the alarm
                                // but leaves the flag unset.
                                onImportDialogAction(false);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onImportDialogAction(true);
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // These counts feed the completion message, e.g. 3 of 4 files and
                                // 10 of 12 preferences.
                                int files_copied = 0;
                                int files_total  = 0;
                                int prefs_copied = 0;
                                int prefs_free_total = 0;

                                try {
                                    // fileList gives the names of the other package's private
                                    // files.
                                    String[] files_from_free = free_context.fileList();
                                    if (files_from_free != null && files_from_free.length > 0) {
                                        files_total = files_from_free.length;
                                        FileInputStream fis = null;
                                        ObjectInputStream in = null;
                                        boolean saved;
                                        for (String filename : files_from_free) {
                                            try {
                                                // Each file must hold one serialized list of lists
                                                // of lists of String arrays. A file that fails to
                                                // open, deserialize or cast is skipped and not
                                                // counted as copied, though it still counts in
                                                // files_total.
                                                fis = free_context.openFileInput(filename);
                                                in = new ObjectInputStream(fis);
                                                @SuppressWarnings("unchecked") ArrayList<ArrayList<ArrayList<String[]>>> sensor_hour_day_readings = (ArrayList<ArrayList<ArrayList<String[]>>>) in.readObject();
                                                saved = UtilityMethods.saveRawSensorData(MainActivity.this, sensor_hour_day_readings, filename);
                                                if (saved) {
                                                    files_copied++;
                                                }
                                            } catch (Exception e) {
                                            } finally {
                                                // The file stream and the object stream are each
                                                // closed in their own try, so a failure closing one
                                                // still closes the other.
                                                if (fis != null) {
                                                    try {
                                                        fis.close();
                                                    } catch (IOException e) {
                                                    }
                                                }
                                                if (in != null) {
                                                    try {
                                                        in.close();
                                                    } catch (IOException e) {
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Reads every entry of the other package's default
                                    // preferences. Boolean, float, int, long and string values are
                                    // copied under the same key. Other value types, such as string
                                    // sets, are skipped and not counted.
                                    Map<String, ?> free_prefs = PreferenceManager.getDefaultSharedPreferences(free_context).getAll();
                                    prefs_free_total = free_prefs.size();
                                    for (Map.Entry<String, ?> entry : free_prefs.entrySet()) {
                                        String key = entry.getKey();
                                        Object value = entry.getValue();
                                        try {
                                            if (value instanceof Boolean) {
                                                getBaseObject().getEditor().putBoolean(key, (Boolean) value);
                                                prefs_copied++;
                                            } else {
                                                if (value instanceof Float) {
                                                    getBaseObject().getEditor().putFloat(key, (Float) value);
                                                    prefs_copied++;
                                                } else {
                                                    if (value instanceof Integer) {
                                                        getBaseObject().getEditor().putInt(key, (Integer) value);
                                                        prefs_copied++;
                                                    } else {
                                                        if (value instanceof Long) {
                                                            getBaseObject().getEditor().putLong(key, (Long) value);
                                                            prefs_copied++;
                                                        } else {
                                                            if (value instanceof String) {
                                                                getBaseObject().getEditor().putString(key, (String) value);
                                                                prefs_copied++;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                } catch (Exception e) {
                                }

                                // Runs whatever the copy achieved, so the flag is committed and
                                // the alarm is set even after failures.
                                onImportDialogAction(true);

                                // Builds one message for files and one for preferences, each from
                                // a copied count and a total, then joins them with a space.
                                String text = UtilityMethods.getMultipleOperationsCompletionMessage(files_copied, files_total, getString(R.string.copy_files_prefs_1)) + " " + UtilityMethods.getMultipleOperationsCompletionMessage(prefs_copied, prefs_free_total, getString(R.string.copy_files_prefs_2));
                                Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();

                                // recreate runs onCreate again. That pass finds the flag set and
                                // shows no dialog.
                                recreate();
                            }
                        })
                        .create();
                return this.import_dialog;
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (import_dialog == null) {                // while the import dialog is open, answering it sets the alarm
            Alarms.setBackgroundReadingsAlarm(this, getBaseObject().getPrefs());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing and clearing the field lets the next onResume set the alarm itself.
        if (import_dialog != null) {
            import_dialog.dismiss();
            import_dialog = null;
        }
    }


    @Override
    protected void refreshEnvironmentReadingTypesDisplayedInView() {
        // Reads from preferences which reading type each of the three compartments shows. The
        // click handlers below open the screen for these values.
        type1_displayed = UtilityMethods.getEnvironmentReadingTypeFromMainScreenCompartmentType(getBaseObject().getPrefs(), Enums.ScreenCompartmentTypes.TOP_LEFT);
        type2_displayed = UtilityMethods.getEnvironmentReadingTypeFromMainScreenCompartmentType(getBaseObject().getPrefs(), Enums.ScreenCompartmentTypes.MIDDLE);
        type3_displayed = UtilityMethods.getEnvironmentReadingTypeFromMainScreenCompartmentType(getBaseObject().getPrefs(), Enums.ScreenCompartmentTypes.BOTTOM_RIGHT);
    }


    /**
     * Opens the screen for the reading type in the top left compartment. The activity class comes
     * from getSubMainActivityClassFromEnvironmentReadingType.
     */
    public void onSubMainLayout1Clicked(View v) {
        startSubMainActivity(UtilityMethods.getSubMainActivityClassFromEnvironmentReadingType(type1_displayed));
    }


    /**
     * Same as above, for the middle compartment.
     */
    public void onSubMainLayout2Clicked(View v) {
        startSubMainActivity(UtilityMethods.getSubMainActivityClassFromEnvironmentReadingType(type2_displayed));
    }


    /**
     * Same as above, for the bottom right compartment.
     */
    public void onSubMainLayout3Clicked(View v) {
        startSubMainActivity(UtilityMethods.getSubMainActivityClassFromEnvironmentReadingType(type3_displayed));
    }


    /**
     * Starts the given activity with an explicit intent from this activity.
     */
    private void startSubMainActivity(Class<?> cls) {
        startActivity(new Intent(MainActivity.this, cls));
    }

}
