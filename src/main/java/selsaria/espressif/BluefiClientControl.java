/*
 * Bridges a BLE provisioning client to a Weex JavaScript callback: the constructor wires two
 * callback objects into a new SelsariaClient and starts connecting at once, and the public methods
 * forward requests to that client. Results arrive asynchronously, as GATT link events in
 * GattCallback and protocol results in SelsariaCallbackMain. Each event becomes a JSONObject with
 * a numeric "status", a "msg" and sometimes a payload, sent through invokeAndKeepAlive so the same
 * JS callback can fire many times. close() drops the client, context and callback, after which
 * only disconnectGatt() still guards against the missing client.
 */
package selsaria.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import selsaria.espressif.params.SelsariaConfigureParams;
import selsaria.espressif.response.SelsariaScanResult;
import selsaria.espressif.response.SelsariaStatusResponse;
import selsaria.espressif.response.SelsariaVersionResponse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.util.List;
import java.util.Locale;

/**
 * blufi相关操作
 */
public class BluefiClientControl {
    /**
     * Log tag shared by every log call in this class and its inner callback classes.
     */
    private static final String TAG = "BluefiClientControl";

    /**
     * Written only from GATT connection-state callbacks; volatile so a write from the Bluetooth
     * callback thread is visible to other threads.
     */
    private volatile boolean mConnected;
    private BluetoothDevice mDevice;
    /**
     * Owns the whole BLE session; set to null by close(), so the forwarding methods other than
     * disconnectGatt() must be called before close().
     */
    private SelsariaClient mSelsariaClient;
    private Context context;
    /**
     * Receives every event as JSON; each report below checks it for null because close() clears it
     * while callbacks may still arrive.
     */
    private JSCallback jsCallback;

    public BluefiClientControl(Context context, BluetoothDevice device, JSCallback call) {
        mDevice = device;
        this.context = context;
        jsCallback = call;
        mSelsariaClient = new SelsariaClient(context, mDevice);
        // Both callbacks are installed before connect() so that the first connection-state event
        // already has a handler to reach.
        mSelsariaClient.setGattCallback(new GattCallback());
        mSelsariaClient.setSelsariaCallback(new SelsariaCallbackMain());
        //连接
        mSelsariaClient.connect();
        Log.d(TAG, "BluefiClientControl connect =>" + call);
    }

    /**
     * Asks the device side to close the link; the null check makes this a no-op after close().
     */
    public void disconnectGatt() {
        if (mSelsariaClient != null) {
            mSelsariaClient.requestCloseConnection();
        }
    }

    /**
     * The outcome arrives later in onNegotiateSecurityResult, reported as status 10 on success or
     * 11 on failure.
     */
    public void negotiateSecurity() {//协商加密
        mSelsariaClient.negotiateSecurity();
    }

    /**
     * The result comes back through onConfigureResult as status 12 or 13; the log only marks that
     * sending started.
     */
    public void configure(SelsariaConfigureParams params) {//设备配网
        mSelsariaClient.configure(params);
        Log.d(TAG, "start  config network");
    }

    /**
     * Answered asynchronously by onDeviceStatusResponse, which reports status 14 with a "data"
     * object or 15.
     */
    public void requestDeviceStatus() {
        mSelsariaClient.requestDeviceStatus();
    }

    /**
     * Answered by onDeviceVersionResponse with status 18 and the version text, or 19.
     */
    public void requestDeviceVersion() {//请求设备版本信息
        mSelsariaClient.requestDeviceVersion();
    }

    /**
     * Answered by onDeviceScanResult with status 16 and a "list" array, or 17.
     */
    public void requestDeviceWifiScan() {//请求设备扫描wifi
        mSelsariaClient.requestDeviceWifiScan();
    }

    /**
     * A null text is ignored without any JS report; other text is encoded with the platform
     * default charset before posting, and the outcome returns through onPostCustomDataResult.
     */
    public void sendData(String text) {//发送byte数据
        if (text == null) {
            return;
        }
        mSelsariaClient.postCustomData(text.getBytes());
    }


