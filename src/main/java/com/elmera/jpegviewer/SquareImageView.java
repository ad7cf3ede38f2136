/*
 * ImageView whose height is measured from the width spec, so grid tiles come out square. Each
 * instance registers a PreDrawSizer on its view tree, and the static containedSize, -1 until set,
 * is shared by all tiles, reset by DirectoryActivity.onCreate and read by
 * TaskFragment.loadThumbnail as the crop size.
 */
package com.elmera.jpegviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicInteger;

public class SquareImageView extends ImageView {
    static AtomicInteger containedSize = new AtomicInteger(-1);
    
    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerPreDrawListener();
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerPreDrawListener();
    }

    public SquareImageView(Context context) {
        super(context);
        registerPreDrawListener();
    }

    public static void resetContainedSize() {
        containedSize.set(-1);
    }

    private void registerPreDrawListener() {
         ViewTreeObserver observer = getViewTreeObserver();
         observer.addOnPreDrawListener(new PreDrawSizer(this));
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec for both sides gives the height the same size rule as the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
    
    public static int getContainedSize() {
        return containedSize.get();
    }
}
