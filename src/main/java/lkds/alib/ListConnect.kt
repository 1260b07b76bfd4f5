/*
 * Holds the Connect entries read from an XML configuration whose root is CFG, and keeps the DOM
 * document so that saving writes back the same tree. XMLLoad(stream) parses the stream and falls
 * back to an empty CFG document on a null stream or on a parse or I/O error. XMLLoad(element) then
 * reads the Token attribute and builds one Connect per CONNECT child. XMLSave writes the token
 * back onto the root and serialises the whole document, so XMLLoad must run first to set m_XMLDoc
 * and m_XMLElem.
 */
package lkds.alib

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.StringReader
import java.util.Vector
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.TransformerConfigurationException
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.TransformerFactoryConfigurationError
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import java.io.IOException

class ListConnect : Vector<Connect>() {

    @JvmField
    var m_XMLDoc: Document? = null

    @JvmField
    var m_XMLElem: Element? = null

    @JvmField
    var m_Token: String = ""

    // Загрузка
    @Throws(ErrorXML::class)
    fun XMLLoad(aInputStream: FileInputStream?) {
        // Очистка если вдруг есть предыдущие данные
        clear()
        // Clearing the root lets the check after parsing tell whether a CFG root was actually
        // loaded.
        m_XMLElem = null
        // Парсер
        val dbf = DocumentBuilderFactory.newInstance()
        // Запрет DOCTYPE, чтобы не подключались внешние сущности
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        } catch (e: ParserConfigurationException) {
            // If the parser does not support that feature, entity references are left unexpanded
            // instead.
            dbf.isExpandEntityReferences = false
        }
        // Билдер
        val db: DocumentBuilder
        try {
            db = dbf.newDocumentBuilder()
        } catch (e: ParserConfigurationException) {
            throw ErrorXML(e.message!!, 0)
        }
        var xml: Document
        try {
            if (aInputStream == null) {
                // A null stream takes the same fallback as an unreadable file, through the
                // ErrorXML catch below.
                throw ErrorXML("", 0)
            }
            xml = db.parse(InputSource(aInputStream))
        } catch (e: SAXException) {
            try {
                // The fallback parses a minimal document holding only an empty CFG element, so
                // loading continues with no entries.
                val str =
                    "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\r\n<" + s_CFG + " />"
                xml = db.parse(InputSource(StringReader(str)))
            } catch (e1: SAXException) {
                throw ErrorXML(e1.message!!, 0)
            } catch (e1: IOException) {
                throw ErrorXML(e1.message!!, 0)
            }
        } catch (e: IOException) {
            try {
                val str =
                    "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\r\n<" + s_CFG + " />"
                xml = db.parse(InputSource(StringReader(str)))
            } catch (e1: SAXException) {
                throw ErrorXML(e1.message!!, 0)
            } catch (e1: IOException) {
                throw ErrorXML(e1.message!!, 0)
            }
        } catch (e: ErrorXML) {
            try {
                val str =
                    "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\r\n<" + s_CFG + " />"
                xml = db.parse(InputSource(StringReader(str)))
            } catch (e1: SAXException) {
                throw ErrorXML(e1.message!!, 0)
            } catch (e1: IOException) {
                throw ErrorXML(e1.message!!, 0)
            }
        }
        this.m_XMLDoc = xml
        // Выбор корневого элемента в документе
        val node: Node? = xml.documentElement
        // Only a root named CFG is read. Any other root is dropped below together with its
        // content.
        if (node != null && node.nodeType == Node.ELEMENT_NODE && node.nodeName == s_CFG) {
            XMLLoad(node as Element?)
        }
        // When no CFG root was loaded, a new empty CFG element replaces whatever root exists, or
        // becomes the root. This keeps m_XMLElem inside m_XMLDoc for XMLSave.
        if (m_XMLElem == null) {
            m_XMLElem = xml.createElement(s_CFG)
            if (node != null) xml.replaceChild(m_XMLElem, node) else xml.appendChild(m_XMLElem)
        }
    }


    @Throws(ErrorXML::class)
    fun XMLLoad(aNode: Element?) {
        m_XMLElem = aNode
        m_Token = aNode!!.getAttribute(s_Token)
        var nodeCh: Node? = m_XMLElem!!.firstChild
        while (nodeCh != null) {
            // Only direct children named CONNECT become entries, in document order, and all other
            // nodes are skipped.
            if (nodeCh.nodeType == Node.ELEMENT_NODE && nodeCh.nodeName == "CONNECT") {
                // Each Connect is constructed with this list and reads its own fields from the
                // element.
                val connect = Connect(this)
                connect.XMLLoad(nodeCh as Element)
                this.add(connect)
            }
            nodeCh = nodeCh.nextSibling
        }
    }

    // Сохранение
    @Throws(ErrorXML::class)
    fun XMLSave(aOutputStream: FileOutputStream?) {
        try {
            // The current m_Token is copied onto the root before serialising, so changes to it
            // reach the output.
            m_XMLElem!!.setAttribute(s_Token, m_Token)
            m_XMLDoc!!.normalize()
            // The default transformer writes the DOM unchanged to the stream, and every
            // transformer failure surfaces as ErrorXML.
            TransformerFactory.newInstance().newTransformer()
                .transform(DOMSource(m_XMLDoc), StreamResult(aOutputStream))
        } catch (e: TransformerConfigurationException) {
            throw ErrorXML(e.message!!, 0)
        } catch (e: TransformerFactoryConfigurationError) {
            throw ErrorXML(e.message!!, 0)
        } catch (e: TransformerException) {
            throw ErrorXML(e.message!!, 0)
        }
    }

    // Поиск элемента по полю
    fun FindName(aName: String): Boolean {
        // Linear scan with exact string comparison that returns at the first matching
        // m_NameConnect.
        this.forEach {
            if (it.m_NameConnect == aName) {
                return true
            }
        }
        return false
    }

    companion object {
        const val s_CFG = "CFG"
        const val s_Token = "Token"
        private const val serialVersionUID: Long = 1525429210891736636L
    }
}
