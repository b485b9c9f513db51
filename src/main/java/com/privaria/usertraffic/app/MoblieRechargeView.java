/*
 * A selectable-amount recharge panel. It inflates its layout into itself and pairs eight radio
 * buttons with eight amounts by array index. It keeps one button checked by handling their clicks
 * itself, not through a radio group. The confirm button reads the login session and looks up the
 * amount that matches the checked button. The cancel button forwards to an optional listener, and
 * the service button opens customer service. checkedButton is the state shared by the click
 * handler and the confirm button, and it starts as the first button.
 */
package com.privaria.usertraffic.app;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.privaria.usertraffic.app.f.CustomerService;
import com.privaria.usertraffic.app.f.LoginChecker;
import com.privaria.usertraffic.app.f.LoginSession;
import com.privaria.usertraffic.app.f.ResourceUtil;

import java.util.HashMap;

public class MoblieRechargeView extends LinearLayout implements
        View.OnClickListener {

    private Activity activity;

    /**
     * The last button chosen by the click handler. It is set to the first group entry while the
     * array is built, so the confirm handler has a selection before any click.
     */
    private RadioButton checkedButton;

    /**
     * Keys run from 0 to 7 in group order, which lets onClick walk the map with an index loop.
     */
    HashMap<Integer, RadioButton> buttons = new HashMap<Integer, RadioButton>();

    public MoblieRechargeView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        int view_vee_mobile = ResourceUtil.getIdentifier(context,
                "vee_mobile_recharge", "layout");
        View rootView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(view_vee_mobile, this);

        // Index i of amounts belongs to index i of group, so reordering one array without the
        // other changes which amount a button selects.
        final int[] amounts = {
                1000,
                2000,
                3000,
                5000,
                10000,
                20000,
                30000,
                50000
        };

        final RadioButton[] group = {
                checkedButton = ((RadioButton) findViewById(ResourceUtil.getIdentifier(context,
                        "vee_money_10", "id"))),
                ((RadioButton) findViewById(ResourceUtil.getIdentifier(context,
                        "vee_money_20", "id"))),
                ((RadioButton) findViewById(ResourceUtil.getIdentifier(context,
                        "vee_money_30", "id"))),
                ((RadioButton) findViewById(ResourceUtil.getIdentifier(context,
                        "vee_money_50", "id"))),
                ((RadioButton) findViewById(ResourceUtil.getIdentifier(context,
                        "vee_money_100",
                        "id"))),
                ((RadioButton) findViewById(ResourceUtil.getIdentifier(context,
                        "vee_money_200",
                        "id"))),
                ((RadioButton) findViewById(ResourceUtil.getIdentifier(context,
                        "vee_money_300",
                        "id"))),
                ((RadioButton) findViewById(ResourceUtil.getIdentifier(context,
                        "vee_money_500",
                        "id"))),
        };
        for (int i = 0; i < group.length; i++) {
            group[i].setOnClickListener(this);
            buttons.put(i, group[i]);

        }

        Button ok = (Button) findViewById(ResourceUtil.getIdentifier(context, "vee_ok",
                "id"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proceeds when the login check passes or when no activity has been attached to
                // the view.
                if (LoginChecker.checkLogin(context) || MoblieRechargeView.this.activity == null) {

                    String merchantNo = LoginSession.getInstance().getMerchantNo();
                    String token = LoginSession.getInstance().getToken();
                    String username = LoginSession.getInstance().getUsername();

                    // A linear search for the checked button's index. For example, vee_money_30 is
                    // index 2, which gives 3000.
                    for (int i = 0; i < group.length; i++) {
                        if (checkedButton == group[i]) {
                            int amount = amounts[i];
                            break;
                        }
                    }
                }
            }
        });

        Button cancel = (Button) findViewById(ResourceUtil.getIdentifier(context,
                "vee_cancle", "id"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel listener is optional; with none set, the button does nothing.
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });

        Button kefu = (Button) rootView.findViewById(ResourceUtil.getIdentifier(context,
                "vee_kefu", "id"));
        kefu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerService.open(context);
            }
        });

    }

    private View.OnClickListener cancelListener;

    @Override
    public void onClick(View v) {

        // Marks the clicked button checked and every other one unchecked, then records it as
        // checkedButton. A click on a view whose id matches none of the buttons unchecks all of
        // them and leaves checkedButton unchanged.
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).getId() == v.getId()) {
                RadioButton button = buttons.get(i);
                button.setChecked(true);

                checkedButton = button;
            } else {
                buttons.get(i).setChecked(false);
            }
        }

    }


}
