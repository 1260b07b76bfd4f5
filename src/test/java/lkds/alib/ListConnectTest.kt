/*
 * Saves a ListConnect holding one Connect to a temporary XML file and loads it into a new list. It
 * checks that every field and the token come back, and that the system key is not written as plain
 * text. It also encrypts one zero block with CIdea before and after, so the list's own handling
 * must leave the global CIdea key exactly as the test set it.
 */
package lkds.alib

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class ListConnectTest {
    @Test
    fun savedConnectionIsReadBack() {
        // the key of a live connection, which the list's own cipher must leave as it is
        CIdea.Key(ByteArray(16) { it.toByte() })
        val block = ByteArray(8)
        CIdea.Encrypt(ByteArray(8), block, 1)
        val file = File.createTempFile("connect", ".xml")
        val list = ListConnect()
        // The cast selects the FileInputStream overload of XMLLoad, called here with no stream at
        // all.
        list.XMLLoad(null as FileInputStream?)
        val connect = Connect(list)
        connect.m_NameConnect = "Home"
        connect.m_Team = "Team"
        connect.m_IPAddress = "127.0.0.1"
        connect.m_UDPPort = 45000
        connect.m_NameUser = "user"
        connect.m_SystemKey = "key1"
        connect.m_Address = 1
        connect.XMLAdd()
        list.add(connect)
        list.m_Token = "token"
        FileOutputStream(file).use { list.XMLSave(it) }
        // The SystemKey attribute is written, but the file never contains the plain "key1".
        assertTrue(file.readText().contains("SystemKey=\"") && !file.readText().contains("key1"))

        val read = ListConnect()
        FileInputStream(file).use { read.XMLLoad(it) }
        assertEquals(1, read.size)
        assertEquals("token", read.m_Token)
        val c = read[0]
        assertEquals(listOf("Home", "Team", "127.0.0.1", "user", "key1"),
            listOf(c.m_NameConnect, c.m_Team, c.m_IPAddress, c.m_NameUser, c.m_SystemKey))
        assertEquals(45000, c.m_UDPPort)
        assertEquals(1, c.m_Address)
        assertTrue(read.FindName("Home"))
        val again = ByteArray(8)
        CIdea.Encrypt(ByteArray(8), again, 1)
        // The same block under the same key must give the same bytes, which holds only if saving
        // and loading left CIdea's key in place.
        assertTrue(block.contentEquals(again))
    }
}
