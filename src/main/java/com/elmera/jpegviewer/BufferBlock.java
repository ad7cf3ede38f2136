package com.elmera.jpegviewer;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

// Class to hold 4 native byte buffers and 4 cached GL texture objects.  This can be used as a
// node in a linked list.  This is not thread-safe.
class BufferBlock
{
   /** Native data buffers. */
   ByteBuffer [] buffers = new ByteBuffer[4];
   int [] textureNames = new int[4];
   boolean [] textureReady = new boolean[4];
   boolean texturesGenerated = false;
   BufferBlock next = null;

   BufferBlock(int bufferSize)
   {
      for(int i = buffers.length - 1; i >= 0; --i)
      {
         // Each buffer is bufferSize * 65536 bytes, e.g. 4 gives 262144; the int product overflows
         // from bufferSize 32768 upward.
         buffers[i] = Global.createNativeByteBuffer(bufferSize * 65536);
            
         if(buffers[i] == null)
         {
            Log.d("JpegViewer", "TextureMem.OutOfMemoryError");
            // A failed allocation throws instead of leaving a block with a null buffer.
            throw new OutOfMemoryError();
         }
      }
   }

   boolean isTextureReady(int i)
   {
      return textureReady[i];
   }

   int [] getTextureNames()
   {
      if(!texturesGenerated)
      {
         // Names are generated lazily, so the first call must run on a thread with a current GL
         // context. After invalidateTextures, new names are generated and the old ones are not
         // deleted. New textures are empty until their data is uploaded.
         GLES20.glGenTextures(textureNames.length, textureNames, 0);
         texturesGenerated = true;
         Arrays.fill(textureReady, false);
      }
        
      return textureNames;
   }

   void invalidateTextures()
   {
      texturesGenerated = false;
   }

   BufferBlock nextBlock()
   {
      return next;
   }
}
