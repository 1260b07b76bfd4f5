/*
 * Form data pairing the byte with input and output adapter ids and a checked flag.
 */
package lkds.smarttool

class FormTypeForUser14 (
    b: Byte,
    var inputSpinnerAdapter: Int,
    var outputSpinnerAdapter: Int,
    var checked: Boolean
) : FormTypeData(b)
