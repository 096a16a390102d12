package unnamed;

import android.content.pm.PackageManager;

public final class S7 {
    private S7() {
    }

    /** API 24. */
    public static int a(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageUid(packageName, 0);
    }
}
