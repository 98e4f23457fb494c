/*
 * Shows three environment readings side by side, each in its own screen compartment, together with
 * a daily high and low for each. A subclass picks the three reading types in
 * refreshEnvironmentReadingTypesDisplayedInView. onResume then sets the headings, resets the
 * values, prepares the sensors for those types, starts a background task and sets up the elevation
 * provider before turning the sensors on. Each sensor or GPS callback passes its value through
 * updateTextView to whichever compartments show that type. onPause turns the sensors off and
 * releases GPS only when onResume enabled it, while the graph buttons and menu items open other
 * activities.
 */
package com.garrevik.weatherstationlibrary.BaseClasses;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.ElevationProvider;
import com.garrevik.weatherstationlibrary.Interfaces.GPSElevationChangeListener;
import com.garrevik.weatherstationlibrary.Interfaces.SensorValuesChangeListener;
import com.garrevik.weatherstationlibrary.MoonActivity;
import com.garrevik.weatherstationlibrary.R;
import com.garrevik.weatherstationlibrary.SunriseSetActivity;
import com.garrevik.weatherstationlibrary.Utilities.UtilityClasses;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import java.util.List;

import static com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes.ABSOLUTE_HUMIDITY;
import static com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes.BARO_ALTITUDE;
import static com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes.DENSITY_ALTITUDE;
import static com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes.DEW_POINT;
import static com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes.GPS_ALTITUDE;
import static com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes.HEAT_INDEX;
import static com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes.ILLUMINANCE;
import static com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes.MAGNITUDE_MAG_FIELD;
import static com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes.MIXING_RATIO;
import static com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes.PRESSURE;
import static com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes.RELATIVE_HUMIDITY;
import static com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes.TEMPERATURE;
import static com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants.NAME_INTENT_EXTRA_ENV_READ_TYPE_GRAPH;

/**
 * Implements both listener interfaces, so one instance receives every sensor reading and every GPS
 * elevation change and routes each to the screen.
 */
