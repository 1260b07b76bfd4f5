/*
 * A retransmission window for outgoing packets that keeps up to lenWind (7) numbered packets until
 * they are acknowledged. Put sends a packet and, if it carries an ident, gives it the next ident
 * (0..255) and stores it. The timer thread resends each stored packet every 2000 ms, counted down
 * in 100 ms ticks, and MngReply removes acknowledged packets. m_hLock guards the list, and m_hFree
 * blocks Put while the window is full.
 */
package lkds.alib

import java.util.Vector
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class CRemoteWind
(var m_pSend:CSendRmt) : Vector<CPackRemoteWind?>(), Runnable
{
   var m_IsStart=false
   var m_hTimerThread:Thread?=null
   val m_hLock= ReentrantLock()
   val m_hFree=EventWin32()

   // Starting again while already running has no effect. On a failed thread start, m_IsStart is
   // reset and the error is passed to m_pSend.
   fun Start()
   {
      if(!m_IsStart)
      {
         m_IsStart=true
         try
         {
            clear()
            m_hFree.Set()
            m_hTimerThread= Thread(this)
            m_hTimerThread?.start()

         }catch (er:Exception)
         {
            m_IsStart=false
            m_pSend.BadPut(er.message)
         }
      }
   }

   fun Stop()
   {
      if(m_IsStart)
      {
         m_IsStart=false
         m_pSend.WaitEndThread(m_hTimerThread, "Not ending CWindV7::TimerProc")
      }
   }



   // Each window entry is compared with the first aTotReply bytes of pReply. On a match, i--
   // undoes the following i++, so the element shifted into slot i is checked next.
   fun MngReply(aTotReply: Int, pReply:ByteArray)
   {
      if (aTotReply > 0)
      {
         m_hLock.lock()

         var i=0
         while (i < size)
         {
            for(i1 in 0 until aTotReply)
            {
               if(this[i]!!.m_Pack.m_Ident.toByte()==pReply[i1])
               {
                  m_pSend.m_CountNoReply = 0
                  // packets sent before the acknowledged one are resent at once
                  for(i3 in 0 until i)
                  {
                     // A zero timer falls to -100 on the next tick, so these packets are resent
                     // about 100 ms later.
                     this[i3]!!.m_TimerNextSend =0
                  }
                  removeElementAt(i)
                  i--
                  break
               }
            }
            i++
         }
         // Freeing any slot wakes a Put waiting on a full window.
         if (size < lenWind)
               m_hFree.Set()
         m_hLock.unlock()
      }
   }

   // Blocks up to a day until the window has room. Only a numbered packet that was sent
   // successfully is stored, with one send counted and a timer of 2000 ms.
   fun Put(aPack: CPackRmt):Boolean
   {
      m_hFree.Wait(1, TimeUnit.DAYS)
      m_hLock.lock()
      val z1: Boolean
      if (aPack.IsInIdent())
      {
            aPack.SetIdent( m_pSend.NextIdent().toInt() and 255)
            z1 = m_pSend.SendSocket(aPack)
            if (z1)
            {
               val wind=CPackRemoteWind(aPack,this)
               wind.m_CountRetry = 1
               wind.m_TimerNextSend = nextSend
               add(wind)
            }
      }else
      {
            aPack.DelIdent()
            z1 = m_pSend.SendSocket(aPack)
      }


      if(size == lenWind)
         m_hFree.Reset()
      m_hLock.unlock()
      return  z1
   }



   // An interrupt during sleep, raised by Stop through WaitEndThread, ends the thread.
   override fun run()
   {
      while(m_IsStart)
      {
          try
          {
           Thread.sleep(interval.toLong())
          }catch (e:InterruptedException)
          { return }
         if(!m_IsStart) break

            m_hLock.lock()
            var i=0
            while (i < size)
            {
               // m_CountRetry starts at 1, so a packet is sent at most 5 times: first at 0 s, then
               // resent at about 2, 4, 6 and 8 s. With the count at 5, the next tick removes the
               // packet.
               if(this[i]!!.m_CountRetry<maxRetry)
               {
                  this[i]!!.m_TimerNextSend=this[i]!!.m_TimerNextSend - interval
                  if(this[i]!!.m_TimerNextSend<=0)
                  {
                     m_pSend.SendSocket(this[i]!!.m_Pack)
                     ++this[i]!!.m_CountRetry
                     this[i]!!.m_TimerNextSend = nextSend
                  }
                  ++i
                  continue
               }

               // retries exhausted: drop the packet
               if(this[i]!!.m_Pack.IsInIdent())
                  // An unacknowledged numbered packet adds one to the sender's no-reply count,
                  // which MngReply resets to 0.
                  m_pSend.m_CountNoReply++

                removeElementAt(i)
            }
            if(size<lenWind)
               m_hFree.Set()

          m_hLock.unlock()
      }
   }
   companion object
   {
      private const val serialVersionUID = 4496296156048401835L
      const val lenWind =  7
      const val maxRetry = 5
      const val interval = 100
      const val nextSend = 2000
   }

}
