/*
 * Displays a PC verification code under a title bar whose back button pops the fragment off the
 * back stack; the code is passed in with setAuthCode before the view is created.
 */
package com.melrevik.dontalk2.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrevik.dontalk2.R;

public class PCAuthCodeFragment extends Fragment {

	String mAuthCode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dontalk_pcauthcode_view, container, false);
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) getView().findViewById(R.id.tv_dontalk_title_bar_text)).
                setText(getString(R.string.dontalk_settings_pc_management_verify_num));
        View back = getView().findViewById(R.id.view_dontalk_title_bar_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        // With no code to show, whether null or empty, the screen pops itself right away instead
        // of showing a blank value.
        if(mAuthCode == null || mAuthCode.length() == 0)
        	getFragmentManager().popBackStack();
        else{
        	((TextView) getView().findViewById(R.id.tv_dontalk_pcauthcode_code)).setText(mAuthCode);
        }
        
    }

    /**
     * Must be called before onViewCreated, which reads the code only once.
     */
    public void setAuthCode(String authCode){
    	mAuthCode = authCode;
    }
}
