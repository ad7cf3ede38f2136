/*
 * Translates a LutProfile into the DrawableIds constant of its lookup table, through a single
 * switch that returns a distinct f constant for each profile.
 */
package com.elmera.jpegviewer;

public class LutDrawableMap
{
   /** Map a lookup table profile to a LUT resource. */
   
   public static int getLutResource(LutProfile profile)
   {
      // A null profile makes the switch throw NullPointerException; each of the thirteen current
      // constants has a case, so the Integer.MAX_VALUE fallback is reached only by a constant
      // added to LutProfile without one.
      switch(profile)
      {
         case LUT_NEXUS_7_2013:
            return DrawableIds.f100001;
        
         // Each suffixed profile gets the same-numbered f constant as its plain profile, with the
         // a suffix added.
         case LUT_NEXUS_7_2013_ADOBE:
            return DrawableIds.f100001a;
            
         case LUT_NEXUS_7_2012:
            return DrawableIds.f100004;
            
         case LUT_NOOK_HD_PLUS:
            return DrawableIds.f100002;
            
         case LUT_NEXUS_5:
            return DrawableIds.f100003;
            
         case LUT_MOTO_G:
            return DrawableIds.f100005;
            
         case LUT_GALAXY_S4:
            return DrawableIds.f100006;
            
         case LUT_GALAXY_TAB_S10:
            return DrawableIds.f100008;
            
         case LUT_XPERIA_C4:
            return DrawableIds.f100009;
            
         case LUT_NEXUS_6:
            return DrawableIds.f100007;
            
         case LUT_NEXUS_6_ADOBE:
            return DrawableIds.f100007a;
            
         case LUT_GALAXY_S4_ADOBE:
            return DrawableIds.f100006a;
            
         case LUT_GALAXY_TAB_S10_ADOBE:
            return DrawableIds.f100008a;
      }
      
      /* No matching LUT profile. */
      
      return Integer.MAX_VALUE;
   }
}
