/*
 * Shows category labels as rows with a name, a book count in brackets and an icon, keeping only
 * non-null labels that have books. The icon and background cycle through four styles by row
 * position.
 */
package com.lorvitec.Book2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitec.Book2.d.Label;
import com.lorvitec.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {
	private Context context;
	private List<Label> categories;

	/**
	 * Builds a new filtered list rather than keeping the caller's; a null argument would throw on
	 * iteration.
	 */
	public void setCategories(List<Label> categories) {
		this.categories = new ArrayList<Label>();
		for(Label label:categories){
			if(label!=null && label.getCount()>0){ //只显示有书的分类
				this.categories.add(label);
			}
		}
	}

	public CategoryAdapter(Context context,List<Label> categories) {
		this.context = context;
		this.setCategories(categories);
	}

	@Override
	public int getCount() {
		return categories == null ? 0 : categories.size();
	}

	@Override
	public Object getItem(int position) {
		return getCategory(position);
	}

	/**
	 * Positions index the filtered list, so they can differ from positions in the list the caller
	 * passed in.
	 */
	public Label getCategory(int position) {
		return this.categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only inflation is skipped for recycled rows; the child views are looked up again on
		// every call.
		if (convertView == null) {
			convertView = View.inflate(context, ResourceUtils.getResourceId("layout",
					"bookbrowser_category_item", context.getPackageName()),
					null);
		}

		TextView categoryName = (TextView) convertView.findViewById(ResourceUtils
				.getResourceId("id", "bookbrowser_categoryName",
						context.getPackageName()));
		
		TextView categorybookNum = (TextView) convertView.findViewById(ResourceUtils
				.getResourceId("id", "bookbrowser_categorybookNum",
						context.getPackageName()));
		
		ImageView iv_icon = (ImageView) convertView
				.findViewById(ResourceUtils.getResourceId("id",
						"iv_icon", context.getPackageName()));
		Label label = this.categories.get(position);
		if(label!=null){
			categoryName.setText(label.getLabel());
			categorybookNum.setText("(" +label.getCount() + ")");
		}
		// Position 0 gives index 1 (icon 1, background 1), 1 gives 2 (icon 2, background 1), 2
		// gives 3 (icon 3, background 2), 3 gives 0 (icon 4, background 2), and 4 starts over at
		// 1.
		int index = (position + 1) % 4;
		switch (index) {
		case 1:
			iv_icon.setBackgroundResource(getResourceId("drawable",
					"bookbrowser_category1"));
			convertView.setBackgroundResource(getResourceId("drawable",
					"bookbrowser_categorybg1"));
			break;
		case 2:
			iv_icon.setBackgroundResource(getResourceId("drawable",
					"bookbrowser_category2"));
			convertView.setBackgroundResource(getResourceId("drawable",
					"bookbrowser_categorybg1"));
			break;
		case 3:
			iv_icon.setBackgroundResource(getResourceId("drawable",
					"bookbrowser_category3"));
			convertView.setBackgroundResource(getResourceId("drawable",
					"bookbrowser_categorybg2"));
			break;
		case 0:
			iv_icon.setBackgroundResource(getResourceId("drawable",
					"bookbrowser_category4"));
			convertView.setBackgroundResource(getResourceId("drawable",
					"bookbrowser_categorybg2"));
			break;
		}
		return convertView;
	}

	/**
	 * Does not call notifyDataSetChanged, so the caller must.
	 */
	public void updateCategories(List<Label> categories) {
		setCategories(categories);
	}
	
	/**
	 * Takes type before name and passes them to getIdentifier as name, type and package; a name
	 * with no resource gives 0.
	 */
	protected int getResourceId(String type, String name){
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

}
