/*
 * Main-screen base that fills its views from an AsyncTask supplied by the subclass. executeBgTask
 * starts a fresh task. The task may show a non-cancelable loading dialog in onPreExecute and
 * dismisses it in onPostExecute. onPause dismisses the dialog and cancels the task, so neither
 * outlives a pause. The options menu opens the about and settings screens, or shares or prints a
 * screenshot whose timestamp uses the paint of the subclass's chosen text view.
 */
package com.garrevik.weatherstationlibrary.BaseClasses;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.garrevik.weatherstationlibrary.AboutActivity;
import com.garrevik.weatherstationlibrary.PreferencesActivity;
import com.garrevik.weatherstationlibrary.R;

public abstract class BaseMainActivity extends BaseActivity {
	/**
	 * The dialog in use; set by a running task and cleared by destroyAndStopShowingProgressDialog.
	 */
	private ProgressDialog pd = null;
	
	private BackgroundSetViews bgTask;
    
    /**
     * Subclasses always get a BaseObject refresh on resume.
     */
    protected BaseMainActivity(Integer layoutResID){
    	super(layoutResID, true);
    }
	
	/**
	 * A new task is requested on each call because an AsyncTask runs only once; the
	 * IllegalStateException that execute throws for a task already run or running is swallowed.
	 */
	protected void executeBgTask() {
		bgTask = getBgTask();
		try{
			bgTask.execute();
		}catch(IllegalStateException ex){}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		destroyAndStopShowingProgressDialog();
    	// A canceled task gets onCancelled instead of onPostExecute, so its dialog has to be
    	// dismissed here.
    	if(bgTask!=null){
    		bgTask.cancel(true);
    	}
    	bgTask = null;
	}
	
	private void destroyAndStopShowingProgressDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
        // Cleared even when not showing, so the next task starts with no dialog.
        pd = null;
}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
    	boolean handled = true;
    	int itemId = item.getItemId();
        if (itemId == R.id.menu_info) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.menu_settings) {
    		Intent intent = new Intent(this, PreferencesActivity.class);
    		startActivity(intent);
        } else if (itemId == R.id.menu_share) {
        	shareScreenshot(true, getTextPaint());
        } else if (itemId == R.id.menu_print) {
        	printScreenshot(true, getTextPaint());
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(getResourceIdForMenu(), menu);
        initPrintingOnMenu(menu);
        return true;
    }
	
	protected int getResourceIdForMenu(){
		return R.menu.activity_main;
	}
	
	private TextPaint getTextPaint(){
		// Null when the subclass gives no text view; setScreenshot then uses a default TextView
		// paint.
		return getTextViewForTextPaint()!=null ? getTextViewForTextPaint().getPaint() : null;
	}
	
	protected abstract TextView getTextViewForTextPaint();
	
	protected abstract BackgroundSetViews getBgTask();
	
	/**
	 * Empty base type for task results; subclasses add fields and cast back in onPostExecute.
	 */
	protected abstract static class BackgroundSetViewsResult{
	}
	
	protected abstract class BackgroundSetViews 
	extends AsyncTask<Void, Void, BackgroundSetViewsResult> {
		private final boolean show_progress_dialog;
		
		protected BackgroundSetViews(boolean show_progress_dialog){
			this.show_progress_dialog = show_progress_dialog;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so only onPostExecute or onPause removes it.
			if (show_progress_dialog){
				pd = new ProgressDialog(BaseMainActivity.this);
				pd.setTitle(null);
				pd.setMessage(getString(R.string.loading));
				pd.setCancelable(false);
				pd.show();
			}
		}
		
		@Override
		protected void onPostExecute(BackgroundSetViewsResult result){
            super.onPostExecute(result);
            destroyAndStopShowingProgressDialog();  // To destroy the progress dialog if it was shown
		}
	}

}
