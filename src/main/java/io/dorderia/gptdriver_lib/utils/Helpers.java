/*
 * Pauses the calling thread for a given number of milliseconds, logging an interruption instead of
 * throwing it.
 */
package io.dorderia.gptdriver_lib.utils;

import android.util.Log;

import java.util.concurrent.TimeUnit;

public class Helpers {

    private static final String TAG = "Helpers";

    public static void delay(int milliseconds) {
        try {
            TimeUnit.MILLISECONDS.sleep(milliseconds);
        } catch (InterruptedException e) {
            Log.e(TAG, "Delay interrupted", e);
            // Sets the interrupt flag again, because catching the exception cleared it.
            Thread.currentThread().interrupt();
        }
    }

}
