package stubs

import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import lkds.alib.CMesDisp

/**
 * Stand-in for the lifts' intercoms behind the dispatch server and for the server's record of
 * talks (devices and a recorder, so plain stand-ins). A call is the console's voice (tmVoice) for
 * a lift under one GUID. The intercom answers each stretch of the operator's speech (frames
 * marked 0x5F) once the operator lets go of the button, with the same frames: the car plays back
 * what it heard. The console's frames with GUID 0 end the call, and so does hangUp() (the car
 * hangs up: the end-of-call frame). Each call it took part in is kept as a talk, the speech of
 * both sides in order, which SelSaveVoice lists and GetSaveVoice plays. call() is a call from a
 * car: the notification tnOnGGS.
 */
class Intercom(private val server: DispatchServer) {
    class Talk(val code: Int, val lift: Int, val point: Int, val guid: UUID, val begin: Date) {
        val frames = CopyOnWriteArrayList<ByteArray>()
        // the operator's speech not answered yet
        val heard = ArrayList<ByteArray>()
        var open = true
    }

    val talks = CopyOnWriteArrayList<Talk>()
    private val silence = ByteArray(97).also { G723.code(ShortArray(G723.SAMPLES), it) }

    // A call from the car of lift aLift at point aPoint.
    fun call(aLift: Int, aPoint: Int) {
        val m = server.mes(CMesDisp.typMes.tmNotif, CMesDisp.typNotif.tnOnGGS to 4, aLift to 4, 1 to 1)
        m.Add(byteArrayOf(aPoint.toByte()), 1)
        server.send(listOf(m))
    }

    // The car of lift aLift hangs up the call that is on.
    fun hangUp(aLift: Int) {
        val end = synchronized(this) {
            val talk = talks.find { it.lift == aLift && it.open } ?: return
            talk.open = false
            voice(talk, 1, silence)
        }
        server.send(listOf(end))
    }

    @Synchronized
    fun answer(m: CMesDisp, out: MutableList<CMesDisp>) {
        when (m.FrsParse()) {
            CMesDisp.typMes.tmVoice -> heard(m, out)
            CMesDisp.typMes.tmSelSaveVoice -> {
                val beg = arrayOf(Date(0))
                val end = arrayOf(Date(0))
                val lift = IntArray(1)
                if (!m.Get(beg) || !m.Get(end) || !m.Get(lift, 4)) return
                for (t in talks) if (!t.open && t.lift == lift[0] && !t.begin.before(beg[0]) && !t.begin.after(end[0]))
                    out.add(record(t.code, t.begin, t.lift, t.frames.size))
                out.add(record(0, Date(), lift[0], 0))
            }
            CMesDisp.typMes.tmGetSaveVoice -> {
                val code = IntArray(1)
                if (!m.Get(code, 4)) return
                val talk = talks.find { it.code == code[0] && !it.open } ?: return
                for (f in talk.frames) out.add(voice(talk, 0, f))
                out.add(voice(talk, 1, silence))
            }
        }
    }

    private fun heard(m: CMesDisp, out: MutableList<CMesDisp>) {
        val lift = IntArray(1)
        val point = IntArray(1)
        val frame = ByteArray(97)
        val guid = arrayOfNulls<UUID>(1)
        if (!m.Parse_VoiceExt(lift, IntArray(1), IntArray(1), frame, frame.size, point, guid)) return
        if (guid[0] == UUID(0, 0)) {
            for (t in talks) if (t.lift == lift[0]) t.open = false
            return
        }
        val talk = talks.find { it.guid == guid[0] }
            ?: Talk(talks.size + 1, lift[0], point[0], guid[0]!!, Date()).also { talks.add(it) }
        if (!talk.open) return
        if (frame[96].toInt() == 0x5F) {
            talk.heard.add(frame)
            talk.frames.add(frame)
        } else {
            for (f in talk.heard) {
                out.add(voice(talk, 0, f))
                talk.frames.add(f)
            }
            talk.heard.clear()
        }
    }

    // A voice frame of the talk (aTyp 0), or its end (aTyp 1).
    private fun voice(aTalk: Talk, aTyp: Int, aFrame: ByteArray): CMesDisp {
        val m = CMesDisp()
        m.Create_VoiceExt(aTalk.lift, aTyp, 97, aFrame, aTalk.point, aTalk.guid)
        return m
    }

    private fun record(aCode: Int, aBegin: Date, aLift: Int, aFrames: Int): CMesDisp {
        val m = server.mes(CMesDisp.typMes.tmParSaveVoice, aCode to 4)
        m.Add(aBegin)
        m.Add(aLift.toLong(), 4)
        m.Add(0L, 4)
        m.Add(aFrames.toLong(), 4)
        return m
    }
}
