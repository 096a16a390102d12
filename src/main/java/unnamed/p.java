package unnamed;

import android.service.quicksettings.Tile;

/** The tile's state and label. */
public final class p {
    private p() {
    }

    /** No config: inactive, so that a tap still reaches onClick. */
    public static void o(Tile tile) {
        tile.setState(Tile.STATE_INACTIVE);
    }

    /** Connecting or running. */
    public static void z(Tile tile) {
        tile.setState(Tile.STATE_ACTIVE);
    }

    /** Config cached, idle. */
    public static void C(Tile tile) {
        tile.setState(Tile.STATE_INACTIVE);
    }

    public static void B(Tile tile) {
        tile.setLabel("Колибри");
    }
}
