/*
 * Checks the client's frame code directly, with no Bluetooth: the CRC, packing and reading single
 * frames, the sequence rule, splitting a long payload into fragments and joining them, and the key
 * derivation and cipher. Readers and writers get their sequence and key fields set by hand, so
 * each case starts from a known state. Expected frames are fixed hex strings turned into bytes by
 * hex.
 */
package selsaria.espressif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import static selsaria.espressif.SelsariaClientImpl.*;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The frame rules that every job rests on, with the protocol's own vectors. */
public class SelsariaFrameTest {
    private static byte[] hex(String hex) {
        // Goes through a BigInteger and the client's toBytes. The 01 in front keeps leading zero
        // digits from being lost, and two hex digits give one byte, so "0103" asks for 2 bytes.
        return toBytes(new BigInteger("01" + hex, 16), hex.length() / 2);
    }

    private static void assertRejected(FrameReader reader, byte[] frame, int code) {
        // Passes only if read throws FrameException with exactly this code; an accepted frame, or
        // a rejection with another code, fails the test.
        try {
            reader.read(frame);
            fail("accepted a bad frame");
        } catch (FrameException e) {
            assertEquals(code, e.code);
        }
    }

    @Test
    public void checksum() throws Exception {
        assertEquals(0xD64E, crc16("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0x1A0E, crc16(hex("00010203")));
        // "get version" at sequence 0, low byte of the checksum first
        List<byte[]> frames = new FrameWriter().pack(CTRL_GET_VERSION, FC_CHECKSUM, new byte[0], 20);
        assertEquals(1, frames.size());
        assertArrayEquals(hex("1C020000F0E2"), frames.get(0));

        FrameReader reader = new FrameReader();
        assertArrayEquals(hex("0103"), reader.read(hex("410400020103")));
        // the next frame must carry sequence 1
        assertRejected(reader, hex("410400020103"), ERR_SEQUENCE);
        byte[] version = new FrameWriter().pack(DATA_VERSION, FC_TO_PHONE | FC_CHECKSUM, hex("0103"), 20).get(0);
        // Payloads start at index 4, where the cipher test below reads the encrypted payload, so
        // this flips one bit of the first payload byte.
        version[4] ^= 1;
        assertRejected(new FrameReader(), version, ERR_CHECKSUM);
        assertRejected(new FrameReader(), hex("4104000201"), ERR_DATA_FORMAT);
    }

    @Test
    public void longPayloadLeavesInFragmentsAndIsJoined() throws Exception {
        byte[] data = new byte[20];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (0xA0 + i);
        }
        FrameWriter writer = new FrameWriter();
        // Starting at 7 shows that each fragment takes its own sequence number; the reader is set
        // to 7 as well, so it accepts both.
        writer.seq = 7;
        List<byte[]> frames = writer.pack(DATA_CUSTOM, FC_TO_PHONE, data, 20);
        assertEquals(2, frames.size());
        assertArrayEquals(hex("4D14070E1400A0A1A2A3A4A5A6A7A8A9AAAB"), frames.get(0));
        assertArrayEquals(hex("4D040808ACADAEAFB0B1B2B3"), frames.get(1));

        FrameReader reader = new FrameReader();
        reader.seq = 7;
        // The first fragment alone yields null because the payload is not complete; the second
        // returns all 20 bytes joined.
        assertNull(reader.read(frames.get(0)));
        assertArrayEquals(data, reader.read(frames.get(1)));

        // content that falls short of the first TotalLen
        byte[] shortFragment = hex("4D14000E1500A0A1A2A3A4A5A6A7A8A9AAAB");
        reader = new FrameReader();
        assertNull(reader.read(shortFragment));
        assertRejected(reader, hex("4D040108ACADAEAFB0B1B2B3"), ERR_DATA_FORMAT);
    }

    @Test
    public void cipher() throws Exception {
        byte[] z = new byte[128];
        for (int i = 0; i < z.length; i++) {
            z[i] = (byte) (i + 1);
        }
        // A fixed 128-byte shared value, 1 to 128, makes the derived 16-byte key repeatable.
        byte[] key = secretKey(new BigInteger(1, z));
        assertArrayEquals(hex("a71afaca791df5aaadb02473dcff25dd"), key);
        byte[] plain = "0123456789".getBytes(StandardCharsets.US_ASCII);
        // Ten bytes go in and ten come out, so the cipher adds no padding; the writer below at
        // sequence 5 produces the same bytes, so the 5 here matches the frame's sequence.
        assertArrayEquals(hex("d59fa83f8e5fb76e3c59"), aes(key, 5, plain, true));

        // encrypted with a checksum: the checksum is over the plain data
        FrameWriter writer = new FrameWriter();
        writer.key = key;
        writer.seq = 5;
        byte[] frame = writer.pack(DATA_CUSTOM, FC_ENCRYPTED | FC_CHECKSUM, plain, 128).get(0);
        assertArrayEquals(hex("d59fa83f8e5fb76e3c59"), java.util.Arrays.copyOfRange(frame, 4, 14));
        FrameReader reader = new FrameReader();
        reader.key = key;
        reader.seq = 5;
        assertArrayEquals(plain, reader.read(frame));
    }
}
