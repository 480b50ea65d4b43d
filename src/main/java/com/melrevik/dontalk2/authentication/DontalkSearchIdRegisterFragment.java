/*
 * Lets the user choose an alphanumeric search ID of 4 to 12 characters and registers it on the
 * server in two steps. Input filters limit what can be typed, a text watcher enables OK once the
 * minimum length is reached, and OK sends a check request through UserInfoManager. A non-empty
 * success message is shown in a dialog whose positive button triggers the set request, which on
 * success refreshes the user's own info and then notifies the callback. Every request callback
 * checks mDestroyed first, and the progress bar is shown at each request and hidden when its chain
 * ends.
 */
package com.melrevik.dontalk2.authentication;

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
import android.widget.EditText;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.regex.Pattern;

public class DontalkSearchIdRegisterFragment extends Fragment
{
    /**
     * Only a single-character class; editSerchIdFilter appends "*$", so the full pattern matches a
     * whole string of ASCII letters and digits, including the empty string.
     */
    static final String PATTERN_SERCH_ID = "^[a-zA-Z0-9]";
    /**
     * OK stays disabled below this length; only the text watcher enforces it, not the input
     * filters.
     */
    static final int MIN_LENGTH_SEARCH_ID = 4;
    /**
     * Applied through an InputFilter.LengthFilter, so text past 12 characters is cut off as it is
     * typed or pasted.
     */
    static final int MAX_LENGTH_SEARCH_ID = 12;

    View btnEditIdClear;
    View btnCancel;
    TextView btnOk;
    View progressBar;

    TextView tvTitle;
    TextView tvInfo;
    View viewTip;
    TextView tvTip;

    EditText editId;

    /**
     * Optional; when null, a successful registration just hides the progress bar and nothing else
     * happens.
     */
    IOnDontalkSearchIdRegisterFragmentCallback mCallback;
    public interface IOnDontalkSearchIdRegisterFragmentCallback
    {
        void onComplete();
    }
    public void setIOnDontalkSearchIdRegisterFragmentCallback(IOnDontalkSearchIdRegisterFragmentCallback mCallback)
    {
        this.mCallback = mCallback;
    }

    /**
     * Set in onDestroy and read at the start of every request callback, so late server replies do
     * not touch views or the activity once the fragment is gone.
     */
    boolean mDestroyed = false;

