/*
 * A retained fragment that lets the user pick how to begin sign-up: log in with an existing
 * phone-number account, log in with an existing account, or start new. The host sets the callback
 * and calls setHasPhoneAccount before the view is built, because initView reads mHasPhoneAccount
 * to choose the texts and what the login button does. With a phone account, the login button sends
 * an asynchronous request through UserInfoManager. While that request is in flight, mIsRequesting
 * keeps the progress bar state, even when the view is rebuilt. The back button asks for
 * confirmation before calling onCancel, and the new-start button only shows a dialog.
 */
package com.melrevik.dontalk2.authentication;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.userobject.UserInfoManager;

public class DontalkSignUpStartSelectFragment extends Fragment {

	/**
	 * The host implements this to receive each outcome the user picks on this screen.
	 */
	public interface IOnDontalkSignUpStartSelectFragmentCallback {
		void onDontalkPhoneLogin();
		void onDontalkAccountLogin();
		void onNewStart();
		
		void onCancel();
	}

	IOnDontalkSignUpStartSelectFragmentCallback mCallback = null;
	public void setIOnDontalkSignUpStartSelectFragmentCallback(IOnDontalkSignUpStartSelectFragmentCallback callback) {
		mCallback = callback;
	}

	View mProgressbar;
	boolean mIsRequesting = false;

	String mPhoneAccount;
	boolean mHasPhoneAccount = false;
	/**
	 * A call with hasPhoneAccount true and a null number is ignored and the previous values are
	 * kept, so the phone login request is never sent with a null account. Texts change only on the
	 * next initView.
	 */
	public void setHasPhoneAccount(boolean hasPhoneAccount, String phoneAccount) {
		if (hasPhoneAccount == true && phoneAccount == null)
			return;

		mHasPhoneAccount = hasPhoneAccount;
		mPhoneAccount = phoneAccount;
	}
	
	/**
	 * Set false in onAttach and true in onDetach; the login result checks it so a late response
	 * does not touch views or getActivity after the fragment has left.
	 */
	boolean mDetached = false;
	
