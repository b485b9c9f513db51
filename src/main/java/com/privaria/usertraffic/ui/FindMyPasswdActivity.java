/*
 * Lets a user request a password recovery e-mail by entering a username and an e-mail address. The
 * send button checks the e-mail format locally, then SendPasswordTask calls
 * UserApiClient.forgetPassword off the UI thread and hands the integer reply back on the UI
 * thread. Each known reply code shows a toast, except the success code, which swaps the form for a
 * formatted confirmation text.
 */
package com.privaria.usertraffic.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privaria.usertraffic.app.net.UserApiClient;
import com.privaria.usertraffic.app.f.LoginChecker;
import com.privaria.usertraffic.app.f.ResourceUtil;

/**
 * 取回密码的入口
 */
public class FindMyPasswdActivity extends Activity {

    private EditText usernameInput;
    private EditText emailInput;
    private Button sendButton;
    private LinearLayout formLayout;
    private TextView successText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResourceId(this, "vee_forgetpass", "layout"));
        formLayout = (LinearLayout) findViewById(ResourceUtil.getResourceId(this, "vee_forget_base", "id"));
        successText = (TextView) findViewById(ResourceUtil.getResourceId(this, "sendMailSuccess", "id"));
        usernameInput = (EditText) findViewById(ResourceUtil.getResourceId(this, "vee_forget_uname", "id"));
        emailInput = (EditText) findViewById(ResourceUtil.getResourceId(this, "vee_forget_e_mail", "id"));
        sendButton = (Button) findViewById(ResourceUtil.getResourceId(this, "vee_send_auth", "id"));
        // Each accepted click starts a new SendPasswordTask; the button is neither disabled nor
        // throttled.
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String username = usernameInput.getText().toString();
                String email = emailInput.getText().toString();
                if ((username == null) || (email == null)) {
                    Toast.makeText(FindMyPasswdActivity.this, "请填写完整基本信息", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the e-mail is checked locally; an empty username is sent and left to the
                // server's reply code.
                if (!LoginChecker.isEmail(email)) {
                    Toast.makeText(FindMyPasswdActivity.this, "请正确填写邮箱格式", Toast.LENGTH_SHORT).show();
                    return;
                }
                new SendPasswordTask(username, email).execute();
            }
        });

    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    ///////////////////////////////////////////// Inner Class /////////////////////////////////////////////
    class SendPasswordTask extends AsyncTask<Void, Void, Integer> {

        private String username;
        private String email;

        /**
         * Captures the inputs at click time, so later edits to the fields do not change this
         * request.
         */
        public SendPasswordTask(String username, String email) {

            super();
            this.username = username;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        /**
         * The server's reply code is returned unchanged for showResult to map.
         */
        protected Integer doInBackground(Void... params) {

            return UserApiClient.getInstance().forgetPassword(username, email);
        }

        @Override
        protected void onPostExecute(Integer result) {

            showResult(result);
        }

        protected void showResult(Integer result) {

            super.onPostExecute(result);

            // Codes 108 and -1 share the incomplete-information message, and codes not listed are
            // ignored with no feedback.
            switch (result) {
                case 107:
                    Toast.makeText(FindMyPasswdActivity.this, "用户名不存在", Toast.LENGTH_SHORT).show();
                    break;
                case 108:
                case -1:
                    Toast.makeText(FindMyPasswdActivity.this, "请填写完整基本信息", Toast.LENGTH_SHORT).show();
                    break;
                case 109:
                    Toast.makeText(FindMyPasswdActivity.this, "用户名和邮箱不匹配", Toast.LENGTH_SHORT).show();
                    break;
                case 110:
                    Toast.makeText(FindMyPasswdActivity.this, "您未绑定邮箱", Toast.LENGTH_SHORT).show();
                    break;
                case 111:
                    // INVISIBLE hides the form but keeps its space in the layout while the
                    // confirmation text is shown.
                    formLayout.setVisibility(View.INVISIBLE);
                    successText.setVisibility(View.VISIBLE);
                    // Html.fromHtml renders the line break and the red bold text in the
                    // confirmation message.
                    successText.setText(Html.fromHtml("验证邮件已经发送成功，<br>"
                            + "请<font color=\"#ff0000\"><b>登陆邮箱</b></font>进行验证。"));
                    break;
                case 112:
                    Toast.makeText(FindMyPasswdActivity.this, "邮件发送失败，请联系客服", Toast.LENGTH_SHORT).show();
                    break;
                case 103:
                    Toast.makeText(FindMyPasswdActivity.this, "无法通过服务器验证，请联系客服", Toast.LENGTH_SHORT)
                            .show();
                    break;
                default:
                    break;

            }

        }

    }

}
