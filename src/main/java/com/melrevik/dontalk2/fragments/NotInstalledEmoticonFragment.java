/*
 * Shows one emoticon package that is not installed: its icon, name and description, plus reinstall
 * and detail buttons whose clicks are handed on to listeners set by the host. The host sets the
 * package with setAvailablePackageInfo before the view is built. onSaveInstanceState stores it as
 * JSON under "packageInfo", and onCreateView parses it back when the fragment is recreated.
 * setupView reads mInfo to fill the views, so the info must be present by then, and it runs again
 * after a configuration change to rebuild the content.
 */
package com.melrevik.dontalk2.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.domains.AvailablePackageInfo;
import com.melrevik.dontalk2.store.DontalkStoreService;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class NotInstalledEmoticonFragment extends Fragment {

	private static final String TAG = null;
	
	/**
	 * Package being shown. It comes from the setter or, on recreation, from the saved JSON, which
	 * replaces any value set earlier.
	 */
	AvailablePackageInfo mInfo;

	View.OnClickListener mInstallListner;
	
	View.OnClickListener mDetailListner;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dontalk_chatroom_not_installed_emoticon, container, false);
		
		if(savedInstanceState != null){
			String json = savedInstanceState.getString("packageInfo");
			
			Log.e(TAG, "onCreateView(), packageInfo is " + json);
			
			// The TypeToken gives the Type that Gson needs; for this non-generic class it is
			// simply the class itself.
			Type type = new TypeToken<AvailablePackageInfo>(){}.getType();
			mInfo = ChatRoomsManager.inst(getActivity()).getGson().fromJson(json, type);
		}
		
		setupView(v);
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Uses the same shared Gson instance that onCreateView uses to read the saved form back.
		String json = ChatRoomsManager.inst(getActivity()).getGson().toJson(mInfo);
		Log.e(TAG, "onSaveInstanceState(), packageInfo is " + json);
		if(json != null){
			outState.putString("packageInfo", json);
		}
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		ViewGroup root = (ViewGroup) getView();
		root.removeAllViewsInLayout();
		// Inflating with root as parent attaches the new children to root and returns root, so
		// setupView finds the fresh views and wires them again.
		setupView((ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.dontalk_chatroom_not_installed_emoticon, root));
	}

	void setupView(View v){
		
		ImageView thumb = (ImageView) v.findViewById(R.id.iv_dontalk_chatroom_not_installed_item_image);
				
		DontalkStoreService.inst().setIconImage(getActivity(), thumb, mInfo.getProductEmoticonIDOn(), null);
		
		TextView name = (TextView) v.findViewById(R.id.tv_dontalk_chatroom_not_installed_item_name);
		TextView desc = (TextView) v.findViewById(R.id.tv_dontalk_chatroom_not_installed_item_desc);
		
		name.setText(mInfo.getProductName());
		desc.setText(mInfo.getProductDescription());
		
		// The wrappers read the listener fields at click time, so listeners set after the view
		// exists still apply, and a null listener makes the click do nothing.
		v.findViewById(R.id.tv_dontalk_chatroom_not_installed_item_reinstall).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mInstallListner != null)
					mInstallListner.onClick(v);
			}
		});
		
		v.findViewById(R.id.tv_dontalk_chatroom_not_installed_item_detail).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mDetailListner != null)
					mDetailListner.onClick(v);
			}
		});
	}
	
	public void setAvailablePackageInfo(AvailablePackageInfo info){
		mInfo = info;
	}
	
	
	public void setInstallBtnClickListener(View.OnClickListener listener){
		mInstallListner = listener;
	}
	
	public void setDetailBtnClickListener(View.OnClickListener listener){
		mDetailListner = listener;
	}
}
