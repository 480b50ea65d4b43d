/*
 * Runs the screen that shows an email address and, on OK, asks the server to send a verification
 * code to it. The mode set through setMode before the view is built picks the request. Modes 0 and
 * 1 send an auth code email and pass on the user id the server returns, while mode 2 sends a
 * certify code and passes on the email itself. setEmail must be called before the view is shown,
 * because onViewCreated copies the address into the text view once. Request callbacks check
 * mDestroyed before touching views.
 */
package com.melrevik.dontalk2.authentication;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;

import java.util.Map;

public class DontalkSignUpEmailConfirmFragment extends Fragment {

    private TextView tvTitle;
    private View btnCancel;
    private TextView tvEmail;
    private TextView tvNotice;
    private TextView btnOk;
    private View progressBar;
    /**
     * setEmail ignores null, so an earlier value is kept; both request methods do nothing while
     * this is still null.
     */
    private String mEmail = null;
    private int mMode = 0;
    private boolean mDestroyed = false;

    public interface IOnDontalkSignUpEmailConfirmFragmentCallback {
        /**
         * In modes 0 and 1, id is the "userid" from the server reply; in mode 2 it is the email
         * address.
         */
        void onResult(boolean success, String id, int mode);
    }

    IOnDontalkSignUpEmailConfirmFragmentCallback mCallback;

    public void setIOnDontalkSignUpEmailConfirmFragmentCallback(IOnDontalkSignUpEmailConfirmFragmentCallback callback) {
        mCallback = callback;
    }

    public DontalkSignUpEmailConfirmFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained so mode, email and callback survive a configuration change.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dontalk_signup_dontalk_account_forgot_password_email_confirm_view, container, false);

        // Makes the root clickable so taps do not fall through to views underneath.
        rootView.setOnClickListener(null);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_dontalk_title_bar_text);
        tvTitle.setText(getString(R.string.dontalk_dontalk_account_login_forgot_password));
        btnCancel = rootView.findViewById(R.id.view_dontalk_title_bar_back);
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setOnClickListener(btnCancelClickListener);
        tvEmail = (TextView) rootView.findViewById(R.id.tv_dontalk_signup_dontalk_account_forgot_password_email_confirm_view_email);
        btnOk = (TextView) rootView.findViewById(R.id.tv_dontalk_signup_dontalk_account_login_forgot_password_email_confirm_view_ok_btn);
        progressBar = rootView.findViewById(R.id.pb_dontalk_signup_dontalk_account_login_forgot_password_email_confirm_view_progressbar);
        tvNotice = (TextView) rootView.findViewById(R.id.tv_dontalk_signup_dontalk_account_login_forgot_password_email_confirm_view_notice);

        btnOk.setOnClickListener(btnOkClickListener);

        initView();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The email is shown only here. Calling setEmail after the view exists does not refresh
        // the text.
        if (tvEmail != null && mEmail != null) {
            tvEmail.setText(mEmail);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Modes 0 and 2 share the same notice, and mode 1 uses a different tip; any other mode keeps
     * the title from onCreateView.
     */
    private void initView() {
        switch (mMode) {
            case 0:
                tvTitle.setText(getString(R.string.dontalk_dontalk_account_login_forgot_password));
                tvNotice.setText(getString(R.string.dontalk_dontalk_account_login_forgot_password_email_confirm_notice));
                break;
            case 1:
                tvTitle.setText(getString(R.string.title_chage_password));
                tvNotice.setText(getString(R.string.dontalk_send_auth_email_tip));
                break;
            case 2:
                tvTitle.setText(getString(R.string.dontalk_account_change));
                tvNotice.setText(getString(R.string.dontalk_dontalk_account_login_forgot_password_email_confirm_notice));
                break;
        }
    }

    OnClickListener btnCancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Global.canClick()) {
                return;
            }
            Global.hideSoftKeyboard(getActivity());

            getFragmentManager().popBackStack();
        }
    };

    OnClickListener btnOkClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Global.canClick()) {
                return;
            }

            // Modes 1 and 0 take the same route; any other mode makes the tap do nothing.
            if (mMode == 1) {
                requestSendAuthCodeEmail();
            } else if (mMode == 0) {
                requestSendAuthCodeEmail();
            } else if (mMode == 2) {
                requestSendCertifyCode();
            }
        }
    };

    public void setEmail(String email) {
        if (email != null) {
            mEmail = email;
        }
    }

    /**
     * Shows the progress bar and requests an auth code email for mEmail. On failure, only the
     * server message is toasted, and the user stays here.
     */
    private void requestSendAuthCodeEmail() {
        if (mEmail == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        UserInfoManager.inst().requestSendAuthCodeEmail(getActivity(), mEmail, new RequestManager.Response2() {
            @Override
            public void onComplete(boolean success, Map<String, Object> ret) {
                if (mDestroyed) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                if (success && Global.safeRet(ret)) {
                    if (ret.get("msg") != null && !ret.get("msg").toString().isEmpty()) {
                        Toast.makeText(getActivity(), ret.get("msg").toString(), Toast.LENGTH_SHORT).show();
                    }
                    if (mCallback != null) {
                        // The callback fires only when the reply carries a non-empty "userid". For
                        // example, a successful reply with a "msg" but no "userid" shows the toast
                        // but does not advance.
                        if (mEmail != null && ret.get("userid") != null && !ret.get("userid").toString().isEmpty()) {
                            mCallback.onResult(true, ret.get("userid").toString(), mMode);
                        }
                    }
                } else {
                    if (ret != null && ret.get("msg") != null && ret.get("msg").toString().length() > 0) {
                        Toast.makeText(getActivity(), ret.get("msg").toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Mode 2 request. On success, the callback always receives the email, after any message toast;
     * on failure, only the message is shown.
     */
    private void requestSendCertifyCode() {
        if (mEmail == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        UserInfoManager.inst().requestSendCertifyCode(getActivity(), mEmail, new Global.ResponseWithDontalkAPIResponse() {
            @Override
            public void onResult(boolean bSuccess, DontalkAPIResponse result) {
                if (mDestroyed) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                if (bSuccess == true) {
                    if (result.msg != null && !result.msg.isEmpty()) {
                        Toast.makeText(getActivity(), result.msg, Toast.LENGTH_SHORT).show();
                    }
                    if (mCallback != null) {
                        mCallback.onResult(true, mEmail, mMode);
                    }
                } else {
                    if (result != null && result.msg != null && !result.msg.isEmpty()) {
                        Toast.makeText(getActivity(), result.msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
