/*
 * Lets the user enter and confirm a new password and sends it to
 * UserInfoManager.requestChangePassword, in one of three modes set before the fragment is shown.
 * The mode picks the title and notice, the allowed length range, and, in the sub-account mode, a
 * character filter on both fields. OK is enabled only while both fields are within the length
 * range, and a tap also requires the two texts to match. In forgot-password mode the auth code is
 * read from the email certification fragment found by tag. The outcome is reported through the
 * callback as true or false.
 */
package com.melrevik.dontalk2.authentication;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;

import java.util.Map;
import java.util.regex.Pattern;

public class DontalkSignUpPasswordChangeFragment extends Fragment {
    // Dontalk 계정: DontalkSignUpDontalkAccountLoginFragment 와 같은 규칙
    static final int PASSWORD_MIN_LENGTH = DontalkSignUpDontalkAccountLoginFragment.PASSWORD_MIN_LENGTH;
    static final int PASSWORD_MAX_LENGTH = DontalkSignUpDontalkAccountLoginFragment.PASSWORD_MAX_LENGTH;
    // 서브 계정: DontalkAccountAvailablePasswordCheckFragment 와 같은 규칙
    static final int SUB_ACCOUNT_PASSWORD_MIN_LENGTH = DontalkAccountAvailablePasswordCheckFragment.MIN_LENGTH_SUBACCOUNT_PASSWORD;
    static final int SUB_ACCOUNT_PASSWORD_MAX_LENGTH = DontalkAccountAvailablePasswordCheckFragment.MAX_LENGTH_SUBACCOUNT_PASSWORD;

    /**
     * 0 : 비밀번호 찾기 (이메일 인증 후) / 1 : 비밀번호 변경 (이메일 인증 후) / 3 : 서브 계정 비밀번호 변경 (비밀번호 확인 후)
     */
    static final int MODE_FORGOT_PASSWORD = 0;
    static final int MODE_CHANGE_PASSWORD = 1;
    static final int MODE_SUB_ACCOUNT = 3;

    TextView tvTitle;
    View btnCancel;
    TextView tvNotice;
    EditText editPassword;
    EditText editPasswordConfirm;
    TextView btnOk;
    View progressBar;

    /**
     * When null, findAuthCode takes the certification fragment's code without comparing user ids.
     */
    String mUserId = null;
    String mAuthCode = null;
    /**
     * Defaults to forgot-password. setMode must run before onCreate, because findAuthCode checks
     * it there, and before onCreateView, which picks the filters from it.
     */
    int mMode = MODE_FORGOT_PASSWORD;
    boolean mDestroyed = false;

    public interface IOnDontalkSignUpPasswordChangeFragmentCallback {
        void onResult(boolean result);
    }

    /**
     * Gets true after a successful change, after the server message dialog is dismissed when there
     * is one, and false on any failure; it may stay null.
     */
    IOnDontalkSignUpPasswordChangeFragmentCallback mCallback = null;

    public void setIOnDontalkSignUpPasswordChangeFragmentCallback(IOnDontalkSignUpPasswordChangeFragmentCallback callback) {
        mCallback = callback;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so mode, user id and auth code
        // survive while onCreateView rebuilds the views.
        setRetainInstance(true);

        // 이메일 인증 화면이 아직 아래에 있으면 (비밀번호 찾기) 입력한 인증 코드를 가져온다
        mAuthCode = findAuthCode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dontalk_signup_dontalk_account_password_change_view, container, false);
        // Setting even a null click listener makes the root clickable, so taps do not fall through
        // to the fragment underneath in the same container.
        view.setOnClickListener(null);

        tvTitle = (TextView) view.findViewById(R.id.tv_dontalk_title_bar_text);
        btnCancel = view.findViewById(R.id.view_dontalk_title_bar_back);
        btnCancel.setVisibility(View.VISIBLE);
        tvNotice = (TextView) view.findViewById(R.id.tv_dontalk_signup_dontalk_account_password_change_view_notice);
        editPassword = (EditText) view.findViewById(R.id.et_dontalk_signup_dontalk_account_password_change_view_password_edit);
        editPasswordConfirm = (EditText) view.findViewById(R.id.et_dontalk_signup_dontalk_account_password_change_view_password_confirm_edit);
        btnOk = (TextView) view.findViewById(R.id.tv_dontalk_signup_dontalk_account_password_change_view_ok_btn);
        progressBar = view.findViewById(R.id.pb_dontalk_signup_dontalk_account_password_change_view_progressbar);

