package com.tallator.config;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * On/off control. A tap flips the state and tells the listener; setSwitchState only sets it.
 */
public class SwitchButton extends ToggleButton {

	public interface OnChangeListener {
		void onChange(SwitchButton sb, boolean state);
	}

	private OnChangeListener mListener;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}

	public void setSwitchState(boolean state) {
		setChecked(state);
	}

	@Override
	public void toggle() {
		super.toggle();
		if (mListener != null) {
			mListener.onChange(this, isChecked());
		}
	}
}
