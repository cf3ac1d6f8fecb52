/*
 * Shows a dialog with three buttons: pick an image from the gallery, take one with the camera, or
 * close. Every button first cancels the dialog. The two image buttons then start an activity for
 * result on the activity given to the constructor, so that activity's onActivityResult receives
 * the image under a request code built from GlobalSettings.appId.
 */
package com.minevel.Utilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;

public class ImagePickerDialog extends Dialog {
	/**
	 * Starts the picker or camera, so it is the activity that receives the result. It is set once
	 * in the constructor.
	 */
	Activity activity;
	Button loadImage;
	Button takeImage;
	Button closeButton;
	
	
	public ImagePickerDialog(Activity activity) {
		super(activity, R.style.SocialShare);
		this.activity = activity;
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagepickerdialog);
		
		UtilitiesClass.statusBar(this, GlobalSettings.statusBar);
		
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		ShapeDrawable primaryBackground = new ShapeDrawable( new RectShape());
		primaryBackground.getPaint().setColor(GlobalSettings.mpc);
		mainLayout.setBackgroundDrawable(primaryBackground);
		
		loadImage = (Button)findViewById(R.id.loadImage);
		takeImage = (Button)findViewById(R.id.takeImage);
		closeButton = (Button)findViewById(R.id.CloseButton);
		
		// Set Height
		int buttonHeight;
		// On phones the height is 40 times ratioForImages, truncated: a ratio of 1.5 gives 60 and
		// 1.33 gives 53. Tablets use a fixed 70.
		if (!GlobalSettings.deviceIsTablet) {
			buttonHeight = (int) (40 * GlobalSettings.ratioForImages);
		
		} else {
			buttonHeight = 70;
		}
		
		
		// Set Height
		loadImage.getLayoutParams().height = buttonHeight;
		takeImage.getLayoutParams().height = buttonHeight;
		closeButton.getLayoutParams().height = buttonHeight;	
		
		
		loadImage.setOnClickListener(new View.OnClickListener() {            
			
			@Override
			public void onClick(View v) {
				cancel();
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				// The request code is appId with the digit 2 appended as text, so an appId of 15
				// gives 152. The camera appends 3 the same way. If the joined text does not fit an
				// int, parseInt throws.
				activity.startActivityForResult(photoPickerIntent, Integer.parseInt(GlobalSettings.appId + "" + 2));
			}
		});
		
		takeImage.setOnClickListener(new View.OnClickListener() {            
			
			@Override
			public void onClick(View v) {
				cancel();
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				activity.startActivityForResult(cameraIntent, Integer.parseInt(GlobalSettings.appId + "" + 3));
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {            
			
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

	}

}
