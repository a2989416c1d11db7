/*
 * Stand-in for the android-wheel library (kankan.wheel), which no registry serves: written from
 * this app's calls.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * A vertical list of its adapter's items with the current one centred. A drag or fling moves it
 * and it settles on an item; a tap on a visible item reports that item.
 */
public class WheelView extends View {
	/**
	 * This stub always shows five rows. The library's wheel takes the count from setVisibleItems,
	 * with five as its default.
	 */
	private static final int VISIBLE_ITEMS = 5;
	private static final int FRAME_MILLIS = 16;
	private static final int SETTLE_MILLIS = 300;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private boolean isCyclic = false;

	/** How far, in pixels, the items are moved down from the centred position. */
	private float offset = 0;
	private boolean isScrolling = false;
	private int lastScrollerY;

	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();
	private final float itemHeight;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
		textPaint.setTextAlign(Paint.Align.CENTER);
		bandPaint.setColor(Color.rgb(0x44, 0x55, 0x99));
		itemHeight = textPaint.getTextSize() * 2;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				scrollBy(-distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				lastScrollerY = 0;
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
				post(animation);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int row = Math.round((e.getY() - getHeight() / 2f - offset) / itemHeight);
				int index = normalise(currentItem + row);
				if (index >= 0) {
					for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(clickingListeners)) {
						listener.onItemClicked(WheelView.this, index);
					}
				}
				return true;
			}
		});
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Out-of-range indexes wrap round on a cyclic wheel and are clamped to the ends otherwise.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		// A non-cyclic wheel clamps an out-of-range index to its ends here. The library's wheel
		// leaves the current item unchanged in that case.
		index = isCyclic ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
		offset = 0;
		changeCurrentItem(index);
		invalidate();
	}

	/**
	 * With animated set, the wheel rolls to the item, between scrolling started and finished.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (!animated || count == 0) {
			setCurrentItem(index);
			return;
		}
		int steps = index - currentItem;
		if (isCyclic && Math.abs(steps) > count / 2) {
			steps += steps > 0 ? -count : count;
		}
		startScrolling();
		lastScrollerY = 0;
		scroller.forceFinished(true);
		scroller.startScroll(0, 0, 0, Math.round(-steps * itemHeight - offset), SETTLE_MILLIS);
		post(animation);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	/** The item index shown at a position, or -1 where a non-cyclic wheel has none. */
	private int normalise(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return -1;
		}
		if (isCyclic) {
			return ((index % count) + count) % count;
		}
		return index >= 0 && index < count ? index : -1;
	}

	private void changeCurrentItem(int index) {
		int old = currentItem;
		if (old != index) {
			currentItem = index;
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, old, index);
			}
		}
	}

	private void startScrolling() {
		if (!isScrolling) {
			isScrolling = true;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (isScrolling) {
			isScrolling = false;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
	}

	/**
	 * Moves the items down by dy pixels; past half an item the current item steps. A non-cyclic
	 * wheel stops half an item beyond its ends.
	 */
	private void scrollBy(float dy) {
		offset += dy;
		while (offset > itemHeight / 2) {
			if (normalise(currentItem - 1) < 0) {
				offset = itemHeight / 2;
				break;
			}
			offset -= itemHeight;
			changeCurrentItem(normalise(currentItem - 1));
		}
		while (offset < -itemHeight / 2) {
			if (normalise(currentItem + 1) < 0) {
				offset = -itemHeight / 2;
				break;
			}
			offset += itemHeight;
			changeCurrentItem(normalise(currentItem + 1));
		}
		invalidate();
	}

	/** Rolls back to the centre of the current item, or ends the scroll when it is there. */
	private void settle() {
		if (Math.abs(offset) >= 1) {
			lastScrollerY = 0;
			scroller.startScroll(0, 0, 0, Math.round(-offset), SETTLE_MILLIS);
			post(animation);
		} else {
			offset = 0;
			invalidate();
			finishScrolling();
		}
	}

	private final Runnable animation = new Runnable() {
		@Override
		public void run() {
			removeCallbacks(this);
			boolean running = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			scrollBy(y - lastScrollerY);
			lastScrollerY = y;
			if (running && !scroller.isFinished()) {
				postDelayed(this, FRAME_MILLIS);
			} else {
				settle();
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			scroller.forceFinished(true);
			removeCallbacks(animation);
		}
		gestureDetector.onTouchEvent(event);
		// A drag without a fling settles at once; a fling settles when its animation ends.
		if (event.getAction() == MotionEvent.ACTION_UP && isScrolling && scroller.isFinished()) {
			settle();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize((int) (textPaint.getTextSize() * 4), widthMeasureSpec);
		int height = resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The library's wheel lays out each item as a view from its adapter and paints a centre
		// frame and shading over them. This stub draws only each item's text, on a flat background
		// with a plain band.
		canvas.drawColor(Color.rgb(0x22, 0x22, 0x22));
		float centreY = getHeight() / 2f;
		canvas.drawRect(0, centreY - itemHeight / 2, getWidth(), centreY + itemHeight / 2, bandPaint);
		int rows = (int) Math.ceil(getHeight() / itemHeight / 2) + 1;
		float baseline = (textPaint.descent() + textPaint.ascent()) / 2;
		for (int row = -rows; row <= rows; row++) {
			int index = normalise(currentItem + row);
			if (index < 0) {
				continue;
			}
			textPaint.setColor(row == 0 ? Color.WHITE : Color.LTGRAY);
			canvas.drawText(viewAdapter.getItemText(index).toString(), getWidth() / 2f, centreY + row * itemHeight + offset - baseline, textPaint);
		}
	}
}
