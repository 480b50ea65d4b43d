/*
 * Shows an account login form for either the sign-up certification flow or the account-management
 * screen, and runs the login requests behind its login button. setViewMode and
 * setRegisterBtnVisibility are stored before the view exists and applied once, in initView, from
 * onCreateView. The two text watchers keep the clear buttons and the login button's enabled state
 * in step with the fields. A login click first calls requestCertiLoginCheck; then, either at once
 * or after the user confirms a device-change message, it calls requestDontalkAccountLogin in
 * sign-up mode or requestDontalkLoginInAccountManage otherwise. Results and the cancel,
 * forgot-password and register actions go to the host through mCallback, while mDestroyed keeps
 * late network callbacks from touching views.
 */
package com.melrevik.dontalk2.authentication;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;

import java.util.Map;

public class DontalkSignUpDontalkAccountLoginFragment extends Fragment {
    /**
     * The text watchers require at least this many password characters before enabling login. With
     * an id of "user1", a 5-character password keeps login disabled and typing a sixth character
     * enables it.
     */
    static final int PASSWORD_MIN_LENGTH = 6;
    /**
     * Used only as the InputFilter.LengthFilter limit set on the password field in onCreateView.
     */
    static final int PASSWORD_MAX_LENGTH = 20;

    /**
     * Values for mMode. initView ignores any other value, while the login flow treats any value
     * other than MODE_SIGN_UP like MODE_PROFILE_MANAGE.
     */
    static final int MODE_SIGN_UP = 0;
    static final int MODE_PROFILE_MANAGE = 1;

    View btnIdClear;
    View btnPasswordClear;
    TextView btnLogin;
    TextView btnForgotPassword;
    TextView btnRegister;
    EditText editId;
    EditText editPassword;
    View btnCancel;
    TextView tvSubTile;
    TextView tvInfo;
    TextView title;

    View progressBar;
    /**
     * Read only when initView runs in profile mode, so it must be set before onCreateView to
     * affect the current view; sign-up mode hides the register button regardless.
     */
    int mRegisterBtnVisibility = View.VISIBLE;
    int mMode = MODE_SIGN_UP;
    /**
     * Set in onDestroy. The network callbacks and setVisibleProgressBar check it so they stop
     * acting once the fragment is destroyed.
     */
    boolean mDestroyed = false;

    /**
     * Host listener. It may stay null, in which case every call site skips it and the fragment
     * only updates its own views.
     */
    IOnDontalkSignUpDontalkAccountLoginFragmentCallback mCallback = null;

    /**
     * Implemented by the host. onLoginComplete follows a successful sign-in, onCancel comes from
     * the title-bar back view, onMoveAccountRegister from the register button, and
     * onForgotPassword from the forgot-password text.
     */
    public interface IOnDontalkSignUpDontalkAccountLoginFragmentCallback {
        void onLoginComplete();

        void onCancel();

        void onMoveAccountRegister();

        void onForgotPassword();
    }

    /**
     * Only stores the mode; it takes effect in initView, so call it before the view is created or
     * recreated.
     */
    void setViewMode(int mode) {
        mMode = mode;
    }

