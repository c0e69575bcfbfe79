/*
 * Holds one network from the device's Wi-Fi list, and parses that list out of a received payload.
 */
package selsaria.espressif.response;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One Wi-Fi network that the device sees.
 */
public class SelsariaScanResult {
    /** The type of every result that the device's Wi-Fi list gives. */
    public static final int TYPE_WIFI = 1;

    private final int mType;
    private final String mSsid;
    private final int mRssi;

    public SelsariaScanResult(int type, String ssid, int rssi) {
        mType = type;
        mSsid = ssid;
        mRssi = rssi;
    }

    /** The device's Wi-Fi list: repeated length (1 + SSID length), signed RSSI, SSID. */
    public static List<SelsariaScanResult> parseList(byte[] data) {
        List<SelsariaScanResult> results = new ArrayList<>();
        // The loop stops when fewer than 2 bytes remain, so an empty payload gives an empty list.
        for (int i = 0; i + 2 <= data.length; ) {
            int len = data[i] & 0xff;
            // Example: {5, 0xC4, 'h', 'o', 'm', 'e'} gives an rssi of -60, since the byte stays
            // signed, and the ssid "home" from len - 1 = 4 bytes; i then moves on by 6.
            String ssid = new String(data, i + 2, len - 1, StandardCharsets.UTF_8);
            results.add(new SelsariaScanResult(TYPE_WIFI, ssid, data[i + 1]));
            i += 1 + len;
        }
        return results;
    }

    public int getType() {
        return mType;
    }

    public String getSsid() {
        return mSsid;
    }

    public int getRssi() {
        return mRssi;
    }

    @Override
    public String toString() {
        return "ssid: " + mSsid + ", rssi: " + mRssi;
    }
}
