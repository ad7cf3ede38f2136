/*
 * Fixed int identifiers whose values fill the run 2131165184 to 2131165237 with no gaps and no
 * repeats, one per constant. Declaration order mostly follows value order, but five adjacent pairs
 * are listed with their values swapped, so each id must be read by name. As compile-time constants
 * the values are inlined into callers.
 */
package com.elmera.jpegviewer;

public final class StringIds
{
   public static final int app_name = 2131165184;
   
   public static final int app_version = 2131165185;
   
   public static final int app_version_num = 2131165186;
   
   public static final int directory_view_activity_name = 2131165187;
   
   public static final int image_grid_view_activity_name = 2131165188;
   
   public static final int jpeg_viewer_activity_name = 2131165189;
   
   public static final int calibrate_activity_name = 2131165190;
   
   public static final int evaluate_activity_name = 2131165191;
   
   public static final int full_calibration_activity_name = 2131165192;
   
   public static final int device_list_activity_name = 2131165193;
   
   public static final int delete = 2131165194;
   
   public static final int cancel = 2131165195;
   
   /**
    * Declared before turn_colour_correction_off although its value is one higher.
    */
   public static final int turn_colour_correction_on = 2131165197;
   
   public static final int turn_colour_correction_off = 2131165196;
   
   /**
    * LayoutIds has a calibration and an evaluation constant too, with other values.
    */
   public static final int calibration = 2131165198;
   
   /**
    * Like the pairs at action_gamut, google_play and grey_scales, this one takes the higher value
    * of its pair while being declared first.
    */
   public static final int auto_colour_balance = 2131165200;
   
   public static final int manual_colour_balance = 2131165199;
   
   public static final int auto_calibration = 2131165201;
   
   public static final int about = 2131165202;
   
   public static final int action_gamut = 2131165204;
   
   public static final int camera_colorimeter = 2131165203;
   
   public static final int google_play_link = 2131165205;
   
   public static final int google_play = 2131165207;
   
   public static final int retry = 2131165206;
   
   public static final int goto_camera_colorimeter = 2131165208;
   
   public static final int camera_colorimeter_app = 2131165209;
   
   public static final int rate_app = 2131165210;
   
   public static final int evaluation = 2131165211;
   
   public static final int grey_scales = 2131165213;
   
   public static final int primary_secondary_colours = 2131165212;
   
   public static final int red_saturation = 2131165214;
   
   public static final int green_saturation = 2131165215;
   
   public static final int blue_saturation = 2131165216;
   
   public static final int yellow_saturation = 2131165217;
   
   public static final int cyan_saturation = 2131165218;
   
   public static final int magenta_saturation = 2131165219;
   
   public static final int secure_connect = 2131165220;
   
   public static final int insecure_connect = 2131165221;
   
   public static final int discoverable = 2131165222;
   
   public static final int not_connected = 2131165223;
   
   public static final int bt_not_enabled_leaving = 2131165224;
   
   public static final int title_connecting = 2131165225;
   
   public static final int title_connected_to = 2131165226;
   
   public static final int title_not_connected = 2131165227;
   
   public static final int title_calibrating = 2131165228;
   
   public static final int title_paired_devices = 2131165229;
   
   public static final int title_other_devices = 2131165230;
   
   /**
    * ViewIds also declares button_scan and title_paired_devices with different values, so the
    * class name decides which one a reference gets.
    */
   public static final int button_scan = 2131165231;
   
   public static final int none_paired = 2131165232;
   
   public static final int scanning = 2131165233;
   
   public static final int select_device = 2131165234;
   
   public static final int none_found = 2131165235;
   
   /**
    * The last two constants take the top of the run; a new constant must use a value outside
    * 2131165184 to 2131165237 to stay unique.
    */
   public static final int about_credits_heading = 2131165236;
   
   public static final int credits = 2131165237;
}
