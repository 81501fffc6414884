package com.cydelor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cydelor.makeup.R;

public class DialogUtil {
    /**
     * A dialog on the dialog_back layout with the given text; the listeners get the confirm and
     * cancel clicks and decide themselves when it closes.
     */
    public static Dialog createConfirmDialog(Context context, String text, View.OnClickListener confirm,
                                             View.OnClickListener cancel) {
        Dialog dialog = new Dialog(context, R.style.Theme_dialog);
        dialog.setContentView(R.layout.dialog_back);
        ((TextView) dialog.findViewById(R.id.alter_dialog_main_text)).setText(text);
        dialog.findViewById(R.id.back_dialog_confirm).setOnClickListener(confirm);
        dialog.findViewById(R.id.back_dialog_cancel).setOnClickListener(cancel);
        return dialog;
    }
}
