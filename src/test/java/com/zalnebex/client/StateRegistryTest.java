package com.zalnebex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;

import androidx.savedstate.StateRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateRegistryTest {
    @Test
    public void firstProviderWinsAndADuplicateThrows() {
        StateRegistry registry = new StateRegistry();
        StateRegistry.SavedStateProvider first = Bundle::new;
        registry.registerSavedStateProvider("a", first);
        registry.registerSavedStateProvider("b", Bundle::new);
        assertThrows(IllegalArgumentException.class, () -> registry.registerSavedStateProvider("a", Bundle::new));
        assertSame(first, registry.components.get("a").value);
        assertEquals(2, registry.components.size);
    }

    @Test
    public void restoredStateIsConsumedOncePerKey() {
        StateRegistry registry = new StateRegistry();
        assertThrows(IllegalStateException.class, () -> registry.consumeRestoredStateForKey("a"));

        Bundle a = new Bundle();
        Bundle restored = new Bundle();
        restored.putBundle("a", a);
        restored.putBundle("b", new Bundle());
        registry.restoredState = restored;
        registry.isRestored = true;
        assertSame(a, registry.consumeRestoredStateForKey("a"));
        assertNull(registry.consumeRestoredStateForKey("a"));
        assertSame(restored, registry.restoredState);
        registry.consumeRestoredStateForKey("b");
        assertNull(registry.restoredState);
    }
}
