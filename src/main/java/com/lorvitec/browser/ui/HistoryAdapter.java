/*
 * Presents a history cursor as an expandable list grouped by age with DateSorter. buildGroups
 * walks the cursor once, in the constructor, to count the rows in each DateSorter bucket, and only
 * non-empty buckets become visible groups. resolveGroup maps a visible group position to its
 * bucket, and moveToChild adds up the sizes of earlier buckets to place the cursor on a child. So
 * the cursor must be sorted newest first and must not change after construction. Every view is
 * built fresh, and the bookmark check box reports toggles to the supplied listener.
 */
package com.lorvitec.browser.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DateSorter;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitec.browser.model.HistoryItem;
import com.lorvitec.utils.ResourceUtils;

public class HistoryAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	private LayoutInflater inflater = null;
	   //0               1             2         3          4
	private int[]              groupSizes;
	/**
	 * Number of buckets that hold at least one row, returned by getGroupCount.
	 */
	private int                groupCount;
	private CompoundButton.OnCheckedChangeListener checkedListener;
	private Cursor             cursor;
	/**
	 * Index of the column read as a timestamp in milliseconds for DateSorter.
	 */
	private int timeColumn;
	private DateSorter dateSorter;
	private int idColumn;
	private int thumbSize;
	
	/**
	 * Reads column indexes and builds the groups at once, so the cursor must already hold its
	 * rows; later changes to it are not reflected in the group sizes.
	 */
	public HistoryAdapter(Context context,
			CompoundButton.OnCheckedChangeListener listener, Cursor cursor, int timeColumn, int thumbSize){
		
	    
		this.context = context;
	    this.checkedListener = listener;
	    this.cursor = cursor;
	    this.timeColumn = timeColumn;
	    this.thumbSize = thumbSize;
	    
	    this.dateSorter = new DateSorter(context);  
	    // Throws IllegalArgumentException if the cursor has no _id column.
	    this.idColumn     = cursor.getColumnIndexOrThrow("_id");
	    
	    this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   
	    buildGroups();	  
	}

	 /**
	  * Counts rows per bucket in one pass. A row in a higher bucket than the current one makes
	  * that bucket current and adds a group; any other row is counted in the current bucket. On
	  * reaching the last bucket, all remaining rows go to it and the walk stops. Example: 7 rows
	  * whose buckets start 0,0,2,4 give sizes {2,0,1,0,4} and groupCount 3.
	  */
	 private void buildGroups() {

		    int[] sizes = new int[DateSorter.DAY_COUNT];

		    for (int i=0; i < sizes.length; i++) {
		      sizes[i] = 0;
		    }

		    int lgroup = -1;
		    groupCount = 0;
		  
		    // An empty cursor leaves every size 0 and groupCount 0.
		    if (cursor.moveToFirst() && cursor.getCount() > 0) {

		      while(!cursor.isAfterLast()) {

		           long time = this.readLongColumn(timeColumn);

		           int group = dateSorter.getIndex(time);
	
		           if (group > lgroup) {

		               groupCount++;
		               // the last group takes all remaining rows
		               if (group == DateSorter.DAY_COUNT - 1) {

		                  // The remaining count includes the current row, e.g. 7 rows with this
		                  // one at position 3 gives 4; the break skips the increment below so that
		                  // the row is not counted twice.
		                  sizes[group] = cursor.getCount() - cursor.getPosition();
		                  break;
		               }
		               else {
		                  lgroup = group;
		               }
		            }

		            sizes[lgroup]++;
	
		            cursor.moveToNext();
		       }
		    }
		    groupSizes = sizes;
	  }
	 
	 
	private long readLongColumn(int column) {
		return this.cursor.getLong(column);
	}

	/**
	 * Maps a visible group position to its bucket by skipping empty buckets; when all buckets or
	 * none are filled, the position is used as is. Example with sizes {2,0,1,0,4} and position 1:
	 * bucket 0 is non-empty (rval 0), bucket 1 is empty, bucket 2 is non-empty (rval -1), so 2 is
	 * returned.
	 */
	private int resolveGroup(int group) {
		
		if ((group < 0) || (group >= DateSorter.DAY_COUNT)) {
		      throw new AssertionError("group position out of range");
		    }

		    if ((DateSorter.DAY_COUNT == groupCount) || (0 == groupCount)) {
		    	
		       return group;
		    }
		    else {

		      int rgroup = -1;
		      int rval   = group;

		      while (rval > -1) {
		         rgroup++;
		         if (groupSizes[rgroup] != 0) {
		           rval--;
		         }
		      }
		      return rgroup;
		    }
	}

	/**
	 * The row index is the total size of the buckets before the resolved one plus child. Example
	 * with sizes {2,0,1,0,4}: group 2 resolves to bucket 4, earlier sizes add to 3, so child 1 is
	 * row 4. Returns false when the cursor is closed or the index is out of range.
	 */
	private boolean moveToChild(int group, int child) {
		
		int movetoPos = 0;
		
		if(this.cursor.isClosed()){
			
			// movetoPos is still 0 here, so this returns false.
			return movetoPos != 0;
		}
		else
		{
			//动态映射分组
		    group = resolveGroup(group);
		    
		    for (int i=0; i < group; i++) {
		
		    	movetoPos += groupSizes[i];
		    }
		    
		    movetoPos += child;
		    
			//游标移动到相应记录处
		    return this.cursor.moveToPosition(movetoPos);
		}
	}
	
	/**
	 * Builds a group header 45dp tall with 35dp left padding, turning dp into pixels by the
	 * display density, e.g. 45 at density 2.0 gives 90 pixels.
	 */
	private TextView createGroupView() {
		
		// 创建列表项布局参数对象
			
		AbsListView.LayoutParams lparams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (45 * this.context.getResources()
				.getDisplayMetrics().density));
		TextView textView = new TextView(this.context);
			
		//为文本框设置此布局参数
		textView.setLayoutParams(lparams);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		textView.setPadding((int) (35 * this.context.getResources().getDisplayMetrics().density), 0, 0, 0);
		return textView;		
	}

	private View createChildRow() {
		
		return this.inflater.inflate(ResourceUtils.getResourceId("layout", "browser_history_row", this.context.getPackageName()), null, false);
		 
	}
	
	/**
	 * Moves the cursor and reads that row into a HistoryItem by column name; a bookmark value of 1
	 * or more counts as bookmarked. group and child must name an existing row.
	 */
	@Override
	public Object getChild(int group, int child) {
		this.moveToChild(group, child);
		
		return new HistoryItem(
			this.cursor.getLong(this.cursor.getColumnIndex("_id")), 
			this.cursor.getString(this.cursor.getColumnIndex("title")), 
			this.cursor.getString(this.cursor.getColumnIndex("url")), 
			this.cursor.getInt(this.cursor.getColumnIndex("bookmark")) >= 1, 
			this.cursor.getBlob(this.cursor.getColumnIndex("favicon")));

	}

	@Override
	public long getChildId(int group, int child) {
		// Returns 0 when the cursor is closed or the row cannot be reached.
		return moveToChild(group, child) ? this.readLongColumn(this.idColumn) : 0;
	}

	/**
	 * Inflates a new row for every child, without reusing convertView, and fills it from getChild.
	 */
	@Override
	public View getChildView(int group, int child, boolean isLastChild,
			View convertView, ViewGroup parent) {
      		View         rowView = createChildRow();
      		
      		TextView tv = (TextView)rowView.findViewById(ResourceUtils.getResourceId("id", "browser_HistoryRow_Title", this.context.getPackageName()));
      		HistoryItem historyItem = (HistoryItem)getChild(group, child);
      		tv.setText(historyItem.getTitle());
      			
      		tv = (TextView)rowView.findViewById(ResourceUtils.getResourceId("id", "browser_HistoryRow_Url", this.context.getPackageName()));
      		tv.setText(historyItem.getUrl());
      		
      		CheckBox cb = (CheckBox)rowView.findViewById(ResourceUtils.getResourceId("id", "browser_HistoryRow_BookmarkStar", this.context.getPackageName()));
            // The tag carries the row id so the listener can tell which history entry was toggled.
            cb.setTag(historyItem.getId());
            // The listener is detached before setChecked so that restoring the stored state is not
            // reported to checkedListener as a user change.
            cb.setOnCheckedChangeListener(null);          
            cb.setChecked(historyItem.isBookmark());
            cb.setOnCheckedChangeListener(this.checkedListener);
            
            ImageView iv = (ImageView)rowView.findViewById(ResourceUtils.getResourceId("id", "browser_HistoryRow_Thumbnail", this.context.getPackageName()));

            Bitmap favicon = historyItem.getFavicon();
            if(favicon != null){   
                
                BitmapDrawable drawable = new BitmapDrawable(favicon);
                
                /* Scale the thumbnail so it is a bit mode visible */
                Bitmap srcBM = Bitmap.createBitmap(this.thumbSize, this.thumbSize, Bitmap.Config.ARGB_4444);
                Canvas bmpCanvas = new Canvas(srcBM);
                // These bounds scale the favicon to fill the whole thumbSize square.
                drawable.setBounds(0,0,this.thumbSize, this.thumbSize);
                drawable.draw(bmpCanvas);
                iv.setImageBitmap(srcBM);
            } else {
                iv.setImageResource(ResourceUtils.getResourceId("drawable", "browser_fav_icn_unknown", this.context.getPackageName()));
            }
            
        return rowView;
     
	}

	@Override
	public int getChildrenCount(int group) {
		
		// Size of the bucket behind the visible group, e.g. position 1 with sizes {2,0,1,0,4}
		// gives 1.
		return groupSizes[resolveGroup(group)];
	}


	/**
	 * Labels come from the resolved bucket, not the visible position; every bucket above 3 gets
	 * the older label.
	 */
	@Override
	public Object getGroup(int group) {
	    
		Object o = null;
			
		// <categories>
		// <category name="Today" /> 0
		// <category name="Yesterday" /> 1
		// <category name="Previous 7 Days" /> 2
		// <category name="Previous Month" /> 3
		// <category name="Older than a Month" /> 4 >
			
		switch(this.resolveGroup(group)){		
			case 0:o = this.context.getResources().getString(ResourceUtils.getResourceId("string", "browser_HistoryListActivity_Today", this.context.getPackageName()));
			break;
			case 1:o = this.context.getResources().getString(ResourceUtils.getResourceId("string", "browser_HistoryListActivity_Yesterday", this.context.getPackageName()));
			break;
			case 2:o = this.context.getResources().getString(ResourceUtils.getResourceId("string", "browser_HistoryListActivity_LastSevenDays", this.context.getPackageName()));
			break;
			case 3:o = this.context.getResources().getString(ResourceUtils.getResourceId("string", "browser_HistoryListActivity_LastMonth", this.context.getPackageName()));
			break;
			default:o = this.context.getResources().getString(ResourceUtils.getResourceId("string", "browser_HistoryListActivity_Older", this.context.getPackageName()));	         
		}
			
		return o;

	}

	//历史记录分组
	@Override
	public int getGroupCount() {
		return groupCount;
	}

	@Override
	public long getGroupId(int group) {
		
		// The visible position serves as the id, not the resolved bucket.
		return group;
	}

	@Override
	public View getGroupView(int group, boolean isExpanded, View convertView,
			ViewGroup parent) {
	      	// A new header view is built on each call; convertView is not reused.
	      	TextView         textView = createGroupView();
	      	
	      	Object o = getGroup(group);
	        
	        textView.setText(o.toString());
	      	
	      	return textView;
	}


	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int group, int child) {
		return true;
	}

}
