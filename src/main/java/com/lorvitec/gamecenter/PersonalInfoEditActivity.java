/*
 * Shows and edits the signed-in user's profile: user id, nickname, sex, email and mobile number,
 * all read from the private "personalCenter" preferences. onCreate binds the views and registers
 * this activity as their click listener, and onResume fills them through refreshUserInfo, sending
 * the user to LoginActivity when Account.isOnline says no one is signed in. Each row tap opens a
 * small dialog that checks the input and then calls submitInfo or submitInfoWithPhoneCheck. These
 * methods post the change on an AsyncTask and, on success, update the matching view and write the
 * new value back to the preferences, so later refreshes show it. The password dialog works the
 * same way but goes through Account.changePassword and stores the new password under "pass".
 */
package com.lorvitec.gamecenter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.gamecenter.account.Account;
import com.lorvitec.gamecenter.util.AccountValidator;
import com.lorvitec.ui.activities.MainActivity;
import com.lorvitec.ui.activities.base.BaseActivity;
import com.lorvitec.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the single click listener for every control bound in bindViews, so onClick must tell
 * them apart by view id.
 */
public class PersonalInfoEditActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Header label showing the stored user id; it is filled only while the account counts as
     * online.
     */
    private TextView userIdView;

    /**
     * Header label for the nickname; it also takes clicks and opens the same nickname dialog as
     * the nickname row.
     */
    private TextView nicknameView;

    private Button logoutButton;

    private Button changePasswordButton;

    private RelativeLayout nicknameRow;

    private RelativeLayout sexRow;

    private RelativeLayout emailRow;

    private RelativeLayout phoneRow;

    /**
     * Value labels inside the editable rows; refreshUserInfo fills them and the submit tasks
     * overwrite them after a successful change.
     */
    private TextView nicknameValueView;

    private TextView sexValueView;

    private TextView emailValueView;

    private TextView phoneValueView;

    /**
     * Set to the activity itself in onCreate; dialogs, toasts and the AsyncTasks use it as their
     * context.
     */
    private Context context;

    /**
     * Holds the profile under the keys "userid", "nickname", "sex", "email", "mobilenumber" and
     * "pass", which every method here reads and the submit tasks write after a successful change.
     */
    private SharedPreferences prefs;

    private Button finishButton;

    private ImageView shareImageView;

    /**
     * Display text for the phone row, set on each refresh; when no number is stored it holds the
     * "not written" label rather than a number.
     */
    private String mobileNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The preferences are opened before the layout is built so they are ready when onResume
        // calls refreshUserInfo.
        prefs = this.getSharedPreferences("personalCenter", Context.MODE_PRIVATE);
        context = this;
        // The layout id is looked up by type and name through ResourceUtils, as are every view,
        // string and style in this class.
        setContentView(ResourceUtils.getResourceId("layout", "browser_personalinfo_edit", getPackageName()));

        // The views are bound once here; refreshUserInfo runs later from onResume, so by then each
        // field it uses is already set.
        bindViews();
    }

    /**
     * 更新页面上展示的用户信息
     */
    private void refreshUserInfo()
    {
        // Only an online account gets the header labels filled; otherwise the login screen is
        // opened instead.
        if (Account.isOnline(context, prefs))
        {
            // The empty-string prefix turns the stored value into the text shown, so a missing id
            // shows as an empty label.
            userIdView.setText("" + prefs.getString("userid", ""));
            String mNickname = prefs.getString("nickname", "");
            if (mNickname != null && !"".equals(mNickname))
            {
                nicknameView.setText(mNickname);
            }
            else
            {
                // A blank stored nickname shows a fixed placeholder in the header instead of an
                // empty label.
                nicknameView.setText("未设置昵称");
            }
        }
        else
        {
            // finish() does not leave this method, so the value rows below are still read and
            // filled before the activity closes.
            context.startActivity(new Intent(context, LoginActivity.class));
            finish();
        }

        // Each field below is read from the preferences and replaced by the browser_notWrite
        // string when it is null or only whitespace, so no row ever shows as blank.
        String userid, nickname, sex, email;
        userid = prefs.getString("userid", "");
        nickname = prefs.getString("nickname", "");
        sex = prefs.getString("sex", "");
        email = prefs.getString("email", "");
        mobileNumber = prefs.getString("mobilenumber", "");
        if (userid == null || "".equals(userid.trim()))
        {
            userid = getString(ResourceUtils.getResourceId("string", "browser_notWrite", getPackageName()));
        }
        if (nickname == null || "".equals(nickname.trim()))
        {
            nickname = getString(ResourceUtils.getResourceId("string", "browser_notWrite", getPackageName()));
        }
        // Sex is stored as a code: "0" shows the browser_boy string, "1" shows browser_girl, and
        // any other value, including a missing one, shows browser_notWrite.
        if ("0".equals(sex))
        {
            sex = this.getString(ResourceUtils.getResourceId("string", "browser_boy", getPackageName()));
        }
        else if ("1".equals(sex))
        {
            sex = this.getString(ResourceUtils.getResourceId("string", "browser_girl", getPackageName()));
        }
        else
        {
            sex = getString(ResourceUtils.getResourceId("string", "browser_notWrite", getPackageName()));
        }
        if (email == null || "".equals(email.trim()))
        {
            email = getString(ResourceUtils.getResourceId("string", "browser_notWrite", getPackageName()));
        }
        if (mobileNumber == null || "".equals(mobileNumber.trim()))
        {
            mobileNumber = getString(ResourceUtils.getResourceId("string", "browser_notWrite", getPackageName()));
        }
        // The row labels are set only after every placeholder swap above, so each row shows either
        // the stored value or the placeholder.
        nicknameValueView.setText(nickname);
        sexValueView.setText(sex);
        emailValueView.setText(email);
        phoneValueView.setText(mobileNumber);
    }

    /**
     * 绑定在此Activity中需要与控件相关联的控件
     */
    private void bindViews()
    {
        // Every lookup here depends on setContentView having run first; a name missing from the
        // layout would leave its field null and break the listener calls at the end.
        userIdView = (TextView)findViewById(ResourceUtils.getResourceId("id", "browser_tv_userid", getPackageName()));

        nicknameView = (TextView)findViewById(ResourceUtils.getResourceId("id", "browser_tv_nickname", getPackageName()));

        logoutButton = (Button)findViewById(ResourceUtils.getResourceId("id", "browser_btn_logout", getPackageName()));

        shareImageView = (ImageView)findViewById(ResourceUtils.getResourceId("id", "browser_usercenter_share", getPackageName()));

        finishButton = (Button)findViewById(ResourceUtils.getResourceId("id", "browser_btn_editinfo_finish",
                getPackageName()));

        changePasswordButton = (Button)findViewById(ResourceUtils.getResourceId("id",
                "browser_usercenter_personal_editchangepass", getPackageName()));

        nicknameRow = (RelativeLayout)findViewById(ResourceUtils.getResourceId("id",
                "browser_rl_usercenter_personal_editnick", getPackageName()));
        sexRow = (RelativeLayout)findViewById(ResourceUtils.getResourceId("id",
                "browser_rl_usercenter_personal_editsex", getPackageName()));
        emailRow = (RelativeLayout)findViewById(ResourceUtils.getResourceId("id",
                "browser_rl_usercenter_personal_editemail", getPackageName()));
        phoneRow = (RelativeLayout)findViewById(ResourceUtils.getResourceId("id",
                "browser_rl_usercenter_personal_editphone", getPackageName()));

        nicknameValueView = (TextView)findViewById(ResourceUtils.getResourceId("id",
                "browser_tv_usercenter_personal_editnick", getPackageName()));
        sexValueView = (TextView)findViewById(ResourceUtils.getResourceId("id",
                "browser_tv_usercenter_personal_editsex", getPackageName()));
        emailValueView = (TextView)findViewById(ResourceUtils.getResourceId("id",
                "browser_tv_usercenter_personal_editemail", getPackageName()));
        phoneValueView = (TextView)findViewById(ResourceUtils.getResourceId("id",
                "browser_tv_usercenter_personal_editphone", getPackageName()));

        // Nine controls share this activity as listener; onClick tells them apart by comparing the
        // clicked view's id with ids looked up by name.
        changePasswordButton.setOnClickListener(this);
        nicknameRow.setOnClickListener(this);
        sexRow.setOnClickListener(this);
        emailRow.setOnClickListener(this);
        phoneRow.setOnClickListener(this);

        logoutButton.setOnClickListener(this);
        nicknameView.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        shareImageView.setOnClickListener(this);
    }

    /**
     * Each branch looks up the id again and compares it with the clicked view; both the nickname
     * row and the header nickname label lead to showNicknameDialog.
     */
    @Override
    public void onClick(View v)
    {
        // 修改密码按钮
        if (v.getId() == ResourceUtils.getResourceId("id", "browser_usercenter_personal_editchangepass",
                getPackageName()))
        {
            showChangePasswordDialog();
        }
        else if (v.getId() == ResourceUtils.getResourceId("id", "browser_rl_usercenter_personal_editnick",
                getPackageName()))
        {
            showNicknameDialog();
        }
        else if (v.getId() == ResourceUtils.getResourceId("id", "browser_rl_usercenter_personal_editemail",
                getPackageName()))
        {
            showEmailDialog();
        }
        else if (v.getId() == ResourceUtils.getResourceId("id", "browser_rl_usercenter_personal_editsex",
                getPackageName()))
        {
            showSexDialog();
        }
        else if (v.getId() == ResourceUtils.getResourceId("id", "browser_rl_usercenter_personal_editphone",
                getPackageName()))
        {
            showPhoneDialog();
        }
        else if (v.getId() == ResourceUtils.getResourceId("id", "browser_btn_logout", getPackageName()))
        {
            // Logout marks the account offline in the preferences, opens MainActivity in a new
            // task and closes this screen, so a later return to this activity would be sent to
            // login by refreshUserInfo.
            Account.setLoginState(context, false, prefs);
            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        }
        else if (v.getId() == ResourceUtils.getResourceId("id", "browser_tv_nickname", getPackageName()))
        {
            showNicknameDialog();
        }
        else if (v.getId() == ResourceUtils.getResourceId("id", "browser_btn_editinfo_finish", getPackageName()))
        {
            // The finish button leaves without saving anything itself; every edit has already been
            // sent when its own dialog was confirmed.
            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        }
        else if (v.getId() == ResourceUtils.getResourceId("id", "browser_usercenter_share", getPackageName()))
        {
            // Hands a share text from the string resources and a fixed title to
            // AccountValidator.shareContent.
            AccountValidator.shareContent(context, context.getString(ResourceUtils.getResourceId("string",
                    "browser_share_content_normal", getPackageName())), "中大奖");
        }
    }

    /**
     * 修改密码的弹出对话框
     */
    public void showChangePasswordDialog()
    {
        // The password field is created before the dialog so it can be put into the dialog's
        // container once the layout is set.
        final EditText input = new EditText(this);
        int dialog_style = com.lorvitec.utils.ResourceUtils.getResourceId("style", "browser_dialog",
                context.getPackageName());
        final Dialog dialog = new Dialog(PersonalInfoEditActivity.this, dialog_style);
        // The dialog is shown before its window gets its content view, and the buttons and title
        // are looked up in that window, not in the activity layout.
        dialog.show();
        Window window = dialog.getWindow();
        int dialog_id = com.lorvitec.utils.ResourceUtils.getResourceId("layout", "browser_persondialog",
                getPackageName());
        window.setContentView(dialog_id);
        Button btn_ok = (Button)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId("id",
                "browser_btn_ok", getPackageName()));
        Button btn_cancel = (Button)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId("id",
                "browser_btn_cancel", getPackageName()));
        TextView title = (TextView)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId("id",
                "browser_dialog_title", getPackageName()));
        title.setText("修改密码");
        LinearLayout llLinearLayout = (LinearLayout)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId(
                "id", "browser_persondialog_ll", getPackageName()));
        // FILL_PARENT width with WRAP_CONTENT height lets the field stretch across the dialog's
        // container.
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The password variation hides the typed characters; the same input type is set again
        // after the layout params.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setLayoutParams(lp);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The container is cleared first so the field added here is the only thing in it, whatever
        // the layout put there.
        llLinearLayout.removeAllViews();
        llLinearLayout.addView(input, 0);
        btn_ok.setOnClickListener(new android.view.View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The dialog closes at once on OK, so any failure below is reported only by a
                // toast.
                dialog.dismiss();
                // With no network the change is not tried at all; the dialog has already closed,
                // so the user must reopen it to try again.
                if (!AccountValidator.checkNetwork(context, true))
                {
                    Toast.makeText(context, "网络错误！", Toast.LENGTH_SHORT).show();
                    return;
                }
                String newPass = input.getText().toString().trim();
                // validatePassword returns null when the trimmed password is accepted and
                // otherwise a message, which is shown and ends the attempt.
                String result = AccountValidator.validatePassword(newPass);
                if (result != null)
                {
                    Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The AsyncTask shows a progress dialog on the UI thread, runs the request on a
                // worker thread and handles the Boolean result back on the UI thread.
                AsyncTask<Context, Void, Boolean> task = new AsyncTask<Context, Void, Boolean>()
                {
                    private ProgressDialog progressDialog;

                    @Override
                    protected void onPreExecute()
                    {
                        // Each click builds a new task, so progressDialog starts null here and a
                        // progress dialog is always shown.
                        if (progressDialog == null)
                        {
                            progressDialog = ProgressDialog.show(context, "提示", "正在修改...");
                        }
                    }

                    @Override
                    protected Boolean doInBackground(Context... params)
                    {
                        return sendRequest(params);
                    }

                    @Override
                    protected void onPostExecute(Boolean result)
                    {
                        handleResult(result);
                    }

                    protected Boolean sendRequest(Context... ctx)
                    {
                        // The account is built from the stored user id and the stored current
                        // password, which together identify the change.
                        Account account = new Account(prefs.getString("userid", ""), prefs.getString("pass", ""));
                        // changePassword returns a status code; only 5 counts as success, and any
                        // other value, for example 0, makes the task report failure.
                        int mark = Account.changePassword(account, input.getText().toString(), context);
                        if (mark == 5)
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }

                    protected void handleResult(Boolean result)
                    {
                        // The progress dialog is dismissed before any toast so the result message
                        // is not hidden behind it.
                        if (progressDialog != null && progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                        if (result)
                        {
                            // On success the new password replaces "pass" in the preferences, so
                            // the next change sends it as the current password.
                            Editor editor = prefs.edit();
                            editor.putString("pass", input.getText().toString());
                            editor.commit();

                            Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                // The activity is passed as the task argument, but sendRequest uses the context
                // field rather than its parameters.
                task.execute(context);
            }
        });
        btn_cancel.setOnClickListener(new android.view.View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * 修改昵称的弹出对话框
     */
    public void showNicknameDialog()
    {
        // The field is pre-filled with the stored nickname and the cursor is put at its end, so
        // the user edits the current value.
        final EditText nicknameEditText = new EditText(this);
        int dialog_style = com.lorvitec.utils.ResourceUtils.getResourceId("style", "browser_dialog",
                context.getPackageName());
        final Dialog dialog = new Dialog(PersonalInfoEditActivity.this, dialog_style);
        dialog.show();
        Window window = dialog.getWindow();
        int dialog_id = com.lorvitec.utils.ResourceUtils.getResourceId("layout", "browser_persondialog",
                getPackageName());
        window.setContentView(dialog_id);
        Button btn_ok = (Button)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId("id",
                "browser_btn_ok", getPackageName()));
        Button btn_cancel = (Button)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId("id",
                "browser_btn_cancel", getPackageName()));
        TextView title = (TextView)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId("id",
                "browser_dialog_title", getPackageName()));
        // setText and Toast.makeText get a string resource id here, so they show that string
        // rather than a number.
        title.setText(com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_changeNick", getPackageName()));
        LinearLayout llLinearLayout = (LinearLayout)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId(
                "id", "browser_persondialog_ll", getPackageName()));
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        nicknameEditText.setLayoutParams(lp);
        nicknameEditText.setText(prefs.getString("nickname", ""));
        nicknameEditText.setSelection(nicknameEditText.length());
        llLinearLayout.removeAllViews();
        llLinearLayout.addView(nicknameEditText, 0);
        btn_ok.setOnClickListener(new android.view.View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // A nickname made only of spaces counts as empty and is rejected with the
                // browser_NickNull message.
                if (nicknameEditText.getText().toString() == null
                        || "".equals(nicknameEditText.getText().toString().trim()))
                {
                    Toast.makeText(context, com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_NickNull",
                            context.getPackageName()), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The length check uses the untrimmed text and rejects 16 or more characters, so a
                // 15-character nickname passes while a 16-character one is refused.
                if (nicknameEditText.getText().length() >= 16)
                {
                    Toast.makeText(context, "昵称必须小于16个字符", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Code 1 tells the server the nickname is being changed; on success submitInfo
                // updates both nickname labels and the "nickname" key.
                submitInfo(1, nicknameEditText.getText().toString(), "nickname");
            }
        });
        btn_cancel.setOnClickListener(new android.view.View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * 修改Email地址弹出对话框
     */
    public void showEmailDialog()
    {
        // The email field starts with the stored address, cursor at the end; it is built before
        // the dialog and added to the container after the layout is set.
        final EditText emailEditText = new EditText(this);
        emailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        emailEditText.setLayoutParams(lp);
        emailEditText.setText(prefs.getString("email", ""));
        emailEditText.setSelection(emailEditText.length());
        int dialog_style = com.lorvitec.utils.ResourceUtils.getResourceId("style", "browser_dialog",
                context.getPackageName());
        final Dialog dialog = new Dialog(PersonalInfoEditActivity.this, dialog_style);
        dialog.show();
        Window window = dialog.getWindow();
        int dialog_id = com.lorvitec.utils.ResourceUtils.getResourceId("layout", "browser_persondialog",
                getPackageName());
        window.setContentView(dialog_id);
        Button btn_ok = (Button)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId("id",
                "browser_btn_ok", getPackageName()));
        Button btn_cancel = (Button)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId("id",
                "browser_btn_cancel", getPackageName()));
        TextView title = (TextView)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId("id",
                "browser_dialog_title", getPackageName()));
        title.setText(com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_changeEmail", getPackageName()));
        LinearLayout llLinearLayout = (LinearLayout)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId(
                "id", "browser_persondialog_ll", getPackageName()));
        llLinearLayout.removeAllViews();
        llLinearLayout.addView(emailEditText, 0);
        btn_ok.setOnClickListener(new android.view.View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // A blank or space-only entry is rejected before the pattern is tried.
                String emailStr = "";
                if (emailEditText.getText().toString() == null
                        || "".equals(emailEditText.getText().toString().trim()))
                {
                    Toast.makeText(context, com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_emailNull",
                            context.getPackageName()), Toast.LENGTH_SHORT).show();
                    return;
                }
                Pattern emailPattern = Pattern
                        .compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
                emailStr = emailEditText.getText().toString();
                Matcher matcher = emailPattern.matcher(emailStr);
                if (!matcher.matches())
                {
                    Toast.makeText(context, com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_emailbad",
                            context.getPackageName()), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Code 2 marks an email change; the untrimmed text is what gets sent and stored.
                submitInfo(2, emailEditText.getText().toString(), "email");
            }
        });
        btn_cancel.setOnClickListener(new android.view.View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * 修改手机号弹出的对话框
     */
    public void showPhoneDialog()
    {
        // The later setInputType call replaces this one, so the field ends up taking numbers.
        final EditText phoneNumberEditText = new EditText(this);
        phoneNumberEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        phoneNumberEditText.setLayoutParams(lp);
        phoneNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field starts with the stored number, cursor at the end, so an unchanged number can
        // be spotted below.
        phoneNumberEditText.setText(prefs.getString("mobilenumber", ""));
        phoneNumberEditText.setSelection(phoneNumberEditText.length());
        // An empty white label is placed in the container above the number field; it is built here
        // and never given text.
        TextView textView = new TextView(this);
        textView.setTextColor(Color.WHITE);
        phoneNumberEditText.setLayoutParams(lp);
        int dialog_style = com.lorvitec.utils.ResourceUtils.getResourceId("style", "browser_dialog",
                context.getPackageName());
        final Dialog dialog = new Dialog(PersonalInfoEditActivity.this, dialog_style);
        dialog.show();
        Window window = dialog.getWindow();
        int dialog_id = com.lorvitec.utils.ResourceUtils.getResourceId("layout", "browser_persondialog",
                getPackageName());
        window.setContentView(dialog_id);
        Button btn_ok = (Button)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId("id",
                "browser_btn_ok", getPackageName()));
        Button btn_cancel = (Button)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId("id",
                "browser_btn_cancel", getPackageName()));
        TextView title = (TextView)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId("id",
                "browser_dialog_title", getPackageName()));
        title.setText(com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_changemobile",
                getPackageName()));
        title = (TextView)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId("id",
                "browser_dialog_title", getPackageName()));
        LinearLayout llLinearLayout = (LinearLayout)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId(
                "id", "browser_persondialog_ll", getPackageName()));
        llLinearLayout.removeAllViews();
        llLinearLayout.addView(textView);
        llLinearLayout.addView(phoneNumberEditText);
        btn_ok.setOnClickListener(new android.view.View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                String phoneStr = "";
                if (phoneNumberEditText.getText().toString() == null
                        || "".equals(phoneNumberEditText.getText().toString().trim()))
                {
                    Toast.makeText(context,
                            com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_mobileNull",
                                    context.getPackageName()), Toast.LENGTH_LONG).show();
                    return;
                }
                // Entering the same number that is already stored is rejected with
                // browser_mobileNotModify, so no request is sent for an unchanged number.
                if (prefs.getString("mobilenumber", "").equals(phoneNumberEditText.getText().toString().trim()))
                {
                    Toast.makeText(context,
                            com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_mobileNotModify",
                                    context.getPackageName()), Toast.LENGTH_LONG).show();
                    return;
                }
                // An accepted number is 11 digits: a prefix of 13 with any digit, 15 with any
                // digit but 4, or 18 with one of the listed digits, then 8 more digits;
                // "13812345678" matches, while "15412345678" does not.
                Pattern phonePattern = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
                phoneStr = phoneNumberEditText.getText().toString();
                Matcher matcher = phonePattern.matcher(phoneStr);
                if (!matcher.matches())
                {
                    Toast.makeText(context, com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_mobileBad",
                            context.getPackageName()), Toast.LENGTH_LONG).show();
                    return;
                }
                // Phone changes go through submitInfoWithPhoneCheck with code 5, which may bind
                // the number first when none is stored yet.
                submitInfoWithPhoneCheck(5, phoneNumberEditText.getText().toString(), "mobilenumber");
            }
        });
        btn_cancel.setOnClickListener(new android.view.View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * 修改性别信息时候弹出的对话框
     */
    public void showSexDialog()
    {
        // The radio buttons are built before the dialog; their labels come from the same string
        // resources refreshUserInfo uses for the sex row.
        RadioGroup radioGroup = new RadioGroup(this);
        RadioButton radioBoy = new RadioButton(this);
        radioBoy.setText(com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_boy", getPackageName()));
        radioGroup.addView(radioBoy);
        RadioButton radioGirl = new RadioButton(this);
        radioGirl.setText(com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_girl", getPackageName()));
        radioGroup.addView(radioGirl);
        // The stored code defaults to "0" when missing, so the first button starts checked; any
        // stored number other than 0 checks the second.
        if (Integer.parseInt(prefs.getString("sex", "0")) == 0)
        {
            radioGroup.check(radioBoy.getId());
        }
        else
        {
            radioGroup.check(radioGirl.getId());
        }

        int dialog_style = com.lorvitec.utils.ResourceUtils.getResourceId("style", "browser_dialog",
                context.getPackageName());
        final Dialog dialog = new Dialog(PersonalInfoEditActivity.this, dialog_style);
        dialog.show();
        Window window = dialog.getWindow();
        int dialog_id = com.lorvitec.utils.ResourceUtils.getResourceId("layout", "browser_persondialog",
                getPackageName());
        window.setContentView(dialog_id);
        Button btn_ok = (Button)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId("id",
                "browser_btn_ok", getPackageName()));
        Button btn_cancel = (Button)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId("id",
                "browser_btn_cancel", getPackageName()));
        TextView title = (TextView)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId("id",
                "browser_dialog_title", getPackageName()));
        title.setText(com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_changeSex", getPackageName()));
        LinearLayout llLinearLayout = (LinearLayout)window.findViewById(com.lorvitec.utils.ResourceUtils.getResourceId(
                "id", "browser_persondialog_ll", getPackageName()));
        llLinearLayout.removeAllViews();
        llLinearLayout.addView(radioGroup, 0);
        btn_ok.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // The checked button decides the code sent: the first button sends "0" and any
                // other state sends "1", both under code 3.
                if (radioBoy.isChecked())
                {
                    submitInfo(3, "0", "sex");
                }
                else
                {
                    submitInfo(3, "1", "sex");
                }
            }
        });
        btn_cancel.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * 提交用户信息变更
     * 
     * @param choice 修改的内容
     * @param submit 提交的内容
     * @param key shareprefence的属性
     */
    public void submitInfo(final int choice, final String submit, final String key)
    {
        // Without a network the request is skipped and the browser_netError string is shown; the
        // calling dialog has already closed.
        if (!AccountValidator.checkNetwork(context, true))
        {
            Toast.makeText(context,
                    com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_netError", getPackageName()),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The task posts the change on a worker thread and, back on the UI thread, updates the
        // views and preferences only when the server reply shows success.
        AsyncTask<Context, Void, Boolean> task = new AsyncTask<Context, Void, Boolean>()
        {

            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute()
            {
                // Each call builds a new task, so this check always finds progressDialog null and
                // shows one.
                if (progressDialog == null)
                {
                    progressDialog = ProgressDialog.show(context, "提示", "正在修改...");
                }
            }

            @Override
            protected Boolean doInBackground(Context... params)
            {
                return sendRequest(params);
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                handleResult(result);
            }

            protected Boolean sendRequest(Context... ctx)
            {
                // The request carries three pairs: "choose" with the change code (1 nickname, 2
                // email, 3 sex, 5 mobile), "info" with the new value and "userid" from the
                // preferences.
                ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
                list.add(new BasicNameValuePair("choose", "" + choice));
                list.add(new BasicNameValuePair("info", submit));
                list.add(new BasicNameValuePair("userid", "" + prefs.getString("userid", "")));
                String result = AccountValidator.postRequest(AccountValidator.userCenterUrl, context,
                        list);
                // Only the exact reply "200.1" counts as success; any other text, including a
                // blank one, makes the task report failure.
                if (result.equals("200.1"))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }

            protected void handleResult(Boolean result)
            {
                // On success the view for the change code is updated, then the value is written
                // under the given key so the next refreshUserInfo shows the same thing.
                if (result)
                {
                    // A nickname change updates both the row label and the header label, since
                    // both show the nickname.
                    if (choice == 1)
                    {
                        nicknameValueView.setText(submit);
                        nicknameView.setText(submit);
                    }
                    else if (choice == 3)
                    {
                        // showSexDialog passes only the literals "0" or "1", and they pick the
                        // matching label for the sex row.
                        if (submit == "0")
                        {
                            sexValueView.setText(com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_boy",
                                    context.getPackageName()));
                        }
                        else
                        {
                            sexValueView.setText(com.lorvitec.utils.ResourceUtils.getResourceId("string",
                                    "browser_girl", context.getPackageName()));
                        }
                    }
                    else if (choice == 2)
                    {
                        emailValueView.setText(submit);
                    }
                    else if (choice == 5)
                    {
                        phoneValueView.setText(submit);
                    }
                    // commit writes the preferences at once, before the success toast appears.
                    Editor editor = prefs.edit();
                    editor.putString(key, submit);
                    editor.commit();
                    Toast.makeText(context, com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_changeSucc",
                            context.getPackageName()), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(context, com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_changeFail",
                            context.getPackageName()), Toast.LENGTH_SHORT).show();
                }
                // The progress dialog shown in onPreExecute is closed after the toast has been
                // queued, whatever the result.
                if (progressDialog != null)
                {
                    progressDialog.cancel();
                }
            }
        };
        task.execute(context);
    }

    /**
     * 提交手机号变更，尚未绑定手机号时先进行绑定
     * 
     * @param choice 修改的内容
     * @param submit 提交的内容
     * @param key shareprefence的属性
     */
    public void submitInfoWithPhoneCheck(final int choice, final String submit, final String key)
    {
        // Same network gate as submitInfo: with no connection nothing is bound or posted.
        if (!AccountValidator.checkNetwork(context, true))
        {
            Toast.makeText(context,
                    com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_netError", getPackageName()),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        AsyncTask<Context, Void, Boolean> task = new AsyncTask<Context, Void, Boolean>()
        {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute()
            {
                // The progress dialog is shown on the UI thread before the background work starts
                // and is closed in handleResult.
                progressDialog = ProgressDialog.show(context, "提示", "正在修改...");
            }

            @Override
            protected Boolean doInBackground(Context... params)
            {
                return sendRequest(params);
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                handleResult(result);
            }

            protected Boolean sendRequest(Context... ctx)
            {
                // The account carries the stored user id and the new number, which bindMobile uses
                // when no number has been stored yet.
                Account account = new Account();
                account.userId = prefs.getString("userid", "");
                account.mobile = submit;
                // ret decides whether the profile update is posted; it must end as 1 for that to
                // happen.
                int ret = 0;
                // 用户已经绑定账号
                if (prefs.getString("mobilenumber", "") != null
                        && !"".equals(prefs.getString("mobilenumber", "").trim()))
                {
                    // A number already stored means the account is treated as bound, so binding is
                    // skipped and the update goes straight to the profile post.
                    ret = 1;
                }
                else
                {
                    // 首次绑定账号
                    ret = Account.bindMobile(account, context.getString(ResourceUtils.getResourceId("string",
                            "browser_JoinApp", context.getPackageName())), context);
                }
                // When bindMobile returns anything but 1 the post is skipped and the task reports
                // failure, so the stored number stays as it was.
                if (ret == 1)
                {
                    ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
                    list.add(new BasicNameValuePair("choose", "" + choice));
                    list.add(new BasicNameValuePair("info", submit));
                    list.add(new BasicNameValuePair("userid", "" + prefs.getString("userid", "")));
                    String result = AccountValidator.postRequest(AccountValidator.userCenterUrl,
                            context, list);

                    // As in submitInfo, only the reply "200.1" counts as success; every other path
                    // reaches the final return false.
                    if (result.equals("200.1"))
                    {
                        return true;
                    }
                }
                // Reached when binding fails or the server reply is not "200.1"; both lead to the
                // browser_changeFail toast.
                return false;
            }

            protected void handleResult(Boolean result)
            {
                // The dialog is dismissed here when still showing and cancelled again at the end
                // of this method.
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                // The only shown caller passes code 5, so on success the phone row gets the new
                // number; the other branches handle the same codes as submitInfo.
                if (result)
                {
                    if (choice == 1)
                    {
                        nicknameValueView.setText(submit);
                    }
                    else if (choice == 3)
                    {
                        if (submit == "0")
                        {
                            sexValueView.setText(com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_boy",
                                    context.getPackageName()));
                        }
                        else
                        {
                            sexValueView.setText(com.lorvitec.utils.ResourceUtils.getResourceId("string",
                                    "browser_girl", context.getPackageName()));
                        }
                    }
                    else if (choice == 2)
                    {
                        emailValueView.setText(submit);
                    }
                    else if (choice == 5)
                    {
                        phoneValueView.setText(submit);
                    }
                    Toast.makeText(context, com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_changeSucc",
                            context.getPackageName()), Toast.LENGTH_SHORT).show();
                    // The new number is written under "mobilenumber", so later phone changes skip
                    // binding and compare against it.
                    Editor editor = prefs.edit();
                    editor.putString(key, submit);
                    editor.commit();
                }
                else
                {
                    Toast.makeText(context, com.lorvitec.utils.ResourceUtils.getResourceId("string", "browser_changeFail",
                            context.getPackageName()), Toast.LENGTH_SHORT).show();
                }
                if (progressDialog != null)
                {
                    progressDialog.cancel();
                }
            }
        };
        task.execute(context);
    }

    /**
     * refreshUserInfo runs on every resume, so the screen shows the stored values again after
     * returning from another screen, and a signed-out user is sent to login each time.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        refreshUserInfo();
    }

}
