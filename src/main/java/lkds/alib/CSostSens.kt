/*
 * Keeps a state record of up to 36 bytes, each carrying 6 payload bits, and compares incoming
 * records against it. The stored length sets a level through LvlAsk10: fewer than 4 bytes gives
 * -1, 4–11 gives 0, 12–19 gives 1, and 20 or more gives 2. Field getters return 0 until the level
 * is high enough. Each chng* method takes the newer state and reports whether its field differs.
 * It also reports a change when the stored level was too low and the new one reaches the required
 * level.
 */
package lkds.alib

class CSostSens {

   private var m_Len = 0
   /**
    * Upper bound on the record length; CopyAndEQ rejects anything longer without touching the
    * stored data.
    */
   private val mxLen = 36
   /**
    * The buffer stays 36 bytes long; a shorter copy overwrites only its first bytes, so later
    * bytes keep earlier contents.
    */
   private val m_bSost = ByteArray(mxLen)

   init {
      Clear()
   }

   fun Clear() {
      m_Len = 0
      for (i in 0 until mxLen)
         m_bSost[i] = 0
   }

   /**
    * Returns the internal array itself, so writes by the caller change this object.
    */
   fun Body(): ByteArray {
      return m_bSost
   }

   fun Len(): Int {
      return m_Len
   }

   /**
    * Copies even when the contents differ, and returns true only if the length and every copied
    * byte matched what was stored. For example, stored {1,2,3,4} and new {1,2,3,5} with length 4
    * gives false, and the new bytes are kept. aBody must hold at least aLen bytes.
    */
   fun CopyAndEQ(aBody: ByteArray, aLen: Int): Boolean {
      if (aLen > mxLen)
         return false
      var Res = m_Len == aLen
      m_Len = aLen
      for (i in 0 until aLen) {
         if (m_bSost[i] != aBody[i]) Res = false
         m_bSost[i] = aBody[i]
      }
      return Res
   }

   fun CopyAndEQ(sl: CSostSens): Boolean {
      return CopyAndEQ(sl.Body(), sl.Len())
   }

   /**
    * Compares only the first m_Len bytes and changes nothing.
    */
   fun isEQ(sl: CSostSens): Boolean { // проверка на "равно"
      if (m_Len != sl.Len()) return false
      for (i in 0 until m_Len) {
         if (m_bSost[i] != sl.Body()[i]) return false
      }
      return true
   }

   /**
    * For example, a length of 12 gives level 1 and a length of 20 gives level 2.
    */
   fun LvlAsk10(): Int {
      return if (m_Len < 4) -1
      else if (m_Len < 12) 0
      else if (m_Len < 20) 1
      else  2
   }

   /**
    * Bits are packed 6 per byte, so bit 13 is bit 1 of byte 2. Only bits 0–119 (bytes 0–19) are
    * addressable; any other index reads false. m_Len is not consulted.
    */
   fun tstBit(aBit: Int): Boolean {
      if (aBit < 0 || aBit >= 20 * 6) return false
      val i = aBit / 6
      return (m_bSost[i].toInt() and (1 shl aBit % 6)) != 0
   }

   /**
    * Uses the same 6-per-byte addressing as tstBit; out-of-range indexes are ignored.
    */
   fun setBit(aBit: Int) {
      if (aBit < 0 || aBit >= 20 * 6) return
      val i = aBit / 6
      m_bSost[i] = (m_bSost[i].toInt() or (1 shl aBit % 6)).toByte()
   }

   fun clrBit(aBit: Int) {
      if (aBit < 0 || aBit >= 20 * 6) return
      val i = aBit / 6
      m_bSost[i] = (m_bSost[i].toInt() and (1 shl aBit % 6).inv()).toByte()
   }

   /**
    * Scans bits 0–23, i.e. the low 6 bits of bytes 0–3.
    */
   fun existsNul(): Boolean {
      for (i in 0..23) {
         if (!tstBit(i)) return true
      }
      return false
   }

   fun existsOne(): Boolean {
      for (i in 0..23) {
         if (tstBit(i)) return true
      }
      return false
   }

   /**
    * If this state is below level 0, a change means the new state reached level 0. If the new
    * state dropped below level 0, the result is false; otherwise the single bit is compared.
    */
   fun chngBitLvl0(aBit: Int, aNewSost: CSostSens): Boolean {
      return if (LvlAsk10() < 0) {
         aNewSost.LvlAsk10() >= 0
      }
      else {
         if (aNewSost.LvlAsk10() < 0) false
         else tstBit(aBit) != aNewSost.tstBit(aBit)
      }
   }

