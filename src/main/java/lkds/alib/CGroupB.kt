package lkds.alib

import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect

import java.util.Locale
import java.util.UUID
import java.util.Vector

import org.w3c.dom.Element
import org.w3c.dom.Node

///////////////////////////////////////////////////////////
//	К л а с с   группы лифтов
//////////////////////////////////////////////////////////

class CGroupB : CNodeTreeB {  //  Элемент дерева (группа)

    var m_Number = 0
    var m_NoNewError: Boolean = false
    var m_Trasparent: Boolean = false
    var m_NoBorder: Boolean = false

    var m_Rect = Rect()    // прямоугольник группы
    var m_Lift = CLiftInGroupArray()  // лифты в группе
    @JvmField
    var m_GroupChld = CGroupArray()    // подгруппы
    var m_Fon = 0
    var m_pOwnerPunct : CPunctB? = null // владелец - пульт CPuntB

    fun CreateGroup() : CGroupB{ // создать подгруппу
        return CGroupB(this, m_pOwnerPunct)
    }

    constructor(aGroup: CGroupB) : super(aGroup.m_pOwner) { // копия группы
        Clear()
        m_Number = aGroup.m_Number
        m_Name = aGroup.m_Name
        // The copy gets its own Rect with the same coordinates as aGroup's.
        m_Rect =  Rect(aGroup.m_Rect)
        // Must follow Clear(), because Clear() resets m_pOwnerPunct to null.
        m_pOwnerPunct = aGroup.m_pOwnerPunct
    }

    constructor(pGroup: CGroupB?, pPunct: CPunctB?) : super(pGroup) { //
        Clear()
        // Must follow Clear(), because Clear() resets m_pOwnerPunct to null.
        m_pOwnerPunct = pPunct
    }

    override fun XMLUpdateG() { // запись группы в DOM
        // m_XMLNodeG must already be set by XMLAddG or XMLLoadG.
        m_XMLNodeG!!.setAttribute( s_Name, m_Name )
        m_XMLNodeG!!.setAttribute( s_Number, m_Number.toString() )

        val s = String.format("%d,%d,%d,%d",
                m_Rect.left, m_Rect.top, m_Rect.right, m_Rect.bottom)
        m_XMLNodeG!!.setAttribute( s_Rect, s )

        // Only RGB is stored. Loading rebuilds the colour with Color.rgb, so alpha always comes
        // back opaque.
        val s2 = String.format("%d,%d,%d",
                Color.red(m_Fon), Color.green(m_Fon), Color.blue(m_Fon))
        m_XMLNodeG!!.setAttribute( s_Fon, s2 )

        m_XMLNodeG!!.setAttribute( s_NoNewError, if(m_NoNewError) "1" else "0" )
        m_XMLNodeG!!.setAttribute( s_Trasparent, if(m_Trasparent) "1" else "0" )
        m_XMLNodeG!!.setAttribute( s_NoBorder, if(m_NoBorder) "1" else "0" )

        super.XMLUpdateG()
    }
    override fun XMLRemoveG() { // удаление
        if (m_pOwner != null)
        {
            // Groups directly under the top group (whose owner has no owner) live under the
            // punct's node, not under the top group's node. The top group itself has no node to
            // remove.
            if (m_pOwner!!.m_pOwner != null)
                m_pOwner!!.m_XMLNodeG!!.removeChild(m_XMLNodeG)
            else
                m_pOwnerPunct!!.m_XMLNodeG!!.removeChild(m_XMLNodeG)
        }
    }

    fun XMLAddG(){
        if (m_pOwner != null) // есть головной элемент
        {
            // Root() needs m_pOwnerPunct and its owner to be set, or this throws.
            m_XMLNodeG = Root()!!.m_XMLDOMG!!.createElement( s_Group ) // создаём в дереве группу
            // This must mirror XMLRemoveG. Children of the top group attach to the punct's node.
            if (m_pOwner!!.m_pOwner != null)
                m_pOwner!!.m_XMLNodeG!!.appendChild(m_XMLNodeG);  // присоеденяем группу к головному узлу
            else
                m_pOwnerPunct!!.m_XMLNodeG!!.appendChild(m_XMLNodeG)  // присоеденяем группу к головному узлу

            XMLUpdateG() // запись в DOM
        }
    }

    fun XMLCreate() { // создать DOM
        // This group's node must exist first, because subgroups append themselves to their owner's
        // node.
        XMLAddG()
        m_Lift.XMLCreate() // лифты
        m_GroupChld.XMLCreate() // подгруппы
    }

