/*
 * Holds a 5-byte id, a name of up to 16 characters and three parameter bytes in a fixed layout: id
 * at 0, name at 5, parameters at 21 to 23. parse decodes that layout from a larger buffer, toBytes
 * writes it into a zeroed 64-byte block, and precedes orders ids.
 */
package com.elmera.jpegviewer.calibration;

class CommandFrame
{

 // Constructor / factory methods

 CommandFrame(byte[] id, String name, byte param1, byte param2)
   { this(id, name, param1, param2, (byte)0); }
 CommandFrame(byte[] id, String name, byte param1, byte param2, byte param3)
    { this.id = id; this.name = name; this.param1 = param1; this.param2 = param2; this.param3 = param3; }


 // Factory method producing an object from a 5 + 16 + 3 byte segment at offset

 public static CommandFrame parse(byte[] source, int offset)
    {
    final byte[] id = new byte[5];
    int j = offset;
    for (int i = 0; i < 5; ++i) id[i] = source[j++];
    String name = new String();
    // Stops at a zero byte or after 16 bytes; the parameters are still read at offset + 21,
    // whatever the name's length.
    for (int i = 16; (i > 0) && (source[j] != 0); --i, ++j)
       name += (char)source[j];
    int paramOffset = offset + 5 + 16;
    return new CommandFrame(id, name, source[paramOffset], source[paramOffset + 1], source[paramOffset + 2]);
    }


 // CommandFrame publics

 // True when id sorts before other, comparing the first 5 signed bytes
 public boolean  precedes(byte[] other)
    {
    boolean less = false;
    for (int i = 0; i < 5; ++i)
       {
       // Bytes compare as signed values, so an id byte of 0x80 (-128) sorts before 0x01; the first
       // differing byte decides, and equal ids give false.
       int diff = id[i] - other[i];
       if (diff < 0) { less = true; break; }
       if (diff > 0) break;
       }
    return less;
    }

 public byte[]  toBytes()
    {
    final byte[] bytes = new byte[64];
    int i = 0;
    for (int j = 0; j < 5; ++j) bytes[i++] = id[j];
    // Names longer than 16 characters are cut off, and shorter ones leave zero bytes up to index
    // 20, which parse reads as the end of the name.
    for (int j = 0; j < name.length() && j < 16; ++j) bytes[i++] = (byte)name.charAt(j);
    bytes[21] = param1;
    bytes[22] = param2;
    bytes[23] = param3;
    return bytes;
    }

 public byte [] id;
 public byte param2, param1;
 public final byte param3;
 public String name;

 }  // End class CommandFrame
