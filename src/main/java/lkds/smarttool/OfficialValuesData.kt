package lkds.smarttool

/**
 * byteNumber indexes nvramModified directly and must lie within it. The listeners look each
 * instance up again by address on every change.
 */
class OfficialValuesData
/**
 * Данные одного параметра для формы настройки
 * @param address адрес параметра
 * @param title  заголовок - для отображения названия
 * @param formType тип формы - по нему строится представление параметра
 * @param formData данные формы
 * @param byteNumber - соответствующий адресу номер байта в nvramModified
 * @param bitMask - битовая маска, через которую значение пишется в байт
 * @param bitNumber - номер бита в байте, -1 если значение пишется через битовую маску
 */(var address: String, var title: String, internal var formType: OfficialValuesDataFormType, var formData: FormTypeData, var byteNumber: Int, var bitMask: Int, var bitNumber: Int)
