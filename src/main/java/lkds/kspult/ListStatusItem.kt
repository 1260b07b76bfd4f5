/*
 * Pairs an integer value with the text that a list shows for it through toString.
 */
package lkds.kspult

class ListStatusItem (m_Value: Int, m_String: String)
{
    var m_Value: Int = m_Value         // Значение
    var m_String: String = m_String    // Описание

    override fun toString(): String
    {
        return m_String
    }
}
