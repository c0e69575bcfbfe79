/*
 * Public face of the BluFi client: every call is handed to one SelsariaClientImpl that is built
 * with this instance, so the callbacks receive this object. Requests queue in the order they are
 * called. One that runs before onGattPrepared fails with -1, because no write characteristic is
 * known yet.
 */
package selsaria.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import selsaria.espressif.params.SelsariaConfigureParams;

/**
 * A BluFi client for one device. Set both callbacks before connect(). Requests run one at a time
 * off the caller's thread; their results reach the SelsariaCallback.
 */
public class SelsariaClient {
    private final SelsariaClientImpl mImpl;

    public SelsariaClient(Context context, BluetoothDevice device) {
        mImpl = new SelsariaClientImpl(this, context, device);
    }

    /** Gets every GATT event of the link, after the client has taken its part. */
    public void setGattCallback(BluetoothGattCallback callback) {
        mImpl.setGattCallback(callback);
    }

    public void setSelsariaCallback(SelsariaCallback callback) {
        mImpl.setSelsariaCallback(callback);
    }

    /** Connects over LE, discovers the BluFi service and turns its notifications on. */
    public void connect() {
        mImpl.connect();
    }

    /** Asks the device to drop the BLE link. */
    public void requestCloseConnection() {
        mImpl.requestCloseConnection();
    }

    /**
     * The result comes in onNegotiateSecurityResult; after success, the data frames of later
     * requests are encrypted.
     */
    public void negotiateSecurity() {
        mImpl.negotiateSecurity();
    }

    public void configure(SelsariaConfigureParams params) {
        mImpl.configure(params);
    }

    /**
     * The answer arrives later as a notification, in onDeviceStatusResponse.
     */
    public void requestDeviceStatus() {
        mImpl.requestDeviceStatus();
    }

    public void requestDeviceVersion() {
        mImpl.requestDeviceVersion();
    }

    public void requestDeviceWifiScan() {
        mImpl.requestDeviceWifiScan();
    }

    public void postCustomData(byte[] data) {
        mImpl.postCustomData(data);
    }

    /** The most bytes that one write may carry: a frame with its header and checksum. */
    public void setPostPackageLengthLimit(int lengthLimit) {
        mImpl.setPostPackageLengthLimit(lengthLimit);
    }

    /** Releases the GATT link and stops the requests still waiting. */
    public void close() {
        // After this, any call that queues a request throws RejectedExecutionException, because
        // the request executor is shut down.
        mImpl.close();
    }
}
