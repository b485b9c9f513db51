/*
 * Shows each string of the given word list as one text row, inflating the row layout only when no
 * view is offered for reuse. The list is kept by reference, so getCount and getView see later
 * changes to it.
 */
package com.lorvitec.browser.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvitec.utils.ResourceUtils;

import java.util.ArrayList;

public class VoiceResultAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> words = new ArrayList<String>();
	private final LayoutInflater mInflater;
	
	public VoiceResultAdapter(Context context, ArrayList<String> words) {
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.words = words;
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.words.size();
	}

	@Override
	public Object getItem(int position) {
		return this.words.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// The row layout's root must be a TextView, as the cast below relies on it.
		if (convertView == null) {
			// Passing parent with attach false applies the parent's layout params without adding
			// the view to it.
			view = mInflater.inflate(ResourceUtils.getResourceId("layout", "browser_voiceresult", this.context.getPackageName()), parent, false);
		} else {
			view = convertView;
		}
		
		((TextView)view).setText(this.words.get(position));
		return view;
	}

}
