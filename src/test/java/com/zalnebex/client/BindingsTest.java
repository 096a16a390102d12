package com.zalnebex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnebex.client.databinding.ActivityMainBinding;
import com.zalnebex.client.databinding.MainBinding;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
    private final Context context = VpnHost.context();

    @Test
    public void inflateGivesTheLayoutsViews() {
        MainBinding main = MainBinding.inflate(LayoutInflater.from(context));
        assertEquals(List.of(R.id.connectingMessage, R.id.counterText, R.id.listButton, R.id.resetTokenButton, R.id.roundButton, R.id.statusMessage),
                List.of(main.connectingMessage.getId(), main.counterText.getId(), main.listButton.getId(),
                        main.resetTokenButton.getId(), main.roundButton.getId(), main.statusMessage.getId()));
        assertEquals("Сбросить токен", main.resetTokenButton.getText().toString());

        FrameLayout parent = new FrameLayout(context);
        ActivityMainBinding activityMain = ActivityMainBinding.inflate(LayoutInflater.from(context), parent, true);
        assertSame(activityMain.getRoot(), parent.getChildAt(0));
        assertEquals("Подключить", activityMain.connectButton.getText().toString());
        assertEquals(R.id.status_text, activityMain.statusText.getId());
    }

    @Test
    public void bindNamesTheFirstMissingView() {
        LinearLayout root = new LinearLayout(context);
        root.addView(view(R.id.connectingMessage));
        root.addView(view(R.id.counterText));
        root.addView(view(R.id.resetTokenButton));
        NullPointerException missing = assertThrows(NullPointerException.class, () -> MainBinding.bind(root));
        assertEquals("Missing required view with ID: com.zalnebex.client:id/listButton", missing.getMessage());

        LinearLayout activityRoot = new LinearLayout(context);
        activityRoot.addView(new android.widget.Button(context));
        activityRoot.getChildAt(0).setId(R.id.connect_button);
        missing = assertThrows(NullPointerException.class, () -> ActivityMainBinding.bind(activityRoot));
        assertEquals("Missing required view with ID: com.zalnebex.client:id/status_text", missing.getMessage());
    }

    private View view(int id) {
        TextView view = new android.widget.Button(context);
        view.setId(id);
        return view;
    }
}
