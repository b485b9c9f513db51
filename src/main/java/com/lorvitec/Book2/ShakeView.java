/*
 * Shows a list of recommended novels that is refreshed by shaking the phone. The list adapter
 * reads the shared AppConfig.novelListCopy, which the constructor clears and then fills from a
 * cached file or a bundled raw resource. After the host calls startListening, a strong enough
 * accelerometer reading runs shakeRefresh, which fetches from the novel service, rewrites the
 * cache and refills the shared list, then posts a result code to the handler that closes the
 * dialog and clears the shaking flag. stopListening unregisters the sensor again.
 */
package com.lorvitec.Book2;

import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lib.concurrent.TaskExecutor;
import com.lorvitec.Book2.adapter.NovelListAdapter;
import com.lorvitec.Book2.activity.BookDetailActivity;
import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.Book2.utils.Common;
import com.lorvitec.Book2.utils.StorageUtils;
import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.ResourceUtils;
import com.privaria.platform.domain.go.Novel;

import org.json.JSONObject;

import java.util.List;

/**
 * fun:推荐页面
 */
public class ShakeView extends LinearLayout implements
        SensorEventListener, AdapterView.OnItemClickListener {
    /**
     * registered keeps startListening and stopListening from registering or unregistering twice in
     * a row.
     */
    private boolean registered = false;
    private SensorManager sensorManager;
    private Vibrator vibrator;
    private ProgressDialog progressDialog;
    // 上下文信息
    private Context context;
    private NovelListAdapter adapter;
    private List<Novel> novels;
    private ListView listView;
    /**
     * Result codes from fetchShakeBooks arrive here: 2 is success, 5 is no network, and other
     * values such as 6 only reset the flag. Every branch sets shaking back to false, which lets
     * onSensorChanged accept the next shake.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The dialog is closed for every code, before any toast is shown.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            switch (msg.what) {
                case 2:
                    // The update toast depends on mode, which shakeRefresh always sets to 0 before
                    // fetching.
                    if (mode == 0) {
                        Toast.makeText(context, "已更新", Toast.LENGTH_SHORT).show();
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    shaking = false;
                    break;
                case 4:
                    Toast.makeText(context, "已无更多数据", Toast.LENGTH_SHORT).show();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    shaking = false;
                    break;
                case 5:
                    Toast.makeText(context, "网络无法连接,请检查网络设置", Toast.LENGTH_SHORT)
                            .show();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    shaking = false;
                    break;
                default:
                    shaking = false;
                    break;
            }

        }
    };


    private DownloadDao downloadDao;
    /**
     * lastShakeTime, shaking and the dialog state together gate onSensorChanged so one shake
     * cannot start overlapping fetches.
     */
    private long lastShakeTime;
    private boolean shaking = false;

    public ShakeView(Context context, DownloadDao downloadDao) {
        super(context);

        this.downloadDao = downloadDao;
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("加载中");

        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // novelListCopy is a static field shared through AppConfig; clearing it here keeps items
        // from an earlier ShakeView out of this one.
        AppConfig.novelListCopy.clear();

        View view = createView();
        if (view != null) {
            addView(view, new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        }
    }

    public static boolean enabled = true;

    /**
     * 创建并加载布局
     *
     * @return
     */
    private View createView() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        int layoutID = ResourceUtils.getResourceId("layout", "bookbrowser_shakelayout", context.getPackageName());
        View view = layoutInflater.inflate(layoutID, null);

        listView = (ListView) view.findViewById(context.getResources()
                .getIdentifier("bookbrowser_shakelist_list", "id", context.getPackageName()));

        // 数据加载至缓存
        novels = loadNovels();
        // A null parse result leaves the shared list empty.
        if (novels != null) {
            AppConfig.novelListCopy.addAll(novels);
        }
        // 使用缓存数据作为适配器的数据源
        adapter = new NovelListAdapter(listView, context, listView, AppConfig.novelListCopy, downloadDao);
        // The adapter's source is AppConfig.novelListCopy, the same list fetchShakeBooks later
        // clears and refills.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    /**
     * 加载推荐数据
     *
     * @return
     */
    public List<Novel> loadNovels() {
        novels = null;
        String res = StorageUtils.readFile(context, "bookbrowser_shake.json");
        // 如果缓存文件无数据,读取资源文件
        if (res == null || "".equals(res.trim())) {
            res = StorageUtils.readStream(context.getResources().openRawResource(
                    ResourceUtils.getResourceId("raw", "bookbrowser_shake", context.getPackageName())));
        }
        novels = StorageUtils.parseNovels(res);

        // The text is parsed a second time: if the first parse gave null the raw resource is
        // parsed instead, otherwise res is parsed again, and the list returned is the result of
        // this second call.
        novels = StorageUtils.parseNovels(novels == null ? StorageUtils.readStream(context.getResources().openRawResource(
                ResourceUtils.getResourceId("raw", "bookbrowser_shake", context.getPackageName())))
                : res);
        return novels;
    }

    /**
     * 检测网络是否连接
     *
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean state = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only an active network whose info reports isAvailable counts; no active network gives
        // false and logs an error.
        if (networkInfo != null && networkInfo.isAvailable()) {
            state = true;
        } else {
            Log.e("network state", "<<<<<<<<<<<< The Phone Net Is ERROR>>>>>>>>>>>>>>>>>>");
            state = false;
        }
        return state;
    }


    /**
     * 拉取数据
     *
     * @param mode
     * @return
     */
    public int fetchShakeBooks(int mode) {
        // Returns 5 when offline, 2 when at least one novel was fetched, and 6 when the service
        // returns null or an empty list or any exception is thrown, which is caught and dropped.
        int resultCode = 6;
        // 加载新数据的准备工作
        try {

            // 1.检测网络
            boolean networkAvailable = isNetworkAvailable(context);
            if (!networkAvailable) {
                return 5;
            }
            // 2.请求网络
            novels = Common.getNovelService().getShakeList(Common.appName);


            // 3.如果拉取数据成功
            if (novels != null && novels.size() > 0) {

                // 刷新
                if (mode == 0) {
                    // 刷新时：缓存数据有则清空，并写入新数据
                    if (novels != null && novels.size() > 0) {
                        // Only on a refresh (mode 0) is the fetched list serialized to the cache
                        // file and the shared list cleared, so the new novels replace the old ones
                        // instead of being appended after them.
                        String res = toJson(novels);
                        StorageUtils.writeFile(context, res,
                                "bookbrowser_shake.json");
                    }
                    if (AppConfig.novelListCopy.size() > 0) {
                        AppConfig.novelListCopy.clear();
                    }

                }

                // 如果拉取数据成功
                if (novels != null && novels.size() > 0) {
                    // 数据源放入缓存
                    AppConfig.novelListCopy.addAll(novels);
                }
                // 刷新适配器数据
                adapter.setNovels(AppConfig.novelListCopy);

                // Code 2 is returned once the adapter has been given the refilled shared list.
                return 2;
            }
        } catch (Exception e) {

        }
        return resultCode;
    }

    /**
     * list转换为jsonStr
     *
     * @param novels
     * @return
     */
    public String toJson(List<Novel> novels) {
        StringBuffer buffer = new StringBuffer();
        // Produces a response.docs array of novel objects, written to the cache file that
        // loadNovels later parses; numFound and start are fixed text.
        buffer.append("{\"response\":{\"numFound\":10,\"start\":0,\"docs\":[");
        for (Novel novel : novels) {

            buffer.append("{");
            // Text fields go through JSONObject.quote, which adds quotes and escapes;
            // premiereDate, cost and freePage are wrapped in plain quotes around their string form
            // without escaping.
            buffer.append("\"name\":" + JSONObject.quote(novel.getName()));
            buffer.append(",");

            buffer.append("\"author\":" + JSONObject.quote(novel.getAuthor()));
            buffer.append(",");

            buffer.append("\"description\":" + JSONObject.quote(novel.getDescription()));
            buffer.append(",");

            buffer.append("\"premiereDate\":\"" + novel.getPremiereDate() + "\"");
            buffer.append(",");

            buffer.append("\"srcUrl\":" + JSONObject.quote(novel.getSrcUrl()));
            buffer.append(",");

            buffer.append("\"fileSize\":" + JSONObject.quote(novel.getFileSize()));
            buffer.append(",");

            buffer.append("\"cost\":\"" + novel.getCost() + "\"");
            buffer.append(",");

            buffer.append("\"freePage\":\"" + novel.getFreePage() + "\"");
            buffer.append(",");

            buffer.append("\"scale_s\":" + JSONObject.quote(novel.getScale()));
            buffer.append(",");

            buffer.append("\"supplier_s\":" + JSONObject.quote(novel.getSupplier()));
            buffer.append(",");

            buffer.append("\"imgUrl\":" + JSONObject.quote(novel.getImgUrl()));
            buffer.append(",");

            // Each field ends with a comma, and this drops the last one before closing the object;
            // for two novels the docs text becomes {...},{...}, and the deleteCharAt after the
            // loop removes that final comma before ]}}. fetchShakeBooks calls this only with a
            // non-empty list.
            buffer.deleteCharAt(buffer.length() - 1);
            buffer.append("}");
            buffer.append(",");
        }
        buffer.deleteCharAt(buffer.length() - 1);
        buffer.append("]}}");
        String result = buffer.toString();
        System.err.println(result);
        return result;
    }

    /**
     * 拉取数据线程
     */
    public void shakeRefresh() {

        // The work is queued through TaskExecutor with a 10 ms delay; showing the dialog,
        // vibrating, fetching, posting the result code and resetting the adapter all run in order
        // inside this one runnable.
        TaskExecutor.runDelayed(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                shaking = true;
                vibrator.vibrate(500);

                mode = 0;
                // mode is kept in a field because the handler reads it to decide on the update
                // toast.
                resultCode = fetchShakeBooks(mode);
                handler.sendEmptyMessage(resultCode);
                // Setting the adapter again makes the list rebind to the refreshed shared data.
                listView.setAdapter(adapter);
            }
        }, 10L);

    }

    private int mode;
    private int resultCode;

    public void stopListening() {
        if (registered) {
            sensorManager.unregisterListener(this);
            registered = false;
        }
    }

    public void startListening() {
        if (!registered) {
            // Registers for the default accelerometer at normal delay; the registered flag blocks
            // a second registration of this listener.
            sensorManager.registerListener(this, sensorManager
                            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
            registered = true;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        float[] values = event.values;

        System.err.println("a:" + values[0] + "b:" + values[1] + "c:" + values[2]);
        // A shake counts only when no fetch is running, the dialog is hidden, more than 700 ms
        // have passed since the last accepted shake, and any axis reading exceeds 17 in absolute
        // value; for example (3, -18.5, 9.8) passes on the second axis, while (12, 12, 12) does
        // not.
        if (sensorType == Sensor.TYPE_ACCELEROMETER
                // 摇晃时不再接受拉取数据消息
                && !shaking
                // 拉取数据时不再接受拉取数据消息
                && !(progressDialog != null && progressDialog.isShowing())
                // 两次执行需休眠一定的时间
                && (System.currentTimeMillis() - lastShakeTime) > 700
                && (Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math
                .abs(values[2]) > 17)) {
            // The time is stored before the fetch starts, so the 700 ms window counts from the
            // accepted shake.
            lastShakeTime = System.currentTimeMillis();
            vibrator.vibrate(500);
            shaking = true;
            shakeRefresh();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The tapped Novel is read from the list's adapter and opened in BookDetailActivity.
        Novel novel = (Novel) parent.getAdapter().getItem(position);
        BookDetailActivity.start(context,novel,false);
    }
}
