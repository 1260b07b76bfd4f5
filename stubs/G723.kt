package stubs

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Stand-in for the voice codec of the native library the app would load (which the project does
 * not have): a plain lossy coder of its own, not G.723 and not compatible with it. It puts 120 ms
 * of 8 kHz speech (960 samples) into 96 bytes and back, each frame on its own.
 *
 * Coding: the frame is low-passed to about 1.4 kHz and resampled to 369 points (about 3.1 kHz).
 * Byte 0 holds the starting step (an index into a geometric table), byte 1 the first point's high
 * byte, bytes 2..3 the four reflection coefficients (5, 5, 3 and 3 bits) of the frame's
 * 4th-order predictor, and bytes 4..95 four 2-bit codes each (bit 1 the sign, bit 0 a large
 * difference) for the other 368 points: each code moves the prediction by half a step or one and
 * a half steps, and the step grows by half after a large difference and shrinks by a fifth after
 * a small one. The coder picks the starting step that codes the frame best one code at a time,
 * then chooses the codes with delayed decision. Decoding rebuilds the points, interpolates them
 * back to 960 samples and low-passes them again.
 */
object G723 {
    const val SAMPLES = 960
    const val BYTES = 96
    private const val HEAD = 4
    private const val ORDER = 4
    private const val PATHS = 8
    private const val POINTS = 1 + (BYTES - HEAD) * 4
    // quantiser levels of the reflection coefficients (5, 5, 3 and 3 bits) and their bit places
    private val LEVELS = intArrayOf(32, 32, 8, 8)
    private val SHIFT = intArrayOf(0, 5, 10, 13)
    private val STEPS = IntArray(64) { (16 * 1.12.pow(it)).toInt() }
    // low-pass FIR (Hamming-windowed sinc), cut-off 1.4 kHz at 8 kHz
    private val FIR = DoubleArray(31) {
        val n = it - 15
        val fc = 1400.0 / 8000
        val sinc = if (n == 0) 2 * fc else sin(2 * PI * fc * n) / (PI * n)
        sinc * (0.54 - 0.46 * cos(2 * PI * it / 30))
    }.let { h -> val sum = h.sum(); DoubleArray(h.size) { h[it] / sum } }

    fun init() {}

    // 960 samples (from aSamples[0]) into 96 bytes (aData[0..95]).
    fun code(aSamples: ShortArray, aData: ByteArray) {
        val points = resample(lowPass(DoubleArray(SAMPLES) { aSamples[it].toDouble() }), POINTS)
        val first = (points[0].toInt() shr 8).coerceIn(-128, 127)
        val k = reflection(points)
        aData[1] = first.toByte()
        val bits = k[0] or (k[1] shl 5) or (k[2] shl 10) or (k[3] shl 13)
        aData[2] = bits.toByte()
        aData[3] = (bits shr 8).toByte()
        val a = predictor(aData)
        var best = 0
        var bestError = Double.MAX_VALUE
        for (step in STEPS.indices) {
            val error = run(points, first, step, a)
            if (error < bestError) { bestError = error; best = step }
        }
        aData[0] = best.toByte()
        search(points, first, best, a, aData)
    }

    // 96 bytes (aData[0..95]) back into 960 samples (aSamples[0..959]).
    fun decode(aSamples: ShortArray, aData: ByteArray) {
        val a = predictor(aData)
        val points = DoubleArray(POINTS)
        val hist = DoubleArray(ORDER) { (aData[1].toInt() shl 8).toDouble() }
        var step = aData[0].toInt() and 0x3f
        points[0] = hist[0]
        for (i in 1 until POINTS) {
            val code = (aData[HEAD + (i - 1) / 4].toInt() shr (2 * ((i - 1) % 4))) and 3
            points[i] = move(predict(hist, i, a), code, step).toDouble()
            hist.copyInto(hist, 1, 0, ORDER - 1)
            hist[0] = points[i]
            step = adapt(step, code)
        }
        val out = lowPass(resample(points, SAMPLES))
        for (i in 0 until SAMPLES) aSamples[i] = out[i].toInt().coerceIn(-32768, 32767).toShort()
    }

    // The squared error of coding the points from the given start, one code at a time.
    private fun run(aPoints: DoubleArray, aFirst: Int, aStep: Int, aPred: DoubleArray): Double {
        var step = aStep
        val hist = DoubleArray(ORDER) { (aFirst shl 8).toDouble() }
        var error = 0.0
        for (i in 1 until POINTS) {
            val pred = predict(hist, i, aPred)
            val d = aPoints[i] - pred
            val code = (if (d < 0) 2 else 0) or (if (abs(d) >= STEPS[step]) 1 else 0)
            hist.copyInto(hist, 1, 0, ORDER - 1)
            hist[0] = move(pred, code, step).toDouble()
            step = adapt(step, code)
            error += (aPoints[i] - hist[0]) * (aPoints[i] - hist[0])
        }
        return error
    }

