/*
 * Shows the signed-in user's account screen, with one layout for primary accounts (id type 0 or 1)
 * and another for sub accounts (id type 2). When the view is created, it sets the title from the
 * cached user info, then asks the server for fresh user info; the rest of the view is built in
 * that request's callback, whether it succeeds or fails. Buttons start multi-step flows (email
 * check, email confirm, email certification, password change) as child fragments added over
 * android.R.id.content on the back stack. The steps are chained through their result callbacks.
 * Each server callback checks mDestroyed before touching any views.
 */
package com.melrevik.dontalk2.authentication;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomProgressBar;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;

import java.util.Map;

/**
 * Keeps its instance across activity recreation, so flags set by the host through the setters
 * survive until the fragment is removed.
 */
public class DontalkAccountManageFragment extends Fragment {
    /******
     * Normal
     ********/
    TextView tvTitle = null;
    View btnBack = null;

    /**
     * Made visible before each server request and hidden again in that request's callback.
     */
    CustomProgressBar mProgressbar = null;
    // Common
    IOnDontalkAccountManageFragment mCallback = null;
    /**
     * Set only in onDestroy. Async callbacks return early when it is true, because a response can
     * arrive after the views are gone.
     */
    boolean mDestroyed = false;
    TextView tvId = null;
    TextView btnAccountConfirm = null, btnAccountChange = null, btnPasswordChange = null;
    TextView tvTip = null;
    // 0, 1: Dontalk account / 2: sub account
    int mAccountType = 1;
    /**
     * Account string copied from the cached user info in initView. It stays null until then, so
     * the two view builders return early while it is null.
     */
    String mUserId = null;
    /**
     * When true, the account and password change buttons are hidden. Finishing the account-confirm
     * or account-change flow then pops the back stack instead of rebuilding this view.
     */
    boolean mIsFromPCManage = false;
    View layoutAccountConfirm = null;

    /**
     * One-shot request to open the account change screen as soon as the view is first built.
     * initView clears it so later rebuilds do not reopen that screen.
     */
    boolean mIsStartWithDontalkAccountChange = false;

    /**
     * onCancel is raised by the back button. This fragment does not remove itself, so the host
     * decides what back does.
     */
    public interface IOnDontalkAccountManageFragment {
        void onCancel();
    }

    public void setIOnDontalkAccountManageFragment(IOnDontalkAccountManageFragment callback) {
        mCallback = callback;
    }

    /**
     * onDismiss is raised from onDestroy, after mDestroyed has been set.
     */
    public interface IOnDontalkAccountManageFragmentDismiss {
        void onDismiss();
    }

    IOnDontalkAccountManageFragmentDismiss mIOnDismissCallback = null;

    public void setIOnDontalkAccountManageFragmentDismiss(IOnDontalkAccountManageFragmentDismiss callback) {
        mIOnDismissCallback = callback;
    }

    // / ***** LifeCicle ****/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a retained instance, onDestroy is not called on configuration changes. The dismiss
        // callback therefore fires only when the fragment is really destroyed.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.dontalk_account_manage_view, container, false);
        // Passing null still makes the root view clickable. The root then consumes touches, so
        // taps do not fall through to whatever lies beneath it in android.R.id.content, since
        // fragments here are added rather than replaced.
        mView.setOnClickListener(null);

        tvTitle = (TextView) mView.findViewById(R.id.tv_dontalk_title_bar_text);

        btnBack = mView.findViewById(R.id.view_dontalk_title_bar_back);

        btnBack.setVisibility(View.VISIBLE);
        tvId = (TextView) mView.findViewById(R.id.tv_dontalk_account_manage_view_id);
        btnAccountConfirm = (TextView) mView.findViewById(R.id.tv_dontalk_account_manage_view_account_confirm);
        btnAccountChange = (TextView) mView.findViewById(R.id.tv_dontalk_account_manage_view_account_change);
        btnPasswordChange = (TextView) mView.findViewById(R.id.tv_dontalk_account_manage_view_password_change);
        tvTip = (TextView) mView.findViewById(R.id.tv_dontalk_account_manage_view_tip);
        // The sub-account tip is the default text. setDontalkAccountView replaces it for primary
        // accounts.
        tvTip.setText(getString(R.string.dontalk_sub_account_manage_tip));
        mProgressbar = (CustomProgressBar) mView.findViewById(R.id.pb_dontalk_account_manage_view_progressBar);
        layoutAccountConfirm = mView.findViewById(R.id.tv_dontalk_account_manage_view_account_confirm_layout);

