/*
 * Before a draw, stores the view's width inside its horizontal padding in the shared containedSize
 * while that value is still negative.
 */
package com.elmera.jpegviewer;

import android.view.ViewTreeObserver;

class PreDrawSizer implements ViewTreeObserver.OnPreDrawListener
{
   final SquareImageView view;

   PreDrawSizer(SquareImageView view)
   {
      this.view = view;
   }

   @Override
   public boolean onPreDraw()
   {
      if(SquareImageView.containedSize.get() < 0)
      {
         // The listener unregisters only when it stores the size; if the size was already set, it
         // stays registered and does nothing.
         view.getViewTreeObserver().removeOnPreDrawListener(this);
         SquareImageView.containedSize.set(view.getMeasuredWidth() - view.getPaddingLeft() - view.getPaddingRight());
      }
        
      return true;
   }
}
