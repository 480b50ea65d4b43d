/*
 * Runs phone-call verification at sign-in: it collects a country code and phone number, confirms
 * them with the user and sends a nation check request. onCreateView binds the views and starts
 * with the request button disabled. onViewCreated attaches the listeners and then calls init,
 * which fills the country selector and applies the preset values or the device's line number. The
 * text watcher enables or disables the request button as text comes and goes. A successful
 * response either signs the user in, or opens the terms fragment followed by
 * DontalkAuthenticationFragment. The setters must be called before the view is created, because
 * onCreateView and init read the values they store.
 */
package com.melrevik.dontalk2.authentication;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.CountryData;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CountryCodeSelector;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.CustomProgressBar;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;

public class DontalkCallAuthenticationFragment extends Fragment {
    /**
     * Host contract. onCancel ends the flow after an error popup closes or a later fragment is
     * cancelled. onComplete carries reward information from the authentication step, or null and
     * false after a direct sign-in or sub-account login. onChangedPhoneNumber fires on every edit
     * of the number field.
     */
    public interface IOnDontalkCallAuthenticationFragmentCallback {
        void onCancel();
        void onComplete(String userInviteRewardInformation, boolean onlyReturnResult);
        void onChangedPhoneNumber(String phoneNo);
    }
    /**
     * Every call site checks this for null, so while no callback is set, completion and cancel
     * events are simply dropped.
     */
    IOnDontalkCallAuthenticationFragmentCallback mCallback = null;
    public void setIOnDontalkCallAuthenticationFragmentCallback(IOnDontalkCallAuthenticationFragmentCallback callback) {
        mCallback = callback;
    }

    EditText etPhoneNumber;

    View btnCancel;
    View btnClear;
    RelativeLayout btnLanguageSelect;
    TextView btnRequestCallCerti;
    TextView btnSubAccountLogin;
    TextView tvCallLanguage;
    TextView tvCountryCode;
    TextView tvCountryName;
    CountryCodeSelector countrySelector;

    CustomProgressBar mProgressBar;

    /**
     * Language index: 0 is Korean, 1 English, 2 Chinese. It drives the label in
     * setCallLanguageLayout and is later passed to DontalkAuthenticationFragment.setLang.
     */
    int mSelectedLanguage = 0;
    /**
     * Preset country name, read only by init. It is applied only when both it and countryCode are
     * non-empty.
     */
    String country = null;
    String countryCode = null;
    /**
     * Preset number from setPhoneNumber. When it is non-null, init shows it instead of the
     * device's line number. The request listener uses same-named locals, so this field keeps its
     * preset value.
     */
    String phoneNumber = null;

    /**
     * Read in onCreateView to hide the sub-account login entry, so setFromGame must run before the
     * view is created.
     */
    boolean mIsFromGame = false;

    /**
     * Set in onDestroy. The network callback checks it so that a late response does not touch
     * views or fragments that are gone.
     */
    boolean mDestroyed = false;

    /**
     * Each click listener first asks Global.canClick(); when it returns false, the click is
     * ignored with no other effect.
     */
    View.OnClickListener btnCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(Global.canClick() == false) {
                return;
            }
            hideSoftKeyboard();

