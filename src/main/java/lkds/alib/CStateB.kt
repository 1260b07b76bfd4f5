/*
 * Represents one numbered state held by a CTabStateB owner and mirrors its fields as attributes of
 * an XML element. XMLAddG creates the element under the owner's element, creating the owner's
 * element first if its table is empty, and then fills it through XMLUpdateG. XMLLoadG reads the
 * attributes back, falling back to defaults on bad numbers, and marks the state defined.
 * XMLRemoveG detaches the element and removes the owner's element once its table is empty.
 */
package lkds.alib

import org.w3c.dom.Element

// Класс Состояние
class CStateB : CNodeTreeB {
   @JvmField
   var m_bDefine: Boolean = false      // Признак задания состояния
   @JvmField
   var m_Number: Int = 0               // Номер состояния
   @JvmField
   var m_ShortName: String? = null         // Краткое наименование
   var m_MesForLog: String? = null         // Сообщение для записи в журнал
   var m_InsLog: Boolean = false
   var m_Pulsar: Boolean = false   // работать от импульсного источника
   var m_GroupSost: Int = 0        // номер граппы состояний
   @JvmField
   var m_Disabl: Boolean = false             // недоступная кнопка

   /**
    * Builds a copy that shares the source's owner.
    */
   constructor(aState: CStateB) : super(aState.m_pOwner) {
      Copy(aState)
   }

   /**
    * Defaults match the fallbacks in XMLLoadG: group 11 and pulsar on. The state stays undefined
    * until it is loaded.
    */
   constructor(aNumber: Int, pTabState: CTabStateB?) : super(pTabState) {
      m_bDefine = false
      m_Number = aNumber
      m_InsLog = false
      m_GroupSost = 11
      m_Pulsar = true
      m_Disabl = false
   }

   /**
    * Copies field by field, including the owner, and returns this so calls can be chained.
    */
   fun Copy(aState: CStateB): CStateB {
      m_pOwner    = aState.m_pOwner
      m_bDefine   = aState.m_bDefine
      m_Number    = aState.m_Number
      m_ShortName = aState.m_ShortName
      m_MesForLog = aState.m_MesForLog
      m_InsLog    = aState.m_InsLog
      m_Pulsar    = aState.m_Pulsar
      m_GroupSost = aState.m_GroupSost
      m_Disabl    = aState.m_Disabl
      return this
   }

   /**
    * Needs m_XMLNodeG to be set by XMLAddG or XMLLoadG first; booleans are written as "1" or "0".
    */
   override fun XMLUpdateG() {
      super.XMLUpdateG()
      m_XMLNodeG!!.setAttribute(s_Number, m_Number.toString())
      m_XMLNodeG!!.setAttribute(s_ShortName, m_ShortName)
      m_XMLNodeG!!.setAttribute(s_MesForLog, m_MesForLog)
      m_XMLNodeG!!.setAttribute(s_InsLog, if (m_InsLog) "1" else "0")
      m_XMLNodeG!!.setAttribute(s_Pulsar, if (m_Pulsar) "1" else "0")
      m_XMLNodeG!!.setAttribute(s_GroupSost, m_GroupSost.toString())
      m_XMLNodeG!!.setAttribute(s_Disabl, if (m_Disabl) "1" else "0")
   }

   /**
    * Does nothing when there is no owner.
    */
   override fun XMLRemoveG() {
      (m_pOwner as CTabStateB?)?.let { p ->
         p.m_XMLNodeG!!.removeChild(m_XMLNodeG)
         m_XMLNodeG = null
         if (p.m_TabState.size() == 0) p.XMLRemoveG()
      }
   }

   fun XMLAddG() {
      val p = m_pOwner as CTabStateB?
      if (p != null) {
         // The owner's element must exist before this element can be appended to it.
         if (p.m_TabState.size() == 0) p.XMLAddG()
         val x = p.Root()!!.m_XMLDOMG
         m_XMLNodeG = x!!.createElement(s_State)
         p.m_XMLNodeG!!.appendChild(m_XMLNodeG)
         XMLUpdateG()
      }
   }

   /**
    * The node is stored before the base load runs. Each numeric attribute is parsed separately: if
    * it is missing or malformed, that field alone takes its default (number 0, InsLog false,
    * Pulsar true, group 11, Disabl false).
    */
   @Throws(ErrorXML::class)
   fun XMLLoadG(aNode: Element) {
      m_XMLNodeG = aNode
      super.XMLLoadG()
      try {
         m_Number = try {
            m_XMLNodeG!!.getAttribute(s_Number).toInt()
         } catch (ignored: Exception) { 0 }
         m_ShortName = m_XMLNodeG!!.getAttribute(s_ShortName)
         m_MesForLog = m_XMLNodeG!!.getAttribute(s_MesForLog)
         m_InsLog = try {
            m_XMLNodeG!!.getAttribute(s_InsLog).toInt() != 0
         }
         catch (ignored: Exception) { false }
         m_Pulsar = try {
            m_XMLNodeG!!.getAttribute(s_Pulsar).toInt() != 0
         }
         catch (ignored: Exception) { true }

         m_GroupSost = try {
            m_XMLNodeG!!.getAttribute(s_GroupSost).toInt()
         }
         catch (ignored: Exception) { 11 }

         m_Disabl = try {
            m_XMLNodeG!!.getAttribute(s_Disabl).toInt() != 0
         }
         catch (ignored: Exception) { false }

      }
      catch (e: NumberFormatException) {
         throw ErrorXML(e.message!!, 0)
      }
      // Set only after all attributes have been read.
      m_bDefine = true
   }

   override fun TypNode(): Int  {
      return 8
   }

   companion object {
      const val s_State = "State"
      const val s_Number = "Number"
      const val s_ShortName = "ShortName"
      const val s_MesForLog = "MesForLog"
      const val s_InsLog = "InsLog"
      const val s_Pulsar = "Pulsar"
      const val s_GroupSost = "GroupSost"
      const val s_Disabl = "Disabl"
   }
}
