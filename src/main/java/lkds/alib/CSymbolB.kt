/*
 * Groups fifteen integer constants, numbered 0 through 14, in one singleton object so that each
 * name stands for a distinct code.
 */
package lkds.alib

object CSymbolB {
    const val grNone : Int = 0;
    const val grAsk : Int = 1;
    const val grPirant : Int = 2;
    const val grMP : Int = 3;
    const val grStvol : Int = 4;
    const val grStop : Int = 5;
    const val grOpen : Int = 6;
    const val grOffLift : Int = 7;
    const val grIdle : Int = 8;
    const val grErrLB : Int = 9;
    const val grNoLink : Int = 10;
    const val grOtis : Int = 11;
    const val grInform : Int = 12;
    const val grRezerv : Int = 13;
    const val grNorma : Int = 14;
}