        // Common
        btnBack.setOnClickListener(btnBackClickListener);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The title is set at once from cached data. The id, buttons and tip are filled in later,
        // in initView, after the refresh returns.
        super.onViewCreated(view, savedInstanceState);
        // setTitle
        setTitle();

        // UserInfo Refresh
        requestMyUserInfoUpdate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Must be set before the dismiss callback runs, so that any late server callback finds it
        // true.
        mDestroyed = true;

        if (mIOnDismissCallback != null)
            mIOnDismissCallback.onDismiss();
    }

    /**
     * Re-reads the id type and account from UserInfoManager each time, so it reflects the latest
     * refresh. Id types other than 0, 1 and 2 leave the inflated layout untouched.
     */
    private void initView() {
        // View Setting
        mAccountType = UserInfoManager.inst().getMyUserInfo().getIdType();
        mUserId = UserInfoManager.inst().getMyUserInfo().getUserAccount();
        switch (mAccountType) {
        case 0:
        case 1:
            setDontalkAccountView();
            break;
        case 2:
            setSubAccountView();
            break;
        default:
            break;
        }

        // The flag is cleared before the screen is shown. When that flow ends and calls initView
        // again, the screen does not open a second time.
        if (mIsStartWithDontalkAccountChange) {
            mIsStartWithDontalkAccountChange = false;
            showDontalkAccountChangeView();
        }
    }

    public void setIsFromPCManage(boolean value) {
        mIsFromPCManage = value;
    }

    public void setIsStartWithDontalkAccountChange(boolean value) {
        mIsStartWithDontalkAccountChange = value;
    }

    /**
     * Runs only once, from onViewCreated. Later calls to initView do not update the title, even if
     * the refreshed id type differs.
     */
    private void setTitle() {
        mAccountType = UserInfoManager.inst().getMyUserInfo().getIdType();
        switch (mAccountType) {
        case 0:
        case 1:
            tvTitle.setText(getString(R.string.dontalk_setting_dontalk_account));
            break;
        case 2:
            tvTitle.setText(getString(R.string.sub_account));
            break;
        default:
            break;
        }
    }

    // / ***** UI Control Method **** /////
    private void setDontalkAccountView() {
        // Skips building while the account is unknown or after teardown, since the views may no
        // longer be attached.
        if (mUserId == null || mDestroyed)
            return;

        tvId.setText(mUserId);

        tvTip.setText(getString(R.string.dontalk_account_manage_tip));
        // A temporary account shows the confirm section and hides the tip. A confirmed account
        // shows the tip and hides the confirm section.
        if (UserInfoManager.inst().getMyUserInfo().isTempAccount()) {
            layoutAccountConfirm.setVisibility(View.VISIBLE);
            tvTip.setVisibility(View.GONE);
        } else {
            layoutAccountConfirm.setVisibility(View.GONE);
            tvTip.setVisibility(View.VISIBLE);
        }
        btnAccountConfirm.setOnClickListener(btnAccountConfirmClickListener);
        if (mIsFromPCManage) {
            btnAccountChange.setVisibility(View.GONE);
            btnPasswordChange.setVisibility(View.GONE);
        } else {
            btnAccountChange.setVisibility(View.VISIBLE);
            btnPasswordChange.setVisibility(View.VISIBLE);
        }
        btnAccountChange.setText(getString(R.string.dontalk_account_change));
        btnPasswordChange.setText(getString(R.string.title_chage_password));
        btnAccountChange.setOnClickListener(btnAccountChangeClickListener);
        btnPasswordChange.setOnClickListener(btnPasswordCahngeClickListener);
    }

    /**
     * Reuses the two buttons under new labels. The account-change button becomes password change,
     * and the password-change button becomes sub-account log out. Only the confirm button is
     * hidden here, not its enclosing layout.
     */
    private void setSubAccountView() {
        if (mUserId == null || mDestroyed)
            return;

        tvId.setText(mUserId);

        tvTip.setText(getString(R.string.dontalk_sub_account_manage_tip));
        btnAccountConfirm.setVisibility(View.GONE);
        btnAccountChange.setVisibility(View.VISIBLE);
        btnPasswordChange.setVisibility(View.VISIBLE);
        btnAccountChange.setText(getString(R.string.title_chage_password));
        btnPasswordChange.setText(getString(R.string.dontalk_sub_account_log_out));
        btnAccountChange.setOnClickListener(btnPasswordCahngeClickListener);
        btnPasswordChange.setOnClickListener(btnSubAccountLogOutClickListener);
        tvTip.setVisibility(View.VISIBLE);

    }

    // / **** Click Listener ****////
    private View.OnClickListener btnBackClickListener = new View.OnClickListener() {

        // Every click handler returns early when Global.canClick() is false, before doing any
        // work.
        @Override
        public void onClick(View v) {
            // Click 여부 체크
            if (!Global.canClick())
                return;

            if (mCallback != null)
                mCallback.onCancel();
        }
    };

    private View.OnClickListener btnAccountConfirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Click 여부 체크
            if (!Global.canClick())
                return;

            // API Request
            mProgressbar.setVisibility(View.VISIBLE);
            // On success, any server message is shown as a plain dialog. On failure with a
            // message, the dialog's dismissal triggers a user-info reload, and then either pops
            // the back stack (PC-manage mode) or rebuilds the view. A failure with no message only
            // hides the progress bar.
            UserInfoManager.inst().requestSendCertifyCodeForConfirm(getActivity(),
                    new Global.ResponseWithDontalkAPIResponse() {

                        @Override
                        public void onResult(boolean result, DontalkAPIResponse response) {
                            if (mDestroyed)
                                return;

                            mProgressbar.setVisibility(View.GONE);
                            if (result) {
                                if (response.msg != null && !response.msg.isEmpty()) {
                                    DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                                    dialog.makeType5(response.msg, null, null);
                                    dialog.show();
                                }
                            } else {
                                // Error 상황임 msg 출력.. 그리고 이후에 깨지는 상황도 있으니2 UserAccount 갱신해야함
                                // OnDismissListener...
                                if (response != null && response.msg != null && !response.msg.isEmpty()) {
                                    DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                                    dialog.makeType5(response.msg, null, null);
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // My Info 다시 불러오기
                                            mProgressbar.setVisibility(View.VISIBLE);
                                            // Reloads user info because the failed confirm may
                                            // leave the cached account out of date, as the comment
                                            // above notes.
                                            UserInfoManager.inst().requestGetMyUserInfo(getActivity(), new Global.ResponseWithMessage() {

                                                @Override
                                                public void onSuccess(String msg) {
                                                    mProgressbar.setVisibility(View.GONE);
                                                    if (mIsFromPCManage) {
                                                        getFragmentManager().popBackStack();
                                                    } else
                                                        initView();
                                                }

                                                @Override
                                                public void onFail(String msg) {
                                                    mProgressbar.setVisibility(View.GONE);
                                                    if (msg != null) {
                                                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    dialog.show();
                                }
                            }
                        }
                    });
        }
    };

    private View.OnClickListener btnAccountChangeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Click 여부 체크
            if (!Global.canClick())
                return;

            showDontalkAccountChangeView();
        }
    };

    private View.OnClickListener btnPasswordCahngeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Click 여부 체크
            if (!Global.canClick())
                return;

            // Primary accounts change the password through email confirmation in mode 1, using the
            // account id as the email. Sub accounts first verify the master password.
            switch (mAccountType) {
            case 0:
            case 1:
                showEmailConfirmView(mUserId, 1);
                break;
            case 2:
                showSubAccountPasswordChangeView();
                break;
            default:
                break;
            }
        }
    };

    private View.OnClickListener btnSubAccountLogOutClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!Global.canClick())
                return;

            requestSubAccountLogout();
        }
    };

    // / **** Fragment Control ****////
    private void requestSubAccountLogout() {
        // On success (ok together with Global.safeRet(ret)), the user manager signs out and
        // MainMenuActivity is started. On failure, the server's "msg" entry is shown if it is
        // present and not empty.
        mProgressbar.setVisibility(View.VISIBLE);
        // Logout API Request
        UserInfoManager.inst().requestSubAccountLogout(getActivity(), new RequestManager.Response2() {

            @Override
            public void onComplete(boolean ok, Map<String, Object> ret) {
                if (mDestroyed)
                    return;

                mProgressbar.setVisibility(View.GONE);

                if (ok && Global.safeRet(ret)) {

                    // UserInfoManager Sign Out Response
                    UserInfoManager.inst().onSignOut(getActivity(), null);

                    // showing Main Menu Activity;
                    Intent iMainMenuActivity = new Intent(getActivity(), MainMenuActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
                    // MainMenuActivity in the task, including this screen's host, and brings that
                    // instance to the front.
                    iMainMenuActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(iMainMenuActivity);
                } else {
                    if (ret != null && ret.get("msg") != null && !ret.get("msg").toString().isEmpty()) {
                        String msg = ret.get("msg").toString();
                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
                        dialog.makeType5(msg, null, null);
                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * @param mode 2 : 이메일을 변경을 위한 이메일 인증 획득 // 1 : 비밀번호 변경을 위한이메일
     *            인증 획득
     */
    private void showEmailConfirmView(String email, int mode) {
        // Returns without showing anything when no email is given. The mode passed in comes back
        // in the result callback and selects the next step in showEmailCertiView.
        if (email == null)
            return;

        DontalkSignUpEmailConfirmFragment fragment = new DontalkSignUpEmailConfirmFragment();
        fragment.setEmail(email);
        fragment.setMode(mode);
        fragment
                .setIOnDontalkSignUpEmailConfirmFragmentCallback(new DontalkSignUpEmailConfirmFragment.IOnDontalkSignUpEmailConfirmFragmentCallback() {

                    @Override
                    public void onResult(boolean result, String data, int mode) {
                        if (result)
                            showEmailCertiView(mode);
                    }
                });

        // Added rather than replaced, so this screen stays underneath. commitAllowingStateLoss
        // lets the commit run even after state is saved, at the cost of losing the transaction if
        // the activity is restored.
        getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "DontalkSignUpEmailConfirmFragment")
                .addToBackStack("DontalkSignUpEmailConfirmFragment").commitAllowingStateLoss();
    }

    /**
     * 이메일 인증 Fragment - 이메일에 인증 링크 확인 후 인증 확인 모드의 상수는
     * DontalkSignUpEmailConfirmFragment 을 따라감
     */
    private void showEmailCertiView(final int mode) {
        // Runs after a successful email confirm. It receives the confirm mode: 1 for password
        // change and 2 for account change, with 0 handled the same way as 1.
        DontalkSignUpEmailCertiFragment fragment = new DontalkSignUpEmailCertiFragment();
        fragment.setMode(mode);
        fragment.setUserId(mUserId);
        fragment.setIOnDontalkSignUpEmailCertiFragmentCallback(new DontalkSignUpEmailCertiFragment.IOnDontalkSignUpEmailCertiFragmentCallback() {

            @Override
            public void onResule(boolean result, String data, int mode) {
                // popBackStack is queued, not immediate, so both tag lookups still see the stack
                // as it was before either pop. Each matched tag queues one pop. For example, in
                // mode 1 the stack [Confirm, Certi] is popped twice, and the password change
                // screen is then added.
                if (result) {
                    if (getFragmentManager().findFragmentByTag("DontalkSignUpEmailCertiFragment") != null)
                        getFragmentManager().popBackStack();
                    if (getFragmentManager().findFragmentByTag("DontalkSignUpEmailConfirmFragment") != null)
                        getFragmentManager().popBackStack();

                    if (mode == 0) {
                        showDontalkAccountPasswordChangeView(0);
                    } else if (mode == 1) {
                        showDontalkAccountPasswordChangeView(1);
                    } else if (mode == 2) {
                        // In mode 2 the email-check screen is still on the stack beneath Confirm,
                        // so a third pop removes it. In PC-manage mode a fourth pop removes the
                        // entry below it; otherwise the view is rebuilt with the new account.
                        getFragmentManager().popBackStack();
                        if (mIsFromPCManage) {
                            getFragmentManager().popBackStack();
                        } else
                            initView();
                    }

                }
            }
        });

        getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "DontalkSignUpEmailCertiFragment")
                .addToBackStack("DontalkSignUpEmailCertiFragment").commitAllowingStateLoss();
    }

    /**
     * The mode is passed through unchanged: 0 or 1 from the email flow, and 3 from the sub-account
     * master-password check. On success the fragment pops its own back stack entry.
     */
    private void showDontalkAccountPasswordChangeView(final int mode) {
        DontalkSignUpPasswordChangeFragment fragment = new DontalkSignUpPasswordChangeFragment();
        fragment.setUserId(mUserId);
        fragment.setMode(mode);
        fragment
                .setIOnDontalkSignUpPasswordChangeFragmentCallback(new DontalkSignUpPasswordChangeFragment.IOnDontalkSignUpPasswordChangeFragmentCallback() {

                    @Override
                    public void onResult(boolean result) {
                        if (result)
                            getFragmentManager().popBackStack();
                    }
                });

        getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "DontalkSignUpPasswordChangeFragment")
                .addToBackStack("DontalkSignUpPasswordChangeFragment").commitAllowingStateLoss();
    }

    // ID Change
    private void showDontalkAccountChangeView() {
        // Mode 2 marks an account change. The email returned on completion goes to the confirm
        // step with mode 2. onFail does nothing, so the check screen stays open.
        DontalkAccountAvailableEmailCheckFragment fragment = new DontalkAccountAvailableEmailCheckFragment();
        fragment.setMode(2);
        fragment
                .setIOnDontalkAccountAvailableEmailCheckFragmentCallback(new DontalkAccountAvailableEmailCheckFragment.IOnDontalkAccountAvailableEmailCheckFragmentCallback() {

                    @Override
                    public void onComplete(String email) {
                        showEmailConfirmView(email, 2);
                    }

                    @Override
                    public void onFail() {

                    }
                });

        getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "DontalkAccountAvailableEmailCheckFragment")
                .addToBackStack("DontalkAccountAvailableEmailCheckFragment").commitAllowingStateLoss();
    }

    // Sub account password change
    private void showSubAccountPasswordChangeView() {
        // After a non-null master password, the check screen is popped and the password change
        // screen is added in mode 3. A null password or onFail leaves the check screen in place.
        DontalkAccountAvailablePasswordCheckFragment fragment = new DontalkAccountAvailablePasswordCheckFragment();
        fragment
                .setIOnDontalkAccountAvailablePasswordCheckFragmentCallback(new DontalkAccountAvailablePasswordCheckFragment.IOnDontalkAccountAvailablePasswordCheckFragmentCallback() {

                    @Override
                    public void onComplete(String masterPW) {
                        if (masterPW != null) {
                            getFragmentManager().popBackStack();
                            showDontalkAccountPasswordChangeView(3);
                        }
                    }

                    @Override
                    public void onFail() {

                    }
                });

        getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "DontalkAccountAvailablePasswordCheckFragment")
                .addToBackStack("DontalkAccountAvailablePasswordCheckFragment").commitAllowingStateLoss();
    }

    /**
     * Both success and failure call initView. On failure the view is built from whatever user info
     * is already cached. Both paths return early after teardown.
     */
    private void requestMyUserInfoUpdate() {
        mProgressbar.setVisibility(View.VISIBLE);
        UserInfoManager.inst().requestGetMyUserInfo(getActivity(), new Global.ResponseWithMessage() {

            @Override
            public void onSuccess(String msg) {
                if (mDestroyed)
                    return;

                mProgressbar.setVisibility(View.GONE);
                initView();
            }

            @Override
            public void onFail(String errorMsg) {
                if (mDestroyed)
                    return;

                mProgressbar.setVisibility(View.GONE);
                initView();
            }
        });
    }
}
