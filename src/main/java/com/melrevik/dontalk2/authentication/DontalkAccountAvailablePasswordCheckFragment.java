/*
 * Asks for a password of 4 to 20 letters or digits and verifies it through
 * UserInfoManager.requestCheckSubAccountPassword. An input filter rejects any insertion holding
 * other characters. The text watcher enables OK only inside the length range, and the field is
 * shown masked. OK hides the keyboard and sends the request. Success hands the entered text to the
 * host through the registered callback, and a failure with a server message shows that message in
 * a dialog.
 */
package com.melrevik.dontalk2.authentication;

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

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.regex.Pattern;

public class DontalkAccountAvailablePasswordCheckFragment extends Fragment {
    /**
     * Raised in onDestroyView and cleared in onCreateView, so a response that arrives while no
     * view exists is ignored. Because the instance is retained, a later view can receive responses
     * again.
     */
    boolean mDestroyed =false;

    EditText editPassword;
    View btnPasswordClear;
    TextView btnOk;

    View progressBar;

    TextView tvTitle;
    TextView tvInfo;
    View btnCancel;

    TextView tvTip;
    View viewTip;

    public interface IOnDontalkAccountAvailablePasswordCheckFragmentCallback {
        public void onComplete(String strPassword);
        public void onFail();
    }
    IOnDontalkAccountAvailablePasswordCheckFragmentCallback mCallback;

    public void setIOnDontalkAccountAvailablePasswordCheckFragmentCallback(IOnDontalkAccountAvailablePasswordCheckFragmentCallback mCallback) {
        this.mCallback = mCallback;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the callback across configuration changes; every view field is rebound in
        // onCreateView.
        this.setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        mDestroyed = true;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dontalk_available_password_check_view, container, false);
        // Makes the root clickable so that taps do not pass through to views beneath this
        // fragment.
        view.setOnClickListener(null);
        mDestroyed = false;

        tvTitle = (TextView) view.findViewById(R.id.tv_dontalk_title_bar_text);
        tvTitle.setText(getString(R.string.title_chage_password));

        editPassword = (EditText) view.findViewById(R.id.et_dontalk_available_password_check_view_email_edit);
        btnPasswordClear = view.findViewById(R.id.view_dontalk_available_password_check_view_email_clear);
        btnOk = (TextView) view.findViewById(R.id.tv_dontalk_available_password_check_view_ok_btn);
        progressBar = view.findViewById(R.id.pb_dontalk_available_password_check_view_progressBar);
        tvInfo = (TextView) view.findViewById(R.id.tv_dontalk_available_password_check_view_input_notice);

        btnCancel = view.findViewById(R.id.view_dontalk_title_bar_back);
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setOnClickListener(btnCancelClickListener);

        btnPasswordClear.setOnClickListener(btnPasswordClearClickListener);

        btnOk.setOnClickListener(btnOkClickListener);
        btnOk.setEnabled(false);
        btnOk.setTextColor(Color.parseColor("#c2c2c2"));

        editPassword.addTextChangedListener(editSubAccountPasswordTextWatcher);

        // editPasswordFilter and the current filters go to Utils.modifyFilters, and the list it
        // returns becomes the field's filter list.
        editPassword.setFilters(Utils.modifyFilters(editPassword.getFilters(), editPasswordFilter));

        PasswordTransformationMethod mPasswordTransformationMethod = new PasswordTransformationMethod();
        // Each character is displayed masked, while getText still returns the plain text that is
        // sent to the server.
        editPassword.setTransformationMethod(mPasswordTransformationMethod);
        return view;
    }

    View.OnClickListener btnCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( !Global.canClick() ) return;
            Global.hideSoftKeyboard(getActivity());
            getFragmentManager().popBackStack();
        }
    };
    View.OnClickListener btnPasswordClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( !Global.canClick() ) return;
            if (editPassword != null) editPassword.setText("");
        }
    };
    View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( !Global.canClick() ) return;
            // The keyboard is hidden only when there is text to send; an empty field leaves
            // everything as it is.
            if (editPassword != null && editPassword.getText()!=null && editPassword.getText().length()>0) {
                Global.hideSoftKeyboard(getActivity());
                requestCheckSubAccountPassword();
            }
        }
    };

    /**
     * A single character class. The filter appends "*$" so that a whole inserted chunk of any
     * length is tested.
     */
    static final String PATTERN_PASSWORD = "[a-zA-Z0-9]";
    TextWatcher editSubAccountPasswordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (editPassword != null && btnOk != null) {

                // Bounds are inclusive: "abc" (3 characters) keeps OK disabled, "abcd" (4) enables
                // it, and 21 characters disables it again. The clear button is likewise shown only
                // inside this range.
                if (editPassword.getText() != null && editPassword.getText().length() >= MIN_LENGTH_SUBACCOUNT_PASSWORD &&
                        editPassword.getText().length() <= MAX_LENGTH_SUBACCOUNT_PASSWORD) {

                    btnOk.setEnabled(true);
                    btnOk.setTextColor(Color.parseColor("#ffffff"));
                    btnPasswordClear.setVisibility(View.VISIBLE);
                } else {

                    btnOk.setEnabled(false);
                    btnOk.setTextColor(Color.parseColor("#c2c2c2"));
                    btnPasswordClear.setVisibility(View.INVISIBLE);
                }
            }
        }
    };
    final static int MIN_LENGTH_SUBACCOUNT_PASSWORD = 4;
    final static int MAX_LENGTH_SUBACCOUNT_PASSWORD = 20;
    InputFilter editPasswordFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            String regex= PATTERN_PASSWORD;
            // Returning "" drops the entire inserted source, not only the bad characters. Pasting
            // "ab!" inserts nothing, while "ab1" is kept. A deletion passes an empty source, which
            // matches the starred pattern, so deletions are always allowed.
            if (!Pattern.matches(regex+"*$", source))
                return "";
            return null;
        }
    };

    private void requestCheckSubAccountPassword() {
        progressBar.setVisibility(View.VISIBLE);
        UserInfoManager.inst().requestCheckSubAccountPassword(getActivity(), editPassword.getText().toString(),
                new Global.ResponseWithDontalkAPIResponse() {
                    @Override
                    public void onResult(boolean success, DontalkAPIResponse result) {
                        // Skips responses that arrive after onDestroyView, leaving the progress
                        // bar and callback alone.
                        if (mDestroyed == true) return;
                        progressBar.setVisibility(View.GONE);

                        // Only success reaches the callback. A failure with a non-empty message
                        // shows it in a dialog, and any other failure just hides the progress bar,
                        // leaving OK enabled for another attempt.
                        if (success) {
                            if (mCallback != null) {
                                mCallback.onComplete(editPassword.getText().toString());
                            }
                        } else if (result != null && result.msg != null && !result.msg.isEmpty()) {
                            String desc = result.msg;

                            DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                            dialog.makeType5(desc, null, null);
                            dialog.show();
                        }
                    }
                });
    }
}