public abstract class BaseMainSensorActivity extends BaseMainActivity implements SensorValuesChangeListener,
        GPSElevationChangeListener {

    /**
     * The types shown in compartments 1, 2 and 3. The subclass sets them at the start of each
     * onResume, and the headings, value updates, graph buttons and hi/lo task all read them.
     */
    protected Enums.EnvironmentReadingTypes type1_displayed, type2_displayed, type3_displayed;

    /**
     * Computed in onResume and read again in onPause, so GPS is unregistered only in a session
     * that registered it.
     */
    private boolean enable_gps;

    private TextView textview_1_value, textview_2_value, textview_3_value;

    /**
     * Fixed at construction; when false, onCreate turns off clicking on the three compartment
     * layouts.
     */
    private final boolean compartments_are_clickable;

    protected BaseMainSensorActivity(boolean compartments_are_clickable){
        // Every subclass shares the base_main_sensor_activity layout, whose ids onCreate and the
        // hi/lo task look up.
        super(R.layout.base_main_sensor_activity);

        this.compartments_are_clickable = compartments_are_clickable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These value views are kept in fields because each sensor callback writes to them.
        textview_1_value = (TextView)findViewById(R.id.textview_1_value);
        textview_2_value = (TextView)findViewById(R.id.textview_2_value);
        textview_3_value = (TextView)findViewById(R.id.textview_3_value);

        // When compartments are not clickable, the three layouts are made unclickable so the
        // onSubMainLayoutNClicked handlers bound to them in XML, which only MainActivity has, are
        // not called; their graph buttons stay usable.
        if (!compartments_are_clickable){
            findViewById(R.id.main_linear_layout_1).setClickable(false);
            findViewById(R.id.main_linear_layout_2).setClickable(false);
            findViewById(R.id.main_linear_layout_3).setClickable(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Must run first, since every later step in onResume reads the three type fields it fills.
        refreshEnvironmentReadingTypesDisplayedInView();

        // For example, with the GPS setting on, GPS altitude in compartment 3 gives true; with the
        // GPS setting off it is false whatever is shown.
        enable_gps = shouldEnableGPS();

        setTextViewsHeading();

        // Each value starts as not-available until its first callback arrives, so no reading from
        // before the pause stays on screen.
        textview_1_value.setText(R.string.not_avail);
        textview_2_value.setText(R.string.not_avail);
        textview_3_value.setText(R.string.not_avail);

        // This prepares sensor objects we know we will need this run.
        getBaseObject().setBaseSensorObject(this, new Enums.EnvironmentReadingTypes[] {type1_displayed,
                                                                                        type2_displayed,
                                                                                        type3_displayed});

        executeBgTask();

        setProtectedFieldsUsedOnlyByDescedantsBasedOnPrefs();  // and register GPS after these protected prefs are set

        // Sensors start only after the elevation provider is in place, because onPressureChanged
        // asks the provider for the elevation when the altimeter setting is on.
        getBaseObject().turnOnBaseSensorObject(NumericConstants.SENSOR_DELAY_UI);
    }

    // This callback is written in xml.
    public void onButton1Clicked(View v){
        // Each button graphs whatever type its compartment shows at the moment of the click.
        startGraphingActivity(type1_displayed);
    }

    public void onButton2Clicked(View v){
        startGraphingActivity(type2_displayed);
    }

    public void onButton3Clicked(View v){
        startGraphingActivity(type3_displayed);
    }

    private void startGraphingActivity(Enums.EnvironmentReadingTypes type){
        // The graphing activity class is chosen from the preferences, and the reading type travels
        // as an intent extra; an enum value goes through the Serializable overload of putExtra.
        Intent intent = new Intent(this, UtilityMethods.getGraphingActivityClass(getBaseObject().getPrefs()));
        intent.putExtra(NAME_INTENT_EXTRA_ENV_READ_TYPE_GRAPH, type);
        startActivity(intent);
    }

    private boolean shouldEnableGPS(){
        // GPS is wanted in two cases: pressure is shown and must be turned into an altimeter
        // setting, which needs elevation, or GPS altitude is shown directly.
        boolean pressure_is_shown = type1_displayed == PRESSURE ||
                                    type2_displayed == PRESSURE ||
                                    type3_displayed == PRESSURE;

        boolean gps_altitude_is_shown = type1_displayed == GPS_ALTITUDE ||
                                        type2_displayed == GPS_ALTITUDE ||
                                        type3_displayed == GPS_ALTITUDE;

        // Both cases also require the GPS setting. For example, pressure shown with the altimeter
        // setting off and no GPS altitude shown gives false.
        return getBaseObject().isGPSSettingEnabled() && ((pressure_is_shown && getBaseObject().isAltimeterSettingEnabled()) ||
                                                            gps_altitude_is_shown);
    }

    private void setProtectedFieldsUsedOnlyByDescedantsBasedOnPrefs(){
        // Each resume installs a new provider. With GPS on, it gets the editor and this activity
        // as its elevation listener and is registered. Otherwise it is built from the prefs alone.
        if (enable_gps){
            getBaseObject().setElevationProvider(new ElevationProvider(this, getBaseObject().getPrefs(), getBaseObject()
                                                                            .getEditor(), this));
            getBaseObject().getElevationProvider().registerGPS(50L, null);
        }
        else getBaseObject().setElevationProvider(new ElevationProvider(this, getBaseObject().getPrefs()));
    }



    /**
     * Each heading is the title of the type shown in that compartment.
     */
    private void setTextViewsHeading(){
        ((TextView)findViewById(R.id.textview_1_heading)).setText(UtilityMethods.getTitle(getBaseObject().getResources(), type1_displayed));
        ((TextView)findViewById(R.id.textview_2_heading)).setText(UtilityMethods.getTitle(getBaseObject().getResources(), type2_displayed));
        ((TextView)findViewById(R.id.textview_3_heading)).setText(UtilityMethods.getTitle(getBaseObject().getResources(), type3_displayed));
    }


    
    
    // for callbacks from sensors ( reload displayed values )




    private void updateTextView(Enums.EnvironmentReadingTypes type, double raw_value) {
        // The three checks are separate ifs and not else-ifs, so a type shown in more than one
        // compartment updates each of them. A type shown in none changes nothing. The text is
        // converted and formatted per the current preferences.
        String text;
        if (type == type1_displayed){
            text = UtilityMethods.getFormattedAndConvertedValueAndUnitAndIndicator(
                                        getBaseObject().getPrefs(), getBaseObject().getResources(), type, raw_value);
            textview_1_value.setText(text);
        }

        if (type == type2_displayed){
            text = UtilityMethods.getFormattedAndConvertedValueAndUnitAndIndicator(
                    getBaseObject().getPrefs(), getBaseObject().getResources(), type, raw_value);
            textview_2_value.setText(text);
        }

        if (type == type3_displayed){
            text = UtilityMethods.getFormattedAndConvertedValueAndUnitAndIndicator(
                    getBaseObject().getPrefs(), getBaseObject().getResources(), type, raw_value);
            textview_3_value.setText(text);
        }
    }

    @Override
    public void onTemperatureChanged(double raw_temperature) {
        updateTextView(TEMPERATURE, raw_temperature);
    }

    @Override
    public void onPressureChanged(double raw_pressure) {
        // With the altimeter setting on, the raw pressure is replaced by the altimeter setting
        // computed from it and the provider's current elevation. Otherwise the raw value is shown.
        double pressure = getBaseObject().isAltimeterSettingEnabled() ? UtilityMethods.getAltimeterSetting(raw_pressure,
                getBaseObject().getElevationProvider().getElevation()) : raw_pressure ;

        updateTextView(PRESSURE, pressure);
    }

    @Override
    public void onRelativeHumidityChanged(double raw_rel_humidity) {
        updateTextView(RELATIVE_HUMIDITY, raw_rel_humidity);
    }

    @Override
    public void onAbsoluteHumidityChanged(double raw_absol_hum) {
        updateTextView(ABSOLUTE_HUMIDITY, raw_absol_hum);
    }

    @Override
    public void onDewPointChanged(double raw_dew_point) {
        updateTextView(DEW_POINT, raw_dew_point);
    }

    @Override
    public void onMixingRatioChanged(double raw_mixing_ratio) {
        updateTextView(MIXING_RATIO, raw_mixing_ratio);
    }

    @Override
    public void onHeatIndexChanged(double raw_heat_index) {
        updateTextView(HEAT_INDEX, raw_heat_index);
    }

    @Override
    public void onLightChanged(double raw_illuminance) {
        updateTextView(ILLUMINANCE, raw_illuminance);
    }

    @Override
    public void onMagneticFieldChanged(double raw_magnitude_mag_field) {
        updateTextView(MAGNITUDE_MAG_FIELD, raw_magnitude_mag_field);
    }

    @Override
    public void onBaroAltitudeChanged(double raw_baro_altitude) {
        updateTextView(BARO_ALTITUDE, raw_baro_altitude);
    }

    @Override
    public void onGPSElevationChanged(double raw_gps_elevation) {
        // GPS elevation fills any compartment showing GPS_ALTITUDE.
        updateTextView(GPS_ALTITUDE, raw_gps_elevation);
    }

    @Override
    public void onDensityAltitudeChanged(double raw_density_altitude) {
        updateTextView(DENSITY_ALTITUDE, raw_density_altitude);
    }




    @Override
    protected void onPause() {
        super.onPause();

        // Turning the sensors off stops the callbacks that write to the value views while the
        // activity is paused.
        getBaseObject().turnOffBaseSensorObject();

        // Done only when onResume registered GPS; the last elevation is also stored in the
        // preferences.
        if (enable_gps) getBaseObject().getElevationProvider().unregisterGPSAndPutElevationToPrefs();
    }

    /**
     * Implementations must set type1_displayed, type2_displayed and type3_displayed. onResume
     * calls this before anything else.
     */
    protected abstract void refreshEnvironmentReadingTypesDisplayedInView();







    @Override
    protected TextView getTextViewForTextPaint() {
        // The first value view stands for all three when the base class asks for a text view.
        return textview_1_value;
    }




    @Override
    protected BackgroundSetViews getBgTask() {
        // Supplies the task that fills the three daily hi/lo lines.
        return new BackgroundSetDailyHiLo();
    }

    /**
     * An inner class, not a static one, so it can read the activity's type fields and call
     * findViewById.
     */
    private class BackgroundSetDailyHiLo extends BaseMainActivity.BackgroundSetViews {

        /**
         * Both label strings are loaded once, when the task object is created.
         */
        private final String daily_main_hi_lo = getBaseObject().getResources().getString(R.string.daily_main_hi_lo);

        private final String not_avail = getBaseObject().getResources().getString(R.string.not_avail);

        /**
         * Set once at the start of doInBackground, so all three compartments use the same one-day
         * cutoff.
         */
        private long current_time_less_one_day;

        private BackgroundSetDailyHiLo(){
            super(false);
        }

        private String getString(Enums.EnvironmentReadingTypes type){

            List<UtilityClasses.Reading> data = UtilityMethods.getRawSensorData(BaseMainSensorActivity.this,type, true);

            String max_value_with_unit = not_avail;
            String min_value_with_unit = not_avail;


            // A null or empty list leaves both the high and the low as not-available.
            if (data != null && data.size() > 0){

                float max_value = Float.NEGATIVE_INFINITY;
                float min_value = Float.POSITIVE_INFINITY;

                // readings are walked from newest to oldest, stopping at the first one older than a day
                UtilityClasses.Reading r;
                // The loop stops at the first reading older than the cutoff, so only the run of
                // readings at or after the cutoff at the end of the list is scanned.
                for (int i=data.size()-1; i>=0 ; i--){

                    r = data.get(i);
                    if (r.time < current_time_less_one_day) break;

                    if (r.value > max_value) max_value = r.value;
                    if (r.value < min_value) min_value = r.value;
                }

                // If even the last reading is older than a day, the loop breaks at once and both
                // bounds stay infinite, so not-available is shown in place of a number.
                if (!Float.isInfinite(max_value)) max_value_with_unit = UtilityMethods.getFormattedValueAndUnit(getBaseObject().getPrefs(),
                                                                                        getBaseObject().getResources(),
                                                                                        type, max_value, true);

                if (!Float.isInfinite(min_value)) min_value_with_unit = UtilityMethods.getFormattedValueAndUnit(getBaseObject().getPrefs(),
                                                                                        getBaseObject().getResources(),
                                                                                        type, min_value, true);
            }

            // The result is the label, a line break, then the high before the low, for example
            // label, newline, "max | min".
            return daily_main_hi_lo + "\n" + max_value_with_unit + " | " + min_value_with_unit;
        }





        @Override
        protected BackgroundSetDailyHiLoResult doInBackground(Void... v){

            // The array is sized by the compartment count and indices 0 to 2 are filled, so that
            // count must be at least three.
            final BackgroundSetDailyHiLoResult result = new BackgroundSetDailyHiLoResult(Enums.ScreenCompartmentTypes.count);

            current_time_less_one_day = System.currentTimeMillis() - NumericConstants.one_day;

            // Each getString call reads its stored data for one type, and the texts keep
            // compartment order.
            result.texts[0] = getString(type1_displayed);
            result.texts[1] = getString(type2_displayed);
            result.texts[2] = getString(type3_displayed);

            return result;
        }

        @Override
        protected void onPostExecute(BackgroundSetViewsResult result){
            super.onPostExecute(result);

            // The cast holds because doInBackground always returns this result type; texts 0 to 2
            // go to the hi/lo views of compartments 1 to 3.
            final BackgroundSetDailyHiLoResult hi_lo_result = (BackgroundSetDailyHiLoResult) result;

            ((TextView) findViewById(R.id.textview_1_hi_lo)).setText(hi_lo_result.texts[0]);
            ((TextView) findViewById(R.id.textview_2_hi_lo)).setText(hi_lo_result.texts[1]);
            ((TextView) findViewById(R.id.textview_3_hi_lo)).setText(hi_lo_result.texts[2]);
        }
    }

    private static class BackgroundSetDailyHiLoResult extends BackgroundSetViewsResult{

        /**
         * One hi/lo text per compartment.
         */
        private final String[] texts;

        private BackgroundSetDailyHiLoResult(int texts_array_size){
            texts = new String[texts_array_size];
        }
    }




    @Override
    protected int getResourceIdForMenu() {
        // Supplies the menu that holds the sun and moon items handled below.
        return R.menu.activity_main_main;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The sun and moon items are handled here and report success. Any other item falls through
        // to the base class, whose answer is returned.
        boolean success = true;

        int id = item.getItemId();

        if (id == R.id.menu_sun) {
            startActivity(new Intent(this, SunriseSetActivity.class));
        } else if (id == R.id.menu_moon) {
            startActivity(new Intent(this, MoonActivity.class));
        } else {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

}
