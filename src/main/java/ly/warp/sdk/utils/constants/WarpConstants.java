package ly.warp.sdk.utils.constants;

/**
 * While DEBUG is false, code guarded by it never runs.
 */
public class WarpConstants {

    /**
     * Prints stack traces of errors that the library otherwise only logs.
     */
    public static final boolean DEBUG = false;
}
