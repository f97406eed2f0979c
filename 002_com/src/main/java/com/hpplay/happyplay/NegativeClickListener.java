package com.hpplay.happyplay;

import android.content.DialogInterface;
import android.view.View;

final class NegativeClickListener implements View.OnClickListener {
    private DialogBuilder owner;
    private final CustomDialog dialog;

    NegativeClickListener(DialogBuilder owner, CustomDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Dismisses after calling the listener. A null listener throws
        // before the dismiss runs.
        owner.negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        dialog.dismiss();
    }
}
