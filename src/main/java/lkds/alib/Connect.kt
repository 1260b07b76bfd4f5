package lkds.alib

import org.bouncycastle.crypto.engines.IDEAEngine
import org.bouncycastle.crypto.params.KeyParameter
import android.util.Log

import java.nio.charset.Charset
import java.util.Arrays

import org.w3c.dom.Element

class Connect {
    private val m_List : ListConnect
    @JvmField var m_NameConnect  = ""     //Имя соединения
    @JvmField var m_Team  = ""            //команда для передачи
    @JvmField var m_IPAddress  = ""       //IP адрес в строковом  виде
    @JvmField var m_NameUser  = ""        //имя пользователя
    @JvmField var m_SystemKey  = ""       //секретный ключ
    @JvmField var m_UDPPort = 0           //Порт для связи
    @JvmField var m_SubNet = 0           //Рабочее поле - компонента Subnet,
    @JvmField var m_UM = 0               //  UM- компонента IP адреса прибора в сети
    @JvmField var m_Slot = 0             //Рабочее поле - компонента Slot (слот), в который подключён драйвер
    @JvmField var m_Address = 0          //Рабочее поле - компонента IP адреса прибора в сети
    @JvmField var m_Last = 0
    @JvmField var mPassword  = ""
    @JvmField var mIconConnect = 0       //Номер картинки
    @JvmField var m_InternalNet = false  // признак что адрес во вн.сети
    private var  m_XMLElem: Element? = null
    @JvmField var mIPAddressParse  : String = ""

    //Загрузить информацию о коннекте из ноды
    //@param aNode  нода
    //@throws ErrorXML
    @Throws(ErrorXML::class)
    fun XMLLoad(aNode: Element) {
        Log.d("Connect","XMLLOAD = " + aNode)
        m_XMLElem = aNode
        try {
            m_NameConnect =  m_XMLElem!!.getAttribute(s_NameConnect);
            m_Team =  m_XMLElem!!.getAttribute(s_Team);
            m_IPAddress =  m_XMLElem!!.getAttribute(s_IPAddress);
            m_NameUser =  m_XMLElem!!.getAttribute(s_NameUser);
            mPassword =  m_XMLElem!!.getAttribute(s_Password);
            val tmpSysKey =  m_XMLElem!!.getAttribute(s_SystemKey);
            // The stored key must be exactly 16 hex characters, two per byte of one 8-byte block.
            // Any other length, including a missing attribute, clears the key.
            if (tmpSysKey.length ==  lenSysKey * 2 ) {
                var ss = ByteArray(lenSysKey)
                for (i in 0 until lenSysKey) {
                    // A non-hex pair throws NumberFormatException here. The catch at the end of
                    // the method turns it into ErrorXML. For example, "7F" gives byte 127 and "FF"
                    // gives -1.
                    var tByte = (tmpSysKey.substring(i * 2, i * 2 + 2).toInt(16) and 255).toByte()
                    ss[i] = tByte
                }
                val b_sk = ByteArray(lenSysKey)
                // XMLUpdate encrypts with this same key, so a saved key only reads back if both
                // use s_Key.
                // An engine of its own, so that the connection's key in CIdea stays as it is.
                IDEAEngine().apply { init(false, KeyParameter(s_Key)) }.processBlock(ss, 0, b_sk, 0)
                // The plaintext is zero-padded to 8 bytes, so the key ends at the first zero byte.
                // A block of all zeros gives an empty key.
                var len = 0
                for (sk in b_sk){
                    if(sk != 0.toByte()) { len++ }else break
                }
                var windowsCodePage = "windows-1251";
                // If the bytes cannot be decoded, the key becomes empty instead of failing the
                // load.
                m_SystemKey = try {
                    String(b_sk,0,len,charset(windowsCodePage))
                }
                catch (e: Exception){
                    ""
                }
            }
            else
            {
                m_SystemKey =  ""
            }
            // A missing or non-numeric attribute gives 0. These local catches mean the outer catch
            // only sees errors from the hex key.
            m_UDPPort =  try {  m_XMLElem!!.getAttribute(s_UDPPort).toInt() } catch (e:Exception) {0}
            m_SubNet =  try {  m_XMLElem!!.getAttribute(s_SubNet).toInt() } catch (e:Exception) {0}
            m_UM =  try {  m_XMLElem!!.getAttribute(s_UM).toInt() } catch (e:Exception) {0}
            m_Slot =  try {  m_XMLElem!!.getAttribute(s_Slot).toInt() } catch (e:Exception) {0}
            m_Address =  try {  m_XMLElem!!.getAttribute(s_Address).toInt() } catch (e:Exception) {0}
            m_Last =  try {  m_XMLElem!!.getAttribute(s_Last).toInt() } catch (e:Exception) {0}
            mIconConnect =  try {  m_XMLElem!!.getAttribute(s_IconConnect).toInt() } catch (e:Exception) {0}
            // Any non-zero number counts as true. XMLUpdate writes it back as "1" or "0".
            m_InternalNet =  try {  m_XMLElem!!.getAttribute(s_InternalNet).toInt() != 0 } catch (e:Exception) {false}
        } catch (e:NumberFormatException) {
            throw ErrorXML(e.message!!,0);
        }
    }

