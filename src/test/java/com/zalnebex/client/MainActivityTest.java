package com.zalnebex.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.widget.Button;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensShowingOffStateAndConnectButton() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertEquals("Выключено", ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
            assertEquals("Подключить", ((Button) activity.findViewById(R.id.connect_button)).getText().toString());
        }
    }
}
