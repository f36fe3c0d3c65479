/*
 * Builds a menu tile by inflating main_menu_button into itself and taking its label and icon from
 * XML attributes. The icon is tinted with the accent color at rest and white while pressed.
 * onInterceptTouchEvent watches touches before the children get them and fires the click on
 * release. onTouchEvent resets the tint when no child took the press.
 */
package com.example.contactmanager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvavex.velkro.R;

public class MainMenuButton extends RelativeLayout {

	private String label;
	private int iconResId, normalColor, pressedColor;
	
	public MainMenuButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}
	
	public MainMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public MainMenuButton(Context context) {
		super(context);
		initView(context, null);
	}

	private void initView(Context context, AttributeSet attrs) {
		// attachToRoot is true, so the inflated views become children; setLabel and setIcon below
		// rely on finding button_image and button_text.
		LayoutInflater.from(context).inflate(R.layout.main_menu_button, this, true);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MainMenuButton);
		int attr;
		
		// getIndex walks only attributes that were actually set, so a missing label or icon leaves
		// the view's defaults.
		for (int i = 0; i < ta.getIndexCount(); i++) {
			attr = ta.getIndex(i);
			
			switch (attr) {
			
			// label attribute
			case R.styleable.MainMenuButton_label:
				this.setLabel(ta.getString(attr));
				break;
				
			// icon attribute
			case R.styleable.MainMenuButton_icon:
				this.setIcon(ta.getResourceId(attr, 0));
				break;
			
			default:
				break;
			}
		}
		
		// Return the array
		ta.recycle();
		
		this.pressedColor = android.graphics.Color.WHITE;
		this.normalColor = getResources().getColor(R.color.velkro_blue);
		
		// The layout editor skips tinting.
		if (!isInEditMode()) {
			((ImageView) findViewById(R.id.button_image)).setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			((ImageView) findViewById(R.id.button_image)).setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
			break;
			
		case MotionEvent.ACTION_UP:
			
			((ImageView) findViewById(R.id.button_image)).setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
			// Fires the OnClickListener that MainMenu sets on the tile when the finger lifts.
			performClick();
			break;

		case MotionEvent.ACTION_CANCEL:
			
			((ImageView) findViewById(R.id.button_image)).setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
			break;

		default:
			break;
		}
		
		// Never intercepts, so children still receive the whole gesture.
		return false;
	}

	/**
	 * When no child takes the press, the release and a cancel come here instead of to
	 * onInterceptTouchEvent; they untint the icon, and the click fires as for any clickable view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView) findViewById(R.id.button_image)).setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
		}
		return super.onTouchEvent(ev);
	}
	
	/**
	 * @param iconResId the iconResId to set
	 */
	public void setIcon(int iconResId) {
		this.iconResId = iconResId;
		((ImageView) findViewById(R.id.button_image)).setImageResource(iconResId);
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
		((TextView) findViewById(R.id.button_text)).setText(label);
	}
}
