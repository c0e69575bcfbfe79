/*
 * Runs the BluFi protocol over one GATT link. Public calls queue tasks on a single request thread,
 * where post() cuts each payload into numbered frames through FrameWriter, and write() blocks
 * until onCharacteristicWrite reports each frame. Notifications travel the other way through
 * receive(), where FrameReader checks, decrypts and joins frames before the payload goes to the
 * matching SelsariaCallback method. negotiate() links both threads: it posts its Diffie-Hellman
 * key, waits on a queue that receive() fills, then gives the derived AES key to the writer and
 * reader. Both are replaced each time a connection comes up, which restarts numbering and drops
 * the key.
 */
package selsaria.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import selsaria.espressif.params.SelsariaConfigureParams;
import selsaria.espressif.response.SelsariaScanResult;
import selsaria.espressif.response.SelsariaStatusResponse;
import selsaria.espressif.response.SelsariaVersionResponse;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Does the work of SelsariaClient: the GATT link to the device and the BluFi frames over it.
 */
public class SelsariaClientImpl {
    private static final String TAG = "SelsariaClientImpl";

    /**
     * The service and characteristics that onServicesDiscovered looks up on the device.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE_CHARACTERISTIC = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFICATION_CHARACTERISTIC = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    /**
     * The client configuration descriptor that is written to turn notifications on.
     */
    static final UUID UUID_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** onError codes for faults in a received frame: this plus the protocol's error number. */
    public static final int CODE_RECEIVED_FRAME = 100;

    // The protocol's error numbers.
    static final int ERR_SEQUENCE = 0x00;
    /**
     * A received frame that fails its checksum reaches onError as CODE_RECEIVED_FRAME + 1 = 101.
     */
    static final int ERR_CHECKSUM = 0x01;
    static final int ERR_DECRYPT = 0x02;
    static final int ERR_DATA_FORMAT = 0x09;

    // Frame types: subtype << 2, plus 1 for data frames.
    static final int CTRL_SECURITY_MODE = 0x04;
    static final int CTRL_OPMODE = 0x08;
    static final int CTRL_CONNECT_AP = 0x0C;
    /**
     * Example: subtype 5 shifted left by 2 gives 0x14; DATA_CUSTOM is subtype 19, so 19 << 2 | 1 =
     * 0x4D.
     */
    static final int CTRL_GET_STATUS = 0x14;
    static final int CTRL_GET_VERSION = 0x1C;
    static final int CTRL_CLOSE_BLE = 0x20;
    static final int CTRL_GET_WIFI_LIST = 0x24;
    static final int DATA_NEGOTIATION = 0x01;
    static final int DATA_STA_BSSID = 0x05;
    static final int DATA_STA_SSID = 0x09;
    static final int DATA_STA_PASSWORD = 0x0D;
    static final int DATA_AP_SSID = 0x11;
    static final int DATA_AP_PASSWORD = 0x15;
    static final int DATA_AP_MAX_CONNECTION = 0x19;
    static final int DATA_AP_AUTH = 0x1D;
    static final int DATA_AP_CHANNEL = 0x21;
    static final int DATA_STATUS = 0x3D;
    static final int DATA_VERSION = 0x41;
    static final int DATA_WIFI_LIST = 0x45;
    static final int DATA_ERROR = 0x49;
    static final int DATA_CUSTOM = 0x4D;

    // Frame control bits.
    static final int FC_ENCRYPTED = 0x01;
    static final int FC_CHECKSUM = 0x02;
    static final int FC_TO_PHONE = 0x04;
    static final int FC_FRAGMENT = 0x10;

    /** Control frames with a checksum, data frames with a checksum and encrypted. */
    private static final int SECURITY_MODE = 0x13;

    /**
     * The opmode byte that postConfigure writes first; its value picks which groups of values
     * follow it.
     */
    static final int OP_MODE_STA = 1;
    static final int OP_MODE_SOFTAP = 2;
    static final int OP_MODE_STA_SOFTAP = 3;

