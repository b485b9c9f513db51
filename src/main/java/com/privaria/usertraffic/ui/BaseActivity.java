/*
 * Runs a three-step account registration wizard: step 0 takes a username and password, step 1 an
 * optional e-mail address, and step 2 shows the result. The static currentStep drives both the
 * step header (colours, icons, button labels) in showStep and the fragment swap in
 * loadStepFragment, and every fragment is tagged with its step number as a string. The next button
 * validates the current step's input before moving on. Step 1 shows the result step first and then
 * starts RegisterTask, whose callback fills in that step's fragment.
 */
package com.privaria.usertraffic.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privaria.usertraffic.app.net.UserApiClient;
import com.privaria.usertraffic.app.f.LocalFileStore;
import com.privaria.usertraffic.app.f.Logger2;
import com.privaria.usertraffic.app.f.LoginChecker;
import com.privaria.usertraffic.app.f.LoginSession;
import com.privaria.usertraffic.app.UserSession;
import com.privaria.usertraffic.app.f.RegisterService;
import com.privaria.usertraffic.app.f.ResourceUtil;

import java.util.List;

/**
 * Hosts the step fragments in the container "vee_base" and keeps the credentials entered so the
 * fragments and the background task can read them through the getters.
 */
public final class BaseActivity extends FragmentActivity {

    /**
     * Log tag passed to Logger2 for the step and flag messages.
     */
    private static final String TAG = BaseActivity.class.getSimpleName();

    // one entry per registration step
    private int[] stepCodes = new int[]{ 0, 1, 2 };

    /**
     * Looked up again wherever it is used if it is still null, so a click or task callback never
     * depends on initViews having set it.
     */
    private FragmentManager fragmentManager;
    /**
     * Reassigned on every loadStepFragment call; each transaction is committed once and not
     * reused.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * Static, so it is shared by every instance of this activity; initViews resets it to 0 on each
     * creation.
     */
    private static int currentStep = -1;
    private TextView step1Text;
    private TextView step2Text;
    private TextView step3Text;
    private ImageView step1Img;
    private ImageView step2Img;
    private ImageView step3Img;
    private Button nextButton;
    private Button lastButton;
    private ImageButton backButton;

    /**
     * 用户名
     */
    private String username;
    /**
     * 密码
     */
    private String password;

    /**
     * 邮箱
     */
    private String email;

    /**
     * Holds the value copied from the username fragment on the last successful next click, or null
     * before that.
     */
    public String getUsername() {

        return username;
    }

    /**
     * Copied together with the username on step 0; RegisterTask sends it as is.
     */
    public String getPassword() {

        return password;
    }

    /**
     * Null or empty when the user skips the e-mail step; step 1 only checks the format when it is
     * non-empty.
     */
    public String getEmail() {

        return email;
    }

