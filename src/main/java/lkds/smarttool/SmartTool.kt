package lkds.smarttool

import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatDelegate
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import java.util.Observable

import lkds.alib.CMes
import lkds.alib.CMesDisp
import lkds.alib.SubscriptionPackagesObserver
import lkds.alib.Transceiver

/**
 * Settings of one lift unit: shows the service values and the state table as two tabs, reads the
 * unit's NVRAM (64 bytes, 32 words) into nvram, nvramDefault and nvramModified, and on leaving
 * writes every byte of nvramModified that differs from nvram back to the unit.
 *
 * Requests go out through transceiver.send(ask 15, body, 4); the replies come back through
 * transceiver.onPackage → update. A subclass must set transceiver and add itself as its observer
 * before super.onCreate.
 */
open class SmartTool : SubscriptionPackagesObserver() {
    var transceiver: Transceiver? = null
    var nvram = LongArray(64)
    var nvramModified = LongArray(64)
    var nvramDefault = LongArray(64)

    private var identDB = 0
    private val wordsRead = BooleanArray(32)
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Asks for the first word not read yet, and again every 2 s until its reply comes.
     */
    private val askNextWord = object : Runnable {
        override fun run() {
            val word = wordsRead.indexOfFirst { !it }
            if (word < 0) return
            transceiver?.send(CMes.askFromMain(CMes.askFromMain.amGetNVRAM),
                byteArrayOf((word and 0x3F).toByte(), (word shr 6 and 1).toByte(), 0, 0), 4)
            handler.postDelayed(this, 2000)
        }
    }

    override fun isV7Protocol(): Boolean = intent.getBooleanExtra("isV7Protocol", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        sDarkMode = intent.getBooleanExtra("DarkTheme", false)
        delegate.localNightMode = if (sDarkMode) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        super.onCreate(savedInstanceState)
        smartTool = this
        rightToRead = intent.getBooleanExtra("rightToRead", false)
        rightToWrite = intent.getBooleanExtra("rightToWrite", false)
        identDB = intent.getIntExtra("identDB", 0)
        SmartTool.title = intent.getStringExtra("name")
        SmartTool.resources = getResources()

        common = Common()
        common!!.luHardwarePerformance = luHardwarePerformance()

        setContentView(R.layout.activity_smart_tool)
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        common!!.viewPagerAdapter = ViewPagerAdapter(supportFragmentManager, listOf(
            OfficialValues2Activity() to getString(R.string.officialValues),
            ParametersTableOfLiftUnitActivity() to getString(R.string.parametersTable)))
        viewPager.adapter = common!!.viewPagerAdapter
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(viewPager)

        // Replies from the lift unit reach the dispatcher's client only while subscribed.
        transceiver?.send(CMesDisp().apply { Create_SubscMsg(identDB, 1) })
        if (rightToRead) handler.post(askNextWord)
    }

    /**
     * The lift unit's hardware, which picks the tables; a subclass that knows the unit tells it.
     * v5.5 is the fallback, since its rows are a subset of the v6 and v7 ones.
     */
    open fun luHardwarePerformance(): Common.LuHardwarePerformance =
        if (isV7Protocol()) Common.LuHardwarePerformance.v7 else Common.LuHardwarePerformance.v55

    override fun onBackPressed() {
        for (fragment in supportFragmentManager.fragments)
            (fragment as? OnBackPressedListener)?.onBackPressed()
        if (rightToWrite) writeNVRAM()
        super.onBackPressed()
    }

    override fun onDestroy() {
        handler.removeCallbacks(askNextWord)
        transceiver?.send(CMesDisp().apply { Create_SubscMsg(identDB, 0) })
        transceiver?.deleteObserver(this)
        if (smartTool === this) smartTool = null
        super.onDestroy()
    }

