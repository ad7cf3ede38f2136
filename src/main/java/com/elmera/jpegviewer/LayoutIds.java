/*
 * Fixed int identifiers numbered without gaps from 2130903041 to 2130903052 in declaration order;
 * as compile-time constants they are copied into each class that reads them.
 */
package com.elmera.jpegviewer;

public final class LayoutIds
{
   public static final int action_bar = 2130903041;
   
   public static final int activity_device_list = 2130903042;
   
   public static final int activity_full_calibration = 2130903043;
   
   /**
    * Shares its name, not its value, with StringIds.calibration.
    */
   public static final int calibration = 2130903044;
   
   public static final int device_name = 2130903045;
   
   public static final int directory_grid = 2130903046;
   
   public static final int each_folder = 2130903047;
   
   public static final int each_image = 2130903048;
   
   public static final int evaluation = 2130903049;
   
   public static final int gallery = 2130903050;
   
   public static final int image_grid = 2130903051;
   
   public static final int switch_layout = 2130903052;
}