    /** The phone's Diffie-Hellman group: the 1024-bit MODP group of RFC 2409 (Oakley group 2). */
    static final BigInteger DH_P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A0879"
                    + "8E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B"
                    + "0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
    static final BigInteger DH_G = BigInteger.valueOf(2);
    /**
     * The number of bytes that p and both public keys are fitted to when sent, 1024 bits.
     */
    static final int DH_KEY_LENGTH = 128;

    /**
     * How long write() waits for a write report, and how long negotiate() waits for the device's
     * key.
     */
    private static final long TIMEOUT_MS = 5000L;
    private static final byte[] EMPTY = new byte[0];

    private final SelsariaClient mClient;
    private final Context mContext;
    private final BluetoothDevice mDevice;
    private BluetoothGattCallback mUserGattCallback;
    private SelsariaCallback mCallback;

    /**
     * One thread runs every request, so only one write waits on mWriteResults at a time, and the
     * frames of different payloads never interleave.
     */
    private final ExecutorService mRequests = Executors.newSingleThreadExecutor();
    /**
     * Statuses from onCharacteristicWrite, handed from the GATT thread to the write() that is
     * waiting.
     */
    private final BlockingQueue<Integer> mWriteResults = new LinkedBlockingQueue<>();
    /**
     * Negotiation payloads from the device, put here by receive() and taken by negotiate().
     */
    private final BlockingQueue<byte[]> mNegotiationReplies = new LinkedBlockingQueue<>();

    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCharacteristic mWriteChar;
    /**
     * At most this many bytes per write: 20 is the default ATT MTU of 23 minus its 3-byte header,
     * and onMtuChanged raises it.
     */
    private volatile int mPackageLengthLimit = 20;
    /**
     * post() reads this once, so every frame of one payload comes from the same writer even if a
     * new connection replaces it meanwhile.
     */
    private volatile FrameWriter mWriter = new FrameWriter();
    private volatile FrameReader mReader = new FrameReader();

    SelsariaClientImpl(SelsariaClient client, Context context, BluetoothDevice device) {
        mClient = client;
        mContext = context;
        mDevice = device;
    }

    void setGattCallback(BluetoothGattCallback callback) {
        mUserGattCallback = callback;
    }

    void setSelsariaCallback(SelsariaCallback callback) {
        mCallback = callback;
    }

    void setPostPackageLengthLimit(int lengthLimit) {
        mPackageLengthLimit = lengthLimit;
    }

