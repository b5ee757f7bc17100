/*
 * Builds an alert dialog whose view is a vertical layout: a close button above a WebView that
 * loads the URL passed to setUrl. The button carries the imgBtnClose id and uses this fragment as
 * its click listener, so AlertDialogFragment's click handling applies to it. The setters return
 * this for chaining.
 */
package com.linecorp.egg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.linecorp.egg.R;

/**
 * Shows a page notice's URL in a WebView, with AlertDialogFragment's close button that cancels
 * the dialog.
 */
public class WebViewDialogFragment extends AlertDialogFragment {
    private String mUrl;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // As in AlertDialogFragment, only the close button cancels.
        setCancelable(false);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        Button btnClose = new Button(getContext());
        btnClose.setId(R.id.imgBtnClose);
        btnClose.setText(R.string.close);
        btnClose.setOnClickListener(this);
        layout.addView(btnClose, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        WebView webView = new WebView(getContext());
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());
        // If no URL has been set, the WebView stays blank.
        if (mUrl != null) {
            webView.loadUrl(mUrl);
        }
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Both the fragment and the built dialog are non-cancelable, so back presses and outside
        // taps do nothing.
        return new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setView(layout)
                .setCancelable(false)
                .create();
    }

    public WebViewDialogFragment setUrl(String url) {
        mUrl = url;
        return this;
    }

    @Override
    public WebViewDialogFragment setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
        return this;
    }
}
