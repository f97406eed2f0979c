package com.hpplay.happyplay;

import android.view.View;
import android.widget.Button;

final class PositiveFocusListener implements View.OnFocusChangeListener {
    private final Button button;

    PositiveFocusListener(DialogBuilder owner, Button button) {
        this.button = button;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Focused text is a brighter grey (0xFFD8D8D8) than unfocused text (0xFFA1A1A1), so the
        // focused button stands out.
        if (hasFocus) {
            button.setTextColor(0xFFD8D8D8);
        } else {
            button.setTextColor(0xFFA1A1A1);
        }
    }
}
