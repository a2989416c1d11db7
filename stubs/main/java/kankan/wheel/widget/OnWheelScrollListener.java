/*
 * Stand-in for the android-wheel library (kankan.wheel), which no registry serves: written from
 * this app's calls.
 */
package kankan.wheel.widget;

/**
 * Told when a drag, fling or animated move begins and once the wheel has settled on an item.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
