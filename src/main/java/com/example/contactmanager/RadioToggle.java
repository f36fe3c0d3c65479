/*
 * A ToggleButton with its on and off text cleared. On each click it reports its own view id to the
 * ToggleGroup's selectById, which receives every member's id.
 */
package com.example.contactmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

public class RadioToggle extends ToggleButton {
	
	/**
	 * Null until the group assigns it; until then a click only flips this button's own checked
	 * state.
	 */
	public ToggleGroup listener;
	
	public RadioToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
		initToggle();
	}

	public RadioToggle(Context context) {
		super(context);
		initToggle();
	}
	
	public void initToggle() {
		
		this.setOnClickListener(new RadioClickListener());

		this.setText(null);
		this.setTextOn(null);
		this.setTextOff(null);
	}
	
	// Notify the parent of the click
	private class RadioClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Passes this button's id, so each toggle in a group needs a distinct id.
			if (listener != null) listener.selectById(v.getId());
		}
	}
	
	public RadioToggle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initToggle();
	}
}
