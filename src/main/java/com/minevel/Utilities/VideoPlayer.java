/*
 * A full-screen activity plays the video whose URI comes in the "videoLink" extra and shows the
 * HUD until the player is ready. Two listener classes link playback events back to the activity:
 * prepared hides the HUD, while an error hides it and shows a dialog whose OK button finishes the
 * activity.
 */
package com.minevel.Utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.minevel.Dolphin.R;

public class VideoPlayer extends Activity {
    
	
	VideoView myVideoView;
	
	
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // requestWindowFeature must come before setContentView, or the framework throws.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    		  WindowManager.LayoutParams.FLAG_FULLSCREEN);
      
      setContentView(R.layout.videoplayer);
      myVideoView = (VideoView) findViewById(R.id.videoPlayer);
      
      try {
    	// A missing extra makes Uri.parse(null) throw, which the catch turns into the error
    	// dialog.
    	String videoLink = this.getIntent().getStringExtra("videoLink");
        myVideoView.setVideoURI(Uri.parse(videoLink));
        HudManager.showHud(this);
      } catch (Exception e){
          HudManager.hideHud();
    	  AlertDialog alertDialog = new AlertDialog.Builder(VideoPlayer.this).create();
          alertDialog.setTitle("Video Error");
          alertDialog.setMessage("Could not play video");
          alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
      		public void onClick(DialogInterface dialog, int which) {
                  finish();
              }
          	});
          	alertDialog.show();
      }
      
      myVideoView.setOnErrorListener(new VideoModeDelegate());
      myVideoView.setOnPreparedListener(new VideoPreparedDelegate());
      
      myVideoView.setMediaController(new MediaController(this));
      myVideoView.requestFocus();
      myVideoView.start();
      
   }
   
private class VideoPreparedDelegate
	implements MediaPlayer.OnPreparedListener
{
	public void onPrepared(MediaPlayer mp) {
		// Fires once the media is ready, so the loading HUD is removed as playback starts.
		HudManager.hideHud();
	}
}
   
private class VideoModeDelegate
	implements MediaPlayer.OnErrorListener
{
	public boolean onError(MediaPlayer mp, int what, int extra) {
		HudManager.hideHud();
		UtilitiesClass.DebugLog("VIDEO ERROR");
        AlertDialog alertDialog = new AlertDialog.Builder(VideoPlayer.this).create();
        alertDialog.setTitle("Video Error");
        alertDialog.setMessage("Could not play video");
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        	});
        	alertDialog.show();
    	  // Returning true marks the error as handled, so VideoView shows no dialog of its own and
    	  // the completion listener is not called.
    	  return true;
      }
}
   
}
