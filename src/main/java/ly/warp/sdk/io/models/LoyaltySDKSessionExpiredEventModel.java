/*
 * Holds one flag, true from construction, that reports whether a loyalty session has expired; the
 * setter can change it.
 */
package ly.warp.sdk.io.models;

public class LoyaltySDKSessionExpiredEventModel {

    private boolean sessionExpired = true;

    public LoyaltySDKSessionExpiredEventModel() {

    }

    public boolean isLoyaltySessionExpired() {
        return sessionExpired;
    }

    public void setLoyaltySessionExpired(boolean sessionState) {
        this.sessionExpired = sessionState;
    }
}
