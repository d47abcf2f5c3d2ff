/*
 * Stand-in for the kankan.wheel widget library: only what this app calls.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * The numbers min to max are the wheel's items.
 */
public class NumericWheelAdapter {

    private final int minValue, maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    public String getItemText(int index) {
        return String.valueOf(minValue + index);
    }
}