    public void setIOnDontalkSignUpDontalkAccountLoginFragmentCallback(IOnDontalkSignUpDontalkAccountLoginFragmentCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it mMode, mCallback and mRegisterBtnVisibility, across
        // configuration changes. onCreateView still runs again and rebinds every view field.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dontalk_signup_dontalk_account_login_view, container, false);
        // Setting even a null click listener makes the root view clickable, so taps on empty areas
        // are consumed here instead of reaching views beneath the fragment.
        view.setOnClickListener(null);
        editId = (EditText) view.findViewById(R.id.et_dontalk_signup_dontalk_account_login_view_id_edit);
        editPassword = (EditText) view.findViewById(R.id.et_dontalk_signup_dontalk_account_login_view_password_edit);

        btnIdClear = view.findViewById(R.id.view_dontalk_signup_dontalk_account_login_view_id_clear);
        btnPasswordClear = view.findViewById(R.id.view_dontalk_signup_dontalk_account_login_view_password_clear);

        btnLogin = (TextView) view.findViewById(R.id.tv_dontalk_signup_dontalk_account_login_view_login_btn);
        btnForgotPassword = (TextView) view.findViewById(R.id.tv_dontalk_signup_dontalk_account_login_view_forgot_password_btn);
        btnRegister = (TextView) view.findViewById(R.id.tv_dontalk_signup_dontalk_account_login_view_register_btn);

        progressBar = view.findViewById(R.id.pb_dontalk_signup_dontalk_account_login_view_progressbar);

        tvSubTile = (TextView) view.findViewById(R.id.tv_dontalk_signup_dontalk_account_login_view_sub_title);
        tvInfo = (TextView) view.findViewById(R.id.tv_dontalk_signup_dontalk_account_login_view_ifno);

        title = (TextView) view.findViewById(R.id.tv_dontalk_title_bar_text);
        // Default title; initView overwrites it for both known modes.
        title.setText(getString(R.string.dontalk_certification));

        btnCancel = view.findViewById(R.id.view_dontalk_title_bar_back);
        btnCancel.setVisibility(View.VISIBLE);

        // The underline and bold spans cover the whole label, from index 0 to its length.
        SpannableStringBuilder forgotPassword = new SpannableStringBuilder(btnForgotPassword.getText());
        forgotPassword.setSpan(new UnderlineSpan(), 0, btnForgotPassword.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        forgotPassword.setSpan(new StyleSpan(Typeface.BOLD), 0, btnForgotPassword.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnForgotPassword.setText(forgotPassword);

        btnCancel.setOnClickListener(btnCancelClickListener);

        editId.addTextChangedListener(editIdTextWatcher);
        editPassword.addTextChangedListener(editPasswordTextWatcher);
        // The current filters are passed to Utils.modifyFilters together with a
        // PASSWORD_MAX_LENGTH length filter, and the returned array becomes the field's filter
        // set.
        editPassword.setFilters(Utils.modifyFilters(editPassword.getFilters(), new InputFilter.LengthFilter(PASSWORD_MAX_LENGTH)));

        btnIdClear.setOnClickListener(btnIdClearClickListener);
        btnPasswordClear.setOnClickListener(btnPasswordClearClickListener);

        btnLogin.setOnClickListener(btnLoginClickListener);
        btnForgotPassword.setOnClickListener(btnForgotPasswordClickListener);
        btnRegister.setOnClickListener(btnRegisterClickListener);

        // Login starts disabled. Only the text watchers enable it, once the id is non-empty and
        // the password reaches PASSWORD_MIN_LENGTH.
        btnLogin.setEnabled(false);
        btnLogin.setTextColor(Color.parseColor("#c2c2c2"));

        // Must run after all the view lookups above, since it writes to title, tvSubTile, tvInfo
        // and btnRegister.
        initView();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mDestroyed = true;
    }

    public void setRegisterBtnVisibility(int visibility) {
        mRegisterBtnVisibility = visibility;
    }

    /**
     * Applies mMode to the title, subtitle, info line and register button. Sign-up mode hides both
     * tvInfo and the register button; profile mode shows tvInfo and gives the register button
     * mRegisterBtnVisibility. Any other mode value changes nothing here.
     */
    void initView() {
        switch (mMode) {
            case MODE_SIGN_UP:
                title.setText(getString(R.string.dontalk_certification));
                tvSubTile.setText(getString(R.string.makecount));
                tvInfo.setVisibility(View.GONE);
                btnRegister.setVisibility(View.GONE);

                break;
            case MODE_PROFILE_MANAGE:
                title.setText(getString(R.string.dontalk_setting_dontalk_account));
                tvSubTile.setText(getString(R.string.dontalk_dontalk_account_login));
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setText(getString(R.string.dontalk_my_profile_guest_info_manage));
                btnRegister.setVisibility(mRegisterBtnVisibility);

                break;
        }
    }

    View.OnClickListener btnCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every click handler returns early, before doing anything else, when
            // Global.canClick() reports false.
            if (!Global.canClick()) {
                return;
            }

            // The keyboard is hidden before control passes to the host through onCancel.
            Global.hideSoftKeyboard(getActivity());

            if (mCallback != null) {
                mCallback.onCancel();
            }
        }
    };

