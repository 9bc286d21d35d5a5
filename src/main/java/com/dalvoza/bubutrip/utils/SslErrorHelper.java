/*
 * Shows a dialog for a WebView SSL error that always refuses to load the page. The constructor
 * stores the callback's arguments, and showSslErrorDialog builds and shows the dialog. Each of the
 * three exits calls cancel on the stored SslErrorHandler: both buttons and the back key.
 * Proceeding is never offered.
 */
package com.dalvoza.bubutrip.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

public class SslErrorHelper {
	
	Context context;
	WebView view;
	SslErrorHandler handler;
	SslError error;
	
	public SslErrorHelper(Context c, WebView v, SslErrorHandler h, SslError e){
		context = c;
		view = v;
		handler = h;
		error = e;
	}
	
	/**
	 * Must be called after construction with a Context able to host a dialog. Until some exit is
	 * taken, the handler is neither cancelled nor allowed to proceed.
	 */
	public void showSslErrorDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The message tells the user the certificate is unknown and the page will not be opened.
        builder.setMessage("未知的ssl憑證，將不開啟該頁面");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        // Both buttons cancel the handler, so the user's choice has no effect on the outcome.
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // The listener acts only on ACTION_UP, so one back press cancels once instead of
                // on both key down and key up. Returning true consumes the key, which blocks the
                // default back handling, so dismiss is called explicitly.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    handler.cancel();
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        // No reference to the dialog is kept; it lives only as long as it is shown.
        final AlertDialog dialog = builder.create();
        dialog.show();
	}


}
