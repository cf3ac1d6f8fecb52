/*
 * Shows the shared media controller (GlobalSettings.mediaController) as a dialog with album art,
 * title text, a play/stop button, a seek bar and the playlist. onCreate builds the views, sizes
 * them by GlobalSettings.ratioForImages with separate phone and tablet values, and fills the list
 * from the controller's playlist entries. When the controller is Loading, Playing or Paused it
 * also shows that entry and its state, and starts an AudioManagerThread on the seek bar once a
 * duration is known. The close button and the back key take the same exit path: stop that thread,
 * cancel the dialog and clear GlobalSettings.audioManager.
 */
package com.minevel.Utilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself as the seek bar's listener, so drag events arrive in onProgressChanged.
 */
public class AudioManager extends Dialog implements SeekBar.OnSeekBarChangeListener {
	Context						context;
	
	public int 					currentPressed	= -1;
	
	RelativeLayout 				mainLayout;
	LinearLayout 				firstLayout;
	RelativeLayout 				topLayout;
	ProgressBar					loading;
	ImageView					image;
	TextView					artist;
	TextView					song;
	ImageView					closeButton;
	ImageView					controlButton;
	SeekBar						seekBar;
	RelativeLayout 				playlistTitleLayout;
	ListView 					playList;
	
	/**
	 * Null whenever no updater is running; isSeekable sets it, and both close paths interrupt it
	 * and null it.
	 */
	AudioManagerThread			seekBarThread;
	
	Display 					display;
	
	LayoutInflater 				mInflater;
    public ArrayList<String> 	items;
    public ArrayAdapter<String> playListAdapter;
	
    /**
     * The display is kept for resizeFit's tablet sizing; ct must be an Activity because
     * setArtistSong casts it to one.
     */
    public AudioManager(Context ct, Display display) {
		super(ct, R.style.AudioManager);
		
		this.context = ct;
		this.display = display;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audiomanagerdialog);
		UtilitiesClass.statusBar(this, GlobalSettings.statusBar);
		
		mainLayout				= (RelativeLayout) findViewById(R.id.AudioLayout);
		firstLayout				= (LinearLayout) findViewById(R.id.FirstLayout);
		topLayout				= (RelativeLayout) findViewById(R.id.TopLayout);
		loading					= (ProgressBar) findViewById(android.R.id.progress);
		image					= (ImageView) findViewById(R.id.AlbumImage);
		artist					= (TextView) findViewById(R.id.AudioManagerArtist);
		song					= (TextView) findViewById(R.id.AudioManagerSong);
		closeButton				= (ImageView) findViewById(R.id.CloseButton);
		controlButton			= (ImageView) findViewById(R.id.ControlButton);
		seekBar					= (SeekBar) findViewById(R.id.SeekBar);
		seekBar.setOnSeekBarChangeListener(this);
		
		playlistTitleLayout		= (RelativeLayout) findViewById(R.id.PlaylistTitleLayout);
		playList				= (ListView) findViewById(R.id.Playlist);
		
		
		// Rounded, slightly translucent panel: alpha 230 of 255 with 10 px rounded corners.
		ShapeDrawable rc			= new ShapeDrawable(new RectShape());
		rc.setAlpha(230);
		rc.getPaint().setColor(GlobalSettings.mppc);
		rc.getPaint().setPathEffect(new CornerPathEffect(10));
		firstLayout.setBackgroundDrawable(rc);
		
		// Runs after setContentView because it changes the attributes of the window that now
		// exists.
		resizeFit();
		
