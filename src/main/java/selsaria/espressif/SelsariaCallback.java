/*
 * Declares what a SelsariaClient reports back. SelsariaClientImpl calls these methods from its
 * request thread when a write fails or finishes, and from the GATT callback thread when a
 * notification frame has been decoded.
 */
package selsaria.espressif;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import selsaria.espressif.response.SelsariaScanResult;
import selsaria.espressif.response.SelsariaStatusResponse;
import selsaria.espressif.response.SelsariaVersionResponse;

import java.util.List;

/**
 * What a SelsariaClient reports. A status of 0 is success; any other value is a failure, and the
 * response that goes with it is then null.
 */
public abstract class SelsariaCallback {
    /**
     * Services are discovered and notifications turned on. What the device lacks is null: the
     * BluFi service, or its write or notify characteristic.
     */
    public abstract void onGattPrepared(SelsariaClient client, BluetoothGatt gatt, BluetoothGattService service,
                                        BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar);

    /**
     * 0 once the key is set and the security mode frame is written; -1 when a frame could not be
     * written, -2 when the device's key did not come within the wait, -3 when the wait was
     * interrupted or the key could not be derived.
     */
    public abstract void onNegotiateSecurityResult(SelsariaClient client, int status);

    /** 0 once every configuration frame was written, not once the device joined the network. */
    public abstract void onConfigureResult(SelsariaClient client, int status);

    /**
     * Also for the scan and version answers: -1 only when the request frame could not be written;
     * a status of 0 comes with the device's decoded answer.
     */
    public abstract void onDeviceStatusResponse(SelsariaClient client, int status, SelsariaStatusResponse response);

    public abstract void onDeviceScanResult(SelsariaClient client, int status, List<SelsariaScanResult> results);

    public abstract void onDeviceVersionResponse(SelsariaClient client, int status, SelsariaVersionResponse response);

    public abstract void onPostCustomDataResult(SelsariaClient client, int status, byte[] data);

    /**
     * The status is always 0 here; the data is the device's payload with its fragments already
     * joined.
     */
    public abstract void onReceiveCustomData(SelsariaClient client, int status, byte[] data);

    /**
     * The device's error report with its code, or a fault found in a received frame, with
     * SelsariaClientImpl.CODE_RECEIVED_FRAME added to the protocol's number for it.
     */
    public abstract void onError(SelsariaClient client, int errCode);
}