    /**
     * Writes each changed byte as a byte record (the encoding GetLbNVRAM reads back): byte 17,
     * the permission of the table, goes first.
     */
    private fun writeNVRAM() {
        for (i in listOf(17) + (0 until 64)) {
            if (nvramModified[i] == nvram[i]) continue
            val value = nvramModified[i].toInt() and 0xFF
            val sent = transceiver?.send(CMes.askFromMain(CMes.askFromMain.amGetNVRAM), byteArrayOf(
                (i and 0x3F).toByte(), ((i and 0x40) shr 6 or 0x02).toByte(),
                (0x08 or ((value and 3) shl 4)).toByte(), (value shr 2).toByte()), 4)
            if (sent == true) nvram[i] = nvramModified[i]
        }
    }

    /**
     * Takes a word reply to ask 15 (address = word, low byte first, then the default word). A word
     * already read is not read over, so edits made since stay.
     */
    override fun update(o: Observable?, arg: Any?) {
        val mes = arg as? CMes ?: return
        if (mes.m_iTypMes.m_Value != CMes.typMes.tmSostUnitD
            || mes.m_iAsk.m_Value != CMes.askFromMain.amGetNVRAM || !mes.IsGood()) return
        val addr = IntArray(1)
        val value = IntArray(1)
        val isWord = BooleanArray(1)
        val valueDefault = IntArray(1)
        if (!mes.GetLbNVRAM(addr, value, isWord, valueDefault) || !isWord[0] || addr[0] !in 0 until 32) return
        runOnUiThread {
            val word = addr[0]
            if (wordsRead[word]) return@runOnUiThread
            wordsRead[word] = true
            for (half in 0..1) {
                nvram[2 * word + half] = (value[0] shr (8 * half) and 0xFF).toLong()
                nvramDefault[2 * word + half] = (valueDefault[0] shr (8 * half) and 0xFF).toLong()
                nvramModified[2 * word + half] = nvram[2 * word + half]
            }
            handler.removeCallbacks(askNextWord)
            if (wordsRead.all { it }) common?.viewPagerAdapter?.notifyDataSetChanged()
            else handler.post(askNextWord)
        }
    }

    companion object {
        var common: Common? = null
        var smartTool: SmartTool? = null
        var resources: Resources? = null
        var rightToRead = false
        var rightToWrite = false
        var sDarkMode = false
        var title: String? = null

        /**
         * Bit bitNumber (1..8) of nvramModified[byteNumber].
         */
        fun getByteNumberBit(byteNumber: Int, bitNumber: Int): Boolean =
            smartTool!!.nvramModified[byteNumber] and (1L shl (bitNumber - 1)) != 0L

        fun getByteNumberBitDefault(byteNumber: Int, bitNumber: Int): Boolean =
            smartTool!!.nvramDefault[byteNumber] and (1L shl (bitNumber - 1)) != 0L

        fun setByteNumberBit(byteNumber: Int, bitNumber: Int, value: Boolean) {
            val nvramModified = smartTool!!.nvramModified
            nvramModified[byteNumber] = if (value) nvramModified[byteNumber] or (1L shl (bitNumber - 1))
                else nvramModified[byteNumber] and (1L shl (bitNumber - 1)).inv()
        }

        /**
         * Half-byte part (0 low, 1 high) of nvramModified[byteNumber].
         */
        fun getHalfByte(byteNumber: Int, part: Int): Long = smartTool!!.nvramModified[byteNumber] shr (4 * part) and 0x0F

        fun getHalfByteDefault(byteNumber: Int, part: Int): Long = smartTool!!.nvramDefault[byteNumber] shr (4 * part) and 0x0F

        fun setHalfByte(byteNumber: Int, part: Int, value: Int) {
            val nvramModified = smartTool!!.nvramModified
            nvramModified[byteNumber] = nvramModified[byteNumber] and (0x0FL shl (4 * part)).inv() or
                ((value.toLong() and 0x0F) shl (4 * part))
        }

        /**
         * Puts the unshifted value into the bits of mask and keeps the other bits of oldValue.
         */
        fun setByteViaMask(oldValue: Long, value: Long, mask: Int): Long =
            oldValue and mask.toLong().inv() or (value and mask.toLong())

        fun preSetNVRamByte(byteNumber: Int, value: Byte) {
            smartTool!!.nvramModified[byteNumber] = value.toLong() and 0xFF
        }
    }
}
