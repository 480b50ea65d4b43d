/*
 * Shows a sub-account login form with ID and password fields and signs the user in through a
 * two-step server exchange. onCreateView finds the views, and onViewCreated then wires the click
 * listeners, input filters and text watchers onto them. Every edit re-runs setLoginButtonCheck,
 * which enables login only when both fields hold text. Tapping login sends a check request first
 * and then, if the server allows it, a sign-in request, and mCallback is told once sign-in
 * succeeds. The mDetached flag, set by the attach/detach callbacks, makes server responses that
 * arrive while the fragment is detached do nothing.
 */
package com.melrevik.dontalk2.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.Map;
import java.util.regex.Pattern;

public class DontalkSubAccountLoginFragment extends Fragment {

    /**
     * Stores the listener whose onComplete runs after a successful sub-account sign-in; a null
     * callback is skipped.
     */
    public void setIOnDontalkSubAccountLoginFragmentCallback(IOnDontalkSubAccountLoginFragmentCallback callback) {
        mCallback = callback;
    }

    public interface IOnDontalkSubAccountLoginFragmentCallback {
        void onComplete();
    }

    public IOnDontalkSubAccountLoginFragmentCallback mCallback;


    /**
     * Set in onDetach and cleared in onAttach; login taps and server callbacks return early while
     * it is true, because getActivity would not be usable then.
     */
    boolean mDetached = false;

    View mProgressBar;

    View btnBack;
    EditText editId;
    EditText editPassWord;
    View btnIdClear;
    View btnPassWordClear;
    TextView btnLogin;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so an outstanding server callback still
        // reaches these fields rather than a discarded copy.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dontalk_signup_sub_account_login_view_new, container, false);
        // Registering even a null listener makes the root view clickable, so taps on empty areas
        // are consumed instead of reaching views underneath.
        view.setOnClickListener(null);

        mProgressBar = view.findViewById(R.id.pb_dontalk_signup_sub_account_login_view_progressBar);

