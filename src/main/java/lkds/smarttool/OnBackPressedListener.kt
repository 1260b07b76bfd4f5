/*
 * Callback contract for objects that react to a back press.
 */
package lkds.smarttool

interface OnBackPressedListener {
    fun onBackPressed()
}
