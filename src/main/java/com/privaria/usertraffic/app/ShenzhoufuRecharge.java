/*
 * A card-based recharge screen. The user picks a carrier from a radio group, picks one of eight
 * amounts from radio buttons managed by hand, and enters a card number and password. The recharge
 * button then submits all of it through PaymentManager, with resultHandler as the callback. The
 * handler turns the JSON reply into a toast, and on success it finishes with result code 200 and
 * the paid amount. Leaving through the other-method link or the back key sets result code 100.
 * selectedButton links the amount click handler to the submit button and starts as the first
 * amount button.
 */
package com.privaria.usertraffic.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.privaria.usertraffic.app.recharge.impl.PaymentManager;
import com.privaria.usertraffic.app.f.LoginChecker;
import com.privaria.usertraffic.app.f.LoginSession;
import com.privaria.usertraffic.app.f.ResourceUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShenzhoufuRecharge extends Activity implements View.OnClickListener {

    /**
     * Shared between onClick, which updates it, and the recharge handler, which maps it back to an
     * amount.
     */
    private RadioButton selectedButton;


    /**
     * Expects msg.obj to stringify to a JSON object with error_code. A value of 9000 means success
     * and any other code shows error_message. Unparsable text or a missing key lands in the
     * JSONException branch.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {

                JSONObject js = new JSONObject(msg.obj.toString());
                if (js.getInt("error_code") == 9000) {
                    Toast.makeText(ShenzhoufuRecharge.this, "充值成功！", 1000)
                            .show();
                    Intent i = new Intent();
                    // Returns the paid amount to the caller as a double under "money", with result
                    // code 200.
                    i.putExtra("money",js.getDouble("total_fee"));
                    setResult(200,i);
                    ShenzhoufuRecharge.this.finish();
                } else {
                    Toast.makeText(ShenzhoufuRecharge.this,
                            "充值失败：" + js.getString("error_message"),
                            1000
                    ).show();

                }

            } catch (JSONException e) {
                Toast.makeText(ShenzhoufuRecharge.this,
                        "充值失败!",
                        1000)
                        .show();
                e.printStackTrace();
            }
        }
    };

    HashMap<Integer, RadioButton> buttons = new HashMap<Integer, RadioButton>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 检测登陆
        LoginChecker.checkLogin(this);

        setContentView(ResourceUtil.getIdentifier(this, "vee_shenzhoufu_recharge",
                "layout"));

        final RadioGroup group = (RadioGroup) findViewById(ResourceUtil.getIdentifier(this,
                "vee_yld_choice", "id"));
        // Recolors the carrier buttons on each change. The carrier itself is read only when the
        // recharge button is pressed.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateOperatorColors(checkedId);
            }
        });

        // Uses the same index order as radioButtons, so radioButtons[i] selects amounts[i].
        final int[] amounts = {
                10,
                20,
                30,
                50,
                100,
                200,
                300,
                500
        };

        final RadioButton[] radioButtons = {
                selectedButton = ((RadioButton) findViewById(ResourceUtil.getIdentifier(this,
                        "vee_money_10", "id"))),
                ((RadioButton) findViewById(ResourceUtil.getIdentifier(this,
                        "vee_money_20", "id"))),
                ((RadioButton) findViewById(ResourceUtil.getIdentifier(this,
                        "vee_money_30", "id"))),
                ((RadioButton) findViewById(ResourceUtil.getIdentifier(this,
                        "vee_money_50", "id"))),
                ((RadioButton) findViewById(ResourceUtil.getIdentifier(this,
                        "vee_money_100",
                        "id"))),
                ((RadioButton) findViewById(ResourceUtil.getIdentifier(this,
                        "vee_money_200",
                        "id"))),
                ((RadioButton) findViewById(ResourceUtil.getIdentifier(this,
                        "vee_money_300",
                        "id"))),
                ((RadioButton) findViewById(ResourceUtil.getIdentifier(this,
                        "vee_money_500",
                        "id"))),
        };
        for (int i = 0; i < radioButtons.length; i++) {
            radioButtons[i].setOnClickListener(this);
            buttons.put(i, radioButtons[i]);

        }

        final EditText cardNumInput = (EditText) findViewById(ResourceUtil.getIdentifier(
                this, "vee_card_num", "id"));
        final EditText cardPwdInput = (EditText) findViewById(ResourceUtil.getIdentifier(
                this, "vee_card_pwd", "id"));

        Button recharge = (Button) findViewById(ResourceUtil.getIdentifier(this,
                "vee_recharge", "id"));
        recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is submitted unless the login check passes. An empty card number or
                // password stops with a toast before any payment call.
                if (LoginChecker.checkLogin(ShenzhoufuRecharge.this)) {

                    String cardNum = cardNumInput.getText().toString();
                    String cardPwd = cardPwdInput.getText().toString();
                    if (TextUtils.isEmpty(cardNum)
                            || TextUtils.isEmpty(cardPwd)) {
                        Toast.makeText(ShenzhoufuRecharge.this,
                                "请输入正确的卡号和密码！", 1000).show();
                        return;
                    }

                    int operatorType = 1;
                    // With no carrier checked, the group returns -1, which toOperatorType maps to
                    // 1.
                    operatorType = toOperatorType(group
                            .getCheckedRadioButtonId());
                    // Falls back to 10 if selectedButton matches none of the buttons. For example,
                    // selecting vee_money_50 (index 3) gives 50.
                    int amount = 10;
                    for (int i = 0; i < radioButtons.length; i++) {
                        if (selectedButton == radioButtons[i]) {
                            amount = amounts[i];
                            break;
                        }
                    }

                    // The amount is passed twice, once as text and once as a number. The operator
                    // type also goes as text, for example "2" for the second carrier.
                    PaymentManager.getInstance().submitPayment(
                            ShenzhoufuRecharge.this,
                            LoginSession.getInstance().getMerchantNo(),
                            LoginSession.getInstance().getToken(),
                            LoginSession.getInstance().getUsername(),
                            operatorType + "", amount + "", cardNum, cardPwd,
                            amount, resultHandler);

                }

            }
        });

        TextView otherMode = (TextView) findViewById(ResourceUtil.getIdentifier(this,
                "vee_other_recharge", "id"));
        otherMode.setText(Html.fromHtml("<u>选择其他充值方式</u>"));
        otherMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 100 is the same code the back key sets, which sets a user exit apart
                // from the success code 200.
                setResult(100);
                ShenzhoufuRecharge.this.finish();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only sets the result, then defers to the default key handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            setResult(100);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {

        // Keys 0 to 7 mirror radioButtons, so the index loop visits every amount button. The
        // clicked one is checked and stored, and all others are unchecked.
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).getId() == v.getId()) {
                RadioButton button = buttons.get(i);
                button.setChecked(true);

                selectedButton = button;
            } else {
                buttons.get(i).setChecked(false);
            }
        }

    }

    /**
     * Maps the checked carrier id to 1, 2 or 3 by comparing it with the three carrier ids. Any
     * other id, including -1, yields the default of 1.
     */
    private int toOperatorType(int id) {
        int operatorType = 1;
        int yidong = ResourceUtil.getIdentifier(this, "vee_yidong", "id");
        int liantong = ResourceUtil.getIdentifier(this, "vee_liantong", "id");
        int dianxin = ResourceUtil.getIdentifier(this, "vee_dianxin", "id");

        if (id == yidong) {
            operatorType = 1;
        } else if (id == liantong) {
            operatorType = 2;
        } else if (id == dianxin) {
            operatorType = 3;
        }

        return operatorType;
    }

    /**
     * Highlights the checked carrier with the first color and makes its indicator view visible,
     * while dimming the other two and hiding their indicators. An id that matches none of the
     * three leaves every view as it was.
     */
    private void updateOperatorColors(int checkedId) {
        int yidong = ResourceUtil.getIdentifier(this, "vee_yidong", "id");
        RadioButton yidongButton = (RadioButton) findViewById(yidong);
        View yidongL = findViewById(ResourceUtil.getIdentifier(this, "vee_yidong_l",
                "id"));

        int liantong = ResourceUtil.getIdentifier(this, "vee_liantong", "id");
        RadioButton liantongButton = (RadioButton) findViewById(liantong);
        View liantongL = findViewById(ResourceUtil.getIdentifier(this,
                "vee_liantong_l", "id"));

        int dianxin = ResourceUtil.getIdentifier(this, "vee_dianxin", "id");
        RadioButton dianxinButton = (RadioButton) findViewById(dianxin);
        View dianxinL = findViewById(ResourceUtil.getIdentifier(this, "vee_dianxin_l",
                "id"));

        if (checkedId == yidong) {
            yidongButton.setTextColor(0xffffffff);
            yidongL.setVisibility(View.VISIBLE);

            liantongButton.setTextColor(0xffa8a8aa);
            liantongL.setVisibility(View.INVISIBLE);

            dianxinButton.setTextColor(0xffa8a8aa);
            dianxinL.setVisibility(View.INVISIBLE);

        } else if (checkedId == liantong) {
            liantongButton.setTextColor(0xffffffff);
            liantongL.setVisibility(View.VISIBLE);

            yidongButton.setTextColor(0xffa8a8aa);
            yidongL.setVisibility(View.INVISIBLE);


            dianxinButton.setTextColor(0xffa8a8aa);
            dianxinL.setVisibility(View.INVISIBLE);

        } else if (checkedId == dianxin) {
            dianxinButton.setTextColor(0xffffffff);
            dianxinL.setVisibility(View.VISIBLE);

            liantongButton.setTextColor(0xffa8a8aa);
            liantongL.setVisibility(View.INVISIBLE);

            yidongButton.setTextColor(0xffa8a8aa);
            yidongL.setVisibility(View.INVISIBLE);

        }
    }
}
