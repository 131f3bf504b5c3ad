/*
 * An ArrayList of JSON objects that adds no members of its own.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

import java.util.ArrayList;

public class CouponList extends ArrayList<JSONObject> {
}
