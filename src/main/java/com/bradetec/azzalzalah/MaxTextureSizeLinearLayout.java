package com.bradetec.azzalzalah;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// same as LinearLayout, but gets the max texture dimensions in onDraw method.
public class MaxTextureSizeLinearLayout extends LinearLayout {
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setWillNotDraw must be false to actually draw the layout. set it to true after drawing to stop drawing in the next onDraw invokes. 
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// see above
		setWillNotDraw(false);
	}	
	
    @Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	// getMaximumBitmapWidth and getMaximumBitmapHeight need API 14.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		// Limits are recorded only from a hardware canvas; otherwise TextureLimits keeps its
    		// previous values.
    		if (canvas.isHardwareAccelerated()) {
    			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
    			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
    		}
    	}
    	setWillNotDraw(true);
    }
}
