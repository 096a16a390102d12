/*
 * Binds the activity_main layout's connect button and status text to typed fields. inflate loads
 * the layout unattached, adds it to the parent if asked, and passes it to bind. bind looks up each
 * child by id and throws, naming the missing id, if any child is absent.
 */
package com.zalnebex.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnebex.client.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityMainBinding {

    private final LinearLayout rootView;

    public final Button connectButton;
    public final TextView statusText;

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and added by hand, so bind receives the layout's own root rather
        // than the parent. parent must be non-null when attachToParent is true.
        View view = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public LinearLayout getRootLayout() {
        return this.rootView;
    }

    private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button connectButton, @NonNull TextView statusText) {
        this.rootView = rootView;
        this.connectButton = connectButton;
        this.statusText = statusText;
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {

        // id tracks the view being looked up, so the error names the first missing one. For
        // example, if connect_button is absent, status_text is never searched.
        String missingId;
        int id = R.id.connect_button;
        Button connectButton = (Button) ViewBindings.findChildViewById(rootView, R.id.connect_button);
        if (connectButton == null) {
            missingId = rootView.getResources().getResourceName(id);
        } else {
            id = R.id.status_text;
            TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, R.id.status_text);
            if (statusText != null) {
                // The root view is cast to LinearLayout, so the layout's root must be one or a
                // ClassCastException is thrown.
                return new ActivityMainBinding((LinearLayout) rootView, connectButton, statusText);
            }
            missingId = rootView.getResources().getResourceName(id);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
