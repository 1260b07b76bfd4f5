/*
 * Activity for entering a system key. If a key is already stored it shows a mask instead of the
 * key. On back it compares the field with the stored key and, when they differ, asks in a confirm
 * dialog whether to save before finishing.
 */
package lkds.kspult

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

class SystemKey : AppCompatActivity ()
{
    override fun onCreate (savedInstanceState: Bundle?)
    {
        // Night mode is set before super.onCreate so that the first inflation already uses the
        // chosen theme.
        if (the.mDarkTheme) delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        else delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_key)

        m_SystemKey = findViewById(R.id.KeySystem)
        if (the.App().m_SystemKey.count() > 0)
            // The stored key is not put into the field. Eight asterisks only signal that a key
            // exists, and onBackPressed treats that exact text as unchanged.
            m_SystemKey!!.setText("********")

        setTitle(R.string.title_activity_system_key)
    }

    override fun onBackPressed()
    {
        // If the mask is left untouched, or the same key is typed again, the activity finishes at
        // once. Any other text opens the dialog, and finishing is left to its buttons.
        if (  (m_SystemKey!!.text.toString() != "********") &&
            (the.App().m_SystemKey != m_SystemKey!!.text.toString()))
        {
            val newFragment = ConfirmDialogFragment()
            newFragment.show(fragmentManager,"")
            return
        }
        finish()
        return
    }

    class ConfirmDialogFragment : DialogFragment()
    {
        // the activity it is shown on, also after the system has created both anew
        val m_Activity get() = activity as SystemKey
          // переопределяем метод onCreateDialog()
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
        {
            // используем класс AlertDialog.Builder
            val builder = AlertDialog.Builder(activity)
            // Yes saves the field text as the new key and then closes the activity. No closes it
            // without saving.
            builder.setMessage(R.string.ConfirmSaveKey)
                .setPositiveButton(R.string.Yes) { dialog, _ ->
                    the.App().m_SystemKey = m_Activity.m_SystemKey!!.text.toString()
                    m_Activity.finish()
                }
                .setNegativeButton(R.string.No) { dialog, _ ->
                    m_Activity.finish()
                }
            // с помощью метода create() создаем AlertDialog и возвращаем его
            return builder.create()
        }
    }

    /**
     * Key input field, bound in onCreate. The dialog reads it through its activity.
     */
    var  m_SystemKey:EditText? = null

}
