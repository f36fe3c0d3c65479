/*
 * Only titles itself "Help" and inflates the help layout. The menu's help button and the
 * default-SMS warning both open it.
 */
package com.example.contactmanager;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garvavex.velkro.R;

/**
 * Shows the help text.
 */
public class HelpActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Help");
		setContentView(R.layout.help);
	}
}
