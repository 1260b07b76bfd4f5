/*
 * Holds the terminal devices of one tree branch in a map keyed by device address and mirrors them
 * into an XML document. XMLLoadG builds the map from an existing element, one device per child
 * element, while XMLCreate writes the table element and then each device element. The table counts
 * as modified when any device flag or the base state says so, and clearing resets both.
 */
package lkds.alib

import android.util.SparseArray
import org.w3c.dom.Element
import org.w3c.dom.Node

class CTabTermDevB(pNode:CNodeTreeB): CNodeTreeB(pNode) {
    @JvmField
    public var m_TabTermDev=SparseArray<CTermDevB>()    //<адреса,CTermDevB>
    /**
     * The owner is set before storing; a second device with the same address replaces the earlier
     * one in the map.
     */
    public fun Insert(aTermDev:CTermDevB){               //Вставка в список
        aTermDev.m_pOwner=this
        m_TabTermDev.put(aTermDev.m_Address,aTermDev)
    }

    public fun IsEmpty():Boolean{                       //Признак пустой таблицы
        return m_TabTermDev.size()==0
    }

    /**
     * For address 7 holding a device named Pump this yields "7 Pump"; an address with no device
     * yields just "7".
     */
    public fun GetNameAddress(aAddress:Int):String{     //Наименование по адресу
        val b=m_TabTermDev.get(aAddress)
        return if(b==null) "$aAddress" else "$aAddress ${b.m_Name}"
    }

    override fun TypNode(): Int  = 25               //Тип ветки дерева=ветка табилцы терминальных устройств
    override fun XMLUpdateG() {                                         //Обновление текущего XMLG документа
    }
    /**
     * Does nothing without an owner; otherwise creates a TabDev element from the root's document
     * and appends it under the owner's XML node.
     */
    public fun XMLAddG(){                                               //Добавление текущего XMLG
        if(m_pOwner!=null) {
            m_pOwner!!.Root()!!.let { r ->
                m_XMLNodeG = r.m_XMLDOMG!!.createElement(s_TabTermDev)
                m_pOwner!!.m_XMLNodeG!!.appendChild(m_XMLNodeG)
                XMLUpdateG()
            }
        }
    }
    public fun XMLCreate(){                                         //Создание XML в нашей ветке
        // An empty table writes nothing, so no empty TabDev element appears; the table element
        // must exist before the devices append into it.
        if(m_TabTermDev.size()>0) {
            this.XMLAddG()
            for(i in 0 until m_TabTermDev.size()){
                m_TabTermDev.valueAt(i).XMLAddG()
            }
        }
    }
    @Throws(ErrorXML::class)
    public fun XMLLoadG(aNode:Element){                        //Первоначальная загрузка из XML
        m_XMLNodeG=aNode                                                //Корневой узел
        var spNode=aNode.firstChild
        while(spNode!=null){                                            //Пробегаемся по
            if (spNode.nodeType == Node.ELEMENT_NODE) {                 //все терминальные устройства
                val spChild: Element = spNode as Element;
                // Only Dev elements become devices; text nodes and other element names are
                // skipped.
                when (spNode.nodeName) {
                    CTermDevB.s_TermDev -> {                            //Ветка терминального устройства
                        val spTermDev = CTermDevB(this)         //Создаем пустое
                        spTermDev.XMLLoadG(spChild)                     //Загружаес свойства
                        this.Insert(spTermDev)                          //Вставляем в
                    }
                }
            }
            spNode=spNode.nextSibling
        }
    }
    override fun IsModify():Boolean{                                //Признак наличия изменений
        for(i in 0 until m_TabTermDev.size()){
            if(m_TabTermDev.valueAt(i).m_FlagModifyG) return true
        }
        return super.IsModify()
    }
    override fun ClearModify(){                                     //Сброс р=модификаций в узлах
        for(i in 0 until m_TabTermDev.size()){
            m_TabTermDev.valueAt(i).m_FlagModifyG=false
        }
        super.ClearModify()
    }

    companion object{
        public const val s_TabTermDev="TabDev"
    }
}
