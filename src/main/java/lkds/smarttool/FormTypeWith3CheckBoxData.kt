package lkds.smarttool

/**
 * Raw byte plus three flags, one per check box.
 */
class FormTypeWith3CheckBoxData (
    b: Byte,
    var dialTone: Boolean,  // Гудок.
    var callIsAcceptedWaitForResponse: Boolean,  // Вызов принят.
    var noticeOfFloors: Boolean // Извещение по этажам.
) : FormTypeData(b)
