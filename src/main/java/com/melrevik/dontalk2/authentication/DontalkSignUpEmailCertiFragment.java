/*
 * Runs the screen where the user types a verification code that was sent by email, in one of three
 * modes chosen by setMode before the view is built. Modes 0 and 1 resend and confirm a code tied
 * to the user id given through setUserId. Mode 2 resends through a separate request, submits the
 * code with requestSetConfirmAccount and then reloads the user's own info. Each server reply first
 * checks mDestroyed, so a reply that arrives after onDestroy touches no views. When a confirmation
 * succeeds, the registered callback gets true, the stored user id and the mode, sometimes only
 * after a message dialog is closed.
 */
package com.melrevik.dontalk2.authentication;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;

import java.util.Map;

public class DontalkSignUpEmailCertiFragment extends Fragment {

    TextView tvTitle;
    View btnCancel;
    EditText editCertiKey;
    TextView tvTip;
    TextView btnRetry, btnOk;
    View progressBar;
    /**
     * Modes 0 and 1 need this set before OK is pressed, because requestConfirmAuthCode returns
     * early on null or empty; mode 2 hands it to the callback unchanged, possibly null.
     */
    String mUserId = null;
    /**
     * Set in onDestroy and read at the top of every request callback. Because the instance is
     * retained, onDestroy does not run on a configuration change, only when the fragment is really
     * finished.
     */
    boolean mDestroyed = false;
    /**
     * Expected values are 0, 1 and 2. Any other value leaves the title set in onCreateView, and
     * both buttons then do nothing beyond hiding the keyboard.
     */
    int mMode = 0;

    /**
     * The string is the user id this fragment was given, not a server result; this file only ever
     * calls it with true.
     */
    public interface IOnDontalkSignUpEmailCertiFragmentCallback {
        public void onResule(boolean bSuccess, String result, int mode);
    }

    IOnDontalkSignUpEmailCertiFragmentCallback mCallback;

    public void setIOnDontalkSignUpEmailCertiFragmentCallback(IOnDontalkSignUpEmailCertiFragmentCallback callback) {
        mCallback = callback;
    }

    public DontalkSignUpEmailCertiFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeping the instance keeps mode, user id and callback across a configuration change, so
        // onCreateView rebuilds the views from the same values.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dontalk_signup_dontalk_account_forgot_password_email_certi_view, container, false);

        // Giving the root a click listener makes it clickable, so taps on empty space are consumed
        // here instead of reaching views stacked underneath.
        rootView.setOnClickListener(null);
        tvTitle = (TextView)rootView.findViewById(R.id.tv_dontalk_title_bar_text);
        tvTitle.setText(getString(R.string.dontalk_dontalk_account_login_forgot_password));
        btnCancel = rootView.findViewById(R.id.view_dontalk_title_bar_back);
        btnCancel.setVisibility(View.VISIBLE);
        editCertiKey = (EditText)rootView.findViewById(R.id.et_dontalk_signup_dontalk_account_login_forgot_password_email_certi_view_certi_edit);
        btnRetry = (TextView)rootView.findViewById(R.id.tv_dontalk_signup_dontalk_account_login_forgot_password_email_certi_view_retry_btn);
        btnOk = (TextView)rootView.findViewById(R.id.tv_dontalk_signup_dontalk_account_login_forgot_password_email_certi_view_ok_btn);
        progressBar = rootView.findViewById(R.id.pb_dontalk_signup_dontalk_account_login_forgot_password_email_certi_view_progressbar);
        tvTip = (TextView)rootView.findViewById(R.id.tv_dontalk_signup_dontalk_account_login_forgot_password_email_certi_view_tip);

        btnCancel.setOnClickListener(btnCancelClickListener);

        editCertiKey.addTextChangedListener(editCertiKeyTextWatcher);

        btnRetry.setOnClickListener(btnRetryClickListener);

        btnOk.setOnClickListener(btnOkClickListener);