    void connect() {
        // The callback may run before connectGatt returns, and takes the gatt it is given.
        mGatt = mDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * shutdownNow interrupts a request that is waiting, so its post() returns false and its
     * failure callback runs; requests not yet started are dropped without running.
     */
    void close() {
        mRequests.shutdownNow();
        BluetoothGatt gatt = mGatt;
        if (gatt != null) {
            gatt.close();
        }
    }

    /**
     * No callback follows; the result of post is not used.
     */
    void requestCloseConnection() {
        mRequests.execute(() -> post(CTRL_CLOSE_BLE, EMPTY));
    }

    void requestDeviceStatus() {
        request(CTRL_GET_STATUS, () -> mCallback.onDeviceStatusResponse(mClient, -1, null));
    }

    void requestDeviceVersion() {
        request(CTRL_GET_VERSION, () -> mCallback.onDeviceVersionResponse(mClient, -1, null));
    }

    void requestDeviceWifiScan() {
        request(CTRL_GET_WIFI_LIST, () -> mCallback.onDeviceScanResult(mClient, -1, null));
    }

    /** Posts a control frame that the device answers with a notification; onFailure when it could not be written. */
    private void request(int type, Runnable onFailure) {
        // A written request reports success only through receive(), when the device's answer
        // arrives; nothing here waits for that answer.
        mRequests.execute(() -> {
            if (!post(type, EMPTY)) {
                onFailure.run();
            }
        });
    }

    void postCustomData(byte[] data) {
        // The callback gets back the same array that was posted, with 0 only when every frame was
        // written.
        mRequests.execute(() -> mCallback.onPostCustomDataResult(mClient, post(DATA_CUSTOM, data) ? 0 : -1, data));
    }

    void negotiateSecurity() {
        // negotiate() runs on the request thread, so requests queued after this one wait until the
        // key is set or the exchange fails.
        mRequests.execute(() -> mCallback.onNegotiateSecurityResult(mClient, negotiate()));
    }

    void configure(SelsariaConfigureParams params) {
        mRequests.execute(() -> {
            boolean sent;
            try {
                sent = postConfigure(params);
            } catch (RuntimeException e) {
                // A BSSID that is no MAC address, for one.
                Log.w(TAG, "configure failed", e);
                sent = false;
            }
            mCallback.onConfigureResult(mClient, sent ? 0 : -1);
        });
    }

    /** The Diffie-Hellman exchange, then the security mode; 0 on success. */
    private int negotiate() {
        // A random 1023-bit private key, which is always below p.
        BigInteger privateKey = new BigInteger(DH_P.bitLength() - 1, new SecureRandom());
        // Exactly 128 bytes: p's toByteArray gives 129 bytes with a leading sign byte, and toBytes
        // drops that byte.
        byte[] p = toBytes(DH_P, DH_KEY_LENGTH);
        byte[] g = DH_G.toByteArray();
        byte[] y = toBytes(DH_G.modPow(privateKey, DH_P), DH_KEY_LENGTH);
        // Three 2-byte lengths plus the three values: 6 + 128 + 1 + 128 = 263.
        int blockLength = 6 + p.length + g.length + y.length;
        // A leading byte 1, then p, g and y, each after its length in big-endian order,
        // ByteBuffer's default; 264 bytes in all.
        ByteBuffer params = ByteBuffer.allocate(1 + blockLength).put((byte) 1)
                .putShort((short) p.length).put(p).putShort((short) g.length).put(g).putShort((short) y.length).put(y);
        // Drops replies left from an earlier attempt, so the wait below takes only the answer to
        // this one.
        mNegotiationReplies.clear();
        // The first frame is 0 followed by the block length in big-endian order, here 0, 0x01,
        // 0x07; the second carries the block and is fragmented to the current limit.
        if (!post(DATA_NEGOTIATION, new byte[]{0, (byte) (blockLength >> 8), (byte) blockLength})
                || !post(DATA_NEGOTIATION, params.array())) {
            return -1;
        }
        try {
            byte[] devicePublicKey = mNegotiationReplies.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (devicePublicKey == null) {
                Log.w(TAG, "No key from the device");
                return -2;
            }
            // The shared secret is the device's key raised to the private key mod p; the device's
            // bytes are read as an unsigned number.
            byte[] key = secretKey(new BigInteger(1, devicePublicKey).modPow(privateKey, DH_P));
            // Both directions use the one key. From here post() encrypts data frames, and the
            // reader decrypts frames that are marked as encrypted.
            mWriter.key = key;
            mReader.key = key;
        } catch (InterruptedException | GeneralSecurityException e) {
            Log.w(TAG, "negotiate failed", e);
            return -3;
        }
        // This is a control frame, so it is still sent unencrypted now that the key is set.
        return post(CTRL_SECURITY_MODE, new byte[]{SECURITY_MODE}) ? 0 : -1;
    }

    /**
     * Frames go in this order: the opmode, then the station values ending with the connect
     * request, then the SoftAP values. The first failed write stops the rest, and frames already
     * written stay with the device. An opmode other than 1, 2 or 3 sends only the opmode and
     * returns true.
     */
    private boolean postConfigure(SelsariaConfigureParams params) {
        int mode = params.getOpMode();
        if (!post(CTRL_OPMODE, new byte[]{(byte) mode})) {
            return false;
        }
        if (mode == OP_MODE_STA || mode == OP_MODE_STA_SOFTAP) {
            String bssid = params.getStaBSSID();
            if (!TextUtils.isEmpty(bssid)
                    && !post(DATA_STA_BSSID, toBytes(new BigInteger(bssid.replace(":", ""), 16), 6))) {
                return false;
            }
            // The SSID goes as raw bytes and null passwords go as empty payloads; a null SSID
            // array throws inside pack and ends in configure's catch.
            if (!post(DATA_STA_SSID, params.getStaSSIDBytes())
                    || !post(DATA_STA_PASSWORD, utf8(params.getStaPassword()))
                    || !post(CTRL_CONNECT_AP, EMPTY)) {
                return false;
            }
        }
        if (mode == OP_MODE_SOFTAP || mode == OP_MODE_STA_SOFTAP) {
            // Each int goes as its low byte only, so a channel of 257 is sent as 1.
            return post(DATA_AP_SSID, utf8(params.getSoftAPSSID()))
                    && post(DATA_AP_PASSWORD, utf8(params.getSoftAPPassword()))
                    && post(DATA_AP_MAX_CONNECTION, new byte[]{(byte) params.getSoftAPMaxConnection()})
                    && post(DATA_AP_AUTH, new byte[]{(byte) params.getSoftAPSecurity()})
                    && post(DATA_AP_CHANNEL, new byte[]{(byte) params.getSoftAPChannel()});
        }
        return true;
    }

    /**
     * Writes one payload as frames, each write waiting for its onCharacteristicWrite; false when one
     * could not be written. Once negotiated, data frames other than negotiation are encrypted.
     */
    private boolean post(int type, byte[] data) {
        FrameWriter writer = mWriter;
        // The low bit of the type marks a data frame. Negotiation frames stay plain, because they
        // carry the exchange that produces the key.
        boolean encrypt = (type & 1) == 1 && type != DATA_NEGOTIATION && writer.key != null;
        try {
            // Every frame carries a checksum; pack adds FC_FRAGMENT to all but the last.
            for (byte[] frame : writer.pack(type, FC_CHECKSUM | (encrypt ? FC_ENCRYPTED : 0), data, mPackageLengthLimit)) {
                if (!write(frame)) {
                    return false;
                }
            }
            return true;
        } catch (GeneralSecurityException | InterruptedException e) {
            Log.w(TAG, "post failed", e);
            return false;
        }
    }

    private boolean write(byte[] frame) throws InterruptedException {
        BluetoothGatt gatt = mGatt;
        BluetoothGattCharacteristic characteristic = mWriteChar;
        // Both stay null until a connection and a service discovery have happened, so a request
        // made earlier fails here.
        if (gatt == null || characteristic == null) {
            return false;
        }
        // Without this, a status left by an earlier write, such as one that timed out, would be
        // taken for this one.
        mWriteResults.clear();
        characteristic.setValue(frame);
        if (!gatt.writeCharacteristic(characteristic)) {
            return false;
        }
        // null after 5 s without onCharacteristicWrite counts as a failure, as does any status
        // other than GATT_SUCCESS.
        Integer status = mWriteResults.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        return status != null && status == BluetoothGatt.GATT_SUCCESS;
    }

    /**
     * Runs on the GATT callback thread, so every callback made from here comes on that thread.
     */
    private void receive(byte[] frame) {
        byte[] data;
        try {
            // null while fragments are still being collected.
            data = mReader.read(frame);
        } catch (FrameException e) {
            Log.w(TAG, "Received a bad frame: " + e.getMessage());
            // The frame is dropped; for decrypt and checksum errors the reader has already used up
            // its sequence number.
            mCallback.onError(mClient, CODE_RECEIVED_FRAME + e.code);
            return;
        }
        if (data == null) {
            return;
        }
        // The frame just read, the last of its payload, gives the type.
        switch (frame[0]) {
            case DATA_NEGOTIATION:
                // Wakes negotiate(), which is waiting on this queue.
                mNegotiationReplies.offer(data);
                break;
            case DATA_STATUS:
                mCallback.onDeviceStatusResponse(mClient, 0, SelsariaStatusResponse.parse(data));
                break;
            case DATA_VERSION:
                mCallback.onDeviceVersionResponse(mClient, 0, new SelsariaVersionResponse(data));
                break;
            case DATA_WIFI_LIST:
                mCallback.onDeviceScanResult(mClient, 0, SelsariaScanResult.parseList(data));
                break;
            case DATA_ERROR:
                // The first payload byte is the device's error number, read unsigned.
                mCallback.onError(mClient, data[0] & 0xff);
                break;
            case DATA_CUSTOM:
                mCallback.onReceiveCustomData(mClient, 0, data);
                break;
            default:
                Log.d(TAG, "Ignored frame type " + frame[0]);
        }
    }

    /**
     * Each event is passed to the user's GATT callback as well, which is called without a null
     * check, so it must be set before connect().
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mGatt = gatt;
            boolean connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            if (connected) {
                // Sequence numbers and security start anew with each connection.
                mWriter = new FrameWriter();
                mReader = new FrameReader();
            }
            mUserGattCallback.onConnectionStateChange(gatt, status, newState);
            if (connected) {
                // Discovery starts only after a successful connection; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mUserGattCallback.onServicesDiscovered(gatt, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService service = gatt.getService(UUID_SERVICE);
            BluetoothGattCharacteristic writeChar = service == null ? null : service.getCharacteristic(UUID_WRITE_CHARACTERISTIC);
            BluetoothGattCharacteristic notifyChar = service == null ? null : service.getCharacteristic(UUID_NOTIFICATION_CHARACTERISTIC);
            // Stored even when null, so write() fails until a discovery finds the characteristic.
            mWriteChar = writeChar;
            BluetoothGattDescriptor descriptor = notifyChar == null ? null : notifyChar.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR);
            // Notifications need both the local switch and the descriptor written to the device.
            if (writeChar != null && descriptor != null && gatt.setCharacteristicNotification(notifyChar, true)) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (gatt.writeDescriptor(descriptor)) {
                    // Prepared once the device has the descriptor: onDescriptorWrite.
                    return;
                }
            }
            // Reached when something is missing or a step was refused; the missing parts arrive as
            // null.
            mCallback.onGattPrepared(mClient, gatt, service, writeChar, notifyChar);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mUserGattCallback.onDescriptorWrite(gatt, descriptor, status);
            BluetoothGattCharacteristic notifyChar = descriptor.getCharacteristic();
            // The service passed on is the notify characteristic's own.
            mCallback.onGattPrepared(mClient, gatt, notifyChar.getService(), mWriteChar, notifyChar);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Example: an MTU of 185 gives 182 bytes per write; pack still caps a frame's data at
            // 255 bytes.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The ATT header takes 3 bytes of the MTU.
                mPackageLengthLimit = mtu - 3;
            }
            mUserGattCallback.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mUserGattCallback.onCharacteristicWrite(gatt, characteristic, status);
            // Runs after the user's callback, then wakes the write() waiting on the request
            // thread.
            mWriteResults.offer(status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mUserGattCallback.onCharacteristicChanged(gatt, characteristic);
            // Only the BluFi notify characteristic carries frames; other notifications go to the
            // user alone.
            if (UUID_NOTIFICATION_CHARACTERISTIC.equals(characteristic.getUuid())) {
                receive(characteristic.getValue());
            }
        }
    };

    private static byte[] utf8(String text) {
        // null becomes an empty payload, which goes out as one frame with an empty body.
        return text == null ? EMPTY : text.getBytes(StandardCharsets.UTF_8);
    }

    /** The value as size bytes, big-endian, zeros on the left. */
    static byte[] toBytes(BigInteger value, int size) {
        byte[] bytes = value.toByteArray();
        int n = Math.min(bytes.length, size);
        byte[] out = new byte[size];
        // Copies the low n bytes to the right end. Example: 255 gives {0x00, 0xFF}; with size 1
        // the sign byte is dropped, leaving {0xFF}, and with size 3 the result is {0, 0, 0xFF}. A
        // value wider than size loses its high bytes.
        System.arraycopy(bytes, bytes.length - n, out, size - n, n);
        return out;
    }

    /** The AES key: MD5 of the shared secret, big-endian without leading zeros. */
    static byte[] secretKey(BigInteger secret) throws GeneralSecurityException {
        byte[] bytes = secret.toByteArray();
        int start = 0;
        // Drops the sign byte and any other leading zero bytes, but always keeps at least one
        // byte.
        while (start < bytes.length - 1 && bytes[start] == 0) {
            start++;
        }
        // MD5 yields 16 bytes, the length of an AES-128 key.
        return MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(bytes, start, bytes.length));
    }

