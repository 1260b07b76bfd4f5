/*
 * Root of the node tree: it extends CRootB, sends log messages to standard output, creates CPunct
 * nodes and loads XML into the tree. XMLLoadCRC parses a file into m_XMLDOMG and takes the CRC and
 * GUID from a root element named PULT. XMLLoadStatusStr parses a Status document given as a string
 * and copies hex-encoded state, icon, type and service bytes into the CLift objects that FindLift
 * returns. TotalLift adds up counters over all children in m_Child, and ConvertStrToByte turns hex
 * attribute text into bytes for the status loader.
 */
package lkds.kspult

import android.util.Log
import lkds.alib.CPunctB
import lkds.alib.CRootB
import lkds.alib.ErrorXML
import java.io.FileInputStream
import java.io.IOException
import java.io.StringReader
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource
import org.xml.sax.SAXException

class CRoot : CRootB() {

    companion object {

        // Имена элементов и атрибутов XML статуса
        private const val TAG = "CRoot"
        const val s_ID = "ID"
        const val s_Typ = "Typ"
        const val s_Lift = "Lift"
        const val s_Pic = "Pic"
        const val s_Sost = "Sost"
        const val s_Status = "Status"
        const val s_Srv = "Srv"

        // Конвертация строки hex в байты
        fun ConvertStrToByte(aStr: String, aByte: ByteArray): Int {
            // Each output byte takes two characters and the copy stops at the array size, so an
            // odd last character is ignored and longer input is cut off.
            val Len = minOf(aStr.length / 2, aByte.size)
            for (i in 0 until Len) {
                try {
                    // Parses one pair as base 16, e.g. "0AFF" gives bytes 10 and 255 and a return
                    // value of 2.
                    aByte[i] = (aStr.substring(i*2, i*2+2).toInt(16) and 0xff).toByte()
                }
                catch (e: NumberFormatException) {
                    // A pair that is not hex, such as "1G", becomes 0 instead of stopping the
                    // conversion.
                    aByte[i] = 0
                }
            }
            return Len
        }
    }

    // Добавить запись в журнал. В мобильном варианте выводит в стандартный вывод
    override fun PutLog(aMsg: String?, aMessageBox: Boolean) {
        // aMessageBox is ignored; nothing but the message text is printed.
        println(aMsg)
    }

    // Добавить запись в журнал. В мобильном варианте выводит в стандартный вывод
    override fun PutLogErr(aMsg: String?, aErr: Int, aMessageBox: Boolean) {
        // Only the message is printed; aErr and aMessageBox are not used.
        println(aMsg)
    }

    // Ф-ция создаёт узел, переопределяется. Если нужно, то создаётся класс-потомок
    override fun CreatePunct(): CPunctB {return CPunct(this)}

