package com.elmera.jpegviewer;

import java.nio.ByteBuffer;

public class BufferPool
{
   static BufferPool instance;

   // Linked list of free blocks:
   BufferBlock head;
   /**
    * BufferBlock allocates blockSize * 65536 bytes per buffer.
    */
   public final int blockSize;

   public static void init(int blockSize)
   {
      instance = new BufferPool(blockSize);
   }

   BufferPool(int blockSize)
   {
      this.blockSize = blockSize;
   }

   /** Invalidates all texture objects, but does not
    * release the underlying memory blocks.
    */
   synchronized void releaseAll()
   {
      BufferBlock cur  = head;
        
      while(cur != null)
      {
         cur.invalidateTextures();
         cur = cur.next;
      }
   }

   /** Call from any thread. Allocates new blocks if necessary. */
   synchronized void obtainBuffers(int n, ByteBuffer [] buf, BufferBlock [] blocks)
   {
      // n <= 0 leaves buf and blocks untouched.
      if(n <= 0)
      {
         return;
      }
        
      if(head == null)
      {
         head = new BufferBlock(blockSize);
      }

      BufferBlock cur = head;

      for(int i = 0; i < n; /**/)
      {
         ByteBuffer [] source = cur.buffers;
            
         // All four buffers of a block are copied regardless of n, highest index first, so buf
         // must hold n rounded up to a multiple of 4: n = 5 writes buf[0..7].
         for(int k = 3; k >= 0; --k, ++i)
         {
            buf[i] = source[k];
         }
            
         if(i >= n)
         {
            // We have enough buffers.
            blocks[0] = head;
            // head..cur is detached as one chain; blocks[0] and blocks[1] go back to returnBlocks together.
            blocks[1] = cur;
            head = cur.nextBlock();
            // blocks[1].next may still point down the list in the pool.  Set
            // it to null as a sentinel:
            cur.next = null;
            break;
         }
            
         if(cur.nextBlock() == null)
         {
            // Make more:
            cur.next = new BufferBlock(blockSize);
         }

         cur = cur.nextBlock();
      }
   }

   /** Call from any thread. */
   synchronized void returnBlocks(BufferBlock head, BufferBlock tail)
   {
      // Put the returned list in front of the free list.
      tail.next = this.head;
      // tail must be the last block of the returned chain, because its next link is overwritten.
      this.head = head;
   }
}
