/*
 * Runs one colour calibration pass against a metering device over a MeterConnection. calibrate
 * waits for a ready byte, shows white and sends a start command, then, for each RGB triple in
 * commandTable, shows the colour on the UI thread, pauses, and asks the meter for three floats
 * kept in the shared readings array. Afterwards it may fetch a 3x3 matrix of doubles, sends a
 * closing command and opens FullCalibrationActivity with that matrix. Showing a colour is
 * synchronous: sendOnUiThread blocks until ActivityCommandRunnable has drawn it. run makes a
 * single pass, because calibrate returns true on every path.
 */
package com.elmera.jpegviewer.calibration;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

class DeviceCalibrationThread extends MeterThread
{

 // Constructor

 public DeviceCalibrationThread(MeterConnection connection) { super(connection); }


 // Thread - publics

 @Override
 public void run() { while (!calibrate()); }


 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - - - -  E N D

 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - -  s h a r e d

 static byte[] blockBytes = { 0x01, 0x08, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70,
     (byte)0x80, (byte)0x90, (byte)0xA0, (byte)0xB0, (byte)0xC0, (byte)0xD0, (byte)0xE0,
     (byte)0xF0, (byte)0xF8, (byte)0xFF };
 // When not empty, replaces the whole generated sequence
 private static int[][] emptyTable = { {}, {}, {} };
 /**
  * Each fixed table has three rows, for red, green and blue, and buildCommandTable emits column i
  * as one triple, so all three rows must have the same length; only row 0 is counted when the
  * buffer is sized.
  */
 private static int[][] calibrationTableG = { { 0x96, 0xAA, 0xBC, 0xCB, 0xD9, 0xE7, 0xF3 },
     { 0x77, 0x6F, 0x66, 0x5C, 0x51, 0x44, 0x31 },
     { 0x77, 0x6F, 0x66, 0x5C, 0x51, 0x44, 0x31 } };
 /**
  * G to L each have seven columns, so together they add 42 triples.
  */
 private static int[][] calibrationTableH = { { 0xC5, 0xB1, 0x9D, 0x89, 0x74, 0x5E, 0x43 },
     { 0xE3, 0xE9, 0xEE, 0xF3, 0xF6, 0xF9, 0xFC },
     { 0xC5, 0xB1, 0x9D, 0x89, 0x74, 0x5E, 0x43 } };
 private static int[][] calibrationTableI = { { 0x4D, 0x4C, 0x4A, 0x48, 0x45, 0x40, 0x35 },
     { 0x4D, 0x4C, 0x4A, 0x48, 0x45, 0x40, 0x35 },
     { 0x58, 0x64, 0x70, 0x7F, 0x91, 0xA8, 0xC9 } };
 private static int[][] calibrationTableJ = { { 0xF8, 0xF9, 0xFA, 0xFB, 0xFC, 0xFD, 0xFE },
     { 0xF8, 0xF9, 0xFA, 0xFB, 0xFC, 0xFD, 0xFE },
     { 0xE1, 0xCC, 0xB7, 0xA2, 0x8B, 0x71, 0x51 } };
 private static int[][] calibrationTableK = { { 0xD7, 0xC9, 0xB9, 0xA7, 0x93, 0x7A, 0x59 },
     { 0xE8, 0xEB, 0xEF, 0xF2, 0xF5, 0xF8, 0xFB },
     { 0xE8, 0xEB, 0xEF, 0xF2, 0xF5, 0xF8, 0xFB } };
 private static int[][] calibrationTableL = { { 0x9A, 0xA5, 0xB0, 0xBC, 0xCA, 0xD9, 0xEA },
     { 0x8C, 0x87, 0x81, 0x79, 0x6F, 0x61, 0x4B },
     { 0x9A, 0xA5, 0xB0, 0xBC, 0xCA, 0xD9, 0xEA } };
 /**
  * M has 26 columns, N to R have 27 each and S has 22, which adds 183 triples; a row of a
  * different length would unbalance the size that buildCommandTable computes.
  */
 private static int[][] calibrationTableM = { { 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8,
     0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xB8, 0xB8, 0xB8, 0xB8,
     0xB8, 0xB8, 0xB8, 0xB8, 0xB8 },
     { 0x50, 0x50, 0x50, 0x30, 0x30, 0x30, 0x10, 0x10, 0x10, 0x50, 0x50, 0x30,
     0x30, 0x30, 0x10, 0x10, 0x10, 0x50, 0x50, 0x50, 0x30, 0x30, 0x30, 0x10,
     0x10, 0x10 },
     { 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x30, 0x10, 0x50,
     0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50,
     0x30, 0x10 } };
 private static int[][] calibrationTableN = { { 0x50, 0x50, 0x50, 0x30, 0x30, 0x30, 0x10, 0x10, 0x10,
     0x50, 0x50, 0x50, 0x30, 0x30, 0x30, 0x10, 0x10, 0x10, 0x50, 0x50, 0x50,
     0x30, 0x30, 0x30, 0x10, 0x10, 0x10 },
     { 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xD8, 0xD8, 0xD8,
     0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xB8, 0xB8, 0xB8, 0xB8, 0xB8, 0xB8,
     0xB8, 0xB8, 0xB8 },
     { 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10,
     0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10,
     0x50, 0x30, 0x10 } };
 private static int[][] calibrationTableO = { { 0x50, 0x50, 0x50, 0x30, 0x30, 0x30, 0x10, 0x10, 0x10,
     0x50, 0x50, 0x50, 0x30, 0x30, 0x30, 0x10, 0x10, 0x10, 0x50, 0x50, 0x50,
     0x30, 0x30, 0x30, 0x10, 0x10, 0x10 },
     { 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10,
     0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10,
     0x50, 0x30, 0x10 },
     { 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xD8, 0xD8, 0xD8,
     0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xB8, 0xB8, 0xB8, 0xB8, 0xB8, 0xB8,
     0xB8, 0xB8, 0xB8 } };
 private static int[][] calibrationTableP = { { 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8,
     0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xB8, 0xB8, 0xB8,
     0xB8, 0xB8, 0xB8, 0xB8, 0xB8, 0xB8 },
     { 0xF8, 0xF8, 0xF8, 0xD8, 0xD8, 0xD8, 0xB8, 0xB8, 0xB8, 0xF8, 0xF8, 0xF8,
     0xD8, 0xD8, 0xD8, 0xB8, 0xB8, 0xB8, 0xF8, 0xF8, 0xF8, 0xD8, 0xD8, 0xD8,
     0xB8, 0xB8, 0xB8 },
     { 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10,
     0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10,
     0x50, 0x30, 0x10 } };
 private static int[][] calibrationTableQ = { { 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10,
     0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10,
     0x50, 0x30, 0x10, 0x50, 0x30, 0x10 },
     { 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xD8, 0xD8, 0xD8,
     0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xB8, 0xB8, 0xB8, 0xB8, 0xB8, 0xB8,
     0xB8, 0xB8, 0xB8 },
     { 0xF8, 0xF8, 0xF8, 0xD8, 0xD8, 0xD8, 0xB8, 0xB8, 0xB8, 0xF8, 0xF8, 0xF8,
     0xD8, 0xD8, 0xD8, 0xB8, 0xB8, 0xB8, 0xF8, 0xF8, 0xF8, 0xD8, 0xD8, 0xD8,
     0xB8, 0xB8, 0xB8 } };
 private static int[][] calibrationTableR = { { 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8,
     0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xB8, 0xB8, 0xB8,
     0xB8, 0xB8, 0xB8, 0xB8, 0xB8, 0xB8 },
     { 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10,
     0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10, 0x50, 0x30, 0x10,
     0x50, 0x30, 0x10 },
     { 0xF8, 0xF8, 0xF8, 0xD8, 0xD8, 0xD8, 0xB8, 0xB8, 0xB8, 0xF8, 0xF8, 0xF8,
     0xD8, 0xD8, 0xD8, 0xB8, 0xB8, 0xB8, 0xF8, 0xF8, 0xF8, 0xD8, 0xD8, 0xD8,
     0xB8, 0xB8, 0xB8 } };
 /**
  * S is walked from column 21 down to 0 like the others, so its last column is shown first.
  */
 private static int[][] calibrationTableS = { { 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xD8, 0xD8, 0xD8,
     0xD8, 0xD8, 0xD8, 0xD8, 0xD8, 0xB8, 0xB8, 0xB8, 0xB8, 0xB8, 0xB8, 0xB8,
     0xB8 },
     { 0xD8, 0xD8, 0xD8, 0xB8, 0xB8, 0xB8, 0xF8, 0xF8, 0xF8, 0xD8, 0xD8, 0xB8,
     0xB8, 0xB8, 0xF8, 0xF8, 0xF8, 0xD8, 0xD8, 0xD8, 0xB8, 0xB8 },
     { 0xF8, 0xD8, 0xB8, 0xF8, 0xD8, 0xB8, 0xF8, 0xD8, 0xB8, 0xF8, 0xB8, 0xF8,
     0xD8, 0xB8, 0xF8, 0xD8, 0xB8, 0xF8, 0xD8, 0xB8, 0xF8, 0xD8 } };
 /**
  * Built once at class load. Static fields initialise in textual order, so every table it reads
  * must be declared above this line; one declared below would still be null here.
  */
 static byte[] commandTable = buildCommandTable();
 /**
  * Reallocated only when shorter than commandTable, so it persists between passes; slots i to i +
  * 2 hold the meter's three values for the triple that starts at commandTable index i.
  */
 static float[] readings = null;  // three values per colour of commandTable


 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - - - -  E N D

 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - -  p r i v a t e

