/*
 * Feeds WifiJsonUtil.parse text as read from an NFC tag or QR code. Text that is not JSON, or JSON
 * without a wifi object, gives null. A complete payload gives a result whose error message is
 * empty only when its values are usable.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.wifi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The NFC tag / QR code payload: what is not one, and what is one with unusable values. */
@RunWith(RobolectricTestRunner.class)
public class WifiJsonUtilTest {

    /**
     * Values are inserted without escaping, so arguments must not contain quotes. The password is
     * always "pw".
     */
    private static String payload(String ssid, String auth, String ip) {
        return "{\"wifi\":{\"ssid\":\"" + ssid + "\",\"password\":\"pw\",\"authType\":\"" + auth
                + "\"},\"mfp\":{\"ipAddress\":\"" + ip + "\"}}";
    }

    @Test
    public void payloadErrors() {
        assertNull(WifiJsonUtil.parse("MFP-1 at 10.0.0.1"));
        assertNull(WifiJsonUtil.parse("{\"mfp\":{\"ipAddress\":\"10.0.0.1\"}}"));

        assertEquals("", WifiJsonUtil.parse(payload("Office", "WPA2", "10.0.0.1")).getErrorMessage());
        // Each of these payloads changes one field from the valid one above: an empty SSID, the
        // authType WPA3, or an empty IP address. Each alone must produce an error message.
        assertNotEquals("", WifiJsonUtil.parse(payload("", "WPA2", "10.0.0.1")).getErrorMessage());
        assertNotEquals("", WifiJsonUtil.parse(payload("Office", "WPA3", "10.0.0.1")).getErrorMessage());
        assertNotEquals("", WifiJsonUtil.parse(payload("Office", "NONE", "")).getErrorMessage());
    }
}
