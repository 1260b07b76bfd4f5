/*
 * Writes the three boolean flags of a CStateB into an XML element with XMLUpdateG and reads them
 * into a fresh CStateB with XMLLoadG. It does this once with all flags set and once with all
 * clear, so each value must survive the round trip in both states.
 */
package lkds.alib

import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Test

class CStateBTest {
    @Test
    fun flagsComeBackAsTheyWereSaved() {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        for (flag in listOf(true, false)) {
            val state = CStateB(5, null).apply { m_ShortName = ""; m_MesForLog = ""; m_InsLog = flag; m_Pulsar = flag; m_Disabl = flag }
            state.m_XMLNodeG = doc.createElement(CStateB.s_State)
            state.XMLUpdateG()
            val read = CStateB(0, null)
            read.XMLLoadG(state.m_XMLNodeG!!)
            assertEquals(listOf(flag, flag, flag), listOf(read.m_InsLog, read.m_Pulsar, read.m_Disabl))
        }
    }
}
