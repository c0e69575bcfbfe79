/*
 * Holds the values that postConfigure reads and writes to the device as frames. Nothing here
 * checks them, and fields left unset stay 0 or null.
 */
package selsaria.espressif.params;

/**
 * What configure() sends to the device: the opmode, then the station and/or SoftAP values that
 * the opmode uses.
 */
public class SelsariaConfigureParams {
    /**
     * 1 is station, 2 is SoftAP and 3 is both; the value picks which of the fields below are sent.
     */
    private int mOpMode;
    /**
     * Colon-separated hex such as aa:bb:cc:dd:ee:ff, sent as 6 bytes; null or empty leaves it out.
     */
    private String mStaBSSID;
    /**
     * These bytes are sent unchanged, with no text encoding applied.
     */
    private byte[] mStaSSIDBytes;
    /**
     * Sent as UTF-8, like the SoftAP strings; null is sent as an empty payload.
     */
    private String mStaPassword;
    private String mSoftAPSSID;
    private String mSoftAPPassword;
    /**
     * This and the two ints below go as one byte each, the int's low 8 bits.
     */
    private int mSoftAPMaxConnection;
    private int mSoftAPSecurity;
    private int mSoftAPChannel;

    public int getOpMode() {
        return mOpMode;
    }

    public void setOpMode(int opMode) {
        mOpMode = opMode;
    }

    public String getStaBSSID() {
        return mStaBSSID;
    }

    public void setStaBSSID(String staBSSID) {
        mStaBSSID = staBSSID;
    }

    public byte[] getStaSSIDBytes() {
        return mStaSSIDBytes;
    }

    public void setStaSSIDBytes(byte[] staSSIDBytes) {
        mStaSSIDBytes = staSSIDBytes;
    }

    public String getStaPassword() {
        return mStaPassword;
    }

    public void setStaPassword(String staPassword) {
        mStaPassword = staPassword;
    }

    public String getSoftAPSSID() {
        return mSoftAPSSID;
    }

    public void setSoftAPSSID(String softAPSSID) {
        mSoftAPSSID = softAPSSID;
    }

    public String getSoftAPPassword() {
        return mSoftAPPassword;
    }

    public void setSoftAPPassword(String softAPPassword) {
        mSoftAPPassword = softAPPassword;
    }

    public int getSoftAPMaxConnection() {
        return mSoftAPMaxConnection;
    }

    public void setSoftAPMaxConnection(int softAPMaxConnection) {
        mSoftAPMaxConnection = softAPMaxConnection;
    }

    public int getSoftAPSecurity() {
        return mSoftAPSecurity;
    }

    public void setSoftAPSecurity(int softAPSecurity) {
        mSoftAPSecurity = softAPSecurity;
    }

    public int getSoftAPChannel() {
        return mSoftAPChannel;
    }

    public void setSoftAPChannel(int softAPChannel) {
        mSoftAPChannel = softAPChannel;
    }
}
