/*
 * Form data for a checkbox form that adds nothing to the base byte.
 */
package lkds.smarttool

class FormTypeWithCheckBoxData (b: Byte) : FormTypeData(b)
