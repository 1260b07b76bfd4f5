/*
 * Holds an identifier made of a node number and a device number. It converts that pair to and from
 * a 4-byte form and a "node.dev" string, and it can also draw a random node number. Equality
 * checks compare the node only.
 */
package lkds.alib

import java.util.UUID

class CIdentV7 {
    constructor() {
        Clear()
    }

    constructor(aIdent: ByteArray) {
        SetValue(aIdent)
    }

    constructor(aNode: Int, aDev: Int) {
        m_Node = aNode
        m_Dev = aDev
    }

    constructor(aIdent: CIdentV7) {
        Copy(aIdent)
    }

    private var m_Node = 0
    private var m_Dev = 0

    fun Clear() {
        m_Node = 0
        m_Dev = 0
    }

    fun Copy(aId: CIdentV7) {
        m_Node = aId.m_Node
        m_Dev = aId.m_Dev
    }

    /**
     * Adds up the eight 16-bit chunks of a random UUID, giving 0..524280, then adds minNodeProg,
     * so the node falls in 10000000..10524280. m_Dev is left unchanged.
     */
    fun SetUnique(): Boolean {
        val uuid = UUID.randomUUID()
        val l = uuid.leastSignificantBits
        val h = uuid.mostSignificantBits
        m_Node = (h and 0xffff).toInt() + (h shr 16 and 0xffff).toInt() + (h shr 32 and 0xffff).toInt() +
                (h shr 48 and 0xffff).toInt() + (l and 0xffff).toInt() + (l shr 16 and 0xffff).toInt() +
                (l shr 32 and 0xffff).toInt() + (l shr 48 and 0xffff).toInt() + minNodeProg
        return true
    }

    /**
     * If the node is rejected, the device is not tried. If the node passes but the device fails,
     * the node has already changed.
     */
    fun Set(aNode: Int, aDev: Int): Boolean {
        return if (SetNode(aNode)) SetDev(aDev) else false
    }

    /**
     * An out-of-range value leaves m_Node unchanged and returns false.
     */
    fun SetNode(aNode: Int): Boolean {
        return if (aNode >= 0 && aNode <= maxNode) {
            m_Node = aNode
            true
        } else false
    }

    fun SetDev(aDev: Int): Boolean {
        return if (aDev >= minDev && aDev <= maxDev) {
            m_Dev = aDev
            true
        } else false
    }

    fun GetNode(): Int {
        return m_Node
    }

    fun GetDev(): Int {
        return m_Dev
    }

    /**
     * Byte 0 is the device, followed by the node in three little-endian bytes. For example, node
     * 0x012345 with dev 7 gives [07, 45, 23, 01].
     */
    fun GetValue(): ByteArray {
        return byteArrayOf(
            m_Dev.toByte(),
            (m_Node and 0xff).toByte(),
            (m_Node shr 8 and 0xff).toByte(),
            (m_Node shr 16 and 0xff).toByte()
        )
    }

    /**
     * Reverses GetValue. It needs at least 4 bytes and keeps only the low 24 bits of the node.
     */
    fun SetValue(aBuf: ByteArray) {
        Clear()
        m_Dev = aBuf[0].toInt() and 0xff
        m_Node = m_Node or (aBuf[1].toInt() and 0xff)
        m_Node = m_Node or (aBuf[2].toInt() and 0xff shl 8)
        m_Node = m_Node or (aBuf[3].toInt() and 0xff shl 16)
    }

    fun GetString(): String {
        return String.format("%d.%d", m_Node, m_Dev)
    }

    /**
     * For example, "12.5" sets node 12 and dev 5 and returns true. If the node part passes and the
     * device part fails, the node stays set while the result is false.
     */
    fun SetString(aStr: String): Boolean {
        var z = false
        var r: Int
        Clear()
        val adr = aStr.split("\\.".toRegex()).toTypedArray()
        if (adr.size == 2) {
            r = try { adr[0].toInt() } catch (e: Exception) { return z }
            if (r in minNode..maxNode) {
                m_Node = r
                r = try { adr[1].toInt() } catch (e: Exception) { return z }
                if (r in minDev until maxDev+1) {
                    m_Dev = r
                    z = true
                }
            }
        }
        return z
    }

    fun IsEmpty(): Boolean {
        return GetNode() == 0 && GetDev() == 0
    }

    /**
     * The device number is ignored.
     */
    fun isEQ(id: CIdentV7): Boolean {
        return m_Node == id.m_Node
    }

    fun isNotEQ(id: CIdentV7): Boolean {
        return m_Node != id.m_Node
    }

    companion object {
        const val minNode = 1
        const val maxNode = 0xFEFEFE      // 16 711 678

        const val minDev = 0
        const val maxDev = 0xFF           // 255

        const val minNodeProg = 10000000          // нижняя граница узлов программы
    }


}