   /**
    * Low 6 bits of byte 6, available from level 1 (length ≥ 12); masked values 33–63 are reported
    * as 0.
    */
   fun CurLvl(): Int {
      return if (LvlAsk10() > 0) (m_bSost[6].toInt() and 0b111111).let { if (it < 0 || it > 32) 0 else it }
      else 0
   }

   fun Mode(): Int {
      return if (LvlAsk10() > 0) m_bSost[7].toInt() and 0b1111 else 0
   }

   fun TypDev(): Int {
      return if (LvlAsk10() > 0) m_bSost[8].toInt() and 0b111111 else 0
   }

   fun TypExt(): Int {
      return if (LvlAsk10() > 0) m_bSost[9].toInt() and 0b111111 else 0
   }

   /**
    * Bits 4–5 of byte 10 become result bits 0–1, and the low 6 bits of byte 11 become bits 2–7,
    * giving 0–255. For example, byte10=0x30 and byte11=1 give 3 or 4 = 7.
    */
   fun CodDmamge(): Int {
      return if (LvlAsk10() > 0)
         (m_bSost[10].toInt() and 0b110000 shr 4) or (m_bSost[11].toInt() and 0b111111 shl 2)
      else 0
   }

   /**
    * Same rule as chngBitLvl0, but at level 1; the field methods below follow this pattern with
    * their own getter.
    */
   fun chngBitLvl1(aBit: Int, aNewSost: CSostSens): Boolean {
      return if (LvlAsk10() < 1) {
         aNewSost.LvlAsk10() >= 1
      }
      else {
         aNewSost.LvlAsk10() >= 1 && tstBit(aBit) != aNewSost.tstBit(aBit)
      }
   }

   fun chngCurLvl(aNewSost: CSostSens): Boolean {
      return if (LvlAsk10() < 1) {
         aNewSost.LvlAsk10() >= 1
      }
      else {
         aNewSost.LvlAsk10() >= 1 && CurLvl() != aNewSost.CurLvl()
      }
   }

   fun chngMode(aNewSost: CSostSens): Boolean {
      return if (LvlAsk10() < 1) {
         aNewSost.LvlAsk10() >= 1
      }
      else {
         aNewSost.LvlAsk10() >= 1 && Mode() != aNewSost.Mode()
      }
   }

   fun chngTypDev(aNewSost: CSostSens): Boolean {
      return if (LvlAsk10() < 1) {
         aNewSost.LvlAsk10() >= 1
      }
      else {
         aNewSost.LvlAsk10() >= 1 && TypDev() != aNewSost.TypDev()
      }
   }

   fun chngTypExt(aNewSost: CSostSens): Boolean {
      return if (LvlAsk10() < 1) {
         aNewSost.LvlAsk10() >= 1
      }
      else {
         aNewSost.LvlAsk10() >= 1 && TypExt() != aNewSost.TypExt()
      }
   }

   fun chngCodDmamge(aNewSost: CSostSens): Boolean {
      return if (LvlAsk10() < 1) {
         aNewSost.LvlAsk10() >= 1
      }
      else {
         aNewSost.LvlAsk10() >= 1 && CodDmamge() != aNewSost.CodDmamge()
      }
   }

   /**
    * aNumLvl is 1-based (1–24) and needs level 2. Number k maps to bit (k-1)%6 of byte 12+(k-1)/6;
    * for example, 8 is bit 1 of byte 13.
    */
   fun TestAsk(aNumLvl: Int): Boolean {
      if (LvlAsk10() <= 1) return false
      val i = aNumLvl - 1
      if (i < 0 || i >= 24) return false
      val j = i / 6
      return (m_bSost[j + 12].toInt() and (1 shl i % 6)) != 0
   }

   /**
    * Same mapping as TestAsk, but over bytes 16–19.
    */
   fun TestCmd(aNumLvl: Int): Boolean {
      if (LvlAsk10() <= 1) return false
      val i = aNumLvl - 1
      if (i < 0 || i >= 24) return false
      val j = i / 6
      return (m_bSost[j + 16].toInt() and (1 shl i % 6)) != 0
   }

   /**
    * Joins the 6-bit groups of bytes 12–15 into a 24-bit value, so result bit k-1 equals
    * TestAsk(k).
    */
   fun ValAsk(): Int {
      return if (LvlAsk10() > 1)
         (m_bSost[12].toInt() and 0b111111) or (m_bSost[13].toInt() and 0b111111 shl 6) or
         (m_bSost[14].toInt() and 0b111111 shl 12) or
         (m_bSost[15].toInt() and 0b111111 shl 18)
      else 0
   }