        btnCancel.setOnClickListener(btnCancelClickListener);
        btnOk.setOnClickListener(btnOkClickListener);

        editPassword.addTextChangedListener(editPasswordTextWatcher);
        editPasswordConfirm.addTextChangedListener(editPasswordTextWatcher);

        // The maximum depends on the mode, and LengthFilter drops typed or pasted characters past
        // it.
        InputFilter lengthFilter = new InputFilter.LengthFilter(getMaxLength());
        editPassword.setFilters(Utils.modifyFilters(editPassword.getFilters(), lengthFilter));
        editPasswordConfirm.setFilters(Utils.modifyFilters(editPasswordConfirm.getFilters(), lengthFilter));
        if (mMode == MODE_SUB_ACCOUNT) {
            editPassword.setFilters(Utils.modifyFilters(editPassword.getFilters(), subAccountPasswordFilter));
            editPasswordConfirm.setFilters(Utils.modifyFilters(editPasswordConfirm.getFilters(), subAccountPasswordFilter));
        }

        PasswordTransformationMethod passwordTransformationMethod = new PasswordTransformationMethod();
        editPassword.setTransformationMethod(passwordTransformationMethod);
        editPasswordConfirm.setTransformationMethod(passwordTransformationMethod);

        // OK starts disabled and grey; the text watcher enables it once both fields have a valid
        // length.
        btnOk.setEnabled(false);
        btnOk.setTextColor(Color.parseColor("#c2c2c2"));

        initView();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

    private void initView() {
        switch (mMode) {
            case MODE_FORGOT_PASSWORD:
                tvTitle.setText(getString(R.string.dontalk_dontalk_account_login_forgot_password));
                tvNotice.setText(getString(R.string.dontalk_password_change_notice));
                break;
            case MODE_CHANGE_PASSWORD:
                tvTitle.setText(getString(R.string.title_chage_password));
                tvNotice.setText(getString(R.string.dontalk_password_change_notice));
                break;
            case MODE_SUB_ACCOUNT:
                tvTitle.setText(getString(R.string.title_chage_password));
                tvNotice.setText(getString(R.string.dontalk_password_change_sub_account_notice));
                break;
            // Any unknown mode value gets the change-password title and the general notice, and
            // the non-sub-account length limits.
            default:
                tvTitle.setText(getString(R.string.title_chage_password));
                tvNotice.setText(getString(R.string.dontalk_password_change_notice));
                break;
        }
    }

    private int getMinLength() {
        // Example: in MODE_SUB_ACCOUNT both bounds come from
        // DontalkAccountAvailablePasswordCheckFragment; in every other mode they come from
        // DontalkSignUpDontalkAccountLoginFragment.
        return mMode == MODE_SUB_ACCOUNT ? SUB_ACCOUNT_PASSWORD_MIN_LENGTH : PASSWORD_MIN_LENGTH;
    }

    private int getMaxLength() {
        return mMode == MODE_SUB_ACCOUNT ? SUB_ACCOUNT_PASSWORD_MAX_LENGTH : PASSWORD_MAX_LENGTH;
    }

    private boolean isAvailableLength(Editable text) {
        // Both bounds are inclusive, and a null text counts as invalid.
        return text != null && text.length() >= getMinLength() && text.length() <= getMaxLength();
    }

    /**
     * 비밀번호 찾기(mode 0)에서는 로그인한 계정이 아니므로 이메일 인증 화면(DontalkSignUpEmailCertiFragment)에
     * 입력한 인증 코드를 함께 보낸다. 로그인한 계정의 변경(mode 1, 3)에서는 null.
     */
    private String findAuthCode() {
        // There is no code to look for while the fragment is detached or not in forgot-password
        // mode; requestChangePassword tries again before sending.
        if (mMode != MODE_FORGOT_PASSWORD || getFragmentManager() == null) {
            return null;
        }

        Fragment fragment = getFragmentManager().findFragmentByTag("DontalkSignUpEmailCertiFragment");
        if (fragment instanceof DontalkSignUpEmailCertiFragment) {
            DontalkSignUpEmailCertiFragment certiFragment = (DontalkSignUpEmailCertiFragment) fragment;
            // A code is taken only from a non-empty certification field, and only when the user
            // ids match if both are set. Ids a and b give null, while a null id on either side
            // skips the comparison.
            if (certiFragment.editCertiKey != null && certiFragment.editCertiKey.getText() != null
                    && certiFragment.editCertiKey.getText().length() > 0
                    && (mUserId == null || certiFragment.mUserId == null || mUserId.equals(certiFragment.mUserId))) {
                return certiFragment.editCertiKey.getText().toString();
            }
        }

        return null;
    }