    @Throws(ErrorXML::class)
    fun XMLLoadG(aNode: Element) { // загрузить с DOM
        m_XMLNodeG = aNode

        m_Name = m_XMLNodeG!!.getAttribute( s_Name)
        var i : Int = 0// номер в БД
        try{
            // A missing or non-numeric Number leaves 0.
            i = m_XMLNodeG!!.getAttribute( s_Number).toInt()
        }catch (ex: Exception) {
        }
        m_Number = i // номер в БД

        m_Rect.setEmpty() // прямоугольник (относительно владельца) координаты в пикселах
        val s = m_XMLNodeG!!.getAttribute( s_Rect)
        var sP : Array<String?> = s.split(",").toTypedArray()
        // The rect stays empty unless there are exactly four integer parts in the order
        // left,top,right,bottom.
        if( sP.size == 4 ) {
            try {
                m_Rect.set( sP[0]!!.toInt(), sP[1]!!.toInt(),
                        sP[2]!!.toInt(), sP[3]!!.toInt())
            } catch (ex: Exception) {
            }
        }

        val s2 = m_XMLNodeG!!.getAttribute( s_Fon )
        val sP2 : Array<String?> = s2.split(",").toTypedArray()
        // Without exactly three integer parts, m_Fon keeps its previous value, which is the
        // Clear() default for a new group.
        if( sP2.size == 3 ){
            try {
                m_Fon= Color.rgb( sP2[0]!!.toInt(), sP2[1]!!.toInt(), sP2[2]!!.toInt() )
            }catch (ex: Exception) {
            }
        }


        var b : Boolean =false
        try{
            // Any nonzero integer means true. A missing or non-numeric value gives false.
            b = m_XMLNodeG!!.getAttribute( s_NoNewError ).toInt()!=0
        }catch (ex: Exception) {
        }
        m_NoNewError = b

        b= false
        try{
            b = m_XMLNodeG!!.getAttribute( s_Trasparent ).toInt() != 0
        }catch (ex: Exception) {
        }
        m_Trasparent = b

        b= false
        try{
            b = m_XMLNodeG!!.getAttribute( s_NoBorder ).toInt() != 0
        }catch (ex: Exception) {
        }
        m_NoBorder = b

        var pNodeX = m_XMLNodeG!!.getFirstChild();
        while ((pNodeX != null ))   {// загрузить дочерние узлы
            if ((pNodeX.getNodeType() == Node.ELEMENT_NODE))  {// узел имеет тип
                if ((pNodeX.getNodeName() == "LIFT")){ // лифт
                    val pLiftCur = CLiftInGroup(this)
                    pLiftCur.XMLLoadG(pNodeX as Element)
                    // Only groups already attached under the punct's top group are searched. This
                    // group is added to its parent only after its own XMLLoadG returns.
                    val pLiftTmp = m_pOwnerPunct!!.m_Group.m_GroupChld.FindLift( pLiftCur.m_GUID ) // ищем у себя по прежде описанным группам
                    if( pLiftTmp != null) { // такой лифт описан в группе ранее
                        val GUID = pLiftTmp.m_GUID.toString().replace("-", "").uppercase(Locale.US)
                        Root()!!.PutLog( "Lift " +GUID +" also included in group " +
                                pLiftTmp.m_pOwner!!.m_Name )
                    }  else {
                        // A lift missing from the punct is logged and dropped, so m_Lift holds
                        // only lifts whose m_pLift is set.
                        pLiftCur.m_pLift = m_pOwnerPunct!!.FindLift( pLiftCur.m_GUID ) // где-то в лифтах у пульта
                        if( pLiftCur.m_pLift != null) // такой лифт есть
                            m_Lift.add( pLiftCur )
                        else { // нет такого лифта
                            val GUID = pLiftCur.m_GUID.toString().replace("-", "").uppercase(Locale.US)
                            Root()!!.PutLog( "Lift " +GUID +" specified in groups " +
                                    m_Name + " not defined in structure" )
                        }
                    }
                }
                else if(pNodeX.getNodeName() == s_Group){ // подгруппа
                    val pGroup = CreateGroup() // дочерняя подгруппа
                    // Loaded fully, including its own children, before being added to m_GroupChld.
                    // Elements with other names are skipped.
                    pGroup.XMLLoadG( pNodeX as Element)  // загрузить дочернюю группу
                    m_GroupChld.add( pGroup )
                }
            } //if
            pNodeX = pNodeX.getNextSibling()
        } // цикл по дочерним узлам

        // Runs once, after all lifts are added.
        m_Lift.ReOrder() // сортировка лифтов в линии

        super.XMLLoadG()
    }

