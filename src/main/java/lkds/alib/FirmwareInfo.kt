package lkds.alib

// Описание прошивки
class FirmwareInfo(
    deviceClass: String, devicePlatform: String, deviceType: String,
    deviceLocalization: String, deviceProcessor: String, version: String?,
    url: String, fileHash: String, fileSize: String,
    date: String, description: String, note: String
) {
    @JvmField var deviceClass = 0        // Класс устройства, для которого предназначена прошивка
    @JvmField var devicePlatform = 0     // Платформа, на которой работает устройство
    @JvmField var deviceType = 0         // Тип устройства
    @JvmField var localization = 0       // Локализация
    @JvmField var implementationType = 0 // Исполнение устройства
    @JvmField var deviceProcessor = 0    // Процессор ядра
    @JvmField var version: Version // Версия прошивки
    @JvmField var url: String               // URL
    @JvmField var fileHash: String             // Хеш файла прошивки
    @JvmField var fileSize = 0           // Размер файла прошивки
    var date: String              // Дата выпуска прошивки
    var description: String       // Описание прошивки
    var note: String              // Дополнительные заметки

    /**
     * Every numeric string must parse as Int or NumberFormatException is thrown; a null version
     * throws as well.
     */
    init {
        this.deviceClass = deviceClass.toInt()
        this.devicePlatform = devicePlatform.toInt()
        this.deviceType = deviceType.toInt()
        // deviceLocalization is "localization:implementation": "1:2" gives localization 1 and
        // implementationType 2. A value without a colon throws IndexOutOfBoundsException.
        val arrStrDLoc =
            deviceLocalization.split(":".toRegex()).toTypedArray()
        localization = arrStrDLoc[0].toInt()
        implementationType = arrStrDLoc[1].toInt()
        this.deviceProcessor = deviceProcessor.toInt()
        this.version = Version(version!!)
        this.url = url
        this.fileHash = fileHash
        this.fileSize = fileSize.toInt()
        this.date = date
        this.description = description
        this.note = note
    }
}
