package com.hpplay.happyplay;

import android.content.DialogInterface;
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
        // Dismisses after calling the listener. A null listener throws
        // before the dismiss runs.
        owner.positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
    }
}
