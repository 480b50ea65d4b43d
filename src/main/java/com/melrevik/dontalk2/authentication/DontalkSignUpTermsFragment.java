/*
 * A retained fragment that asks for agreement to two documents, service terms and privacy policy,
 * each with a detail row and a checkbox row. Agreement completes in one of two ways: the second
 * checkbox turns on while the first is already checked, or the agree-all row is tapped. Completion
 * first requires a network connection, then pops the top back-stack entry, then calls
 * onTermsAgreement. The mode set before the view is created only changes the title. The back
 * button asks for confirmation and then calls onCancel.
 */
package com.melrevik.dontalk2.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.DontalkWebViewActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;

public class DontalkSignUpTermsFragment extends Fragment {
	/**
	 * Normal mode keeps the terms title; registration mode replaces it in onViewCreated.
	 */
	public static final int TERMS_AGREEMENT_MODE_NORMAL = 0;
	public static final int TERMS_AGREEMENT_MODE_REGISTRATION = 1;
	
	public interface IOnTermsAgreement {
		void onTermsAgreement();
		
		void onCancel();
	}

	IOnTermsAgreement mCallback = null;

	public void setOnTermsAgreementCallback(IOnTermsAgreement callback) {
		mCallback = callback;
	}
	
	int mAgreementMode = TERMS_AGREEMENT_MODE_NORMAL;
	
	/**
	 * Has to be called before onViewCreated, the only place the mode is read.
	 */
	public void setTermsAgreementMode(int termsAgreementMode) {
		mAgreementMode = termsAgreementMode;
	}

	View btnCancel;

	LinearLayout btnServiceTermsDetail;
	LinearLayout btnServiceTermsAgree;
	LinearLayout btnPrivatePolicyDetail;
	LinearLayout btnPrivatePolicyAgree;
	LinearLayout btnAgreeAll;
	CheckBox cbServiceTermsAgree;
	CheckBox cbPrivatePolicyAgree;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dontalk_signup_terms_view_new, container, false);

		// A null listener still makes the root clickable, so taps on empty areas are consumed
		// here.
		root.setOnClickListener(null);

		((TextView)root.findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.dontalk_signup_terms_title));
		
		this.btnCancel = root.findViewById(R.id.view_dontalk_title_bar_back);
		this.btnCancel.setVisibility(View.VISIBLE);
		
		this.btnServiceTermsDetail = (LinearLayout)root.findViewById(R.id.ll_dontalk_signup_terms_view_new_agreement);
		this.btnServiceTermsAgree = (LinearLayout)root.findViewById(R.id.ll_dontalk_signup_terms_view_new_agreement_agree);
		this.btnPrivatePolicyDetail = (LinearLayout)root.findViewById(R.id.ll_dontalk_signup_terms_view_new_policy_agreement);
		this.btnPrivatePolicyAgree = (LinearLayout)root.findViewById(R.id.ll_dontalk_signup_terms_view_new_policy_agree);
		this.btnAgreeAll = (LinearLayout)root.findViewById(R.id.ll_dontalk_signup_terms_view_new_agree_all);
		this.cbServiceTermsAgree = (CheckBox)root.findViewById(R.id.cb_dontalk_signup_terms_view_new_agreement_agree);
		this.cbPrivatePolicyAgree = (CheckBox)root.findViewById(R.id.cb_dontalk_signup_terms_view_new_policy_agree);
		
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Overwrites the title already set in onCreateView.
		if(mAgreementMode == TERMS_AGREEMENT_MODE_REGISTRATION) ((TextView)getView().findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.new_member));

		btnCancel.setOnClickListener(btnCancelClickListener);
		btnServiceTermsDetail.setOnClickListener(btnServiceTermsDetailClickListener);
		btnServiceTermsAgree.setOnClickListener(btnServiceTermsAgreeClickListener);
		btnPrivatePolicyDetail.setOnClickListener(btnPrivatePolicyDetailClickListener);
		btnPrivatePolicyAgree.setOnClickListener(btnPrivatePolicyAgreeClickListener);
		btnAgreeAll.setOnClickListener(btnAgreeAllClickListener);
		cbServiceTermsAgree.setOnCheckedChangeListener(cbServiceTermsAgreeChangeListener);
		cbPrivatePolicyAgree.setOnCheckedChangeListener(cbPrivatePolicyAgreeChangeListener);
	}

    View.OnClickListener btnCancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Confirmation dialog; the positive button dismisses it and then calls onCancel on the
            // host.
            final DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(getActivity());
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

	View.OnClickListener btnServiceTermsDetailClickListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), DontalkWebViewActivity.class);
			// The detail rows differ only in the dontalk_webview_mode extra: 12 here and 13 for
			// the privacy policy.
			i.putExtra("dontalk_webview_mode", 12);
            startActivity(i);
		}
	};
	
	View.OnClickListener btnPrivatePolicyDetailClickListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), DontalkWebViewActivity.class);
			i.putExtra("dontalk_webview_mode", 13);
			startActivity(i);
		}
	};
	
	View.OnClickListener btnServiceTermsAgreeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Toggling fires cbServiceTermsAgreeChangeListener, so tapping the row behaves like
			// tapping the checkbox.
			cbServiceTermsAgree.toggle();
		}
	};
	
	View.OnClickListener btnPrivatePolicyAgreeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			cbPrivatePolicyAgree.toggle();
		}
	};
	
	View.OnClickListener btnAgreeAllClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {

			// Agree-all does not check either box; after the network check it completes directly.
			if (Global.isNetworkAvailable(getActivity()) == false) {
				Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();

				return;
			}

			// The back stack is popped before the host is notified, so the host acts after this
			// screen is removed.
			getFragmentManager().popBackStack();

			if (mCallback != null) {
				mCallback.onTermsAgreement();
			}
		}
	};
	
	CheckBox.OnCheckedChangeListener cbServiceTermsAgreeChangeListener = new CheckBox.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			
			// Completes only when this box turns on while the other is already checked. For
			// example, privacy checked, then service terms checked, completes here; in the reverse
			// order the privacy listener completes instead.
			if (isChecked) {
				if (cbPrivatePolicyAgree.isChecked()) {
					if (Global.isNetworkAvailable(getActivity()) == false) {
						Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
						
						// Unchecking fires this listener again with false, which does nothing, so
						// the user can check the box again once the network returns.
						cbServiceTermsAgree.setChecked(false);
						
						return;
					}
					
				    getFragmentManager().popBackStack();
				    
				    if (mCallback != null) {
						mCallback.onTermsAgreement();
					}
				}
			}
		}
	};

	CheckBox.OnCheckedChangeListener cbPrivatePolicyAgreeChangeListener = new CheckBox.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			
			// Mirrors the service-terms listener with the two checkboxes swapped.
			if (isChecked) {
				if (cbServiceTermsAgree.isChecked()) {
					if (Global.isNetworkAvailable(getActivity()) == false) {
						Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
						
						// Unchecking re-enters this listener with false, which is ignored, leaving
						// the screen ready for another try.
						cbPrivatePolicyAgree.setChecked(false);
						
						return;
					}
					
				    getFragmentManager().popBackStack();
				    
				    if (mCallback != null) {
						mCallback.onTermsAgreement();
					}
				}
			}
		}
	};
}
