/*
 * Robolectric tests that drive the account screens through AppHost: each test boots a host before
 * and shuts it down after, fills fields with type, presses views with click, and waits for toasts
 * or backend state because server replies arrive asynchronously. The login helper asks the backend
 * directly which password it now accepts. Tests then check saved preferences, MyApplication
 * statics, started intents and the backend's push sign. Accounts are created through account or
 * signedIn before the screens are launched.
 */
package com.teldario.turgoscope;

import static com.teldario.turgoscope.AppHost.backend;
import static com.teldario.turgoscope.AppHost.click;
import static com.teldario.turgoscope.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teldario.turgoscope.activity.AboutActivity;
import com.teldario.turgoscope.activity.ChangePwdActivity;
import com.teldario.turgoscope.activity.ForgetPasswordActivity;
import com.teldario.turgoscope.activity.HomeActivity;
import com.teldario.turgoscope.activity.LoginActivity;
import com.teldario.turgoscope.activity.RegisterActivity;
import com.teldario.turgoscope.activity.ResetPasswordActivity;
import com.teldario.turgoscope.activity.WelcomeActivity;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.util.Tools;
import com.teldario.turgoscope.util.UtilSharedPreference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from a host booted with "1.0"; the update test reboots with "1.2" to
        // get an update offer.
        AppHost.boot("1.0");
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /**
     * Resolves a string resource to the text that toasts are compared against.
     */
    private static String text(int id) {
        return AppHost.app().getString(id);
    }

    private static void waitForToast(int id) throws Exception {
        // Server-driven toasts appear only after the asynchronous reply, so the check is repeated
        // until the latest toast matches instead of being asserted once.
        AppHost.waitFor(() -> text(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String login(String mobile, String password) throws Exception {
        // Hashes the password with getMd5Value, the form the app saves, and returns the reply's
        // "error" field as text: the tests expect "0" for an accepted pair and "-3" for a refused
        // one.
        return AppHost.call("login", new JSONObject().put("mobile", mobile).put("password", Tools.getMd5Value(password)))
                .get("error").toString();
    }

    @Test
    public void registerMakesAnAccountOnce() throws Exception {
        Activity register = AppHost.launch(RegisterActivity.class, new Intent());
        type(register, R.id.et_number, "13800001111");
        type(register, R.id.et_pwd, "secret1");
        type(register, R.id.et_pwd_comfirm, "secret1");
        click(register, R.id.ll_register_sure);
        // Success shows the register_succ toast, after which the screen must be finishing.
        waitForToast(R.string.register_succ);
        assertTrue(register.isFinishing());
        assertEquals("0", login("13800001111", "secret1"));

        // A second registration with the same number must be refused, and its new password must
        // not work, hence "-3" below.
        Activity again = AppHost.launch(RegisterActivity.class, new Intent());
        type(again, R.id.et_number, "13800001111");
        type(again, R.id.et_pwd, "other12");
        type(again, R.id.et_pwd_comfirm, "other12");
        click(again, R.id.ll_register_sure);
        waitForToast(R.string.phone_exist);
        assertEquals("-3", login("13800001111", "other12"));
    }

    @Test
    public void registerChecksItsFieldsBeforeAsking() throws Exception {
        Activity register = AppHost.launch(RegisterActivity.class, new Intent());
        // Each invalid field is caught at once: the toast is checked right after click, with no
        // waiting.
        type(register, R.id.et_number, "12ab");
        click(register, R.id.ll_register_sure);
        assertEquals(text(R.string.phone_error), ShadowToast.getTextOfLatestToast());
        // An email address passes the number check, so the next check reached is the password;
        // five characters trigger right_password, six pass it.
        type(register, R.id.et_number, "someone@example.org");
        type(register, R.id.et_pwd, "12345");
        click(register, R.id.ll_register_sure);
        assertEquals(text(R.string.right_password), ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_pwd, "123456");
        // A 15-character confirmation triggers input_pwd_count, and a 7-character one that differs
        // triggers pwd_no_same.
        type(register, R.id.et_pwd_comfirm, "123456789012345");
        click(register, R.id.ll_register_sure);
        assertEquals(text(R.string.input_pwd_count), ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_pwd_comfirm, "1234567");
        click(register, R.id.ll_register_sure);
        assertEquals(text(R.string.pwd_no_same), ShadowToast.getTextOfLatestToast());
        // None of the refused attempts created an account for the email.
        assertEquals("-3", login("someone@example.org", "123456"));
    }

    @Test
    public void loginSavesTheAccountBindsPushAndOpensHome() throws Exception {
        // The id returned here must later appear as text in the accountid preference and in
        // MyApplication.acCountId.
        int id = AppHost.account("13800002222", "secret2");
        Activity activity = AppHost.launch(LoginActivity.class, new Intent());
        type(activity, R.id.et_number, "13800002222");
        type(activity, R.id.et_pwd, "secret2");
        click(activity, R.id.ll_login);
        Intent next = AppHost.started(activity);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(String.valueOf(id), UtilSharedPreference.getStringValue(activity, "accountid", ""));
        // The password is saved as its MD5 hex, not as typed.
        assertEquals(Tools.getMd5Value("secret2"), UtilSharedPreference.getStringValue(activity, "password", ""));
        assertEquals(String.valueOf(id), MyApplication.acCountId);
        // Push binding ends asynchronously after login, so the test waits for the backend's sign
        // to become 1.
        AppHost.waitFor(() -> backend.pushSign(id) == 1);
    }

    @Test
    public void loginRefusesAnEmptyOrWrongPassword() throws Exception {
        AppHost.account("13800003333", "secret3");
        Activity activity = AppHost.launch(LoginActivity.class, new Intent());
        type(activity, R.id.et_number, "13800003333");
        // With the password field empty, the phone_or_psw_empty toast appears at once.
        click(activity, R.id.ll_login);
        assertEquals(text(R.string.phone_or_psw_empty), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_pwd, "wrong99");
        click(activity, R.id.ll_login);
        waitForToast(R.string.phone_pwd_error);
        // A refused login starts no activity and leaves accountid unsaved.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertEquals("", UtilSharedPreference.getStringValue(activity, "accountid", ""));
    }

    @Test
    public void forgottenPasswordIsResetThroughTheEmailCode() throws Exception {
        AppHost.account("mum@example.org", "oldpass");
        Activity login = AppHost.launch(LoginActivity.class, new Intent());
        click(login, R.id.tv_forget_pwd);
        Activity forget = AppHost.follow(login);
        assertTrue(forget instanceof ForgetPasswordActivity);
        type(forget, R.id.et_email, "mum@example.org");
        click(forget, R.id.tv_get_code);
        waitForToast(R.string.code_sent);
        // Types a code sure to differ from the one the backend issued: "111111" if the real code
        // is "000000", otherwise "000000".
        type(forget, R.id.et_code, "000000".equals(backend.lastCheckCode("mum@example.org")) ? "111111" : "000000");
        click(forget, R.id.ll_next);
        waitForToast(R.string.code_error);
        // The code the backend last issued for this email lets the flow go on to the reset screen.
        type(forget, R.id.et_code, backend.lastCheckCode("mum@example.org"));
        click(forget, R.id.ll_next);
        AppHost.started(forget);
        Activity reset = AppHost.follow(forget);
        assertTrue(reset instanceof ResetPasswordActivity);
        type(reset, R.id.et_new_pwd, "newpass");
        type(reset, R.id.et_pwd_confirm, "newpass");
        click(reset, R.id.ll_reset_sure);
        // After the reset the app returns to login, and only the new password is accepted.
        assertEquals(LoginActivity.class.getName(), AppHost.started(reset).getComponent().getClassName());
        assertEquals("0", login("mum@example.org", "newpass"));
        assertEquals("-3", login("mum@example.org", "oldpass"));
    }

    /**
     * Waits for push binding before switching to the "more" tab, so that request has ended before
     * the tab is used.
     */
    private HomeActivity home(int accountid) throws Exception {
        HomeActivity home = AppHost.launch(HomeActivity.class, new Intent());
        AppHost.waitFor(() -> backend.pushSign(accountid) == 1);
        ((RadioGroup) home.findViewById(R.id.rg_group)).check(R.id.rb_more);
        return home;
    }

    @Test
    public void autoLoginFetchesTheMembers() throws Exception {
        // HomeActivity is launched directly; acCountId matching id shows the stored sign-in was
        // picked up.
        int id = AppHost.signedIn("13800004444", "secret4");
        AppHost.member(id, "Grandpa");
        AppHost.launch(HomeActivity.class, new Intent());
        // Members arrive asynchronously; exactly one is expected, the one added by member.
        AppHost.waitFor(() -> MyApplication.params.size() == 1);
        assertEquals("Grandpa", MyApplication.params.get(0).getName());
        assertEquals(String.valueOf(id), MyApplication.acCountId);
    }

    @Test
    public void changePasswordFromTheMoreTab() throws Exception {
        int id = AppHost.signedIn("13800005555", "secret5");
        HomeActivity home = home(id);
        click(home, R.id.rl_reset_pwd);
        Activity change = AppHost.follow(home);
        assertTrue(change instanceof ChangePwdActivity);
        type(change, R.id.et_old_pwd, "wrong55");
        type(change, R.id.et_new_pwd, "secret55");
        type(change, R.id.et_pwd_confirm, "secret55");
        click(change, R.id.ll_change_sure);
        // The first attempt uses a wrong old password and must end in old_pwd_error.
        waitForToast(R.string.old_pwd_error);
        type(change, R.id.et_old_pwd, "secret5");
        click(change, R.id.ll_change_sure);
        // Success closes the screen; the check repeats because the reply is asynchronous.
        AppHost.waitFor(change::isFinishing);
        assertEquals("0", login("13800005555", "secret55"));
        assertEquals("-3", login("13800005555", "secret5"));
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        int id = AppHost.signedIn("13800006666", "secret6");
        HomeActivity home = home(id);
        click(home, R.id.rl_about);
        Activity about = AppHost.follow(home);
        assertTrue(about instanceof AboutActivity);
        // The shown text must be version_fmt formatted with "1.0".
        assertEquals(about.getString(R.string.version_fmt, "1.0"), ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void welcomeRegistersThePhoneAndHomeOffersANewerVersion() throws Exception {
        // Reboots the host with "1.2" so the version check finds a newer version than "1.0".
        AppHost.shutdown();
        AppHost.boot("1.2");
        Activity welcome = AppHost.launch(WelcomeActivity.class, new Intent());
        // Waits until the new_version preference, the key WebserviceUtils writes after a version
        // reply, holds a value.
        AppHost.waitFor(() -> !"".equals(com.teldario.turgoscope.util.PreferenceUtils.getPrefString(welcome, "new_version", "")));
        AppHost.waitFor(() -> backend.deviceCodes().length == 1);
        // The device registration must have sent exactly this code string, once.
        assertEquals("ZZ-APP-ZZSINO_0011_android_V1.0", backend.deviceCodes()[0]);
        // Moves 1500 ms forward before following the welcome screen to the activity it started.
        AppHost.pass(1500);
        AppHost.follow(welcome);
        // The next screen must show an update dialog naming version "1.2".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(welcome.getString(R.string.update_msg, "1.2"), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void homeOffersNoUpdateWhenTheServerHasThisVersion() throws Exception {
        Activity welcome = AppHost.launch(WelcomeActivity.class, new Intent());
        AppHost.waitFor(() -> !"".equals(com.teldario.turgoscope.util.PreferenceUtils.getPrefString(welcome, "new_version", "")));
        AppHost.pass(1500);
        AppHost.follow(welcome);
        // With the host at "1.0", no alert dialog is created.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void logoutSwitchesPushOffAndForgetsTheAccount() throws Exception {
        int id = AppHost.signedIn("13800007777", "secret7");
        AppHost.member(id, "Kid");
        HomeActivity home = home(id);
        AppHost.waitFor(() -> MyApplication.params.size() == 1);
        click(home, R.id.ll_exit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming logout must switch push off (sign 0) and clear the account id, password,
        // member list and local member rows.
        dialog.findViewById(R.id.textview_right).performClick();
        assertEquals(LoginActivity.class.getName(), AppHost.started(home).getComponent().getClassName());
        assertEquals(0, backend.pushSign(id));
        assertEquals("", UtilSharedPreference.getStringValue(home, "accountid", ""));
        assertEquals("", UtilSharedPreference.getStringValue(home, "password", ""));
        assertTrue(MyApplication.params.isEmpty());
        assertTrue(new com.teldario.turgoscope.db.DatabaseDao(home).findMemberByNumber("13800007777").isEmpty());
    }

    @Test
    public void logoutWorksWhileThePhoneHasNoPushId() throws Exception {
        AppHost.signedIn("13800007778", "secret7");
        // An empty push id checks that logout does not depend on it.
        MyApplication.JPushID = "";
        HomeActivity home = AppHost.launch(HomeActivity.class, new Intent());
        ((RadioGroup) home.findViewById(R.id.rg_group)).check(R.id.rb_more);
        // Waits until the exit row is visible before clicking it.
        AppHost.waitFor(() -> home.findViewById(R.id.ll_exit).getVisibility() == View.VISIBLE);
        click(home, R.id.ll_exit);
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_right).performClick();
        assertEquals(LoginActivity.class.getName(), AppHost.started(home).getComponent().getClassName());
        assertEquals("", UtilSharedPreference.getStringValue(home, "accountid", ""));
    }

    @Test
    public void localeChangeBindsThePushDeviceAgain() throws Exception {
        int id = AppHost.signedIn("13800008888", "secret8");
        HomeActivity home = home(id);
        // Switches push off on the backend directly, so a later sign of 1 can only come from
        // binding again after the locale broadcast.
        AppHost.call("on_off_jpush", new JSONObject().put("accountid", id).put("device", MyApplication.JPushID).put("sign", 0));
        home.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        AppHost.waitFor(() -> backend.pushSign(id) == 1);
        // The locale change also finishes the home screen and leaves a non-empty push id.
        assertTrue(home.isFinishing());
        assertFalse(MyApplication.JPushID.isEmpty());
    }
}
