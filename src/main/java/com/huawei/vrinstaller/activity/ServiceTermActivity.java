/*
 * Shows the service terms and lets the user into InstallActivity only after they accept, with the
 * acceptance kept in shared preferences. onCreate checks the stored flag first and, if it is set,
 * forwards at once without wiring any views. Otherwise initViews attaches both buttons to onClick,
 * which routes by view id either to agreeing (save the flag, then forward) or to disagreeing (show
 * a confirm dialog). Forwarding copies the launching intent's extras and finishes this activity.
 */
package com.huawei.vrinstaller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.vrinstaller.common.constants.SharedPrefConstants;
import com.huawei.vrinstaller.ui.serviceterm.AgreementHelper;
import com.huawei.vrinstaller.ui.serviceterm.ServiceTermUtil;

public class ServiceTermActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "VRInstaller_ServiceTermActivity";

    private void handleUserAgreeEvent() {
        // The flag is saved before forwarding so that the next onCreate finds it and skips the
        // terms.
        AgreementHelper.setAgreementAccepted(this, SharedPrefConstants.SHARED_PREFERENCE_FILE_NAME, SharedPrefConstants.KEY_AGREEMENT, true);
        startInstallPage();
    }

    private void handleUserDisagreeEvent() {
        // The message is the first resource string used as a format, with the second resource
        // string substituted into it.
        String message = String.format(getResources().getString(2131034123), getResources().getString(2131034117));
        // The positive button finishes the activity, while the negative one only dismisses the
        // dialog and leaves the terms on screen. Because setCancelable(false) is set, the back key
        // or a tap outside cannot close the dialog, so the user has to pick a button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(2131034127, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    Log.i(ServiceTermActivity.TAG, "user confirm to exit");
                    dialog.dismiss();
                    ServiceTermActivity.this.finish();
                }
            }
        }).setNegativeButton(2131034118, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    Log.i(ServiceTermActivity.TAG, "user cancel exit");
                    dialog.dismiss();
                }
            }
        }).setCancelable(false).create().show();
    }

    private void initViews() {
        ((Button) findViewById(2131361843)).setOnClickListener(this);
        ((Button) findViewById(2131361842)).setOnClickListener(this);
        setAgreementStyle((TextView) findViewById(2131361846));
    }

    /**
     * Plain text and link handling are set first, then replaced by the span version. If the span
     * is null the plain text stays, and if the content is empty the view is left untouched. A
     * highlight color of 0 is transparent, so tapped links show no background.
     */
    private void setAgreementStyle(TextView agreement) {
        String showText = ServiceTermUtil.getContent(this);
        if (!TextUtils.isEmpty(showText)) {
            agreement.setText(showText);
            agreement.setMovementMethod(LinkMovementMethod.getInstance());
            SpannableString serviceTermSpan = ServiceTermUtil.getServiceTermSpan(this, showText);
            if (serviceTermSpan == null) {
                Log.w(TAG, "setAgreementStyle, serviceTermSpan is null");
                return;
            }
            agreement.setText(serviceTermSpan);
            agreement.setHighlightColor(0);
        }
    }

    private void startInstallPage() {
        Intent intent = new Intent(this, InstallActivity.class);
        Intent preIntent = getIntent();
        if (preIntent != null) {
            // Forwarding the extras gives InstallActivity the same inputs this activity was
            // launched with.
            Bundle bundle = preIntent.getExtras();
            if (bundle != null) {
                intent.putExtras(bundle);
            }
        }
        startActivity(intent);
        // Finishing here keeps the terms page out of the back stack behind the install page.
        finish();
    }

    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // These ids are the two buttons wired in initViews.
        switch (v.getId()) {
            case 2131361842:
                Log.i(TAG, "user reject agreement");
                handleUserDisagreeEvent();
                return;
            case 2131361843:
                Log.i(TAG, "user accept the agreement");
                handleUserAgreeEvent();
                return;
            default:
                Log.w(TAG, "onClick, switch default case");
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "enter onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2130903043);
        // This check runs after setContentView, and the early return skips initViews, so the
        // buttons are never wired when the flag is already set.
        if (AgreementHelper.isAgreementAccepted(this, SharedPrefConstants.SHARED_PREFERENCE_FILE_NAME, SharedPrefConstants.KEY_AGREEMENT)) {
            Log.i(TAG, "user already accept agreement last time, jump to install page");
            startInstallPage();
            return;
        }
        initViews();
    }

    protected void onDestroy() {
        Log.i(TAG, "enter onDestroy");
        super.onDestroy();
    }
}
