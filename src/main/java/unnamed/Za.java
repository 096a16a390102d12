package unnamed;

/** Insertion-ordered linked map: a = first entry, b = last entry, d = size. */
public class Za {
    public c a;
    public c b;
    public int d;

    /** The entry for key, or null. */
    public c a(Object key) {
        for (c entry = this.a; entry != null; entry = entry.c) {
            if (entry.a.equals(key)) {
                return entry;
            }
        }
        return null;
    }

    /** An entry: a = key, b = value, c = next, d = previous. */
    public static final class c {
        public final Object a;
        public final Object b;
        public c c;
        public c d;

        public c(Object key, Object value) {
            this.a = key;
            this.b = value;
        }
    }
}
