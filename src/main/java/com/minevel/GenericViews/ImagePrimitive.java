/*
 * A fragment showing one image that fills its container, with an optional background colour and
 * tap action, inside a WidgetViewController. Its view is a holder layout wrapping a single
 * ImageView, and the image is requested through the global image manager with the holder, view,
 * content mode and this item's position.
 */
package com.minevel.GenericViews;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;

public class ImagePrimitive extends Fragment {

	public String avi;
	public String image;
	public String backgroundColor;
	public String contentMode;
	/**
	 * Read only in onCreateView, so it must be assigned before the view is created for a tap
	 * listener to be attached.
	 */
	public ActionManager.Action touchAction = null;
	public int position;
	public WidgetViewController wvc;
    public ImageView imageView;
    public RelativeLayout holderLayout;

	public ImagePrimitive(String avi, String image, String backgroundColor, String contentMode, int position, WidgetViewController wvc) {
		super();
		this.avi = avi;
		this.image = image;
		this.backgroundColor = backgroundColor;
		this.contentMode = contentMode;
		this.position = position;
		this.wvc = wvc;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

            super.onCreateView(inflater, container, savedInstanceState);
            holderLayout = new RelativeLayout(wvc.parentActivity);
            holderLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));

            imageView = new ImageView(wvc.parentActivity);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));

            holderLayout.addView(imageView);
            if(backgroundColor != null){
                // The colour goes on the image view rather than the holder, so it shows behind any
                // transparent parts of the image.
                imageView.setBackgroundColor(UtilitiesClass.getColorFromString(backgroundColor));
            }
            if(touchAction != null){
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ActionManager().performAction(touchAction, wvc);
                    }
                });
            }
  	
        // With no image nothing is requested, and the fragment shows only the empty view and its
        // background colour.
        if(image != null){
			ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
			imgreq.url = image;
			imgreq.backgroundLayout = holderLayout;
			imgreq.imageView = imageView;
			imgreq.contentMode = contentMode;
			imgreq.position = position;
			GlobalSettings.imageManager.getImage(wvc.parentActivity, imgreq, wvc.imageAsync);
        }

		return holderLayout;
    }
}
