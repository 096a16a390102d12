// Stand-in for the view-binding library's ViewBindings (androidx.viewbinding), which no registry
// here serves: the one member the generated bindings call.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike the library's method, which is generic in the view type, findChildViewById here returns
 * plain View.
 */
public final class ViewBindings {
    private ViewBindings() {
    }

    /** The view with this id among the root's children, as view binding looks it up, or null. */
    public static View findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
