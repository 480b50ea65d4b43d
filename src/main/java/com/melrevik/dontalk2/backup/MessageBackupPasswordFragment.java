/*
 * Asks for the backup password twice. Both fields are capped at PASSWORD_MAX_LENGTH by an input
 * filter, and OK is enabled only while both lengths are within range. OK checks that the entries
 * match and passes the password to finish, while either back path passes null. finish acts only
 * once: it hides the keyboard, then calls the callback, or pops the back stack itself when no
 * callback is set. The instance is retained, so the callback and the finished flag outlive
 * configuration changes while the view references are cleared.
 */
package com.melrevik.dontalk2.backup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.tools.Utils;

/**
 * 대화 백업 비밀번호를 두 번 입력받는다. 백업 파일 (SQLCipher DB) 의 키가 된다.
 * 확인하면 onFinish(password), 취소하면 onFinish(null).
 */
public class MessageBackupPasswordFragment extends Fragment {
    // 서브 계정 비밀번호와 같은 길이 규칙 (DontalkAccountAvailablePasswordCheckFragment)
    static final int PASSWORD_MIN_LENGTH = 4;
    /**
     * Also used as the LengthFilter limit, so neither field can grow past it.
     */
    static final int PASSWORD_MAX_LENGTH = 20;

    public interface IOnPasswordSet {
        void onFinish(String password);
    }

    IOnPasswordSet mCallback = null;
    /**
     * Set on the first finish, so a second tap on OK or back cannot deliver another result.
     */
    boolean mFinished = false;

    EditText editPassword;
    EditText editPasswordConfirm;
    TextView btnOk;

    public void setIOnPasswordSet(IOnPasswordSet callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the callback and finished flag survive a configuration change.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wibeetalk_backup_password_view, container, false);
        // Setting even a null listener makes the root clickable, so taps do not fall through to
        // views beneath this overlay.
        view.setOnClickListener(null);

        TextView title = (TextView) view.findViewById(R.id.tv_dontalk_title_bar_text);
        title.setText(getString(R.string.wibeetalk_backup_password_title));

        View back = view.findViewById(R.id.view_dontalk_title_bar_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Global.canClick()) {
                    return;
                }
                finish(null);
            }
        });

        editPassword = (EditText) view.findViewById(R.id.et_wibeetalk_backup_password_edit);
        editPasswordConfirm = (EditText) view.findViewById(R.id.et_wibeetalk_backup_password_confirm_edit);
        btnOk = (TextView) view.findViewById(R.id.tv_wibeetalk_backup_password_ok_btn);

        InputFilter lengthFilter = new InputFilter.LengthFilter(PASSWORD_MAX_LENGTH);
        editPassword.setFilters(Utils.modifyFilters(editPassword.getFilters(), lengthFilter));
        editPasswordConfirm.setFilters(Utils.modifyFilters(editPasswordConfirm.getFilters(), lengthFilter));
        editPassword.addTextChangedListener(mTextWatcher);
        editPasswordConfirm.addTextChangedListener(mTextWatcher);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Global.canClick()) {
                    return;
                }
                onOk();
            }
        });
        // Run once here so the button starts disabled, since empty fields have length 0, below the
        // minimum of 4.
        updateOkButton();

        return view;
    }

    @Override
    public void onDestroyView() {
        // The retained fragment drops its old views here; every method that touches them checks
        // for null first.
        editPassword = null;
        editPasswordConfirm = null;
        btnOk = null;
        super.onDestroyView();
    }

    /**
     * Always reports the back press as consumed and delivers null, the same result as the title
     * bar back button.
     */
    public boolean onBackPressed() {
        finish(null);
        return true;
    }

    static boolean isAvailableLength(CharSequence text) {
        // Inclusive at both ends: 4 and 20 characters pass, 3 and 21 fail, and null fails.
        return text != null && text.length() >= PASSWORD_MIN_LENGTH && text.length() <= PASSWORD_MAX_LENGTH;
    }

    void onOk() {
        if (editPassword == null || editPasswordConfirm == null) {
            return;
        }

        String password = editPassword.getText().toString();
        String confirm = editPasswordConfirm.getText().toString();
        // Repeats the button's length rule so a direct call also rejects bad lengths, returning
        // without a message.
        if (!isAvailableLength(password) || !isAvailableLength(confirm)) {
            return;
        }

        // A mismatch shows a toast and keeps the screen open with both entries intact.
        if (!password.equals(confirm)) {
            Toast.makeText(getActivity(), getString(R.string.profilemakesubpopuperror3), Toast.LENGTH_SHORT).show();
            return;
        }

        finish(password);
    }

    void finish(String password) {
        if (mFinished) {
            return;
        }
        mFinished = true;

        if (getActivity() != null) {
            Global.hideSoftKeyboard(getActivity());
        }

        // When a callback is set, closing the screen is left to it; the fragment pops the back
        // stack itself only when there is none.
        if (mCallback != null) {
            mCallback.onFinish(password);
        }
        else if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    void updateOkButton() {
        if (btnOk == null || editPassword == null || editPasswordConfirm == null) {
            return;
        }

        boolean enable = isAvailableLength(editPassword.getText()) && isAvailableLength(editPasswordConfirm.getText());
        btnOk.setEnabled(enable);
        // The disabled state is also shown by dimming the button to 40% opacity.
        btnOk.setAlpha(enable ? 1.0f : 0.4f);
    }

    final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both fields share this watcher, so editing either one rechecks both lengths.
            updateOkButton();
        }
    };
}
