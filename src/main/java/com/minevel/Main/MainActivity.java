/*
 * Hosts one view controller fragment, chosen from the launching intent's "viewType" extra, inside
 * a full-screen frame, and applies the orientation limits from GlobalSettings. When no tab bar
 * view exists it also sets up shake-to-reset in test mode and registers a billing observer whose
 * callbacks write shared GlobalSettings state (billingEnabled, storeAction) and post a receipt
 * check. Results of started activities are routed by request codes built from the app id, and
 * picked or captured images are saved to private storage for the picker in
 * GlobalSettings.imagePickerAdapter. onDestroy closes the shaker and unregisters the observer.
 */
package com.minevel.Main;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.Shaker;
import com.minevel.GenericViews.WebViewController;
import com.minevel.Utilities.ResetDialog;
import com.minevel.Utilities.UtilitiesClass;

import java.io.FileOutputStream;
import java.util.HashMap;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;

public class MainActivity extends BaseActivity implements Shaker.Callback  {

	private Shaker shaker = null;
	private ResetDialog reset = null;	
	private AbstractBillingObserver mBillingObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this precedes
		// setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  

		//force the orientation.
		super.onCreate(savedInstanceState);
		// If portrait is not allowed, landscape is forced; if only portrait is allowed, portrait
		// is forced; if both are allowed, nothing is requested and the device decides.
		if(!GlobalSettings.portraitAllowed){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if(GlobalSettings.portraitAllowed && !GlobalSettings.landscapeAllowed){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		//create the layout:
		FrameLayout background = new FrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		background.setLayoutParams(params);
		// The frame takes the android.R.id.content id, which is the container id the transaction
		// below adds the fragment to.
		background.setId(android.R.id.content);		


		//create the main fragment controller:
		FragmentTransaction fTrans = this.getSupportFragmentManager().beginTransaction();

		final Intent curIntent = this.getIntent();

		// The whole intent is handed on so the controller can read its own extras (Test, for
		// example, reads "paramXml" and "viewType"); the fragment is tagged "main".
		fTrans.add(android.R.id.content, UtilitiesClass.getViewControllerOfType(curIntent.getStringExtra("viewType"),curIntent),"main");					 	
		// commit() only schedules the transaction on the main thread, so the frame set as content
		// on the next line is in place when the fragment is attached.
		fTrans.commit();
		setContentView(background);

		// Shake handling and billing are only set up when GlobalSettings.tabBarView is null;
		// otherwise both shaker and mBillingObserver stay null.
		if (GlobalSettings.tabBarView == null) 
		{
			// Set up the shaking listener
			if(GlobalSettings.testMode){	
				// On the "google_sdk" product no Shaker is made, although the reset dialog still
				// is, so shakingStarted never fires there.
				if(!Build.PRODUCT.equals("google_sdk")){
					shaker = new Shaker(this, 2.0d, 500L, this);	
				}
				reset = new ResetDialog(this);	

			}
			mBillingObserver = new AbstractBillingObserver(this) {
				// Only a positive check sets billingEnabled; an unsupported result leaves the flag
				// as it was.
				public void onBillingChecked(boolean supported) {
					if (supported) {
						GlobalSettings.billingEnabled = true;
					}				
				}
				// Posts a "checkreceipt" action with the app id, the pending product, the billing
				// public key and the signed purchase data; it reads
				// GlobalSettings.storeAction.product, so storeAction must still be set when the
				// purchase state changes.
				public void onPurchaseStateChangedCustom(final String signature, final String signedData) {

					HashMap<String,Object> xAction = new HashMap<String, Object>();
					xAction.put("act", "checkreceipt");
					xAction.put("appId", GlobalSettings.appId);
					xAction.put("product", GlobalSettings.storeAction.product);
					xAction.put("publicKey", BillingController.getPublicKey());
					xAction.put("signature", signature);
					xAction.put("signedData", signedData);					
					GlobalSettings.xActionManager.postXActionWithData(xAction, GlobalSettings.currentView, true);					
				}
				// Any response other than RESULT_OK clears storeAction, dropping the pending
				// product; on RESULT_OK it is kept for the receipt check above.
				public void onRequestPurchaseResponse(java.lang.String itemId, net.robotmedia.billing.BillingRequest.ResponseCode response) {
					switch (response) {
					case RESULT_OK:
						break;
					default:
						GlobalSettings.storeAction = null;
						break;
					}
				}

			};
			// Registered here and unregistered in onDestroy, so the observer lives as long as this
			// activity.
			BillingController.registerObserver(mBillingObserver);
			BillingController.checkBillingSupported(this);
		}

	}
	/**
	 * Touches are fed to the current WebViewController's gesture detector first, but the result
	 * always comes from normal dispatch, so the detector cannot consume an event.
	 */
	public boolean dispatchTouchEvent(MotionEvent me){

		if(GlobalSettings.currentView instanceof WebViewController){			
			if(((WebViewController)GlobalSettings.currentView).detector != null){
				((WebViewController)GlobalSettings.currentView).detector.onTouchEvent(me);
			}
		}

		return super.dispatchTouchEvent(me);
	}


	/**
	 * Activity result for code scanning, Facebook authorization, gallery and camera image picking.
	 *
	 * @param requestCode Request code
	 * @param resultCode Result from the activity requested
	 * @param data Result from the activity set into intent
	 */

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// With appId 42, for example, code 420 is a code scan, 421 Facebook authorization, 422 a
		// gallery pick and 423 a camera shot; any other code is ignored here.
		super.onActivityResult(requestCode, resultCode, data); 
		// request codes are the app id followed by a single digit
		if(requestCode == Integer.parseInt(String.valueOf(GlobalSettings.appId) + 0)){
			//code scan
			GlobalSettings.codeScanActivity.processResult(resultCode,data);
		}else if (requestCode == Integer.parseInt(String.valueOf(GlobalSettings.appId) + 1)){
			//facebook authorization
			GlobalSettings.userManager.facebook.authorizeCallback(requestCode, resultCode, data);
		}else if(requestCode == Integer.parseInt(String.valueOf(GlobalSettings.appId) + 2)){
			if(data != null){
				Uri selectedImage = data.getData();
				if(selectedImage != null){
					String[] filePathColumn = {MediaStore.Images.Media.DATA};					 
					Cursor cursor = this.getContentResolver().query(
							selectedImage, filePathColumn, null, null, null);
					// A null cursor, an empty cursor or a missing DATA column all end in a null
					// path, in which case nothing is saved.
					boolean found = cursor != null && cursor.moveToFirst();
					int columnIndex = found ? cursor.getColumnIndex(filePathColumn[0]) : -1;
					String picturePath = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
					// The cursor is closed before decoding, since only the path string is needed
					// from it.
					if (cursor != null) cursor.close();	
					if(picturePath != null){
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inDither = false;             //Disable Dithering mode
						opt.inPurgeable = true;           //Tell to gc that whether it needs free memory, the Bitmap can be cleared
						opt.inInputShareable = true;      //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
						// A 1024-byte scratch buffer for the decoder.
						opt.inTempStorage = new byte[1024];

						Bitmap bmp =  BitmapFactory.decodeFile(picturePath.trim(),opt);
						if (bmp == null) {
							// not a picture that can be read: the field keeps what it had
							GlobalSettings.imagePickerAdapter = null;
							return;
						}

						// The settings of the picker that started the pick supply the resize size
						// ("irw", "irh"), the file name ("key") and the "gid".
						final HashMap<String, Object> currentPickerAction = GlobalSettings.imagePickerAdapter.imagePickerSettings;

						Integer resizeWidth = GenericViewController.getVarValueInteger(currentPickerAction, 
								currentPickerAction, "irw", -1);
						Integer resizeHeight = GenericViewController.getVarValueInteger(currentPickerAction, 
								currentPickerAction, "irh", -1);
						// Scaling happens only when both "irw" and "irh" resolve to something
						// other than the -1 default; with irw 200 and no irh, the image keeps its
						// decoded size.
						if(resizeWidth != -1 && resizeHeight != -1){
							bmp = bmp.createScaledBitmap(bmp, 
									GenericViewController.getInteger(currentPickerAction, "irw"), 
									GenericViewController.getInteger(currentPickerAction, "irh"), true);
						}
						FileOutputStream out = null;
						try {
							// The file is named by the "key" setting, "default" when absent, in
							// private app storage, and saved as JPEG at quality 80.
							out = this.openFileOutput(
									GenericViewController.getVarValueString(currentPickerAction, currentPickerAction, "key", "default") , MODE_PRIVATE);
							bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
							out.close();
						} catch (Exception e) { 
							UtilitiesClass.DebugLog("Saved picked image error: "+ e ); 
							return;
						}		
						// This runs only after the file is written, passing the picker's gid and
						// the same key used as the file name.
						UtilitiesClass.putDataToGID(
								GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid"), 
								GenericViewController.getVarValueString(currentPickerAction, currentPickerAction, "key", "default"), 
								"&A-IMG&");		
						// The settings are marked "saved" before the adapter redraws; they are
						// cleared afterwards, so they must be read before this point.
						currentPickerAction.put("saved", "yes");
						GlobalSettings.imagePickerAdapter.notifyDataSetChanged();
						//Trash the just saved reference.
						GlobalSettings.imagePickerAdapter.imagePickerSettings = null;
					}
				}
			}
			// Reached whether or not a path or bitmap was found, except on the early returns
			// above.
			GlobalSettings.imagePickerAdapter = null; //no longer needed. 
		}else if(requestCode == Integer.parseInt(String.valueOf(GlobalSettings.appId) + 3)){
			//A camera image.			
			if (data != null && data.getExtras() != null) {
				// The captured image comes from the "data" extra; this branch reads
				// imagePickerAdapter directly, so it must still be set when the camera returns.
				Bitmap bmp = (Bitmap) data.getExtras().get("data");
				final HashMap<String, Object> currentPickerAction = GlobalSettings.imagePickerAdapter.imagePickerSettings;
				Integer resizeWidth = GenericViewController.getVarValueInteger(currentPickerAction, 
						currentPickerAction, "irw", -1);
				Integer resizeHeight = GenericViewController.getVarValueInteger(currentPickerAction, 
						currentPickerAction, "irh", -1);
				// Same resize rule as the gallery branch: both sizes must differ from -1.
				if(resizeWidth != -1 && resizeHeight != -1){
					bmp = bmp.createScaledBitmap(bmp, 
							GenericViewController.getInteger(currentPickerAction, "irw"), 
							GenericViewController.getInteger(currentPickerAction, "irh"), true);
				}
				FileOutputStream out = null;
				try {
					out = this.openFileOutput(
							GenericViewController.getVarValueString(currentPickerAction, currentPickerAction, "key", "default") , MODE_PRIVATE);
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.close();
				} catch (Exception e) { 
					UtilitiesClass.DebugLog("Saved picked image error: "+ e ); 
					return;
				}		
				UtilitiesClass.putDataToGID(
						GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid"), 
						GenericViewController.getVarValueString(currentPickerAction, currentPickerAction, "key", "default"), 
						"&A-IMG&");		
				currentPickerAction.put("saved", "yes");
				GlobalSettings.imagePickerAdapter.notifyDataSetChanged();
				//Trash the just saved reference.
				GlobalSettings.imagePickerAdapter.imagePickerSettings = null;
				// The adapter is cleared only after a successful save; with no data or extras it
				// stays set.
				GlobalSettings.imagePickerAdapter = null;
			}
		}
	}
	/**
	 * Each shake toggles the reset dialog; the Shaker gets this activity as its callback and is
	 * only created in the same branch that creates reset.
	 */
	public void shakingStarted() {
		if (reset.isShowing()) {
			reset.cancel();
		}
		else {
			reset.show();
		}

	}

	/**
	 * Nothing happens when shaking stops; only the start toggles the dialog.
	 */
	public void shakingStopped() {

	}
	/**
	 * The shaker is closed only if it was created, and the billing observer is unregistered before
	 * the activity is torn down.
	 */
	protected void onDestroy() {
		if (shaker != null)
			shaker.close();
		BillingController.unregisterObserver(mBillingObserver);
		super.onDestroy();
	}

}
