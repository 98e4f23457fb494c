package com.garrevik.weatherstationlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a launcher does, inside Robolectric: the device has ambient-temperature,
 * pressure and humidity sensors that report values. Prints what the main screen shows and saves a
 * picture of it as target/main-screen.png. Run it with the command the README gives; the test
 * suite does not include it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Sensors are added before the activity is built, and values are reported only after
        // setup(), so the screen has started before the first readings arrive.
        addSensors(Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_PRESSURE, Sensor.TYPE_RELATIVE_HUMIDITY);
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // visible() attaches the window so the decor view gets a size. A zero width or height
        // would make Bitmap.createBitmap throw below.
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().visible().get();
        report(Sensor.TYPE_AMBIENT_TEMPERATURE, 21.5f);
        report(Sensor.TYPE_PRESSURE, 1013.25f);
        report(Sensor.TYPE_RELATIVE_HUMIDITY, 45f);

        System.out.println("\n" + activity.getTitle());
        int[][] compartments = { { R.id.textview_1_heading, R.id.textview_1_value, R.id.textview_1_hi_lo },
                { R.id.textview_2_heading, R.id.textview_2_value, R.id.textview_2_hi_lo },
                { R.id.textview_3_heading, R.id.textview_3_value, R.id.textview_3_hi_lo } };
        for (int[] compartment : compartments) {
            System.out.println("----------------------------");
            for (int id : compartment) {
                System.out.println(((TextView) activity.findViewById(id)).getText());
            }
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // This path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("----------------------------\nScreen saved as " + png.getAbsolutePath() + "\n");
    }
}
