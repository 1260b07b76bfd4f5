/*
 * Represents a tree node whose state is mirrored in a "HOME" XML element that carries a Name
 * attribute and holds "LIFT" children. XMLLoadG reads the name and builds one lift per LIFT
 * element through the overridable CreateLift. Each lift is then attached to this node and indexed
 * by its m_IdentDB. XMLCreate goes the other way: it appends this node's element under the owner's
 * element and then has each child lift write its own element.
 */
package lkds.alib

import android.content.ContentValues
import android.util.Log
import org.w3c.dom.Element
import org.w3c.dom.Node

open class CHomeB(aStreet: CStreetB) : CNodeTreeB(aStreet) {
    companion object {
        const val s_Home = "HOME"
        const val s_Name = "Name"
    }

    override fun TypNode(): Int {
        return 3
    }

    override fun XMLUpdateG() {
        m_XMLNodeG!!.setAttribute(s_Name, m_Name)

        super.XMLUpdateG()
    }

    /**
     * Subclasses override this to supply their own lift type; XMLLoadG calls it once for each LIFT
     * element.
     */
    open fun CreateLift() : CLiftB {
        return CLiftB(this)
    }

    fun XMLAddG() {
        // Both Root()'s DOM and the owner's m_XMLNodeG must already exist, so elements have to be
        // created parent first.
        m_XMLNodeG = Root()!!.m_XMLDOMG!!.createElement(s_Home)
        m_pOwner!!.m_XMLNodeG!!.appendChild(m_XMLNodeG)

        XMLUpdateG()
    }

    fun XMLCreate() {
        XMLAddG()

        for (o in m_Child) {
            // Every child must be a CLiftB; any other type throws ClassCastException here.
            val pChild = o as CLiftB
            pChild.XMLCreate()
        }
    }

    @Throws(ErrorXML::class)
    fun XMLLoadG(aNode: Element) {
        var pElem: Element

        m_XMLNodeG = aNode

        m_Name = m_XMLNodeG!!.getAttribute(s_Name)
        Log.d(ContentValues.TAG, "CHome Name $m_Name")
        // Trims all characters with codes up to a space, control characters included.
        m_Name = m_Name!!.trim { it <= ' ' }

        var pElContent= m_XMLNodeG!!.firstChild
        while (pElContent != null) {
            if (pElContent.nodeType == Node.ELEMENT_NODE) {
                if (pElContent.nodeName == "LIFT") {
                    pElem = pElContent as Element
                    val pLift = CreateLift()
                    pLift.XMLLoadG(pElem)

                    // A duplicate lift name is only logged; the lift is still added below.
                    if (m_Child.Find(pLift.m_Name!!) != null) {
                        val s = "${pLift.AdrNoID()} - Repeated definition of lifts"
                        Root()!!.PutLog(s)
                    }

                    m_Child.add(pLift)
                    // The lift is stored under its m_IdentDB both in Punct()'s m_SortID and in
                    // Root()'s m_SortID.
                    pLift.Punct().m_SortID[pLift.m_IdentDB] = pLift
                    pLift.Root()!!.m_SortID[pLift.m_IdentDB] = pLift
                }
            }
            pElContent = pElContent.nextSibling
        }

        // The base load runs only after all lifts are attached.
        super.XMLLoadG()
    }
}
