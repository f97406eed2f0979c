package com.hpplay.happyplay;

import android.view.View;

final class PositiveClickListener implements View.OnClickListener {
    private DialogBuilder owner;
    private final CustomDialog dialog;

    PositiveClickListener(DialogBuilder owner, CustomDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Passes -1 (DialogInterface.BUTTON_POSITIVE) and then dismisses. A null listener throws
        // before the dismiss runs.
        owner.positiveListener.onClick(dialog, -1);
        dialog.dismiss();
    }
}
