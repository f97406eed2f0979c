package com.hpplay.happyplay;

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
        // Passes -2 (DialogInterface.BUTTON_NEGATIVE) and then dismisses. A null listener throws
        // before the dismiss runs.
        owner.negativeListener.onClick(dialog, -2);
        dialog.dismiss();
    }
}