            // Only pops the back stack; no callback method is invoked, so the host learns nothing
            // through mCallback on this path.
            getFragmentManager().popBackStack();
        }
    };

    View.OnClickListener btnClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(Global.canClick() == false) {
                return;
            }

            if(etPhoneNumber != null) {
                // Clearing fires etPhoneNumberTextWatcher, which hides the clear button and
                // disables the request button again.
                etPhoneNumber.setText("");
            }
        }
    };

    View.OnClickListener btnLanguageSelectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(Global.canClick() == false) {
                return;
            }
            hideSoftKeyboard();

            final DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(getActivity());
            // Each item is pre-marked as selected when its index equals mSelectedLanguage. popup
            // must be final so the item listeners can dismiss it.
            popup.makeType1(
                    new CustomAlertLayoutBodyItem(getString(R.string.dontalk_sign_up_call_language_korean), null, (mSelectedLanguage == 0), new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                        @Override
                        public void onClick(View v) {
                            if(popup != null) {
                                popup.dismiss();
                            }
                            // The field is updated before the label, so the value later handed to
                            // the authentication fragment matches what the user sees.
                            mSelectedLanguage = 0;
                            setCallLanguageLayout(mSelectedLanguage);
                        }
                    }),
                    new CustomAlertLayoutBodyItem(getString(R.string.dontalk_sign_up_call_language_english), null, (mSelectedLanguage == 1), new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                        @Override
                        public void onClick(View v) {
                            if(popup != null) {
                                popup.dismiss();
                            }
                            mSelectedLanguage = 1;
                            setCallLanguageLayout(mSelectedLanguage);
                        }
                    }),
                    new CustomAlertLayoutBodyItem(getString(R.string.dontalk_sign_up_call_language_chinese), null, (mSelectedLanguage == 2), new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                        @Override
                        public void onClick(View v) {
                            if(popup != null) {
                                popup.dismiss();
                            }
                            mSelectedLanguage = 2;
                            setCallLanguageLayout(mSelectedLanguage);
                        }
                    })
            );
            popup.show();
        }
    };

    View.OnClickListener btnRequestCallCertiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(Global.canClick() == false) {
                return;
            }
            hideSoftKeyboard();

            // These locals shadow the preset fields and read the current view text at click time.
            String phoneNumber = etPhoneNumber.getText().toString();
            String countryCode = tvCountryCode.getText().toString();

            // An empty number shows a toast and stops here, before any parsing or dialog.
            if(phoneNumber == null || phoneNumber.equals("") == true || phoneNumber.length() <= 0) {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.signup_main_layout9_input_error1), Toast.LENGTH_LONG).show();
                return;
            }

            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber numberProto = null;

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            if(phoneUtil != null) {
                try {
                    // The country code text is mapped to a region for parsing. Parsing is skipped
                    // when countrySelector is null, and a parse failure leaves numberProto null.
                    // If the region's trunk prefix is 0, input such as 01012345678 yields the
                    // national number 1012345678.
                    numberProto = (countrySelector != null) ? phoneUtil.parse(phoneNumber, CountryCodeSelector.getIsoForCountryCode(countryCode)) : null;
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
            }

            String formatNumber = null;
            if(numberProto != null && numberProto.getNationalNumber() > 0 ) {
                formatNumber = String.valueOf(numberProto.getNationalNumber());
            }

            // Falls back to the raw input when parsing gave nothing, so the dialog always shows
            // "<code> <number>", for example "+82 1012345678".
            formatNumber = countryCode+" "+(((formatNumber == null || formatNumber.isEmpty() == true) ? phoneNumber : formatNumber));

            SpannableStringBuilder alertString = new SpannableStringBuilder(formatNumber+"\n\n" + getString(R.string.dontalk_call_certi_phone_number_confirm_message));
            // Both spans cover only the number part, making it red and 21 units (converted by
            // Global.getPixels) while the message after the blank line stays plain.
            alertString.setSpan(new ForegroundColorSpan(Color.parseColor("#e74a4a")), 0, formatNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            alertString.setSpan(new AbsoluteSizeSpan(Global.getPixels(getActivity(), 21.0f)), 0, formatNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(getActivity());
            // The request is sent only from this positive button. Closing the dialog any other way
            // sends nothing.
            popup.makeType6(alertString, null, null, new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(popup != null) {
                                popup.dismiss();
                            }

                            // The progress bar stays visible until the response arrives, and is
                            // hidden at the top of onResult whenever the fragment is still alive.
                            mProgressBar.setVisibility(View.VISIBLE);

                            // The views are re-read at confirm time. getPhoneNo turns "+82" and
                            // "01012345678" into "821012345678".
                            String phoneNo = getPhoneNo(tvCountryCode.getText().toString(), etPhoneNumber.getText().toString());

                            String countryCode = tvCountryCode.getText().toString();
                            String code = countryCode;

                            // The server receives the dialing code without its plus sign, for
                            // example "82" from "+82".
                            if (countryCode.charAt(0) == '+') {
                                code = code.substring(1);
                            }

                                UserInfoManager.inst().requestCheckCertiNation2(getActivity(), phoneNo, code, "True", new Global.ResponseWithDontalkAPIResponse() {
                                    @Override
                                    public void onResult(boolean r, DontalkAPIResponse response) {
                                        // Returning early here skips hiding the progress bar as
                                        // well, because the views belong to a destroyed fragment.
                                        if(mDestroyed == true) {
                                            return;
                                        }

                                        mProgressBar.setVisibility(View.GONE);

                                        if (r) {
                                            // response.ret is a Boolean object, so a null value
                                            // falls into the failure branch just like false.
                                            if(response != null && response.ret != null && response.ret == true) {
                                                if(response.myUserInfo != null) { // login
                                                    UserInfoManager.inst().onSignIn(getActivity(), response, false);
                                                    if (mCallback != null) {
                                                        mCallback.onComplete(null, false);
                                                    }
                                                } else { // new account, load terms fragment
                                                    loadTermsFragment();
                                                }
                                            } else {
                                                // A "popUp" notiType shows a dialog whose dismissal
                                                // calls onCancel and so ends the flow. Any other
                                                // type only shows a toast and leaves the user on
                                                // this screen. An empty or null msg shows nothing at
                                                // all.
                                                if(response != null && response.msg != null && response.msg.isEmpty() == false) {
                                                    if("popUp".equals(response.notiType) == true) {
                                                        DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(getActivity());
                                                        popup.makeType5(response.msg, null, null);
                                                        popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                if(mCallback != null) {
                                                                    mCallback.onCancel();
                                                                }
                                                            }
                                                        });
                                                        popup.show();
                                                    } else {
                                                        Toast.makeText(getActivity(), response.msg, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        } else {
                                            // The same display rules as the rejected-request
                                            // branch apply when the request itself reports failure
                                            // through r.
                                            if(response != null && response.msg != null && response.msg.isEmpty() == false) {
                                                if("popUp".equals(response.notiType) == true) {
                                                    DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(getActivity());
                                                    popup.makeType5(response.msg, null, null);
                                                    popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            if(mCallback != null) {
                                                                mCallback.onCancel();
                                                            }
                                                        }
                                                    });
                                                    popup.show();
                                                } else {
                                                    Toast.makeText(getActivity(), response.msg, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    }
                                });
                        }
                    }
            );
            popup.show();
        }
    };

    View.OnClickListener btnSubAccountLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(Global.canClick() == false) {
                return;
            }
            hideSoftKeyboard();

            // Sub-account login is layered on top of this fragment, and its completion is reported
            // to the host as onComplete(null, false).
            DontalkSubAccountLoginFragment f = new DontalkSubAccountLoginFragment();
            f.setIOnDontalkSubAccountLoginFragmentCallback(new DontalkSubAccountLoginFragment.IOnDontalkSubAccountLoginFragmentCallback() {
                @Override
                public void onComplete() {
                    if(mCallback != null) {
                        mCallback.onComplete(null, false);
                    }
                }
            });
            // Adding to android.R.id.content with a back stack entry means Back returns to this
            // screen with its state intact.
            getFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, f, "DontalkSubAccountLoginFragment")
                    .addToBackStack("DontalkSubAccountLoginFragment").commit();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getActivity() != null) {
            // Keeps the soft keyboard closed when the screen opens.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // The retained instance keeps the preset fields and mSelectedLanguage across configuration
        // changes. Views are rebuilt, and onViewCreated runs init again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dontalk_call_authentication_view, container, false);

        // disable background click
        rootView.setOnClickListener(null);

        ((TextView)rootView.findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.dontalk_call_certi_title));

        btnCancel = rootView.findViewById(R.id.view_dontalk_title_bar_back);
        btnCancel.setVisibility(View.VISIBLE);
        etPhoneNumber = (EditText)rootView.findViewById(R.id.et_dontalk_call_authentication_view_phone_edit);
        btnClear = rootView.findViewById(R.id.view_dontalk_call_authentication_view_phone_clear);
        btnLanguageSelect = (RelativeLayout) rootView.findViewById(R.id.rl_dontalk_call_authentication_view_language_select);
        btnRequestCallCerti = (TextView)rootView.findViewById(R.id.tv_dontalk_call_authentication_view_call_request);
        tvCallLanguage = (TextView)rootView.findViewById(R.id.tv_dontalk_call_authentication_view_language);
        btnSubAccountLogin = (TextView)rootView.findViewById(R.id.tv_dontalk_call_authentication_view_sub_account_login);
        countrySelector = (CountryCodeSelector) rootView.findViewById(R.id.hs_contry_selector);
        tvCountryName = (TextView) rootView.findViewById(R.id.contry);
        tvCountryCode = (TextView) rootView.findViewById(R.id.code);
        // The button starts disabled with the same grey used by the text watcher's empty state. It
        // is enabled only once the field holds text.
        btnRequestCallCerti.setEnabled(false);
        btnRequestCallCerti.setTextColor(Color.parseColor("#c2c2c2"));

        if(mIsFromGame == true) {
            btnSubAccountLogin.setVisibility(View.GONE);
        } else {
            btnSubAccountLogin.setVisibility(View.VISIBLE);
        }

        // Hidden again only by the network callback, so it covers the screen for the whole
        // request.
        mProgressBar = (CustomProgressBar)rootView.findViewById(R.id.pb_dontalk_call_authentication_view_progressbar);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The watcher is attached before init runs. Text that init puts into the field therefore
        // enables the button and is reported through onChangedPhoneNumber.
        etPhoneNumber.addTextChangedListener(etPhoneNumberTextWatcher);

        btnCancel.setOnClickListener(btnCancelClickListener);
        btnClear.setOnClickListener(btnClearClickListener);
        btnLanguageSelect.setOnClickListener(btnLanguageSelectClickListener);
        btnRequestCallCerti.setOnClickListener(btnRequestCallCertiClickListener);
        btnSubAccountLogin.setOnClickListener(btnSubAccountLoginClickListener);

        // init needs every view bound, which is why it runs last.
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mDestroyed = true;
    }

    void init() {
        ArrayList<CountryData> countryList = countrySelector.getCountryList(null);
        ArrayList<CountryData> majorCountryList = countrySelector.getMajorCountryList(null);
        countrySelector.setCountryDataList(countryList, majorCountryList);
        countrySelector.setHint(null);

        // If either preset value is missing or empty, the selector's own initial name and code
        // stay in place.
        if(country != null && country.isEmpty() == false && countryCode != null && countryCode.isEmpty() == false) {
            tvCountryName.setText(country);
            tvCountryCode.setText(countryCode);
        }

        // A code stored with a leading zero is shown with a plus instead, so "082" becomes "+82".
        // Later code relies on the plus form when it strips the first character.
        if(tvCountryCode != null && tvCountryCode.getText() != null && tvCountryCode.getText().toString().startsWith("0", 0) == true) {
            String temp = "+"+tvCountryCode.getText().subSequence(1, tvCountryCode.getText().length()).toString();
            tvCountryCode.setText(temp);
        }

        // A selection rewrites both labels with a "+" prefix. The phone number field and the
        // callback are not touched.
        countrySelector.setOnItemSelectedListener(new CountryCodeSelector.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                tvCountryName.setText( ((CountryData)countrySelector.getAdapter().getItem(position)).getCountryName() );
                tvCountryCode.setText( "+" + ((CountryData)countrySelector.getAdapter().getItem(position)).getCountryCode() );
            }
        });

        if(phoneNumber != null) {
            etPhoneNumber.setText(phoneNumber);
        } else {
            // The device may report no line number, in which case the field is left empty.
            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String phoneNo = tm.getLine1Number();

            if(phoneNo != null && phoneNo.length() != 0){
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                String code = tvCountryCode.getText().toString();
                // Removes the plus so Integer.valueOf can read the code, for example "+82" becomes
                // 82, which is then used to look up the region.
                code = code.replace("+", "");
                try {
                    // Any failure here, such as a non-numeric or empty code or a number that will
                    // not parse, is swallowed and the raw line number is kept.
                    String regionCode = phoneUtil.getRegionCodeForCountryCode(Integer.valueOf(code));

                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phoneNo, regionCode);
                    String iso = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                    phoneNo = iso;
                } catch (Exception e1) {
                }

                // Strips the separators NATIONAL formatting adds, so a string such as
                // "010-1234-5678" becomes "01012345678" before it is shown.
                phoneNo = phoneNo.replace("-", "");
                phoneNo = phoneNo.replace(" ", "");
                phoneNo = phoneNo.replace("(", "");
                phoneNo = phoneNo.replace(")", "");
            }

            // Setting the text also fires the watcher, which enables the request button for a
            // non-empty number.
            if(phoneNo != null && phoneNo.length() > 0) {
                etPhoneNumber.setText(phoneNo);
            }
        }

        // Refreshes the label so a retained language choice survives a view rebuild.
        setCallLanguageLayout(mSelectedLanguage);
    }

    TextWatcher etPhoneNumberTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(s == null) {
                return;
            }

            // Reports every change, including programmatic ones from init and the clear button,
            // not just typing.
            if(mCallback != null) {
                mCallback.onChangedPhoneNumber(s.toString());
            }

            // The button's enabled state and color, and the clear button's visibility, always
            // follow whether the field is empty.
            if(s.length() > 0) {
                btnClear.setVisibility(View.VISIBLE);
                btnRequestCallCerti.setEnabled(true);
                btnRequestCallCerti.setTextColor(Color.parseColor("#ffffff"));
            } else {
                btnClear.setVisibility(View.GONE);
                btnRequestCallCerti.setEnabled(false);
                btnRequestCallCerti.setTextColor(Color.parseColor("#c2c2c2"));
            }
        }
    };

    /**
     * Indexes other than 0 to 2 leave the label unchanged. The null check covers calls made before
     * the view exists.
     */
    void setCallLanguageLayout(int language) {
        if(tvCallLanguage == null) {
            return;
        }
        if(language == 0) {
            tvCallLanguage.setText(getString(R.string.dontalk_sign_up_call_language_korean));
        } else if(language == 1) {
            tvCallLanguage.setText(getString(R.string.dontalk_sign_up_call_language_english));
        } else if(language == 2) {
            tvCallLanguage.setText(getString(R.string.dontalk_sign_up_call_language_chinese));
        }
    }

    /**
     * Needs the view to exist, because it takes its window token from etPhoneNumber.
     */
    void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPhoneNumber.getWindowToken(), 0);
    }

    /**
     * Stores the value for init; after the view is built it has no effect until init runs again.
     */
    void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    void setCountry(String country) {
        this.country = country;
    }

    /**
     * A leading "0" in this value is turned into "+" by init.
     */
    void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Read only in onCreateView.
     */
    void setFromGame(boolean b) {
        mIsFromGame = b;
    }

    /**
     * Joins the code and the number without a plus and without one leading zero, so ("+1", "0123")
     * gives "1123". Both arguments must be non-empty, because charAt(0) is read on each.
     */
    public String getPhoneNo(String countryCode, String phoneNo) {
        if(countryCode.charAt(0) == '+') {
            countryCode = countryCode.substring(1);
        }
        if(phoneNo.charAt(0) == '0') {
            phoneNo = phoneNo.substring(1);
        }
        return countryCode + phoneNo;
    }

    /**
     * Agreeing to the terms continues to loadAuthenticationFragment, and cancelling ends the flow
     * through onCancel.
     */
    void loadTermsFragment() {
        DontalkSignUpTermsFragment temp = new DontalkSignUpTermsFragment();
        temp.setOnTermsAgreementCallback(new DontalkSignUpTermsFragment.IOnTermsAgreement() {
            @Override
            public void onTermsAgreement() {

                loadAuthenticationFragment();

            }
            @Override
            public void onCancel() {
                if (mCallback != null) {
                    mCallback.onCancel();
                }
            }
        });

        // Runs from the network callback, possibly after the activity saved its state;
        // commitAllowingStateLoss lets the transaction go through in that case.
        getFragmentManager().beginTransaction().add(android.R.id.content, temp, "DontalkSignUpTermsFragment").addToBackStack("DontalkSignUpTermsFragment").commitAllowingStateLoss();
    }

    void loadAuthenticationFragment() {
        DontalkAuthenticationFragment temp = new DontalkAuthenticationFragment();
        // Passes the raw code and number text, not the joined form from getPhoneNo, together with
        // mode 1 and the chosen language index.
        temp.setPhoneNo(tvCountryCode.getText().toString(), etPhoneNumber.getText().toString());
        temp.setMode(1);
        temp.setLang(mSelectedLanguage);
        temp.setOnAuthenticateCallback(new DontalkAuthenticationFragment.IOnAuthenticate() {
            @Override
            public void onAuthenticated(String userInviteRewardInformation, boolean onlyReturnResult) {
                if (mCallback != null) {
                    // Forwards the authentication result to the host unchanged, including the
                    // reward information and the onlyReturnResult flag.
                    mCallback.onComplete(userInviteRewardInformation, onlyReturnResult);
                }
            }

            @Override
            public void onCancel() {
                if (mCallback != null) {
                    mCallback.onCancel();
                }
            }
        });

        getFragmentManager().beginTransaction().add(android.R.id.content, temp, "DontalkAuthenticationFragment").addToBackStack("DontalkAuthenticationFragment").commitAllowingStateLoss();
    }
}
