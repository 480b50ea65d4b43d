/*
 * Lists the PCs registered for authentication and lets the user unregister one. The host supplies
 * the list with setPCInfos, and updateList shows it with a count out of five. Tapping a row's
 * unregister control opens a confirmation dialog; confirming shows the progress bar and calls
 * UserInfoManager.requestUnregisterAuthPC. On success the whole response goes to the registered
 * listener, and the response's authPC list replaces the data and refreshes the list. The
 * mDetatched flag, kept by onAttach and onDetach, stops the dialog and network callbacks from
 * touching a fragment that has left its activity.
 */
package com.melrevik.dontalk2.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.DontalkAPIPCMangeResponse;
import com.melrevik.dontalk2.domains.PCInfo;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.ArrayList;
import java.util.List;

public class PCAuthManageFragment extends Fragment {
	
	ListView mListView;
	
	RegisteredPCAdapter mAdapter;
	
	List<PCInfo> mPCInfos;
	
	View mProgressBar;
	
	/**
	 * True from onDetach until the next onAttach. The dialog and network callbacks check it so
	 * they stop before touching views or the activity.
	 */
	boolean mDetatched = false;
	
	public interface IOnPCAccountInfoListener{
		/**
		 * Receives the login list, the auth list and the alarm flag from a successful unregister
		 * response.
		 */
		public void onPCAccountInfoUpdated(List<PCInfo> registedLoginList, List<PCInfo> registedAuthList, Boolean pcAlarmUse);
	}
	
	IOnPCAccountInfoListener mCallback;
	
	public void setOnPCAccountInfoListener(IOnPCAccountInfoListener listener){
		mCallback = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dontalk_pcauthmanage_view, container, false);
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) getView().findViewById(R.id.tv_dontalk_title_bar_text)).
                setText(getString(R.string.dontalk_settings_pc_management_unverify));
        View back = getView().findViewById(R.id.view_dontalk_title_bar_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        
        // A null or empty list becomes a new empty ArrayList, so the screen opens with no rows and
        // 0/5 rather than closing.
        if(mPCInfos == null || mPCInfos.size() == 0)
        	mPCInfos = new ArrayList<PCInfo>();
        
        mProgressBar = getView().findViewById(R.id.custom_progressbar);
        
        mListView = (ListView) getView().findViewById(R.id.lv_dontalk_pcauthmanage_listview);
        
        updateList();
    }

    @Override
    public void onDetach() {
    	mDetatched = true;
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        mDetatched = false;
        super.onAttach(activity);
    }

    public void setPCInfos(List<PCInfo> pcInfos){
    	mPCInfos = pcInfos;
    }
    
    /**
     * Fills the list from mPCInfos and sets the counter to its size over a fixed 5; for example,
     * three PCs show 3/5.
     */
    void updateList(){
    	
    	// Null here can come only from a later setPCInfos call, such as a response whose authPC is
    	// null, and then the screen is closed.
    	if(mPCInfos == null){
    		getFragmentManager().popBackStack();
    		return;
    	}
    	
    	// The first call wraps mPCInfos in a new adapter; later calls clear the adapter and copy
    	// in the current list's items.
    	if(mAdapter == null){
    		mAdapter = new RegisteredPCAdapter(getActivity(), android.R.id.text1, mPCInfos);
    		mListView.setAdapter(mAdapter);
    	} else{
    		mAdapter.clear();
    		// ArrayAdapter.addAll exists from API 11 on; older versions get the items one at a
    		// time.
    		if(Utils.hasHoneycomb())
    			mAdapter.addAll(mPCInfos);
    		else
	    		for(PCInfo info : mPCInfos)
	    			mAdapter.add(info);
    	}
    	
    	((TextView) getView().findViewById(R.id.tv_dontalk_pcauthmanage_tag_count)).setText(mPCInfos.size() + "/5");
    	
    }
    
    /**
     * Only the dialog's positive button starts the unregister request for pcidx.
     */
    void clickUnregist(final String pcidx){
    	final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
        dialog.makeType6(
        		getString(R.string.dontalk_settings_pc_management_unregister_warnning)
        		, null, getString(R.string.cancel), getString(R.string.ok), new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mDetatched)
							return;
						
						if(dialog != null)
							dialog.dismiss();
						
						// The progress bar stays up until the response arrives and is hidden
						// whatever the result.
						mProgressBar.setVisibility(View.VISIBLE);
						UserInfoManager.inst().requestUnregisterAuthPC(getActivity(), pcidx, new Global.ResponseWithDontalkAPIPCMangeResponse() {
							
							@Override
							public void onResult(boolean result, DontalkAPIPCMangeResponse obj) {
								if(mDetatched)
									return;
								
								mProgressBar.setVisibility(View.GONE);
								
								// On failure the list is left as it was.
								if(result){
									if(mCallback != null)
										mCallback.onPCAccountInfoUpdated(obj.loginPC, obj.authPC, obj.loginAlarm);
									
									// The host is notified first; only then is the list refreshed
									// from the response's authPC.
									setPCInfos(obj.authPC);
									updateList();
								}
							}
						});
					}
				});
        dialog.show();
    }
    
    public class RegisteredPCAdapter extends ArrayAdapter<PCInfo>{
    	
		public RegisteredPCAdapter(Context context, int resource,
				List<PCInfo> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			
			if(v == null)
				v = LayoutInflater.from(getActivity()).inflate(R.layout.dontalk_pcauthmanage_item_view, null);
			
			TextView name = (TextView) v.findViewById(R.id.tv_dontalk_pcauthmanage_item_name);
			View unregist = v.findViewById(R.id.tv_dontalk_pcauthmanage_item_unregist);
			
			final PCInfo info = getItem(position);
			
			name.setText(info.getPcname());
			// The listener is set on every bind and captures this position's item, so a recycled
			// row does not keep the previous item's pcidx.
			unregist.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!Global.canClick())
						return;
					
					clickUnregist(info.getPcidx());
				}
			});
			
			return v;
		}
    }
}
