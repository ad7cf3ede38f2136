/*
 * Fixed int identifiers whose values run without gaps from 2130968576 to 2130968595, in the same
 * order as the alphabetical declarations. As compile-time constants they are inlined into readers,
 * which see a changed value only after they are recompiled.
 */
package com.elmera.jpegviewer;

public final class DrawableIds
{
   public static final int blank_fragment_shader = 2130968576;
   
   public static final int blank_vertex_shader = 2130968577;
   
   public static final int broken_hdpi = 2130968578;
   
   public static final int broken_mdpi = 2130968579;
   
   public static final int broken_xhdpi = 2130968580;
   
   /**
    * The thirteen f constants, with and without the a suffix, are each returned for exactly one
    * profile by LutDrawableMap.getLutResource.
    */
   public static final int f100001 = 2130968581;
   
   public static final int f100001a = 2130968582;
   
   public static final int f100002 = 2130968583;
   
   public static final int f100003 = 2130968584;
   
   public static final int f100004 = 2130968585;
   
   public static final int f100005 = 2130968586;
   
   public static final int f100006 = 2130968587;
   
   public static final int f100006a = 2130968588;
   
   public static final int f100007 = 2130968589;
   
   public static final int f100007a = 2130968590;
   
   public static final int f100008 = 2130968591;
   
   public static final int f100008a = 2130968592;
   
   public static final int f100009 = 2130968593;
   
   public static final int fragment_shader = 2130968594;
   
   public static final int vertex_shader = 2130968595;
}