    /** AES-128-CFB, started anew for each frame with that frame's sequence number as the IV. */
    static byte[] aes(byte[] key, int seq, byte[] data, boolean encrypt) throws GeneralSecurityException {
        // The IV holds the sequence number in its first byte, and the other 15 bytes are zero.
        byte[] iv = new byte[16];
        iv[0] = (byte) seq;
        // CFB without padding keeps the data's length, so the length byte is the same for plain
        // and encrypted data.
        Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** CRC-16, polynomial 1021, register set to FFFF and inverted at the end. */
    static int crc16(byte[] bytes) {
        int crc = 0xffff;
        for (byte b : bytes) {
            // Each byte enters the high 8 bits, then 8 shifts follow, with the polynomial applied
            // whenever bit 15 was set.
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // The shifts can push crc past 16 bits, and the mask keeps only the low 16. An empty input
        // gives ~0xFFFF masked, which is 0.
        return ~crc & 0xffff;
    }

    /** A frame's checksum: the CRC of its sequence number, data length and plain data. */
    static int checksum(int seq, byte[] data) {
        // Example: seq 3 with data {0x41} checksums the bytes {3, 1, 0x41}. The length is cut to
        // one byte, which pack keeps within 255.
        byte[] bytes = new byte[2 + data.length];
        bytes[0] = (byte) seq;
        bytes[1] = (byte) data.length;
        System.arraycopy(data, 0, bytes, 2, data.length);
        return crc16(bytes);
    }

    /** Makes the frames of one direction, numbering them from 0. */
    static final class FrameWriter {
        /**
         * The next sequence number, 0 to 255, wrapping back to 0 after 255.
         */
        int seq;
        /**
         * Stays null until negotiate() sets it, and must be set before a frame with FC_ENCRYPTED
         * is built.
         */
        byte[] key;

        /** The payload as frames of at most limit bytes, in fragments when it doesn't fit one. */
        List<byte[]> pack(int type, int fc, byte[] data, int limit) throws GeneralSecurityException {
            // 6 bytes go to the 4-byte header and the 2-byte checksum, and 255 is the cap because
            // the length is one byte. Example: a limit of 20 gives room 14. A 30-byte payload then
            // goes as two fragments of 12 data bytes, each after its 2-byte count (30, then 18),
            // and a last frame of 6. The frames are 20, 20 and 12 bytes long.
            int room = Math.min(limit - 6, 255);
            List<byte[]> frames = new ArrayList<>();
            int offset = 0;
            // A do-while, so an empty payload still yields one frame with an empty body.
            do {
                int left = data.length - offset;
                boolean last = left <= room;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (!last) {
                    // The content not yet sent, this fragment's included, little-endian.
                    body.write(left);
                    body.write(left >> 8);
                }
                int n = last ? left : room - 2;
                body.write(data, offset, n);
                offset += n;
                // Only non-final frames carry FC_FRAGMENT; the reader ends a payload at the first
                // frame without it.
                frames.add(frame(type, last ? fc : fc | FC_FRAGMENT, body.toByteArray()));
            } while (offset < data.length);
            return frames;
        }

        private byte[] frame(int type, int fc, byte[] data) throws GeneralSecurityException {
            // Every frame takes a number, fragments included, so the reader sees consecutive
            // numbers.
            int s = seq;
            seq = (seq + 1) & 0xff;
            boolean checksum = (fc & FC_CHECKSUM) != 0;
            byte[] frame = new byte[4 + data.length + (checksum ? 2 : 0)];
            frame[0] = (byte) type;
            frame[1] = (byte) fc;
            frame[2] = (byte) s;
            frame[3] = (byte) data.length;
            // The header stays plain; only the body is encrypted, with this frame's number as the
            // IV.
            byte[] body = (fc & FC_ENCRYPTED) != 0 ? aes(key, s, data, true) : data;
            System.arraycopy(body, 0, frame, 4, body.length);
            if (checksum) {
                // The checksum covers the plain data and is written little-endian after the body.
                int crc = checksum(s, data);
                frame[4 + data.length] = (byte) crc;
                frame[5 + data.length] = (byte) (crc >> 8);
            }
            return frame;
        }
    }

    /** Reads the frames of one direction, expecting sequence numbers from 0, and joins fragments. */
    static final class FrameReader {
        /**
         * The sequence number that the next frame must carry.
         */
        int seq;
        byte[] key;
        private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();
        /**
         * The payload length taken from the first fragment's count, or -1 outside a fragmented
         * payload.
         */
        private int mTotal = -1;

        /** The whole payload once its last frame is read, else null. */
        byte[] read(byte[] frame) throws FrameException {
            // FC_CHECKSUM is 2, the checksum's length.
            if (frame.length < 4 || frame.length != 4 + (frame[3] & 0xff) + (frame[1] & FC_CHECKSUM)) {
                // Example: a length byte of 5 with the checksum bit set needs exactly 4 + 5 + 2 =
                // 11 bytes.
                throw new FrameException(ERR_DATA_FORMAT);
            }
            int fc = frame[1];
            int s = frame[2] & 0xff;
            // A mismatch throws before seq moves, so the reader keeps waiting for the same number.
            if (s != seq) {
                throw new FrameException(ERR_SEQUENCE);
            }
            // Counted before decrypting and checking, so a frame that fails those steps still uses
            // its number.
            seq = (seq + 1) & 0xff;
            byte[] data = Arrays.copyOfRange(frame, 4, 4 + (frame[3] & 0xff));
            if ((fc & FC_ENCRYPTED) != 0) {
                try {
                    data = aes(key, s, data, false);
                } catch (GeneralSecurityException | RuntimeException e) {
                    throw new FrameException(ERR_DECRYPT);
                }
            }
            // Checked after decryption, since the sender computed it over the plain data.
            if ((fc & FC_CHECKSUM) != 0
                    && checksum(s, data) != ((frame[frame.length - 2] & 0xff) | (frame[frame.length - 1] & 0xff) << 8)) {
                throw new FrameException(ERR_CHECKSUM);
            }
            if ((fc & FC_FRAGMENT) != 0) {
                if (data.length < 2) {
                    throw new FrameException(ERR_DATA_FORMAT);
                }
                // Only the first fragment's count is kept; as pack writes it, that count is the
                // whole payload's length.
                if (mTotal < 0) {
                    mTotal = (data[0] & 0xff) | (data[1] & 0xff) << 8;
                }
                // The 2-byte count is not part of the payload.
                mBuffer.write(data, 2, data.length - 2);
                return null;
            }
            mBuffer.write(data, 0, data.length);
            byte[] payload = mBuffer.toByteArray();
            // Example: fragments with counts 30 and 18 and a last frame of 6 give 12 + 12 + 6 = 30
            // bytes, which matches mTotal. An unfragmented frame is whole by itself.
            boolean whole = mTotal < 0 || payload.length == mTotal;
            // Reset before any throw, so the next payload starts empty either way.
            mBuffer.reset();
            mTotal = -1;
            if (!whole) {
                throw new FrameException(ERR_DATA_FORMAT);
            }
            return payload;
        }
    }

    /** A received frame that breaks a rule, with the protocol's error number. */
    static final class FrameException extends Exception {
        /**
         * One of the ERR_ numbers; receive() adds CODE_RECEIVED_FRAME to it before calling
         * onError.
         */
        final int code;

        FrameException(int code) {
            super("BluFi error " + code);
            this.code = code;
        }
    }
}
