/*
 * Stand-in for the android-wheel library (kankan.wheel), which no registry serves: written from
 * this app's calls.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Shows the numbers from min to max, item i being min + i, plainly or through a format such as
 * "%02d".
 */
public class NumericWheelAdapter implements WheelViewAdapter {
	private final int min;
	private final int max;
	private final String format;

	public NumericWheelAdapter(Context context, int min, int max) {
		this(context, min, max, null);
	}

	public NumericWheelAdapter(Context context, int min, int max, String format) {
		this.min = min;
		this.max = max;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return max - min + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		// There is no range check: android-wheel gives null outside 0..count-1, while this always
		// returns min + index.
		int value = min + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
