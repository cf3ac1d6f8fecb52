// Stand-in for the android-wheel library's WheelView (kankan.wheel.widget), which no registry serves:
// a small working wheel that draws its adapter's items as text around the current one, and lets the
// user scroll or fling between them.
package kankan.wheel.widget;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;

	private ArrayWheelAdapter<?> viewAdapter;
	private int currentItem = 0;
	/** How far (px) the wheel is scrolled past the current item; positive towards the next one. */
	private float offset = 0;
	private int itemHeight;
	private int lastScrollerY;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint centerPaint = new Paint();

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrollByPixels(distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastScrollerY = 0;
				scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
				invalidate();
				return true;
			}
		});
		textPaint.setColor(0xFF000000);
		textPaint.setTextAlign(Paint.Align.CENTER);
		centerPaint.setColor(0x40000000);
	}

	/**
	 * Takes the concrete ArrayWheelAdapter, where the android-wheel WheelView takes the
	 * WheelViewAdapter interface. This stub also has no cyclic mode and no changing, scrolling or
	 * clicking listeners.
	 */
	public void setViewAdapter(ArrayWheelAdapter<?> viewAdapter) {
		this.viewAdapter = viewAdapter;
		textPaint.setTextSize(viewAdapter.getTextSizePx());
		itemHeight = (int) (viewAdapter.getTextSizePx() * 2);
		setCurrentItem(currentItem);
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		scroller.forceFinished(true);
		// An out-of-range index is clamped to the first or last item here, whereas the
		// android-wheel WheelView ignores such an index on a wheel that is not cyclic.
		currentItem = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		offset = 0;
		invalidate();
	}

	private void scrollByPixels(float dy) {
		int last = viewAdapter.getItemsCount() - 1;
		offset += dy;
		while (offset > itemHeight / 2f && currentItem < last) {
			currentItem++;
			offset -= itemHeight;
		}
		while (offset < -itemHeight / 2f && currentItem > 0) {
			currentItem--;
			offset += itemHeight;
		}
		if ((currentItem == 0 && offset < 0) || (currentItem == last && offset > 0)) {
			offset = 0;
			scroller.forceFinished(true);
		}
		invalidate();
	}

	/** Settles the wheel on the current item. */
	private void justify() {
		if (Math.abs(offset) < 1) {
			offset = 0;
			invalidate();
			return;
		}
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, Math.round(-offset), 200);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			scrollByPixels(y - lastScrollerY);
			lastScrollerY = y;
			if (scroller.isFinished())
				justify();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (viewAdapter == null)
			return false;
		if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP && scroller.isFinished())
			justify();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textWidth = 0;
		for (int i = 0; viewAdapter != null && i < viewAdapter.getItemsCount(); i++)
			textWidth = Math.max(textWidth, textPaint.measureText(viewAdapter.getItemText(i).toString()));
		setMeasuredDimension(resolveSize((int) textWidth + itemHeight, widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFF0F0F0);
		if (viewAdapter == null)
			return;
		float center = getHeight() / 2f;
		canvas.drawRect(0, center - itemHeight / 2f, getWidth(), center + itemHeight / 2f, centerPaint);
		int half = getHeight() / itemHeight / 2 + 1;
		for (int i = Math.max(0, currentItem - half); i <= currentItem + half && i < viewAdapter.getItemsCount(); i++) {
			float y = center + (i - currentItem) * itemHeight - offset;
			textPaint.setAlpha(i == currentItem ? 255 : 120);
			canvas.drawText(viewAdapter.getItemText(i).toString(), getWidth() / 2f, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
		}
	}
}
