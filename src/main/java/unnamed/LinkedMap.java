package unnamed;

/** Insertion-ordered linked map: start = first entry, end = last entry. */
public class LinkedMap {
    public Entry start;
    public Entry end;
    public int size;

    /** The entry for key, or null. */
    public Entry get(Object key) {
        for (Entry entry = this.start; entry != null; entry = entry.next) {
            if (entry.key.equals(key)) {
                return entry;
            }
        }
        return null;
    }

    public static final class Entry {
        public final Object key;
        public final Object value;
        public Entry next;
        public Entry previous;

        public Entry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }
    }
}
