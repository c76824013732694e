/*
 * Checks BleUtil's hex helpers on fixed bytes: compact and spaced upper-case hex, an empty array
 * giving an empty string, and spaced hex read back as ASCII text.
 */
package ble.com.ble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleUtilTest {
    @Test
    public void hexHelpers() {
        byte[] bytes = {0x0A, (byte) 0xFF};
        assertEquals("0AFF", BleUtil.bytes2HexString(bytes));
        assertEquals("0A FF", BleUtil.byte2HexStr(bytes));
        assertEquals("", BleUtil.byte2HexStr(new byte[0]));
        assertEquals("ABC", BleUtil.hexStr2String("41 42 43"));
        assertEquals("AB", BleUtil.hexStr2String("41 42"));
    }
}
