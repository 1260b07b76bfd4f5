/*
 * An abstract UDP receiver that owns one datagram socket, sends packets through it and runs a
 * background thread that receives, decodes and dispatches packets. Start creates the socket on a
 * free local port, sets m_bOpen and starts run(); Stop clears the flag, closes the socket and
 * joins the thread. Each received datagram is decoded with m_Key, matched to a sender by its
 * origin ident, and acted on only when its destination equals m_Ident. Subclasses supply error
 * reporting, sender lookup and data handling.
 */
package lkds.alib

import android.os.NetworkOnMainThreadException

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.PortUnreachableException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.locks.ReentrantLock

abstract class CReceivV7 : Runnable
{
   // Thread running run(); set by Start and joined by Stop.
   var m_hWinSockThread:Thread?=null
   // Loop condition of run(); cleared by Stop and when run() exits, so IsStart also turns false
   // after a receive error.
   var m_bOpen=false
   var m_Socket:DatagramSocket?=null
   // Serializes Send so packets from different threads are not interleaved on the socket.
   val m_Lock:ReentrantLock= ReentrantLock()

   var m_Ident:CIdentV7=CIdentV7()
   var m_Key=CKeySys()



   // The no-argument DatagramSocket binds to any free port on the wildcard address; on failure the
   // error is reported through BadPut and false is returned.
   fun Bind(aMesErr:Array<String>):Boolean
   {
      try
      {
         m_Socket= DatagramSocket()
           return true
      }catch (er: SocketException)
      {
         BadPut("CReceivV7::Bind() "+er.message)
         return false
      }
   }

   // The socket and m_bOpen must be set before the thread starts, or run() would leave its loop at
   // once.
   fun Start()
   {
      try
      {
         val err=arrayOf("")
         if(!Bind(err)) throw ErrorXML(err[0], 0)
         m_bOpen=true
         m_hWinSockThread= Thread(this,"CReceivV7")
           m_hWinSockThread?.start()
      }catch (er:ErrorXML)
      {
         m_bOpen=false
         throw er
      }catch (er:Exception)
      {
         m_bOpen=false
         throw ErrorXML(er.message!!, 0)

      }

   }
   // Interrupting the thread does not unblock DatagramSocket.receive, so closing the socket is
   // what makes run() throw and leave its loop before the join.
   fun Stop()
   {
      m_bOpen=false
      m_Socket?.close()
      WaitEndThread(m_hWinSockThread, "Not end CReceivV7::WinSockProc")
   }
   fun IsStart(): Boolean
   {
      return m_bOpen
   }

   // Returns aLen on success and -1 on any send error. If no socket exists, nothing is sent and
   // aLen is still returned.
   fun Send(aBody: ByteArray, aLen: Int, aIPAddr: InetAddress, aIPPort: Int):Int
   {
      m_Lock.lock()
      try
      {
         m_Socket?.send(DatagramPacket(aBody,aLen,aIPAddr,aIPPort))
      }catch (er: SocketException)
      {
         BadPutMes("CReceivV7::Send 1", aBody, aLen)
         BadPutErr("CReceivV7::Send 1 "+er.message)
         return -1
      }catch (er: IOException)
      {
         BadPutMes("CReceivV7::Send 2", aBody, aLen)
         BadPutErr("CReceivV7::Send 2 "+er.message)
         return -1
      }catch (er: NetworkOnMainThreadException)
      {
         BadPutMes("CReceivV7::Send 3", aBody, aLen)
         BadPutErr("CReceivV7::Send 3 "+er.message)
         return -1
      }
      finally
      {
         m_Lock.unlock()
      }
     return aLen
   }

   // Interrupts the thread, then waits for it with no timeout.
   fun WaitEndThread(hThread: Thread?, aMesErr:String)
   {
      if (hThread != null)
      {
         try
         {
            hThread.interrupt()
         }catch (_:SecurityException)
         {}
         try
         {
            hThread.join()
         }catch (_:InterruptedException)
         {}
      }
   }

   fun BadPut(aMes: String)
   {
      BadPut(aMes, false)
   }

   abstract fun BadPut(aMes: String, isNeedInform:Boolean)

   abstract fun BadPutErr(aMes: String, aErr:Int=0)

   abstract fun  BadPutMes(aCnt: String, aPack: ByteArray, aLen: Int)

   abstract fun  GetSend(aID: CIdentV7): CSendV7?

   abstract fun  HandlingData(aPack: CPackV7, pSender: CSendV7 )

   // run() ignores the returned value.
   open fun  ConnReset(aIpPort:String, aErr:Int=0):Boolean
   {
      BadPutErr("Клиент разорвал соединение", aErr)
     return true
   }

   open fun  LogPut(pSender: CSendV7, aAddr: InetAddress, aPort: Int, aPack: CPackV7)
   {
   }

   fun  IsChangIP(pSender: CSendV7)
   {
   }

   override fun run()
   {
      // One 1024-byte buffer is reused for every datagram.
      val recv = DatagramPacket(ByteArray(1024),1024)
      try
      {
         InetAddress.getByAddress(byteArrayOf(0,0,0,0))
      }catch (_: UnknownHostException)
      {}
      while(m_bOpen)
      {
         val aIp: InetAddress
         try
         {
            // receive shrinks length to the size of the last datagram, so it is reset each pass;
            // otherwise a 20-byte packet would cap the next read at 20 bytes.
            recv.length=1024
            val aSocket=m_Socket ?: break
            aSocket.receive(recv)
            aIp=recv.address
         }catch (er: PortUnreachableException)
         {
            BadPutErr("CReceivRmt::WinSockProc_1 " + er.message)
            ConnReset("PortUnreachable")
            continue
         }
         catch (er: SocketException)
         {
            BadPutErr("CReceivRmt::WinSockProc_2 " + er.message)
            m_Socket!!.close()
            break
         }catch (er: IOException)
         {
            BadPutErr("CReceivRmt::WinSockProc_3 " + er.message)
            m_Socket!!.close()
            break
         }catch (er: Exception)
         {
            BadPutErr("CReceivRmt::WinSockProc_4 " + er.message)
            m_Socket!!.close()
            break
         }
         // Stop may have been called while receive was blocked.
         if(!m_bOpen) break
         // packets shorter than the channel header are ignored
         if(recv.length<15) continue
         val aPack=CPackV7()
         // Decoding uses the system key; a failure logs the raw datagram and drops it.
         if(!aPack.ChanDecod(recv.data, recv.length, m_Key.Body()))
         {
            BadPutMes("Bad Pro pack", recv.data, recv.length)
            continue
         }
         // The packet's origin ident selects the sender; packets from unknown idents are logged
         // and dropped.
         val pSend = GetSend(aPack.m_Orig)
         if (pSend==null)
         {
            BadPutMes("Unknown Ident ", aPack.Body(), aPack.Len())
            continue
         }
         LogPut(pSend, aIp, recv.port, aPack)
         // Packets whose destination is not this receiver's ident are logged but otherwise
         // ignored.
         if (m_Ident.isEQ(aPack.m_Dest))
         {
            // The reply field acknowledges packets still held in the sender's window.
            pSend.m_Wind.MngReply(aPack.m_Reply.toByte())
            // Ident 0 is handled directly. A non-zero ident is handled only when MngIdentInp
            // returns true, and a reply is sent either way.
            if ((aPack.m_Ident == 0) || (pSend.MngIdentInp(aPack.m_Ident.toByte())))
            {
               HandlingData(aPack, pSend)
               pSend.SendReply()
               continue
            }
            pSend.SendReply()
            continue
         }
      }
      m_bOpen = false
   }

   companion object
}
