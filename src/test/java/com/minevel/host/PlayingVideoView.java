package com.minevel.host;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;

/**
 * A VideoView that plays its video through a MediaPlayer, as on a device: the host's media player
 * prepares it (it knows the media's length), the view's listeners hear it prepared, and completed
 * at its length.
 */
@Implements(VideoView.class)
public class PlayingVideoView extends ShadowVideoView {
	@RealObject
	VideoView view;

	@Implementation
	@Override
	protected void setVideoURI(Uri uri) {
		super.setVideoURI(uri);
		MediaPlayer player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// The app's listener runs first. The video starts only if start() was already
				// asked for while it prepared.
				if (getOnPreparedListener() != null) getOnPreparedListener().onPrepared(mp);
				if (getCurrentVideoState() == START) mp.start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// The view forwards completion only; its own state is left unchanged.
				if (getOnCompletionListener() != null) getOnCompletionListener().onCompletion(mp);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return getOnErrorListener() != null && getOnErrorListener().onError(mp, what, extra);
			}
		});
		try {
			player.setDataSource(view.getContext(), uri);
		} catch (IOException e) {
			// Rethrown unchecked because setVideoURI declares no exception.
			throw new RuntimeException(e);
		}
		// Prepared is reported later, through the looper, not during this call.
		player.prepareAsync();
	}
}
