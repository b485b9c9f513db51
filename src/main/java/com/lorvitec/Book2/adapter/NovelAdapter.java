/*
 * Binds a list of novels to rows showing a cover image and the novel's name, reusing recycled row
 * views through a holder kept in each row's tag. updateData swaps in another list and redraws.
 */
package com.lorvitec.Book2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lib.ImageLoader;
import com.privaria.platform.domain.go.Novel;

import java.util.List;

public class NovelAdapter extends BaseAdapter {
    /**
     * A null list gives a count of 0, so no rows are drawn.
     */
    private List<Novel> novels;
    private Context context;
    /**
     * Kept as a field but reset on every getView, so it always belongs to the row being bound.
     */
    private ViewHolder holder;
    private Novel currentNovel = null;


    public NovelAdapter(Context c, List<Novel> novels) {
        this.context = c;
        this.novels = novels;
    }

    public int getCount() {
        return novels == null ? 0 : novels.size();
    }

    public Object getItem(int position) {
        return novels.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        ImageView cover;
        TextView title;

    }

    /**
     * A new row inflates its layout by name and stores its cover and title views in a holder tag;
     * a recycled row reads that tag back instead of searching again.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = View.inflate(context, context.getResources().getIdentifier("bookbrowser_strong_recommend_item", "layout", context.getPackageName()), null);
            holder = new ViewHolder();
            holder.cover = (ImageView) view.findViewById(context.getResources().getIdentifier("book_img", "id", context.getPackageName()));
            holder.title = (TextView) view.findViewById(context.getResources().getIdentifier("book_name", "id", context.getPackageName()));
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        currentNovel = novels.get(position);
        if (currentNovel != null) {
            // Each bind starts a new ImageLoader that loads the cover url into this row's image
            // view.
            new ImageLoader(holder.cover).load(currentNovel.getImgUrl(), true, true);
            holder.title.setText(currentNovel.getName());

        }
        return view;
    }

    /**
     * Keeps the given list itself rather than a copy, then redraws.
     */
    public void updateData(List<Novel> novels) {
        this.novels = novels;
        this.notifyDataSetChanged();
    }
}