   fun ValCmd(): Int {
      return if (LvlAsk10() > 1)
         (m_bSost[16].toInt() and 0b111111) or
         (m_bSost[17].toInt() and 0b111111 shl 6) or
         (m_bSost[18].toInt() and 0b111111 shl 12) or
         (m_bSost[19].toInt() and 0b111111 shl 18)
      else 0
   }

   /**
    * A change is reported when level 2 is first reached, or when both states are at level 2 and
    * the packed values differ.
    */
   fun chngValAsk(aNewSost: CSostSens): Boolean {
      return if (LvlAsk10() < 2) {
         aNewSost.LvlAsk10() >= 2
      }
      else {
         if (aNewSost.LvlAsk10() < 2) false
         else ValAsk() != aNewSost.ValAsk()
      }
   }

   fun chngValCmd(aNewSost: CSostSens): Boolean {
      return if (LvlAsk10() < 2) {
         aNewSost.LvlAsk10() >= 2
      }
      else {
         if (aNewSost.LvlAsk10() < 2) false
         else ValCmd() != aNewSost.ValCmd()
      }
   }

   companion object {
      // Номера битов
      const val bSnBegin = 0 // номер исходного бита
      const val bSnBP = 0
      const val bSnSTOP1 = 1
      const val bSnSTOP2 = 2
      const val bSnDK1 = 3
      const val bSnDK2 = 4
      const val bSnRKD = 5
      const val bSnROD = 6
      const val bSnRZD = 7
      const val bSnRD = 8
      const val bSnABL = 9
      const val bSnMP = 10
      const val bSnCall = 11
      const val bSnUKSL = 12
      const val bSnRIN = 13
      const val bSbOnLift = 14
      const val bSbAkMP = 15

      const val bUSER1 = 16
      const val bUSER2 = 17
      const val bUSER3 = 18
      const val bUSER4 = 19
      const val bOUT4 = 20
      const val b220V = 22
      const val bOUT1 = 23

      const val bSnSostDors = 24
      const val bSnMoveUp = 25
      const val bSnMoveDown = 26
      const val bSn15Kg = 27
      const val bSn90Pers = 28
      const val bSn110Pers = 29
      const val bSnCrash = 30
      const val bSnTuneStop = 31
      const val bSnDevUKSL = 32

      //Номера свойств лифта
      const val mlNorma = 0
      const val mlLoading = 1
      const val mlFire = 2
      const val mlRevision = 3
      const val mlDrivMP = 4
      const val mlMP1 = 5
      const val mlParam = 6
      const val mlMP2 = 7
      const val mlCorrRun = 8
      const val mlMornMode = 9
      const val mlEvenMode = 10
      const val mlGuide = 11
      const val mlRemotOff = 12
      const val mlDamage = 13
      const val mlSeismic = 14
      const val mlHospital = 15
      const val mlEnd = 16  // количество свойств лифта


      // Номера битов в таблице запросов и командсостояний
      const val sbKdkD1 = 8
      const val sbKdkD2 = 9
      const val sbKdkD3 = 10
      const val sbKdkD4 = 11
      const val sbKdkD5 = 12
      const val sbKdkD6 = 13
      const val sbKdkD7 = 14
      const val sbKdkD8 = 15
      const val sbKdkD9 = 16
      const val sbKdkD10 = 17
      const val sbKdkD11 = 18
      const val sbKdkD12 = 19
      const val sbKdkD13 = 20
      const val sbKdkD14 = 21
      const val sbKdkD15 = 22
      const val sbKdkD16 = 23
      const val sbKdkD17 = 24
      const val sbKdkD18 = 25
      const val sbKdkD19 = 26
      const val sbKdkD20 = 27
      const val sbKdkD21 = 28
      const val sbKdkD22 = 29
      const val sbKdkD23 = 30
      const val sbKdkD24 = 31
      const val sbKdkD25 = 32
      const val sbKdkD26 = 33
      const val sbKdkD27 = 34
      const val sbKdkD28 = 35
      const val sbKdkD29 = 36
      const val sbKdkD30 = 37
      const val sbKdkD31 = 38
      const val sbKdkD32 = 39

      const val sbKdkD33 = 5
      const val sbKdkD34 = 6
      const val sbKdkD35 = 7
   }
}
