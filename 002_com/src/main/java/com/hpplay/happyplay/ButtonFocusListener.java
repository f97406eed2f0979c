/*
 * Recolours one button's text when it gains or loses focus, using one colour while focused and
 * another once focus moves away.
 */
package com.hpplay.happyplay;

import android.view.View;
import android.widget.Button;

final class ButtonFocusListener implements View.OnFocusChangeListener {
	ButtonFocusListener(DialogBuilder dialogBuilder, Button button) {
		this.button = button;
	}

	private final Button button;

	public final void onFocusChange(View view, boolean hasFocus) {
		if(hasFocus) {
			this.button.setTextColor(0xFFD8D8D8);
		} else {
			this.button.setTextColor(0xFFA1A1A1);
		}
		
	}
}