    TextWatcher editIdTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both watchers apply the same enable rule because a change to either field can flip
            // it; only the clear button each one toggles differs.
            if (editId != null && editPassword != null) {
                if (editId.getText() != null && editId.getText().length() > 0) {
                    btnIdClear.setVisibility(View.VISIBLE);
                } else {
                    btnIdClear.setVisibility(View.GONE);
                }

                // For example, id "user1" with password "abcdef" (6 chars) enables login, and
                // deleting one password character drops the length to 5 and disables it again.
                if (
                        editId.getText() != null && editId.getText().length() > 0 &&
                                editPassword.getText() != null && editPassword.getText().length() >= PASSWORD_MIN_LENGTH
                        ) {
                    btnLogin.setEnabled(true);
                    btnLogin.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    btnLogin.setEnabled(false);
                    btnLogin.setTextColor(Color.parseColor("#c2c2c2"));
                }
            }
        }
    };

    TextWatcher editPasswordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (editId != null && editPassword != null) {
                // Mirrors the id watcher, but shows or hides the password clear button instead.
                if (editPassword.getText() != null && editPassword.getText().length() > 0) {
                    btnPasswordClear.setVisibility(View.VISIBLE);
                } else {
                    btnPasswordClear.setVisibility(View.GONE);
                }

                if (
                        editId.getText() != null && editId.getText().length() > 0 &&
                                editPassword.getText() != null && editPassword.getText().length() >= PASSWORD_MIN_LENGTH
                        ) {
                    btnLogin.setEnabled(true);
                    btnLogin.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    btnLogin.setEnabled(false);
                    btnLogin.setTextColor(Color.parseColor("#c2c2c2"));
                }
            }
        }
    };

    View.OnClickListener btnIdClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Global.canClick()) {
                return;
            }

            if (editId != null) {
                // Setting empty text fires editIdTextWatcher, which then hides this clear button
                // and disables login.
                editId.setText("");
            }
        }
    };

    View.OnClickListener btnPasswordClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Global.canClick()) {
                return;
            }

            if (editPassword != null) {
                // Setting empty text fires editPasswordTextWatcher, which hides this clear button
                // and disables login.
                editPassword.setText("");
            }
        }
    };

    View.OnClickListener btnLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Global.canClick()) {
                return;
            }

            Global.hideSoftKeyboard(getActivity());

            // Starts the two-step login: an account check first, then the mode-specific login
            // request.
            requestDontalkAccountCheck();
        }
    };

    View.OnClickListener btnForgotPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Global.canClick()) {
                return;
            }

            Global.hideSoftKeyboard(getActivity());

            if (mCallback != null) {
                mCallback.onForgotPassword();
            }
        }
    };

    View.OnClickListener btnRegisterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Global.canClick()) {
                return;
            }

            Global.hideSoftKeyboard(getActivity());

            if (mCallback != null) {
                mCallback.onMoveAccountRegister();
            }
        }
    };

    /**
     * Sends the typed id and password with the saved certification phone number to be checked. On
     * success it moves to the mode-specific login, either directly or from the positive button of
     * a dialog showing the server message when a device change is reported. On failure it shows
     * the server message, if there is one, in a simple dialog.
     */
    private void requestDontalkAccountCheck() {
        progressBar.setVisibility(View.VISIBLE);

        String id = editId.getText().toString();
        String password = editPassword.getText().toString();

        UserInfoManager.inst().requestCertiLoginCheck(getActivity(), id, password, getCertiPhoneNo(), new RequestManager.Response2() {
            @Override
            public void onComplete(boolean b, Map<String, Object> retMap) {
                // The request can finish after the fragment is destroyed or detached; returning
                // here avoids touching views or using a null activity.
                if (mDestroyed || getActivity() == null) {
                    return;
                }

                progressBar.setVisibility(View.GONE);

                if (b && Global.safeRet(retMap)) { // 아이디 정보 맞음
                    // The follow-up login in this branch is reachable only through the dialog's
                    // positive button, and the dialog is built only when msg is non-empty.
                    if (getIsDeviceChanged(retMap)) { // 등록되지 않은 디바이스
                        if (retMap.get("msg") != null && !retMap.get("msg").toString().isEmpty()) {
                            String msg = retMap.get("msg").toString();

                            final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                            dialog.makeType6(msg, null, null, null, new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }

                                    if (mMode == MODE_SIGN_UP) {
                                        requestDontalkAccountLogin();
                                    } else {
                                        requestDontalkLoginInAccountManage();
                                    }
                                }
                            });
                            dialog.show();
                        }
                    } else { // 등록된 디바이스
                        if (mMode == MODE_SIGN_UP) {
                            requestDontalkAccountLogin();
                        } else {
                            requestDontalkLoginInAccountManage();
                        }
                    }
                } else { // 아이디 정보 틀림
                    // retMap is null-checked here because this branch is also taken when b is
                    // false, and the code makes no assumption about retMap in that case.
                    if (retMap != null && retMap.get("msg") != null && !retMap.get("msg").toString().isEmpty()) {
                        String msg = retMap.get("msg").toString();

                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(msg, null, null);
                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * Sign-up login using the certification phone number. On success, any server msg is shown
     * first and onSignIn plus onLoginComplete run only once that dialog is dismissed; without a
     * msg they run at once. On failure, only a non-empty msg produces a dialog, otherwise nothing
     * is shown.
     */
    private void requestDontalkAccountLogin() {
        progressBar.setVisibility(View.VISIBLE);

        String id = editId.getText().toString();
        String password = editPassword.getText().toString();

        UserInfoManager.inst().requestDontalkLoginOnCerti(getActivity(), id, password, getCertiPhoneNo(), new Global.ResponseWithDontalkAPIResponse() {
            @Override
            public void onResult(boolean b, final DontalkAPIResponse dontalkAPIResponse) {
                if (mDestroyed || getActivity() == null) {
                    return;
                }

                progressBar.setVisibility(View.GONE);

                if (b) { // 아이디 정보 맞음
                    if (dontalkAPIResponse.msg != null && dontalkAPIResponse.msg.isEmpty() == false) {

                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(dontalkAPIResponse.msg, null, null);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                progressBar.setVisibility(View.VISIBLE);

                                // This runs in the dismiss listener, so sign-in proceeds however
                                // the dialog is closed, not only through a button.
                                UserInfoManager.inst().onSignIn(getActivity(), dontalkAPIResponse, false);

                                progressBar.setVisibility(View.GONE);

                                if (mCallback != null) {
                                    mCallback.onLoginComplete();
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        UserInfoManager.inst().onSignIn(getActivity(), dontalkAPIResponse, false);

                        progressBar.setVisibility(View.GONE);

                        if (mCallback != null) {
                            mCallback.onLoginComplete();
                        }
                    }
                } else { // 아이디 정보 틀림
                    if (dontalkAPIResponse != null && dontalkAPIResponse.msg != null && dontalkAPIResponse.msg.isEmpty() == false) {
                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(dontalkAPIResponse.msg, null, null);
                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * Reads the "devicechanged" entry as text and parses it, so only text equal to "true" in any
     * letter case yields true. Boolean.TRUE gives true, "1" or "yes" gives false, and a null map
     * or missing key gives false.
     */
    public static boolean getIsDeviceChanged(Map<String, Object> retMap) {
        boolean ret = false;

        if (retMap != null) {
            if (retMap.containsKey("devicechanged")) {
                String str = retMap.get("devicechanged").toString();

                ret = Boolean.parseBoolean(str);
            }
        }

        return ret;
    }

    private String getCertiPhoneNo() {
        // Returns the number stored under "certi_phoneNo" in the private "dontalk" preferences, or
        // null if none was saved. It needs an attached activity to reach the preferences.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("dontalk", Context.MODE_PRIVATE);
        String savePhoneNo = sharedPreferences.getString("certi_phoneNo", null);

        return savePhoneNo;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only forwards to the base implementation.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Profile-mode login with the same outcome handling as requestDontalkAccountLogin, but it goes
     * through requestDontalkLogin with no certification phone number and leaves the progress bar
     * alone inside the dismiss path.
     */
    private void requestDontalkLoginInAccountManage() {
        progressBar.setVisibility(View.VISIBLE);

        UserInfoManager.inst().requestDontalkLogin(getActivity(), editId.getText().toString(), editPassword.getText().toString(), new Global.ResponseWithDontalkAPIResponse() {
            @Override
            public void onResult(boolean b, final DontalkAPIResponse dontalkAPIResponse) {
                if (mDestroyed || getActivity() == null) {
                    return;
                }

                progressBar.setVisibility(View.GONE);

                if (b) { // 아이디 정보 맞음
                    if (dontalkAPIResponse.msg != null && dontalkAPIResponse.msg.isEmpty() == false) {

                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(dontalkAPIResponse.msg, null, null);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Deferred to dismissal so the user sees the server message before
                                // the host reacts to onLoginComplete.
                                UserInfoManager.inst().onSignIn(getActivity(), dontalkAPIResponse, false);

                                if (mCallback != null) {
                                    mCallback.onLoginComplete();
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        UserInfoManager.inst().onSignIn(getActivity(), dontalkAPIResponse, false);

                        if (mCallback != null) {
                            mCallback.onLoginComplete();
                        }
                    }
                } else { // 아이디 정보 틀림
                    if (dontalkAPIResponse != null && dontalkAPIResponse.msg != null && dontalkAPIResponse.msg.isEmpty() == false) {
                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(dontalkAPIResponse.msg, null, null);
                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * Lets the host show or hide the progress bar using View visibility constants; the call is
     * ignored once onDestroy has run.
     */
    public void setVisibleProgressBar(int visible) {
        if (mDestroyed == true) {
            return;
        }

        progressBar.setVisibility(visible);
    }
}
