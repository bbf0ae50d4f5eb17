/*
 * Converts between primitives and byte arrays for the binary protocol. Most helpers are
 * big-endian, with byte 0 the most significant; the sbyte2* and sint2byte helpers are
 * little-endian. Pairs such as int2byte/int2bytes and long2byte/long2bytes produce identical
 * bytes, because a cast to byte keeps only the low 8 bits. Readers that index the array directly
 * throw ArrayIndexOutOfBoundsException when too few bytes remain. hexStringToBytes and
 * bytesToHexString move the app ID between its text form and its 12-byte form.
 */
package cn.evledex.pns.sdk.util;

/**
 * 字节帮助类
 */
public class ByteUtil {

    /**
     * Renders bytes start..end inclusive as 9 characters each: 8 bits, most significant first,
     * then a space. Byte 5 gives "00000101 ". Slots past data.length stay as NUL characters.
     */
    public static String byte2bin(byte[] data, int start, int end) {
        if (end < start) {
            return "";
        }
        char[] buf = new char[(end - start + 1) * 9];
        for (int i = start; i < data.length && i <= end; i++) {
            for (int j = 0; j <= 7; j++) {
                // Bit j lands at position 7 - j, so bit 0 ends up rightmost.
                buf[(i - start) * 9 + 7 - j] = (char) (((data[i] >> j) & 1) + '0');
            }
            buf[(i - start + 1) * 9 - 1] = ' ';
        }
        return new String(buf);
    }

    public static int byte2int(byte[] res) {
        // Big-endian: bytes 00 00 01 02 give 258.
        return (res[3] & 0xff) | ((res[2] & 0xff) << 8) | ((res[1] & 0xff) << 16) | ((res[0] & 0xff) << 24);
    }

    public static int byte2int(byte[] res, int offset) {
        return (res[offset + 3] & 0xff) | ((res[offset + 2] & 0xff) << 8) | ((res[offset + 1] & 0xff) << 16)
                | ((res[offset + 0] & 0xff) << 24);
    }

    public static long byte2long(byte[] res) {
        // The top byte needs no mask, because its sign-extension bits are shifted out past bit 63.
        return (res[7] & 0xffL) | ((res[6] & 0xffL) << 8) | ((res[5] & 0xffL) << 16) | ((res[4] & 0xffL) << 24)
                | ((res[3] & 0xffL) << 32) | ((res[2] & 0xffL) << 40) | ((res[1] & 0xffL) << 48)
                | (((long) res[0]) << 56);
    }

    public static long byte2long(byte[] res, int offset) {
        return (res[offset + 7] & 0xffL) | ((res[offset + 6] & 0xffL) << 8) | ((res[offset + 5] & 0xffL) << 16)
                | ((res[offset + 4] & 0xffL) << 24) | ((res[offset + 3] & 0xffL) << 32)
                | ((res[offset + 2] & 0xffL) << 40) | ((res[offset + 1] & 0xffL) << 48)
                | (((long) res[offset + 0]) << 56);
    }

    public static long byte2long4(byte[] res, int offset) {
        // Reads 4 big-endian bytes as a signed value. res[offset] is not masked, so FF 00 00 00
        // gives -16777216, not 4278190080.
        return (res[offset + 3] & 0xffL) | ((res[offset + 2] & 0xffL) << 8) | ((res[offset + 1] & 0xffL) << 16)
                | (((long) res[offset + 0]) << 24);
    }

    public static int byte2short(byte[] res, int offset) {
        // Signed 16-bit read: FF FF gives -1, whereas sbyte2short reads the same bytes as 65535.
        return (res[offset + 1] & 0xff) | (res[offset + 0] << 8);
    }

    public static String byte2string(byte[] res, int off) {

        // Finds the first zero byte at or after off; the text ends before it, or at the array end
        // if there is none.
        int i = off;
        for (; i < res.length; i++) {
            if (res[i] == 0x00) {
                break;
            }
        }

        // i == off means the first byte is zero or off is at or past the end, so the result is
        // empty. Otherwise i steps back to the last byte kept. For example, {0x41, 0x42, 0x00}
        // from 0 stops at 2, keeps bytes 0..1 and returns "AB".
        if (i > off) {
            i--;
        } else if (i == off) {
            return "";
        }
        byte[] subRes = new byte[i - off + 1];
        System.arraycopy(res, off, subRes, 0, i - off + 1);

        String text = "";
        // A decoding failure leaves the result as an empty string.
        try {
            text = new String(subRes, "UTF-8");
        } catch (Exception e) {
        }
        return text;
    }

