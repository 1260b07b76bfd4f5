/*
 * Exception whose text and code sit in m_Message and m_Hr.
 */
package lkds.alib

class ErrorXML(var m_Message: String, var m_Hr: Int) : Exception() {
    companion object {
        private const val serialVersionUID = 1L
    }
}
