package lkds.alib

object CIdea {
    init {
        System.loadLibrary("alib")
    }

    @JvmStatic
    external fun Encrypt(inp: ByteArray, out: ByteArray, blocks: Int)
    @JvmStatic
    external fun Decrypt(inp: ByteArray, out: ByteArray, blocks: Int)
    @JvmStatic
    external fun Key(key: ByteArray)

}
