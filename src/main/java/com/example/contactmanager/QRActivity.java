/*
 * Hosts QRFragment behind a title bar and a Generate button. In the free build, Generate offers an
 * upgrade that opens the store page. In the pro build, it hands the background views and the
 * button to the fragment and opens its transfer chooser. Contact comparison results and activity
 * results with request code 2 are passed on to the same fragment, which does the real work.
 */
package com.example.contactmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavex.velkro.R;

import java.util.ArrayList;

public class QRActivity extends FragmentActivity implements ContactComparisonListener {
	
	/**
	 * Looked up once in onCreate; the button handler and both callbacks call it, so the layout
	 * must contain fragmentQR.
	 */
	QRFragment qrFragment;
	final Activity activity = this;
	private boolean isPro = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_qr);
		
		// Any value other than "1" keeps the upgrade dialog on Generate.
		if(getString(R.string.pro).equals("1")) isPro = true;

		qrFragment = (QRFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentQR);
		
		final MyraidPro tvQRInstructions = (MyraidPro) findViewById(R.id.tvQRInstructions);
		final ImageView ivQRBackground = (ImageView) findViewById(R.id.ivQRBackground);
		final TextView tvTitleBar = (TextView) findViewById(R.id.tvTitleBar);
		final ImageView ivQRID = (ImageView) findViewById(R.id.ivQRID);
		final Button btGenerate = (Button) findViewById(R.id.btGenerate);
		
		btGenerate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (!isPro) {
					final AlertDialog.Builder adDialog = new AlertDialog.Builder(QRActivity.this);
					final AlertDialog ad = adDialog.create();
					ad.setTitle("Upgrade");
					ad.setMessage("Generating QR codes for transfer is only available in Velkro Plus. Would you like to upgrade?");
					
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			            @Override
						public void onClick(DialogInterface dialog, int which) {
			                ad.dismiss();
			            }
			        });
			        
			        ad.setButton(DialogInterface.BUTTON_POSITIVE, "Upgrade", new DialogInterface.OnClickListener() {
			            @Override
						public void onClick(DialogInterface dialog, int which) {
			                ad.dismiss();
			                
			                // Show the Play Store app page
			                Intent intent = new Intent(Intent.ACTION_VIEW);
							// Opens the store listing for the paid package.
							intent.setData(Uri.parse("market://details?id=com.garvavex.velkro"));
							startActivity(intent);
			            }
			        });
			        
			        ad.show();
				} else {
					
					// Views handed to the fragment
					ArrayList<View> viewsToInflate = new ArrayList<View>();
					
					// Add the views in the background layout
					viewsToInflate.add(ivQRBackground);
					// The fragment receives the background, instructions and title bar views;
					// ivQRID is passed separately to showTransferChooser.
					viewsToInflate.add(tvQRInstructions);
					viewsToInflate.add(tvTitleBar);
					
					// Pass the views to the fragment
					qrFragment.setControlViews(viewsToInflate);
					
					// Pass the "Generate" button to the fragment
					qrFragment.setGenerateButton(btGenerate);
					
					qrFragment.showTransferChooser(ivQRID);
				}
			}
		});
	}

	/**
	 * SmsImportTask asks from this activity to restore the default SMS app (request code 2); the
	 * answer is the fragment's.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes stop at the base class.
		if (requestCode == 2) qrFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onComparisonComplete(ArrayList<Contact> newContacts, ArrayList<Contact> updateContacts) {
		// Passes both lists on unchanged for the fragment to review.
		qrFragment.startPendingReview(newContacts, updateContacts);
	}
}