		// Every size is a base number times ratioForImages, truncated by the int cast; for example
		// a ratio of 1.5 makes the phone header 60 × 1.5 = 90 px.
		if(!GlobalSettings.deviceIsTablet) {
			topLayout.getLayoutParams().height = (int)(60 * GlobalSettings.ratioForImages);
			this.image.getLayoutParams().width = (int)(60 * GlobalSettings.ratioForImages);
			this.image.getLayoutParams().height = (int)(60 * GlobalSettings.ratioForImages);
			this.closeButton.getLayoutParams().width = (int)(40 * GlobalSettings.ratioForImages);
			this.closeButton.getLayoutParams().height = (int)(40 * GlobalSettings.ratioForImages);
			
			loading.getLayoutParams().width = (int)(30 * GlobalSettings.ratioForImages);
			loading.getLayoutParams().height = (int)(30 * GlobalSettings.ratioForImages);
			this.controlButton.getLayoutParams().width = (int)(30 * GlobalSettings.ratioForImages);
			this.controlButton.getLayoutParams().height = (int)(30 * GlobalSettings.ratioForImages);
			
			this.seekBar.getLayoutParams().height = (int)(30 * GlobalSettings.ratioForImages);
			
			this.playlistTitleLayout.getLayoutParams().height = (int)(30 * GlobalSettings.ratioForImages);
		}
		else {
			this.topLayout.getLayoutParams().height = (int)(50 * GlobalSettings.ratioForImages);
			this.image.getLayoutParams().width = (int)(80 * GlobalSettings.ratioForImages);
			this.image.getLayoutParams().height = (int)(80 * GlobalSettings.ratioForImages);
			this.closeButton.getLayoutParams().width = (int)(40 * GlobalSettings.ratioForImages);
			this.closeButton.getLayoutParams().height = (int)(40 * GlobalSettings.ratioForImages);
			
			this.loading.getLayoutParams().width = (int)(30 * GlobalSettings.ratioForImages);
			this.loading.getLayoutParams().height = (int)(30 * GlobalSettings.ratioForImages);
			this.controlButton.getLayoutParams().width = (int)(30 * GlobalSettings.ratioForImages);
			this.controlButton.getLayoutParams().height = (int)(30 * GlobalSettings.ratioForImages);
			
			this.seekBar.getLayoutParams().height = (int)(18 * GlobalSettings.ratioForImages);
			
			this.playlistTitleLayout.getLayoutParams().height = (int)(30 * GlobalSettings.ratioForImages);
		}
		
		ShapeDrawable mdr			= new ShapeDrawable(new RectShape());
		mdr.setAlpha(230);
		mdr.getPaint().setColor(GlobalSettings.mpc);
		mdr.getPaint().setPathEffect(new CornerPathEffect(10));
		// The 10 px inset on each side keeps the rounded background inside the layout's edges.
		InsetDrawable inset_background = new InsetDrawable( mdr, 10 );
		mainLayout.setBackgroundDrawable( inset_background );
		
