package lkds.alib

import org.bouncycastle.crypto.engines.IDEAEngine
import org.bouncycastle.crypto.params.KeyParameter

object CIdea {
    // The IDEA block cipher with one key for the whole process, block by block (8 bytes each).
    private val m_Encrypt = IDEAEngine()
    private val m_Decrypt = IDEAEngine()

    @JvmStatic
    @Synchronized
    fun Encrypt(inp: ByteArray, out: ByteArray, blocks: Int) {
        for (i in 0 until blocks) m_Encrypt.processBlock(inp, i * 8, out, i * 8)
    }
    @JvmStatic
    @Synchronized
    fun Decrypt(inp: ByteArray, out: ByteArray, blocks: Int) {
        for (i in 0 until blocks) m_Decrypt.processBlock(inp, i * 8, out, i * 8)
    }
    @JvmStatic
    @Synchronized
    fun Key(key: ByteArray) {
        m_Encrypt.init(true, KeyParameter(key, 0, 16))
        m_Decrypt.init(false, KeyParameter(key, 0, 16))
    }

}