    /**
     * Because the instance is retained, onDestroy is not called on a configuration change, so
     * mDestroyed stays false and pending callbacks write to the view fields that onCreateView
     * reassigns for the new layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy()
    {
        mDestroyed = true;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dontalk_search_id_register_view, container, false);
        // Registering even a null click listener makes the root clickable, so taps on empty areas
        // are consumed here instead of reaching views behind the fragment.
        view.setOnClickListener(null);

        // Assign UI
        editId = (EditText)view.findViewById(R.id.et_dontalk_search_id_register_view_id_edit);
        btnEditIdClear = view.findViewById(R.id.view_dontalk_search_id_register_view_id_clear);
        btnOk = (TextView)view.findViewById(R.id.tv_dontalk_search_id_register_view_ok_btn);
        progressBar = view.findViewById(R.id.pb_dontalk_search_id_register_view_progressBar);

        tvTitle = (TextView)view.findViewById(R.id.tv_dontalk_title_bar_text);
        tvInfo = (TextView)view.findViewById(R.id.tv_dontalk_search_id_register_view_input_notice);
        viewTip = view.findViewById(R.id.ll_dontalk_search_id_register_view_bottom_tip);
        tvTip = (TextView)view.findViewById(R.id.tv_dontalk_search_id_register_view_bottom_tip);
        btnCancel = view.findViewById(R.id.view_dontalk_title_bar_back);

        // Assign Click EventListener
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setOnClickListener(btnCancelClickListener);
        btnEditIdClear.setOnClickListener(btnEditIdClearClickListener);
        btnOk.setOnClickListener(btnOkClickListener);
        // OK starts disabled and grey to match the watcher's rule for an empty field, since the
        // watcher runs only after the text changes.
        btnOk.setEnabled(false);
        btnOk.setTextColor(Color.parseColor("#c2c2c2"));

        tvTitle.setText(getString(R.string.dontalk_search_id_regist));
        tvInfo.setText(getString(R.string.dontalk_account_register_search_id));
        viewTip.setVisibility(View.VISIBLE);
        tvTip.setText(getString(R.string.dontalk_search_id_sub_message));

        // Each call merges one more filter into the field's current filters via
        // Utils.modifyFilters, so both the character filter and the length filter apply.
        editId.setFilters(Utils.modifyFilters(editId.getFilters(), editSerchIdFilter));
        editId.setFilters(Utils.modifyFilters(editId.getFilters(), new InputFilter.LengthFilter(MAX_LENGTH_SEARCH_ID)));
        editId.addTextChangedListener(editIdTextWatcher);
        editId.setHint(R.string.dontalk_search_id_hint);

        return view;
    }

    TextWatcher editIdTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        // Both checks read the field's current text rather than the editable argument. Typing
        // "abc" shows the clear button but keeps OK grey and disabled; a fourth character, as in
        // "abcd", enables OK and turns it white; clearing to empty hides the clear button.
        @Override
        public void afterTextChanged(Editable editable)
        {
            if (editId != null && btnOk != null)
            {
                if (editId.getText() != null && editId.getText().length() > 0)
                {
                    btnEditIdClear.setVisibility(View.VISIBLE);
                } else
                {
                    btnEditIdClear.setVisibility(View.INVISIBLE);
                }

                if (editId.getText() != null && editId.getText().length() >= MIN_LENGTH_SEARCH_ID)
                {
                    btnOk.setEnabled(true);
                    btnOk.setTextColor(Color.parseColor("#ffffff"));
                } else
                {
                    btnOk.setEnabled(false);
                    btnOk.setTextColor(Color.parseColor("#c2c2c2"));
                }
            }
        }
    };

    // Click EventListener
    View.OnClickListener btnCancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // All three click listeners return early whenever Global.canClick reports false.
            if (!Global.canClick())
                return;

            Global.hideSoftKeyboard(getActivity());

            // Leaves without any server call, and the typed ID is not kept.
            DontalkSearchIdRegisterFragment.this.getFragmentManager().popBackStack();
        }
    };

    View.OnClickListener btnOkClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (!Global.canClick())
                return;

            Global.hideSoftKeyboard(getActivity());

            // OK is already disabled below four characters, so this non-empty check is a second
            // guard; the raw field text is sent.
            if (editId != null && editId.getText() != null && editId.getText().length() > 0)
            {
                requestSearchIDCheck();
            }
        }
    };

    View.OnClickListener btnEditIdClearClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (!Global.canClick())
                return;

            // Setting empty text fires the watcher, which hides this button and disables OK again.
            if (editId != null)
                editId.setText("");
        }
    };

    InputFilter editSerchIdFilter = new InputFilter()
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // The regex is applied to the whole source sequence, ignoring start and end. If any
            // character fails, returning "" drops the entire insertion, so pasting "ab-c" adds
            // nothing; returning null keeps the text unchanged. Deletions pass because an empty
            // source matches.
            if (!Pattern.matches(PATTERN_SERCH_ID + "*$", source))
            {
                return "";
            }

            return null;
        }
    };

    /**
     * First step: asks the server about the typed ID; the set request is sent only after the user
     * confirms the returned message.
     */
    private void requestSearchIDCheck()
    {
        // Loading
        progressBar.setVisibility(View.VISIBLE);

        UserInfoManager.inst().requestSearchIDCheck(getActivity(), editId.getText().toString(), new Global.ResponseWithDontalkAPIResponse()
        {
            @Override
            public void onResult(boolean isSuccess, DontalkAPIResponse res)
            {
                if (mDestroyed) return;

                // Loading Dismiss
                progressBar.setVisibility(View.GONE);

                // The set request is reachable only through the dialog's positive button, so a
                // success reply with an empty msg leaves the screen idle with the progress bar
                // hidden.
                if (isSuccess)
                {
                    // API 요청 성공
                    if (res.msg != null && !res.msg.isEmpty())
                    {
                        // 알럿 - 타입 6
                        final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType6(res.msg, null, null, null, new CustomAlertViewInterface.IOnPositiveButtonClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (dialog != null)
                                    dialog.dismiss();

                                // Set Search ID
                                requestSetSearchID();
                            }
                        });
                        dialog.show();
                    }
                } else
                {
                    // The server message is shown in a type 5 alert, and the user can edit the ID
                    // and press OK again.
                    if (res != null && res.msg != null && !res.msg.isEmpty())
                    {
                        // 알럿 - 타입 5
                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(res.msg, null, null);
                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * Second step: stores the ID currently in the field, then reloads the user's own info before
     * reporting completion.
     */
    private void requestSetSearchID()
    {
        // Loading
        progressBar.setVisibility(View.VISIBLE);

        UserInfoManager.inst().requestSetSearchID(getActivity(), editId.getText().toString(), new Global.ResponseWithDontalkAPIResponse()
        {
            @Override
            public void onResult(boolean isSuccess, DontalkAPIResponse res)
            {
                if (mDestroyed) return;

                // The progress bar stays visible across the chained user-info request and is
                // hidden only in its onSuccess or onFail.
                if (isSuccess)
                {
                    // Get My User Info
                    UserInfoManager.inst().requestGetMyUserInfo(getActivity(), new Global.ResponseWithMessage()
                    {
                        @Override
                        public void onSuccess(String msg)
                        {
                            if (mDestroyed) return;

                            // Loading Dismiss
                            progressBar.setVisibility(View.GONE);

                            // onComplete fires only after both the set request and the user-info
                            // refresh succeed.
                            if (mCallback != null)
                                mCallback.onComplete();
                        }

                        @Override
                        public void onFail(String errorMsg)
                        {
                            if (mDestroyed) return;

                            // Loading Dismiss
                            progressBar.setVisibility(View.GONE);

                            // Although the set request succeeded, a failed refresh only shows the
                            // error alert and never invokes the callback.
                            if (errorMsg != null && !errorMsg.isEmpty())
                            {
                                // 알럿 - 타입 5
                                DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                                dialog.makeType5(errorMsg, null, null);
                                dialog.show();
                            }
                        }
                    });
                } else
                {
                    // Loading Dismiss
                    progressBar.setVisibility(View.GONE);

                    // A missing or empty message on failure leaves just the hidden progress bar,
                    // with no alert.
                    if (res != null && res.msg != null && !res.msg.isEmpty())
                    {
                        // 알럿 - 타입 5
                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(res.msg, null, null);
                        dialog.show();
                    }
                }
            }
        });
    }
}
