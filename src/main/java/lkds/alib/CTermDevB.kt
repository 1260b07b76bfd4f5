/*
 * Describes one terminal device by address, short and full name, type and software version, and
 * keeps it in step with a Dev element in the XML document. XMLAddG creates the owner table's
 * element first when the table's map is empty, XMLRemoveG drops the table element once that map is
 * empty, and XMLLoadG fills the fields from an element's attributes. The copying constructor and
 * Copy take over the same data fields, but only Copy also takes the source's owner.
 */
package lkds.alib

import org.w3c.dom.Element

class CTermDevB(pTabTermDev:CTabTermDevB): CNodeTreeB(pTabTermDev){
    public var m_ShortName=""
    public var m_TypTerm=-1
    public var m_Address=0
    public var m_VersSoft=0
    /**
     * Keeps the table passed in as owner rather than the source's owner, so the copy can belong to
     * a different table.
     */
    constructor(pTabTermDev:CTabTermDevB,aTermDev:CTermDevB): this(pTabTermDev){
        this.m_ShortName=aTermDev.m_ShortName
        this.m_Address=aTermDev.m_Address
        this.m_TypTerm=aTermDev.m_TypTerm
        this.m_VersSoft=aTermDev.m_VersSoft
        this.m_Name=aTermDev.m_Name
        this.m_IdentDB=aTermDev.m_IdentDB
    }
    public fun Copy(aTermDev:CTermDevB):CTermDevB{
        this.m_pOwner=aTermDev.m_pOwner
        this.m_ShortName=aTermDev.m_ShortName
        this.m_Address=aTermDev.m_Address
        this.m_TypTerm=aTermDev.m_TypTerm
        this.m_VersSoft=aTermDev.m_VersSoft
        this.m_Name=aTermDev.m_Name
        this.m_IdentDB=aTermDev.m_IdentDB
        return this
    }


    override fun TypNode():Int=24               //Тип ветки дерева=ветки терминального устройства
    /**
     * Writes every field as a string attribute after the base update; m_XMLNodeG must already be
     * set by XMLAddG or XMLLoadG, or the non-null assertion throws.
     */
    override fun XMLUpdateG(){                     //Обновление текущего XMLG документа
        super.XMLUpdateG()
        this.m_XMLNodeG!!.let {
            it.setAttribute(s_Address,m_Address.toString())
            it.setAttribute(s_ShortName,this.m_ShortName)
            it.setAttribute(s_FullName,this.m_Name)
            it.setAttribute(s_TypTerm,this.m_TypTerm.toString())
            it.setAttribute(s_VersSoft,this.m_VersSoft.toString())
        }
    }
    public override fun XMLRemoveG(){               //Удаление  текущего XMLG документа
        // An owner that is not a CTabTermDevB makes this cast throw; a null owner leaves the XML
        // untouched.
        val pTabTermDevB=this.m_pOwner as CTabTermDevB?
        if(pTabTermDevB!=null) {
            pTabTermDevB.m_XMLNodeG!!.removeChild(this.m_XMLNodeG)    //Удаление нашего узла из стандарт позиции в табилце терм устройств
            this.m_XMLNodeG=null
            // Checks the map, not the XML children, so the table element goes only when no devices
            // are registered.
            if(pTabTermDevB.m_TabTermDev.size()==0){        //Если таблица пустая
                pTabTermDevB.XMLRemoveG()                   //Удаляем и их
            }
        }
    }
    public fun XMLAddG(){                                   //Добавление текущего XMLG
        val pTabTermDevB=this.m_pOwner as CTabTermDevB?
        if(pTabTermDevB!=null) {
            // An empty map means the TabDev element has not been created yet, so it is added
            // before this device appends its own element into it.
            if( pTabTermDevB.m_TabTermDev.size()==0 ) {     //Если таблицу еще не вставили
                pTabTermDevB.XMLAddG()                   //Добавление в XML 0
            }
            pTabTermDevB.Root()!!.let {r ->
                m_XMLNodeG=r.m_XMLDOMG!!.createElement(s_TermDev)
                pTabTermDevB.m_XMLNodeG!!.appendChild(m_XMLNodeG)
                XMLUpdateG()
            }
        }
    }
    @Throws(ErrorXML::class)
    public fun XMLLoadG(spNode:Element){                       //Первоначальная загрузка из XML
        this.m_XMLNodeG=spNode                                          //Корневой узел
        super.XMLLoadG()                                                //Общие свойства
        // A missing attribute comes back as an empty string, which fails toInt and falls back to
        // 0. For example, Address="12" gives 12, while an absent or "x" value gives 0. Type and
        // version behave the same way, so a type that fails to load is 0 rather than the default
        // -1.
        try {
            try {
                this.m_Address=this.m_XMLNodeG!!.getAttribute(s_Address).toInt() //Адрес
            } catch (e: Exception) {
                this.m_Address=0
            }
            this.m_ShortName=this.m_XMLNodeG!!.getAttribute(s_ShortName)   //Короткое имя
            this.m_Name=this.m_XMLNodeG!!.getAttribute(s_FullName)         //Полное имя
            try {
                this.m_TypTerm=this.m_XMLNodeG!!.getAttribute(s_TypTerm).toInt() //Тип обстановки
            } catch (e: Exception) {
                this.m_TypTerm=0
            }
            try {
                this.m_VersSoft=this.m_XMLNodeG!!.getAttribute(s_VersSoft).toInt() //Версия, если была задана
            } catch (e: Exception) {
                this.m_VersSoft=0
            }
        } catch (e: NumberFormatException) {
            throw ErrorXML(e.message!!, 0)
        }
    }

    companion object{
        public const val s_TermDev="Dev"
        public const val s_Address="Address"      //Атрибут Адрес
        public const val s_ShortName="Short"      //Атрибут короткое имя
        public const val s_FullName="Full"        //Атрибут полное имя
        public const val s_TypTerm="Typ"          //Атрибут тип обстановики
        public const val s_VersSoft="Vers"        //Версия софта
    }
}
