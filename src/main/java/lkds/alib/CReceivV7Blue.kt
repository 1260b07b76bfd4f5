/*
 * A Bluetooth counterpart of the UDP receiver that holds a BluetoothSocket. Send writes to that
 * socket's output stream under a lock, and Stop closes the socket and joins the thread.
 */
package lkds.alib

import android.bluetooth.BluetoothSocket
import android.os.NetworkOnMainThreadException

import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.locks.ReentrantLock

class CReceivV7Blue : Runnable
{

   var m_hWinSockThread:Thread?=null
   var m_bOpen=false
   var m_Socket: BluetoothSocket?=null
   val m_Lock:ReentrantLock= ReentrantLock()

   var m_Ident:CIdentV7=CIdentV7()
   var m_Key=CKeySys()



    // The address and port are ignored because the Bluetooth socket is already connected. Returns
    // the length on success and -1 on an I/O error.
    fun Send(aBody: ByteArray, aLen: Int, aIPAddr: InetAddress?, aIPPort: Int):Int
    {
      var aLen=aLen
      m_Lock.lock()

      try
      {
         m_Socket?.outputStream?.write(aBody, 0, aLen)
      }catch (er: IOException)
      {
         aLen=-1
      }catch (er: NetworkOnMainThreadException)
      {
         aLen=-1
      }
      finally
      {
         m_Lock.unlock()
      }
     return aLen
   }

   fun Stop()
   {
      m_bOpen=false
      // Closing the socket before the join lets a thread blocked on the socket return.
      m_Socket?.close()
      WaitEndThread(m_hWinSockThread, "Not end CReceivV7::WinSockProc")
   }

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

   override fun run()
   {
      TODO("Not yet implemented")
   }

}
