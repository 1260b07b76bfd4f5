package lkds.smarttool

/**
 * Класс для хранения типа элемента таблицы параметров АД с спинером и чекбоксом.
 *
 *
 * @param adapter адаптер
 * @param isChecked статус чекбокса
 */
class FormTypeWithSpinnerAndCheckBoxData(_type: Byte, adapter: Int, isChecked: Boolean): FormTypeData(_type) {
    /**
     * Both fields are set from the constructor arguments in init, so the 0 and false defaults are
     * never seen after construction.
     */
    var spinnerAdapter = 0
    var checked = false

    init {
        spinnerAdapter = adapter
        checked = isChecked
    }
}
