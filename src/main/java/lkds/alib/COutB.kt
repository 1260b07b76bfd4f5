/*
 * Represents one numbered output with short and long on/off texts and two flags, owned by a
 * CTabOutB table and mirrored as an "Out" element inside the table's XML element. XMLAddG creates
 * and attaches that element and fills it through XMLUpdateG. XMLLoadG reads the fields back from
 * an existing element, and XMLRemoveG detaches it. The table's own element is created when its
 * m_TabOut list is empty at add time and removed when that list is empty after a removal. The DOM
 * therefore matches the list only if callers update m_TabOut around these calls.
 */
package lkds.alib

import org.w3c.dom.Element

class COutB : CNodeTreeB {

    @JvmField var m_Number = 0
    /**
     * False after construction; set true only once XMLLoadG has read every attribute.
     */
    @JvmField var m_bDefine = false
    var m_bIsKnov = false
    var m_bIsOn = false

    @JvmField var m_ShortOn: String? = null
    @JvmField var m_LongOn: String? = null
    @JvmField var m_ShortOff: String? = null
    @JvmField var m_LongOff: String? = null
    @JvmField var m_Disabl = false
    @JvmField var m_InsLog = false

    /**
     * The four text fields stay null here; they are filled later by assignment or by XMLLoadG.
     */
    constructor(aNumber: Int, pTabOut: CTabOutB) : super(pTabOut) {
        m_Number = aNumber
        m_bDefine = false
        m_bIsKnov = false
        m_bIsOn = false
        m_Disabl = false
        m_InsLog = false
    }

    constructor(aOut: COutB): super(aOut.m_pOwner) {
        Copy(aOut)
    }

    /**
     * Copies the owner as well as every field value and returns this, so the call can be chained.
     * m_XMLNodeG is not copied and keeps whatever value it already had.
     */
    fun Copy(aOut: COutB): COutB {
        m_pOwner = aOut.m_pOwner
        m_Number = aOut.m_Number
        m_bDefine = aOut.m_bDefine
        m_bIsKnov = aOut.m_bIsKnov
        m_bIsOn = aOut.m_bIsOn
        m_ShortOn = aOut.m_ShortOn
        m_LongOn = aOut.m_LongOn
        m_ShortOff = aOut.m_ShortOff
        m_LongOff = aOut.m_LongOff
        m_Disabl = aOut.m_Disabl
        m_InsLog = aOut.m_InsLog
        return this
    }

    override fun TypNode(): Int {
        return 6
    }

    override fun XMLRemoveG() {
        val pTabOut = m_pOwner as CTabOutB?
        if (pTabOut != null) {
            // Precondition: the table's element must already exist, otherwise this throws.
            val pNodeOut: Element = pTabOut.m_XMLNodeG!!
            pNodeOut.removeChild(m_XMLNodeG)
            m_XMLNodeG = null
            // the table node is removed together with its last output
            if (pTabOut.m_TabOut.size() == 0) {
                pTabOut.XMLRemoveG()
            }
        }
    }

    override fun XMLUpdateG() {
        super.XMLUpdateG()
        m_XMLNodeG!!.setAttribute(s_Number, Integer.toString(m_Number))

        m_XMLNodeG!!.setAttribute(s_ShortOn, m_ShortOn)
        m_XMLNodeG!!.setAttribute(s_LongOn, m_LongOn)
        m_XMLNodeG!!.setAttribute(s_ShortOff, m_ShortOff)
        m_XMLNodeG!!.setAttribute(s_LongOff, m_LongOff)

        // Flags are stored as "1" or "0"; XMLLoadG reads any nonzero integer back as true.
        m_XMLNodeG!!.setAttribute(s_Disabl, if (m_Disabl) "1" else "0")
        m_XMLNodeG!!.setAttribute(s_InsLog, if (m_InsLog) "1" else "0")
    }

    fun XMLAddG() {
        val pTabOut = m_pOwner as CTabOutB?
        if (pTabOut != null) {
            // the first output creates the table node
            if (pTabOut.m_TabOut.size() == 0) {
                pTabOut.XMLAddG()
            }
            // The DOM document is reached through the table's root object, and both Root() and its
            // m_XMLDOMG must be non-null here.
            val pPLC = pTabOut.Root()
            val domDoc = pPLC!!.m_XMLDOMG
            m_XMLNodeG = domDoc!!.createElement(s_Out)
            pTabOut.m_XMLNodeG!!.appendChild(m_XMLNodeG)
            XMLUpdateG()
        }
    }


    @Throws(ErrorXML::class)
    fun XMLLoadG(aNode: Element) {
        // The element is stored before super.XMLLoadG() is called, so the base class reads from
        // this node.
        m_XMLNodeG = aNode
        super.XMLLoadG()
        try {
            try {
                // A missing or non-numeric value does not fail the load: the number falls back to
                // 0, and each flag below falls back to false.
                m_Number = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_Number))
            } catch (e: Exception) {
                m_Number = 0
            }

            m_ShortOn = m_XMLNodeG!!.getAttribute(s_ShortOn)
            m_ShortOff = m_XMLNodeG!!.getAttribute(s_ShortOff)
            m_LongOn = m_XMLNodeG!!.getAttribute(s_LongOn)
            m_LongOff = m_XMLNodeG!!.getAttribute(s_LongOff)

            try {
                m_Disabl = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_Disabl)) != 0
            } catch (e: Exception) {
                m_Disabl = false
            }


            try {
                m_InsLog = Integer.parseInt(m_XMLNodeG!!.getAttribute(s_InsLog)) != 0
            } catch (e: Exception) {
                m_InsLog = false
            }

        } catch (e: NumberFormatException) {
            throw ErrorXML(e.message!!, 0)
        }

        m_bDefine = true
    }

    companion object {
        const val s_Number = "Number"

        const val s_ShortOn = "ShortOn"
        const val s_LongOn = "LongOn"
        const val s_ShortOff = "ShortOff"
        const val s_LongOff = "LongOff"
        const val s_Disabl = "Disabl"
        const val s_InsLog = "InsLog"

        const val s_Out = "Out"
    }

}
