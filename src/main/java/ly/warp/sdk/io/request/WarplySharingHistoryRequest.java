/*
 * Builds the JSON body for a "sharing_history" action with optional exclude and type filters, and
 * carries a cache interval and a SHA-256 signature. Equality, hashing and the signature are all
 * derived from mFilters alone, so the exclude and type settings never affect whether two requests
 * count as equal. Setters return this so calls can be chained.
 */
package ly.warp.sdk.io.request;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarplySharingHistoryRequest {

    private final String KEY_ACTION = "action";
    private final String KEY_EXCLUDE = "exclude";

    private final String KEY_FIELD = "field";
    private final String KEY_VALUE = "value";

    private final String KEY_ACTION_VALUE = "sharing_history";
    private final String KEY_TYPE = "couponset_types";

    private HashMap<String, String> mFilters;

    private long mCacheUpdateInterval = 0;

    private String mExcludeFilter = "";

    private String mType = "";

    public WarplySharingHistoryRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Shares the other request's filter map by reference instead of copying it, and takes only the
     * filters and cache interval, so exclude and type stay empty. With a null argument, mFilters
     * stays null.
     */
    public WarplySharingHistoryRequest(WarplySharingHistoryRequest request) {
        if (request != null) {
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof WarplySharingHistoryRequest) {
            WarplySharingHistoryRequest history = (WarplySharingHistoryRequest) object;
            return history == this || mFilters == history.mFilters || ((mFilters != null) && mFilters.equals(history.mFilters));
        } else {
            return false;
        }
    }

    public int hashCode() {
        return mFilters.hashCode();
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Negative values are clamped, e.g. -5 becomes 0, which also makes isUseCache false.
     */
    public WarplySharingHistoryRequest setCacheUpdateInterval(long cacheUpdate) {
        mCacheUpdateInterval = cacheUpdate;
        if (mCacheUpdateInterval < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    /**
     * Enabling keeps any positive interval and fills in 600000 only when none is set; disabling
     * sets the interval to 0.
     */
    public WarplySharingHistoryRequest setUseCache(boolean useCache) {
        if (useCache) {
            if (mCacheUpdateInterval <= 0) {
                mCacheUpdateInterval = 600000;
            }
        } else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public WarplySharingHistoryRequest setExcludeFilter(String value){
        mExcludeFilter = value;
        return this;
    }

    public WarplySharingHistoryRequest setType(String value){
        mType = value;
        return this;
    }

    /**
     * With exclude "a" and type "b" the result is
     * {"action":"sharing_history","exclude":[{"field":"couponset_type","value":["a"]}],"couponset_types":["b"]};
     * a null or empty value leaves its key out.
     */
    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            if(!TextUtils.isEmpty(mExcludeFilter)){
                JSONObject excludeObject = new JSONObject();
                try {
                    excludeObject.putOpt(KEY_FIELD, "couponset_type");
                    excludeObject.putOpt(KEY_VALUE, new JSONArray().put(mExcludeFilter));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonObject.put(KEY_EXCLUDE, new JSONArray().put(excludeObject));
            }
            if(!TextUtils.isEmpty(mType)){
                jsonObject.put(KEY_TYPE, new JSONArray().put(mType));
            }

        } catch (JSONException e) {
            if(WarpConstants.DEBUG){
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    public String getSignature() {
        // Null or empty filters hash this fixed string, so all such requests share one signature;
        // otherwise the map's hash code in decimal is hashed. If hashing throws, the unhashed base
        // string is returned.
        String signatureBase = "default_sharing_history_request";

        if (mFilters != null && mFilters.size() > 0) {
            signatureBase = String.valueOf(mFilters.hashCode());
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(signatureBase.getBytes("UTF-8"));
            signatureBase = Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return signatureBase;
    }
}
