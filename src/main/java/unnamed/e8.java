package unnamed;

import android.view.View;
import android.view.ViewGroup;

public final class e8 {
    private e8() {
    }

    /** The view with this id among the root's children, as view binding looks it up, or null. */
    public static View l(View rootView, int id) {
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
