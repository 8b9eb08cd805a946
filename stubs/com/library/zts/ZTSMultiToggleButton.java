// Replaces the maker's com.library.zts.ZTSMultiToggleButton (not served): a Button (usable in XML
// layouts) that shows one of its states (text and, when given, a drawable as background), moves
// to the next state on each click, keeps the selected index, and then calls the click listener
// the app set.
package com.library.zts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class ZTSMultiToggleButton extends Button {

	public static class StateItem {
		String text;
		final Drawable drawable;
		final String key;

		public StateItem(String text, Drawable drawable, String key) {
			this.text = text;
			this.drawable = drawable;
			this.key = key;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	private StateItem[] states = new StateItem[0];
	private int current;
	private boolean showToastOnClick;
	private OnClickListener listener;
	private final Drawable defaultBackground;

	public ZTSMultiToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		defaultBackground = getBackground();
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (states.length == 0 || !isEnabled())
					return;
				toState((current + 1) % states.length);
				if (showToastOnClick && !ZTSPacket.isStrEmpty(states[current].text))
					Toast.makeText(getContext(), states[current].text, Toast.LENGTH_SHORT).show();
				if (listener != null)
					listener.onClick(v);
			}
		});
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		listener = l;
	}

	public void setShowToastOnClick(boolean show) {
		showToastOnClick = show;
	}

	public void initButton(StateItem[] states, int index) {
		this.states = states;
		toState(index >= 0 && index < states.length ? index : 0);
	}

	/** Starts on the state with this key, or on the first one when no state has it. */
	public void initButton(StateItem[] states, String key) {
		this.states = states;
		int index = getStateIndexByKey(key);
		toState(index >= 0 ? index : 0);
	}

	/** Selects the state with this key; an unknown key leaves the state as it is. */
	public void toStateByKey(String key) {
		int index = getStateIndexByKey(key);
		if (index >= 0)
			toState(index);
	}

	public int getStateIndexByKey(String key) {
		for (int i = 0; i < states.length; i++)
			if (ZTSPacket.cmpString(states[i].key, key))
				return i;
		return -1;
	}

	public String getCurrentStateKey() {
		return states.length == 0 ? null : states[current].key;
	}

	private void toState(int index) {
		if (states.length == 0)
			return;
		current = index;
		StateItem state = states[index];
		setText(state.text);
		setBackground(state.drawable != null ? state.drawable : defaultBackground);
	}
}
