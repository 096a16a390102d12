package unnamed;

/** A component that owns saved state. */
public interface gb {
}
