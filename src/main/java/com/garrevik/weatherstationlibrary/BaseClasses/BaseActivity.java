/*
 * Base for the app's screens. It applies a theme read from the shared preferences before the
 * layout is set, keeps the screen-on flag in step with a preference on each resume, commits
 * pending preference edits on stop, and sends the home button back to the main screen. A lazily
 * built BaseObject gives subclasses the prefs, editor and resources, and a lazily built
 * PrintHelper serves printing. Sharing and printing both pass the window's root view to
 * UtilityMethods.setScreenShot through setScreenshot, which shows a toast on failure; the share
 * chooser or print job starts only when it succeeds.
 */
package com.garrevik.weatherstationlibrary.BaseClasses;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.print.PrintHelper;
import android.text.TextPaint;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.MainActivity;
import com.garrevik.weatherstationlibrary.R;
import com.garrevik.weatherstationlibrary.Utilities.Formatters;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import java.util.Date;

public abstract class BaseActivity extends Activity {
	/**
	 * Layout resource to inflate in onCreate; null means no content view is set here.
	 */
	private final Integer layoutResID;
	/**
	 * When true, the BaseObject is refreshed on every resume, before the keep-screen-on preference
	 * is read.
	 */
	private final boolean refresh_base_object_on_resume;
	
	private BaseObject base_object = null;
	private PrintHelper print_helper = null;
	
	protected BaseActivity(Integer layoutResID, boolean refresh_base_object_on_resume){
		super();
		this.layoutResID = layoutResID;
		this.refresh_base_object_on_resume = refresh_base_object_on_resume;
	}
	
	/**
	 * Created on first use and reused afterwards. onCreate calls this before super.onCreate, so
	 * the object is built with this activity as context before the activity itself is created.
	 */
	protected BaseObject getBaseObject() {
		if (base_object == null){
			base_object = new BaseObject(this);
		}
		return base_object;
	}
	
	/**
	 * Built once; fit scaling keeps the whole screenshot visible on the printed page.
	 */
	private PrintHelper getPrintHelper() {
		if (print_helper == null){
			print_helper = new PrintHelper(this);
			print_helper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
		}
		return print_helper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int theme_resid = UtilityMethods.getTheme(getBaseObject().getPrefs());
		// setTheme must run before super.onCreate and setContentView to take effect; if the stored
		// theme id throws, the device default theme is used instead.
		try{
    		setTheme(theme_resid);
		}catch(Exception e){
			setTheme(android.R.style.Theme_DeviceDefault);
		}
		super.onCreate(savedInstanceState);
		if (layoutResID != null) {
			setContentView(layoutResID);
		}
		// Tapping the app icon reaches onOptionsItemSelected as android.R.id.home, and no up arrow
		// is drawn.
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (refresh_base_object_on_resume) {
			getBaseObject().Refresh();
		}
		// Both branches are needed: a flag added on an earlier resume stays set until cleared, so
		// turning the preference off must clear it.
		if(getBaseObject().getPrefs().getBoolean("pref_keep_screen_on", false)){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// Writes any edits queued on the shared editor while the activity ran.
		getBaseObject().getEditor().commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			handled = goHome();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
    }
	
	/**
	 * CLEAR_TOP finishes the activities above an existing MainActivity in the task instead of
	 * stacking another copy. Returns true so the item counts as handled; subclasses may override.
	 */
	protected boolean goHome(){
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		return true;
	}
	
	/**
	 * Returns true only when UtilityMethods.setScreenShot reports success. An exception leaves
	 * success false, so the finally block shows the failure toast in both the failing and the
	 * throwing case.
	 */
	private boolean setScreenshot(boolean timestamp_bottom_left, TextPaint textpaint) {
		boolean success = false;
		try {
			View v = getWindow().getDecorView().getRootView();
			success = UtilityMethods.setScreenShot(v, timestamp_bottom_left, 
					// textpaint can be null, in which case the default TextPaint is used.
					(timestamp_bottom_left && textpaint==null) ? new TextView(this).getPaint() : textpaint,
					getBaseObject().getResources().getDimension(R.dimen.textSizeWidgeWide),
					getBaseObject().getResources().getDimensionPixelOffset(R.dimen.paddingMed));
		} catch (Exception e) {}
		finally {
			if (!success){
				Toast.makeText(this, R.string.screenshot_fail, Toast.LENGTH_SHORT).show();
			}
		}
		return success;
	}
	
	protected void shareScreenshot(boolean timestamp_bottom_left, TextPaint textpaint) {
		try {
			if(setScreenshot(timestamp_bottom_left, textpaint)){
				startActivity(Intent.createChooser(UtilityMethods.getScreenshotShareIntent(),
						getString(R.string.share_diag_title)));
			}
		} catch (Exception e) {}
	}
	
	protected void printScreenshot(boolean timestamp_bottom_left, TextPaint textpaint){
		try {
			if(setScreenshot(timestamp_bottom_left, textpaint)){
	            getPrintHelper().printBitmap(getString(R.string.app_name)+ " "+
	                    Formatters.getDateFormatter(Enums.DateFormatterTypes.SHORT_DATE_MEDIUM_TIME).
	                    format(new Date(System.currentTimeMillis())), 
	                    UtilityMethods.URI_SCREENSHOT);
			}
		} catch (Exception e) {}		
	}
	
	/**
	 * Hides and disables the print item on devices where PrintHelper reports no print support; the
	 * inflated menu must contain menu_print.
	 */
	protected void initPrintingOnMenu(Menu menu){
		try {
			if(!PrintHelper.systemSupportsPrint()){
				menu.findItem(R.id.menu_print).setVisible(false).setEnabled(false);
			}
		} catch (Exception e) {}
	}
}
