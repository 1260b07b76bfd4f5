/*
 * Holds a 16-byte key in m_Buf that can be derived from text, set from hex or raw bytes, shown as
 * hex and tested for all-zero content. Create sets the CIdea key first, encodes the text as
 * windows-1251, encrypts the buffer in place and then folds its halves. Body hands out the live
 * buffer rather than a copy, so callers that change it change this key.
 */
package lkds.alib

import android.util.Log
import java.nio.charset.Charset
import kotlin.experimental.xor

class CKeySys() {

    var m_Buf = ByteArray(len)

    init {
        Clear()
    }

    fun Clear() {
        m_Buf.fill(0)
    }

    fun Create(aKey: String) {
        var KeyA: ByteArray
        var i: Int

        CIdea.Key(CPackV7.ForKeySYS)
        Clear()

        var w: Charset = Charset.forName("windows-1251")
        KeyA = w.encode(aKey).array()

        i = 0
        // Text longer than 16 encoded bytes is cut off, and shorter text leaves the remaining
        // bytes at the zero set by Clear.
        while (i < m_Buf.size && i < KeyA.size) {
            m_Buf[i] = KeyA[i]
            Log.d(TAG, "i = " + i.toString())
            i++;
        }
        CIdea.Encrypt(m_Buf, m_Buf, 2);
        // fold the first encrypted half into the second
        for (i in 0..7) {
            // For example, if encryption leaves m_Buf[0] = 0x12 and m_Buf[8] = 0x34, then m_Buf[8]
            // becomes 0x26.
            m_Buf[i + 8] = ((m_Buf[i + 8]) xor m_Buf[i]).toByte()
        }

    }

    fun Set(aKey: String) {
        var hexValue : String

        if (aKey.compareTo("00000000000000000000000000000000") == 0) {
            SetDefault()
        } else {
            // Needs at least 32 hex digits, read two per byte, so "FF" gives -1 as a signed byte;
            // fewer digits or non-hex characters throw.
            for (i in 0..15) {
                hexValue = aKey.substring(i * 2,i * 2 + 2)
                m_Buf[i] = hexValue.toInt(16).toByte()
            }
        }
    }

    fun Set(aKey: ByteArray) {
        for (i in 0.. 15) {
            m_Buf[i] = aKey[i]
        }
    }

    fun SetDefault() {
        Set("0102030405060708090A0B0C0D0E0F10")
    }

    fun GetString(): String {
        var aKey = String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
            m_Buf[0],m_Buf[1],m_Buf[2],m_Buf[3],m_Buf[4],m_Buf[5],m_Buf[6],m_Buf[7],
            m_Buf[8],m_Buf[9],m_Buf[10],m_Buf[11],m_Buf[12],m_Buf[13],m_Buf[14],m_Buf[15]
        )

        return aKey
    }

    fun IsEmpty() : Boolean {
        for (i in 0..m_Buf.size - 1) {
            if (m_Buf[i].toInt() != 0) return false
        }
        return true
    }

    fun Body() : ByteArray {
        return m_Buf
    }

    companion object {
        const val len = 16
        const val TAG = "CKeySys"
    }
}
