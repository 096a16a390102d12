package unnamed;

import android.content.Context;
import android.graphics.drawable.Icon;

import com.zalnebex.client.R;

public final class s {
    private s() {
    }

    /** The tile's icon. */
    public static Icon d(Context context) {
        return Icon.createWithResource(context, R.drawable.note);
    }
}
