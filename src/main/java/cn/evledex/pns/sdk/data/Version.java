/*
 * Holds the SDK version string as a single constant.
 */
package cn.evledex.pns.sdk.data;

public class Version {
    public final static String PNS_VERSION = "1.0.6";
}
