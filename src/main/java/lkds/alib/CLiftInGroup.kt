/*
 * Places a lift (m_pLift) inside a group, keyed by a GUID, with a position relative to the owning
 * CGroupB's rectangle. Each entry is mirrored to a LIFT element whose GUID and Point attributes
 * XMLUpdateG writes and XMLLoadG parses back. XMLAddG needs the owner's element to exist already.
 * GetPoint turns the stored relative point into an absolute one.
 */
package lkds.alib

import android.graphics.Point
import org.w3c.dom.Element
import java.util.UUID

class CLiftInGroup : CNodeTreeB {

    var m_GroupSel = false
    var m_LastEdit = false

    @JvmField
    var m_GUID = UUID(0,0)
    var m_Point = Point()
    var m_SavPoint = Point()
    @JvmField
    var m_pLift: CLiftB? = null

    constructor(aGroup: CGroupB?) : super(aGroup) {
        Clear()
    }

    /**
     * Shares the lift reference but clones the point; the selection flags are reset by Clear and
     * m_SavPoint is not copied.
     */
    constructor(aLiftInGroup: CLiftInGroup) : super(aLiftInGroup.m_pOwner) {
        Clear()
        m_GUID = aLiftInGroup.m_GUID
        // The Point object is copied, so each entry moves on its own.
        m_Point = Point(aLiftInGroup.m_Point)
        m_pLift = aLiftInGroup.m_pLift
    }

    override fun Clear() {
        m_Point.x = 0
        m_Point.y = 0
        m_pLift = null
        m_GroupSel = false
        m_LastEdit = false
    }

    override fun Root(): CRootB? {
        return m_pOwner!!.Root()
    }

    override fun TypNode() : Int {
        return 11
    }

    override fun XMLUpdateG() {
        // Writes 32 uppercase hex digits without dashes, so 12345678-9abc-def0-1234-56789abcdef0
        // becomes 123456789ABCDEF0123456789ABCDEF0; XMLLoadG puts the dashes back.
        val strGUID = m_GUID.toString().replace("-","").toUpperCase()
        m_XMLNodeG!!.setAttribute(s_GUID, strGUID)
        val strPoint = String.format("%d,%d", m_Point.x, m_Point.y)
        m_XMLNodeG!!.setAttribute(s_Point, strPoint)
        super.XMLUpdateG()
    }

    override fun XMLRemoveG() {
        if (m_pOwner != null) {
            val pParentNodeG = m_pOwner!!
            // m_XMLNodeG still refers to the detached element afterwards.
            pParentNodeG.m_XMLNodeG!!.removeChild(m_XMLNodeG)
        }
    }

    fun XMLAddG() {
        if (m_pOwner != null) {
            val pRoot = Root()!!
            val pXMLDOM = pRoot.m_XMLDOMG
            m_XMLNodeG = pXMLDOM!!.createElement(s_Lift)
            val pParentNodeG = m_pOwner!!
            pParentNodeG.m_XMLNodeG!!.appendChild(m_XMLNodeG)
            XMLUpdateG()
        }
    }

    @Throws(ErrorXML::class)
    fun XMLLoadG(aNode: Element) {
        m_XMLNodeG = aNode
        val strGUID = m_XMLNodeG!!.getAttribute(s_GUID)
        try {
            // A value shorter than 32 characters, or one that is not valid hex, falls back to the
            // zero UUID.
            m_GUID = UUID.fromString(strGUID.substring(0, 8) + "-"
                    + strGUID.substring(8, 12) + "-"
                    + strGUID.substring(12, 16) + "-"
                    + strGUID.substring(16, 20) + "-"
                    + strGUID.substring(20, 32)
            )
        } catch (e: Exception) {
            m_GUID = UUID.fromString("00000000-0000-0000-0000-000000000000")
        }
        val strPoint = m_XMLNodeG!!.getAttribute(s_Point)
        val array = Regex("[,]").split(strPoint, 0)
        m_Point.x = 0
        m_Point.y = 0
        // Only exactly two comma-separated parts are parsed: "5,6,7" stays (0,0), while "5," gives
        // x = 5 and leaves y at 0 because y's parse fails after x is set.
        if (array.size == 2) {
            try {
                m_Point.x = array[0].toInt()
                m_Point.y = array[1].toInt()
            } catch (e: Exception) {
            }
        }
        super.XMLLoadG()
    }

    fun eq(cC: CLiftInGroup): Boolean {
        // Compares only the lift references and ignores GUID and point, so two entries without a
        // lift are equal.
        return m_pLift == cC.m_pLift
    }

    fun GetPoint(): Point {
        var aPoint: Point
        // Without an owner the stored Point object itself is returned, so changing it changes the
        // entry.
        if (m_pOwner == null)
            aPoint = m_Point
        else {
            val cRectG = (m_pOwner as CGroupB).RealRect()
            // For example, a stored (10, 20) in a group whose RealRect starts at left 100 and top
            // 50 gives (110, 70).
            aPoint = Point(m_Point.x + cRectG.left, m_Point.y + cRectG.top)
        }
        return aPoint
    }

    companion object {
        const val s_Lift = "LIFT"
        const val s_GUID = "GUID"
        const val s_Point = "Point"
    }

}
