/*
 * Starts a Tenpay payment in two stages. OrderTask asks PayCenterClient for an order on a
 * background thread. Then, on the main thread, it extracts a token_id from the reply and passes it
 * to goToPay, which either starts the installer for the Tenpay service or calls its pay method.
 * PayResultHandler receives the payment outcome, normalizes its status code and reports it through
 * sendFailure, which also handles a rejected order request. The caller's handler, carried inside
 * the PayOrder, receives messages with what 100 whose JSON object includes total_fee.
 */
package com.privaria.usertraffic.tenpay;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tenpay.android.service.TenpayServiceHelper;
import com.privaria.usertraffic.app.model.PayOrder;
import com.privaria.usertraffic.app.net.PayCenterClient;
import com.privaria.usertraffic.app.f.ApiException;
import com.privaria.usertraffic.app.f.ErrorResponses;
import com.privaria.usertraffic.app.f.Logger2;
import com.privaria.usertraffic.app.f.XmlResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TenpayRecharge {


    private static final String logTag = TenpayRecharge.class
            .getSimpleName();

    private static TenpayRecharge instance;

    public static TenpayRecharge getInstance() {
        if (instance == null) {
            instance = new TenpayRecharge();
        }
        return instance;
    }

    /**
     * Always returns false. The real outcome arrives later on the given handler, or only as a
     * toast when the order or its response cannot be used, or not at all when the Tenpay service
     * must first be installed (the installer is started instead of the payment).
     */
    public boolean recharge(Activity activity, String orderNo, String appId, String subject,
                            double amount, Handler handler) {

        // All order data, including the caller's handler, travels in this PayOrder so that the
        // task and the later result handler can reach it.
        PayOrder request = new PayOrder();
        request.orderNo = orderNo;
        request.handler = handler;
        request.amount = amount;
        request.subject = subject;
        request.appId = appId;

        new OrderTask(activity, request).execute();

        Logger2.info(true,logTag, ">>>>>>>>>>>> recharge >>>>>>>>>>>>>>>>>");

        return false;
    }

    /**
     * Holds the activity, used for toasts and for goToPay, and the order whose handler receives
     * the result.
     */
    class OrderTask extends AsyncTask<Void,Void,String>{

        private Activity activity;
        private PayOrder order;

        public OrderTask(Activity activity, PayOrder order) {
            this.activity = activity;
            this.order = order;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread. It returns null when there is no order or the request
            // throws ApiException, and handleResponse then reports that case with a toast.
            return requestOrder(params);
        }
        protected String requestOrder(Void... params) {
            String tokenId = null;
            if (order != null) {
                try {
                    tokenId = PayCenterClient.getInstance().createPayOrder(order.subject, order.amount,
                            order.orderNo,order.appId);
                } catch (ApiException e) {
                    e.printStackTrace();
                }
            }
            return tokenId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String o) {
            handleResponse(o);
        }

        protected void handleResponse(String o) {
            super.onPostExecute(o);
            if (o == null || o.length() < 1) {
                Toast.makeText(activity, "无法与服务器正确通信", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject responseObject = new JSONObject(o);
                    // PayFlag 111 marks success. Any other value is turned into an error object
                    // and sent to the caller's handler.
                    int payFlag = responseObject.getInt("PayFlag");
                    switch (payFlag) {
                        case 111: //成功
                            String rechargeResultMsg = responseObject
                                    .getString("success");

                            // The success field holds XML, not JSON. Only a token_id of at least
                            // 32 characters is accepted for payment.
                            Map<?, ?> xmlResult = XmlResponseParser
                                    .parse(rechargeResultMsg);
                            String tokenId = (String) xmlResult.get("token_id");
                            Logger2.debug(true, logTag, "token_id:" + tokenId);
                            if(tokenId != null && tokenId.length() >= 32) {
                                goToPay(activity, tokenId, order);
                            }
                            else{
                                Toast.makeText(activity, "订单生成失败", Toast.LENGTH_SHORT).show();
                            }


                            break;
                        default:
                            Logger2.error(true, logTag,
                                    ErrorResponses.fromServiceCode(payFlag)
                                            .toString());

                            sendFailure(
                                    order,
                                    ErrorResponses.fromServiceCode(payFlag));
                            break;
                    }
                } catch (XmlResponseParser.XmlParseException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "财付通服务器返回结果异常", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "服务器返回结果异常", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }



    /**
     * 调用财付通SDK
     */
    private void goToPay(Activity activity, String tokenId, PayOrder order) {
        Logger2.info(true, logTag, ">>>>>>>>>>>> Go2Pay >>>>>>>>>>>>>>>>>");

        final Activity context = activity;

        TenpayServiceHelper tenpayServiceHelper = new TenpayServiceHelper(
                activity);
        tenpayServiceHelper.setLogEnabled(true);

        // The version passed to the installed check. When that check fails, the installer is
        // started and this call returns without paying.
        int serviceVersionCode = 9;

        if (!tenpayServiceHelper.isTenpayServiceInstalled(serviceVersionCode)) {
            // 需要安装tenpayservice

            String cacheDir = activity.getCacheDir().getPath();
            Logger2.debug(true,logTag, "CACHE PATH :" + cacheDir);
            tenpayServiceHelper.installTenpayService(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Toast.makeText(
                                    context,
                                    "您取消了安装，支付将无法继续",
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    },
                    cacheDir
            );
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("token_id", tokenId);

        PayResultHandler handler = new PayResultHandler(activity, order);

        // PayResultHandler acts only on messages whose what is 100, the number passed here.
        tenpayServiceHelper.pay(params, handler, 100);
    }


    private static void sendFailure(PayOrder request,
                                    JSONObject jsonObject) {
        Log.e(logTag,
                "error " + jsonObject.toString());

        // Without a caller handler, the error is only logged.
        if (request.handler != null) {
            Message m = new Message();
            m.what = 100;
            m.obj = jsonObject;

            try {
                // Adds the order amount as total_fee to the object being sent. If that put fails,
                // the message still goes out without it.
                jsonObject.put("total_fee", request.amount);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            request.handler.sendMessage(m);
        }
    }

    protected static class PayResultHandler extends Handler {

        private Activity activity;
        private PayOrder request;

        public PayResultHandler(Activity activity, PayOrder request) {
            Logger2.debug(true, logTag, "PAY PayResultHandler");
            this.activity = activity;
            this.request = request;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger2.debug(true, logTag, "PAY RESULT:" + msg);
            switch (msg.what) {
                case 100:
                    // Assumes the payment result arrives as a JSON string. On a parse failure, the
                    // fields keep their defaults of -1 and null.
                    String result = (String) msg.obj;

                    int statusCode = -1;
                    String statusInfo = null;
                    String statusResult = null;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject != null) {
                            statusCode = jsonObject.getInt("statusCode");
                            statusInfo = jsonObject.getString("info");
                            statusResult = jsonObject.getString("result");
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    String message = "statusCode = " + statusCode
                            + ",\n info = " + statusInfo + ", \n result = "
                            + statusResult;
                    // Swaps the success codes: a raw 9000 becomes -1 first, then a raw 0 becomes
                    // 9000. For example, 0 becomes 9000, 9000 becomes -1, and a reply that could
                    // not be parsed stays -1.
                    statusCode = (statusCode == 9000 ? -1
                            : statusCode);
                    statusCode = (statusCode == 0 ? 9000
                            : statusCode);
                    // Every outcome, successful or not, is reported through sendFailure, using the
                    // error object built from the remapped code.
                    sendFailure(request,
                            ErrorResponses.fromPayCode(statusCode));

                    Logger2.debug(true, logTag, "PAY RESULT:"+message);
                    break;
                default:
                    Logger2.error(true, logTag, "PAY RESULT error:"+msg.what);
            }

        }
    }
}
