package ly.warp.sdk.io.models;

/**
 * Sent by the page when the user has got a campaign coupon.
 */
public class CouponEventModel {
}