    fun CalcRect() : Rect { // - описанного прямоульника
        var RectObj= Rect() // описанный группой прямоугольник вниз-вправа 0,0

        // An empty group returns Rect(0,0,0,0).
        if(!m_Lift.isEmpty()){
            // The sentinels assume lift coordinates stay within ±100000.
            var i = 100000
            var j = 100000
            var k = -100000
            var l = -100000
            for(pLiftCur in m_Lift) {
                if( pLiftCur.m_Point.x < j) j = pLiftCur.m_Point.x
                if( pLiftCur.m_Point.y < i) i = pLiftCur.m_Point.y

                if( (pLiftCur.m_Point.x + m_pOwnerPunct!!.m_SizeLiftGrp.x) > k)
                    k=pLiftCur.m_Point.x + m_pOwnerPunct!!.m_SizeLiftGrp.x

                if( (pLiftCur.m_Point.y + m_pOwnerPunct!!.m_SizeLiftGrp.y) > l)
                    l=pLiftCur.m_Point.y + m_pOwnerPunct!!.m_SizeLiftGrp.y
            }
            // Each lift spans from m_Point to m_Point + m_SizeLiftGrp. For example, lifts at
            // (10,20) and (50,5) with size (30,40) give Rect(10,5,80,60).
            RectObj = Rect(j,i,k,l)
        }
        return RectObj
    }

    fun CalcRectSel() : Rect {// - описанного прямоульника выбранных

        var fl = false
        var RectObj= Rect() // описанный группой прямоугольник вниз-вправа 0,0

        if(!m_Lift.isEmpty()){
            var i = 100000
            var j = 100000
            var k = -100000
            var l = -100000

            for(pLiftCur in m_Lift) {
                if( pLiftCur.m_GroupSel ) { // Group selected
                    fl = true
                    if( pLiftCur.m_Point.x < j) j = pLiftCur.m_Point.x
                    if( pLiftCur.m_Point.y < i) i = pLiftCur.m_Point.y

                    if( (pLiftCur.m_Point.x + m_pOwnerPunct!!.m_SizeLiftGrp.x) > k)
                        k=pLiftCur.m_Point.x + m_pOwnerPunct!!.m_SizeLiftGrp.x

                    if( (pLiftCur.m_Point.y + m_pOwnerPunct!!.m_SizeLiftGrp.y) > l)
                        l=pLiftCur.m_Point.y + m_pOwnerPunct!!.m_SizeLiftGrp.y
                }
            }
            // If no lift is selected, the result stays Rect(0,0,0,0).
            if(fl) RectObj = Rect(j,i,k,l)
        }
        return RectObj
    }

    fun RealRect() : Rect {
        var r = Rect(m_Rect)  // описанный прямоугольник группы

        // Throws ClassCastException if an owner is not a CGroupB.
        var pN : CGroupB? = m_pOwner as CGroupB?
        while( pN != null){ // пока кончеться головные группы
            // Adds each ancestor group's left and top. For example, Rect(5,5,15,15) inside a
            // parent at left 100 and top 50, under a top group at 0,0, gives Rect(105,55,115,65).
            r.offset( pN!!.m_Rect.left , pN!!.m_Rect.top )
            pN = pN!!.m_pOwner as CGroupB?// головная группа (или 0)
        } //while
        r.top += BeginHigh()
        r.bottom  += BeginHigh()
        return r
    }

    fun FindLift(aGUID: UUID?) : CLiftInGroup? { // лифт в группе по ГУИД
        // Throws on a null GUID. The search looks at this group's own lifts first, then each
        // subgroup depth-first in list order.
        var pLift = m_Lift.FindLift( aGUID!! )
        if( pLift != null)
            return pLift
        else {
            for(pGrp in m_GroupChld) { // поиск в дочерних группах
                pLift = pGrp!!.FindLift( aGUID )
                if( pLift != null)
                    return pLift
            }
        }
        return null
    }

    fun FindSubGroup(aIdentDB : Int) : CGroupB? {
        for(pSubGr in m_GroupChld) {
            if( pSubGr!!.m_IdentDB == aIdentDB)
                return pSubGr
        }
        return null
    }

