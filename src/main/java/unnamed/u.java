package unnamed;

import android.content.pm.PackageManager;

public final class u {
    private u() {
    }

    /** API 33. */
    public static PackageManager.PackageInfoFlags b() {
        return PackageManager.PackageInfoFlags.of(0);
    }
}
