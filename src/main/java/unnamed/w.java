package unnamed;

import android.service.quicksettings.Tile;

/** The tile's subtitle, API 29. */
public final class w {
    private w() {
    }

    public static void j(Tile tile) {
        tile.setSubtitle("Нет конфигурации");
    }

    public static void x(Tile tile) {
        tile.setSubtitle("Подключение…");
    }

    public static void A(Tile tile) {
        tile.setSubtitle("Подключено");
    }

    public static void D(Tile tile) {
        tile.setSubtitle("Выключено");
    }
}
