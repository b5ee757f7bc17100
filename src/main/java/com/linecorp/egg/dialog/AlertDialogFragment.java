/*
 * Builds an alert dialog from a custom layout, filling its title, message, three optional buttons
 * and close icon from values stored beforehand by chained setters. The setters only store values
 * and onCreateDialog reads them when the dialog is built, so they must be called before show. Each
 * button click runs its stored listener and then dismisses the dialog. The cancel and dismiss
 * callbacks pass on to the stored listeners. The fragment is retained, so those values and
 * listeners survive when the dialog is built again after a configuration change.
 */
package com.linecorp.egg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.linecorp.egg.R;

/**
 * SDK内で使用するAlertDialogのベースクラス
 */
public class AlertDialogFragment extends DialogFragment implements View.OnClickListener, IAlertDialogFragment {
    /**
     * A null title or message leaves the layout's own text in place, since each is set only when
     * non-null.
     */
    private CharSequence mTitle;
    private CharSequence mMessage;
    /**
     * A null button text hides that button with GONE, so the matching listener is never reached.
     */
    private CharSequence mNegativeText;
    private CharSequence mNaturalText;
    private CharSequence mPositiveText;
    /**
     * A null listener is allowed, because a click on its button still dismisses the dialog.
     */
    private DialogInterface.OnClickListener mNegativeListener;
    private DialogInterface.OnClickListener mNaturalListener;
    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnDismissListener mDismissListener;
    private DialogInterface.OnCancelListener mCancelListener;

    private boolean mShowCloseButton = false;

    /**
     * The fragment is kept across a configuration change, so its texts and listeners stay. One
     * restored after its process ended has neither, and shows nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance and its stored fields when the activity is recreated, and
        // onCreate is then skipped, so the branch below runs only for a fragment rebuilt from
        // saved state.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            setShowsDialog(false);
        }
    }

    @Override
    public void onDestroyView() {
        // A view destroyed for a configuration change is no dismiss: the dialog is built again.
        if (getDialog() != null && getActivity() != null && getActivity().isChangingConfigurations()) {
            // Clearing the dismiss message stops onDismiss, and the stored listener with it, from
            // running on each rotation. That listener may advance a notice queue or end the
            // process.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is not cancelable, so back presses and outside touches do not close it. The
        // close icon calls cancel directly and is the only way to cancel.
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_alert, null);

        if (mTitle != null) {
            TextView txtViewTitle = (TextView)view.findViewById(R.id.txtViewTitle);
            txtViewTitle.setText(mTitle);
        }
        if (mMessage != null) {
            TextView txtViewMessage = (TextView)view.findViewById(R.id.txtViewMessage);
            txtViewMessage.setText(mMessage);
        }

        Button btnNegative = (Button)view.findViewById(R.id.btnNegative);
        if (mNegativeText != null) {
            btnNegative.setText(mNegativeText);
            btnNegative.setOnClickListener(this);
            btnNegative.setVisibility(View.VISIBLE);
        } else {
            btnNegative.setVisibility(View.GONE);
        }

        Button btnNatural = (Button)view.findViewById(R.id.btnNatural);
        if (mNaturalText != null) {
            btnNatural.setText(mNaturalText);
            btnNatural.setOnClickListener(this);
            btnNatural.setVisibility(View.VISIBLE);
        } else {
            btnNatural.setVisibility(View.GONE);
        }

        Button btnPositive = (Button)view.findViewById(R.id.btnPositive);
        if (mPositiveText != null) {
            btnPositive.setText(mPositiveText);
            btnPositive.setOnClickListener(this);
            btnPositive.setVisibility(View.VISIBLE);
        } else {
            btnPositive.setVisibility(View.GONE);
        }

        View btnClose = view.findViewById(R.id.imgBtnClose);
        // INVISIBLE rather than GONE keeps the icon's space in the layout, and the click listener
        // is attached whether it shows or not.
        btnClose.setVisibility(mShowCloseButton ? View.VISIBLE : View.INVISIBLE);
        btnClose.setOnClickListener(this);

        builder.setView(view);
        // Passes on the false set above, because the dialog the builder makes keeps its own
        // cancelable flag.
        builder.setCancelable(isCancelable());

        final AlertDialog dialog = builder.create();
        // A color of 0 is fully transparent, so only the inflated layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Removes the window's title area, since the title is drawn inside the custom layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;

    }

    // Text setting methods
    public AlertDialogFragment setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }
    public AlertDialogFragment setMessage(CharSequence message) {
        mMessage = message;
        return this;
    }
    /**
     * Each button setter stores its text and listener together, and the text alone decides whether
     * the button shows when the dialog is built.
     */
    public AlertDialogFragment setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mNegativeText = text;
        mNegativeListener = listener;
        return this;
    }
    public AlertDialogFragment setNaturalButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mNaturalText = text;
        mNaturalListener = listener;
        return this;
    }
    public AlertDialogFragment setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mPositiveText = text;
        mPositiveListener = listener;
        return this;
    }

    // other setting methods
    public AlertDialogFragment showCloseButton(boolean show) {
        mShowCloseButton = show;
        return this;
    }
    @Override
    public AlertDialogFragment setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mCancelListener = listener;
        return this;
    }
    @Override
    public AlertDialogFragment setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Every listener gets which set to 0 whichever button was pressed, so a listener shared by
        // several buttons cannot tell them apart by that value.
        switch (v.getId()) {
            case R.id.imgBtnClose: {
                // Cancel fires onCancel and the cancel listener, and the dismiss below then runs
                // as it does for any other click.
                getDialog().cancel();
            }
            break;
            case R.id.btnNatural: {
                if (mNaturalListener != null) {
                    mNaturalListener.onClick(getDialog(), 0);
                }
            }
            break;
            case R.id.btnNegative: {
                if (mNegativeListener != null) {
                    mNegativeListener.onClick(getDialog(), 0);
                }
            }

            break;
            case R.id.btnPositive: {
                if (mPositiveListener != null) {
                    mPositiveListener.onClick(getDialog(), 0);
                }
            }
            break;
        }

        // Runs after the listener for every click, so each button closes the dialog even without a
        // listener, and onDismiss follows every click.
        getDialog().dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void show(FragmentManager fragmentManager) {
        try {
            // The tag appends the current time in milliseconds, so dialogs shown in different
            // milliseconds get different tags. Any exception is dropped, so a failed show neither
            // appears nor reaches the caller.
            show(fragmentManager, "AlertDialog:" + System.currentTimeMillis());
        } catch (Exception e) {
        }
    }

}
