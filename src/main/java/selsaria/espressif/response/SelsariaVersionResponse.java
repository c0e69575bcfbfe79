/*
 * Turns the first two bytes of a version reply into a major and minor number, each read unsigned,
 * shown as "major.minor".
 */
package selsaria.espressif.response;

/**
 * The device's BluFi version: major, minor.
 */
public class SelsariaVersionResponse {
    private final int mMajor;
    private final int mMinor;

    public SelsariaVersionResponse(byte[] data) {
        mMajor = data[0] & 0xff;
        mMinor = data[1] & 0xff;
    }

    /** The version as the page shows it, such as "1.3". */
    @Override
    public String toString() {
        return mMajor + "." + mMinor;
    }
}