    fun SetGroupSel(r: Rect) : Int { // выбрать группу лифтов прямоугольником r - сколько выбрал
        var j = 0
        for(pLift in m_Lift) {
            val pt = pLift.GetPoint()
            val x = pt.x
            val y = pt.y
            val t = Rect( x, y, pt.x + m_pOwnerPunct!!.m_SizeLiftGrp.x,
                    pt.y + m_pOwnerPunct!!.m_SizeLiftGrp.y )
             // Rect.intersects needs real overlap, so a lift only touching r at an edge is not
             // selected. Earlier selections are kept, not cleared.
             if( Rect.intersects( r, t ) ) { // пересечение
                 pLift.m_GroupSel = true  // выбран
                ++j
            }
        }
        return j
    }

    fun ClrGroupSel() : Boolean { // сброс всего выбора
        var fl = false
        for(pLift in m_Lift){
         if( pLift.m_GroupSel )
                fl = true
            pLift.m_GroupSel  = false // откл
        }
        return fl
    }

    fun TotGroupSel() : Int { // сколько выбрано
        var j = 0
        for(pLift in m_Lift) {
            if( pLift.m_GroupSel ) // выбран
                j++
        }
        return j
    }

    fun MaxBottomSel() : Int {
        // max bottom selected
        // return -1 - nothing selected
         var fil = 1000000 // x min
         var filA = -1 // y draw

        for(pLift in m_Lift) {
            if( pLift.m_GroupSel )  // selected
                if( fil > pLift.m_Point.x ) { // filter
                fil = pLift.m_Point.x // yes selected
                filA = pLift.m_Point.y // yes it will use
            }
        }
        // Despite the name, this returns the y of the selected lift with the smallest x, or -1
        // when none is selected. On a tie in x, the first such lift in m_Lift wins.
        return filA // selected
    }

    fun MinLeftSel() : Int {
        // min left selected
        // return -1 - nothing selected
         var fil = 1000000 // y drawn
         var filA = -1 // x min

        for(pLift in m_Lift) {
            if( pLift.m_GroupSel )  // selected
            if( fil > pLift.m_Point.y ) { // filter
                fil = pLift.m_Point.y // yes selected
                filA = pLift.m_Point.x // yes it will use
            }
        }
        // Despite the name, this returns the x of the selected lift with the smallest y, or -1
        // when none is selected.
        return filA // selected
    }

    fun SetBottomSel(aBottom : Int) { // все выбранные выровнять по дну
        // set bottom selected
        SavePosLift()
        for(pLift in m_Lift) {
            if( pLift.m_GroupSel ) {  // selected
                // This sets y to aBottom exactly.
                pLift.m_Point.y += (aBottom - pLift.m_Point.y) // x Y
                pLift.m_FlagModifyG = true // грязный
                pLift.m_LastEdit = true // редактировался
                pLift.XMLUpdateG() // запись в DOM
            }
        }
    }

    fun SetLeftSel(aLeft : Int) { // все выбранные выровнять по левому краю
        //set left selected
        SavePosLift()
        for(pLift in m_Lift){
            if( pLift.m_GroupSel ) {// selected
                pLift.m_Point.x += (aLeft - pLift.m_Point.x) // x Y
                pLift.m_FlagModifyG = true // грязный
                pLift.m_LastEdit = true // редактировался
                pLift.XMLUpdateG() // запись в DOM
            }
        }
    }

    fun DistrHoriz(){// все выбранные равномерно распределить по гор
        // распред по гориз
        val cLift = Vector <CLiftInGroup>()
        SavePosLift()

        for(pLift in m_Lift){
            if( pLift.m_GroupSel )  // selected
            cLift.add( pLift ) // yes selected
        }

        // With two or fewer selected there is nothing between the ends to spread.
        if( cLift.size > 2 ) {// выбрано больше двух
            cLift.sortWith(Comparator{ p1,p2 ->  if(p1.m_Point.x < p2.m_Point.x) -1 else if(p1.m_Point.x > p2.m_Point.x)  1 else 0}) // сортировать
            val x1 = cLift.firstElement().m_Point.x // первый
            // Integer division truncates. For example, four lifts from x=0 to x=10 give dX=3, so
            // the middle two go to 3 and 6 while the last stays at 10.
            val dX = ( cLift.lastElement().m_Point.x - x1 ) / ((cLift.size)-1) // шаг по X
             // The first and last lifts keep their positions; only the ones between are moved.
             for(i in 1 until (cLift.size-1) ) {
                    val pLift = cLift.get(i)
                    pLift.m_Point.x = i*dX + x1
                    pLift.m_FlagModifyG = true // грязный
                    pLift.m_LastEdit = true // редактировался
                    pLift.XMLUpdateG() // обновить запись в DOM
             }
        }
    }