		// Swaps the image on press and release. On release it closes the dialog exactly as onKeyUp
		// does for back. Returning true consumes every touch event.
		this.closeButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						AudioManager.this.closeButton.setImageResource(R.drawable.close_touch);
						break;
					case MotionEvent.ACTION_UP:
						AudioManager.this.closeButton.setImageResource(R.drawable.close_button);
						if(AudioManager.this.seekBarThread != null) {
							AudioManager.this.seekBarThread.interrupt();
	                		AudioManager.this.seekBarThread = null;
						}
						AudioManager.this.cancel();
		    			// Clears the shared reference so it no longer points at the dismissed
		    			// dialog.
		    			GlobalSettings.audioManager = null;
						break;
				}
				return true;
			}
		});
		
		int mycolor = UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString("CCCCCCE6"));
		LightingColorFilter LightingColorFilter = new LightingColorFilter(mycolor, Color.WHITE);
		// Requires GlobalSettings.currentView to be a GenericViewController; its parent activity
		// supplies the resources here and, further down, the inflater and the adapter context.
		Drawable drawable = ((GenericViewController)GlobalSettings.currentView).parentActivity.getResources().getDrawable(R.drawable.my_progress_indeterminate);
		drawable.setColorFilter(LightingColorFilter);
		loading.setIndeterminateDrawable(drawable);
		
		this.controlButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playing or Loading: show the play icon and toggle. Any other state toggles only
				// if a track is selected (currentPosition not -1); with -1 a tap does nothing.
				if((GlobalSettings.mediaController.mState == MusicService.State.Playing) || (GlobalSettings.mediaController.mState == MusicService.State.Loading)) {
					AudioManager.this.controlButton.setImageResource(R.drawable.playbutton);
					GlobalSettings.mediaController.togglePlay();
				}
				else if(GlobalSettings.mediaController.currentPosition != -1) {
					AudioManager.this.controlButton.setImageResource(R.drawable.stopbutton);
					GlobalSettings.mediaController.togglePlay();
				}
			}
		});
		
		
		ShapeDrawable 		sds 		= new ShapeDrawable(new RectShape());
        // 0x80 alpha is 128 of 255, so the title strip is half-transparent white.
        sds.getPaint().setColor(0x80ffffff);
        sds.getPaint().setPathEffect(new CornerPathEffect(10));
        playlistTitleLayout.setBackgroundDrawable(sds);
        
        ShapeDrawable bg = new ShapeDrawable(new RectShape());
        bg.getPaint().setColor(Color.LTGRAY);
        bg.getPaint().setPathEffect(new CornerPathEffect( 10 ));
        ShapeDrawable prep_secprog = new ShapeDrawable(new RectShape());
        prep_secprog.getPaint().setColor(Color.GRAY);
        prep_secprog.getPaint().setPathEffect(new CornerPathEffect( 10 ));
        // Light gray track with a gray fill on top. The ClipDrawable reveals the fill from the
        // left in proportion to its level, and the seek bar derives that level from progress/max.
        ClipDrawable secprog = new ClipDrawable(prep_secprog, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        Drawable[] progresslayers = new Drawable[2];
        progresslayers[0]         = bg;
        progresslayers[1]         = secprog;

        LayerDrawable progress    = new LayerDrawable(progresslayers);
        this.seekBar.setProgressDrawable(progress);
        
        
        GradientDrawable thumbs = new GradientDrawable();
		thumbs.setShape(GradientDrawable.OVAL);
		thumbs.setStroke(1, Color.GRAY);
		thumbs.setColor(0xffcccccc);
		thumbs.setAlpha(230);
		// Phones get a larger thumb (26 units) than tablets (15 units), both scaled by
		// ratioForImages.
		if(!GlobalSettings.deviceIsTablet) thumbs.setSize((int)(26 * GlobalSettings.ratioForImages), (int)(26 * GlobalSettings.ratioForImages));
		else thumbs.setSize((int)(15 * GlobalSettings.ratioForImages), (int)(15 * GlobalSettings.ratioForImages));
		this.seekBar.setThumb(thumbs);
		
		this.mInflater = (LayoutInflater) ((GenericViewController)GlobalSettings.currentView).parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<String>();
        // Builds one label per playlist entry, in playlist order, so a list position equals a
        // playlist index. The "n" value is used alone, or with " - " and the "d" value when "d" is
        // non-empty: n "Intro" and d "Live" give "Intro - Live".
        for(HashMap<String, Object> entry : GlobalSettings.mediaController.playlist) {
        	String name = GenericViewController.getVarValueString(entry, entry, "n", "");
        	String description = GenericViewController.getVarValueString(entry, entry, "d", "");
        	if(!description.equals("")) name += " - " + description;
        	
        	items.add(name);
        }
        
        playList.setFocusable(true);
        playList.setBackgroundColor(Color.TRANSPARENT);
        playList.setCacheColorHint(Color.TRANSPARENT);
        playList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        ShapeDrawable sd 			= new ShapeDrawable(new RectShape());
        sd.getPaint().setColor(Color.LTGRAY);
        playList.setDivider(sd);
        // The same light gray shape serves as the 1 px divider and as the selection highlight.
        playList.setSelector(sd);
        playList.setDividerHeight(1);
        
        this.playListAdapter = new ArrayAdapter<String>(((GenericViewController)GlobalSettings.currentView).parentActivity, R.layout.mediaplayerlistitem, items) {
			@Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv;
                if (convertView == null) {
                         convertView = mInflater.inflate(R.layout.mediaplayerlistitem, null);
                         tv = (TextView) convertView.findViewById(R.id.PlaylistItem);
                         convertView.setTag(tv);
                } else {
                         tv = (TextView) convertView.getTag();
                }
                
                // Records the row position on the TextView under the R.id.text key.
                tv.setTag(R.id.text, position);
            	tv.setText(items.get(position));
            	
            	if(position == GlobalSettings.mediaController.currentPosition) {
            		tv.setBackgroundColor(Color.LTGRAY);
            	}
            	else tv.setBackgroundColor(Color.TRANSPARENT);
            	
            	return tv;
            }
        };
        
		this.playList.setAdapter(this.playListAdapter);
		
		this.playList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Asks the list to redraw so the highlight is checked again against
				// currentPosition. It then plays the clicked index, which is valid as a playlist
				// index because items mirrors playlist order.
				AudioManager.this.playListAdapter.notifyDataSetChanged();
				GlobalSettings.mediaController.playSong(position);
			}
    	});
		
		// Reads playlist.get(currentPosition) only in an active state; otherwise the labels, image
		// and seek bar keep their layout defaults.
		if((GlobalSettings.mediaController.mState == MusicService.State.Loading) || (GlobalSettings.mediaController.mState == MusicService.State.Playing) || (GlobalSettings.mediaController.mState == MusicService.State.Paused)) {
			HashMap<String, Object> entry = GlobalSettings.mediaController.playlist.get(GlobalSettings.mediaController.currentPosition);
			// Argument order is url, song, artist, so "i" becomes the image URL, "n" the song text
			// and "d" the artist text.
			setArtistSong(GenericViewController.getVarValueString(entry, entry, "i", ""), GenericViewController.getVarValueString(entry, entry, "n", ""), GenericViewController.getVarValueString(entry, entry, "d", ""));
        	
        	// updateControlState disables the seek bar, so it must run before isSeekable, which
        	// may enable it again.
        	updateControlState();
        	
        	// Sets up seeking only once the duration is non-zero and loading is over. Max comes
        	// from the controller's duration, while the position and the duration passed to
        	// isSeekable come from its media player.
        	if((GlobalSettings.mediaController.mState != MusicService.State.Loading) && (GlobalSettings.mediaController.duration != 0)) {
        		this.seekBar.setMax(GlobalSettings.mediaController.duration);
        		this.seekBar.setProgress(GlobalSettings.mediaController.mMediaPlayer.getCurrentPosition());
        		isSeekable(GlobalSettings.mediaController.mMediaPlayer.getDuration()); 
        	}
		}
    }
    
    /**
     * Clears the old picture first, then hands an ImageManager request that targets this image
     * view and the AlbumLayout container to GlobalSettings.imageManager. The text labels are set
     * straight away.
     */
    public void setArtistSong(String url, String song, String artist) {
    	// Image loading
		this.image.setImageBitmap(null);
		ImageManager.ImageRequest	imgreq 	= new ImageManager.ImageRequest();
		imgreq.url						= url;
		imgreq.activity					= false;
		imgreq.fadein					= false;
		imgreq.contentMode				= "aft";
		imgreq.backgroundLayout			= (RelativeLayout)this.findViewById(R.id.AlbumLayout);
		imgreq.imageView				= this.image;
		
        GlobalSettings.imageManager.getImage((Activity)this.context, imgreq, true);
        
        this.song.setText(song);
        this.artist.setText(artist);
    }
    
    /**
     * Loading shows the spinner in place of the button; Playing shows the stop icon; Paused shows
     * the play icon. Any other state leaves both views as they were. In every case the seek bar
     * ends up visible and disabled.
     */
    public void updateControlState() {
    	if (GlobalSettings.mediaController.mState == MusicService.State.Loading) {
            this.loading.setVisibility(View.VISIBLE);
            this.controlButton.setVisibility(View.INVISIBLE);
        }
        else if (GlobalSettings.mediaController.mState == MusicService.State.Playing) {
        	this.controlButton.setImageResource(R.drawable.stopbutton);
            this.loading.setVisibility(View.INVISIBLE);
            this.controlButton.setVisibility(View.VISIBLE);
        }
        else if (GlobalSettings.mediaController.mState == MusicService.State.Paused) {
        	this.controlButton.setImageResource(R.drawable.playbutton);
            this.loading.setVisibility(View.INVISIBLE);
            this.controlButton.setVisibility(View.VISIBLE);
        }
        this.seekBar.setEnabled(false);
        this.seekBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * A duration of 0 disables seeking and stops any updater. Any other value enables the bar and
     * starts a new AudioManagerThread bound to it.
     */
    public void isSeekable(int duration) {
    	if (duration == 0) {
    		this.seekBar.setEnabled(false);
            
            if (seekBarThread != null) {
                seekBarThread.interrupt();
                seekBarThread = null;
            }
    	}
        else {
            this.seekBar.setEnabled(true);
            
            seekBarThread = new AudioManagerThread(this.seekBar);
            seekBarThread.start();
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (seekBarThread != null) {
                seekBarThread.interrupt();
                seekBarThread = null;
            }
            cancel();
            GlobalSettings.audioManager = null;
            handled = true;
        }
        if (!handled) {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek the player. Progress set in code, as in onCreate, arrives with
		// fromUser false, so it does not seek again.
		if(fromUser) {
			GlobalSettings.mediaController.seekMusicTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
	/**
	 * Only tablets are resized; phones keep the dialog theme's size. The window becomes a square
	 * whose side is half the longer screen edge, centred with explicit x/y offsets.
	 */
	public void resizeFit()	{
		if(GlobalSettings.deviceIsTablet) {
			int width = this.display.getWidth();
			int height = this.display.getHeight();
			WindowManager.LayoutParams WMLP = getWindow().getAttributes();
			// Landscape example, 1280×800: the side is 640, x = (1280 − 640)/2 = 320 and y = (800
			// − 640)/2 = 80.
			if(height < width) {
				WMLP.width	= width/2;
				WMLP.height	= width/2;
				
				WMLP.x		= (width-WMLP.width)/2;
				WMLP.y		= (height-WMLP.height)/2;
			}
			else {
				WMLP.width	= height/2;
				WMLP.height	= height/2;
				
				WMLP.x		= (width-WMLP.width)/2;
				WMLP.y		= (height-WMLP.height)/2;
			}
			// TOP|LEFT gravity makes x and y offsets from the top-left corner, which keeps the
			// centring computed above.
			WMLP.gravity = Gravity.TOP | Gravity.LEFT;
			
			getWindow().setAttributes(WMLP);
		}
	}
}
