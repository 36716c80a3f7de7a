/*
 * The single application object, which every screen casts to reach shared state: the service URL
 * and its list, the login, the payment method and flags for the main screen. It also gives screens
 * one place to show message dialogs and a loading dialog. showLoading and hideLoading share the
 * loading field, so only one loading dialog is tracked at a time.
 */
package com.pelrinix.vpn.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * The application: state shared by the screens, and the message and loading dialogs they show.
 */
public class ICSOpenVPNApplication extends Application {
    public String service_url = "https://service-host.example/Services/Service.asmx";
    /**
     * Replaced in onCreate by the stored list, which is empty when nothing has been stored.
     */
    public ArrayList<String> ary_service_url = new ArrayList<String>();
    public String user_name;
    public String password;
    public boolean checksum_changed = false;
    public boolean need_refresh_remaining_days = false;
    // 0 is Google Play, 1 is PayPal: the rows of MainScreenActivity.PaymentMethodAdapter.
    public int selectedPaymentMethod = 0;

    ProgressDialog loading;

    @Override
    public void onCreate() {
        super.onCreate();
        // StartScreen saves the service URLs under this key.
        ary_service_url = new TinyDB(this).getList("ary_service_url");
    }

    public void showErrorMsg(Activity activity, String msg) {
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    public void showErrorMsgWithFinish(final Activity activity, String msg) {
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    public void showLoading(Activity activity) {
        // Dismisses a dialog that is still open first, so calling twice in a row does not leave
        // the earlier one on screen.
        hideLoading();
        loading = ProgressDialog.show(activity, null, "Loading...", true);
    }

    public void hideLoading() {
        // Does nothing when no dialog is shown, so repeated calls do no harm.
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }
}
