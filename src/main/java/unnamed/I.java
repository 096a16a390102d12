package unnamed;

import com.zalnebex.client.ZalnebexTileService;

/** A Runnable chosen by id: 7 runs the tile's periodic update. */
public final class I implements Runnable {
    private final int id;
    private final Object target;

    public I(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public void run() {
        if (this.id == 7) {
            ZalnebexTileService.runPeriodicUpdate((ZalnebexTileService) this.target);
        }
    }
}
