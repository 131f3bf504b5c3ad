/*
 * Immutable event holding one visibility flag, fixed at construction and read through isVisible.
 */
package ly.warp.sdk.io.models;

public class WarplyPacingEventModel {

    private final boolean visible;

    public WarplyPacingEventModel(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
