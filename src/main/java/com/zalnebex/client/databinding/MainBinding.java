/*
 * Binds the main layout's three text views and three buttons to typed fields. inflate loads the
 * layout without attaching it, adds it to the parent if asked, and hands the result to bind. bind
 * finds each child by id in a fixed order and either returns a fully populated binding or throws
 * with the resource name of the first view it could not find.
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

public final class MainBinding {

    /**
     * Returned by both getRootLayout and getRoot; getRoot exposes it only as a plain View.
     */
    private final LinearLayout rootView;

    public final TextView connectingMessage;
    public final TextView counterText;
    public final Button listButton;
    public final Button resetTokenButton;
    public final Button roundButton;
    public final TextView statusMessage;

    @NonNull
    public static MainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflating with no parent means any layout params declared on the root have no parent to
        // be resolved against.
        return inflate(inflater, null, false);
    }

    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and added by hand, so the returned view is the layout root rather
        // than the parent. This also means parent must be non-null whenever attachToParent is
        // true.
        View view = inflater.inflate(R.layout.main, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public LinearLayout getRootLayout() {
        return this.rootView;
    }

    private MainBinding(@NonNull LinearLayout rootView, @NonNull TextView connectingMessage, @NonNull TextView counterText, @NonNull Button listButton, @NonNull Button resetTokenButton, @NonNull Button roundButton, @NonNull TextView statusMessage) {
        this.rootView = rootView;
        this.connectingMessage = connectingMessage;
        this.counterText = counterText;
        this.listButton = listButton;
        this.resetTokenButton = resetTokenButton;
        this.roundButton = roundButton;
        this.statusMessage = statusMessage;
    }

    @NonNull
    public static MainBinding bind(@NonNull View rootView) {

        // Each lookup runs only after every earlier one has succeeded, and id is updated before
        // each one, so the exception always reports the first missing view. For example, with
        // counterText absent, the message ends with counterText's resource name and none of the
        // three buttons are searched.
        String missingId;
        int id = R.id.connectingMessage;
        TextView connectingMessage = (TextView) ViewBindings.findChildViewById(rootView, R.id.connectingMessage);
        if (connectingMessage == null) {
            missingId = rootView.getResources().getResourceName(id);
        } else {
            id = R.id.counterText;
            TextView counterText = (TextView) ViewBindings.findChildViewById(rootView, R.id.counterText);
            if (counterText == null) {
                missingId = rootView.getResources().getResourceName(id);
            } else {
                id = R.id.listButton;
                Button listButton = (Button) ViewBindings.findChildViewById(rootView, R.id.listButton);
                if (listButton == null) {
                    missingId = rootView.getResources().getResourceName(id);
                } else {
                    id = R.id.resetTokenButton;
                    Button resetTokenButton = (Button) ViewBindings.findChildViewById(rootView, R.id.resetTokenButton);
                    if (resetTokenButton == null) {
                        missingId = rootView.getResources().getResourceName(id);
                    } else {
                        id = R.id.roundButton;
                        Button roundButton = (Button) ViewBindings.findChildViewById(rootView, R.id.roundButton);
                        if (roundButton == null) {
                            missingId = rootView.getResources().getResourceName(id);
                        } else {
                            id = R.id.statusMessage;
                            TextView statusMessage = (TextView) ViewBindings.findChildViewById(rootView, R.id.statusMessage);
                            if (statusMessage != null) {
                                // Reached only when all six views were found. The root must be a
                                // LinearLayout, or the cast throws ClassCastException.
                                return new MainBinding((LinearLayout) rootView, connectingMessage, counterText, listButton, resetTokenButton, roundButton, statusMessage);
                            }
                            missingId = rootView.getResources().getResourceName(id);
                        }
                    }
                }
            }
        }
        // Throws instead of returning null, so a caller never receives a binding with some fields
        // unset.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
