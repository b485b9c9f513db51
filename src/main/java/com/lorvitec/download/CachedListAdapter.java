package com.lorvitec.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @param <T> 列表中元素的类型
 */
public abstract class CachedListAdapter<T> extends BaseAdapter {
    protected List<T> items; // 元素链表
    protected Context context;
    private LayoutInflater inflater;
    /**
     * 对于每一个item view 都使用一个 view holder 类中的数据成员指向它
     */
    public class ViewHolder {
        public View view;
        /**
         * -1 means this holder has not been bound to any position yet.
         */
        public int position = -1;
    }

    /**
     * Maps each adapter position to the holder last bound there. getView removes a holder's old
     * key before rebinding it, so each holder sits under at most one position.
     */
    protected HashMap<Integer, ViewHolder> holderCache; // 按位置缓存的holder
    public List<ViewHolder> holders;
    protected int selectedPosition = -1;
    private int reservedIndex = 0;
    private String emptyText = "";
    private boolean enabled = false;
    public int pendingPosition = -1;
    public HashMap<Integer, Integer> positionIds;

    public CachedListAdapter(Context context, List<T> items) {
        init(context, items);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void init(Context context, List<T> items) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        positionIds = new HashMap<Integer, Integer>();
        this.items = items;
        holderCache = new HashMap<Integer, ViewHolder>();
        holders = new ArrayList<ViewHolder>();
    }

    /**
     * Returns The number of items owned by the Adapter.
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    /**
     * Get the data item associated with the specified position in the data set.
     * 
     * @param position Position of the item whose data we want within the adapter's data set.
     * @return The data at the specified position.
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    /**
     * Get the row id ,If the row id associated with the specified position in the list.
     * 
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Only Integer items give their own value as the id. Null items, other types and positions
        // past the end all give -1. Negative positions are not checked here.
        if (items == null || position >= items.size())
            return -1;

        T item = items.get(position);
        if (item == null)
            return -1;
        if (item instanceof Integer)
            return (Integer) item;
        if (item instanceof String)
            return -1;
        return -1;
    }

    /**
     * obtain the view that displays the data at the specified position in the data set.
     * 
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     * @param position The position of the item within the adapter's data set whose view we want.
     * @param convertView The old view to reuse, if possible.
     * @param parent The parent view that this view will eventually be attached.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 在当前位置处找viewholder对
        ViewHolder holder = holderCache.get(position);

        // The row takes the view the list offers, or a new one: a view cached for this position but
        // not offered may still be in the list or its recycler.
        if (holder != null && holder.view == convertView) {
            // 老view和老holder得到
            convertView = holder.view;
        } else { // 不含老信息，初始化
            // 如果不存在老view则新建view和viewHolder
            if (convertView == null) {
                // convertView is always null on this branch, so newView receives null.
                convertView = newView(convertView, items.get(position));
                holder = new ViewHolder();

                holder.view = convertView;
                convertView.setTag(holder);
            } else { // 老view
                // A recycled view must carry the ViewHolder tag that was set when it was created
                // in the branch above.
                holder = (ViewHolder) convertView.getTag();
                if (holder.position != -1 && holderCache.get(holder.position) == holder) {
                    // Drop the old mapping so the previous position no longer points at a view
                    // that now shows a different row.
                    holderCache.remove(holder.position); // 和holder一对老信息都remove了
                }
            }
        }

        // Only the row equal to selectedPosition is bound as selected. The default of -1 selects
        // no row.
        bindView(holder.view, context, position, items.get(position), (
                selectedPosition == position ? true : false));
        // Record the new position only after binding, so the next reuse of this view knows which
        // cache key to clear.
        holder.position = position;
        holderCache.put(position, holder); // 更新老holder信息
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /*
     * @params: position is the index in the list of items
     */
    public ViewHolder getHolder(int position) {
        return holderCache.get(position);
    }

    /*
     * delete item by index
     */
    public void removeItem(int position) {
        // Later items shift down by one index. holderCache keeps its keys until getView binds
        // those positions again.
        items.remove(position);
        notifyDataSetChanged();

    }

    public abstract void bindView(View view, Context context, int index, T item, boolean isSelected);

    public abstract View newView(View view, T item);
}