    // Codes the points from the given start with delayed decision: it keeps the PATHS code
    // sequences with the least error so far, and writes the best one into aData.
    private fun search(aPoints: DoubleArray, aFirst: Int, aStep: Int, aPred: DoubleArray, aData: ByteArray) {
        // per path: its last ORDER points (newest first), step and error; per point: each
        // path's parent and code
        var hist = Array(PATHS) { DoubleArray(ORDER) { (aFirst shl 8).toDouble() } }
        var steps = IntArray(PATHS) { aStep }
        var errors = DoubleArray(PATHS) { if (it == 0) 0.0 else Double.MAX_VALUE }
        val parent = Array(POINTS) { IntArray(PATHS) }
        val codes = Array(POINTS) { IntArray(PATHS) }
        val candError = DoubleArray(PATHS * 4)
        val candValue = IntArray(PATHS * 4)
        val order = arrayOfNulls<Int>(PATHS * 4)
        for (i in 1 until POINTS) {
            for (p in 0 until PATHS) {
                val pred = predict(hist[p], i, aPred)
                for (code in 0..3) {
                    val value = move(pred, code, steps[p])
                    candValue[p * 4 + code] = value
                    candError[p * 4 + code] = if (errors[p] == Double.MAX_VALUE) Double.MAX_VALUE
                        else errors[p] + (aPoints[i] - value) * (aPoints[i] - value)
                }
            }
            for (c in order.indices) order[c] = c
            order.sortBy { candError[it!!] }
            val nextHist = Array(PATHS) { DoubleArray(ORDER) }
            val nextSteps = IntArray(PATHS)
            val nextErrors = DoubleArray(PATHS)
            for (n in 0 until PATHS) {
                val c = order[n]!!
                val p = c / 4
                nextHist[n][0] = candValue[c].toDouble()
                hist[p].copyInto(nextHist[n], 1, 0, ORDER - 1)
                nextSteps[n] = adapt(steps[p], c % 4)
                nextErrors[n] = candError[c]
                parent[i][n] = p
                codes[i][n] = c % 4
            }
            hist = nextHist; steps = nextSteps; errors = nextErrors
        }
        aData.fill(0, HEAD, BYTES)
        var n = 0
        for (i in POINTS - 1 downTo 1) {
            aData[HEAD + (i - 1) / 4] = (aData[HEAD + (i - 1) / 4].toInt() or (codes[i][n] shl (2 * ((i - 1) % 4)))).toByte()
            n = parent[i][n]
        }
    }

    // The frame's reflection coefficients (Levinson-Durbin on its autocorrelation), each
    // quantised to its LEVELS on an arcsine scale.
    private fun reflection(aPoints: DoubleArray): IntArray {
        val r = DoubleArray(ORDER + 1) { lag -> (lag until aPoints.size).sumOf { aPoints[it] * aPoints[it - lag] } }
        val q = IntArray(ORDER) { LEVELS[it] / 2 }
        if (r[0] <= 0.0) return q
        r[0] *= 1.01
        var a = DoubleArray(ORDER + 1).also { it[0] = 1.0 }
        var err = r[0]
        for (m in 1..ORDER) {
            var acc = r[m]
            for (j in 1 until m) acc += a[j] * r[m - j]
            val km = (-acc / err).coerceIn(-0.999, 0.999)
            val half = LEVELS[m - 1] / 2
            q[m - 1] = (asin(km) / (PI / 2) * half + half).roundToInt().coerceIn(1, LEVELS[m - 1] - 1)
            val k = unq(m - 1, q[m - 1])
            val next = a.copyOf()
            for (j in 1 until m) next[j] = a[j] + k * a[m - j]
            next[m] = k
            a = next
            err *= (1 - k * k)
        }
        return q
    }

    private fun unq(m: Int, q: Int): Double = sin((q - LEVELS[m] / 2).toDouble() / (LEVELS[m] / 2) * PI / 2)

    // Predictor coefficients c[1..ORDER] (prediction = sum c[j] * p[i - j]) from the header.
    private fun predictor(aData: ByteArray): DoubleArray {
        var a = DoubleArray(ORDER + 1).also { it[0] = 1.0 }
        for (m in 1..ORDER) {
            val bits = (aData[2].toInt() and 0xff) or ((aData[3].toInt() and 0xff) shl 8)
            val k = unq(m - 1, (bits shr SHIFT[m - 1]) and (LEVELS[m - 1] - 1))
            val next = a.copyOf()
            for (j in 1 until m) next[j] = a[j] + k * a[m - j]
            next[m] = k
            a = next
        }
        return DoubleArray(ORDER + 1) { if (it == 0) 0.0 else -a[it] }
    }

    // The prediction of point i from the points before it (newest first): the previous point
    // until there are ORDER of them.
    private fun predict(aHist: DoubleArray, i: Int, c: DoubleArray): Int {
        if (i < ORDER) return aHist[0].toInt()
        var sum = 0.0
        for (j in 1..ORDER) sum += c[j] * aHist[j - 1]
        return sum.toInt().coerceIn(-32768, 32767)
    }

    private fun move(aPred: Int, aCode: Int, aStep: Int): Int {
        val size = if (aCode and 1 != 0) STEPS[aStep] * 3 / 2 else STEPS[aStep] / 2
        return (if (aCode and 2 != 0) aPred - size else aPred + size).coerceIn(-32768, 32767)
    }

    private fun adapt(aStep: Int, aCode: Int): Int = (if (aCode and 1 != 0) aStep + 4 else aStep - 2).coerceIn(0, STEPS.size - 1)

    private fun lowPass(aIn: DoubleArray): DoubleArray = DoubleArray(aIn.size) { i ->
        var sum = 0.0
        for (k in FIR.indices) {
            val j = i + k - FIR.size / 2
            sum += FIR[k] * aIn[j.coerceIn(0, aIn.size - 1)]
        }
        sum
    }

    // aIn onto aCount points spanning the same time (Lanczos interpolation, 3 lobes).
    private fun resample(aIn: DoubleArray, aCount: Int): DoubleArray = DoubleArray(aCount) { i ->
        val pos = i.toDouble() * (aIn.size - 1) / (aCount - 1)
        var sum = 0.0
        for (j in floor(pos).toInt() - 2..floor(pos).toInt() + 3) {
            val x = pos - j
            if (abs(x) < 3) sum += aIn[j.coerceIn(0, aIn.size - 1)] * sinc(x) * sinc(x / 3)
        }
        sum
    }

    private fun sinc(x: Double): Double = if (x == 0.0) 1.0 else sin(PI * x) / (PI * x)
}
