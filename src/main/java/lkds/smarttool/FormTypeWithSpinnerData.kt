package lkds.smarttool

/**
 * Класс для хранения типа элемента таблицы параметров АД с спинером.
 *
 *
 * @param adapter адаптер к спинеру
 */
class FormTypeWithSpinnerData(_type: Byte, adapter: Int): FormTypeData(_type) {
    /**
     * Set from the constructor argument in init; the 0 default is never seen after construction.
     */
    var spinnerAdapter = 0

    init {
        spinnerAdapter = adapter
    }
}