    /**
     * The layout is looked up by name through ResourceUtil, not through R constants, and initViews
     * must run after setContentView so findViewById can resolve the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResourceId(this, "vee_base", "layout"));
        initViews();
    }

    /**
     * Binds the header views and the three buttons, then opens step 0; listeners read the fields
     * of the activity, so the values they use are current at click time.
     */
    private void initViews() {

        this.fragmentManager = getSupportFragmentManager();

        this.step1Text = (TextView) findViewById(ResourceUtil.getResourceId(this, "vee_step_1_text", "id"));
        this.step2Text = (TextView) findViewById(ResourceUtil.getResourceId(this, "vee_step_2_text", "id"));
        this.step3Text = (TextView) findViewById(ResourceUtil.getResourceId(this, "vee_step_3_text", "id"));

        this.step1Img = (ImageView) findViewById(ResourceUtil.getResourceId(this, "vee_step_1_img", "id"));
        this.step2Img = (ImageView) findViewById(ResourceUtil.getResourceId(this, "vee_step_2_img", "id"));
        this.step3Img = (ImageView) findViewById(ResourceUtil.getResourceId(this, "vee_step_3_img", "id"));

        this.nextButton = (Button) findViewById(ResourceUtil.getResourceId(this, "vee_new_step_next", "id"));
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Ignores a second next click within one second, so a double tap cannot start
                // validation or RegisterTask twice.
                long now = System.currentTimeMillis();
                if (now - lastNextClickTime < 1000) {
                    return;
                }
                lastNextClickTime = now;

                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                UsernameFragment usernameFragment = null;
                EmailFragment emailFragment = null;
                Logger2.log(true, TAG, "NOW_STEP:" + currentStep);
                // Steps without a case do nothing on next, so step values outside 0 to 2 are
                // ignored here.
                switch (currentStep) {
                    case 0:
                        usernameFragment = (UsernameFragment) fragmentManager.findFragmentByTag(0 + "");
                        if (usernameFragment != null) {
                            username = usernameFragment.getUsername();
                            password = usernameFragment.getPassword();
                        }
                        // This branch is taken only when no username fragment was found and no
                        // earlier click stored a username.
                        if (username == null) {
                            Toast.makeText(BaseActivity.this, "用户名不能为空", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // 0.检测用户名长度
                        if (!LoginChecker.isEmail(username) && (username.length() > 16 || username.length() < 5)) {
                            Toast.makeText(BaseActivity.this, "用户名长度不符合：非邮箱用户名长度为5-16", Toast.LENGTH_LONG).show();
                            return;
                        } else if (LoginChecker.isEmail(username) && (username.length() > 40 || username.length() < 6)) {
                            Toast.makeText(BaseActivity.this, "用户名长度不符合：邮箱用户名长度为6-40", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // 1.检测特殊字符
                        if (!LoginChecker.isEmail(username) && !LoginChecker.isValidUsername(username)) {
                            Toast.makeText(BaseActivity.this, "用户名包含特殊字符", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // 2.检测密码
                        if (password == null || password.length() < 5 || password.length() > 16) {
                            Toast.makeText(BaseActivity.this, "密码长度不符合", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // This listener does not call showStep for step 0, so the step stays at 0
                        // after this call.
                        usernameFragment.checkUserExists();
                        break;
                    case 1:
                        // 到第三步
                        emailFragment = (EmailFragment) fragmentManager.findFragmentByTag(1 + "");
                        if (emailFragment != null) {
                            email = emailFragment.getEmail();
                        }
                        // An empty or null e-mail is allowed and skips the format check, so the
                        // user can register without one.
                        if (email != null && email.length() > 0) {
                            if (!LoginChecker.isEmail(email)) {
                                Toast.makeText(BaseActivity.this, "邮箱格式不正确", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // showStep(2) commits fragment "2" before the task starts, so the task's
                        // onPostExecute, which looks that fragment up, runs after it is added.
                        showStep(2);
                        new RegisterTask().execute();
                        break;
                    // The last step's button closes the wizard and clears the login session, with
                    // no new screen started.
                    case 2:
                        finish();
                        LoginSession.getInstance().clear();
                        break;
                }

            }
        });

        this.lastButton = (Button) findViewById(ResourceUtil.getResourceId(this, "vee_new_step_last", "id"));
        lastButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Uses its own timestamp, so throttling the back step does not delay the next
                // button.
                long now = System.currentTimeMillis();
                if (now - lastBackClickTime < 1000) {
                    return;
                }
                lastBackClickTime = now;
                // currentStep is lowered before showStep, so loadStepFragment sees currentStep
                // equal to step and picks the right-slide animation; from step 0 the value -1 is
                // clamped back to 0 with no fragment change.
                currentStep--;
                Logger2.log(true, TAG, "NOW_STEP:" + currentStep);
                showStep(currentStep);
            }
        });

        this.backButton = (ImageButton) findViewById(ResourceUtil.getResourceId(this, "vee_last_step_bt", "id"));
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Leaves the wizard for LoginActivity and closes this screen instead of stepping
                // back.
                startActivity(new Intent(BaseActivity.this, LoginActivity.class));
                finish();
            }
        });

        // Opening step 0 here also adds the first UsernameFragment with tag "0".
        currentStep = 0;
        showStep(currentStep);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onResumeFragments() {

        super.onResumeFragments();
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    /**
     * Both timestamps start at 0, so the first click on either button always passes the one-second
     * check.
     */
    private long lastNextClickTime;
    private long lastBackClickTime;

    /**
     * Highlights the current step's label and icon, greys or checks the others, and sets the
     * buttons. Step 0 hides the back-step button, step 1 shows it, and step 2 hides it again and
     * relabels next to "done". Any other step changes no views but is still passed to
     * loadStepFragment, which clamps it.
     */
    public void showStep(int step) {

        switch (step) {
            case 0:
                this.step1Text.setTextColor(this.getResources().getColor(
                        ResourceUtil.getResourceId(this, "vee_focus_orange", "color")));
                this.step2Text.setTextColor(this.getResources().getColor(
                        ResourceUtil.getResourceId(this, "vee_grey", "color")));
                this.step3Text.setTextColor(this.getResources().getColor(
                        ResourceUtil.getResourceId(this, "vee_grey", "color")));

                this.step1Img.setImageResource(ResourceUtil.getResourceId(this, "vee_no_1_1", "drawable"));
                this.step2Img.setImageResource(ResourceUtil.getResourceId(this, "vee_no_2", "drawable"));
                this.step3Img.setImageResource(ResourceUtil.getResourceId(this, "vee_no_3", "drawable"));

                lastButton.setVisibility(View.GONE);
                nextButton.setText(ResourceUtil.getResourceId(this, "vee_next_step", "string"));
                break;
            case 1:
                this.step1Text.setTextColor(this.getResources().getColor(
                        ResourceUtil.getResourceId(this, "vee_grey", "color")));
                this.step2Text.setTextColor(this.getResources().getColor(
                        ResourceUtil.getResourceId(this, "vee_focus_orange", "color")));
                this.step3Text.setTextColor(this.getResources().getColor(
                        ResourceUtil.getResourceId(this, "vee_grey", "color")));

                this.step1Img.setImageResource(ResourceUtil.getResourceId(this, "vee_done", "drawable"));
                this.step2Img.setImageResource(ResourceUtil.getResourceId(this, "vee_no_2_1", "drawable"));
                this.step3Img.setImageResource(ResourceUtil.getResourceId(this, "vee_no_3", "drawable"));

                lastButton.setVisibility(View.VISIBLE);
                nextButton.setText(ResourceUtil.getResourceId(this, "vee_next_step", "string"));
                break;
            case 2:
                this.step1Text.setTextColor(this.getResources().getColor(
                        ResourceUtil.getResourceId(this, "vee_grey", "color")));
                this.step2Text.setTextColor(this.getResources().getColor(
                        ResourceUtil.getResourceId(this, "vee_grey", "color")));
                this.step3Text.setTextColor(this.getResources().getColor(
                        ResourceUtil.getResourceId(this, "vee_green", "color")));

                this.step1Img.setImageResource(ResourceUtil.getResourceId(this, "vee_done", "drawable"));
                this.step2Img.setImageResource(ResourceUtil.getResourceId(this, "vee_done", "drawable"));
                this.step3Img.setImageResource(ResourceUtil.getResourceId(this, "vee_no_3_1", "drawable"));

                lastButton.setVisibility(View.GONE);
                nextButton.setText(ResourceUtil.getResourceId(this, "vee_done", "string"));
                break;
            default:
                break;
        }

        // The header is updated before the fragment swap; loadStepFragment is what finally stores
        // the new currentStep.
        this.loadStepFragment(step);
    }

    /**
     * Out-of-range steps only clamp currentStep and return without a transaction; for example, 3
     * sets currentStep to 2 and -1 sets it to 0.
     */
    private void loadStepFragment(int step) {

        if (step > stepCodes.length - 1) {
            currentStep = stepCodes.length - 1;
            return;
        }
        if (step < 0) {
            currentStep = 0;
            return;
        }
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        fragmentTransaction = fragmentManager.beginTransaction();
        // Moving to a later step slides left; going back or staying slides right. For example,
        // from 1 to 2 uses the left-slide animations.
        if (currentStep >= step) {
            fragmentTransaction.setCustomAnimations(ResourceUtil.getResourceId(this, "vee_slide_right_in", "anim"),
                    ResourceUtil.getResourceId(this, "vee_slide_right_out", "anim"));
        } else {
            fragmentTransaction.setCustomAnimations(ResourceUtil.getResourceId(this, "vee_slide_left_in", "anim"),
                    ResourceUtil.getResourceId(this, "vee_slide_left_out", "anim"));
        }
        // Fragments are tagged "0", "1", "2", and the click handler and RegisterTask find them by
        // the same tags.
        Fragment toFragment = fragmentManager.findFragmentByTag(step + "");
        if (toFragment != null) {
            fragmentTransaction.hide(toFragment);
        }
        switch (step) {
            case 0:
                if (toFragment == null) {
                    toFragment = new UsernameFragment();
                    // replace removes whatever fragment the container holds, so only the newly
                    // created step fragment remains attached.
                    fragmentTransaction.replace(ResourceUtil.getResourceId(this, "vee_base", "id"), toFragment, step + "");
                }
                break;
            case 1:
                if (toFragment == null) {
                    toFragment = new EmailFragment();
                    fragmentTransaction.replace(ResourceUtil.getResourceId(this, "vee_base", "id"), toFragment, step + "");
                }
                break;
            case 2:
                if (toFragment == null) {
                    toFragment = new ResultFragment();
                    fragmentTransaction.replace(ResourceUtil.getResourceId(this, "vee_base", "id"), toFragment, step + "");
                }
                break;
        }
        // Applies to a fragment found by tag as well as to a new one, so a fragment hidden above
        // is shown again in the same commit.
        fragmentTransaction.show(toFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
        // Set only after a commit, so currentStep always names the step whose fragment was last
        // requested.
        currentStep = step;
    }

    /**
     * Runs registration and e-mail binding off the UI thread. Both codes start at -1 (no answer):
     * showResult shows a registration -1 as a network error, and an e-mail -1 as nothing.
     */
    class RegisterTask extends AsyncTask<Void, Void, Void> {

        private int resultCode = -1;
        private int emailResultCode = -1;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        /**
         * A session token equal to the username is treated as already registered and gives code 8
         * with no request. Otherwise the first line of regChannel.dat, or "" if the file gives no
         * lines, is sent as the channel, and any exception becomes -1.
         */
        protected Void doInBackground(Void... params) {

            if (LoginSession.getInstance().getToken() != null
                    && LoginSession.getInstance().getToken().equals(username)) {

                resultCode = 8;

            } else {
                List<String> channelList = LocalFileStore.getInstance().readLines(
                        "/.17fox/user/", "regChannel.dat");
                String channel = "";
                if (channelList != null && channelList.size() > 0) {
                    channel = channelList.get(0);
                }
                LoginSession.getInstance().getUsername();
                try {
                    resultCode = RegisterService.getInstance().register(username,
                            password,
                            channel);
                } catch (Exception ex) {
                    resultCode = -1;
                    ex.printStackTrace();
                }
            }
            // E-mail binding is requested in both branches, also when the user left the e-mail
            // empty.
            emailResultCode = UserApiClient.getInstance().bindEmail(username, email);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            showResult(result);
        }

        /**
         * If the result fragment "2" is not found, neither code is shown.
         */
        protected void showResult(Void result) {

            super.onPostExecute(result);
            if (fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }
            ResultFragment toFragment = (ResultFragment) fragmentManager.findFragmentByTag(2 + "");
            if (toFragment != null) {
                // Registration code 8 shows the new credentials and records the flag without an
                // e-mail; 0 shows only a toast; codes not listed are shown as their number.
                switch (resultCode) {
                    case -1:
                        toFragment.showUserInfoError("网络错误");
                        break;
                    case 0:
                        Toast.makeText(BaseActivity.this, "用户名长度不符合", Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        toFragment.showUserInfoError(BaseActivity.this.getResources().getString(
                                ResourceUtil.getResourceId(BaseActivity.this, "vee_user_info_error_1", "string")));
                        break;
                    case 8:
                        toFragment.showUserInfo(username, password);
                        // Records with a null e-mail, so a later e-mail success records again with
                        // the address.
                        recordInfoFlag(username, null);
                        break;
                    default:
                        toFragment.showUserInfoError(resultCode + "");
                        break;
                }
                // E-mail codes 3 and 8 both show the hint and record the address; 5 and any other
                // code format the code into an error string.
                switch (emailResultCode) {
                    case -1:

                        break;
                    case 3:
                    case 8:
                        toFragment.showEmailHint(email);
                        recordInfoFlag(username, email);
                        break;
                    case 5:
                        toFragment.showEmailBound(String.format(
                                BaseActivity.this.getResources().getString(
                                        ResourceUtil.getResourceId(BaseActivity.this, "vee_user_info_email_error_5",
                                                "string")), emailResultCode));
                        // Only code 5 makes the back-step button visible again on the result step,
                        // where showStep had hidden it.
                        lastButton.setVisibility(View.VISIBLE);
                        break;
                    default:
                        toFragment.showEmailBound(String.format(
                                BaseActivity.this.getResources().getString(
                                        ResourceUtil.getResourceId(BaseActivity.this, "vee_user_info_email_error",
                                                "string")), emailResultCode));
                        break;
                }
            }
        }
    }

    /**
     * Calls UserSession.verifySession and only logs its boolean; the caller never receives the
     * result.
     */
    private final void recordInfoFlag(String username, String email) {
        boolean isSuccess = UserSession.verifySession(username, email);
        Logger2.log(true, TAG, "SET INFO FLAG:" + isSuccess);
    }

}
