/*
 * Declares the common face of the SDK's dialogs: showing through a fragment manager, and chaining
 * cancel and dismiss listeners, with each setter returning the dialog.
 */
package com.linecorp.egg.dialog;

import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;

public interface IAlertDialogFragment {
    /**
     * ダイアログを表示する
     */
    void show(FragmentManager fragmentManager);

    /**
     * ダイアログがキャンセルされた時の処理
     */
    IAlertDialogFragment setOnCancelListener(DialogInterface.OnCancelListener listener);

    /**
     * ダイアログが閉じられた時の処理
     */
    IAlertDialogFragment setOnDismissListener(DialogInterface.OnDismissListener listener);
}
