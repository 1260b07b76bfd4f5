/*
 * Drives a real CSendDisp window through a Recorder that keeps datagram lengths instead of sending
 * them, under Robolectric. Each test that builds packets sets the CIdea key first. The window
 * tests start the window and turn m_IsStart off before checking.
 */
package lkds.alib

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reliability rules of the dispatch link: acknowledgements, repeats and resends. */
@RunWith(RobolectricTestRunner::class)
class CDispWindTest {
    // A sender that keeps the length of each datagram it would send.
    class Recorder : CSendDisp() {
        /**
         * Thread-safe, since resends may reach Send from a thread other than the test's.
         */
        val sent = CopyOnWriteArrayList<Int>()
        override fun Send(aBody: ByteArray?, aLen: Int, aIPAddr: InetAddress?, aIPPort: Int) { sent.add(aLen) }
        override fun LogSend(aAddr: InetAddress?, aPort: Int, aPack: CPackDisp?) {}
        override fun LogReceive(aAddr: InetAddress?, aPort: Int, aPack: CPackDisp?) {}
        override fun Disconnect(aAddr: InetAddress?, aPort: Int) {}
        override fun HandlingData(aPack: CPackDisp?) {}
        override fun BadPut(aMes: String?) {}
        override fun BadPutErr(aMes: String?, aErr: Int) {}
        override fun BadPutMes(aCnt: String?, aPack: ByteArray?, aLen: Int) {}
    }

    private fun packet(): CPackDisp = CPackDisp(CMesDisp().apply { Create_GetTypLU(7) })

    @Test
    fun aRepeatedServerIdentIsRecognisedAboveAndBelow128() {
        val send = Recorder()
        // Each ident is new on its first sight and a repeat on its second, on both sides of 128.
        for (ident in listOf(5, 200)) {
            assertTrue(send.MngIdentInp(ident))
            assertFalse(send.MngIdentInp(ident))
        }
    }

    @Test
    fun oneReplyAcknowledgesEveryPacketItNames() {
        CIdea.Key(ByteArray(16))
        val send = Recorder()
        val wind = send.m_Wind
        wind.Start()
        wind.Put(packet())
        wind.Put(packet())
        val idents = wind.map { it.m_Pack.m_Ident.toByte() }.toByteArray()
        wind.MngReply(idents.size, idents)
        wind.m_IsStart = false
        assertEquals(0, wind.size)
    }

    @Test
    fun aResentPacketDoesNotGrow() {
        CIdea.Key(ByteArray(16))
        val send = Recorder()
        send.m_Wind.Start()
        send.m_Wind.Put(packet())
        // Long enough for at least three sends of the one packet.
        Thread.sleep(4500)
        send.m_Wind.m_IsStart = false
        assertTrue(send.sent.size >= 3)
        // Lengths are grouped by eighths, so every send must fall in one 8-byte band: 40 and 47
        // both give 5, while a resend grown to 48 gives 6.
        assertEquals(1, send.sent.map { it / 8 }.toSet().size)
    }

    @Test
    fun stopWaitsForTheReplyBeingHandled() {
        CIdea.Key(ByteArray(16))
        val wind = Recorder().m_Wind
        wind.m_hFree.Set()
        wind.Put(packet())
        wind.m_hLock.lock()     // held, as MngReply holds it on the receive thread
        // Stop runs on its own thread so that the test can see it blocked.
        val stop = Thread { wind.Stop() }.apply { start() }
        Thread.sleep(200)
        // While the lock is held, Stop has not emptied the window.
        assertEquals(1, wind.size)
        wind.m_hLock.unlock()
        stop.join()
        assertEquals(0, wind.size)
    }
}
