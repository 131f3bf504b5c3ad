/*
 * Declares Retrofit endpoints that each POST a JSON body to a per-application context URL and
 * return the raw response body, which the caller must parse. The two mobile v2 calls send the same
 * six custom headers, and the two oauth calls add an Authorization header. A Call only runs when
 * the caller executes or enqueues it.
 */
package ly.warp.sdk.io.volley;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiService {

    /**
     * The leading slash makes Retrofit resolve the path against the host of the base URL, dropping
     * any path the base URL has; appUuid fills the path segment.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/mobile/v2/{appUuid}/context/")
    Call<ResponseBody> getCouponsets(@Path("appUuid")String appUuid,
                                            @Body RequestBody body,
                                            @Header("loyalty-date")String loyaltyDate,
                                            @Header("loyalty-bundle-id")String loyaltyBundleId,
                                            @Header("unique-device-id")String uniqueDeviceId,
                                            @Header("channel")String channel,
                                            @Header("loyalty-web-id")String loyaltyWebId,
                                            @Header("loyalty-signature") String loyaltySignature);

    /**
     * The Authorization value is sent exactly as given, so the caller supplies the full header
     * value, including any scheme prefix.
     */
    @Headers("Content-Type: application/json")
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getUserCoupons(@Path("appUuid")String appUuid,
                                            @Body RequestBody body,
                                            @Header("loyalty-date")String loyaltyDate,
                                            @Header("loyalty-bundle-id")String loyaltyBundleId,
                                            @Header("unique-device-id")String uniqueDeviceId,
                                            @Header("channel")String channel,
                                            @Header("loyalty-web-id")String loyaltyWebId,
                                            @Header("loyalty-signature") String loyaltySignature,
                                            @Header("Authorization") String authorization);

    /**
     * Has the same path, headers and types as getUserCoupons, so only the body passed in tells the
     * two requests apart.
     */
    @Headers("Content-Type: application/json")
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getUnifiedCoupons(@Path("appUuid")String appUuid,
                                                   @Body RequestBody body,
                                                   @Header("loyalty-date")String loyaltyDate,
                                                   @Header("loyalty-bundle-id")String loyaltyBundleId,
                                                   @Header("unique-device-id")String uniqueDeviceId,
                                                   @Header("channel")String channel,
                                                   @Header("loyalty-web-id")String loyaltyWebId,
                                                   @Header("loyalty-signature") String loyaltySignature,
                                                   @Header("Authorization") String authorization);

    /**
     * Uses the same path and headers as getCouponsets; Retrofit omits any header whose argument is
     * null.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/mobile/v2/{appUuid}/context/")
    Call<ResponseBody> getMerchants(@Path("appUuid") String appUuid,
                                                    @Body RequestBody body,
                                                    @Header("loyalty-date") String loyaltyDate,
                                                    @Header("loyalty-bundle-id") String loyaltyBundleId,
                                                    @Header("unique-device-id") String uniqueDeviceId,
                                                    @Header("channel") String channel,
                                                    @Header("loyalty-web-id") String loyaltyWebId,
                                                    @Header("loyalty-signature") String loyaltySignature);
}
