/*
 * Keeps a registry of saved-state providers in registration order and hands out a previously
 * restored bundle one key at a time. consumeRestoredStateForKey only works once isRestored is set,
 * and it removes each key it returns. registerSavedStateProvider appends a new keyed entry to the
 * linked map and throws if the key is already present, leaving the map unchanged.
 */
package androidx.savedstate;

import android.annotation.SuppressLint;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import unnamed.LinkedMap;

@SuppressLint("RestrictedApi")
public final class StateRegistry {
    /**
     * Providers by key, chained from start to end in the order they were registered.
     */
    public final LinkedMap components = new LinkedMap();
    public boolean isAllowingSavedState;
    public boolean isRestored;
    public Bundle restoredState;

    public interface OnAttachListener {
        void onRecreated(SavedStateRegistryOwner owner);
    }

    public interface SavedStateProvider {
        Bundle saveState();
    }

    /**
     * Returns null when nothing was restored or the key is absent. A second call for the same key
     * also returns null, because the first call removed it.
     */
    public final Bundle consumeRestoredStateForKey(String key) {
        if (!this.isRestored) {
            throw new IllegalStateException("You can consumeRestoredStateForKey only after super.onCreate of corresponding component");
        }
        Bundle bundle = this.restoredState;
        if (bundle != null) {
            Bundle state = bundle.getBundle(key);
            bundle.remove(key);
            // Once the last key has been taken, the bundle is dropped, so later calls take the
            // null path.
            if (bundle.isEmpty()) {
                this.restoredState = null;
                return state;
            }
            return state;
        }
        return null;
    }

    public final void registerSavedStateProvider(String key, SavedStateProvider provider) {
        Object obj;
        Intrinsics.checkNotNullParameter(provider, "provider");
        LinkedMap components = this.components;
        LinkedMap.Entry existing = components.get(key);
        if (existing != null) {
            obj = existing.value;
        } else {
            // Append the new entry to the end of the linked map
            LinkedMap.Entry entry = new LinkedMap.Entry(key, provider);
            // An empty map has a null end, so the new entry becomes both start and end; otherwise
            // it is linked after the old end.
            components.size++;
            LinkedMap.Entry last = components.end;
            if (last == null) {
                components.start = entry;
            } else {
                last.next = entry;
                entry.previous = last;
            }
            components.end = entry;
            obj = null;
        }
        if (obj != null) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
    }
}
