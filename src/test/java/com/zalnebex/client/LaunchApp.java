package com.zalnebex.client;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start outside the test suite: MainActivity launched as a launcher does. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(LaunchApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("[" + activity.getTitle() + "]");
        System.out.println(((TextView) activity.findViewById(R.id.status_text)).getText());
        System.out.println("[ " + ((Button) activity.findViewById(R.id.connect_button)).getText() + " ]");
    }
}
