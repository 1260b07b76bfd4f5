/*
 * Builds a CPackDisp around one CMesDisp, encodes it with CIdea into a byte buffer, and checks two
 * things: the encoded bytes differ from the plain packet, and they decode back to the same ident,
 * reply and message. encoded() is the shared setup. It must call CIdea.Key first, because both
 * Encoding and Decoding take CIdea as their cipher. A second test fills a packet up to mxLen. A
 * third flips one bit of the encoded bytes and expects the decoded packet to be refused.
 */
package lkds.alib

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CPackDispTest {
    private fun encoded(): Pair<CPackDisp, ByteArray> {
        CIdea.Key(CIdeaKey("Team", "user", "", "0123456789ABCDEF", ByteArray(16)).Key())
        val mes = CMesDisp()
        mes.Create_GetTypLU(1234)
        val pack = CPackDisp(mes)
        pack.SetIdent(200)
        pack.AddReply(byteArrayOf(3, 9), 2)
        val buf = ByteArray(600)
        // The returned array is cut to the length Encoding reports, so callers get only the bytes
        // written, not the whole 600-byte buffer.
        return Pair(pack, buf.copyOf(pack.Encoding(buf, buf.size, CIdea)))
    }

    @Test
    fun packetIsEncryptedAndReadBack() {
        val (pack, wire) = encoded()
        assertTrue(wire.size % 8 < 4 && wire.size >= pack.LenCRC())
        assertFalse(wire.copyOf(pack.LenCRC()).contentEquals(pack.All().copyOf(pack.LenCRC())))

        val got = CPackDisp()
        got.Decoding(wire, wire.size, CIdea)
        assertTrue(got.IsValid())
        assertEquals(pack.Len(), got.Len())
        assertEquals(200, got.m_Ident)
        assertArrayEquals(byteArrayOf(3, 9), got.GetReply(IntArray(1)))
        val mes = CMesDisp()
        got.BegGet()
        assertTrue(got.GetMes(mes))
        assertEquals(CMesDisp.typMes.tmGetTypLU, mes.FrsParse())
        val lift = IntArray(1)
        assertTrue(mes.Get(lift, 4))
        assertEquals(1234, lift[0])
    }

    @Test
    fun aMessageThatFillsThePacketKeepsItsReplies() {
        val pack = CPackDisp(CMesDisp().apply { SetTypMes(1); Add(ByteArray(20), 20) })
        pack.AddReply(byteArrayOf(3, 9), 2)
        // n is sized so the second message brings the packet to exactly mxLen. The next assertion
        // shows that AddMes adds three bytes beyond the message's own data, and the reply added
        // earlier must survive this.
        val n = CPackDisp.mxLen - pack.Len() - 3
        assertTrue(pack.AddMes(CMesDisp().apply { SetTypMes(1); Add(ByteArray(n), n) }))
        assertEquals(CPackDisp.mxLen, pack.Len())
        assertArrayEquals(byteArrayOf(3, 9), pack.GetReply(IntArray(1)))
    }

    @Test
    fun corruptedPacketIsRefused() {
        val (_, wire) = encoded()
        // One bit inside the encrypted bytes is changed. Decoding must then mark the packet
        // invalid instead of accepting the altered data.
        wire[5] = (wire[5].toInt() xor 0x40).toByte()
        val got = CPackDisp()
        got.Decoding(wire, wire.size, CIdea)
        assertFalse(got.IsValid())
    }
}
