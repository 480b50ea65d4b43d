/*
 * Lets the user enter an email address, then acts on it according to the mode set before the view
 * is built. In mode 0 the address is checked for an auth-code email; in mode 2 it is sent as the
 * new address for a temporary account. A text watcher enables the OK button only while the text
 * matches an address pattern. OK then hides the keyboard and runs that mode's request through
 * UserInfoManager. Results reach the host through the registered callback: onComplete with the
 * field's text on success, and onFail otherwise, after any server message dialog is dismissed.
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DontalkAccountAvailableEmailCheckFragment extends Fragment {
    /**
     * Set once the fragment is destroyed. Both request callbacks check it and drop late responses
     * so they never touch the views or the callback. Because the instance is retained, a
     * configuration change does not reach onDestroy, so the flag stays false then.
     */
    boolean mDestroyed =false;

    EditText editEmail;
    View btnEmailClear;
    TextView btnOk;

    View progressBar;

    TextView tvTitle;
    TextView tvInfo;
    View btnCancel;

    public interface IOnDontalkAccountAvailableEmailCheckFragmentCallback {
        public void onComplete(String strEmail);
        public void onFail();
    }
    /**
     * Set by the host and may stay null. In that case results only affect the progress bar and any
     * message dialog.
     */
    IOnDontalkAccountAvailableEmailCheckFragmentCallback mCallback;

    public void setIOnDontalkAccountAvailableEmailCheckFragmentCallback(IOnDontalkAccountAvailableEmailCheckFragmentCallback mCallback) {
        this.mCallback = mCallback;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mMode, mCallback and mDestroyed across configuration
        // changes. onCreateView still runs again and rebinds every view field.
        this.setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dontalk_account_available_email_check_view, container, false);
        // setOnClickListener marks the root clickable even with a null listener. Taps on empty
        // areas are therefore consumed here instead of reaching views underneath.
        view.setOnClickListener(null);

        editEmail = (EditText) view.findViewById(R.id.et_dontalk_account_available_email_check_view_email_edit);
        btnEmailClear = view.findViewById(R.id.view_dontalk_account_available_email_check_view_email_clear);
        btnOk = (TextView) view.findViewById(R.id.tv_dontalk_account_available_email_check_view_ok_btn);
        progressBar = view.findViewById(R.id.pb_dontalk_account_available_email_check_view_progressBar);

        tvTitle = (TextView) view.findViewById(R.id.tv_dontalk_title_bar_text);
        tvInfo = (TextView) view.findViewById(R.id.tv_dontalk_account_available_email_check_view_input_notice);

        btnCancel = view.findViewById(R.id.view_dontalk_title_bar_back);
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setOnClickListener(btnCancelClickListener);

        editEmail.addTextChangedListener(editEmailTextWatcher);
        btnEmailClear.setOnClickListener(btnEmailClearClickListener);

        btnOk.setOnClickListener(btnOkClickListener);
        // OK starts disabled and grey. Only the text watcher enables it, once the text matches
        // PATTERN_DONTALK_ACCOUNT_ID.
        btnOk.setEnabled(false);
        btnOk.setTextColor(Color.parseColor("#c2c2c2"));

        initView();

        return view;
    }

    /**
     * 0 and 2 are the only values the code acts on. It must be set before onCreateView, because
     * initView reads it there; the OK listener also reads it on each click.
     */
    int mMode = 0;
    public void setMode(int nMode) {
        mMode = nMode;
    }

    private void initView(){
        // Any other mode keeps the title, notice and hint given by the layout.
        if (mMode == 0) {
            tvTitle.setText(getString(R.string.dontalk_dontalk_account_login_forgot_password));
            tvInfo.setText(getString(R.string.dontalk_dontalk_account_login_forgot_password_input_notice));
        } else if (mMode == 2) {
            tvTitle.setText(getString(R.string.dontalk_account_change));
            tvInfo.setText(getString(R.string.dontalk_account_new_email));
            editEmail.setHint("");
        }
    }

    View.OnClickListener btnCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( !Global.canClick() ) return;
            Global.hideSoftKeyboard(getActivity());
            getFragmentManager().popBackStack();
        }
    };
    View.OnClickListener btnEmailClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( !Global.canClick() ) return;
            if (editEmail != null) editEmail.setText("");
        }
    };
    View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( !Global.canClick() ) return;
            Global.hideSoftKeyboard(getActivity());
            // An empty field makes the click do nothing beyond hiding the keyboard. The same holds
            // for a mode other than 0 or 2.
            if (editEmail != null && editEmail.getText()!=null && editEmail.getText().length()>0) {
                if (mMode == 0) {
                    requestCheckEmail();
                } else if (mMode == 2) {
                    requestChangeTempAccount();
                }
            }
        }
    };

    final static String PATTERN_DONTALK_ACCOUNT_ID = "^[_a-zA-Z0-9-\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$";
    TextWatcher editEmailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (editEmail != null && btnOk != null) {
                if (editEmail.getText()!=null && editEmail.getText().length() > 0) {

                    btnEmailClear.setVisibility(View.VISIBLE);

                    // s is the field's full current text, so pasted or deleted text is judged the
                    // same way as typed text.
                    Pattern emailPattern = Pattern.compile(PATTERN_DONTALK_ACCOUNT_ID);
                    Matcher emailMatcher = emailPattern.matcher(s);
                    if (emailMatcher.matches()) {

                        btnOk.setEnabled(true);
                        btnOk.setTextColor(Color.parseColor("#ffffff"));
                    } else {

                        btnOk.setEnabled(false);
                        btnOk.setTextColor(Color.parseColor("#c2c2c2"));
                    }
                } else {

                    // With empty text, OK is disabled. The clear button is hidden but keeps its
                    // layout space, because INVISIBLE is used rather than GONE.
                    btnOk.setEnabled(false);
                    btnOk.setTextColor(Color.parseColor("#c2c2c2"));
                    btnEmailClear.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    private void requestCheckEmail() {
        progressBar.setVisibility(View.VISIBLE);

        UserInfoManager.inst().requestCheckEmailForAuthCodeEmail(getActivity(), editEmail.getText().toString(),
                new RequestManager.Response2() {
                    @Override
                    public void onComplete(boolean bSuccess, Map<String, Object> resultMap) {
                        // Responses arriving after onDestroy are dropped; neither the views nor
                        // the callback are touched.
                        if (mDestroyed == true) return;
                        progressBar.setVisibility(View.GONE);

                        // A null map ends here with only the progress bar hidden, and neither
                        // callback method runs.
                        if (resultMap == null)
                            return;

                        // Success needs both the transport flag and Global.safeRet on the map. If
                        // either fails, control falls to the message branch.
                        if (bSuccess && Global.safeRet(resultMap)) {
                            if (mCallback != null) {
                                // Passes the field's text as read when the response arrives.
                                mCallback.onComplete(editEmail.getText().toString());
                            }
                        } else {
                            if (resultMap != null && resultMap.get("msg") != null && !resultMap.get("msg").toString().isEmpty()) {
                                String desc = resultMap.get("msg").toString();

                                DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                                dialog.makeType5(desc, null, null);
                                // onFail is deferred until the message dialog closes, so the host
                                // reacts only after the user has seen the message.
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (mCallback != null)
                                            mCallback.onFail();
                                    }
                                });
                                dialog.show();
                            } else {
                                // With no usable message, the fragment fails straight away without
                                // showing a dialog.
                                if (mCallback != null) {
                                    mCallback.onFail();
                                }

                            }
                        }
                    }
                });
    }

    private void requestChangeTempAccount() {
        progressBar.setVisibility(View.VISIBLE);
        UserInfoManager.inst().requestChangeTempAccount(getActivity(), editEmail.getText().toString(),
                new Global.ResponseWithDontalkAPIResponse() {
                    @Override
                    public void onResult(boolean success, DontalkAPIResponse result) {
                        // Responses arriving after onDestroy are ignored, as in requestCheckEmail.
                        if (mDestroyed == true) return;

                        progressBar.setVisibility(View.GONE);

                        // Here the success flag alone decides, and result is only read on failure,
                        // where it may be null.
                        if (success) {
                            if (mCallback != null) {
                                mCallback.onComplete(editEmail.getText().toString());
                            }
                        } else if (result != null && result.msg != null && !result.msg.isEmpty()) {
                            String desc = result.msg;

                            DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                            dialog.makeType5(desc, null, null);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (mCallback != null)
                                        mCallback.onFail();
                                }
                            });
                            dialog.show();
                        } else {

                            if (mCallback != null)
                                mCallback.onFail();
                        }
                    }
                });
    }
}
