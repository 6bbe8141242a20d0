package unnamed;

import com.lorvoro.jservice_client.MainActivity;

import java.util.function.Consumer;

/**
 * Receives the answer of StatusBarManager.requestAddTileService on the main executor and
 * completes the pending addQuickSettingsTile reply. completeReply ignores it when the timeout has
 * already answered.
 */
public final class TileAddCallback implements Consumer<Integer> {
    public final MainActivity activity;
    public final ChannelResult result;

    public TileAddCallback(MainActivity activity, ChannelResult result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void accept(Integer code) {
        String status;
        // 2 is TILE_ADDED, 1 TILE_ALREADY_ADDED and 0 TILE_NOT_ADDED; the error codes start at
        // 1000.
        switch (code == null ? -1 : code.intValue()) {
            case 2:
                status = "added";
                break;
            case 1:
                status = "alreadyAdded";
                break;
            case 0:
                status = "notAdded";
                break;
            default:
                status = "unavailable";
                break;
        }
        this.activity.completeReply(this.result, status);
    }
}
