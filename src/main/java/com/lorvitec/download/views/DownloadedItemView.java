/*
 * Row view for one finished download, showing its title with install and delete buttons. Built in
 * code, it inflates its layout and adds it as a child; inflated from XML, it finds its children in
 * onFinishInflate. Either way findViews must run before bindItem or the setters, because they use
 * the views it looks up. Click behaviour comes from the listeners the caller passes in, and
 * setInstallVisible hides the install button while keeping its space.
 */
package com.lorvitec.download.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitec.download.DownloadItem;
import com.lorvitec.utils.ResourceUtils;

public class DownloadedItemView extends RelativeLayout {
    private Context context;
    private TextView titleView;
    private Button installButton;
    private Button deleteButton;
    private LayoutInflater inflater;

    /**
     * The code path inflates its own layout, so it is ready for use as soon as it returns.
     */
    public DownloadedItemView(Context context) {
        super(context);
        this.context = context;
        initLayout();
    }

    /**
     * The XML path skips initLayout; the children come from the XML and are found in
     * onFinishInflate.
     */
    public DownloadedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    private void initLayout() {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root the inflated view keeps no layout params from this parent before
        // addView applies defaults.
        View childView = inflater.inflate(ResourceUtils.getResourceId("layout", "browser_downloaded_item_view", context.getPackageName()), null);
        addView(childView);
        findViews();
    }

    /**
     * Runs only for XML inflation and fills the view fields there.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    /**
     * Lookups go through this view's subtree, so they find only children already added.
     */
    private void findViews() {
        titleView = (TextView) findViewById(ResourceUtils.getResourceId("id", "browser_title", context.getPackageName()));
        installButton = (Button) findViewById(ResourceUtils.getResourceId("id", "browser_install_btn", context.getPackageName()));
        deleteButton = (Button) findViewById(ResourceUtils.getResourceId("id", "browser_delete_btn", context.getPackageName()));
    }

    /**
     * Only the title is bound; the buttons keep whatever listeners and visibility were last set.
     */
    public void bindItem(DownloadItem item) {
        titleView.setText(item.getTitle());
    }

    public void setInstallVisible(boolean visible) {
        if (visible) {
            installButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the row layout does not shift when the button is
            // hidden.
            installButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setDeleteListener(OnClickListener listener) {
        deleteButton.setOnClickListener(listener);
    }

    public void setInstallListener(OnClickListener listener) {
        installButton.setOnClickListener(listener);
    }

}
