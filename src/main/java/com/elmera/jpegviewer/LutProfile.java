package com.elmera.jpegviewer;

/**
 * Constant order differs from the table numbering, so ordinal() cannot replace LutDrawableMap;
 * each new constant needs a case there.
 */
public enum LutProfile
{
   LUT_NEXUS_7_2013,     /* LUT for the Nexus 7 2013. */
   LUT_NEXUS_7_2013_ADOBE,     /* LUT for the Nexus 7 2013 in Adobe RGB mode. */
   LUT_NOOK_HD_PLUS,     /* LUT for Nook HD+ */
   LUT_NEXUS_5,     /* LUT for Nexus 5 */
   LUT_NEXUS_7_2012,     /* LUT for Nexus 7 2012 */
   LUT_MOTO_G,     /* LUT for Moto G */
   LUT_GALAXY_S4,     /* LUT for Galaxy S4 */
   LUT_GALAXY_S4_ADOBE,     /* LUT for Galaxy S4 in Adobe RGB mode. */
   LUT_NEXUS_6,     /* LUT for Nexus 6. */
   LUT_NEXUS_6_ADOBE,     /* LUT for Nexus 6 in Adobe RGB mode. */
   LUT_GALAXY_TAB_S10,     /* LUT for Galaxy Tab S10 */
   LUT_GALAXY_TAB_S10_ADOBE,     /* LUT for Galaxy Tab S10 in Adobe RGB mode. */
   LUT_XPERIA_C4     /* LUT for Sony Xperia C4 */
}
