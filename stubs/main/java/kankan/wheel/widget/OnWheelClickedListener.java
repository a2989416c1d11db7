/*
 * Stand-in for the android-wheel library (kankan.wheel), which no registry serves: written from
 * this app's calls.
 */
package kankan.wheel.widget;

/**
 * Told of a tap on a visible item, with that item's index.
 */
public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