        // Starting state: retry is active, and OK stays grey and disabled until the text watcher
        // sees at least one character.
        btnRetry.setEnabled(true);
        btnRetry.setTextColor(Color.parseColor("#e54545"));
        btnOk.setEnabled(false);
        btnOk.setTextColor(Color.parseColor("#c2c2c2"));
        // Must come after the views are looked up; it reads mMode once, so setMode has to be
        // called before the view is created for the title and tip to match.
        initView();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    private void initView() {
        switch (mMode) {
            case 0:
                tvTitle.setText(getString(R.string.dontalk_dontalk_account_login_forgot_password));
                tvTip.setText(getString(R.string.dontalk_dontalk_account_login_forgot_password_certikey_notice));
                break;
            case 1:
                tvTitle.setText(getString(R.string.title_chage_password));
                tvTip.setText(getString(R.string.dontalk_dontalk_account_login_forgot_password_certikey_notice));
                break;
            case 2:
                tvTitle.setText(getString(R.string.dontalk_account_change));
                tvTip.setText(getString(R.string.dontalk_dontalk_change_account_new_email_certikey_notice));
                break;
        }
    }
    TextWatcher editCertiKeyTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Only the length is checked. Typing "1" enables OK and turns it white, and deleting back
        // to empty disables it and greys it again; spaces count as content.
        @Override
        public void afterTextChanged(Editable s) {
            if (editCertiKey != null && btnOk != null) {
                if (editCertiKey.getText() != null && editCertiKey.getText().length() > 0) {
                    btnOk.setEnabled(true);
                    btnOk.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    btnOk.setEnabled(false);
                    btnOk.setTextColor(Color.parseColor("#c2c2c2"));
                }
            }
        }
    };

    OnClickListener btnRetryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap is ignored whenever Global.canClick reports false.
            if (!Global.canClick()) {
                return;
            }
            Global.hideSoftKeyboard(getActivity());

            // Modes 0 and 1 resend the code to the stored user id; mode 2 uses the retry request,
            // which takes no id.
            switch (mMode) {
                case 0:
                    requestSendAuthCodeEmail();
                    break;
                case 1:
                    requestSendAuthCodeEmail();
                    break;
                case 2:
                    requestSendCertifyCodeRetry();
                    break;
            }
        }
    };
    OnClickListener btnCancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Global.canClick()) {
                return;
            }
            Global.hideSoftKeyboard(getActivity());

            // Leaves the screen without calling the callback.
            getFragmentManager().popBackStack();
        }
    };
    OnClickListener btnOkClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Global.canClick()) {
                return;
            }
            Global.hideSoftKeyboard(getActivity());

            if (mMode == 0) {
                requestConfirmAuthCode();
            } else if (mMode == 1) {
                requestConfirmAuthCode();
            } else if (mMode == 2) {
                requestSetConfirmAccount();
            }
        }
    };
    /**
     * Shows the progress bar, then asks for the code to be sent to mUserId. Both success and
     * failure only show the server's "msg" as a toast when it is present, so resending never
     * advances the flow.
     */
    private void requestSendAuthCodeEmail() {
        progressBar.setVisibility(View.VISIBLE);
        UserInfoManager.inst().requestSendAuthCodeEmail(getActivity(), mUserId, new RequestManager.Response2() {
            @Override
            public void onComplete(boolean success, Map<String, Object> ret) {
                if (mDestroyed) {
                    return;
                }
                // The bar is hidden before any message, on both branches.
                progressBar.setVisibility(View.GONE);
                // ret is read on this branch only after Global.safeRet has accepted it; the
                // failure branch checks for null itself.
                if (success && Global.safeRet(ret)) {
                    if (ret.get("msg") != null && !ret.get("msg").toString().isEmpty()) {
                        Toast.makeText(getActivity(), ret.get("msg").toString(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (ret != null && ret.get("msg") != null && !ret.get("msg").toString().isEmpty()) {
                        Toast.makeText(getActivity(), ret.get("msg").toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    private void requestConfirmAuthCode() {
        // An empty code or a missing user id returns before the progress bar appears, so the tap
        // has no visible effect.
        if (editCertiKey == null || editCertiKey.getText() == null || editCertiKey.getText().toString().length() <= 0) {
            return;
        }
        if (mUserId == null || mUserId.isEmpty()) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        UserInfoManager.inst().requestConfirmAuthCode(getActivity(), mUserId, editCertiKey.getText().toString(), new RequestManager.Response2() {
            @Override
            public void onComplete(boolean success, Map<String, Object> ret) {
                if (mDestroyed) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                if (success && Global.safeRet(ret)) {
                    if (ret.get("msg") != null && !ret.get("msg").toString().isEmpty()) {
                        String msg = ret.get("msg").toString();

                        final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        // The reply decides the dialog. When getIsDeviceChanged is true, a
                        // two-button dialog is shown, and the callback is wired only to its
                        // positive button. Otherwise a single message dialog fires the callback
                        // when it is dismissed.
                        if(DontalkSignUpDontalkAccountLoginFragment.getIsDeviceChanged(ret)){
                            dialog.makeType6(msg, null, getString(R.string.cancel), getString(R.string.ok), new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    if (mCallback != null) {
                                        mCallback.onResule(true, mUserId, mMode);
                                    }
                                }
                            });
                        }else{
                            dialog.makeType5(msg, null, null);
                            // A dismiss listener fires the callback however the dialog is closed,
                            // so the flow moves on once the message has been seen.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (mCallback != null) {
                                        mCallback.onResule(true, mUserId, mMode);
                                    }
                                }
                            });
                        }
                        dialog.show();
                    } else {
                        // A success with no message moves on at once, without a dialog.
                        if (mCallback != null) {
                            mCallback.onResule(true, mUserId, mMode);
                        }
                    }
                } else {
                    // On failure, a dialog appears only when the server sent a non-empty "msg";
                    // otherwise only the progress bar changes.
                    if (ret != null && ret.get("msg") != null && ret.get("msg").toString().length() > 0) {
                        String msg = ret.get("msg").toString();

                        final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(msg, null, null);
                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * Mode 2 confirmation. The code is sent as typed; the OK button is only enabled once the field
     * is non-empty.
     */
    private void requestSetConfirmAccount() {
        progressBar.setVisibility(View.VISIBLE);
        UserInfoManager.inst().requestSetConfirmAccount(getActivity(), editCertiKey.getText().toString(), new Global.ResponseWithDontalkAPIResponse() {
            @Override
            public void onResult(boolean bSuccess, DontalkAPIResponse result) {
                if (mDestroyed) {
                    return;
                }

                if (bSuccess == true) {
                    // On success a second request reloads the user's own info, and the progress
                    // bar stays visible until it finishes. The callback therefore fires only after
                    // that refresh succeeds.
                    UserInfoManager.inst().requestGetMyUserInfo(getActivity(), new Global.ResponseWithMessage() {
                        @Override
                        public void onSuccess(String result) {
                            if (mDestroyed) {
                                return;
                            }
                            progressBar.setVisibility(View.GONE);
                            if (mCallback != null) {
                                mCallback.onResule(true, mUserId, mMode);
                            }
                        }

                        @Override
                        public void onFail(String errorMessage) {
                            // If the refresh fails, the error text is shown in a dialog and the
                            // callback is not called.
                            progressBar.setVisibility(View.GONE);
                            if (errorMessage != null) {
                                DontalkCustomAlertDialog dialog;
                                dialog = new DontalkCustomAlertDialog(getActivity());
                                dialog.makeType5(errorMessage, null, null);
                                dialog.show();
                            }
                        }
                    });
                } else {
                    // A rejected code shows the server message, if any, in a dialog and stays on
                    // this screen.
                    progressBar.setVisibility(View.GONE);
                    if (result != null && result.msg != null && !result.msg.isEmpty()) {
                        DontalkCustomAlertDialog dialog;
                        dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(result.msg, null, null);
                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * Mode 2 resend. Like requestSendAuthCodeEmail, it only reports the server message as a toast
     * and never calls the callback.
     */
    private void requestSendCertifyCodeRetry() {
        progressBar.setVisibility(View.VISIBLE);
        UserInfoManager.inst().requestSendCertifyCodeRetry(getActivity(), new Global.ResponseWithDontalkAPIResponse() {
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
                } else {
                    if (result != null && result.msg != null && !result.msg.isEmpty()) {
                        Toast.makeText(getActivity(), result.msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    /**
     * Lets the host show or hide the bar with a View visibility constant such as View.GONE. It is
     * ignored after onDestroy, and it needs onCreateView to have run so that progressBar is set.
     */
    public void setVisibleProgressBar(int visible) {
        if (mDestroyed) {
            return;
        }
        progressBar.setVisibility(visible);
    }
}
