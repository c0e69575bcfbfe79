/*
 * Built only by parse(), which fills the fields from a received payload; the getters then return
 * them unchanged.
 */
package selsaria.espressif.response;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * The device's Wi-Fi state report: opmode, station state and SoftAP station count, then the
 * values that the device has, each as tag, length, value. Values it did not report stay null, or
 * -1 for numbers.
 */
public class SelsariaStatusResponse {
    /**
     * These three come from the fixed leading bytes and are read unsigned.
     */
    private int mOpMode;
    private int mStaConnectionStatus;
    private int mSoftAPConnectionCount;
    private String mStaBSSID;
    private String mStaSSID;
    private String mStaPassword;
    private String mSoftAPSSID;
    private String mSoftAPPassword;
    /**
     * Stays -1 until an entry with tag 7, or tag 8 for the channel below, sets it.
     */
    private int mSoftAPSecurity = -1;
    private int mSoftAPChannel = -1;

    public static SelsariaStatusResponse parse(byte[] data) {
        SelsariaStatusResponse response = new SelsariaStatusResponse();
        // Needs at least three bytes; the entries start at index 3.
        response.mOpMode = data[0] & 0xff;
        response.mStaConnectionStatus = data[1] & 0xff;
        response.mSoftAPConnectionCount = data[2] & 0xff;
        // Each entry needs room for its tag and length. Each step skips 2 + len bytes, so tags not
        // handled below are passed over.
        for (int i = 3; i + 2 <= data.length; ) {
            int tag = data[i];
            int len = data[i + 1] & 0xff;
            byte[] value = Arrays.copyOfRange(data, i + 2, i + 2 + len);
            String text = new String(value, StandardCharsets.UTF_8);
            switch (tag) {
                case 0x01:
                    // Example: the value bytes AA BB CC DD EE FF become "aa:bb:cc:dd:ee:ff", with
                    // a colon before every byte but the first.
                    StringBuilder bssid = new StringBuilder();
                    for (byte b : value) {
                        bssid.append(bssid.length() == 0 ? "" : ":").append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
                    }
                    response.mStaBSSID = bssid.toString();
                    break;
                case 0x02:
                    response.mStaSSID = text;
                    break;
                case 0x03:
                    response.mStaPassword = text;
                    break;
                case 0x04:
                    response.mSoftAPSSID = text;
                    break;
                case 0x05:
                    response.mSoftAPPassword = text;
                    break;
                case 0x07:
                    // Only the first value byte is used, here and for the channel.
                    response.mSoftAPSecurity = value[0] & 0xff;
                    break;
                case 0x08:
                    response.mSoftAPChannel = value[0] & 0xff;
                    break;
            }
            i += 2 + len;
        }
        return response;
    }

    public int getOpMode() {
        return mOpMode;
    }

    public int getStaConnectionStatus() {
        return mStaConnectionStatus;
    }

    public int getSoftAPConnectionCount() {
        return mSoftAPConnectionCount;
    }

    public String getStaBSSID() {
        return mStaBSSID;
    }

    public String getStaSSID() {
        return mStaSSID;
    }

    public String getStaPassword() {
        return mStaPassword;
    }

    public String getSoftAPSSID() {
        return mSoftAPSSID;
    }

    public String getSoftAPPassword() {
        return mSoftAPPassword;
    }

    public int getSoftAPSecurity() {
        return mSoftAPSecurity;
    }

    public int getSoftAPChannel() {
        return mSoftAPChannel;
    }
}
