/*
 * Shows a list of bookmarks in a dialog and sends the chosen bookmark's stored position back to
 * the caller through a Handler. Layout and view ids are looked up by name at runtime through
 * ResourceUtils. The constructor records the newest dialog in a static field, so the static
 * refreshAdapter can close it once the list becomes empty.
 */
package com.lorvitec.Book2.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvitec.Book2.adapter.MarkAdapter;
import com.lorvitec.Book2.entity.BookMark;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 书签列表dialog
 * 
 */
public class MarkDialog extends Dialog implements AdapterView.OnItemClickListener {

	private ListView listView;
	private ArrayList<HashMap<String, String>> dataList = null;
	private ArrayList<BookMark> marks = null;
	private Context context;
	private static int mark;
	/**
	 * Last dialog constructed; refreshAdapter dismisses this one, so at least one MarkDialog must
	 * have been built before refreshAdapter is called.
	 */
	private static Dialog instance;
	private Handler handler;

	public MarkDialog(Context context, ArrayList<BookMark> marks, Handler handler,int theme) {
		super(context,theme);
		this.context = context;
		this.marks = marks;
		this.handler = handler;
		instance = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtils.getResourceId("layout", "bookbrowser_mymark",
				context.getPackageName()));
		listView = (ListView) findViewById(ResourceUtils.getResourceId("id", "bookbrowser_markid",
				context.getPackageName()));
		listView.setAdapter(new MarkAdapter(context, marks, listView));
		listView.setOnItemClickListener(this);
	}

	/**
	 * Rebinds the given list to a fresh adapter, or closes the dialog when no bookmarks remain.
	 */
	public static void refreshAdapter(ListView list, Context context, ArrayList<BookMark> marks) {
		if (marks.size() == 0) {
			instance.dismiss();
		} else {
			list.setAdapter(new MarkAdapter(context, marks, list));
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dismisses before sending, so the dialog is already closed when the handler reacts; the
		// message carries what=0 and the bookmark's position in arg1.
		this.dismiss();
		mark= marks.get(position).getPosition();
		System.out.println(mark);
		Message msg = new Message();
		msg.what = 0;
		msg.arg1 = mark;
		handler.sendMessage(msg);
	}
}
