/*
 * Binds a list of AppInfo items to rows inflated from the app_adapter layout, one fresh row per
 * getView call. Each row shows the item's name, subtitle and icon, takes one of two background
 * drawables by the parity of its position, and sets its checkbox from the item's selected and
 * expanded flags. The context passed in must be an Activity, because getView casts it to get the
 * layout inflater.
 */
package com.example.contactmanager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavex.velkro.R;

import java.util.ArrayList;

public class AppListAdapter extends ArrayAdapter<AppInfo> {
	
	private Context context;
	private ArrayList<AppInfo> apps;
	
	public AppListAdapter (Context context, ArrayList<AppInfo> apps) {
		super(context, R.layout.app_adapter, apps);
		this.context = context;
		this.apps = apps;		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View rowView = inflater.inflate(R.layout.app_adapter, parent, false);	// Retrieve a view for the row.
		
		//Alternate the row's background.
		if (position % 2 != 0) {
			rowView.setBackgroundResource(R.drawable.adapter_selector);
		} else {
			rowView.setBackgroundResource(R.drawable.adapter_selector_alternate);
		}
		
		AppInfo app = apps.get(position);	// Retrieve the current application.

		// Retrieve components from the row.
		ImageView appIcon = (ImageView) rowView.findViewById(R.id.iv_appIcon);
		TextView appName = (TextView) rowView.findViewById(R.id.tv_appName);
		TextView appVersion = (TextView) rowView.findViewById(R.id.tv_AppVersion);
		CheckBox archiveApp = (CheckBox) rowView.findViewById(R.id.cb_ArchiveApp);
		
		// Update component values.
		appName.setText(app.getName());	// Set application name.
		appVersion.setText(app.getSubtitle());	// Set application version.
		appIcon.setImageDrawable(app.getIcon());	// Set application icon.
		
		// Restore the selected state of the application.
		if (app.isSelected()) {
			archiveApp.setChecked(true);
			archiveApp.setEnabled(false);
		}		
		
		if (app.isExpanded()) {
			archiveApp.setChecked(true);
		}
		
		return rowView;
	}
}