    /**
     * Turns each protocol result into a JS report; a status argument of 0 selects the success code
     * and any other value the paired failure code.
     */
    private class SelsariaCallbackMain extends SelsariaCallback {//设备通知
        @Override
        public void onGattPrepared(SelsariaClient client, BluetoothGatt gatt, BluetoothGattService service,
                                   BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
            // Missing service, write characteristic or notify characteristic each disconnect and
            // return early with codes 5, 8 and 9, so the MTU request and the "prepared" report
            // (25) only happen when all three are present.
            if (service == null) {
                Log.w(TAG, "Discover service failed");
                gatt.disconnect();
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 5);
                    json.put("msg", "未发现esp服务:" + SelsariaClientImpl.UUID_SERVICE);
                    jsCallback.invokeAndKeepAlive(json);
                } else {
                    Log.d(TAG, "js call is null  1");
                }
                return;
            }
            if (writeChar == null) {
                Log.w(TAG, "Get write characteristic failed");
                gatt.disconnect();
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 8);
                    json.put("msg", "未发现write特征:" + SelsariaClientImpl.UUID_WRITE_CHARACTERISTIC);
                    jsCallback.invokeAndKeepAlive(json);
                }
                return;
            }
            if (notifyChar == null) {
                Log.w(TAG, "Get notification characteristic failed");
                gatt.disconnect();

                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 9);
                    json.put("msg", "未发现notify特征:" + SelsariaClientImpl.UUID_NOTIFICATION_CHARACTERISTIC);
                    jsCallback.invokeAndKeepAlive(json);
                }
                return;
            }
            // Requests an MTU of 128 by default, lowered to 23 only on API level Q when the
            // manufacturer string starts with the prefix checked here.
            int mtu = 128;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && Build.MANUFACTURER.toLowerCase().startsWith("samsung")) {
                mtu = 23;
            }
            // If the request cannot even be issued, packets are capped at 20 bytes right away,
            // since onMtuChanged will then not deliver a result to adjust the limit.
            boolean requestMtu = gatt.requestMtu(mtu);//改变Mtu参数
            if (!requestMtu) {
                Log.w(TAG, "Request mtu failed");
                client.setPostPackageLengthLimit(20);
            }
            // Status 25 is sent right after the MTU request is issued, not after onMtuChanged, so
            // JS may see 25 before 3 or 4.
            if (jsCallback != null) {
                JSONObject json = new JSONObject();
                json.put("status", 25);
                json.put("msg", "准备完成");
                jsCallback.invokeAndKeepAlive(json);
            }
        }

        @Override
        public void onNegotiateSecurityResult(SelsariaClient client, int status) {//协商加密
            if (status == 0) {
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 10);
                    json.put("msg", "设置加密成功");
                    jsCallback.invokeAndKeepAlive(json);
                }
            } else {
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 11);
                    json.put("msg", "设置加密失败");
                    jsCallback.invokeAndKeepAlive(json);
                }
            }
        }


        @Override
        public void onConfigureResult(SelsariaClient client, int status) {//设备配网
            if (status == 0) {
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 12);
                    json.put("msg", "发送配制数据成功");
                    jsCallback.invokeAndKeepAlive(json);
                }
            } else {
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 13);
                    json.put("msg", "发送配制数据失败");
                    jsCallback.invokeAndKeepAlive(json);
                }
            }
        }

        @Override
        public void onDeviceStatusResponse(SelsariaClient client, int status, SelsariaStatusResponse response) {//设备状态
            // Only on status 0 is the response read, so a failed request never touches a response
            // object.
            if (status == 0) {
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 14);
                    JSONObject data = new JSONObject();
                    // Copies each status field under a fixed JS key; e.g. the station SSID goes to
                    // "sta_ssid" and its BSSID to "sta_b_ssid".
                    data.put("mode", response.getOpMode());
                    data.put("ap_channel", response.getSoftAPChannel());
                    data.put("ap_connectCount", response.getSoftAPConnectionCount());
                    data.put("ap_password", response.getSoftAPPassword());
                    data.put("ap_security", response.getSoftAPSecurity());
                    data.put("sta_ssid", response.getStaSSID());
                    data.put("ap_ssid", response.getSoftAPSSID());
                    data.put("sta_password", response.getStaPassword());
                    data.put("sta_connect_status", response.getStaConnectionStatus());
                    data.put("sta_b_ssid", response.getStaBSSID());
                    json.put("data", data);
                    json.put("msg", "收到设备状态");
                    jsCallback.invokeAndKeepAlive(json);
                }
            } else {
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 15);
                    json.put("msg", "未收到设备状态");
                    jsCallback.invokeAndKeepAlive(json);
                }
            }
        }


        @Override
        public void onDeviceScanResult(SelsariaClient client, int status, List<SelsariaScanResult> results) {//设备wifi扫描结果
            // On success every scan result is both appended to one log message and added to the
            // JSON array; an empty result list still reports 16 with an empty "list".
            if (status == 0) {
                StringBuilder msg = new StringBuilder();
                JSONArray ja = new JSONArray();
                msg.append("Receive device scan result:\n");
                for (SelsariaScanResult scanResult : results) {

                    msg.append(scanResult.toString()).append("\n");
                    JSONObject json = new JSONObject();
                    json.put("RSSI", scanResult.getRssi());
                    // The SSID is published under the key "deviceId", which JS code must read
                    // under that name.
                    json.put("deviceId", scanResult.getSsid());
                    json.put("type", scanResult.getType());
                    ja.add(json);
                }
                Log.d(TAG, msg.toString());
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 16);
                    json.put("list", ja);
                    json.put("msg", "扫描wifi成功");
                    jsCallback.invokeAndKeepAlive(json);
                }
            } else {
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 17);
                    json.put("msg", "扫描wifi失败");
                    jsCallback.invokeAndKeepAlive(json);
                }
            }
        }

        @Override
        public void onDeviceVersionResponse(SelsariaClient client, int status, SelsariaVersionResponse response) {//设备版本信息
            if (status == 0) {
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 18);
                    // The version is passed as the response object's toString() text, not as
                    // separate fields.
                    json.put("version", response.toString());
                    json.put("msg", "获取版本信息成功");
                    jsCallback.invokeAndKeepAlive(json);
                }
            } else {
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 19);
                    json.put("msg", "获取版本信息失败");
                    jsCallback.invokeAndKeepAlive(json);
                }
            }
        }

        @Override
        public void onPostCustomDataResult(SelsariaClient client, int status, byte[] data) {
            // Decodes the echoed bytes with the platform default charset before the status check,
            // so this runs on failure too, though only the success report includes the text.
            String dataStr = new String(data);
            if (status == 0) {
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 20);
                    json.put("data", dataStr);
                    json.put("msg", "发送自定义数据成功");
                    jsCallback.invokeAndKeepAlive(json);
                }
            } else {
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 21);
                    json.put("msg", "发送自定义数据失败");
                    jsCallback.invokeAndKeepAlive(json);
                }
            }
        }

        @Override
        public void onReceiveCustomData(SelsariaClient client, int status, byte[] data) {
            // Received bytes are decoded with the default charset and sent as "data" with code 22;
            // failures send 23 without data.
            if (status == 0) {
                String customStr = new String(data);
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 22);
                    json.put("data", customStr);
                    json.put("msg", "接收自定义数据成功");
                    jsCallback.invokeAndKeepAlive(json);
                }
            } else {
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 23);
                    json.put("msg", "接收自定义数据失败");
                    jsCallback.invokeAndKeepAlive(json);
                }
            }
        }

        @Override
        public void onError(SelsariaClient client, int errCode) {
            // Any other protocol error is forwarded with its raw code under "errorCode" and status
            // 24.
            if (jsCallback != null) {
                JSONObject json = new JSONObject();
                json.put("status", 24);
                json.put("errorCode", errCode);
                json.put("msg", "其它错误类型");
                jsCallback.invokeAndKeepAlive(json);
            }
        }
    }

    /**
     * Handles link-level GATT events; it reports connection, MTU, discovery and write outcomes to
     * JS but does not itself advance the provisioning steps.
     */
    private class GattCallback extends BluetoothGattCallback {


        /**
         * 手机与设备连接状态
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String devAddr = gatt.getDevice().getAddress();
            Log.d(TAG, String.format(Locale.ENGLISH, "onConnectionStateChange addr=%s, status=%d, newState=%d",
                    devAddr, status, newState));
            // Starts at 1, so a successful callback whose newState is neither connected nor
            // disconnected is still reported as 1.
            int jsStatus = 1;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        jsStatus = 1;
                        mConnected = true;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // Closing the BluetoothGatt on disconnect releases the Android GATT
                        // client; after this the same gatt object cannot be reused for
                        // reconnecting.
                        gatt.close();
                        jsStatus = 2;
                        mConnected = false;
                        break;
                }
            } else {
                // Any non-success status is treated as a lost link regardless of newState: the
                // gatt is closed and 2 is reported.
                jsStatus = 2;
                gatt.close();
                mConnected = false;
            }
            if (jsCallback != null) {
                JSONObject json = new JSONObject();
                json.put("status", jsStatus);
                // Example: status GATT_SUCCESS with STATE_DISCONNECTED gives jsStatus 2, so the
                // message ends in the failure word; STATE_CONNECTED gives 1 and the success word.
                json.put("msg", "连接状态" + (jsStatus == 1 ? "成功" : "失败"));
                jsCallback.invokeAndKeepAlive(json);
            } else {
                Log.d(TAG, "js call is null");
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d(TAG, String.format(Locale.ENGLISH, "onMtuChanged status=%d, mtu=%d", status, mtu));
            int jsStatus;
            // The negotiated mtu value is only logged; success reports 3 and keeps the client's
            // current packet limit.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                jsStatus = 3;
            } else {
                // On failure the packet limit drops to 20 bytes, the same fallback used when
                // requestMtu could not be issued, and 4 is reported.
                mSelsariaClient.setPostPackageLengthLimit(20);
                jsStatus = 4;
            }
            if (jsCallback != null) {
                JSONObject json = new JSONObject();
                json.put("status", jsStatus);
                json.put("msg", "修改mtu值");
                jsCallback.invokeAndKeepAlive(json);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, String.format(Locale.ENGLISH, "onServicesDiscovered status=%d", status));
            // A failed discovery disconnects and reports 5, the same code used when the service
            // itself is missing in onGattPrepared.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 5);
                    json.put("msg", "发现服务失败");
                    jsCallback.invokeAndKeepAlive(json);
                }
                return;
            }

            if (jsCallback != null) {
                JSONObject json = new JSONObject();
                json.put("status", 6);
                json.put("msg", "发现服务成功");
                jsCallback.invokeAndKeepAlive(json);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Runs for each characteristic write; a failed write disconnects the link and reports
            // 8, a successful one reports 7, so JS may receive 7 many times during one session.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 8);
                    json.put("msg", "发现特征失败");
                    jsCallback.invokeAndKeepAlive(json);
                }
            } else {
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("status", 7);
                    json.put("msg", "发现特征成功");
                    jsCallback.invokeAndKeepAlive(json);
                }
            }
        }
    }

    /**
     * Closes the client and clears context and callback so this object no longer holds them; later
     * events find jsCallback null and are not reported.
     */
    public void close() {
        if (mSelsariaClient != null) {
            mSelsariaClient.close();
            // Nulling the client makes a second close() and any later disconnectGatt() a no-op.
            mSelsariaClient = null;
        }
        this.context = null;
        jsCallback = null;
    }
}
