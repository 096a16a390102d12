package unnamed;

import kotlin.jvm.internal.Intrinsics;

/** Null checks, handed on to Kotlin's own. */
public final class t7 {
    private t7() {
    }

    /** A parameter that must not be null. */
    public static void e(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /** An expression value that must not be null. */
    public static void d(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void b(Object value) {
        Intrinsics.checkNotNull(value);
    }
}
