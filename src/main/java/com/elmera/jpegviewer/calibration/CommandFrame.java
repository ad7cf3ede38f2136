package com.elmera.jpegviewer.calibration;

class CommandFrame
{

 // Constructor / factory methods

 CommandFrame(byte[] i, String n, byte p1, byte p2)
   { this(i, n, p1, p2, (byte)0); }
 CommandFrame(byte[] i, String n, byte p1, byte p2, byte p3)
    { id = i; name = n; param1 = p1; param2 = p2; param3 = p3; }


 // Factory method producing an object from a 5 + 16 + 3 byte segment at offset

 public static CommandFrame parse(byte[] source, int offset)
    {
    // Needs offset + 24 bytes in source; the params are always read at offset 21 to 23, whatever
    // the name's length.
    final byte[] nid = new byte[5];
    int j = offset;
    for (int i = 0; i < 5; ++i) nid[i] = source[j++];
    String qn = new String();
    // The name stops at 16 bytes or at the first zero byte.
    for (int i = 16; (i > 0) && (source[j] != 0); --i, ++j)
       qn += (char)source[j];
    int p = offset + 5 + 16;
    return new CommandFrame(nid, qn, source[p], source[p + 1], source[p + 2]);
    }


 // CommandFrame publics

 // True when id sorts before mag, comparing the first 5 signed bytes
 public boolean  matches(byte[] mag)
    {
    // Equal ids give false.
    boolean less = false;
    for (int i = 0; i < 5; ++i)
       {
       int diff = id[i] - mag[i];
       if (diff < 0) { less = true; break; }
       if (diff > 0) break;
       }
    return less;
    }

 public byte[]  toBytes()
    {
    // Only bytes 0 to 23 are set. A name shorter than 16 leaves a zero that parse reads as its
    // end, and each char keeps only its low 8 bits.
    final byte[] mag = new byte[64];
    int i = 0;
    for (int j = 0; j < 5; ++j) mag[i++] = id[j];
    String s = name;
    for (int j = 0; j < s.length() && j < 16; ++j) mag[i++] = (byte)s.charAt(j);
    mag[21] = param1;
    mag[22] = param2;
    mag[23] = param3;
    return mag;
    }

 public byte [] id;
 public byte param2, param1;
 public final byte param3;
 public String name;

 }  // End class CommandFrame
