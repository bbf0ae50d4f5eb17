/*
 * Supplies a ready-built authentication request for tests.
 */
package cn.evledex.pns.sdk.util;

import cn.evledex.pns.sdk.protocol.PNSAppAuthProtocol;

/**
 * 用作测试数据
 */
public class TestDataUtils {
    /**
     * 返回认证报文数据
     */
    public static PNSAppAuthProtocol getAuthData() {
        // Each call returns a new instance with a fixed app ID, key, IMEI and package name.
        PNSAppAuthProtocol appAuth = new PNSAppAuthProtocol();
        appAuth.setAppId("YOUR_APP_ID");
        appAuth.setAppKey("YOUR_APP_KEY");
        appAuth.setIMEI("00123256124");
        appAuth.setPkgName("richinco.testpjt.app");
        return appAuth;
    }
}
