/*
 * A full-screen prompt for the password of a backup to restore. The OK button stays disabled until
 * the field has text, and tapping it passes that text to the registered callback. The title-bar
 * back button and onBackPressed pass null instead. finish delivers a result only once per
 * instance, hides the soft keyboard, and pops the back stack itself only when no callback is set.
 * The instance is retained across activity re-creation, so the callback and the finished flag
 * survive while the views are rebuilt.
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

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.tools.Utils;

/**
 * 복구할 백업의 비밀번호를 입력받는다 (MessageRestoreFragment 가 띄운다).
 * 확인하면 onFinish(password), 취소하면 onFinish(null).
 */
public class MessageRestorePasswordFragment extends Fragment {

    public interface IOnPasswordSet {
        void onFinish(String password);
    }

    IOnPasswordSet mCallback = null;
    /**
     * Guards finish so a double tap, or back after OK, reports only one result; it is never reset,
     * and the retained instance keeps it.
     */
    boolean mFinished = false;

    EditText editPassword;
    TextView btnOk;

    public void setIOnPasswordSet(IOnPasswordSet callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object, with mCallback and mFinished, when the activity is re-created;
        // onCreateView then builds fresh views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wibeetalk_restore_password_view, container, false);
        // Setting any click listener, even null, makes the root clickable, so touches stop here
        // instead of reaching views beneath this full-screen fragment.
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

        editPassword = (EditText) view.findViewById(R.id.et_wibeetalk_restore_password_edit);
        btnOk = (TextView) view.findViewById(R.id.tv_wibeetalk_restore_password_ok_btn);

        // Caps input at the same maximum length the backup password screen uses.
        InputFilter lengthFilter = new InputFilter.LengthFilter(MessageBackupPasswordFragment.PASSWORD_MAX_LENGTH);
        editPassword.setFilters(Utils.modifyFilters(editPassword.getFilters(), lengthFilter));
        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateOkButton();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Global.canClick()) {
                    return;
                }
                if (editPassword == null || editPassword.getText().length() == 0) {
                    return;
                }
                finish(editPassword.getText().toString());
            }
        });
        // Sets the disabled state for the empty field before the view is first shown.
        updateOkButton();

        return view;
    }

    @Override
    public void onDestroyView() {
        // The retained fragment outlives its views, so these references are cleared;
        // updateOkButton and the OK listener check for null.
        editPassword = null;
        btnOk = null;
        super.onDestroyView();
    }

    /**
     * Back always cancels with a null password and reports the event as consumed.
     */
    public boolean onBackPressed() {
        finish(null);
        return true;
    }

    void finish(String password) {
        if (mFinished) {
            return;
        }
        mFinished = true;

        if (getActivity() != null) {
            Global.hideSoftKeyboard(getActivity());
        }

        // With a callback, the caller decides how to close this screen; without one, the fragment
        // removes itself by popping the back stack.
        if (mCallback != null) {
            mCallback.onFinish(password);
        }
        else if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    void updateOkButton() {
        if (btnOk == null || editPassword == null) {
            return;
        }

        // 다른 OS 에서 만든 백업일 수도 있으므로 길이 규칙은 보지 않는다
        boolean enable = editPassword.getText().length() > 0;
        // Only emptiness is checked, so for example a one-character password enables OK; the
        // disabled look is 40% alpha.
        btnOk.setEnabled(enable);
        btnOk.setAlpha(enable ? 1.0f : 0.4f);
    }
}
