/*
 * Plays a playlist of song maps through one MediaPlayer inside a started service, and mirrors its
 * state into a status-bar notification and into an audio UI reached through GlobalSettings.
 * onCreate registers the service in GlobalSettings.mediaController and creates the empty playlist.
 * onStartCommand builds the player once, so the playlist and playback methods need a start command
 * to have run before they touch mMediaPlayer. playSong resets the player, copies the entry's
 * metadata, shows a foreground "Loading" notification and calls prepareAsync; onPrepared then
 * starts playback, sets Playing and sends the duration to the seek bar. currentPosition and mState
 * tie playNext, playPrevious, togglePlay, seeking and duration queries together.
 */
package com.minevel.Utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.Main;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The service is its own prepared, error and buffering listener, so the single player reports
 * every callback straight back to this instance.
 */
public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
            
            private static MusicService mInstance = null;
            
            /**
             * Created in onStartCommand and released in onDestroy; the playback methods use it
             * without a null check, so they may only run once the service has been started.
             */
            MediaPlayer mMediaPlayer = null;
            Notification mNotification = null;
            NotificationManager mNotificationManager;
            /**
             * Gates the controls: togglePlay ignores Loading and Retrieving, seekMusicTo acts only
             * in Playing or Paused, and getMusicDuration reports 0 while Loading or Retrieving.
             */
            public State mState = State.Retrieving;
            RemoteViews contentView;
            /**
             * Created only when Wi-Fi is connected at start. Each acquire and release checks
             * isHeld first, so a load or resume acquires it once and a pause or destroy releases
             * it once.
             */
            WifiManager.WifiLock wifiLock = null;
            
            /**
             * Metadata of the loaded song, set by playSong and reused by onPrepared and togglePlay
             * for the notification text.
             */
            public String image,artist,song;
            /**
             * Buffered length in milliseconds, derived from the buffering percentage in
             * onBufferingUpdate.
             */
            private int mBufferPosition;
            int duration;
            
            /**
             * Each entry is one song's key/value map; playSong reads the keys "i", "d", "n" and
             * "m" from it.
             */
            ArrayList<HashMap<String, Object>> playlist;
            
            @Override
            public void onCreate() {
                super.onCreate();
                // Publishes this instance globally, so UI code can drive playback without binding
                // to the service.
                GlobalSettings.mediaController = this;
                mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                playlist = new ArrayList<HashMap<String, Object>>();
            }
            @Override
            public IBinder onBind(Intent intent) {
                return null;
            }
            @Override
            public int onStartCommand(Intent intent, int flags, int startId) {
                // A repeated start command keeps the existing player and its current song instead
                // of building a second player.
                if (mMediaPlayer != null)
                    return START_STICKY;
                mMediaPlayer = new MediaPlayer();
                // The partial wake lock keeps the CPU running while audio plays with the screen
                // off; MediaPlayer holds it only while it is playing.
                mMediaPlayer.setWakeMode(getApplicationContext(),
                                         PowerManager.PARTIAL_WAKE_LOCK);
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnErrorListener(this);

                mMediaPlayer.setOnBufferingUpdateListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setVolume(100, 100);
                // At the natural end of a track it advances only if a later entry exists. With 3
                // songs it plays index 2 when it finishes index 1, but stops after index 2 rather
                // than wrapping to 0 as playNext alone would.
                mMediaPlayer
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // playNext advances the position itself; stop after the last song
                        if(currentPosition + 1 < playlist.size())
                            playNext();
                    }
                });

                
                // Check if wifi is connected in order to create wifi lock
                if(UtilitiesClass.isConnectedToWIFI(this))
                    wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
                
                // START_STICKY asks the system to start the service again if its process is
                // killed.
                return START_STICKY;
            }
            public static MusicService getInstance() {
                return mInstance;
            }
            // Error opening sources
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false reports the error as unhandled, so MediaPlayer then also calls
                // the completion listener, which may advance to the next song.
                Toast.makeText(this, "Could not open media", Toast.LENGTH_SHORT)
                .show();
                return false;
            }
            protected void setBufferPosition(int progress) {
                mBufferPosition = progress;
                
            }
            
            
            /**
             * Playback lifecycle; Retrieving is the value both before the first song and after
             * onDestroy.
             */
            public enum State {
                Retrieving, // Nothing has been loaded yet
                Stopped, // Music is properly stopped
                Loading, // A song is being prepared
                Playing, // Music is Playing
                Paused // Music is paused and may be resumed
            };
            
            @Override
            public void onPrepared(MediaPlayer player) {
                // The MediaPlayer has moved to the Prepared state, so we can start playing.
                mState = State.Playing;
                // start is only legal once the player is prepared, which is why playSong leaves it
                // to this callback instead of calling it after prepareAsync.
                mMediaPlayer.start();
                // Reposts the notification under the foreground id, so the "Loading" text is
                // replaced in place by "Playing".
                updateNotification(artist, song, "Playing");
                
                
                // Refresh duration for seekbar
                duration = mMediaPlayer.getDuration();
                // The audio UI may not exist while the service plays in the background, so every
                // UI update is skipped when it is null.
                if(GlobalSettings.audioManager != null){
                    GlobalSettings.audioManager.seekBar.setMax(duration);// this sets seekbar length according to total duration of the song
                    GlobalSettings.audioManager.updateControlState();// this updates UI for control buttons
                    
                    // determine if seekable
                    GlobalSettings.audioManager.isSeekable(duration);
                }
                
                
            }
            
            /**
             * Builds a notification whose ticker and title show playState and whose body is
             * "artist - song". The title starts with the appName preference, or an empty string if
             * it is unset. It posts under the same id as startForeground, so it replaces the
             * foreground entry. FLAG_UPDATE_CURRENT keeps an existing PendingIntent with this
             * request code and swaps in the new intent's extras.
             */
            public void updateNotification(String artist ,String song, String playState){
                mNotification = new Notification(R.drawable.icon,
                                                 "" + playState + ": " + artist + " - "
                                                 + song, System.currentTimeMillis());
                                                Intent newintent;
                                                // When a view is already on screen, the tap intent
                                                // is an empty Intent instead of one that launches
                                                // Main again.
                                                if(GlobalSettings.currentView!= null){
                                                    newintent = new Intent();
                
                                                }
                                                else{
                                                    newintent = new Intent(this, Main.class);
                                                }
                PendingIntent contentIntent = PendingIntent.getActivity(this, R.layout.custom_audiomanagernotification,newintent,
                                                                        PendingIntent.FLAG_UPDATE_CURRENT);
                mNotification.contentIntent = contentIntent;
                SharedPreferences settings = getSharedPreferences(
                                                                  "GlobalSettings", Context.MODE_PRIVATE);
                mNotification.setLatestEventInfo(this,
                                                 "" + settings.getString("appName", "")
                                                 + " - " + playState,
                                                 "" + artist + " - " + song, contentIntent);
                
                mNotificationManager.notify(R.layout.custom_audiomanagernotification,
                                            mNotification);
                mNotification = null;
                
            }
            
            /**
             * Builds the same text as updateNotification, but with the play-button icon and
             * FLAG_ONGOING_EVENT so the user cannot swipe it away. startForeground marks the
             * service as user-visible during loading and playback. FLAG_CANCEL_CURRENT discards
             * any earlier PendingIntent with the same request code before creating a new one.
             */
            public void setUpAsForeground(String artist ,String song, String playState){
                mNotification = new Notification(R.drawable.playbutton,
                                                 "" + playState + ": " + artist + " - "
                                                 + song, System.currentTimeMillis());
                mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                
                                                Intent newintent;
                                                if(GlobalSettings.currentView!= null){
                                                    newintent = new Intent();
                
                                                }
                                                else{
                                                    newintent = new Intent(this, Main.class);
                                                }
                PendingIntent contentIntent = PendingIntent.getActivity(this, R.layout.custom_audiomanagernotification,newintent,
                                                                        PendingIntent.FLAG_CANCEL_CURRENT);
                mNotification.contentIntent = contentIntent;
                SharedPreferences settings = getSharedPreferences(
                                                                  "GlobalSettings", Context.MODE_PRIVATE);
                mNotification.setLatestEventInfo(this,
                                                 "" + settings.getString("appName", "")
                                                 + " - " + playState,
                                                 "" + artist + " - " + song, contentIntent);
                
                // Uses the same id as updateNotification, so later updates overwrite this entry,
                // and stopForeground(true) elsewhere removes it.
                startForeground(R.layout.custom_audiomanagernotification,
                                mNotification);
            }
            @Override
            public void onDestroy() {
                // Frees the native player and any held Wi-Fi lock. Resetting mState to Retrieving
                // makes togglePlay ignore later calls.
                if (mMediaPlayer != null)
                    mMediaPlayer.release();
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
                mState = State.Retrieving;
            }
            
            public MediaPlayer getMediaPlayer(){
                return mMediaPlayer;
            }
            
            /**
             * Index of the loaded song in playlist, or -1 when none is loaded. playSong sets it,
             * playNext and playPrevious step it, and removeAllSongs resets it. removeSongAtIndex
             * leaves it unchanged, so removing an earlier entry makes it refer to the following
             * song.
             */
            int currentPosition = -1;
            
            /**
             * @param song
             *            the song to add
             */
            public void addSong(HashMap<String, Object> song){
                playlist.add(song);
            }
            /**
             * @param songs
             *            this is the array of songs.
             * @param removePrev
             *            if this is true we erase the previous playlist.
             */
            public void addSongs(ArrayList<HashMap<String, Object>> songs, boolean removePrev){
                // With removePrev false, the songs are appended after the existing ones and the
                // current index keeps its meaning.
                if(removePrev){
                    playlist.clear();
                }
                playlist.addAll(songs);
            }
            /**
             * @param songs
             *            this is the array of songs.
             * @param startPosition
             *            the position to start from.
             */
            public void addSongs(ArrayList<HashMap<String, Object>> songs, int startPosition){
                // startPosition indexes the combined list, not songs. With 2 existing entries,
                // passing 0 plays the old first song, and passing 2 plays the first added one.
                playlist.addAll(songs);
                playSong(startPosition);
            }
            /**
             * @param position The position of the Song to remove.
             */
            public void removeSongAtIndex(int position){
                // Removal is by index; a position outside 0..size-1 throws
                // IndexOutOfBoundsException.
                playlist.remove(position);
            }
            /**
             * Remove all songs.
             */
            public void removeAllSongs(){
                playlist.clear();
                currentPosition = -1;
                // reset returns the player to Idle, stopping any playback, so a later playSong can
                // set a new data source.
                mMediaPlayer.reset();
                mState = State.Stopped;
                stopForeground(true);
            }
            /**
             * Play Song in the MediaPlayer
             * @param position
             */
            public void playSong(int position){
                // setDataSource is only legal in the Idle state, so the player is reset first;
                // this also stops whatever was playing.
                mMediaPlayer.reset();
                mState = State.Loading;
                // The lock is held while a song loads, so a streamed source keeps Wi-Fi up even
                // with the screen off.
                if (wifiLock != null && !wifiLock.isHeld())
                    wifiLock.acquire();
                // A bad position throws here, before currentPosition or the metadata fields
                // change.
                HashMap<String, Object> song = playlist.get(position);
                
                currentPosition = position;

                // A missing key gives an empty string, so the notification then shows " - " around
                // the blanks.
                image = GenericViewController
                .getVarValueString(song, song, "i", "");
                artist = GenericViewController
                .getVarValueString(song, song, "d", "");
                this.song = GenericViewController
                .getVarValueString(song, song, "n", "");
                
                // The service goes foreground before preparation starts, so a slow network load is
                // shown as "Loading"; onPrepared later replaces it with "Playing".
                setUpAsForeground(artist, this.song, "Loading");
                
                // Speak to our listener and set our receiver stuff if available
                if(GlobalSettings.audioManager != null){
                    GlobalSettings.audioManager.setArtistSong(image,this.song,artist);
                    GlobalSettings.audioManager.updateControlState();
                }
                
                
                // Start Playing Sources from online
                if (song.get("m") != null) {
                    // An entry without an "m" value prepares nothing, so mState stays Loading and
                    // the Loading notification remains. Spaces are encoded so the source parses as
                    // a URI: "a b.mp3" becomes "a%20b.mp3".
                    String source = GenericViewController
                    .getString(song, "m").replaceAll(" ", "%20");
                    // check to see if container element pointed to internal resource
                    if (source.contains("http")) {
                        
                        // Any source containing "http" anywhere is streamed by URI; every other
                        // source is opened as a file from the APK assets.
                        try {
                            mMediaPlayer.setDataSource(this, Uri.parse(source));
                        } catch (IllegalArgumentException e) {
                            Toast.makeText(this, "Could not open media",
                                           Toast.LENGTH_SHORT).show();
                            return;
                        } catch (IllegalStateException e) {
                            // An IllegalStateException means the player was not Idle, so it is
                            // reset and the call is retried once. Only an IOException from the
                            // retry is caught; other exceptions propagate.
                            mMediaPlayer.reset();
                            try {
                                mMediaPlayer.setDataSource(this,
                                                           Uri.parse(source));
                            } catch (IOException e1) {
                                Toast.makeText(this, "Could not open media",
                                               Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (IOException e) {
                            Toast.makeText(this, "Could not open media",
                                           Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            
                            // Preparation runs asynchronously; the outcome arrives in onPrepared
                            // or onError.
                            mMediaPlayer.prepareAsync();
                        } catch (IllegalStateException e) {
                            // This is the same single reset-and-retry recovery, followed by one
                            // more prepareAsync.
                            mMediaPlayer.reset();
                            try {
                                mMediaPlayer.setDataSource(this,
                                                           Uri.parse(source));
                            } catch (IOException e1) {
                                Toast.makeText(this, "Could not open media",
                                               Toast.LENGTH_SHORT).show();
                                return;
                            }
                            mMediaPlayer.prepareAsync();
                        }
                        
                        
                        
                    } else {
                        AssetFileDescriptor afd = null;
                        try {
                            // openFd only opens assets stored uncompressed in the APK; a
                            // compressed asset throws an IOException and shows the toast.
                            afd = getAssets().openFd(source);
                        } catch (IOException e) {
                            Toast.makeText(this, "Could not open media",
                                           Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            // The offset and length select this asset's byte range inside the APK
                            // file that the descriptor points into.
                            mMediaPlayer.setDataSource(afd.getFileDescriptor(),
                                                       afd.getStartOffset(), afd.getLength());
                        } catch (IllegalArgumentException e) {
                            Toast.makeText(this, "Could not open media",
                                           Toast.LENGTH_SHORT).show();
                            return;
                        } catch (IllegalStateException e) {
                            mMediaPlayer.reset();
                            try {
                                mMediaPlayer.setDataSource(afd.getFileDescriptor(),
                                                           afd.getStartOffset(), afd.getLength());
                            } catch (IOException e1) {
                                Toast.makeText(this, "Could not open media",
                                               Toast.LENGTH_SHORT).show();
                                return;
                            }
                            
                        } catch (IOException e) {
                            Toast.makeText(this, "Could not open media",
                                           Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            mMediaPlayer.prepareAsync();
                        } catch (IllegalStateException e) {
                            // This reset-and-retry path also catches an IllegalArgumentException
                            // or IllegalStateException from the retried setDataSource, unlike the
                            // retries above.
                            mMediaPlayer.reset();
                            try {
                                mMediaPlayer.setDataSource(afd.getFileDescriptor(),
                                                           afd.getStartOffset(), afd.getLength());
                            } catch (IllegalArgumentException | IllegalStateException | IOException e1) {
                                Toast.makeText(this, "Could not open media",
                                               Toast.LENGTH_SHORT).show();
                                return;
                            }
                            
                            
                            mMediaPlayer.prepareAsync();
                        }
                        try {
                            // MediaPlayer takes its own duplicate of the descriptor in
                            // setDataSource, so closing it here does not interrupt the pending
                            // preparation.
                            afd.close();
                        } catch (IOException e) {
                        }
                        
                    }
                    
                    // Calls toggleEQWButton on the current view when it is a
                    // GenericViewController; this is reached only after an "m" source has been set
                    // up.
                    if (GlobalSettings.currentView instanceof GenericViewController)
                        ((GenericViewController) GlobalSettings.currentView)
                        .toggleEQWButton();

                }
                
                
            }
            /**
             * Play the next song in the list.
             */
            public void playNext(){
                // The index wraps to the first song after the last. With 4 songs at position 3 it
                // becomes 4, is reset to 0, and song 0 plays. On an empty playlist it becomes 0
                // and playSong throws.
                currentPosition++;
                
                if(currentPosition >= playlist.size()){
                    currentPosition = 0;
                    if(GlobalSettings.audioManager != null){
                        GlobalSettings.audioManager.playListAdapter.notifyDataSetChanged();
                    }
                    playSong(currentPosition);
                }else{
                    if(GlobalSettings.audioManager != null){
                        GlobalSettings.audioManager.playListAdapter.notifyDataSetChanged();
                    }
                    playSong(currentPosition);
                }
            }
            /**
             * Play the previous song in the list.
             */
            public void playPrevious(){
                // Within the first 3000 ms of a song, and when not on the first entry, it steps
                // back; otherwise it restarts the current song. At 2.5 s into song 2 it plays song
                // 1, at 10 s it replays song 2, and on song 0 it always replays song 0.
                if(mMediaPlayer.getCurrentPosition() < 3000 && currentPosition >= 1){
                    if(GlobalSettings.audioManager != null){
                        GlobalSettings.audioManager.playListAdapter.notifyDataSetChanged();
                    }
                    currentPosition--;
                    playSong(currentPosition);
                }else{
                    playSong(currentPosition);
                }
            }
            
            public void playLast(){
                // An empty playlist gives index -1, and playSong throws IndexOutOfBoundsException.
                playSong(playlist.size()-1);
            }
            
            
            public void togglePlay() {
                // We skip this if loading state
                if (mState.equals(State.Playing)) {
                    // Pausing also pauses the seek-bar thread, releases the Wi-Fi lock and leaves
                    // foreground, removing the notification.
                    if (GlobalSettings.audioManager != null && GlobalSettings.audioManager.seekBarThread != null)
                        GlobalSettings.audioManager.seekBarThread.onPause();
                    
                    mMediaPlayer.pause();
                    
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                    mState = State.Paused;
                    stopForeground(true);
                } else if (!mState.equals(State.Loading)
                           && !mState.equals(State.Retrieving)) {
                    // Resuming reverses each pause step and reposts the ongoing notification with
                    // "Playing".
                    if (GlobalSettings.audioManager != null && GlobalSettings.audioManager.seekBarThread != null)
                        GlobalSettings.audioManager.seekBarThread.onResume();
                    if (wifiLock != null && !wifiLock.isHeld())
                        wifiLock.acquire();
                    mMediaPlayer.start();
                    mState = State.Playing;
                    setUpAsForeground(artist, song, "Playing");
                }
                // This runs on every call, including the Loading and Retrieving cases that change
                // nothing above.
                if (GlobalSettings.currentView instanceof GenericViewController)
                    ((GenericViewController) GlobalSettings.currentView)
                    .toggleEQWButton();
            }
            
            public void stop() {
                // A stopped player cannot be restarted with start; playing again goes through
                // playSong, which resets and prepares anew.
                mMediaPlayer.stop();
                mState = State.Stopped;
                stopForeground(true);
            }
            
            public void seekMusicTo(int msec){
                // Seeks are dropped while a song is loading or before any song exists, because the
                // player is not yet prepared.
                if (mState.equals(State.Playing)||mState.equals(State.Paused)){
                    mMediaPlayer.seekTo(msec);
                }
            }
            
            public int getMusicDuration(){
                // Avoids calling getDuration on a player that is unprepared or still preparing.
                if (mState.equals(State.Loading)||mState.equals(State.Retrieving))
                    return 0;
                else
                    return mMediaPlayer.getDuration();
            }
            
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Converts the percentage to milliseconds: a 200000 ms song buffered to 45% gives
                // 90000. Multiplying before dividing keeps precision. While Loading the duration
                // is 0, so the result is 0.
                setBufferPosition(((getMusicDuration() * percent) / 100));
            }
            
            /**
             * Class for clients to access.  Because we know this service always
             * runs in the same process as its clients, we don't need to deal with
             * IPC.
             */
            public class LocalBinder extends Binder {
                public MusicService getService() {
                    return MusicService.this;
                }
            }
            
            // This is the object that receives interactions from clients.
            private final IBinder mBinder = new LocalBinder();
            
            }
