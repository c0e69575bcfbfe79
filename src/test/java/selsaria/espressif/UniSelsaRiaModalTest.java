/*
 * Drives the module as the page would, with one test per call the page makes and then one per
 * branch inside those calls, each starting from PageHost's granted and enabled host. Boards are
 * powered before scanning so that the scanner has results, and most tests reach the prepared state
 * through connected(). Results are read by waiting for one status with next, or by draining
 * everything received so far with statuses to check an exact order or that nothing came.
 */
package selsaria.espressif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** One test per job of the page, through the module as a uni-app host joins it, then their branches. */
public class UniSelsaRiaModalTest extends PageHost {
    private static final String OTHER_ADDRESS = "24:0A:C4:00:00:02";

    private static JSONObject staOptions(String ssid) {
        // Station mode with the given network; the board joins only a network in its own list, as
        // HomeNet is for the default board.
        return new JSONObject().fluentPut("mode", 1).fluentPut("sta_ssid", ssid).fluentPut("sta_password", "secret123");
    }

    // The jobs

    @Test
    public void scanReportsBoardsByRssiEachSecondThenTheFinalListAfterEightSeconds() {
        board(ADDRESS, true).power();
        // A second, stronger board with no networks, so sorting by RSSI puts it first.
        new Esp32Board("BLUFI_NEAR", OTHER_ADDRESS, -30, "1.3", Collections.emptyMap(), true).power();
        module.scan(new JSONObject(), page);
        next(-1);
        JSONArray list = next(16).getJSONArray("list");
        assertEquals(OTHER_ADDRESS, list.getJSONObject(0).getString("deviceId"));
        assertEquals(-30, list.getJSONObject(0).getIntValue("RSSI"));
        assertEquals("BLUFI_DEVICE", list.getJSONObject(1).getString("name"));
        // Moves Robolectric's clock 9 s, past the eight-second limit, so the scan ends by itself
        // and sends the final list with both boards.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
        assertEquals(2, next(0).getJSONArray("list").size());
    }

    @Test
    public void stopScanGivesTheFinalList() {
        board(ADDRESS, true).power();
        // A null filter keeps every board.
        JSONArray list = scan(null);
        assertEquals(1, list.size());
        assertEquals(ADDRESS, list.getJSONObject(0).getString("deviceId"));
    }

