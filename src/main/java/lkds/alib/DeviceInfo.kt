/*
 * Holds the description of one device: its class, type code, localization code, platform, a fixed
 * table of processor records and a table of page records. Numeric platform codes become enum
 * values through DevicePlatform.set, and extension type codes become display text through
 * ExtensionType.getName, which reads Android string resources. Constructing a DeviceInfo fills
 * every processor slot with a blank DeviceProcessor, while page slots stay null until something
 * assigns them.
 */
package lkds.alib

import android.content.Context

class DeviceInfo {
    /**
     * Each constant carries the numeric code that set matches against, so the declaration order
     * does not affect lookups.
     */
    enum class DevicePlatform {
        AT89XX(0x00),
        uPSD(0x01),
        CM3(0x02),
        CM4(0x03);

        /**
         * Fixed per constant through the constructor; these are the only values set can match.
         */
        val value:Int
        constructor(value:Int) {
            this.value=value
        }

        companion object {
            /**
             * Scans all constants in order and returns the first whose value equals id, e.g.
             * set(0x02) returns CM3 and set(5) returns null, so callers must handle a null result
             * for any code outside 0x00 to 0x03.
             */
            fun set(id:Int): DevicePlatform? {
                val es=DevicePlatform.values()
                for (i in es) {
                    if (i.value==id) return i
                }
                return null
            }
        }
    }
    /**
     * Declares three states for a page; nothing in this class assigns or reads one.
     */
    enum class PageState(){
        correct, empty, garbage
    }
    /**
     * Declared inner, so each instance is bound to an enclosing DeviceInfo and can only be created
     * through one, as the DeviceInfo constructor does for every processor slot.
     */
    inner class DeviceProcessor{
        /**
         * Null until a version has been assigned.
         */
        @JvmField var version:Version?=null
        /**
         * Starts at -1 so an unassigned record can be told apart from any non-negative type code.
         */
        @JvmField var implementationType=-1
    }
    /**
     * Pairs a raw extension type code with the Context later needed to turn it into text; the name
     * lookup itself lives in the companion and needs no instance.
     */
    class ExtensionType(value: Int, context: Context) {
        val value:Int
        val context:Context
        init {
            this.value=value
            this.context=context
        }
        companion object {
            /**
             * Maps a code to a string resource through the given Context, so the returned text
             * follows that Context's current locale and configuration. For example, getName(0x0C,
             * ctx) returns the teEscal string, and getName(0x200, ctx) falls to the else branch
             * and returns unknown_device_type.
             */
            fun getName(value: Int, context: Context): String
            {
                return when(value)
                {
                    // Branches run from 0x00 up to 0x80 with no branch for 0x60, so 0x60, any
                    // negative code and any code above 0x80 all go to the else branch.
                    0x00 -> context.getString(R.string.te6Load)
                    0x01 -> context.getString(R.string.te6Mog)
                    0x02 -> context.getString(R.string.te6MEL)
                    0x03 -> context.getString(R.string.te6MPPL)
                    0x04 -> context.getString(R.string.te6Otis)
                    0x05 -> context.getString(R.string.te6S17)
                    0x06 -> context.getString(R.string.te6S32)
                    0x07 -> context.getString(R.string.te6UCL)
                    0x08 -> context.getString(R.string.te6Rele)
                    0x09 -> context.getString(R.string.te6Sodi)
                    0x0A -> context.getString(R.string.te6LGDI)
                    0x0B -> context.getString(R.string.te6LGDSS)
                    0x0C -> context.getString(R.string.teEscal)
                    0x0D -> context.getString(R.string.te6AXEL)
                    0x0E -> context.getString(R.string.te6ELEX)
                    0x0F -> context.getString(R.string.te6SPUL)
                    0x10 -> context.getString(R.string.te6THYSSEN)
                    0x11 -> context.getString(R.string.te6OLIMP)
                    0x12 -> context.getString(R.string.te6Doppler)
                    0x13 -> context.getString(R.string.te6THYSSEN3)
                    0x14 -> context.getString(R.string.te6EXPRESS)
                    0x15 -> context.getString(R.string.te6BLT)
                    0x16 -> context.getString(R.string.te6THYS_50)
                    0x17 -> context.getString(R.string.te6LISA)
                    0x18 -> context.getString(R.string.te6Schind)
                    0x19 -> context.getString(R.string.te6PLK)
                    0x1A -> context.getString(R.string.te6UELR)
                    0x1B -> context.getString(R.string.te6THYSMCI)
                    0x1C -> context.getString(R.string.te6ORONA)
                    0x1D -> context.getString(R.string.te6ARKEL)
                    0x1E -> context.getString(R.string.te6BG15)
                    0x1F -> context.getString(R.string.te6MPPL2)
                    0x20 -> context.getString(R.string.te6VEGA)
                    0x21 -> context.getString(R.string.te6SodQI)
                    0x22 -> context.getString(R.string.te6TR)
                    0x23 -> context.getString(R.string.te6DMG)
                    0x24 -> context.getString(R.string.te6MIK_EL)
                    0x25 -> context.getString(R.string.te6KONE)
                    0x26 -> context.getString(R.string.te6S9)
                    0x27-> context.getString(R.string.te6HYUNDAI)
                    0x28 ->  context.getString(R.string.te6NICE)
                    0x29 -> context.getString(R.string.te6VASSLER)
                    0x2A -> context.getString(R.string.te6FST2)
                    0x2B -> context.getString(R.string.te6CANNY)
                    0x2C -> context.getString(R.string.te6SILVER)
                    0x2D -> context.getString(R.string.te6Invalid)
                    0x2E-> context.getString(R.string.te6BETACTRL)
                    0x2F-> context.getString(R.string.te6StaGeHEL)
                    0x30 -> context.getString(R.string.te6SK6000)
                    0x31 -> context.getString(R.string.te6TKL)
                    0x32 -> context.getString(R.string.te6SUL2010)
                    0x33->context.getString(R.string.te6Union)
                    0x34->context.getString(R.string.te6SH_R)
                    0x35->context.getString(R.string.te6FT9X0)
                    0x36->context.getString(R.string.te6LLC)
                    0x37->context.getString(R.string.te6KOLLMORGEN)
                    0x38->context.getString(R.string.te6SECURLIFT)
                    0x39->context.getString(R.string.te6IMEM)
                    0x3A->context.getString(R.string.te6WIPO)
                    0x3B->context.getString(R.string.te6VESTNER)
                    0x3C->context.getString(R.string.te6CARLOS_SILVA)
                    0x3D->context.getString(R.string.te6KOYO)
                    0x3E->context.getString(R.string.te6BL6)
                    0x3F->context.getString(R.string.te6WEBER)
                    0x40->context.getString(R.string.te6iAStar)
                    0x41->context.getString(R.string.te6GTE)
                    0x42->context.getString(R.string.te6AUTINOR)
                    0x43->context.getString(R.string.te6THYSCMC)
                    0x44->context.getString(R.string.te6DAESUNG)
                    0x45->context.getString(R.string.te6AS380)
                    0x46->context.getString(R.string.te6ECL1)
                    0x47->context.getString(R.string.te6ECLIPSE)
                    0x48->context.getString(R.string.te6SKG)
                    0x49->context.getString(R.string.te6ML65X)
                    0x4A->context.getString(R.string.te6ML60X)
                    0x4B->context.getString(R.string.te6PDAHLS3)
                    0x4C->context.getString(R.string.te6ULGM)
                    0x4D->context.getString(R.string.te6ISLv4)
                    0x4E->context.getString(R.string.te6ML50X)
                    0x4F->context.getString(R.string.te6MP)
                    0x50->context.getString(R.string.te6MASHIBA)
                    0x51->context.getString(R.string.te6HYUNDAICAN)
                    0x52->context.getString(R.string.te6BST)
                    0x53->context.getString(R.string.te6KST)
                    0x54->context.getString(R.string.te6MITSUBISHI)
                    0x55->context.getString(R.string.te6ASUDkoncentrator)
                    0x56->context.getString(R.string.te6Hidral)
                    0x57->context.getString(R.string.te6SmartController)
                    0x58->context.getString(R.string.te6EasyTronic)
                    0x59->context.getString(R.string.te6Gilan)
                    0x5A->context.getString(R.string.te6Invt)
                    0x5B->context.getString(R.string.te6Sumel)
                    0x5C->context.getString(R.string.te6GMV)
                    0x5D->context.getString(R.string.te6MLK)
                    0x5E->context.getString(R.string.te6Travis)
                    0x5F->context.getString(R.string.te6UKL40P)
                    0x61->context.getString(R.string.te6DIGILIFT)
                    0x62->context.getString(R.string.te6KoneEsc)
                    0x63->context.getString(R.string.te6Krona)
                    0x64->context.getString(R.string.te6Elmi)
                    0x65->context.getString(R.string.te6hdOne)
                    0x66->context.getString(R.string.te6sodimasQI)
                    0x67->context.getString(R.string.te6mashiba)
                    0x68->context.getString(R.string.te6bp306)
                    0x69->context.getString(R.string.te6np1)
                    0x6A->context.getString(R.string.te6HidraCrono)
                    0x6B->context.getString(R.string.te6mc3000)
                    0x6C->context.getString(R.string.te6mlc01)
                    0x6D->context.getString(R.string.te6ThyssenGEC)
                    0x6E->context.getString(R.string.te6kType)
                    0x6F->context.getString(R.string.te6GPS)
                    0x70->context.getString(R.string.te6BR100)
                    0x71->context.getString(R.string.te6Modeun)
                    0x72->context.getString(R.string.te6Guangri)
                    0x73->context.getString(R.string.te6KoneKce)
                    0x74->context.getString(R.string.te6IFE)
                    0x75->context.getString(R.string.te6Eagle)
                    0x76->context.getString(R.string.te6Rodos)
                    0x77->context.getString(R.string.te6Sistel)
                    0x78->context.getString(R.string.te6CibesA5)
                    0x79->context.getString(R.string.te6MPK411)
                    0x7A->context.getString(R.string.te6HPMONT)
                    0x7B->context.getString(R.string.te6ThyssenMHC2)
                    0x7C->context.getString(R.string.te6OronaARCA3)
                    0x7D->context.getString(R.string.te6AybeyMAESTRO)
                    0x7E->context.getString(R.string.te6Toshiba)
                    0x7F->context.getString(R.string.te6UEL2)
                    0x80->context.getString(R.string.te6KoneELINK)
                    else->context.getString(R.string.unknown_device_type)
                }
            }
        }
    }
    /**
     * Starts null; nothing in this class assigns it.
     */
    var oldDeviceType: ExtensionType? = null
    /**
     * Stays 0 until assigned.
     */
    @JvmField var deviceClass=0
    /**
     * Null marks that no type code has been assigned yet.
     */
    @JvmField var deviceType: Int?=null//тип пристрою
    @JvmField var localization=0//код локалізації
    /**
     * Null until assigned; a lookup through DevicePlatform.set with an unknown code would also
     * yield null here.
     */
    @JvmField var devicePlatform: DevicePlatform?=null
    /**
     * Fixed at 15 slots; the element type is nullable, but the constructor fills every slot, so
     * entries are non-null right after construction.
     */
    @JvmField var processor=arrayOfNulls<DeviceProcessor>(15)
    /**
     * Nine slots, all null after construction, because the constructor fills only the processor
     * array.
     */
    var page=arrayOfNulls<PageInfo>(9)//інформація по сторінках

    /**
     * Gives each processor slot its own DeviceProcessor, so code that indexes processor right
     * after construction can read version and implementationType without a null check.
     */
    constructor(){
        for (i in 0 until processor.size) processor[i]=DeviceProcessor()
    }

    companion object{
        /**
         * Holds the value 8, one less than the 9 slots allocated for page.
         */
        private const val totalPage = 8
    }
}
