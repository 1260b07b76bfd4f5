/*
 * Holds the keyBEG constant for use across the package.
 */
package lkds.alib

object CKeyRez {
    const val keyBEG = 0xFF00
}
