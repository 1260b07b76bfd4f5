package lkds.alib

object CCodec {

    init {
        // Runs on first access to CCodec; a missing native library throws here.
        System.loadLibrary("alib")
    }

    @JvmStatic external fun InitG723()
    @JvmStatic external fun CoderG723(samples: ShortArray, data : ByteArray)
    @JvmStatic external fun DecodG723(samples: ShortArray, data : ByteArray)
}
