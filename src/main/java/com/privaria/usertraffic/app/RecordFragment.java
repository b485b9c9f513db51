/*
 * Loads exchange records for a RecordActivity and shows them in a list, switching one layout
 * between the loading, list and no-content states. onCreateView shows the loading state and starts
 * RecordLoadTask. The task calls ApiClient.getExchangeRecords off the main thread with the
 * activity's app name, id and key, and returns a Message: what 100 with the accounts, or 200 with
 * an ApiException. showResult then either binds a RecordAdapter or appends the error to the
 * no-content text. The instance is retained across configuration changes, but each new view starts
 * a fresh load.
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

import com.privaria.usertraffic.app.model.Account;
import com.privaria.usertraffic.app.net.ApiClient;
import com.privaria.usertraffic.app.f.ApiException;
import com.privaria.usertraffic.app.f.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class RecordFragment extends Fragment {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View dialog = inflater.inflate(ResourceUtil.getId(getActivity(), "vee_record_list", "layout"), null);
		showState(dialog, 0);
		// Every view creation, including one after a configuration change, starts another load.
		new RecordLoadTask().execute();
		return dialog;
	}
	
	private void showRecords(View dialog, ArrayList<Account> accounts) {
		// The view is null when it was destroyed before the task finished, and the result is then
		// dropped.
		if (dialog != null) {
			ListView recordView = (ListView)dialog.findViewById(ResourceUtil.getId(getActivity(), "vee_record", "id"));
			RecordAdapter recordAdapter = new RecordAdapter(getActivity());
			recordView.setAdapter(recordAdapter);
			recordAdapter.setRecords(accounts);
			this.showState(dialog, 1);
		}
	}
	
	private void showError(View dialog, String message) {
		if (dialog != null) {
			int noContentId = ResourceUtil.getId(getActivity(), "vee_no_content", "id");
			TextView noContentView = (TextView)getView().findViewById(noContentId);
			// Appends rather than replaces, so the layout's own text stays and each failed load
			// adds one more line.
			noContentView.setText(noContentView.getText() + "\n" + message);
			this.showState(dialog, 2);
		}
	}
	/**
	* @param state 0 表示显示正在加载， 1表示显示记录，2表示显示没有内容。
	*/
	private void showState(View root, int state) {
		ListView recordView = (ListView) root.findViewById(ResourceUtil.getId(getActivity(), "vee_record", "id"));
		TextView noContentView = (TextView) root.findViewById(ResourceUtil.getId(getActivity(), "vee_no_content", "id"));
		View loadingView = root.findViewById(ResourceUtil.getId(getActivity(), "vee_loading", "id"));
		// Any state other than 0, 1 or 2 leaves all three views as they are.
		switch (state) {
		case 0:
			loadingView.setVisibility(View.VISIBLE);
			recordView.setVisibility(View.GONE);
			noContentView.setVisibility(View.GONE);
			break;
		case 1:
			loadingView.setVisibility(View.GONE);
			recordView.setVisibility(View.VISIBLE);
			noContentView.setVisibility(View.GONE);
			break;
		case 2:
			loadingView.setVisibility(View.GONE);
			recordView.setVisibility(View.GONE);
			noContentView.setVisibility(View.VISIBLE);
			break;
		}
	}
	
    class  RecordLoadTask extends AsyncTask{
		
		@Override
		protected Object doInBackground(Object... params) {
			return loadRecords(params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			showResult((Message)result);
		}
		
		protected Message loadRecords(Object... params) {
			Message message = new Message();
			// Runs on the worker thread. A detached fragment, or a host of another type, takes the
			// same 200 error path with a locally built ApiException.
			if (RecordFragment.this.getActivity() instanceof RecordActivity) {
				RecordActivity activity = (RecordActivity)RecordFragment.this.getActivity();
				try {
					ArrayList<Account> accounts = ApiClient.getExchangeRecords( activity, activity.getAppName(), activity.getAppId(), activity.getAppKey());
					message.what = 100;
					message.obj = accounts;
				} catch(ApiException e) {
					message.what = 200;
					message.obj = e;
				}
			} else {
				message.what = 200;
				message.obj = new ApiException("系统异常！", 200);
			}
			return message;
		}
		
		/**
		 * Runs on the main thread and casts obj according to what, following the pairing that
		 * loadRecords sets up.
		 */
		protected void showResult(Message message) {
			super.onPostExecute(message);
			switch(message.what) {
			case 100:
				showRecords(RecordFragment.this.getView(), (ArrayList<Account>)message.obj);
				break;
			case 200:
				ApiException e = (ApiException)message.obj;
				showError(RecordFragment.this.getView(), e.getMessage());
				break;
			}
		}
    }
    
    /**
     * Adapter over Account records. records is null until setRecords is called, and getCount
     * reports 0 until then.
     */
    class RecordAdapter extends BaseAdapter {
    	
    	private LayoutInflater inflater;
    	private List<Account> records;
    	private Context context;
    	
    	public RecordAdapter(Context context) {
    		this.context = context;
    		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	
    	/**
    	 * Keeps the given list itself and tells the ListView to redraw from it.
    	 */
    	public void setRecords(List<Account> records) {
    		this.records = records;
    		this.notifyDataSetChanged();
    	}
		@Override
		public int getCount() {
			return records == null? 0: records.size();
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
			// Reuses a ViewHolder only if the recycled row carries one in its tag; otherwise a new
			// row is inflated.
			ViewHolder holder = convertView==null||convertView.getTag()==null?null:(convertView.getTag() instanceof ViewHolder?(ViewHolder)(convertView.getTag()):null);
			if (holder == null) {
				int resource = ResourceUtil.getId(context, "vee_exchange_record_item", "layout");
				int orderId = ResourceUtil.getId(context, "vee_order", "id");
				holder = new ViewHolder();
				convertView = this.inflater.inflate(resource, null);
				holder.orderView = (TextView)convertView.findViewById(orderId);
				holder.statusView = (TextView)convertView.findViewById(ResourceUtil.getId(context, "vee_status", "id"));
			}
			Account account = records.get(position);
			// Account fields carry the record data here: name is the item, password the amount and
			// token the status. For position 0, name "A" and password "5", the row reads "1.A
			// 兑换5云豆".
			final String changeLabel = "兑换"+account.password+"云豆";
			// A status containing 成 gets one text colour; any other status gets the second.
			if (account.token.contains("成")) {
				holder.statusView.setTextColor(0xff29a523);
			} else {
				holder.statusView.setTextColor(0xffd90907);
			}
			holder.orderView.setText((position+1)+"."+ account.name +" "+ changeLabel);
			holder.statusView.setText(" "+ account.token);
			return convertView;
		}
		
		private class ViewHolder {
			TextView orderView;
			public TextView statusView;
		}
    }
}