    //перезаписать коннект в ноду
    fun XMLUpdate() {
        // Needs m_XMLElem from XMLLoad or XMLAdd, or the !! throws. An empty key is saved as an
        // empty attribute, which XMLLoad reads back as empty because its length is not 16.
        if (m_SystemKey.length == 0) {
            m_XMLElem!!.setAttribute( s_SystemKey, m_SystemKey )
        }
        else {
            val text = Charset.forName("windows-1251").encode(m_SystemKey).array()
            // Pads with zeros to one 8-byte block. Longer text is cut to 8 bytes, so in
            // windows-1251 at most 8 characters survive a save and reload.
            val bb = Arrays.copyOf(text, lenSysKey)
            val b_sk = ByteArray(lenSysKey)
            IDEAEngine().apply { init(true, KeyParameter(s_Key)) }.processBlock(bb, 0, b_sk, 0)
            val buffer = StringBuilder(lenSysKey * 2)
            for(b in b_sk) {
                // Writes two uppercase hex digits per byte. The 0xFF mask stops sign extension, so
                // -1 becomes "FF". 8 bytes give the 16 characters XMLLoad expects.
                buffer.append("%02X".format(0xFF and b.toInt()))
            }
            m_XMLElem!!.setAttribute( s_SystemKey, buffer.toString() )
        }

        m_XMLElem!!.setAttribute( s_NameConnect, m_NameConnect)
        m_XMLElem!!.setAttribute( s_Team, m_Team)
        m_XMLElem!!.setAttribute( s_IPAddress, m_IPAddress )
        m_XMLElem!!.setAttribute( s_UDPPort, m_UDPPort.toString() )
        m_XMLElem!!.setAttribute( s_NameUser, m_NameUser )
        m_XMLElem!!.setAttribute( s_SubNet, m_SubNet.toString()  )
        m_XMLElem!!.setAttribute( s_UM, m_UM.toString() )
        m_XMLElem!!.setAttribute( s_Slot, m_Slot.toString() )
        m_XMLElem!!.setAttribute( s_Address, m_Address.toString() )
        m_XMLElem!!.setAttribute( s_Last, m_Last.toString() )
        m_XMLElem!!.setAttribute( s_Password, mPassword )
        m_XMLElem!!.setAttribute( s_IconConnect, mIconConnect.toString() )
        m_XMLElem!!.setAttribute( s_InternalNet, if(m_InternalNet) "1" else "0" )
    }

    //Добавить запись в списке
    fun XMLAdd() {
         // Creates the element and attaches it before XMLUpdate, which writes into m_XMLElem.
         m_XMLElem = m_List.m_XMLDoc!!.createElement(s_CONNECT)
         m_List.m_XMLElem!!.appendChild(m_XMLElem)
         XMLUpdate()
     }
    //Удалить запись из списка
    fun XMLRemove() {
        // The element must be a child of the list node, or the DOM throws. m_XMLElem stays set
        // after removal.
        m_List.m_XMLElem!!.removeChild( m_XMLElem)
    }
//конструктор
    //@param aList указатель на список коннекта
constructor (aList: ListConnect) {
    m_List = aList
}

    companion object {
        private const val TAG = "Connect"
        private const val lenSysKey = 8 // по длине блока идеа
        const val s_CONNECT="CONNECT"             //имя метки
        private const val s_NameConnect="NameConnect"     //Имя соединения
        private const val s_Team="Team"       //команда для передачи
        private const val s_IPAddress="IPAddress"         //IP адрес в строковом  виде
        private const val s_NameUser="NameUser"           //имя пользователя
        private const val s_Password="Password"           //секретный ключ
        private const val s_SystemKey="SystemKey"         //если соединение системное
        private const val s_UDPPort="UDPPort"             //Порт для связи
        private const val s_SubNet="SubNet"               //Рабочее поле - компонента Subnet,
        private const val s_UM="UM"                       //  UM- компонента IP адреса прибора в сети
        private const val s_Slot="Slot"                   //Рабочее поле - компонента Slot (слот), в который подключён драйвер
        private const val s_Address="Address"             //Рабочее поле - компонента IP адреса прибора в сети
        private const val s_Last="Last"
        private const val s_IconConnect="IconConnect"     //Номер картинки
        private const val s_InternalNet="InternalNet"     // Признак что сеть внутренняя

        //ключ IDEA (16 байт) - подставить настоящий
        private val s_Key = ByteArray(16)
    }
}
