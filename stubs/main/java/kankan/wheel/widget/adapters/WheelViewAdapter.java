/*
 * Stand-in for the android-wheel library (kankan.wheel), which no registry serves: written from
 * this app's calls.
 */
package kankan.wheel.widget.adapters;

/**
 * The items a WheelView shows.
 */
public interface WheelViewAdapter {
	int getItemsCount();

	/**
	 * android-wheel's interface has no getItemText; it hands out item views.
	 */
	CharSequence getItemText(int index);
}
