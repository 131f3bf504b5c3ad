package ly.warp.sdk.io.models;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Campaigns as the server sends them, each with its "session_uuid".
 */
public class CampaignList extends ArrayList<JSONObject> {

    /**
     * optString reads a missing "session_uuid" as empty, so an empty sessionUuid matches such
     * campaigns.
     */
    public boolean containsUuid(String sessionUuid) {
        for (JSONObject campaign : this) {
            if (campaign.optString("session_uuid").equals(sessionUuid))
                return true;
        }
        return false;
    }
}
