/*
 * Shows a location-terms consent popup with three checkbox rows and a policy link, where Agree is
 * enabled only while all three boxes are checked. Row taps toggle their box, and every click
 * through onClick re-evaluates the Agree button. Agree calls onAgree with the stored coordinates
 * and capsule flag when setLocation supplied both coordinates, and the no-argument onAgree
 * otherwise; Cancel and taps outside call onCancel. The callback comes from the setter or, in
 * onAttach, from a ChatRoomActivity, and is cleared in onDetach; every use null-checks it.
 */
package com.melrevik.dontalk2.popupfragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.DontalkWebViewActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.chatmanage.ChatRoomActivity;

public class LocationInfoTermsPopupFragment extends Fragment implements View.OnClickListener {
	RelativeLayout	btnSection1;
	RelativeLayout	btnSection2;
	RelativeLayout	btnSection3;
	CheckBox	cbSection1;
	CheckBox	cbSection2;
	CheckBox	cbSection3;
	TextView	btnPolicyLink;
	TextView	btnCancel;
	TextView	btnAgree;

	String mLat	= null;
	String mLng	= null;

	IOnLocationInfoTermsPopupFragmentCallback mCallback;

	public interface IOnLocationInfoTermsPopupFragmentCallback {
		public void onAgree(String lat, String lng, boolean bCapsule);
		public void onAgree();
		public void onCancel();
	}

	public void setIOnLocationInfoTermsPopupFragmentCallback(IOnLocationInfoTermsPopupFragmentCallback callback) {
		mCallback = callback;
	}

	@Override
	public void onAttach(Activity acitivity) {
		super.onAttach(acitivity);

		// Hosts other than ChatRoomActivity keep whatever callback the setter supplied.
		if (acitivity instanceof ChatRoomActivity)
			mCallback = ((ChatRoomActivity) acitivity).mLocationInfoTermsPopupFragmentCallback;
	}

	boolean bCapsule = false;
	public void setIsCapsule(boolean isCapsule) {
		bCapsule = isCapsule;
	}

	public void setLocation(String lat, String lng) {
		mLat = lat;
		mLng = lng;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps mLat, mLng and bCapsule across configuration changes, since
		// they come from method calls and are not saved in a Bundle.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dontalk_location_terms_popup_fragment, container, false);
		// A null listener still makes the root clickable, so taps don't pass through to the screen
		// below.
		rootView.setOnClickListener(null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getView().setOnClickListener(null);
		// Tapping the outside area cancels exactly like the Cancel button.
		getView().findViewById(R.id.view_dontalk_location_terms_popup_fragment_outside).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mCallback != null)
					mCallback.onCancel();
			}
		});

		btnSection1 = (RelativeLayout)getView().findViewById(R.id.rl_dontalk_location_terms_popup_fragment_button1);
		btnSection2 = (RelativeLayout)getView().findViewById(R.id.rl_dontalk_location_terms_popup_fragment_button2);
		btnSection3 = (RelativeLayout)getView().findViewById(R.id.rl_dontalk_location_terms_popup_fragment_button3);

		cbSection1 = (CheckBox)getView().findViewById(R.id.cb_dontalk_location_terms_popup_fragment_checkbox1);
		cbSection2 = (CheckBox)getView().findViewById(R.id.cb_dontalk_location_terms_popup_fragment_checkbox2);
		cbSection3 = (CheckBox)getView().findViewById(R.id.cb_dontalk_location_terms_popup_fragment_checkbox3);

		btnSection1.setOnClickListener(this);
		btnSection2.setOnClickListener(this);
		btnSection3.setOnClickListener(this);

		btnPolicyLink = (TextView)getView().findViewById(R.id.tv_dontalk_location_terms_popup_fragment_policy_link);
		btnPolicyLink.setOnClickListener(this);

		// Underlines the whole link text.
		SpannableString content = new SpannableString(getString(R.string.usage_server));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		btnPolicyLink.setText(content);

		btnCancel = (TextView)getView().findViewById(R.id.tv_dontalk_location_terms_popup_fragment_cancel);
		btnAgree = (TextView)getView().findViewById(R.id.tv_dontalk_location_terms_popup_fragment_agree);

		btnCancel.setOnClickListener(btnCancelClickListener);
		btnAgree.setOnClickListener(btnAgreeClickListener);

		// Sets Agree's initial color and enabled state from the boxes as inflated.
		checkEnableAgreeButton();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mCallback = null;
	}

	/**
	 * Shared by the three rows and the policy link. Tapping anywhere on a row toggles its
	 * checkbox, and the Agree state is refreshed after every case, including the link.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rl_dontalk_location_terms_popup_fragment_button1:
			cbSection1.toggle();
			break;

		case R.id.rl_dontalk_location_terms_popup_fragment_button2:
			cbSection2.toggle();
			break;

		case R.id.rl_dontalk_location_terms_popup_fragment_button3:
			cbSection3.toggle();	
			break;

		case R.id.tv_dontalk_location_terms_popup_fragment_policy_link:
			movePolicyDetail();	
			break;
		}

		checkEnableAgreeButton();
	}

	View.OnClickListener btnCancelClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mCallback != null)
				mCallback.onCancel();
		}
	};

	View.OnClickListener btnAgreeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Re-checks all three boxes even though the button is otherwise disabled.
			if(cbSection1.isChecked() && cbSection2.isChecked() && cbSection3.isChecked()){
				if(mCallback != null){
					// Both coordinates must be non-null for the location overload; with only one
					// set, the no-argument onAgree is called.
					if(mLat != null && mLng != null)
						mCallback.onAgree(mLat, mLng, bCapsule);
					else
						mCallback.onAgree();
				}
			}
		}
	};

	void checkEnableAgreeButton(){
		// Agree gets the enabled color and becomes clickable only when all three are checked; any
		// unchecked box greys and disables it.
		if(cbSection1.isChecked() && cbSection2.isChecked() && cbSection3.isChecked()){
			btnAgree.setTextColor(Color.parseColor("#0066ff"));
			btnAgree.setEnabled(true);
		}
		else{
			btnAgree.setTextColor(Color.parseColor("#cccccc"));
			btnAgree.setEnabled(false);
		}
	}

	void movePolicyDetail() {
		Intent webviewIntent = new Intent(getActivity(), DontalkWebViewActivity.class);
		webviewIntent.putExtra("dontalk_webview_mode", 12);
		startActivity(webviewIntent);
	}
}
