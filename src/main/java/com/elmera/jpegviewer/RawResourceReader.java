/*
 * Reads a whole raw resource as text with the platform default charset, returning null if reading
 * fails; the reader is closed on every path.
 */
package com.elmera.jpegviewer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawResourceReader
{
   /** Reads a raw text file from a resource ID in the raw folder. */
   
   public static String readRawText(Context context, int resourceId)
   {  
      final InputStream inputStream = context.getResources().openRawResource(resourceId);
      final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
      final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        
      String nextLine;
      final StringBuilder body = new StringBuilder();
        
      try
      {
         // readLine drops each line terminator and one newline is appended instead, so line
         // endings become \n and a last line without one gains it; an empty resource gives an
         // empty string.
         while((nextLine = bufferedReader.readLine()) != null)
         {
            body.append(nextLine);
            body.append('\n');
         }
      }
      catch(IOException e)
      {
         return null;
      }
      finally
      {
         // Closing the reader closes the resource stream under it.
         try
         {
            bufferedReader.close();
         }
         catch(IOException e)
         {
         }
      }
        
      return body.toString();
   }
}
