/*
 * Represents one key entry owned by a CTabKeyB and mirrors its level, prefix, number, owner and
 * comment onto a Key element in the root's XML DOM. XMLAddG builds that element, creating the
 * parent's element first when it is missing, and then writes the fields through XMLUpdateG.
 * XMLLoadG reads the fields back from an existing element, and XMLRemoveG detaches the element and
 * may also remove the parent's element.
 */
package lkds.alib

import org.w3c.dom.Element

class CKeyB : CNodeTreeB {

    var m_Level = 0
    var m_Prefix = 0
    var m_Number = 0
    var m_Owner: String? = null
    var m_Comm: String? = null

    constructor(pTabKey: CTabKeyB?) : super(pTabKey)

    constructor(aKey: CKeyB) : super(aKey.m_pOwner) {
        Copy(aKey)
    }
    override fun TypNode(): Int {
        return 13
    }

    /**
     * Copies the owner and the five data fields, leaves m_XMLNodeG as it is, and returns this so
     * the call can be chained, as the copy constructor does.
     */
    fun Copy(aKey: CKeyB): CKeyB {
        m_pOwner = aKey.m_pOwner
        m_Level = aKey.m_Level
        m_Prefix = aKey.m_Prefix
        m_Number = aKey.m_Number
        m_Owner = aKey.m_Owner
        m_Comm = aKey.m_Comm
        return this
    }

    override fun XMLUpdateG() {
        m_XMLNodeG!!.setAttribute(s_Level, m_Level.toString() + "")
        m_XMLNodeG!!.setAttribute(s_Prefix, m_Prefix.toString() + "")
        m_XMLNodeG!!.setAttribute(s_Number, m_Number.toString() + "")
        m_XMLNodeG!!.setAttribute(s_Owner, m_Owner)
        m_XMLNodeG!!.setAttribute(s_Comm, m_Comm)
        super.XMLUpdateG()
    }

    override fun XMLRemoveG() {
        val pParentNodeG = m_pOwner as CTabKeyB?
        if (pParentNodeG != null) {
            // The parent's m_TabKey is checked only after detaching; if this key is still listed
            // there, the list is not empty and the parent's element stays.
            pParentNodeG.m_XMLNodeG!!.removeChild(m_XMLNodeG)
            m_XMLNodeG = null
            if (pParentNodeG.m_TabKey.isEmpty()) {
                pParentNodeG.XMLRemoveG()
            }
        }
    }

    fun XMLAddG() {
        var pParentNodeG = m_pOwner as CTabKeyB?
        if (pParentNodeG != null) {
            if (pParentNodeG.m_XMLNodeG == null) pParentNodeG.XMLAddG()
            val pRoot = pParentNodeG.Root()!!
            val pXMLDOM = pRoot.m_XMLDOMG!!
            m_XMLNodeG = pXMLDOM.createElement("Key")
            pParentNodeG.m_XMLNodeG!!.appendChild(m_XMLNodeG)
            XMLUpdateG()
        }
    }

    @Throws(ErrorXML::class)
    fun XMLLoadG(aNode: Element) {
        m_XMLNodeG = aNode
        // Each number falls back to 0 when its attribute is absent or not a decimal integer, so
        // Level="x3" loads as 0.
        m_Level = try {
            (m_XMLNodeG!!.getAttribute(s_Level)).toInt()
        } catch (e: Exception) {
            0
        }
        m_Prefix = try {
            (m_XMLNodeG!!.getAttribute(s_Prefix)).toInt()
        } catch (e: Exception) {
            0
        }
        m_Number = try {
            (m_XMLNodeG!!.getAttribute(s_Number)).toInt()
        } catch (e: Exception) {
            0
        }
        m_Owner = m_XMLNodeG!!.getAttribute(s_Owner)
        m_Comm = m_XMLNodeG!!.getAttribute(s_Comm)
        super.XMLLoadG()
    }

    companion object {
        const val s_Level = "Level"
        const val s_Prefix = "Prefix"
        const val s_Number = "Number"
        const val s_Owner = "Owner"
        const val s_Comm = "Comm"
        const val s_InsLog = "InsLog"
        const val s_Key = "Key"

    }
}
