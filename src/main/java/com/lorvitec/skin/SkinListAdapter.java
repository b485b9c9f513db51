/*
 * Lists the available skins, each with a preview image, an in-use mark and a title. The current
 * skin name comes from default SharedPreferences under "SkinName", with "default" as the fallback.
 * "internal" skins show the drawable browser_skin_preview_<name>, and others load
 * skinsDir/<name>/browser_skin_preview_<name>.jpg. Row views are reused through a holder kept in
 * the tag.
 */
package com.lorvitec.skin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitec.utils.BrowserConfig;
import com.lorvitec.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;

public class SkinListAdapter extends BaseAdapter 
{
	private ArrayList<SkinInfo> skins;
	private Context context;
	
	public SkinListAdapter(Context context, ArrayList<SkinInfo> skins) 
	{
		this.context = context;
		this.skins = skins;
	}
	
	@Override
	public int getCount() 
	{
		return skins.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return getSkin(position);
	}
	
	public SkinInfo getSkin(int position)
	{
		return skins.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		String packageName = context.getPackageName();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		// Read on every call so the mark follows a skin change after notifyDataSetChanged.
		String currentSkin = p.getString("SkinName", "default");
		
		String title = skins.get(position).getTitle();
		String name = skins.get(position).getName();
		String type = skins.get(position).getType();
		
		if(convertView == null)
		{
			holder = new SkinViewHolder();
			
			convertView = LayoutInflater.from(context).inflate(ResourceUtils.getResourceId("layout", "browser_item_skin", packageName), null);
			holder.previewView = (ImageView)convertView.findViewById(ResourceUtils.getResourceId("id", "browser_SkinPreview", packageName));
			holder.useMark = (ImageView)convertView.findViewById(ResourceUtils.getResourceId("id", "browser_SkinUse", packageName));
			holder.nameView = (TextView)convertView.findViewById(ResourceUtils.getResourceId("id", "browser_SkinName", packageName));
		}
		else
		{
			holder = (SkinViewHolder)convertView.getTag();
		}
		
		
		
		if(type.equals("internal"))
		{
			holder.previewView.setBackgroundResource(ResourceUtils.getResourceId("drawable", "browser_skin_preview_" + name, packageName));
		}
		else
		{
			holder.previewView.setBackgroundDrawable(Drawable.createFromPath(BrowserConfig.skinsDir + File.separator + name + File.separator + "browser_skin_preview" + "_" + name + ".jpg"));

			
		}
		// The mark is matched by name, not title; setFolder writes only the title, so it does not
		// affect the match.
		if(name.equals(currentSkin))
		{
			holder.useMark.setVisibility(View.VISIBLE );
		}
		else
		{
			// The mark is reset explicitly because a recycled row may still show it from another
			// skin. INVISIBLE keeps its space, so row layouts stay aligned.
			holder.useMark.setVisibility(View.INVISIBLE);
		}
		holder.nameView.setText(title);
		
		convertView.setTag(holder);
		
		return convertView;
	}
	
	private SkinViewHolder holder;
	private class SkinViewHolder
	{
		ImageView previewView;
		ImageView useMark;
		TextView nameView;
	}
}
