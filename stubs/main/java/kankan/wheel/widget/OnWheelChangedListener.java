/*
 * Stand-in for the android-wheel library (kankan.wheel), which no registry serves: written from
 * this app's calls.
 */
package kankan.wheel.widget;

/**
 * Told of every change of the current item, set in code or by a drag, fling or tap.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