    fun DistrVert(){// все выбранные равномерно распределить по вертикали
        // распред по верт s
        val cLift = Vector<CLiftInGroup>()
        SavePosLift()

        for(pLift in m_Lift){
            if( pLift.m_GroupSel ) // selected
                    cLift.add( pLift ) // yes selected
        }

        if( cLift.size > 2 ) {// выбрано больше двух
            cLift.sortWith(Comparator{ p1,p2 ->  if(p1.m_Point.y < p2.m_Point.y) -1 else if(p1.m_Point.y > p2.m_Point.y)  1 else 0}) // сортировать
            val y1 = cLift.firstElement().m_Point.y // первый линия
            val dY = ( cLift.lastElement().m_Point.y - y1 ) / ((cLift.size)-1) // Y

            for(i in 1 until (cLift.size-1) ) {
                    val pLift = cLift.get(i)
                    pLift.m_Point.y = i*dY + y1
                    pLift.m_FlagModifyG = true // грязный
                    pLift.m_LastEdit = true // редактировался
                    pLift.XMLUpdateG() // обновить запись в DOM
           }
        }
    }

    fun SavePosLift() { // сохранить все координаты
        // save all lifts position
            for(pLift in m_Lift){
                pLift.m_SavPoint = Point(pLift.m_Point) // сохранение в ретаундо
                pLift.m_LastEdit = false
        }
    }

    fun UpdoPosLift() : Boolean {
        // applay all lifts saved position
        // return True - ви что нить делали
        // return False -ничего не сделано
        var b = false
        for(pLift in m_Lift) {
            // Only lifts edited since the last SavePosLift are restored. m_FlagModifyG is not
            // changed.
            if( pLift.m_LastEdit){ // редактировался
                b = true
                pLift.m_Point = Point(pLift.m_SavPoint) // восстановление ретаундо
                pLift.m_LastEdit = false
                pLift.XMLUpdateG() // запись в DOM
            }
        }
        return b
    }

    fun MoveSel(aDx : Int, aDy : Int) { // пере движение выбранных
        // move selected

        for( pLift : CLiftInGroup in m_Lift ) {
            if( pLift.m_GroupSel ) { // movet selected
                pLift.m_Point.x += (aDx) // x OK
                pLift.m_Point.y += (aDy) // Y
                pLift.m_FlagModifyG = true // грязный
                pLift.m_LastEdit = true // редактировался
                pLift.XMLUpdateG() // запись в DOM
            }
        }
    }


    override fun Root() : CRootB? {
        // Returns null when the group has no punct.
        return if( m_pOwnerPunct != null ) m_pOwnerPunct!!.m_pOwner as CRootB? else null
    }

    fun BeginHigh() : Int {return 0}

    override fun IsModify() : Boolean {
        for(pLift in m_Lift)
        if( pLift.m_FlagModifyG ) return true
        // groups
        for( pGrpCur in m_GroupChld){
            if( pGrpCur!!.IsModify() )
            return true
        }
        return super.IsModify()
    }

    override fun ClearModify() { // грязный все
        for(pLift in m_Lift) {
            pLift.m_FlagModifyG = false
        }
        // groups
        for( pGrpCur in m_GroupChld){
            pGrpCur!!.ClearModify()
        }
        super.ClearModify()
    }

    /**
     * Lifts and subgroups are not cleared here.
     */
    override fun Clear(){
        m_Number = 0
        m_Name = ""
        m_NoNewError = false
        m_Trasparent = false
        m_NoBorder = false
        m_Rect.setEmpty()
        m_Fon = Color.rgb( 255, 251, 240 )
        m_pOwnerPunct = null
    }

    // Сравниваем структуру
    fun eq(cC : CGroupB) : Boolean
    {
        // Only m_Number is compared.
        return( m_Number  == cC.m_Number	)
    }

    override fun TypNode() : Int { return 10; }

    companion object  { // XML
        // DOM group of punct
        const val s_Group = "GROUP" // XML
        const val s_Name = "Name"
        const val s_Number = "Number"
        const val s_Rect = "Rect"
        const val s_Fon = "Color"
        const val s_NoNewError = "NoNewError"
        const val s_Trasparent = "Trasparent"
        const val s_NoBorder = "NoBorder"
    } //companion
}//class
