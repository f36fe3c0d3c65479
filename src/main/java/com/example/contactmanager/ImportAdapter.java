/*
 * Binds a list of ExportFile entries to rows showing a kind icon, the file name without its last
 * extension, and the last-modified date, with backgrounds alternating from row to row.
 */
package com.example.contactmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavex.velkro.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ImportAdapter extends ArrayAdapter {

	private Context context;
	private int layoutResourceId;
	private List<ExportFile> items;

	public ImportAdapter(Context context, int layoutResourceId,
			@SuppressWarnings("rawtypes") List items) {
		super(context, layoutResourceId, items);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.items = items;
	}

	/**
	 * Typed access to the list; getItem delegates here.
	 */
	public ExportFile getFileItem(int position) {
		return items.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getFileItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View itemView = convertView;
		// A recycled row is reused and only its contents are reset below.
		if (itemView == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = vi.inflate(layoutResourceId, null);
		}
		// Odd positions get adapter_selector and even positions the alternate, which gives the
		// striped look.
		if (position % 2 != 0) {
			itemView.setBackgroundResource(R.drawable.adapter_selector);
		} else {
			itemView.setBackgroundResource(R.drawable.adapter_selector_alternate);
		}

		ExportFile fileItem = items.get(position);
		if (fileItem != null) {
			ImageView imageIndicator = (ImageView) itemView
					.findViewById(R.id.iv_indicator);
			TextView tvFileName = (TextView) itemView
					.findViewById(R.id.tv_fileName);
			TextView tvDate = (TextView) itemView.findViewById(R.id.tv_Date);

			if (imageIndicator != null) {
				// Kinds 1 to 5 select their icons; any other kind falls back to the text icon.
				switch (fileItem.getKind()) {
				case 1:
					imageIndicator.setImageResource(R.drawable.indicator_text);
					break;
				case 2:
					imageIndicator.setImageResource(R.drawable.indicator_excel);
					break;
				case 3:
					imageIndicator
							.setImageResource(R.drawable.indicator_encrypted);
					break;
				case 4:
					imageIndicator
							.setImageResource(R.drawable.indicator_windows);
					break;
				case 5:
					imageIndicator.setImageResource(R.drawable.indicator_app);
					break;
				default:
					imageIndicator.setImageResource(R.drawable.indicator_text);
					break;
				}
			}
			if (tvFileName != null) {
				String fileName = fileItem.getName();
				tvFileName.setText(fileName);
				// Only the last extension is removed, so "a.b.vmg" is shown as "a.b".
				if (fileName.contains(".")) {
					tvFileName.setText(fileName.substring(0,
							fileName.lastIndexOf(".")));
				}
			}

			if (tvDate != null) {
				// Uses the device locale's default date format.
				tvDate.setText(SimpleDateFormat.getDateInstance().format(
						new Date(fileItem.getLastModified())));
			}
		}

		return itemView;
	}

}