    @Test
    public void hostCallBacksStartTheScan() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH);
        module.scan(new JSONObject(), page);
        assertEquals(Manifest.permission.BLUETOOTH, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Collections.emptyList(), statuses());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        // Granting the permission and then reporting the result with code 1 starts the scan that
        // was asked for, as the -1 and 16 statuses show; stopScan ends it before the next start.
        module.onRequestPermissionsResult(1, new String[]{Manifest.permission.BLUETOOTH}, new int[]{0});
        next(-1);
        next(16);
        module.stopScan();
        next(0);
        // The activity result with code 16 and RESULT_OK starts another scan.
        module.onActivityResult(16, Activity.RESULT_OK, null);
        next(-1);
        next(16);
        module.stopScan();
        next(0);
    }

    @Test
    public void connectReportsConnectedServicesMtuAndPrepared() {
        board(ADDRESS, true).power();
        scan("BLUFI");
        module.connect(ADDRESS);
        // Connected, services, MTU and prepared, in the order the test name lists them, and
        // nothing else arrives.
        assertEquals(Arrays.asList(1, 6, 3, 25), statuses());
    }

    @Test
    public void negotiatedSecurityEncryptsWhatTheBoardEchoes() {
        connected();
        module.negotiateSecurity();
        next(10);
        module.postCustomData("secret text");
        // The board echoes custom data, so getting the text back after negotiation means both
        // sides derived the same key.
        assertEquals("secret text", next(22).getString("data"));
    }

    @Test
    public void configureOptionsSendsTheNetworkThatTheBoardJoins() {
        connected();
        // sta_b_ssid carries a BSSID, which the board reports only while its station state is
        // connected.
        module.configureOptions(staOptions("HomeNet").fluentPut("sta_b_ssid", "aa:bb:cc:dd:ee:0f"));
        next(12);
        // Status 14 is not asked for here: the board sends its state report by itself once it
        // joins a network it sees.
        JSONObject report = next(14).getJSONObject("data");
        assertEquals(0, report.getIntValue("sta_connect_status"));
        assertEquals("HomeNet", report.getString("sta_ssid"));
        assertEquals("aa:bb:cc:dd:ee:0f", report.getString("sta_b_ssid"));
    }

    @Test
    public void requestDeviceStatusGivesTheSoftApValues() {
        connected();
        module.negotiateSecurity();
        next(10);
        // Mode 2 with SoftAP values only; the report echoes each value the board stored.
        module.configureOptions(new JSONObject().fluentPut("mode", 2)
                .fluentPut("ap_ssid", "BoardAP").fluentPut("ap_password", "appass12")
                .fluentPut("ap_channel", 6).fluentPut("ap_maxCount", 3).fluentPut("ap_seurity", 3));
        next(12);
        module.requestDeviceStatus();
        JSONObject data = next(14).getJSONObject("data");
        assertEquals(2, data.getIntValue("mode"));
        assertEquals("BoardAP", data.getString("ap_ssid"));
        assertEquals("appass12", data.getString("ap_password"));
        assertEquals(6, data.getIntValue("ap_channel"));
        assertEquals(3, data.getIntValue("ap_security"));
    }

    @Test
    public void requestDeviceVersionGivesTheBoardsVersion() {
        connected();
        module.requestDeviceVersion();
        // Comes from the board's version bytes, built from the "1.3" passed in board().
        assertEquals("1.3", next(18).getString("version"));
    }

    @Test
    public void requestDeviceWifiScanListsTheNetworksTheBoardSees() {
        connected();
        module.requestDeviceWifiScan();
        // Wi-Fi scan results arrive under the same status 16 as a BLE scan list, with the SSID in
        // deviceId.
        JSONArray list = next(16).getJSONArray("list");
        assertEquals(2, list.size());
        assertEquals("HomeNet", list.getJSONObject(0).getString("deviceId"));
        assertEquals(-45, list.getJSONObject(0).getIntValue("RSSI"));
        assertEquals("Office", list.getJSONObject(1).getString("deviceId"));
    }

    @Test
    public void customDataLongerThanAPacketGoesAndComesBackInFragments() {
        connected();
        // 300 characters, over the 252-byte frame limit the board uses even at its largest MTU, so
        // its echo is always fragmented.
        String text = String.join("", Collections.nCopies(30, "0123456789"));
        module.postCustomData(text);
        // Status 20 carries the text that was sent, then 22 carries the echo that came back.
        assertEquals(text, next(20).getString("data"));
        assertEquals(text, next(22).getString("data"));
    }

    @Test
    public void theBoardsErrorReportReachesThePage() {
        // sendError queues the report on the board's thread, so it reaches the page after any
        // answer already being made.
        connected().sendError(0x0B);
        assertEquals(0x0B, next(24).getIntValue("errorCode"));
    }

    @Test
    public void disconnectEndsTheLinkAndCloseLetsTheNextConnectBuildANewClient() {
        connected();
        module.requestDisconnect();
        next(7);
        next(2);
        module.close();
        // No new scan is made: the address from the scan inside connected() is still known after
        // close, and the fresh client produces the same four events.
        module.connect(ADDRESS);
        assertEquals(Arrays.asList(1, 6, 3, 25), statuses());
    }

    @Test
    public void settingsKeepTypedValues() {
        module.scan(new JSONObject(), page);
        module.stopScan();
        module.settingsPut("ssid", "HomeNet");
        module.settingsPut("retries", 3);
        assertEquals("HomeNet", module.settingsGet("ssid", ""));
        assertEquals(3, module.settingsGet("retries", 0));
        assertEquals(3, activity.getSharedPreferences("esp_settings", 0).getInt("retries", 0));
        // A null default gives null even though 3 is stored under the key.
        assertNull(module.settingsGet("retries", null));
        try {
            module.settingsPut("rssi", 1.5);
            fail("stored a double");
        } catch (IllegalArgumentException expected) {
            // The rejected put leaves nothing stored under the key.
            assertFalse(activity.getSharedPreferences("esp_settings", 0).contains("rssi"));
        }
    }

    // Their branches

    @Test
    public void scanWithoutLocationPermissionOnlyRequestsIt() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        module.scan(new JSONObject(), page);
        // Asking for location permission is the only effect; no event reaches the page.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Collections.emptyList(), statuses());
    }

    @Test
    public void scanWithBluetoothOrLocationOffOnlyShowsAToast() {
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        module.scan(new JSONObject(), page);
        assertEquals("定位权限未开启", ShadowToast.getTextOfLatestToast());
        // Location stays off, so both are off for the next call, and the latest toast is then the
        // Bluetooth one.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        module.scan(new JSONObject(), page);
        assertEquals("蓝牙未开启", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), statuses());
    }

    @Test
    public void theFilterKeepsNamesThatStartWithIt() {
        board(ADDRESS, true).power();
        // OTHER_BLUFI contains the filter but does not start with it, so only BLUFI_DEVICE
        // remains.
        new Esp32Board("OTHER_BLUFI", OTHER_ADDRESS, -30, "1.3", Collections.emptyMap(), true).power();
        JSONArray list = scan("BLUFI");
        assertEquals(1, list.size());
        assertEquals("BLUFI_DEVICE", list.getJSONObject(0).getString("name"));
    }

    @Test
    public void connectToAnAddressNotInTheLastScanDoesNothing() {
        Esp32Board board = board(ADDRESS, true);
        board.power();
        // A filter that matches no name leaves the scan list empty.
        scan("NONE");
        module.connect(ADDRESS);
        assertEquals(Collections.emptyList(), statuses());
        // No GATT connection was even opened to the device.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void aBoardWithoutTheBluFiServiceIsDropped() {
        board(ADDRESS, false).power();
        scan(null);
        module.connect(ADDRESS);
        // The shadows report the disconnect at once, before the control sends 5.
        assertEquals(Arrays.asList(1, 6, 2, 5), statuses());
    }

    @Test
    public void aNetworkTheBoardDoesNotSeeLeavesItDisconnected() {
        connected();
        module.configureOptions(staOptions("Elsewhere"));
        next(12);
        // The board sends nothing when it cannot join, so the state is asked for; the stored SSID
        // is still reported, with state 1.
        module.requestDeviceStatus();
        JSONObject data = next(14).getJSONObject("data");
        assertEquals("Elsewhere", data.getString("sta_ssid"));
        assertEquals(1, data.getIntValue("sta_connect_status"));
    }

    @Test
    public void aWriteThatCannotBeMadeFailsTheRequest() {
        connected();
        // The connection's only GATT gets write result 1, and configureOptions then reports 13
        // rather than 12.
        shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0))
                .setWriteCharacteristicResult(1);
        module.configureOptions(staOptions("HomeNet"));
        next(13);
    }
}