    // Загрузка XML файла и чтение из него CRC и GUID
    @Throws(ErrorXML::class)
    fun XMLLoadCRC(aInputStream: FileInputStream) {
        Log.d(TAG, "CRoot XMLLoadCRC")
        try {
            // The parsed document is kept in m_XMLDOMG for later use, whatever its root element.
            m_XMLDOMG = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(aInputStream))
            val Root = m_XMLDOMG!!.documentElement
            if (Root != null) {
                if (Root.nodeType == Document.ELEMENT_NODE && Root.nodeName == "PULT") {
                    // Прочитать контрольную сумму файла
                    try {
                        // A missing or non-numeric CRC attribute sets m_CRC to 0.
                        m_CRC = Root.getAttribute("CRC").toInt()
                    }
                    catch (e: Exception) {
                        m_CRC = 0
                    }
                    m_GUID = Root.getAttribute("GUID")
                }
            }

        } catch (e: ParserConfigurationException) {
            // Parse and read errors are all turned into an ErrorXML with an empty message.
            throw ErrorXML("", 0)
        } catch (e: SAXException) {
            throw ErrorXML("", 0)
        } catch (e: IOException) {
            throw ErrorXML("", 0)
        }
    }

    // Суммировать кол-во заявок, аварий, обслуживаемых Маршрутным контроллером, лифтов без связи во всех узлах
    // Вернёт кол-во лифтов в узле
    override fun TotalLift(aTotAsk: IntArray, aTotErr: IntArray, aTotMng: IntArray, aTotNoLink: IntArray): Int {
        val pTotAsk = IntArray(1)
        val pTotErr = IntArray(1)
        val pTotMng = IntArray(1)
        val pTotNoLink = IntArray(1)
        var Cnt = 0
        // The totals are reset first, so the sums start from zero on each call.
        aTotAsk[0] = 0
        aTotErr[0] = 0
        aTotMng[0] = 0
        aTotNoLink[0] = 0
        val iterator = m_Child.iterator()
        for (pPunct in iterator) {
            // Each child writes its own counts into the scratch arrays, which are then added to
            // the totals; the lift counts of all children are summed into the return value.
            Cnt += (pPunct as CPunctB).TotalLift(pTotAsk, pTotErr, pTotMng, pTotNoLink)
            aTotAsk[0] += pTotAsk[0]
            aTotErr[0] += pTotErr[0]
            aTotMng[0] += pTotMng[0]
            aTotNoLink[0] += pTotNoLink[0]
        }
        return Cnt
    }

    // Загрузить данные из строки
    @Throws(ErrorXML::class)
    fun XMLLoadStatusStr(aXmlStr: String) {
        Log.d(TAG, "CRoot XMLLoadStatusStr")
        val iDOCB = DocumentBuilderFactory.newInstance()
        var iDBB: DocumentBuilder
        try {
            // Parser setup and parse errors are rethrown as ErrorXML with the parser's message.
            iDBB = iDOCB.newDocumentBuilder()
        }
        catch (e: ParserConfigurationException) {
            throw ErrorXML(e.message!!, 0)
        }
        var xmlDocument: Document
        try {
            xmlDocument = iDBB.parse(InputSource(StringReader(aXmlStr)))
        }
        catch (e: SAXException) {
            throw ErrorXML(e.message!!, 0)
        }
        catch (e: IOException) {
            throw ErrorXML(e.message!!, 0)
        }
        val Root = xmlDocument.documentElement
        // A document whose root is not an element named Status is ignored without an error.
        if (Root == null)
            return
        if (Root.nodeType != Document.ELEMENT_NODE)
            return
        else
            if (Root.nodeName != s_Status)
                return
        var node: Node? = Root.firstChild
        var ID: Int
        while (node != null) {
            if (node.nodeType == Document.ELEMENT_NODE && node.nodeName == s_Lift) {
                val ElLift = node as Element
                try {
                    // A Lift element without a numeric ID stops the load with ErrorXML, but lifts
                    // updated earlier keep their new values.
                    ID = ElLift.getAttribute(s_ID).toInt()
                }
                catch (e: Exception) {
                    throw ErrorXML(e.message!!, 0)
                }
                // Unknown IDs are skipped, and only lifts whose m_InsContr is set are updated.
                var pLift = this.FindLift(ID) as CLift?
                if (pLift != null) {
                    if (pLift.m_InsContr) {
                        // One 64-byte buffer serves all attributes of this lift, so each attribute
                        // yields at most 64 bytes, and only the first Cnt bytes come from the
                        // current attribute.
                        val Bin = ByteArray(64)
                        var Cnt = ConvertStrToByte(ElLift.getAttribute(s_Sost), Bin)
                        // The state time is set to the moment of loading, before the state bytes
                        // are stored.
                        pLift.m_pDev.m_TimSost.time = System.currentTimeMillis()
                        pLift.m_pDev.m_Sost.SetData(Bin, 0, Cnt)
                        Cnt = ConvertStrToByte(ElLift.getAttribute(s_Pic), Bin)
                        // Icons change only when at least two bytes were decoded; m_SostIcon is
                        // then set to 1.
                        if (Cnt >= 2) {
                            pLift.m_IconDev = Bin[0].toInt() and 0xff
                            pLift.m_IconDevGood = Bin[1].toInt() and 0xff
                            pLift.m_SostIcon = 1
                        }
                        Cnt = ConvertStrToByte(ElLift.getAttribute(s_Typ), Bin)
                        // The type needs three bytes; the third packs flags, e.g. "05021D" gives
                        // TypDev 5 and TypExt 2, and 0x1D gives m_BitProt 1 with m_bIsStat,
                        // m_bIsCache and m_bIsSrv18 all true.
                        if (Cnt >= 3) {
                            Log.d(TAG, "CRoot pLift.m_pDev.m_TypDev = ${Bin[0].toInt()}")
                            pLift.m_pDev.m_TypDev = Bin[0].toInt() and 0xff
                            pLift.m_pDev.m_TypExt = Bin[1].toInt() and 0xff
                            pLift.m_pDev.m_BitProt = Bin[2].toInt() and 3
                            pLift.m_bIsStat = Bin[2].toInt() and 4 != 0
                            pLift.m_bIsCache = Bin[2].toInt() and 8 != 0
                            pLift.m_bIsSrv18 = Bin[2].toInt() and 16 != 0
                        }
                        Cnt = ConvertStrToByte(ElLift.getAttribute(s_Srv), Bin)
                        // The count is passed even when it is 0, so a missing Srv attribute still
                        // reaches Set.
                        pLift.m_SuppSrv.Set(Bin, Cnt)
                    }
                }
            }
            node = node.nextSibling
        }
    }

}