    public static double bytes2double(byte[] arr) {
        // Assembles the IEEE 754 bit pattern big-endian. The sums equal bitwise ORs because the
        // shifted bytes never overlap.
        long value = ((arr[7] & 0xffL) << 0) + ((arr[6] & 0xffL) << 8) + ((arr[5] & 0xffL) << 16)
                + ((arr[4] & 0xffL) << 24) + ((arr[3] & 0xffL) << 32) + ((arr[2] & 0xffL) << 40)
                + ((arr[1] & 0xffL) << 48) + (((long) arr[0]) << 56);
        return Double.longBitsToDouble(value);
    }

    public static float bytes2float(byte[] b) {
        int value = ((b[3] & 0xff) << 0) + ((b[2] & 0xff) << 8) + ((b[1] & 0xff) << 16) + ((b[0]) << 24);
        return Float.intBitsToFloat(value);
    }

    public static int bytes2int(byte[] buf) {
        // buf[0] is unmasked, but shifting by 24 discards its sign-extension bits, so this matches
        // byte2int.
        return ((buf[3] & 0xff) << 0) + ((buf[2] & 0xff) << 8) + ((buf[1] & 0xff) << 16) + ((buf[0]) << 24);
    }

    public static long bytes2long(byte[] arr) {
        return ((arr[7] & 0xffL) << 0) + ((arr[6] & 0xffL) << 8) + ((arr[5] & 0xffL) << 16)
                + ((arr[4] & 0xffL) << 24) + ((arr[3] & 0xffL) << 32) + ((arr[2] & 0xffL) << 40)
                + ((arr[1] & 0xffL) << 48) + (((long) arr[0]) << 56);
    }

    public static short bytes2short(byte[] b) {
        // The cast keeps the low 16 bits, so bytes 80 00 give -32768.
        return (short) (((b[1] & 0xff) << 0) + ((b[0]) << 8));
    }

    /**
     * byteBuffer转16进制串
     *
     * @param buff byte数组输入
     * @return 输入字节对应十六进制串
     */
    public static String bytesToHexString(byte[] buff) {
        if (buff == null)
            return null;
        StringBuilder sb = new StringBuilder(2 * buff.length);
        String hv;
        for (int i = 0; i < buff.length; i++) {
            // Masking with 0xFF keeps negative bytes in 0..255, and one-digit values get a leading
            // zero. So {0x0A, (byte)0xFF} becomes the lowercase "0aff".
            hv = Integer.toHexString(buff[i] & 0xFF);
            if (hv.length() == 1)
                sb.append("0");

            sb.append(hv);
        }
        return sb.toString();
    }

