package lkds.kspult

import lkds.alib.EventA

/**
 * Clear keeps m_Option2's bytes and resets only the length; readers must trust only the first
 * m_LenOption2 bytes.
 */
internal class EventPult : EventA {

    /* Описание:
        Извещение пульта.
    */

	@JvmField
	var m_CodNotif: Int = 0   //Код извещения:  0=Нет

    //Доп.инф.
	@JvmField
	var m_LenOption2 = 0            //Длина строки
    val maxLenOption2 = 128         //Макс.длина строки m_Option2 в байтах
	@JvmField
	var m_Option2 = ByteArray(128)  //Содержимое строки


    // Создание:
    constructor() : super() {
        Clear()
    }
    constructor(aEvent: EventPult) : super() {
		Copy(aEvent)
    }


    // Очистка:
    override fun Clear() {
        super.Clear()
        m_CodNotif = 0        //Код извещения
    	m_LenOption2 = 0      //Длина строки
    }


    // Копирование всех полей из другого пакета извещения:
    fun Copy(aMes: EventPult) {
        super.Copy(aMes)
        this.m_CodNotif = aMes.m_CodNotif
        this.m_LenOption2 = aMes.m_LenOption2
        // Only the first m_LenOption2 bytes are copied; bytes beyond it keep this object's
        // previous content.
        for (i in 0 until aMes.m_LenOption2) {
            this.m_Option2[i] = aMes.m_Option2[i]
        }
    }

}
