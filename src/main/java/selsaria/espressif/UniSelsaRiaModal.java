/*
 * Bridges Bluetooth LE scanning and a device client to JavaScript as a Weex module. scan checks
 * the location permission and then the Bluetooth permission, asks for any that is missing, and
 * resumes from onRequestPermissionsResult. doScan starts a low-latency scan whose callback fills
 * mDeviceMap, keyed by address. A single-thread worker then sends sorted snapshots through
 * scanJsCallBack about once a second with status 16, and ends the scan after roughly eight seconds
 * with a final list and status 0. connect picks a collected result by address and builds one
 * BluefiClientControl; the other JS methods forward to it and do nothing until it exists.
 */
package selsaria.espressif;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import selsaria.espressif.params.SelsariaConfigureParams;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class UniSelsaRiaModal extends WXModule {
    private static final String TAG = "UniSelsaRiaModal";

    /**
     * Request code for the Bluetooth permission; it must differ from the location code so
     * onRequestPermissionsResult can tell which grant arrived.
     */
    private static final int REQUEST_PERMISSION_BLUE = 1;

    private static final int REQUEST_PERMISSION_LOCATION = REQUEST_PERMISSION_BLUE + 1;

    /**
     * Scan window in milliseconds, measured by the worker from mScanStartTime. Checked after each
     * one-second sleep, it gives roughly seven interim updates before the final one.
     */
    private static final long TIMEOUT_SCAN = 8000L;

    /**
     * Any activity result with this code restarts the scan. It is a request code, separate from
     * the status value 16 used in interim scan reports.
     */
    private static final int REQUEST_SELSARIA = 16;

    /**
     * Kept alive across calls: it carries scan status -1, 16 and 0, and connect hands it to the
     * client.
     */
    private JSCallback scanJsCallBack;

    /**
     * Device-name prefix used by onLeScan. When null or empty, every device is kept.
     */
    private String mSelsariaFilter;

    /**
     * Written on the caller's thread in doScan and read on the worker thread, hence volatile.
     */
    private volatile long mScanStartTime;

    /**
     * Created on the first doScan and reused by later scans, so at most one worker runs per
     * executor at a time.
     */
    private ExecutorService mThreadPool;

    /**
     * Handle to the current worker; cancel(true) interrupts its sleep loop.
     */
    private Future<?> mUpdateFuture;

    /**
     * Latest ScanResult per device address. A new map is made on each doScan, so connect only sees
     * devices from the last scan.
     */
    private Map<String, ScanResult> mDeviceMap;

    private ScanCallback mScanCallback;

    private SharedPreferences mSettingsShared;

    /**
     * At most one client exists. connect creates it and close clears it.
     */
    private BluefiClientControl bluefiClientControl;

    /**
     * Set only after the worker is submitted and cleared by stopScan, so a failed start still lets
     * scan be called again.
     */
    private boolean isScanning = false;
    @JSMethod
    public void scan(JSONObject options, final JSCallback callback) {
        if (isScanning)
            return;
        scanJsCallBack = callback;
        // With null options the previous filter is kept, which is how the permission-result path
        // re-enters scan without losing it.
        if (options != null)
            mSelsariaFilter = options.getString("filter");
        Log.d(TAG, "scan");
        // Once the permission asked for here is granted, onRequestPermissionsResult goes on with
        // the scan.
        if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The context is cast to Activity for the request. The code returned decides what
            // onRequestPermissionsResult does next.
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSION_LOCATION);
            return;
        }
        // Checked only once location is granted, so at most one permission dialog is raised per
        // call.
        if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.BLUETOOTH},
                    REQUEST_PERMISSION_BLUE);
            return;
        }
        doScan();
    }

    //建立连接
    @JSMethod
    public void connect(String deviceId) {
        // Nothing can be found before a scan has created the map.
        if (mDeviceMap == null)
            return;
        if (TextUtils.isEmpty(deviceId))
            return;
        ScanResult scanResult = null;
        // A copy of the values is searched, because the scan callback may still be writing to the
        // map.
        List<ScanResult> list = new ArrayList<>(mDeviceMap.values());
        for (ScanResult result : list) {
            if (result.getDevice().getAddress().equals(deviceId)) {
                scanResult = result;
                break;
            }
        }
        if (scanResult != null) {
            Log.d(TAG, "connect to device:" + scanResult.getDevice().getName());
        } else {
            Log.d(TAG, "can not find device with address:" + deviceId);
            return;
        }
        // Only the first successful connect builds a client; a later connect to another address is
        // ignored until close clears the field.
        if (bluefiClientControl == null)
            bluefiClientControl = new BluefiClientControl(mWXSDKInstance.getContext(), scanResult.getDevice(), scanJsCallBack);
    }

    @JSMethod
    public void requestDisconnect() {
        if (bluefiClientControl != null)
            bluefiClientControl.disconnectGatt();
    }

    @JSMethod
    public void close() {
        if (bluefiClientControl != null)
            bluefiClientControl.close();
        // Clearing the field lets the next connect build a new client.
        bluefiClientControl = null;
    }

    //进行安全验证
    @JSMethod
    public void negotiateSecurity() {
        if (bluefiClientControl != null)
            bluefiClientControl.negotiateSecurity();
    }

    //配置wifi
    @JSMethod
    public void configureOptions(JSONObject options) {
        if (options != null) {
            // Missing int keys become 0 and missing string keys null, all copied into the params
            // unchecked.
            SelsariaConfigureParams params = new SelsariaConfigureParams();
            params.setOpMode(options.getIntValue("mode"));
            params.setSoftAPChannel(options.getIntValue("ap_channel"));
            params.setSoftAPMaxConnection(options.getIntValue("ap_maxCount"));
            params.setSoftAPPassword(options.getString("ap_password"));
            params.setSoftAPSecurity(options.getIntValue("ap_seurity"));
            params.setSoftAPSSID(options.getString("ap_ssid"));
            params.setStaBSSID(options.getString("sta_b_ssid"));
            params.setStaPassword(options.getString("sta_password"));
            // Missing int keys read as 0, missing string keys as null; a SoftAP-only mode needs
            // no sta_ssid.
            String staSSID = options.getString("sta_ssid");
            // getBytes uses the platform default charset.
            params.setStaSSIDBytes(staSSID == null ? null : staSSID.getBytes());
            // The params are built even without a client and are then dropped.
            if (bluefiClientControl != null) {
                Log.d(TAG, "configureOptions:" + options.toJSONString());
                bluefiClientControl.configure(params);
            }
        }
    }

    @JSMethod
    public void requestDeviceStatus() {
        if (bluefiClientControl != null)
            bluefiClientControl.requestDeviceStatus();
    }

    @JSMethod
    public void requestDeviceVersion() {
        if (bluefiClientControl != null)
            bluefiClientControl.requestDeviceVersion();
    }

    @JSMethod
    public void requestDeviceWifiScan() {
        if (bluefiClientControl != null)
            bluefiClientControl.requestDeviceWifiScan();
    }

    @JSMethod
    public void postCustomData(String data) {
        // Null or empty payloads are not sent.
        if (TextUtils.isEmpty(data))
            return;
        if (bluefiClientControl != null)
            bluefiClientControl.sendData(data);
    }

    @JSMethod
    public void stopScan(){
        // Must pass the same mScanCallback instance that doScan started with, or the scan would
        // keep running.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(mScanCallback);
        }
        if (mUpdateFuture != null) {
            // Interrupting the worker does not skip the final report: it leaves its loop, stops
            // the scan and still sends the full list with status 0.
            mUpdateFuture.cancel(true);
        }
        isScanning = false;
        Log.d(TAG, "Stop scan ble");
    }


    private void doScan(){
        Log.d(TAG, "start scan");
        try
        {
            if (mThreadPool == null) {
                mThreadPool = Executors.newSingleThreadExecutor();
            }

            if (mSettingsShared == null) {
                // Opened here on first scan; settingsPut and settingsGet rely on this field having
                // been set.
                mSettingsShared = mWXSDKInstance.getContext().getSharedPreferences("esp_settings", Context.MODE_PRIVATE);
            }
            // A fresh callback is made for each scan. stopScan only works when passed the same
            // instance that started the scan, which is why it is kept in a field.
            // Written on the scan callback's thread while the worker copies it.
            mDeviceMap = new ConcurrentHashMap<>();
            mScanCallback = new ScanCallback();
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            // Returning here leaves isScanning false, so the user can turn Bluetooth on and call
            // scan again.
            if (!bluetoothAdapter.isEnabled() || bluetoothLeScanner == null) {
                Toast.makeText(mWXSDKInstance.getContext(), "蓝牙未开启", Toast.LENGTH_SHORT).show();
                return;
            }

            // From API 23 on, LE scans need location services switched on, not only the
            // permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LocationManager locationManager = (LocationManager) mWXSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
                boolean enable = locationManager != null && isLocationEnabled(locationManager);
                if (!enable) {
                    Toast.makeText(mWXSDKInstance.getContext(), "定位权限未开启", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            mDeviceMap.clear();
            // Taken just before startScan so the worker measures the window from the real start.
            mScanStartTime = SystemClock.elapsedRealtime();
            Log.d(TAG, "Start scan ble");
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // No hardware filters, so every advertiser is reported and name filtering happens in
            // onLeScan.
            bluetoothLeScanner.startScan(null, settings, mScanCallback);

            if (scanJsCallBack != null){
                JSONObject res = new JSONObject();
                // Status -1 tells JS the scan has started, before any results exist.
                res.put("status",-1);
                scanJsCallBack.invokeAndKeepAlive(res);
            }

            mUpdateFuture = mThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            // The sleep comes before the first update, so the first snapshot
                            // arrives about one second in.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }

                        // elapsedRealtime is used rather than wall time, so clock changes cannot
                        // stretch or cut the window.
                        long scanDuration = SystemClock.elapsedRealtime() - mScanStartTime;
                        if (scanDuration > TIMEOUT_SCAN) {
                            break;
                        }

                        onIntervalScanUpdate(false);
                    }

                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Stopped from the worker so the scan ends even when nobody calls stopScan.
                    BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                    if (bluetoothLeScanner != null) {
                        bluetoothLeScanner.stopScan(mScanCallback);
                    }
                    // Sends the final list and also calls stopScan, which resets isScanning for
                    // the next scan.
                    onIntervalScanUpdate(true);
                    Log.d(TAG, "Scan ble thread is interrupted");
                }
            });
            // Skipped when an exception is thrown above, since the catch only logs it.
            isScanning = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onIntervalScanUpdate(boolean forceUpdate) {
        // Snapshot copy, so sorting does not race the callback writing into the map.
        List<ScanResult> scanResults = new ArrayList<>(mDeviceMap.values());
        Collections.sort(scanResults, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult o1, ScanResult o2) {
                // Arguments are reversed for descending order: RSSI -40 sorts before -70,
                // strongest first.
                return Integer.compare(o2.getRssi(), o1.getRssi());
            }
        });

        if (forceUpdate) {
            // The final path stops scanning first, then reports status 0. The else branch sends
            // the same list shape with status 16.
            stopScan();
            if (scanJsCallBack != null){
                JSONObject res = new JSONObject();
                JSONArray list = new JSONArray();
                for (ScanResult d:scanResults){
                    JSONObject j = new JSONObject();
                    j.put("name",d.getDevice().getName());
                    j.put("RSSI",d.getRssi());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        // Only present on API 26 and up; older devices get entries without
                        // isLegacy.
                        j.put("isLegacy",d.isLegacy());
                    }
                    j.put("deviceId",d.getDevice().getAddress());
                    j.put("uuid",d.getDevice().getUuids());
                    j.put("type",d.getDevice().getType());
                    list.add(j);
                }
                res.put("list",list);
                res.put("status",0);
                scanJsCallBack.invokeAndKeepAlive(res);
            }
        }else {
            if (scanJsCallBack != null){
                JSONObject res = new JSONObject();
                JSONArray list = new JSONArray();
                for (ScanResult d:scanResults){
                    JSONObject j = new JSONObject();
                    j.put("name",d.getDevice().getName());
                    j.put("RSSI",d.getRssi());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        j.put("isLegacy",d.isLegacy());
                    }
                    j.put("deviceId",d.getDevice().getAddress());
                    j.put("uuid",d.getDevice().getUuids());
                    j.put("type",d.getDevice().getType());
                    list.add(j);
                }
                res.put("list",list);
                res.put("status",16);
                scanJsCallBack.invokeAndKeepAlive(res);
            }
        }
    }


    public static boolean isLocationEnabled(LocationManager locationManager) {
        // API 28 and up has a single location switch. Earlier versions count location as on if
        // either the network or the GPS provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        } else {
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request asks for one permission, so only the first result is read. A denial does
        // nothing and no status is sent.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQUEST_PERMISSION_BLUE && granted) {
            // Location was already checked before this request, so the scan can start directly.
            doScan();
        } else if (requestCode == REQUEST_PERMISSION_LOCATION && granted) {
            // Bluetooth is checked after location, so scan checks it again.
            scan(null, scanJsCallBack);
        }
        // Always passed to super, including the codes handled above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for REQUEST_SELSARIA restarts the scan, whatever the resultCode, and is not
        // passed to super.
        if (requestCode == REQUEST_SELSARIA) {
            // LE scanning needs API 21, so older versions only swallow the result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                doScan();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every scan delivery mode funnels into onLeScan, which is the only writer of mDeviceMap.
     */
    private class ScanCallback extends android.bluetooth.le.ScanCallback {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results go through the same filter as single ones.
            for (ScanResult scanResult : results) {
                onLeScan(scanResult);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onLeScan(result);
        }

        private void onLeScan(ScanResult scanResult) {
            String name = scanResult.getDevice().getName();
            if (!TextUtils.isEmpty(mSelsariaFilter)) {
                // With a filter such as "ESP", names like "ESP32" are kept, while unnamed devices
                // and other names are dropped.
                if (name == null || !name.startsWith(mSelsariaFilter)) return;
            }
            // A repeat from the same address replaces the earlier entry, so each device appears
            // once with its latest RSSI.
            mDeviceMap.put(scanResult.getDevice().getAddress(), scanResult);
        }
    }

    /**
     * Picks the editor method from the runtime type of value; any other type, null included,
     * throws IllegalArgumentException.
     */
    public void settingsPut(String key, Object value) {
        SharedPreferences.Editor editor = mSettingsShared.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Set) {
            // The set is copied into a new HashSet before storing. Elements that are not Strings
            // fail with ClassCastException while being copied.
            Set<String> strings = (Set<String>) value;
            Set<String> copy = new HashSet<>();
            for (String v : strings) {
                copy.add(v);
            }
            editor.putStringSet(key, copy);
        } else {
            throw new IllegalArgumentException("Unsupported value type");
        }
        // apply writes asynchronously, but the new value is already visible to settingsGet.
        editor.apply();
    }

    /**
     * The getter is chosen by the type of defaultValue, so the caller must pass a default of the
     * stored type. A null default returns null without reading.
     */
    public Object settingsGet(String key, Object defaultValue) {
        if (defaultValue instanceof String) {
            return mSettingsShared.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return mSettingsShared.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return mSettingsShared.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return mSettingsShared.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return mSettingsShared.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Set) {
            return mSettingsShared.getStringSet(key, (Set<String>) defaultValue);
        } else {
            return null;
        }
    }
}
