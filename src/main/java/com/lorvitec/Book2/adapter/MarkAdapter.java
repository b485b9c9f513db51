/*
 * Builds bookmark rows in code: the bookmark text plus a delete label. Deleting removes the entry
 * from the held list and hands the list to MarkDialog.refreshAdapter to redraw.
 */
package com.lorvitec.Book2.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitec.Book2.entity.BookMark;
import com.lorvitec.Book2.utils.MarkDialog;

import java.util.ArrayList;

/**
 * 书签列表：每行显示书签文字和“删除”；删除后由 MarkDialog 重新绑定列表
 */
public class MarkAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, not copied, so removals here change the caller's list.
	 */
	private ArrayList<BookMark> marks;
	private ListView listView;

	public MarkAdapter(Context context, ArrayList<BookMark> marks, ListView listView) {
		this.context = context;
		this.marks = marks;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return marks.size();
	}

	@Override
	public Object getItem(int position) {
		return marks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 12dp converted to pixels, e.g. density 2.0 gives 24.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		TextView content = new TextView(context);
		content.setText(marks.get(position).getContent());
		content.setSingleLine(true);
		content.setPadding(pad, pad, pad, pad);
		// Zero width with weight 1 lets the text take the space left after the delete label, and
		// one line keeps rows even.
		row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView delete = new TextView(context);
		delete.setText("删除");
		delete.setPadding(pad, pad, pad, pad);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the position captured when the row was built; the refresh right after
				// rebinds rows so later deletes use current positions.
				marks.remove(position);
				MarkDialog.refreshAdapter(listView, context, marks);
			}
		});
		row.addView(delete);
		return row;
	}
}
