/*
 * Replaces Activity.showDialog under Robolectric. The dialog for each id is created and cached on
 * its first show, and onPrepareDialog runs before every show; both callbacks are called on the
 * real activity by reflection.
 */
package com.garrevik.weatherstationlibrary;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Managed dialogs as the platform shows them: a dialog is created once, then prepared again before
 * every show. (Robolectric's own shadow prepares it only once, before it is created.)
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;
    /**
     * Dialogs cached by id, with one map per shadow and so one per activity instance.
     */
    private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        try {
            Dialog dialog = dialogs.get(id);
            if (dialog == null) {
                dialog = (Dialog) call("onCreateDialog", new Class<?>[] { int.class, Bundle.class }, id, args);
                // Nothing is cached when onCreateDialog returns null, so the next showDialog for
                // that id asks again.
                if (dialog == null) {
                    return false;
                }
                // The dialog is created before it is cached and prepared, so onPrepareDialog finds
                // its views already built.
                dialog.create();
                dialogs.put(id, dialog);
            }
            call("onPrepareDialog", new Class<?>[] { int.class, Dialog.class, Bundle.class }, id, dialog, args);
            dialog.show();
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object call(String name, Class<?>[] types, Object... args) throws ReflectiveOperationException {
        // Looks up Activity's own declaration because both callbacks are protected; invoke still
        // dispatches to the activity's override. An exception thrown inside a callback arrives
        // wrapped in InvocationTargetException and is then rethrown as IllegalStateException.
        Method method = Activity.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(activity, args);
    }
}
