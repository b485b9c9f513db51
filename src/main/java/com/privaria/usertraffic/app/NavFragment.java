/*
 * Navigation fragment whose four buttons act through the host TrafficMainActivity. Two buttons
 * switch it to fragment indices 1 and 2, one finishes it, and one opens customer service. The
 * instance is retained across activity recreation, but the view is re-inflated and its listeners
 * rebound on each onCreateView.
 */
package com.privaria.usertraffic.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.privaria.usertraffic.app.f.CustomerService;
import com.privaria.usertraffic.app.f.ResourceUtil;

public class NavFragment extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance still gets onCreateView for each new activity, so bindNavButtons
		// captures the current activity again.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getResId(getActivity(),
				"vee_nav", "layout"), null);
		bindNavButtons(view);

		return view;
	}

	private void bindNavButtons(View view) {
		// Captured once per view creation. A host that is not a TrafficMainActivity throws
		// ClassCastException here.
		final TrafficMainActivity activity = (TrafficMainActivity) getActivity();
		Button btn = (Button) view.findViewById(ResourceUtil.getResId(
				getActivity(), "vee_recharge", "id"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.switchFragment(1);
			}
		});

		btn = (Button) view.findViewById(ResourceUtil.getResId(getActivity(),
				"vee_exchange", "id"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.switchFragment(2);
			}
		});

		btn = (Button) view.findViewById(ResourceUtil.getResId(getActivity(),
				"vee_cancle", "id"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		btn = (Button) view.findViewById(ResourceUtil.getResId(getActivity(),
				"vee_kefu", "id"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses getActivity() at click time rather than the captured activity.
				CustomerService.openService(getActivity());
			}
		});

	}
}
