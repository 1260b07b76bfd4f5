/*
 * Represents a street node in a tree that mirrors an XML document. Loading reads its Name
 * attribute and builds a home child for each HOME element. XMLCreate writes the street as a STREET
 * element under the owner's node, then asks each child to write itself. Subclasses can supply
 * their own home type by overriding CreateHome.
 */
package lkds.alib

import android.content.ContentValues.TAG
import android.util.Log
import org.w3c.dom.Element
import org.w3c.dom.Node

open class CStreetB(aPult: CPunctB): CNodeTreeB(aPult) {
    companion object {
        const val s_Street = "STREET"
        const val s_Name = "Name"
    }

    override fun TypNode(): Int { return 2 }

    override fun XMLUpdateG() {
        m_XMLNodeG!!.setAttribute(s_Name,m_Name)
        super.XMLUpdateG()
    }

    open fun CreateHome(): CHomeB {
        var aHome = CHomeB(this)
        return aHome
    }

    fun XMLAddG() {
        // The owner's XML node must already exist, so a parent has to be added before its streets.
        m_XMLNodeG = Root()!!.m_XMLDOMG!!.createElement(s_Street)
        m_pOwner!!.m_XMLNodeG!!.appendChild(m_XMLNodeG)
        XMLUpdateG()
    }

    fun XMLCreate (){
        XMLAddG()
        for(aNode in m_Child){
            (aNode as CHomeB?)!!.XMLCreate()
        }
    }

    @Throws(ErrorXML::class)
    fun XMLLoadG(aNode: Element) {
        m_XMLNodeG = aNode
        m_Name = m_XMLNodeG!!.getAttribute(s_Name)

        Log.d(TAG,"CStreet Name "+m_Name)

        // Trims leading and trailing characters at or below a space from the name, after the raw
        // value has been logged.
        m_Name = m_Name!!.trim { it <= ' ' }

        var aNode = m_XMLNodeG!!.firstChild
        while (aNode != null) {
            if (aNode.nodeType == Node.ELEMENT_NODE) {
                if (aNode.nodeName.equals("HOME")){
                    var aElement = CreateHome()
                    aElement.XMLLoadG(aNode as Element)

                    // A home whose name already appears among the children is only logged, not
                    // rejected, so the duplicate is still added.
                    if (m_Child.Find(aElement.m_Name!!) != null){
                        Root()!!.PutLog(aElement.m_pOwner!!.m_Name+","+aElement.m_Name+" - Re street")
                    }
                    m_Child.add(aElement)
                }
            }
            aNode = aNode!!.nextSibling
        }
        super.XMLLoadG()
    }
}
