package lkds.alib

import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Random

class CIdeaKey {
    companion object {

        @JvmStatic
        fun rand(): Int {
            val r = Random()
            return r.nextLong().toInt()
        }

        @JvmStatic
        fun ToMD5(aStr: String?): String {
            // ******************************************
            // *
            // * Служебная процедура преобразования строки в строку из 32 шестнадцатиричных символов
            // *
            try {
                val ch = Charset.forName("windows-1251")
                val bf = ch.encode(aStr)
                val digest = MessageDigest.getInstance("MD5")
                val hash = digest.digest(bf.array())
                val result = StringBuilder(hash.size * 2)
                for (b in hash) result.append(String.format("%02X", b))
                return result.toString()
            } catch (e: NoSuchAlgorithmException) {
            }
            return "00000000000000000000000000000000"
        }
    }

    private val lKey = 16
    private val m_Buf = ByteArray(lKey)

    constructor() {
        for (i in m_Buf.indices) m_Buf[i] = 0
    }

    constructor(aTeam: String, aName: String, aProfil: String, aPassWD: String, aMask: ByteArray) {
        Set2(aTeam, aName, aProfil, aPassWD, aMask)
    }

    constructor(aName: String, aPassWD: String, aMask: ByteArray) {
        Set(aName, aPassWD, aMask)
    }

    constructor(aKey: ByteArray) {
        for (i in m_Buf.indices) m_Buf[i] = aKey[i]
    }

    fun Set(aName: String, aPassWD: String, aMask: ByteArray) {
        // ******************************************
        // *
        // * Формирование ключа шифрования по имени и паролю пользователя
        // * Формирование вторичного ключа по паролю и специальной маске
        // *

        var t: Int
        var k = 0
        val ch = Charset.forName("windows-1251")
        val arName = ch.encode(aName).array()     // Имя в двоичном представлении
        val arPswd = ch.encode(aPassWD).array()  // Пароль в двоичном представлении

        //  Формируем исходное промежуточное значение ключа (длиной 16 байт)
        //
        for (i in m_Buf.indices) m_Buf[i] = aMask[i]    // Основа - специальная маска
        t = if (lKey < aName.length) lKey else aName.length
        val c = t / lKey
        val c2 = t % lKey
        //  На основу ключа накладываем имя пользователя
        //
        for (i in 0 until c) {
            for (j in 0 until lKey) {
                m_Buf[j] = (m_Buf[j].toInt() xor arName[k].toInt()).toByte()
                k++
            }
        }
        for (j in 0 until c2) {
            m_Buf[j] = (m_Buf[j].toInt() xor arName[k].toInt()).toByte()
            k++
        }

        //  На основу ключа накладываем пароль пользователя
        //
        k = if (lKey < aPassWD.length) lKey else aPassWD.length
        t = k / lKey
        val c3 = k % lKey
        for (i in 0 until t) {
            for (j in lKey - 1 downTo 0) {
                m_Buf[j] = (m_Buf[j].toInt() xor arPswd[--k].toInt()).toByte()
            }
        }
        for (j in lKey - 1 downTo lKey - c3) {
            m_Buf[j] = (m_Buf[j].toInt() xor arPswd[--k].toInt()).toByte()
        }
    }

    fun Set2(aTeam: String, aName: String, aProfil: String, aPassWD: String, aMask: ByteArray) {
// ******************************************
// *
// * Формирование ключа шифрования по имени и паролю пользователя
// * Формирование вторичного ключа по паролю и специальной маске
// *
        var t: Int
        var c: Int
        var c2: Int
        var c3: Int
        var k = 0
        val ch = Charset.forName("windows-1251")
        val arName = ch.encode(aTeam + aName + aProfil).array()   // Доп. поле и Имя в двоичном представлении
        val arPswd = ch.encode(aPassWD).array()  // Пароль в двоичном представлении

        //  Формируем исходное промежуточное значение ключа (длиной 16 байт)
        //
        for (i in m_Buf.indices) m_Buf[i] = aMask[i]    // Основа - специальная маска
        c = arName.size
        t = lKey
        c2 = c / t
        c3 = c % t
        //  На основу ключа накладываем доп. поле + имя пользователя
        //
        for (i in 0 until c2) {
            for (j in 0 until lKey) {
                m_Buf[j] = (m_Buf[j].toInt() xor arName[k].toInt()).toByte()
                k++
            }
        }
        for (j in 0 until c3) {
            m_Buf[j] = (m_Buf[j].toInt() xor arName[k].toInt()).toByte()
            k++
        }

        //  На основу ключа накладываем пароль пользователя
        //
        k = if (lKey < aPassWD.length) lKey else aPassWD.length
        t = k / lKey
        c3 = k % lKey
        for (i in 0 until t) {
            for (j in lKey - 1 downTo 0) {
                m_Buf[j] = (m_Buf[j].toInt() xor arPswd[--k].toInt()).toByte()
            }
        }
        for (j in lKey - 1 downTo lKey - c3) {
            m_Buf[j] = (m_Buf[j].toInt() xor arPswd[--k].toInt()).toByte()
        }
    }

    fun Key(): ByteArray {
        // ******************************************
        // *
        // * Возвращает ключ
        // *
        return m_Buf
    }

}
