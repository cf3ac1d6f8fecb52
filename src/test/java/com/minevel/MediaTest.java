/*
 * Robolectric tests that drive the music and video screens by tapping labels through the test
 * host. They then check the music service's playlist and position, which are read by reflection,
 * along with its state, the player dialog's views and the posted notification. Before each test
 * every track URL gets a shadow media info of 5000 ms duration and a 1000 ms preparation delay. So
 * advancing the main looper 1000 ms turns a song from Loading to Playing, and 5000 ms more ends
 * it. The service and the dialog are reached through shared GlobalSettings fields.
 */
package com.minevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.AudioManager;
import com.minevel.Utilities.GIFEQView;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.VideoPlayer;
import com.minevel.Utilities.VimeoPlayer;
import com.minevel.host.AppHost;
import com.minevel.host.AppTest;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MediaTest extends AppTest {

	/**
	 * Base URL for every registered media file; a URL the app plays must equal D plus the file
	 * name exactly for the shadow player to find its info.
	 */
	static final String D = "http://127.0.0.1:8765/d/";

	@Before
	public void media() {
		// Runs before every test, so each file is known to the shadow player with 5000 ms duration
		// and 1000 ms preparation delay.
		for (String name : new String[] {"media-song1.mp3", "media-song2.mp3", "media-song3.mp3", "media-radio.mp3", "media-town.mp4", "media-vimeo-slopes.mp4"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(D + name), new ShadowMediaPlayer.MediaInfo(5000, 1000));
	}

	/**
	 * Each label must be on screen when it is tapped, so the items go in the order the screens
	 * appear.
	 */
	void open(String... items) {
		host.start();
		host.tap("Music and video");
		for (String item : items) host.tap(item);
	}

	/**
	 * The service is taken from the global setting the app keeps it in, not from a binding.
	 */
	MusicService music() {
		return GlobalSettings.mediaController;
	}

	/**
	 * Reads the service's private field by reflection, so renaming that field breaks these tests;
	 * each entry is a map with single-letter keys.
	 */
	ArrayList<HashMap<String, Object>> playlist() {
		return ReflectionHelpers.getField(music(), "playlist");
	}

	/**
	 * Also read by reflection; the tests expect -1 when no song is selected, for example after the
	 * playlist is cleared.
	 */
	int position() {
		return ReflectionHelpers.getField(music(), "currentPosition");
	}

	/** The song names of the playlist, and the one playing. */
	String songs() {
		// For example, two songs with the second selected give "Pirin Morning, Old Town Waltz, at
		// 1", and an empty list gives "at -1".
		StringBuilder out = new StringBuilder();
		for (HashMap<String, Object> song : playlist()) out.append(song.get("n")).append(", ");
		return out + "at " + position();
	}

	void time(long ms) {
		// Runs every delayed main-thread message due within the window, such as a preparation
		// finishing or a song completing, before the host settles.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.settle();
	}

	String notification() {
		// The notification is looked up under the id equal to the layout resource; the method
		// returns its ticker text, or null when none is posted.
		Notification shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.layout.custom_audiomanagernotification);
		return shown == null ? null : shown.tickerText.toString();
	}

	AudioManager player() {
		// A dialog that is still referenced but not showing counts as absent.
		return GlobalSettings.audioManager != null && GlobalSettings.audioManager.isShowing() ? GlobalSettings.audioManager : null;
	}

	String text(int id) {
		// Only valid while player() is non-null.
		return ((TextView) player().findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search for the first GIFEQView. The loop condition rechecks instanceof, so a
	 * plain view ends the search at once and yields null.
	 */
	static View eq(View view) {
		if (view instanceof GIFEQView) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = eq(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	View eqButton() {
		// Searches the whole window of the current activity, not just its content view.
		return eq(host.current().getWindow().getDecorView());
	}

	@Test
	public void playlistActionsPlaySongsInOrderWithTheirNotification() {
		// Tapping one song of the album puts all three in the playlist and selects the tapped one,
		// at index 0.
		open("Bansko songs", "Pirin Morning");
		assertEquals("Pirin Morning, Old Town Waltz, Gondola Ride, at 0", songs());
		// Within the 1000 ms preparation delay the service reports Loading, and so does the
		// foreground notification.
		assertEquals(MusicService.State.Loading, music().mState);
		assertEquals("Loading: Bansko Brass - Pirin Morning", shadowOf(music()).getLastForegroundNotification().tickerText.toString());
		time(1000);
		assertEquals(MusicService.State.Playing, music().mState);
		assertEquals("Playing: Bansko Brass - Pirin Morning", notification());
		// 5000 ms is the song's full duration, so completion moves on to the next song, which
		// starts loading.
		time(5000);
		assertEquals("Loading: Razlog Strings - Old Town Waltz", notification());
		time(1000);
		assertEquals("Playing: Razlog Strings - Old Town Waltz", notification());

		// The dialog covers the list, so it is closed before each tap on the list.
		host.tap(player().findViewById(R.id.CloseButton));
		// Queue all appends the three songs again; the current position stays at 1.
		host.tap("Queue all");
		assertEquals("Pirin Morning, Old Town Waltz, Gondola Ride, Pirin Morning, Old Town Waltz, Gondola Ride, at 1", songs());
		assertNotNull(player());
		host.tap(player().findViewById(R.id.CloseButton));
		// Replace all puts back just the three songs and keeps position 1.
		host.tap("Replace all");
		assertEquals("Pirin Morning, Old Town Waltz, Gondola Ride, at 1", songs());
		host.tap(player().findViewById(R.id.CloseButton));
		// Tapping a song in the list appends it without moving the position.
		host.tap("Gondola Ride");
		assertEquals("Pirin Morning, Old Town Waltz, Gondola Ride, Gondola Ride, at 1", songs());
		host.tap(player().findViewById(R.id.CloseButton));
		// This tap both appends Old Town Waltz and jumps to it at index 4, which starts it
		// loading.
		host.tap("Old Town Waltz");
		assertEquals("Pirin Morning, Old Town Waltz, Gondola Ride, Gondola Ride, Old Town Waltz, at 4", songs());
		assertEquals("Loading: Razlog Strings - Old Town Waltz", notification());

		host.tap(player().findViewById(R.id.CloseButton));
		host.back();
		// The station is appended at index 5, and its "d" value leads the ticker, before the
		// station name.
		host.tap("Bansko FM");
		assertEquals(6, playlist().size());
		assertEquals(5, position());
		assertEquals("Live from the square", playlist().get(5).get("d"));
		time(1000);
		assertEquals("Playing: Live from the square - Bansko FM", notification());
		// a second start command keeps the player that plays
		MediaPlayer playing = music().getMediaPlayer();
		// A repeated start command with start id 2 and the same intent must not replace the
		// current player.
		music().onStartCommand(GlobalSettings.musicServiceIntent, 0, 2);
		assertSame(playing, music().getMediaPlayer());
		assertTrue(playing.isPlaying());
		host.tap(player().findViewById(R.id.CloseButton));
		// Previous and Next step the position by one.
		host.tap("Previous song");
		assertEquals(4, position());
		host.tap("Next song");
		assertEquals(5, position());
		// Clearing empties the list, resets the position to -1, stops the service and removes the
		// notification.
		host.tap("Clear the playlist");
		assertEquals("at -1", songs());
		assertEquals(MusicService.State.Stopped, music().mState);
		assertNull(notification());
		// Player still opens the dialog with an empty playlist.
		host.tap("Player");
		assertNotNull(player());
	}

	@Test
	public void playerDialogShowsTheSongMovesItsSeekBarAndOpensFromTheEqButton() {
		open("Bansko songs");
		// No EQ view exists before anything has been played.
		assertNull(eqButton());
		host.tap("Pirin Morning");
		assertEquals("Pirin Morning", text(R.id.AudioManagerSong));
		assertEquals("Bansko Brass", text(R.id.AudioManagerArtist));
		// The dialog lists the playlist as "song - artist".
		assertNotNull(host.find("Gondola Ride - Bansko Brass"));
		final ImageView album = (ImageView) player().findViewById(R.id.AlbumImage);
		// The album image arrives asynchronously, so the test waits for it rather than asserting
		// at once.
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return album.getDrawable() != null;
			}
		});
		// While the song is loading, the progress spinner shows and the play/pause button is
		// hidden.
		assertEquals(View.VISIBLE, player().findViewById(android.R.id.progress).getVisibility());
		assertEquals(View.INVISIBLE, player().findViewById(R.id.ControlButton).getVisibility());
		assertNotNull(eqButton());

		// After the 1000 ms preparation the button appears, and the seek bar's maximum equals the
		// 5000 ms duration.
		time(1000);
		assertEquals(View.VISIBLE, player().findViewById(R.id.ControlButton).getVisibility());
		final SeekBar seekBar = (SeekBar) player().findViewById(R.id.SeekBar);
		assertEquals(5000, seekBar.getMax());
		// The bar is updated by the dialog over time, so after advancing 2000 ms the test waits
		// until progress catches up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return seekBar.getProgress() >= 2000;
			}
		});

		// The control button toggles the state between Paused and Playing.
		host.tap(player().findViewById(R.id.ControlButton));
		assertEquals(MusicService.State.Paused, music().mState);
		host.tap(player().findViewById(R.id.ControlButton));
		assertEquals(MusicService.State.Playing, music().mState);

		// Gondola Ride is the third song, so selecting it in the dialog sets the position to 2.
		host.tap("Gondola Ride - Bansko Brass");
		time(200); // the list view clicks its item once the pressed state has shown
		assertEquals("Gondola Ride", text(R.id.AudioManagerSong));
		assertEquals(2, position());

		// Closing clears the global dialog reference; the EQ view then reopens the dialog.
		host.tap(player().findViewById(R.id.CloseButton));
		assertNull(GlobalSettings.audioManager);
		host.tap(eqButton());
		assertEquals("Gondola Ride", text(R.id.AudioManagerSong));
		assertNull(host.find("Old Town Waltz"));   // the dialog's window takes the touches, not the list under it
		host.back();   // Back closes the dialog first
		assertNull(GlobalSettings.audioManager);
		assertNotNull(host.find("Old Town Waltz"));

		// The second Back leaves the songs list for the menu, where the EQ view is still present.
		host.back();
		assertNotNull(host.find("Music and video"));
		assertNotNull(eqButton());
	}

	@Test
	public void videosPlayInTheVideoPlayersAndYouTubeLinksInTheYouTubeApp() {
		// A plain video opens the VideoPlayer activity, whose VideoView is given the registered
		// URL.
		open("Town video");
		assertTrue(host.current() instanceof VideoPlayer);
		VideoView video = (VideoView) host.current().findViewById(R.id.videoPlayer);
		assertEquals(D + "media-town.mp4", shadowOf(video).getVideoURIString());
		// "Loading..." stays until the shadow player finishes its 1000 ms preparation.
		assertNotNull(host.find("Loading..."));
		time(1000);   // the device's player prepares the video
		assertNull(host.find("Loading..."));
		assertTrue(video.isPlaying());
		host.back();

		// The Vimeo entry opens its own activity but also plays a registered mp4 from D.
		host.tap("Vimeo video");
		assertTrue(host.current() instanceof VimeoPlayer);
		video = (VideoView) host.current().findViewById(R.id.videoPlayer);
		assertEquals(D + "media-vimeo-slopes.mp4", shadowOf(video).getVideoURIString());
		time(1000);
		host.back();

		// no YouTube app: the video player, which finds no stream for it
		host.tap("YouTube video");
		assertTrue(host.current() instanceof VideoPlayer);
		assertNotNull(host.find("Could not play video"));
		host.tap("OK");
		assertNotNull(host.find("Music and video"));

		// The fake YouTube activity gets a VIEW filter for the vnd.youtube scheme so that the
		// package manager resolves the app's intent to it.
		ComponentName youtube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.WatchActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("vnd.youtube");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(youtube);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(youtube, filter);
		host.tap("YouTube video");
		// The intent the app sent out of itself last.
		Intent sent = host.outsideIntents.get(host.outsideIntents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals("vnd.youtube:bansko2012", sent.getDataString());
		assertEquals(youtube, sent.getComponent());
		// an embed link names the video in its path
		((GenericViewController) GlobalSettings.currentView).pv_(new ArrayList<String>(Arrays.asList("http://www.youtube.com/embed/bansko2013")));
		// Settling lets the controller's work run before the sent intent is read.
		host.settle();
		assertEquals("vnd.youtube:bansko2013", host.outsideIntents.get(host.outsideIntents.size() - 1).getDataString());
	}

	@Test
	public void playlistRules() {
		open("Bansko songs");
		GenericViewController songs = (GenericViewController) GlobalSettings.currentView;
		// Queueing twice appends the album twice without selecting anything, so the position stays
		// -1 and the state is Retrieving.
		songs.mpaaq(null);
		songs.mpaaq(null);
		assertEquals("Pirin Morning, Old Town Waltz, Gondola Ride, Pirin Morning, Old Town Waltz, Gondola Ride, at -1", songs());
		assertEquals(MusicService.State.Retrieving, music().mState);
		// Replacing leaves one copy of the three songs.
		songs.mpraq(null);
		assertEquals(3, playlist().size());
		// With three songs the last index is 2, so "3" adds nothing.
		songs.apq_(new ArrayList<String>(Arrays.asList("3")));
		assertEquals(3, playlist().size());
		// "1" picks the album's second song, Old Town Waltz; it is appended at index 3 and
		// selected.
		songs.anpq_(new ArrayList<String>(Arrays.asList("1")));
		assertEquals("Pirin Morning, Old Town Waltz, Gondola Ride, Old Town Waltz, at 3", songs());

		// next at the end goes round to the first song; previous on the first song plays it again
		songs.next(null);
		assertEquals(0, position());
		songs.prev(null);
		assertEquals(0, position());
		// Next and then Previous at once is within three seconds of the start, so the position
		// returns to 0.
		songs.next(null);
		songs.prev(null);
		assertEquals(0, position());
		// three seconds into a song, previous starts it again
		songs.next(null);
		// 4000 ms is 1000 ms of preparation plus 3000 ms played, so Previous restarts song 1
		// instead of going back.
		time(4000);
		songs.prev(null);
		assertEquals(1, position());

		// after the last song the music stops
		songs.anpq_(new ArrayList<String>(Arrays.asList("2")));
		time(1000 + 5000);
		assertEquals(4, position());
		assertFalse(music().getMediaPlayer().isPlaying());

		// a song from the app's assets
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			public String toString(FileDescriptor fd, long offset) {
				return "asset";
			}
		});
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(5000, 1000));
		// The ticker shows the second argument before the first; the third argument is not a URL
		// under D and plays only through the descriptor path.
		songs.amnpq_d_m_i_l_(new ArrayList<String>(Arrays.asList("Town bells", "Bansko", "clock.png", "", "")));
		time(1000);
		assertEquals(5, position());
		assertEquals("Playing: Bansko - Town bells", notification());

		// a song the player can't open, on a player that keeps a device's state rules: it says so, the app goes on
		shadowOf(music().getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		ShadowMediaPlayer.addException(DataSource.toDataSource(D + "media-lost.mp3"), new IOException("no such song"));
		songs.amnpq_d_m_i_l_(new ArrayList<String>(Arrays.asList("Lost song", "Nobody", D + "media-lost.mp3", "", "")));
		// The failure shows a toast, yet the entry is still appended and selected at index 6.
		assertEquals("Could not open media", ShadowToast.getTextOfLatestToast());
		assertEquals(6, position());
	}
}