    public static byte[] copyOf(byte[] original, int newlen) {
        byte[] copy = new byte[newlen];
        // Truncates when newlen is shorter and zero-pads when it is longer.
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newlen));
        return copy;
    }

    public static byte[] double2bytes(double x) {
        byte[] bytes = new byte[8];
        // The IEEE 754 bits are stored most significant byte first.
        Long l = Double.doubleToLongBits(x);
        bytes[7] = (byte) (l >> 0);
        bytes[6] = (byte) (l >>> 8);
        bytes[5] = (byte) (l >>> 16);
        bytes[4] = (byte) (l >>> 24);
        bytes[3] = (byte) (l >>> 32);
        bytes[2] = (byte) (l >>> 40);
        bytes[1] = (byte) (l >>> 48);
        bytes[0] = (byte) (l >>> 56);
        return bytes;
    }

    public static byte[] float2bytes(float x) {
        byte[] bytes = { 0, 0, 0, 0 };
        int l = Float.floatToIntBits(x);
        bytes[3] = (byte) (l >> 0);
        bytes[2] = (byte) (l >>> 8);
        bytes[1] = (byte) (l >>> 16);
        bytes[0] = (byte) (l >>> 24);
        return bytes;
    }

    /**
     * 十六进制串转byte数组
     *
     * @param hexString 十六进制串
     * @return 串所对应的byte数组
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null)
            return null;
        // An odd trailing character is dropped: "abc" yields one byte.
        byte[] arr = new byte[hexString.length() / 2];
        for (int i = 0; i < arr.length; i++) {
            try {
                // A pair that does not parse as hex leaves that byte at 0, so "zz" gives {0}.
                arr[i] = (byte) (0xff & Integer
                        .parseInt(hexString.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
            }
        }

        return arr;
    }

    public static void int2byte(int res, byte[] buf, int off) {
        // Writes res big-endian into buf[off..off+3].
        buf[off] = (byte) (res >> 24);
        buf[off + 1] = (byte) (res >> 16);
        buf[off + 2] = (byte) (res >> 8);
        buf[off + 3] = (byte) res;
    }

    public static byte[] int2byte(int res) {
        byte b[] = new byte[4];
        b[0] = (byte) (res >> 24);
        b[1] = (byte) (res >> 16);
        b[2] = (byte) (res >> 8);
        b[3] = (byte) res;
        return b;

    }

    public static byte[] int2bytes(int x) {
        byte[] bytes = { 0, 0, 0, 0 };
        bytes[3] = (byte) (x >> 0);
        bytes[2] = (byte) (x >>> 8);
        bytes[1] = (byte) (x >>> 16);
        bytes[0] = (byte) (x >>> 24);
        return bytes;
    }

    public static void long2byte(long res, byte[] buf, int off) {
        // Writes res big-endian into the 8 bytes starting at off.
        buf[off] = (byte) (res >> 56);
        buf[off + 1] = (byte) (res >> 48);
        buf[off + 2] = (byte) (res >> 40);
        buf[off + 3] = (byte) (res >> 32);
        buf[off + 4] = (byte) (res >> 24);
        buf[off + 5] = (byte) (res >> 16);
        buf[off + 6] = (byte) (res >> 8);
        buf[off + 7] = (byte) res;

    }

    public static byte[] long2byte(long res) {
        byte b[] = new byte[8];
        b[0] = (byte) (res >> 56);
        b[1] = (byte) (res >> 48);
        b[2] = (byte) (res >> 40);
        b[3] = (byte) (res >> 32);
        b[4] = (byte) (res >> 24);
        b[5] = (byte) (res >> 16);
        b[6] = (byte) (res >> 8);
        b[7] = (byte) res;
        return b;

    }

    public static byte[] long2bytes(long x) {
        byte[] bytes = new byte[8];
        bytes[7] = (byte) (x >> 0);
        bytes[6] = (byte) (x >>> 8);
        bytes[5] = (byte) (x >>> 16);
        bytes[4] = (byte) (x >>> 24);
        bytes[3] = (byte) (x >>> 32);
        bytes[2] = (byte) (x >>> 40);
        bytes[1] = (byte) (x >>> 48);
        bytes[0] = (byte) (x >>> 56);
        return bytes;
    }

    /**
     * 小端序读取int
     */
    public static int sbyte2int(byte[] buf, int off) {
        // Little-endian read. Each shifted byte is masked to its own lane, so sign extension
        // cannot spill into higher bytes; 01 00 00 00 gives 1.
        return buf[off] & 0xff | buf[off + 1] << 8 & 0xff00 | buf[off + 2] << 16 & 0xFF0000 | buf[off + 3] << 24
                & 0xFF000000;
    }

    public static int sbyte2short(byte[] buf, int off) {
        // Returns an unsigned little-endian value in 0..65535.
        return buf[off] & 0xff | buf[off + 1] << 8 & 0xff00;
    }

    public static String sbyte2string(byte[] res, int off, int len) {
        // Exactly len bytes are copied first, so the text stops at the first zero inside that
        // window or at its end.
        byte[] temp = new byte[len];

        System.arraycopy(res, off, temp, 0, len);

        return byte2string(temp, 0);

    }

    public static void short2byte(int res, byte[] buf, int off) {
        // Only the low 16 bits of res are written, high byte first.
        buf[off] = (byte) (res >> 8);
        buf[off + 1] = (byte) res;

    }

    public static byte[] short2byte(int res) {
        byte b[] = new byte[2];
        b[0] = (byte) (res >> 8);
        b[1] = (byte) res;
        return b;

    }

    public static byte[] short2bytes(short x) {
        byte[] bytes = { 0, 0 };
        bytes[1] = (byte) (x >> 0);
        bytes[0] = (byte) (x >>> 8);
        return bytes;
    }

    /**
     * 小端序写入int
     */
    public static void sint2byte(int res, byte[] buf, int off) {
        // Inverse of sbyte2int: the least significant byte goes at off.
        buf[off + 3] = (byte) (res >> 24);
        buf[off + 2] = (byte) (res >> 16);
        buf[off + 1] = (byte) (res >> 8);
        buf[off + 0] = (byte) res;

    }

}
