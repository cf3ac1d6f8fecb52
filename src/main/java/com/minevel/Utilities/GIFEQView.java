package com.minevel.Utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import com.minevel.Dolphin.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * The animated equalizer shown in the navigation bar while music plays: plays the GIF R.drawable.eqw in a loop,
 * scaled to the view. Where the GIF can't be decoded as a movie, the drawable is shown still.
 */
public class GIFEQView extends View {
	
	Movie movie;
	Drawable still;
	long movieStart = 0;
	
	public GIFEQView(Context context) {
		super(context);
		InputStream gif = context.getResources().openRawResource(R.drawable.eqw);
		movie = Movie.decodeStream(gif);
		try {
			gif.close();
		} catch (IOException e) {
		}
		if (movie == null)
			still = context.getResources().getDrawable(R.drawable.eqw);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		
		if (movie == null) {
			still.setBounds(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
			still.draw(canvas);
			return;
		}
		
		long now = SystemClock.uptimeMillis();
		if (movieStart == 0)
			movieStart = now;
		int duration = movie.duration();
		if (duration == 0)
			duration = 1000;
		movie.setTime((int)((now - movieStart) % duration));
		
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		canvas.scale((float)width / movie.width(), (float)height / movie.height());
		movie.draw(canvas, 0, 0);
		canvas.restore();
		invalidate();
	}
}
