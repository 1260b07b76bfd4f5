/*
 * Base form data holding one mutable byte value that the subclasses extend.
 */
package lkds.smarttool

open class FormTypeData(
    var value: Byte)
