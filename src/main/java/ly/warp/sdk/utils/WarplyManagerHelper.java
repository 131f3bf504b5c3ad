package ly.warp.sdk.utils;

/**
 * The count is static, so it is lost when the process ends.
 */
public class WarplyManagerHelper {

    /**
     * The steps counted in this process and not yet uploaded.
     */
    public static int mSteps = 0;
}
