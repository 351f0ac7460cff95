/*
 * Boots MainActivity under Robolectric once and prints the bridge's app URL and the
 * ShiftNotification plugin's id, giving a runnable launch without assertions.
 */
package com.meldefen.worker;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric, Android's host here: mvn test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        WebViewHost.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        System.out.println("MainActivity started; bridge at " + bridge.getAppUrl()
            + " with plugin " + bridge.getPlugin("ShiftNotification").getId());
    }
}
