package unnamed;

/** Marks the default-constructor overloads. */
public final class P3 {
    private P3() {
    }
}
