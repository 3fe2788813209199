/*
 * Base fragment that builds an empty FrameLayout as its whole view and hands it to subclasses
 * through initViews. The activity captured in onAttach is used in onCreate to build that layout
 * and in onViewCreated to get a LocalBroadcastManager, so both depend on attach running first;
 * onDestroy takes the layout out of its parent, ignoring any exception.
 */
package com.ct.xb.lib.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 自定义的{@link Fragment}.
 *
 */
public abstract class BaseFragment extends Fragment {

    protected LocalBroadcastManager broadcastManager;
    protected ViewGroup contentView;

    public BaseFragment() {
    }

    private Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per onCreate, so onCreateView returns this same layout and subclasses add
        // their content to it in initViews.
        contentView = new FrameLayout(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (activity != null) {
            broadcastManager = LocalBroadcastManager.getInstance(activity);
        }
        
        initViews(view, savedInstanceState);
    }
    
    public abstract void initViews(View mainView, Bundle bundle);
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	try {
        	ViewGroup parent = ((ViewGroup) contentView.getParent());
    		if (contentView != null) {
    			parent.removeView(contentView);
    		}
		} catch (Exception e) {
		}
    }
}
