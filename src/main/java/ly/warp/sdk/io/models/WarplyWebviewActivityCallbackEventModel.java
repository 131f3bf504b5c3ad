package ly.warp.sdk.io.models;

/**
 * The answer to a page's request to turn on Bluetooth or location services: the request code and
 * "enabled" or "disabled".
 */
public class WarplyWebviewActivityCallbackEventModel extends WarplyWebviewCallbackEventModel {
}