    TextWatcher editPasswordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Does nothing until all three views are bound.
            if (editPassword != null && editPasswordConfirm != null && btnOk != null) {
                if (isAvailableLength(editPassword.getText()) && isAvailableLength(editPasswordConfirm.getText())) {
                    btnOk.setEnabled(true);
                    btnOk.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    btnOk.setEnabled(false);
                    btnOk.setTextColor(Color.parseColor("#c2c2c2"));
                }
            }
        }
    };

    static final String PATTERN_SUB_ACCOUNT_PASSWORD = DontalkAccountAvailablePasswordCheckFragment.PATTERN_PASSWORD;
    InputFilter subAccountPasswordFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The pattern with * appended must match the whole inserted text. A mismatch returns
            // an empty string, which drops that insertion entirely, and null keeps the input
            // unchanged.
            if (!Pattern.matches(PATTERN_SUB_ACCOUNT_PASSWORD + "*$", source))
                return "";
            return null;
        }
    };

    View.OnClickListener btnCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Global.canClick()) {
                return;
            }
            Global.hideSoftKeyboard(getActivity());

            // Pops the top back-stack entry without calling the callback.
            getFragmentManager().popBackStack();
        }
    };

    View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Global.canClick()) {
                return;
            }
            Global.hideSoftKeyboard(getActivity());

            // Rechecked here so that an out-of-range password is never sent, whatever the button
            // state.
            if (!isAvailableLength(editPassword.getText()) || !isAvailableLength(editPasswordConfirm.getText())) {
                return;
            }

            // The comparison is exact and case-sensitive; a mismatch shows a toast and sends
            // nothing.
            if (!editPassword.getText().toString().equals(editPasswordConfirm.getText().toString())) {
                Toast.makeText(getActivity(), getString(R.string.profilemakesubpopuperror3), Toast.LENGTH_SHORT).show();
                return;
            }

            requestChangePassword(editPassword.getText().toString());
        }
    };

    private void requestChangePassword(String password) {
        // If onCreate found no code, the certification fragment is searched again just before
        // sending; in modes 1 and 3 the code stays null.
        if (mAuthCode == null) {
            mAuthCode = findAuthCode();
        }

        progressBar.setVisibility(View.VISIBLE);
        UserInfoManager.inst().requestChangePassword(getActivity(), mUserId, mAuthCode, password, new RequestManager.Response2() {
            @Override
            public void onComplete(boolean success, Map<String, Object> ret) {
                // Replies that arrive after onDestroy are dropped, so neither views nor the
                // callback are touched.
                if (mDestroyed) {
                    return;
                }
                progressBar.setVisibility(View.GONE);

                // With a server message, the callback waits until the message dialog is dismissed;
                // without one, a toast is shown and the callback runs at once.
                if (success && Global.safeRet(ret)) {
                    if (ret.get("msg") != null && !ret.get("msg").toString().isEmpty()) {
                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(ret.get("msg").toString(), null, null);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (mCallback != null) {
                                    mCallback.onResult(true);
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.dontalk_password_change_done), Toast.LENGTH_SHORT).show();
                        if (mCallback != null) {
                            mCallback.onResult(true);
                        }
                    }
                } else {
                    // A failure always reports false, after showing the server message if there is
                    // one; no generic error is shown when the message is missing.
                    if (ret != null && ret.get("msg") != null && !ret.get("msg").toString().isEmpty()) {
                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(ret.get("msg").toString(), null, null);
                        dialog.show();
                    }
                    if (mCallback != null) {
                        mCallback.onResult(false);
                    }
                }
            }
        });
    }
}