        ((TextView) view.findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.sub_account));

        btnBack = view.findViewById(R.id.view_dontalk_title_bar_back);
        btnBack.setVisibility(View.VISIBLE);

        editId = (EditText) view.findViewById(R.id.et_dontalk_signup_sub_account_login_view_new_id_edit);
        editPassWord = (EditText) view.findViewById(R.id.et_dontalk_signup_sub_account_login_view_new_password_edit);
        btnIdClear = view.findViewById(R.id.view_dontalk_signup_sub_account_login_view_new_id_clear);
        btnPassWordClear = view.findViewById(R.id.view_dontalk_signup_sub_account_login_view_new_password_clear);
        btnLogin = (TextView) view.findViewById(R.id.tv_dontalk_signup_sub_account_login_view_new_login);


        // Sets the initial disabled state before any text exists, since the text watchers are only
        // attached later in onViewCreated.
        setLoginButtonCheck();

        return view;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Relies on onCreateView having already assigned every view field; these calls would fail
        // on null otherwise.
        btnBack.setOnClickListener(btnBackClickListener);
        btnIdClear.setOnClickListener(btnIdClearClickListener);
        btnPassWordClear.setOnClickListener(btnPassWordClearClickListener);
        btnLogin.setOnClickListener(btnLoginClickListener);
        // The custom filters are merged with whatever filters the fields already carry by
        // Utils.modifyFilters rather than replacing them outright.
        editId.setFilters(Utils.modifyFilters(editId.getFilters(), editIdFilter));
        editPassWord.setFilters(Utils.modifyFilters(editPassWord.getFilters(), editPasswordFilter));
        editId.addTextChangedListener(editIdTextWatcher);
        editPassWord.addTextChangedListener(editPasswordWatcher);
    }


    @Override
    public void onDetach() {
        mDetached = true;
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        mDetached = false;
        super.onAttach(activity);
    }


    View.OnClickListener btnBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When Global.canClick returns false the tap is ignored entirely.
            if (!Global.canClick()) {
                return;
            }
            hideSoftKeyboard();
            getFragmentManager().popBackStack();
        }
    };

    /**
     * Hides the keyboard against both fields' window tokens, whichever one has focus; needs an
     * attached activity.
     */
    void hideSoftKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editId.getWindowToken(), 0);
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editPassWord.getWindowToken(), 0);
    }

    View.OnClickListener btnIdClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Global.canClick()) {
                return;
            }
            if (editId != null) editId.setText("");
        }
    };

    View.OnClickListener btnPassWordClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Global.canClick()) {
                return;
            }
            if (editPassWord != null) editPassWord.setText("");
        }
    };



    View.OnClickListener btnLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Checked before canClick so a tap on a detached fragment does not consume the click
            // allowance.
            if (mDetached) {
                return;
            }
            if (!Global.canClick()) {
                return;
            }
            requestCertiSubAccountLoginCheck();
        }
    };


    // Rejects non-alphanumeric input; for multi-character input keeps only the last alphanumeric character.
    InputFilter editIdFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // A full-string match, so an empty source or an all-ASCII-alphanumeric one returns
            // null and is kept unchanged. Example: pasting "ab-c" gives end 4, the loop collects
            // "abc" and only "c" is inserted; typing "-" alone gives end 1 and "" is inserted.
            if (!Pattern.matches("[a-zA-Z0-9]*$", source)) {
                if (end > 1) {
                    String str = "";

                    for (int i=start; i<end; i++) {
                        if (Pattern.matches("[a-zA-Z0-9]*$", String.valueOf(source.charAt(i))) == true) {
                            str += source.charAt(i);
                        }
                    }
                    if (!str.isEmpty()) {
                        // Substring from the last index leaves just the final collected character.
                        int len = str.length() - 1;
                        str = str.substring(len);
                    }
                    return str;
                }
                else {
                    return "";
                }
            }
            return null;
        }
    };


    // Rejects letters and digits outside ASCII; symbols are let through.
    InputFilter editPasswordFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Empty source matches here, so the charAt below only runs on non-empty input.
            if (!Pattern.matches("[a-zA-Z0-9]*$", source)) {
                // Only input ending in a letter or digit is filtered; if it ends in a symbol the
                // method falls through to return null and the whole input is kept, even when it
                // contains other non-ASCII letters.
                if (Character.isLetterOrDigit(source.charAt(source.length() - 1))) {
                    if (end > 1) {
                        String str = "";

                        for (int i = start; i < end; i++) {
                            // Keeps symbols and ASCII letters or digits and drops other letters or
                            // digits. Example: source "a한" ends in a letter, end is 2, so "a" is
                            // kept and inserted; a single "한" gives end 1 and is replaced by "".
                            if (Character.isLetterOrDigit(source.charAt(i)) == false || Pattern.matches("[a-zA-Z0-9]*$", String.valueOf(source.charAt(i))) == true) {
                                str += source.charAt(i);
                            }
                        }
                        if (!str.isEmpty()) {
                            int len = str.length() - 1;
                            str = str.substring(len);
                        }
                        return str;

                    } else {
                        return "";
                    }
                }
            }

            return null;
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
            // The clear button for the ID field is shown only while there is text to clear; the
            // password clear button has no such toggle here.
            if (s.length() > 0) {
                btnIdClear.setVisibility(View.VISIBLE);
            }
            else {
                btnIdClear.setVisibility(View.GONE);
            }

            setLoginButtonCheck();
        }
    };

    TextWatcher editPasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setLoginButtonCheck();
        }
    };

    /**
     * Shared by both watchers and onCreateView, so the button state always reflects the current
     * contents of both fields. The text colour is grey when disabled and white when enabled.
     */
    void setLoginButtonCheck() {
        // Guards the case where the fields were never assigned; btnLogin itself must still be
        // non-null.
        if (editId == null || editPassWord == null) {
            btnLogin.setEnabled(false);
            btnLogin.setTextColor(Color.parseColor("#c2c2c2"));
        }
        else {
            if (editId.getText() == null
                    || editId.getText().toString().isEmpty()
                    || editPassWord.getText() == null
                    || editPassWord.getText().toString().isEmpty()) {
                btnLogin.setEnabled(false);
                btnLogin.setTextColor(Color.parseColor("#c2c2c2"));
            }
            else {
                btnLogin.setEnabled(true);
                btnLogin.setTextColor(Color.parseColor("#ffffff"));
            }
        }
    }


    /**
     * First step of login: shows the progress bar and sends the ID and password for a check. The
     * progress bar is hidden again only when the response arrives while attached.
     */
    private void requestCertiSubAccountLoginCheck() {
        mProgressBar.setVisibility(View.VISIBLE);
        UserInfoManager.inst().requestCertiSubAccountLoginCheck(getActivity(), editId.getText().toString(), editPassWord.getText().toString(), new Global.Response2() {
            @Override
            public void onResult(boolean success, Map<String, Object> results) {
                if (mDetached) {
                    return;
                }

                mProgressBar.setVisibility(View.GONE);
                if (success) {
                    // The flag is read from its string form, so only a value whose text is "true"
                    // (any case) counts as a device change.
                    if (results.get("devicechanged") != null && Boolean.parseBoolean(results.get("devicechanged").toString())) {
                        // With a device change the user must confirm the server message before
                        // sign-in proceeds. If the flag is set but no message is returned, no
                        // dialog is shown and sign-in is not started.
                        if (results.get("msg") != null) {
                            final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                            dialog.makeType6(results.get("msg").toString(), null, null, null, new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (dialog != null) dialog.dismiss();
                                    // Sign-in starts only from the positive button; dismissing the
                                    // dialog any other way leaves the user on this screen.
                                    requestSignInSubAccount();
                                }
                            });
                            dialog.show();
                        }
                    }
                    else {
                        requestSignInSubAccount();
                    }
                }
                else {
                    // On failure the message is shown only when one was returned; otherwise the
                    // progress bar simply disappears.
                    if (results != null && results.get("msg") != null) {
                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(results.get("msg").toString(), null, null);
                        dialog.show();
                    }
                }
            }
        });
    }


    /**
     * Second step, reached only after a successful check. It enforces a minimum of four characters
     * for both fields before sending anything. Example: ID "abc" (length 3) shows the ID warning
     * toast and no request is made.
     */
    private void requestSignInSubAccount() {
        if (editId.getText().toString().length() < 4) {
            Toast.makeText(getActivity(), getString(R.string.dontalk_signup_sub_account_login_id_warning), Toast.LENGTH_SHORT).show();
            return;
        }
        if (editPassWord.getText().toString().length() < 4) {
            Toast.makeText(getActivity(), getString(R.string.dontalk_signup_sub_account_login_password_warning), Toast.LENGTH_SHORT).show();
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        UserInfoManager.inst().requestSignInSubAccount(getActivity(), editId.getText().toString(), editPassWord.getText().toString(), new Global.ResponseWithDontalkAPIResponse() {
            @Override
            public void onResult(boolean success, DontalkAPIResponse response) {
                if (mDetached) {
                    return;
                }

                mProgressBar.setVisibility(View.GONE);
                if (success) {
                    // A successful sign-in with no message completes at once. With a message,
                    // completion waits until that dialog is dismissed, so the user sees it before
                    // the callback moves on.
                    if (response.msg == null || response.msg.isEmpty()) {
                        if (mCallback != null) {
                            mCallback.onComplete();
                        }
                    }
                    else {
                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(response.msg, null, null);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (mCallback != null) {
                                    mCallback.onComplete();
                                }
                            }
                        });
                        dialog.show();
                    }
                }
                else {
                    // A failure reports the server message only when it is non-empty; the form
                    // stays as it was so the user can retry.
                    if (response != null && response.msg != null && !response.msg.isEmpty()) {
                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(response.msg, null, null);
                        dialog.show();
                    }
                }
            }
        });
    }
}
