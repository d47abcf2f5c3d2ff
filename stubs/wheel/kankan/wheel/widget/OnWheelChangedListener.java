/*
 * Stand-in for the kankan.wheel widget library: only what this app calls.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
