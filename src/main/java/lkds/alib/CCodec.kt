package lkds.alib

// The voice codec: 960 PCM samples (120 ms at 8 kHz) into 96 coded bytes and back, done by the
// stand-in codec of stubs/G723.kt.
object CCodec {

    @JvmStatic fun InitG723() = stubs.G723.init()
    @JvmStatic fun CoderG723(samples: ShortArray, data : ByteArray) = stubs.G723.code(samples, data)
    @JvmStatic fun DecodG723(samples: ShortArray, data : ByteArray) = stubs.G723.decode(samples, data)
}
