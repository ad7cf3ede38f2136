/*
 * Walks the texture names of a chain of BufferBlocks in order, stepping to the next block after
 * the last name of each; start sets the chain, reset rewinds it.
 */
package com.elmera.jpegviewer;

// Class to help iterate over the texture names of a list of BufferBlocks.
class TextureCursor
{
   boolean currentReady;
   BufferBlock current;
   BufferBlock first;
   int index;
    
   void reset()
   {
      current = first;
      index = 0;
   }
    
   void start(BufferBlock b)
   {
      first = b;
      current = b;
      index = 0;
   }
    
   boolean isCurrentReady()
   {
      return currentReady;
   }

   int nextTexture()
   {
      // Names are generated lazily here, so call on the GL thread.
      int [] names = current.getTextureNames();
      int val = names[index];
      currentReady = current.isTextureReady(index++);
        
      if(index == names.length)
      {
         current = current.nextBlock();
         index = 0;
      }
        
      return val;
   }
}
