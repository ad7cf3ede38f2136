/*
 * Fixed int identifiers covering 2131361795 to 2131361831 without gaps or repeats, one per
 * constant, inlined into callers as compile-time constants. Declaration order differs from value
 * order in places, so each id must be read by name.
 */
package com.elmera.jpegviewer;

public final class ViewIds
{
   /**
    * title_paired_devices and button_scan also exist in StringIds with other values.
    */
   public static final int paired_devices = 2131361796;
   
   public static final int title_paired_devices = 2131361795;
   
   public static final int new_devices = 2131361798;
   
   public static final int title_new_devices = 2131361797;
   
   public static final int button_scan = 2131361799;
   
   public static final int progress_text = 2131361800;
   
   public static final int task_progress_bar = 2131361801;
   
   public static final int subtask_progress_bar = 2131361802;
   
   public static final int button_cancel = 2131361803;
   
   public static final int calibration_display = 2131361804;
   
   public static final int sdcard = 2131361805;
   
   public static final int item_image = 2131361806;
   
   public static final int item_text = 2131361807;
   
   public static final int evaluation_display = 2131361808;
   
   public static final int button_prev = 2131361809;
   
   public static final int button_next = 2131361810;
   
   /**
    * Shares its name with LayoutIds.gallery but not its value.
    */
   public static final int gallery = 2131361813;
   
   public static final int glsurfaceview = 2131361814;
   
   public static final int colour_controls = 2131361815;
   
   /**
    * switch_colour_correction and colour_correction_switch are two distinct ids, 2131361812 and
    * 2131361830.
    */
   public static final int switch_colour_correction = 2131361812;
   
   public static final int red_label = 2131361816;
   
   /**
    * In value order each colour goes label, slider, value, while the declarations put the value
    * before the slider.
    */
   public static final int red_value = 2131361818;
   
   public static final int slider_red = 2131361817;
   
   public static final int green_label = 2131361819;
   
   public static final int green_value = 2131361821;
   
   public static final int slider_green = 2131361820;
   
   public static final int blue_label = 2131361822;
   
   public static final int blue_value = 2131361824;
   
   public static final int slider_blue = 2131361823;
   
   public static final int checkBox_grey_pattern = 2131361825;
   
   public static final int checkBox_white_pattern = 2131361826;
   
   public static final int button_check = 2131361827;
   
   public static final int button_save = 2131361828;
   
   public static final int button_discard = 2131361829;
   
   /**
    * Holds 2131361811, one below switch_colour_correction, though it is declared near the end.
    */
   public static final int colour_correction_switch_label = 2131361811;
   
   public static final int colour_correction_switch = 2131361830;
   
   public static final int colour_correction_text = 2131361831;
}
