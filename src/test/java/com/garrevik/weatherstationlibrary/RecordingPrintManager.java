package com.garrevik.weatherstationlibrary;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's print service, for tests: it records the job it is handed. */
@Implements(PrintManager.class)
public class RecordingPrintManager {
    /**
     * Static so a test reads them after the call; they keep the last job only, and tests clear
     * them beforehand.
     */
    static String job_name;
    static PrintDocumentAdapter document;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        job_name = name;
        document = adapter;
        // No PrintJob is handed back to the caller.
        return null;
    }
}
