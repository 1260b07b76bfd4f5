/*
 * Stores a Context passed to Init; context() returns it, or null before Init runs.
 */
package lkds.alib

import android.content.Context

object ALib {
    private val ourInstance = ALib

    private var m_Context : Context? = null

    fun Init(aContext : Context){
        m_Context = aContext
    }

    @JvmStatic
    fun context() : Context? {
        return m_Context
    }
}