	TextView title;
	View btnBack;
	TextView tvAccountExist;
	TextView btnLogin;
	TextView tvAccountNoExist;
	View btnNewStart;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mDetached = false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mDetached = true;
	}

	/**
	 * Returns the in-flight request flag, not the actual visibility of mProgressbar.
	 */
	public boolean isProgressbarVisible() {
		return mIsRequesting;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance and its fields, such as mIsRequesting, mHasPhoneAccount and
		// mCallback, across activity recreation.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dontalk_signup_start_select_view, container, false);

		// Setting a listener, even a null one, makes the root clickable, so taps on empty areas
		// are consumed here and do not fall through to views underneath.
		root.setOnClickListener(null);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initView(getView());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// APPEND VIEW
		ViewGroup root = (ViewGroup)getView();
		// Rebuilds the content inside the existing root instead of recreating the fragment.
		// Inflating with root as parent attaches the new layout and returns root, and initView
		// then rebinds every field and listener to the new views.
		root.removeAllViewsInLayout();
		ViewGroup dest = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.dontalk_signup_start_select_view, root);
		
		initView(dest);	
	}

	void initView(View view)
	{
	    this.title = (TextView)view.findViewById(R.id.tv_dontalk_title_bar_text);
	    this.btnBack = view.findViewById(R.id.view_dontalk_title_bar_back);
	    
	    this.tvAccountExist = (TextView)view.findViewById(R.id.tv_dontalk_signup_start_select_view_account_exist);
	    this.btnLogin = (TextView)view.findViewById(R.id.tv_dontalk_signup_start_select_view_login_btn);
	    this.tvAccountNoExist = (TextView)view.findViewById(R.id.tv_dontalk_signup_start_select_view_account_no_exist);
	    this.btnNewStart = view.findViewById(R.id.tv_dontalk_signup_start_select_view_new_btn);
	    
	    this.mProgressbar = view.findViewById(R.id.pb_signin_start_select_custom_progressbar);

		// Restores the progress bar after a rebuild during a request; hiding is done only by the
		// request result.
		if (mIsRequesting)
			mProgressbar.setVisibility(View.VISIBLE);

		btnBack.setVisibility(View.VISIBLE);

		// BODY
		title.setText(getString(R.string.dontalk_certification));
		
		// Both branches build "s1 s2" and color only s1. For example, if s1 has 5 characters, the
		// span covers 0 to 5, and the space and s2 keep the TextView's own color.
		if (mHasPhoneAccount)
		{
		    String s1 = getString(R.string.dontalk_exist_phone_number_account_1);
		    String s2 = getString(R.string.dontalk_exist_dontalk_account_2);

	        String s = s1 + " " +s2;
	        SpannableStringBuilder ssb = new SpannableStringBuilder(s);
	        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, s1.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

	        tvAccountExist.setText(ssb);
			btnLogin.setText(R.string.dontalk_exist_phone_number_login);
		}
		else
		{
		    String s1 = getString(R.string.dontalk_exist_dontalk_account_1);
		    String s2 = getString(R.string.dontalk_exist_dontalk_account_2);

	        String s = s1 + " " +s2;
	        SpannableStringBuilder ssb = new SpannableStringBuilder(s);
	        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, s1.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        
	        tvAccountExist.setText(ssb);
			btnLogin.setText(R.string.makecount);
		}

        {
			// The no-account text is built the same way in both cases and does not depend on
			// mHasPhoneAccount.
			String s1 = getString(R.string.dontalk_no_exist_dontalk_account_1);
            String s2 = getString(R.string.dontalk_no_exist_dontalk_account_2);

            String s = s1 + " " +s2;
            SpannableStringBuilder ssb = new SpannableStringBuilder(s);
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, s1.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                	
	        tvAccountNoExist.setText(ssb);
        }
        
		// FUNCTION
        this.btnBack.setOnClickListener(btnBackClickListener);
        this.btnLogin.setOnClickListener(btnLoginClickListener);
        this.btnNewStart.setOnClickListener(btnNewStartClickListener);
	}


	View.OnClickListener btnBackClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
			// A false result from Global.canClick drops the click; the login and new-start buttons
			// use the same gate.
			if (Global.canClick() == false)
				return;

			final DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(getActivity());
			// The positive button dismisses the confirmation first and only then calls onCancel on
			// the host.
			popup.makeType6(getString(R.string.dontalk_sign_up_certi_cancel_caution), null, null, null, new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
				
				@Override
				public void onClick(View view) {
					if (popup != null)
						popup.dismiss();
					
					if (mCallback != null) {
						mCallback.onCancel();
					}
				}
			});

			popup.show();
		}
	};

	View.OnClickListener btnLoginClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {

			if (Global.canClick() == false)
				return;

			if (mHasPhoneAccount) { // CRT PHONE NO
				// The flag is set before the request, so a configuration change while waiting
				// shows the bar again in initView.
				mIsRequesting = true;
				mProgressbar.setVisibility(View.VISIBLE);

				UserInfoManager.inst().requestDontalkPhoneNoLoginOnCerti(getActivity(), mPhoneAccount, new Global.ResponseWithDontalkAPIResponse() {
					
					@Override
					public void onResult(boolean bSuccess, DontalkAPIResponse res) {
						// Once detached, the result returns early without touching views or the
						// callback.
						if (mDetached == true)
							return;
						
						mProgressbar.setVisibility(View.GONE);
						mIsRequesting = false;

						if (bSuccess) {
							// Sign-in data is stored from the response before the host is told to
							// move on.
							UserInfoManager.inst().onSignIn(getActivity(), res, false);

							if (mCallback != null) {
								mCallback.onDontalkPhoneLogin();
							}
						} else {
							// A failure with a null or empty message closes the progress bar
							// without showing any dialog.
							if (res != null && res.msg != null && !res.msg.isEmpty()) {
								DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(getActivity());
								popup.makeType5(res.msg, null, null);

								popup.show();
							}
						}
					}
				});
			}
			else { // DON'TALK
				// Without a phone account no request is made; the host handles the account login.
				if (mCallback != null) {
					mCallback.onDontalkAccountLogin();
				}
			}
		}
	};

	View.OnClickListener btnNewStartClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {

			if (Global.canClick() == false)
				return;

			// This button only shows a notice dialog and does not call the callback.
			DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(getActivity());
			popup.makeType5(getString(R.string.cannot_signup_anymore), null, getString(R.string.ok));

			popup.show();
		}
	};
}
