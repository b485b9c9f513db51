/*
 * Loads records in the background and shows them in a ListView, switching between a loading, a
 * list and an error state. Every onCreateView shows the loading state and starts a new
 * RecordLoadTask. The task calls ApiClient.getRecords with the host RecordActivity's name and id
 * and wraps the outcome in a Message: what 100 carries the list, what 200 carries an ApiException.
 * On the UI thread, showResult picks showRecords or showError, and RecordAdapter maps each
 * UserRecord to a row.
 */
package com.privaria.usertraffic.app;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privaria.usertraffic.app.model.UserRecord;
import com.privaria.usertraffic.app.net.ApiClient;
import com.privaria.usertraffic.app.f.ApiException;
import com.privaria.usertraffic.app.f.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class RechargeRecordFragment extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across recreation, but onCreateView still runs again and starts a fresh load.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getResId(getActivity(),
				"vee_record_list", "layout"), null);
		showState(view, 0);
		RecordLoadTask task = new RecordLoadTask();
		task.execute();
		return view;
	}

	class RecordLoadTask extends AsyncTask<Object, Void, Message> {
		@Override
		protected Message doInBackground(Object... params) {
			return loadRecords(params);
		}

		@Override
		protected void onPostExecute(Message result) {
			showResult(result);
		}

		protected Message loadRecords(Object... params) {
			// Used only as a holder for a code and a payload; it is never sent through a Handler.
			Message msg = new Message();

			// Any other host yields a what-200 result with a fixed message.
			if (getActivity() instanceof RecordActivity) {
				RecordActivity activity = (RecordActivity) getActivity();
				try {
					ArrayList<UserRecord> data = ApiClient.getRecords(
							activity, activity.getAppName(), activity.getAppId());
					msg.what = 100;
					msg.obj = data;
				} catch (ApiException e) {
					msg.what = 200;
					msg.obj = e;
				}
			} else {
				msg.what = 200;
				msg.obj = new ApiException("系统异常！", 200);
			}

			return msg;
		}

		protected void showResult(Message msg) {
			super.onPostExecute(msg);

			switch (msg.what) {
			case 100:
				// Unchecked cast, valid because only the what-100 branch stores an
				// ArrayList<UserRecord>.
				showRecords(getView(), (ArrayList<UserRecord>) msg.obj);
				break;
			case 200:
				ApiException e = (ApiException) msg.obj;
				// getView() can be null if the view is gone. Both showRecords and showError check
				// for that.
				showError(getView(), e.getMessage());
				break;
			default:
				break;
			}
		}
	}

	private void showRecords(View view, ArrayList<UserRecord> records) {
		if (view != null) {
			ListView list = (ListView) view.findViewById(ResourceUtil.getResId(
					getActivity(), "vee_record", "id"));
			RecordAdapter adapter = new RecordAdapter(getActivity());
			list.setAdapter(adapter);
			adapter.setRecords(records);

			showState(view, 1);
		}
	}

	private void showError(View v, String msg) {
		if (v != null) {
			// Appends to the view's current text, so a message "m" turns existing text "t" into
			// "t\nm".
			TextView errorView = (TextView) getView().findViewById(
					ResourceUtil.getResId(getActivity(), "vee_no_content", "id"));
			errorView.setText(errorView.getText() + "\n" + msg);
			showState(v, 2);
		}
	}

	// 0：加载中，1：显示列表，2：显示错误信息
	private void showState(View view, int state) {
		// Exactly one of the three views is left visible. Any state other than 0, 1 or 2 changes
		// nothing.
		ListView list = (ListView) view.findViewById(ResourceUtil.getResId(getActivity(), "vee_record", "id"));
		TextView errorView = (TextView) view.findViewById(ResourceUtil.getResId(getActivity(), "vee_no_content", "id"));
		View loading = view.findViewById(ResourceUtil.getResId(getActivity(), "vee_loading", "id"));
		switch (state) {
		case 0:
			loading.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			errorView.setVisibility(View.GONE);
			break;
		case 1:
			loading.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.GONE);
			break;
		case 2:
			loading.setVisibility(View.GONE);
			list.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
			break;
		}
	}

	class RecordAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List<UserRecord> records;

		public RecordAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setRecords(List<UserRecord> records) {
			this.records = records;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Null records give zero rows, so the list is empty until setRecords runs.
			return records == null ? 0 : records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a holder only when the recycled view carries a RecordViewHolder tag.
			RecordViewHolder holder = null;

			if (convertView != null) {
				Object tag = convertView.getTag();
				if (tag != null && (tag instanceof RecordViewHolder)) {
					holder = (RecordViewHolder) tag;
				}
			}
			// Otherwise a new row is inflated and its four text views are looked up.
			if (holder == null) {
				int itemRes = ResourceUtil.getResId(context,  "vee_recharge_record_item", "layout");
				int order = ResourceUtil.getResId(context, "vee_order", "id");

				holder = new RecordViewHolder();
				convertView = inflater.inflate(itemRes, null);
				holder.orderView = (TextView) convertView.findViewById(order);
				holder.moneyView = (TextView) convertView.findViewById(ResourceUtil.getResId(context, "vee_money", "id"));
				holder.timeView = (TextView) convertView.findViewById(ResourceUtil.getResId(context, "vee_time", "id"));
				holder.statusView = (TextView) convertView.findViewById(ResourceUtil.getResId(context, "vee_status", "id"));
			}

			UserRecord record = records.get(position);
			int moneyRes = ResourceUtil.getResId(context, "vee_recharge_record_money_label", "string");
			// sessionId is formatted into the money label's format string, and userName is
			// appended after the order label.
			String content = String.format(context.getString(moneyRes), record.sessionId);
			String orderLabel = context.getString(ResourceUtil.getResId(context, "vee_order_id_label", "string"));
			holder.orderView.setText(orderLabel + record.userName);
			holder.moneyView.setText(content);
			holder.timeView.setText(record.email);
			// Status text containing 成 is shown in green; any other status is shown in red.
			if (record.regFrom.contains("成")) {
				holder.statusView.setTextColor(0xFF29A523);
			} else {
				holder.statusView.setTextColor(0xFFD90907);
			}
			holder.statusView.setText(record.regFrom);
			return convertView;
		}

		/**
		 * Caches a row's four text views so they can be reused without another findViewById.
		 */
		private class RecordViewHolder {
			TextView orderView;
			TextView moneyView;
			TextView timeView;
			public TextView statusView;
		}
	}
}