 private static int readInt(byte[] bytes, int iByte)
    { return ((0xFF & bytes[iByte + 3])) | ((0xFF & bytes[iByte + 2]) << 8) |
              ((0xFF & bytes[iByte + 1]) << 16) | (bytes[iByte] << 24); }


 /**
  * Shows one colour and returns only after the UI thread has drawn it. The lock on the runnable is
  * taken before posting, so its notify cannot come before wait has released that lock; without
  * this order the notify could be lost and this thread would wait for good. An interrupt ends the
  * wait early and is only printed.
  */
 private void sendOnUiThread(Activity activity, byte r, byte g, byte b)
    {
    final ActivityCommandRunnable command = new ActivityCommandRunnable(this, activity, r, g, b);
    synchronized (command)
       {
       activity.runOnUiThread(command);
       try { command.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
       }
    }


 /**
  * Reads four bytes as a big-endian IEEE float: readInt puts bytes[iByte] in the top eight bits,
  * so 3F 80 00 00 gives 1.0f.
  */
 private static float readFloat(byte[] bytes, int iByte)
    { return Float.intBitsToFloat(readInt(bytes, iByte)); }


 /**
  * Every return is true, so run makes one pass. Most failures go to the connection as abort,
  * reportFailure or reportError instead of being thrown; a missing activity ends the pass without
  * a report.
  */
 private boolean calibrate()
    {
    // Reused when long enough, so a new pass overwrites the earlier values in place.
    if (readings == null || readings.length < commandTable.length)
        readings = new float[commandTable.length];
    final float[] reading = new float[3];
    final byte[] progress = new byte[1];
    try
       {
       byte[] bytes = connection.readBytes(1);
       // Nothing is shown until the meter sends a single 0xA0 byte; a null read or any other byte
       // aborts the connection.
       if ((bytes == null) || (bytes[0] != (byte)0xA0))
          { connection.abort("Metering device unresponsive", 0); return true; }
       connection.sendAck();
       // Without an activity there is nowhere to show colours, so the pass ends before the state
       // changes.
       final Activity activity = connection.getActivity();
       if (activity == null) return true;
       connection.setState(MeterConnection.STATE_CALIBRATING);
       // White is on screen before command 15 is sent. Its reply must be 9 bytes within the 100000
       // timeout, and a null reply ends the pass.
       sendOnUiThread(activity, (byte)0xFF, (byte)0xFF, (byte)0xFF);
       bytes = connection.sendCommand((byte)15, EMPTY, 9, 100000l);
       if (bytes == null) return true;
       // Steps one triple at a time; with the generated table that is 359 colours, i = 0, 3, and
       // so on up to 1074.
       for (int i = 0; i < commandTable.length; i += 3)
          {
          // Emit colour specified in the next group of 3 bytes in commandTable
          sendOnUiThread(activity, commandTable[i], commandTable[i + 1], commandTable[i + 2]);
          // Gives the display pauseMillis (50 ms) to settle before the reading is asked for; an
          // interrupt only shortens the pause.
          try { TimeUnit.MILLISECONDS.sleep(pauseMillis); }
          catch (InterruptedException ie) { }
          // Scales progress to one byte: at i = 540 of 1077 bytes, 540 * 256 / 1077 = 128. Since i
          // is always below the length, the value stays at most 255.
          progress[0] = (byte)(i * 0x100 / commandTable.length);
          // readAck has already aborted the connection when it fails, so the pass just ends.
          if (!readAck(progress, reading)) return true;
          readings[i] = reading[0];
          readings[i + 1] = reading[1];
          readings[i + 2] = reading[2];
          // A NaN first value from the meter is taken as a cancel; only that first of the three
          // values is tested.
          if (Float.isNaN(readings[i]))
             { connection.reportFailure("Operation cancelled"); return true; }
          }
       final double[] matrix = new double[9];
       // -Double.MAX_VALUE in slot 0 marks the matrix as unread. It stays when param3 is zero,
       // when the reply is null or when command 66 throws.
       matrix[0] = -Double.MAX_VALUE;
       // The matrix is requested only when the device info's param3 is non-zero, and an
       // IOException here is swallowed so the pass can still finish.
       if (connection.getDeviceInfo().param3 != 0) try
          {
          byte[] matrixReply = connection.sendCommand((byte)66, EMPTY, 73, 100000l);
          if (matrixReply != null)
             {
             int iBytes = 1;  // 1 leading byte, then 9 doubles of 8 bytes
             for (int i = 0; i < 9; ++i)
                {
                // Each double takes 8 big-endian bytes; 1 + 9 * 8 = 73, the reply length that was
                // requested.
                matrix[i] = CalibrationRenderer.readBigEndianDouble(matrixReply, iBytes);
                iBytes += 8;
                }
             }
          } catch (IOException ioe) { }
       // The closing command's IOException is ignored, so the results screen still opens when it
       // fails.
       try { connection.sendCommand((byte)-91, EMPTY, 1, 10000l); }
       catch (IOException ioe) { }

       // Fetched again rather than reusing activity, so the results go to whatever activity the
       // connection holds now; with none, nothing is started.
       final Activity activityCurrent = connection.getActivity();
       if (activityCurrent != null)
          {
          final Intent intent = new Intent(activityCurrent, FullCalibrationActivity.class);
          // FullCalibrationFragment reads "sat" and matrixKey from this intent when it first
          // starts; 4 is the request code.
          intent.putExtra("sat", 0.0);
          intent.putExtra(FullCalibrationFragment.matrixKey, matrix);
          activityCurrent.startActivityForResult(intent, 4);
          }
       }
    catch (IOException ioe)
       { Log.e("Calibrating", "disconnected", ioe); connection.reportError("Device connection was lost", -1); }
    return true;
    }


 /**
  * Lays the colours out as RGB triples. With emptyTable empty, the order is 19 red levels from
  * 0xFF down to 0x01, 19 greys, one black, then 19 each of green, blue, red + green, green + blue
  * and red + blue, then tables G to S, each from its last column: 133 + 1 + 42 + 183 = 359
  * triples.
  */
 private static byte[] buildCommandTable()
    {
    // The size must match the writes below exactly: every loop adds one triple per step and the +
    // 1 is the single black triple, so a new loop or table needs its own term here.
    byte[] commandBytes = new byte[3 *
         ((emptyTable[0].length > 0) ? emptyTable[0].length :
             (blockBytes.length * 7 +
             calibrationTableG[0].length + calibrationTableH[0].length +
             calibrationTableI[0].length + calibrationTableJ[0].length +
             calibrationTableK[0].length + calibrationTableL[0].length +
             calibrationTableM[0].length + calibrationTableN[0].length +
             calibrationTableO[0].length + calibrationTableP[0].length +
             calibrationTableQ[0].length + calibrationTableR[0].length +
             calibrationTableS[0].length + 1))];
    int iCommand = 0;
    if (emptyTable[0].length > 0)
       {
       // Rows 1 and 2 of emptyTable must be at least as long as row 0, which alone sets the count.
       for (int ib = 0; ib < emptyTable[0].length; ++ib)
          {
          commandBytes[iCommand++] = (byte)emptyTable[0][ib];
          commandBytes[iCommand++] = (byte)emptyTable[1][ib];
          commandBytes[iCommand++] = (byte)emptyTable[2][ib];
          }
       return commandBytes;
       }
    else
       {
       // Channel ramps, brightest first
       for (int i = blockBytes.length - 1; i >= 0; --i)
          {
          commandBytes[iCommand++] = blockBytes[i];
          commandBytes[iCommand++] = 0;
          commandBytes[iCommand++] = 0;
          }
       // Equal levels on all three channels give a grey ramp, brightest first like the red one.
       for (int i = blockBytes.length - 1; i >= 0; --i)  // white
          {
          commandBytes[iCommand++] = blockBytes[i];
          commandBytes[iCommand++] = blockBytes[i];
          commandBytes[iCommand++] = blockBytes[i];
          }
       // The single black triple, between the greys and the green ramp.
       commandBytes[iCommand++] = 0;
       commandBytes[iCommand++] = 0;
       commandBytes[iCommand++] = 0;
       for (int i = blockBytes.length - 1; i >= 0; --i)
          {
          commandBytes[iCommand++] = 0;
          commandBytes[iCommand++] = blockBytes[i];
          commandBytes[iCommand++] = 0;
          }
       for (int i = blockBytes.length - 1; i >= 0; --i)
          {
          commandBytes[iCommand++] = 0;
          commandBytes[iCommand++] = 0;
          commandBytes[iCommand++] = blockBytes[i];
          }
       // Two-channel mixes follow, in the order red + green, green + blue and red + blue.
       for (int i = blockBytes.length - 1; i >= 0; --i)
          {
          commandBytes[iCommand++] = blockBytes[i];
          commandBytes[iCommand++] = blockBytes[i];
          commandBytes[iCommand++] = 0;
          }
       for (int i = blockBytes.length - 1; i >= 0; --i)
          {
          commandBytes[iCommand++] = 0;
          commandBytes[iCommand++] = blockBytes[i];
          commandBytes[iCommand++] = blockBytes[i];
          }
       for (int i = blockBytes.length - 1; i >= 0; --i)
          {
          commandBytes[iCommand++] = blockBytes[i];
          commandBytes[iCommand++] = 0;
          commandBytes[iCommand++] = blockBytes[i];
          }
       }
    // Fixed colour samples, each table walked from its last entry
    for (int i = calibrationTableG[0].length - 1; i >= 0; --i)
       {
       // (byte) keeps the low eight bits, so 0x96 is stored as -106; values above 0x7F are stored
       // as negatives.
       commandBytes[iCommand++] = (byte)calibrationTableG[0][i];
       commandBytes[iCommand++] = (byte)calibrationTableG[1][i];
       commandBytes[iCommand++] = (byte)calibrationTableG[2][i];
       }
    for (int i = calibrationTableH[0].length - 1; i >= 0; --i)
       {
       commandBytes[iCommand++] = (byte)calibrationTableH[0][i];
       commandBytes[iCommand++] = (byte)calibrationTableH[1][i];
       commandBytes[iCommand++] = (byte)calibrationTableH[2][i];
       }
    for (int i = calibrationTableI[0].length - 1; i >= 0; --i)
       {
       commandBytes[iCommand++] = (byte)calibrationTableI[0][i];
       commandBytes[iCommand++] = (byte)calibrationTableI[1][i];
       commandBytes[iCommand++] = (byte)calibrationTableI[2][i];
       }
    for (int i = calibrationTableJ[0].length - 1; i >= 0; --i)
       {
       commandBytes[iCommand++] = (byte)calibrationTableJ[0][i];
       commandBytes[iCommand++] = (byte)calibrationTableJ[1][i];
       commandBytes[iCommand++] = (byte)calibrationTableJ[2][i];
       }
    for (int i = calibrationTableK[0].length - 1; i >= 0; --i)
       {
       commandBytes[iCommand++] = (byte)calibrationTableK[0][i];
       commandBytes[iCommand++] = (byte)calibrationTableK[1][i];
       commandBytes[iCommand++] = (byte)calibrationTableK[2][i];
       }
    for (int i = calibrationTableL[0].length - 1; i >= 0; --i)
       {
       commandBytes[iCommand++] = (byte)calibrationTableL[0][i];
       commandBytes[iCommand++] = (byte)calibrationTableL[1][i];
       commandBytes[iCommand++] = (byte)calibrationTableL[2][i];
       }
    for (int i = calibrationTableM[0].length - 1; i >= 0; --i)
       {
       commandBytes[iCommand++] = (byte)calibrationTableM[0][i];
       commandBytes[iCommand++] = (byte)calibrationTableM[1][i];
       commandBytes[iCommand++] = (byte)calibrationTableM[2][i];
       }
    for (int i = calibrationTableN[0].length - 1; i >= 0; --i)
       {
       commandBytes[iCommand++] = (byte)calibrationTableN[0][i];
       commandBytes[iCommand++] = (byte)calibrationTableN[1][i];
       commandBytes[iCommand++] = (byte)calibrationTableN[2][i];
       }
    for (int i = calibrationTableO[0].length - 1; i >= 0; --i)
       {
       commandBytes[iCommand++] = (byte)calibrationTableO[0][i];
       commandBytes[iCommand++] = (byte)calibrationTableO[1][i];
       commandBytes[iCommand++] = (byte)calibrationTableO[2][i];
       }
    for (int i = calibrationTableP[0].length - 1; i >= 0; --i)
       {
       commandBytes[iCommand++] = (byte)calibrationTableP[0][i];
       commandBytes[iCommand++] = (byte)calibrationTableP[1][i];
       commandBytes[iCommand++] = (byte)calibrationTableP[2][i];
       }
    for (int i = calibrationTableQ[0].length - 1; i >= 0; --i)
       {
       commandBytes[iCommand++] = (byte)calibrationTableQ[0][i];
       commandBytes[iCommand++] = (byte)calibrationTableQ[1][i];
       commandBytes[iCommand++] = (byte)calibrationTableQ[2][i];
       }
    for (int i = calibrationTableR[0].length - 1; i >= 0; --i)
       {
       commandBytes[iCommand++] = (byte)calibrationTableR[0][i];
       commandBytes[iCommand++] = (byte)calibrationTableR[1][i];
       commandBytes[iCommand++] = (byte)calibrationTableR[2][i];
       }
    for (int i = calibrationTableS[0].length - 1; i >= 0; --i)
       {
       commandBytes[iCommand++] = (byte)calibrationTableS[0][i];
       commandBytes[iCommand++] = (byte)calibrationTableS[1][i];
       commandBytes[iCommand++] = (byte)calibrationTableS[2][i];
       }
    return commandBytes;
    }


 /**
  * Sends command 102 with progress and expects 13 bytes: 0xAA, then three big-endian floats at
  * offsets 1, 5 and 9. On any mismatch it aborts the connection, returns false and leaves reading as
  * it was.
  */
 boolean readAck(byte[] progress, float[] reading)
    {
    final byte[] response = connection.writeAndRead((byte)102, progress, 13, 10000l);
    // The length check also guards the three reads below, which use bytes 1 to 12.
    if ((response == null) || (response.length != 13) || (response[0] != (byte)0xAA))
        { Log.e("Calibrating", "BT_COMMAND_ACK expected, found " + response);
          connection.abort("Communication error", 0); return false; }
    reading[0] = readFloat(response, 1);
    reading[1] = readFloat(response, 5);
    reading[2] = readFloat(response, 9);
    return true;
    }

 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - - - -  E N D

 private static long pauseMillis = 50;
 /**
  * A shared zero-length payload for the commands that send no data.
  */
 private final static byte[] EMPTY = new byte[0];

 }  // End class DeviceCalibrationThread
