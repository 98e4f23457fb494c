/*
 * Checks the main menu's share and print items, which both write a screenshot file. Share then
 * starts a chooser around a JPEG send intent for that file. Print hands a job to the
 * RecordingPrintManager shadow, and the checks read that shadow's static fields.
 */
package com.garrevik.weatherstationlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/** Share and print the screen from the main menu. */
public class ShareAndPrintTest extends AppTest {

    /** Picks the menu item on a shown screen and checks the screenshot it writes. */
    static File screenshotAfter(Activity activity, int menu_item) {
        File screenshot = new File(StringConstants.directory, "screenshot.jpg");
        // Deleting any earlier file first means a length above 0 proves this click wrote the file,
        // because a missing file has length 0.
        screenshot.delete();
        shadowOf(activity).clickMenuItem(menu_item);
        assertTrue(screenshot.length() > 0);
        return screenshot;
    }

    static void assertShared(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser as its extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.fromFile(new File(StringConstants.directory, "screenshot.jpg")),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    static void assertPrinted() {
        assertTrue(RecordingPrintManager.job_name.startsWith("Weather Station "));
        assertNotNull(RecordingPrintManager.document);
    }

    @Test
    public void sharesAndPrintsTheMainScreen() {
        // Set up and made visible before any screenshot is taken.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        screenshotAfter(activity, R.id.menu_share);
        assertShared(activity);

        // The shadow's fields are static, so the name is cleared to stop a value left from an
        // earlier print from passing the check.
        RecordingPrintManager.job_name = null;
        screenshotAfter(activity, R.id.menu_print);
        assertPrinted();
    }
}
