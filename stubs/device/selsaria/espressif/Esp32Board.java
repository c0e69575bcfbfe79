/*
 * Stand-in for a device: an ESP32 board running BluFi firmware, played under Robolectric's
 * Bluetooth shadows for the tests and the example. It advertises, serves the BluFi service, reads
 * each frame that the phone writes and answers as a board does. For the frame rules (checksum,
 * cipher, fragments) it uses the client's own code.
 */
package selsaria.espressif;

import static org.robolectric.Shadows.shadowOf;
import static selsaria.espressif.SelsariaClientImpl.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Esp32Board {
    private static final UUID UUID_DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final int STA_CONNECTED = 0;
    private static final int STA_DISCONNECTED = 1;

    private final String mName;
    private final String mAddress;
    private final int mRssi;
    private final byte[] mVersion;
    private final Map<String, Integer> mNetworks;
    private final boolean mBluFi;
    /** The board's own thread: it answers each frame in the order they came. */
    private final ExecutorService mThread = Executors.newSingleThreadExecutor();

    private BluetoothGatt mGatt;
    private BluetoothGattCallback mPhone;
    private BluetoothGattCharacteristic mNotify;
    private FrameReader mReader;
    private FrameWriter mWriter;
    private int mMtu;
    private int mSecurityMode;

    private int mOpMode;
    private int mStaState = STA_DISCONNECTED;
    private byte[] mStaBssid;
    private byte[] mStaSsid;
    private byte[] mStaPassword;
    private byte[] mApSsid;
    private byte[] mApPassword;
    private byte[] mApAuth;
    private byte[] mApMaxConnection;
    private byte[] mApChannel;

    /**
     * @param version  such as "1.3"
     * @param networks the Wi-Fi networks that it sees, SSID to RSSI
     * @param bluFi    false for a board that serves another service instead of BluFi
     */
    public Esp32Board(String name, String address, int rssi, String version, Map<String, Integer> networks, boolean bluFi) {
        mName = name;
        mAddress = address;
        mRssi = rssi;
        String[] parts = version.split("\\.");
        mVersion = new byte[]{Byte.parseByte(parts[0]), Byte.parseByte(parts[1])};
        mNetworks = networks;
        mBluFi = bluFi;
    }

    /** Starts advertising and accepting GATT connections; Bluetooth must be on. */
    public void power() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mAddress);
        shadowOf(device).setName(mName);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, mRssi, 0L));
    }

    /** Sends an error report, as a board does when its Wi-Fi scan fails. */
    public void sendError(int code) {
        mThread.execute(() -> send(DATA_ERROR, new byte[]{(byte) code}));
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(mBluFi ? UUID_SERVICE : UUID_DEVICE_INFORMATION,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (mBluFi) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID_WRITE_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            mNotify = new BluetoothGattCharacteristic(UUID_NOTIFICATION_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            mNotify.addDescriptor(new BluetoothGattDescriptor(UUID_NOTIFICATION_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(mNotify);
            shadow.allowCharacteristicNotification(mNotify);
        }
        shadow.addDiscoverableService(service);
        mGatt = gatt;
        mPhone = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        // A new link: sequence numbers, MTU and security mode start anew.
        mReader = new FrameReader();
        mWriter = new FrameWriter();
        mMtu = 23;
        mSecurityMode = 0;
        shadow.notifyConnection(mAddress);
    }

    /** Sits between the gatt and the phone's callback, to read what the phone writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mPhone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mPhone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mPhone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mMtu = mtu;
            mPhone.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The write is acknowledged before the board acts on it.
            byte[] frame = characteristic.getValue().clone();
            mPhone.onCharacteristicWrite(gatt, characteristic, status);
            mThread.execute(() -> receive(frame));
        }
    }

    private void receive(byte[] frame) {
        byte[] data;
        try {
            data = mReader.read(frame);
        } catch (FrameException e) {
            send(DATA_ERROR, new byte[]{(byte) e.code});
            return;
        }
        if (data == null) {
            return;
        }
        switch (frame[0]) {
            case DATA_NEGOTIATION:
                if (data[0] == 1) {
                    negotiate(ByteBuffer.wrap(data, 1, data.length - 1));
                }
                break;
            case CTRL_SECURITY_MODE:
                mSecurityMode = data[0];
                break;
            case CTRL_OPMODE:
                mOpMode = data[0];
                break;
            case DATA_STA_BSSID:
                mStaBssid = data;
                break;
            case DATA_STA_SSID:
                mStaSsid = data;
                break;
            case DATA_STA_PASSWORD:
                mStaPassword = data;
                break;
            case DATA_AP_SSID:
                mApSsid = data;
                break;
            case DATA_AP_PASSWORD:
                mApPassword = data;
                break;
            case DATA_AP_MAX_CONNECTION:
                mApMaxConnection = data;
                break;
            case DATA_AP_AUTH:
                mApAuth = data;
                break;
            case DATA_AP_CHANNEL:
                mApChannel = data;
                break;
            case CTRL_CONNECT_AP:
                // It gets an IP and reports it when it sees the network; on failure it says nothing.
                boolean seen = mStaSsid != null && mNetworks.containsKey(new String(mStaSsid, StandardCharsets.UTF_8));
                mStaState = seen ? STA_CONNECTED : STA_DISCONNECTED;
                if (seen) {
                    send(DATA_STATUS, stateReport());
                }
                break;
            case CTRL_GET_STATUS:
                send(DATA_STATUS, stateReport());
                break;
            case CTRL_GET_VERSION:
                send(DATA_VERSION, mVersion);
                break;
            case CTRL_GET_WIFI_LIST:
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                // The Wi-Fi list here is the constructor's map, not a scan, whereas a real BluFi
                // board sends what its radio finds.
                mNetworks.forEach((ssid, rssi) -> {
                    byte[] name = ssid.getBytes(StandardCharsets.UTF_8);
                    list.write(1 + name.length);
                    list.write(rssi);
                    list.write(name, 0, name.length);
                });
                send(DATA_WIFI_LIST, list.toByteArray());
                break;
            case DATA_CUSTOM:
                send(DATA_CUSTOM, data);
                break;
            case CTRL_CLOSE_BLE:
                shadowOf(mGatt).notifyDisconnection(mAddress);
                break;
        }
    }

    /** Its own key over the phone's group; the reply is its public key, as long as p. */
    private void negotiate(ByteBuffer block) {
        byte[][] values = new byte[3][];
        for (int i = 0; i < values.length; i++) {
            values[i] = new byte[block.getShort()];
            block.get(values[i]);
        }
        BigInteger p = new BigInteger(1, values[0]);
        BigInteger g = new BigInteger(1, values[1]);
        BigInteger privateKey = new BigInteger(p.bitLength() - 1, new SecureRandom());
        try {
            mReader.key = secretKey(new BigInteger(1, values[2]).modPow(privateKey, p));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        mWriter.key = mReader.key;
        send(DATA_NEGOTIATION, toBytes(g.modPow(privateKey, p), values[0].length));
    }

    /** opmode, station state, SoftAP station count, then each value it stores as tag, length, value. */
    private byte[] stateReport() {
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        report.write(mOpMode);
        report.write(mStaState);
        // The SoftAP station count is always 0 in this stub, whereas a real BluFi board reports
        // how many stations have joined its SoftAP.
        report.write(0);
        byte[][] values = {mStaState == STA_CONNECTED ? mStaBssid : null, mStaSsid, mStaPassword, mApSsid, mApPassword,
                mApAuth, mApMaxConnection, mApChannel};
        int[] tags = {0x01, 0x02, 0x03, 0x04, 0x05, 0x07, 0x06, 0x08};
        for (int i = 0; i < tags.length; i++) {
            if (values[i] != null) {
                report.write(tags[i]);
                report.write(values[i].length);
                report.write(values[i], 0, values[i].length);
            }
        }
        return report.toByteArray();
    }

    /** Sends a payload as notifications, with the checksum and encryption that the security mode asks for. */
    private void send(int type, byte[] data) {
        boolean isData = (type & 1) == 1;
        int bits = isData ? mSecurityMode & 0x0f : mSecurityMode >> 4;
        int fc = FC_TO_PHONE;
        if (type != DATA_NEGOTIATION && type != DATA_ERROR) {
            fc |= (bits & 1) != 0 ? FC_CHECKSUM : 0;
            fc |= isData && (bits & 2) != 0 ? FC_ENCRYPTED : 0;
        }
        try {
            for (byte[] frame : mWriter.pack(type, fc, data, Math.min(mMtu, 255) - 3)) {
                mNotify.setValue(frame);
                mPhone.onCharacteristicChanged(mGatt, mNotify);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
