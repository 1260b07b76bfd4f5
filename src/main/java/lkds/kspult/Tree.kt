/*
 * Keeps the dispatcher tree and the link objects in companion fields shared by the whole process,
 * and uses one activity instance as the window onto them. Navigation only changes m_Root and
 * rebinds the list. LUActivity reads its lift from LUActivity.s_Lift, so that field is set before
 * each start and must hold a lift before SendMes is called. Server events reach HandlingEvent
 * through s_InpEventQueue and update the lift objects in place. Calls, whether from an intent or
 * an event, share one slot table in the application object.
 */
package lkds.kspult

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.InetAddress
import java.util.Date
import lkds.alib.CLiftB
import lkds.alib.CMes
import lkds.alib.CMesDisp
import lkds.alib.CNodeTreeB
import lkds.alib.CPackMes
import lkds.alib.CSostDev
import lkds.alib.CTabMessageB
import lkds.alib.RootA

/**
 * The main screen: the tree of dispatch points, streets, houses and lifts held in s_Disp. It
 * shows the children of m_Root; a tap opens a node or, for a lift, its LUActivity, and back goes
 * up. Live events and notifications from the server are applied by HandlingEvent.
 */
class Tree : AppCompatActivity() {

    lateinit var mRecyclerView: RecyclerView
    // the node shown
    lateinit var m_Root: CNodeTreeB

