/*
 * Holds a table of keys under a tree node and ties it to a TabKey XML element. Loading builds a
 * key for each Key child element and inserts it into the table. Find and GetOwner scan the table
 * in order, looking for a key number. Modification tracking combines each key's own flag with the
 * node's flag. XMLCreate adds the element only when the table has entries.
 */
package lkds.alib

import java.util.Vector
import org.w3c.dom.Element
import org.w3c.dom.Node

class CTabKeyB(pNode: CNodeTreeB): CNodeTreeB(pNode) {
    companion object {
        const val s_TabKey = "TabKey"
    }

    override fun TypNode(): Int { return 12 }

    var m_TabKey: Vector<CKeyB> = Vector()

    fun Insert(aKey: CKeyB) {
        // Insert sets the key's owner to this table, so any key added here is re-parented.
        aKey.m_pOwner = this
        m_TabKey.add(aKey)
    }

    /**
     * Returns the first key with that number, or null if there is none. Insert does not check for
     * duplicate numbers, so later keys with the same number are never returned.
     */
    fun Find (aNumber: Int): CKeyB? {
        val aEnum = m_TabKey.elements()
        while (aEnum.hasMoreElements()) {
            val aKey = aEnum.nextElement()
            if (aKey.m_Number == aNumber) {
                return aKey;
            }
        }
        return null
    }

    fun GetOwner (aNumber: Int) : String {
        val aEnum = m_TabKey.elements()
        while (aEnum.hasMoreElements()) {
            val aKey = aEnum.nextElement()
            if (aKey.m_Number == aNumber) {
                // A matching key with a null owner gives an empty string, the same result as no
                // match.
                return aKey.m_Owner ?: ""
            }
        }
        return ""
    }

    override fun XMLUpdateG() {}

    override fun XMLRemoveG() {
        // Without an owner nothing is removed and m_XMLNodeG is kept.
        if (m_pOwner!=null) {
            m_pOwner!!.m_XMLNodeG!!.removeChild(m_XMLNodeG)
            m_XMLNodeG = null
        }
    }

    fun XMLAddG() {
        if (m_pOwner!=null) {
            m_XMLNodeG = m_pOwner!!.Root()!!.m_XMLDOMG!!.createElement(s_TabKey)
            m_pOwner!!.m_XMLNodeG!!.appendChild(m_XMLNodeG)
            XMLUpdateG()
        }
    }

    fun XMLCreate() {
        if (m_TabKey.isNotEmpty()){
            XMLAddG()
        }
    }

    @Throws(ErrorXML::class)
    fun XMLLoadG(aNode: Element) {
        m_XMLNodeG = aNode

        var aNode = m_XMLNodeG!!.firstChild
        while (aNode!=null) {
            if (aNode.nodeType == Node.ELEMENT_NODE) {
                if (aNode.nodeName.equals("Key")){
                    var aElement = CKeyB(this)
                    aElement.XMLLoadG(aNode as Element)
                    Insert(aElement)
                }
            }
            aNode = aNode!!.nextSibling
        }
    }

    override fun IsModify (): Boolean {
        var bRet : Boolean = false;
        val aEnum = m_TabKey.elements()
        while (aEnum.hasMoreElements()) {
            if (aEnum.nextElement().m_FlagModifyG){
                bRet = true
                break;
            }
        }
        // The base flag is checked only when no key in the table is marked as modified.
        if (!bRet){
            bRet = super.IsModify();
        }
        return bRet
    }

    override fun ClearModify() {
        val aEnum = m_TabKey.elements()
        while (aEnum.hasMoreElements()) {
            // Every key's flag is reset before the base clears its own flag, so IsModify returns
            // false afterwards.
            aEnum.nextElement().m_FlagModifyG = false;
        }
        super.ClearModify()
    }

}
