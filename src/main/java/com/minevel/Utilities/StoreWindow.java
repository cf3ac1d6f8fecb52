/*
 * A modal store dialog that shows a product's title, image and scrolling description. It offers a
 * buy button and a restore button, both handled through BillingController. The constructor reads
 * its texts from a list. In onCreate, the views are sized for phone or tablet, a translucent
 * rounded background is drawn, and the image is requested through the global image manager. The
 * product that gets bought comes from GlobalSettings.storeAction, not from the constructor
 * arguments. Every button and the back key cancel the dialog.
 */
package com.minevel.Utilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;

import java.util.ArrayList;

import net.robotmedia.billing.BillingController;

public class StoreWindow extends Dialog {

	RelativeLayout mainLayout;
	LinearLayout firstLayout;
	TextView title;
	TextView description;
	RelativeLayout topLayout;
	ImageView image;
	ImageView closeButton;
	Button buyButton;
	Button restoreButton;
	String titleT;
	String imageUrl;
	String descriptionD;
	/**
	 * This must be an Activity, because onCreate casts it for the image request.
	 */
	Context context;

	/**
	 * The list must hold at least three entries, in the order title, image URL, description; a
	 * shorter list throws IndexOutOfBoundsException.
	 */
	public StoreWindow(Context context, ArrayList<String> args) {

		super(context, R.style.AudioManager);
		this.context = context;
		titleT = args.get(0);
		imageUrl = args.get(1);
		descriptionD = args.get(2);
		
	}
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		
		// Android requires requestWindowFeature to run before content is set, so this order must
		// stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storewindow);
		mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
		firstLayout = (LinearLayout)findViewById(R.id.FirstLayout);
		topLayout = (RelativeLayout)findViewById(R.id.TopLayout);
		image = (ImageView)findViewById(R.id.Image);
		title = (TextView)findViewById(R.id.Title);
		description = (TextView)findViewById(R.id.Description);
		description.setMovementMethod(new ScrollingMovementMethod());
		closeButton = (ImageView)findViewById(R.id.CloseButton);
		buyButton = (Button)findViewById(R.id.BuyButton);
		restoreButton = (Button)findViewById(R.id.RestoreButton);
		
		// Sizes are base values scaled by ratioForImages and truncated to int. For example, with a
		// ratio of 1.5 a phone gets a header of 90, a 105x105 image and a 60x60 close button,
		// while a tablet gets 135, 135x135 and 105x105.
		if(!GlobalSettings.deviceIsTablet) {
			
			topLayout.getLayoutParams().height = (int)(60 * GlobalSettings.ratioForImages);
			image.getLayoutParams().width = (int)(70 * GlobalSettings.ratioForImages);
			image.getLayoutParams().height = (int)(70 * GlobalSettings.ratioForImages);
			closeButton.getLayoutParams().width = (int)(40 * GlobalSettings.ratioForImages);
			closeButton.getLayoutParams().height = (int)(40 * GlobalSettings.ratioForImages);
			
		} else {
			
			topLayout.getLayoutParams().height = (int)(90 * GlobalSettings.ratioForImages);
			image.getLayoutParams().width = (int)(90 * GlobalSettings.ratioForImages);
			image.getLayoutParams().height = (int)(90 * GlobalSettings.ratioForImages);
			closeButton.getLayoutParams().width = (int)(70 * GlobalSettings.ratioForImages);
			closeButton.getLayoutParams().height = (int)(70 * GlobalSettings.ratioForImages);
			
		}
		
		ShapeDrawable primaryBackground = new ShapeDrawable(new RectShape());
		// An alpha of 230 out of 255 gives light translucency. The corners are rounded with radius
		// 10, and the inset draws the shape 10 pixels inside each edge of mainLayout.
		primaryBackground.setAlpha(230);
		primaryBackground.getPaint().setColor(Color.rgb(170, 170, 170));
		primaryBackground.getPaint().setPathEffect(new CornerPathEffect(10));
		InsetDrawable inset_background = new InsetDrawable(primaryBackground, 10);
		mainLayout.setBackgroundDrawable(inset_background);
		ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
		imgreq.url = imageUrl;
		imgreq.activity = false;
		imgreq.fadein = false;
		imgreq.contentMode = "aft";
		imgreq.backgroundLayout = (RelativeLayout)findViewById(R.id.ImageLayout);
		imgreq.imageView = image;
		GlobalSettings.imageManager.getImage((Activity)context, imgreq, true);
		title.setText(titleT);
		description.setText(descriptionD);
		
		closeButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// ACTION_DOWN swaps in the pressed image, and ACTION_UP restores it and closes the
				// dialog. Returning true consumes every event, so the close button has no click
				// listener.
				switch(event.getAction()) {
				
				case MotionEvent.ACTION_DOWN:
					
					closeButton.setImageResource(R.drawable.close_touch);
					break;
					
				case MotionEvent.ACTION_UP:
					
					closeButton.setImageResource(R.drawable.close_button);
					cancel();
					break;
					
				}
				
				return true;
				
			}
		});
		
		buyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				cancel();
				// The product comes from the global store action, so that action must be set
				// before the dialog is shown.
				BillingController.requestPurchase(context, GlobalSettings.storeAction.product, true);
				
			}
		});
		
		restoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				cancel();
				BillingController.restoreTransactions(context); 
				
			}
		});
		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		boolean retVal;
		
		// The back key is acted on at key-up and consumed; all other keys get the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			cancel();
			retVal = true;
			
		} else {
			
			retVal = super.onKeyUp(keyCode, event);
			
		}
		
		return retVal;
		
	}
	
}
