/*
 * A TextView that sets its typeface from the fonts/MyriadPro.otf asset in each constructor, so
 * every instance loads the font from assets anew. The layout editor skips this step.
 */
package com.example.contactmanager;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyraidPro extends TextView {

	public MyraidPro(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyCustomFont();
	}
	
	public MyraidPro(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyCustomFont();
	}

	public MyraidPro(Context context) {
		super(context);
		applyCustomFont();
	}
	
	private void applyCustomFont() {
		
		// Block evaluation of custom fonts during visual design
		if (!isInEditMode()) {
			// createFromAsset throws if the asset cannot be found.
			Typeface myraidProFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/MyriadPro.otf");
			setTypeface(myraidProFont);
		}
	}
}