    override fun onCreate(savedInstanceState: Bundle?) {
        if (the.mDarkTheme) delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        else delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tree)
        // Published so that code outside this screen can reach it; onDestroy clears it only while
        // it still points here.
        s_Tree = this
        s_IsQuit = false
        // m_Root is lateinit and the adapter's count reads it, so it is set before the adapter is
        // attached and Show runs.
        m_Root = s_Disp
        mRecyclerView = findViewById(R.id.rv_tree)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = NodeAdapter()
        Show()
        // Runs after the tree is shown, so a call screen or lift opened from the start intent
        // comes up above it.
        HandlingIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) HandlingIntent(intent)
    }

    override fun onDestroy() {
        // A newer Tree may already have set s_Tree; this check keeps the old one from clearing it.
        if (s_Tree === this) s_Tree = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back climbs one level while the shown node has an owner; at the root it quits instead.
        if (m_Root.m_pOwner != null) {
            m_Root = m_Root.m_pOwner!!
            Show()
        } else {
            s_IsQuit = true
            // back at the root leaves the app and stops the link, as the disconnect paths do
            s_Send.Stop()
            s_Receive.Stop()
            finishAffinity()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_tree, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.log_all_lifts -> {
                val intent = Intent(this, LogAllLiftsActivity::class.java)
                // The list covers every lift under s_Disp, whatever node is shown, as their
                // m_IdentDB values in tree order.
                intent.putIntegerArrayListExtra("arrayInt", ArrayList(Lifts(s_Disp).map { it.m_IdentDB }))
                startActivity(intent)
            }
            R.id.stat_node -> {
                // The node goes through a static field, so it is set before the screen starts.
                StatNodeLUActivity.s_Node = m_Root
                startActivity(Intent(this, StatNodeLUActivity::class.java))
            }
            R.id.map_node -> {
                // Only lifts with a non-empty Lat are kept, and both lists are built from this
                // same list so they stay aligned by index: of three lifts where one has no Lat,
                // each list gets two entries.
                val located = Lifts(m_Root).filter { it.m_XMLNodeG != null && it.m_XMLNodeG!!.getAttribute("Lat") != "" }
                val intent = Intent(this, GoogleMapActivity::class.java)
                intent.putStringArrayListExtra("LatArray", ArrayList(located.map { it.m_XMLNodeG!!.getAttribute("Lat") }))
                intent.putStringArrayListExtra("LongArray", ArrayList(located.map { it.m_XMLNodeG!!.getAttribute("Long") }))
                startActivity(intent)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // The lifts below a node, in the order LogAllLiftsActivity lists their names.
    private fun Lifts(aNode: CNodeTreeB): List<CLift> =
        if (aNode is CLift) listOf(aNode) else aNode.m_Child.flatMap { Lifts(it) }

    fun Show() {
        title = if (m_Root.m_pOwner == null) getString(R.string.app_name) else m_Root.RName()
        // The whole list is rebound because the children of the new m_Root replace every row.
        mRecyclerView.adapter!!.notifyDataSetChanged()
    }

    private fun HandlingIntent(aIntent: Intent) {
        val data = aIntent.getBundleExtra("data")
        if (aIntent.getStringExtra("call") != null && data != null)
            // A call needs both the "call" extra and the "data" bundle, whose "lift" string must
            // hold a decimal lift code.
            StartCall(data.getString("lift")!!.toInt(), data)
        val ident = aIntent.getStringExtra("identNavigation")
        if (ident != null) {
            val lift = s_Disp.FindLiftDB(ident.toInt())
            if (lift != null) OpenLift(lift as CLift)
        }
    }

    fun OpenLift(aLift: CLift) {
        // LUActivity reads its lift from this field, so it is set before the start.
        LUActivity.s_Lift = aLift
        startActivity(Intent(this, LUActivity::class.java))
    }

    // A call from a lift takes a free notification slot N and opens DirectVoiceActivityN.
    private fun StartCall(aCodLift: Int, aData: Bundle) {
        val app = the.App()
        // A lift that already holds a slot keeps it. Otherwise the first slot whose ident is 0
        // (free) is taken, and with none free the call is dropped. With m_IdentNotify [3, 5, 0,
        // ...], a new lift gets slot 2.
        var slot = app.m_CodLiftNotify.indexOf(aCodLift)
        if (slot < 0) slot = app.m_IdentNotify.indexOf(0)
        if (slot < 0) return
        // The counter is pre-incremented and stored, so the slot holds a fresh number and counts
        // as taken.
        app.m_IdentNotify[slot] = ++app.m_NumberNotification
        app.m_CodLiftNotify[slot] = aCodLift
        // The slot picks the call screen class, so it must stay below the ten entries of
        // s_CallActivity.
        val intent = Intent(this, s_CallActivity[slot])
        intent.putExtra("data", aData)
        startActivity(intent)
    }

    /**
     * Drains s_InpEventQueue on the UI thread. A live event sets its lift's state and icon. A
     * notification carries its values in m_Option2: tnStatusLU the door, motion, load and error
     * state (CLift.sostDor, sostMove, sostWeight, sostError), tnNumLevel the floor and the top
     * floor, tnSensorsLU the sensors and outputs (CSostSens), nfDispIconLU the icon and the good
     * icon, tnOnGGS (a call from the lift) the point that calls. The lift open in LUActivity (and
     * in SensorActivity) is shown anew.
     */
    fun HandlingEvent() {
        // One event object is reused; Read fills it and returns false once the queue is empty.
        val ev = EventPult()
        while (s_InpEventQueue.Read(ev)) {
            val lift = s_Disp.FindLiftDB(ev.m_CodLift) as CLift? ?: continue
            // Option bytes are read unsigned, and missing ones as 0. A byte 0xF0 gives 240, and
            // option(2) with m_LenOption2 of 2 gives 0.
            val option = { i: Int -> if (i < ev.m_LenOption2) ev.m_Option2[i].toInt() and 0xff else 0 }
            // Screen updates go through open, which is null unless this event's lift is the one
            // LUActivity shows.
            val open = if (lift === LUActivity.s_Lift) LUActivity.s_LUActivity else null
            when (ev.m_CodNotif) {
                0 -> {
                    // Code 0 is a plain live event carrying the whole state, so all three parts of
                    // the lift screen are redrawn.
                    lift.SetSost(ev.m_Sost)
                    lift.m_IconDev = ev.m_IconDev
                    open?.Update()
                    open?.UpdateInpOut()
                    open?.UpdatePic()
                }
                CMesDisp.typNotif.tnStatusLU -> {
                    lift.m_SostDor = option(0)
                    lift.m_SostMove = option(1)
                    lift.m_SostWeight = option(2)
                    lift.m_SostError = option(3)
                    open?.UpdatePic()
                }
                CMesDisp.typNotif.tnNumLevel -> {
                    lift.m_CurLvl = option(0)
                    lift.m_TopLvl = option(1)
                    open?.UpdateLvl()
                }
                CMesDisp.typNotif.tnSensorsLU -> {
                    lift.m_pDev.m_SostSens.CopyAndEQ(ev.m_Option2, ev.m_LenOption2)
                    open?.UpdateInpOut()
                    // SensorActivity is refreshed only when this is the lift open in LUActivity.
                    if (lift === LUActivity.s_Lift) SensorActivity.s_SensorActivity?.Update()
                }
                CMesDisp.nfDispIconLU -> {
                    lift.m_IconDev = option(0)
                    lift.m_IconDevGood = option(1)
                    open?.UpdatePic()
                }
                CMesDisp.typNotif.tnOnGGS -> {
                    val data = Bundle()
                    data.putString("address", lift.FullAdr())
                    data.putString("lift", lift.m_IdentDB.toString())
                    data.putString("point", option(0).toString())
                    // A call announced by the server takes the same slot path as one from an
                    // intent.
                    StartCall(lift.m_IdentDB, data)
                }
            }
        }
        // Rows are rebound once, after the queue is drained, since any lift's icon may have
        // changed.
        mRecyclerView.adapter!!.notifyDataSetChanged()
    }

    fun SendMes(aAsk: CMes.askFromMain?, aBody: ByteArray?, aLen: Int, aDuration: Int) {
        // Precondition: LUActivity.s_Lift holds a lift and aAsk is not null. The message is
        // addressed by that lift's unit, slot and device bus address.
        val lift = LUActivity.s_Lift!!
        SendPack(CMes(lift.m_NumUM, lift.m_NumSLOT, 0xff, 0x0f, lift.m_pDev.m_AdrBus, CMes.typMes(CMes.typMes.tmGetSostD), aAsk!!, aBody, aLen, aDuration))
    }

    fun SendMes(aSubServ18: CMes.subServ18?, aBody: ByteArray?, aLen: Int) {
        val lift = LUActivity.s_Lift!!
        SendPack(CMes(lift.m_NumUM, lift.m_NumSLOT, 0xFF, 0x0F, lift.m_pDev.m_AdrBus, aSubServ18!!, aBody, aLen))
    }

    // One lift-unit message in its own pack, to the lift open in LUActivity.
    private fun SendPack(aMes: CMes) {
        val pack = CPackMes()
        pack.AddMes(aMes)
        val mes = CMesDisp()
        // The pack is wrapped in a dispatcher message for the lift's database ident and handed to
        // s_Send.
        mes.Create_SendMsg(LUActivity.s_Lift!!.m_IdentDB, 8, pack.Len(), pack.Body())
        s_Send.SendMes(mes)
    }

    inner class NodeAdapter : RecyclerView.Adapter<NodeAdapter.Holder>() {
        inner class Holder(aView: View) : RecyclerView.ViewHolder(aView) {
            val mIcon: ImageView = aView.findViewById(R.id.iv_icon)
            val mName: TextView = aView.findViewById(R.id.tv_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_tree, parent, false))

        override fun getItemCount(): Int = m_Root.m_Child.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val node = m_Root.m_Child[position]
            holder.mName.text = node.NameAndTotal()
            // Holders are recycled, so the icon's visibility is set on every bind, both ways.
            if (node is CLift) {
                holder.mIcon.visibility = View.VISIBLE
                // IconDisp indexes s_sostIcon, so it must stay within its 33 entries.
                holder.mIcon.setImageResource(s_sostIcon[node.IconDisp()])
            } else holder.mIcon.visibility = View.GONE
            // The click listener is set anew on each bind, so it always acts on the node now in
            // this row.
            holder.itemView.setOnClickListener {
                if (node is CLift) OpenLift(node)
                else {
                    m_Root = node
                    Show()
                }
            }
        }
    }

    companion object {
        @JvmField var s_Send = CSendRemoteDisp()
        var s_Receive = CReceivRemoteDisp()
        var s_Disp = CRoot()
        var s_Tree: Tree? = null
        // rights granted by the server's OpenLink, one word per RootA.typAccess level
        var s_Access = IntArray(RootA.typAccess.taEnd)
        var s_TCPPort = 0
        var s_UDPPort = 0
        var s_Team = ""
        var s_UserName = ""
        var s_PassWD = ""
        var s_IPAddress: InetAddress? = null
        var s_NameConnect: String? = null
        internal var s_InpEventQueue = CInpEventQueue()
        var s_IsQuit = false
        // the call screen of each notification slot
        private val s_CallActivity = arrayOf<Class<out DirectVoiceActivity>>(DirectVoiceActivity0::class.java, DirectVoiceActivity1::class.java,
            DirectVoiceActivity2::class.java, DirectVoiceActivity3::class.java, DirectVoiceActivity4::class.java,
            DirectVoiceActivity5::class.java, DirectVoiceActivity6::class.java, DirectVoiceActivity7::class.java,
            DirectVoiceActivity8::class.java, DirectVoiceActivity9::class.java)
        // one icon per CLift.numIconDisp
        val s_sostIcon = intArrayOf(
            R.drawable.lift_clear, R.drawable.lift_error, R.drawable.lift_closed, R.drawable.lift_open,
            R.drawable.lift_moving, R.drawable.lift_no_power, R.drawable.lift_no_info, R.drawable.lift_no_link,
            R.drawable.lift_opened, R.drawable.lift_closing, R.drawable.lift_moving_up, R.drawable.lift_moving_down,
            R.drawable.lift_closed_load90, R.drawable.lift_closed_load15, R.drawable.lift_closed_load110,
            R.drawable.lift_moving_load15, R.drawable.lift_moving_load90, R.drawable.lift_moving_load110,
            R.drawable.lift_moving_up_load15, R.drawable.lift_moving_up_load90, R.drawable.lift_moving_up_load110,
            R.drawable.lift_moving_down_load15, R.drawable.lift_moving_down_load90, R.drawable.lift_moving_down_load110,
            R.drawable.lift_open_load15, R.drawable.lift_open_load90, R.drawable.lift_open_load110,
            R.drawable.lift_closing_load15, R.drawable.lift_closing_load90, R.drawable.lift_closing_load110,
            R.drawable.lift_opened_load15, R.drawable.lift_opened_load90, R.drawable.lift_opened_load110)

        fun PutLogMes(aIcon: Int, aTbl: Int, aCodLift: Int, aNumMes: Int) {
            PutLogMes1(aIcon, aTbl, aCodLift, aNumMes, null)
        }

        // Records an operator's action in the server's log: an event of that lift with the
        // message number aNumMes and its text.
        fun PutLogMes1(aIcon: Int, aTbl: Int, aCodLift: Int, aNumMes: Int, aText: String?) {
            val mes = CMesDisp()
            // The event carries the current time and a new CSostDev(), and goes out through the
            // same s_Send as every other message here.
            mes.Create_Event(0, aNumMes.toLong(), aCodLift, Date(), 1, 0, aIcon, aNumMes, aTbl, 0, CSostDev(),
                aText ?: CTabMessageB.Message(aNumMes))
            s_Send.SendMes(mes)
        }
    }
}
