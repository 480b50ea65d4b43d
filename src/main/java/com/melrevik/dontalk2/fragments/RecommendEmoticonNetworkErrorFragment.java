/*
 * Shows a network-error panel whose retry button forwards its click to the listener given through
 * setOnRetryClickListener. The click is ignored when no listener is set. On a configuration
 * change, the layout is inflated again into the same root view and the button is wired again.
 */
package com.melrevik.dontalk2.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrevik.dontalk2.R;

public class RecommendEmoticonNetworkErrorFragment extends Fragment {
    /**
     * Read at click time, so it can be set before or after the view exists.
     */
    View.OnClickListener mRetryListner;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dontalk_chatroom_recommend_error, container, false);
        setupView(v);
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup v = (ViewGroup)getView();
        // Clears the old children and inflates the layout back into the same root, which inflate
        // returns. setupView must run again because the retry button is a new view.
        v.removeAllViewsInLayout();
        v = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.dontalk_chatroom_recommend_error, v);
        setupView(v);
    }

    void setupView(View v) {
        v.findViewById(R.id.tv_dontalk_chatroom_recommend_error_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRetryListner != null) {
                    mRetryListner.onClick(v);
                }
            }
        });
    }

    public void setOnRetryClickListener(View.OnClickListener listener) {
        mRetryListner = listener;
    }
}
