package com.teldario.turgoscope;

import static com.teldario.turgoscope.AppHost.click;
import static com.teldario.turgoscope.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teldario.turgoscope.activity.HomeActivity;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.standin.MeterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a new phone would and walks a user through it: the launcher screen and its
 * permission prompt, answered Allow, home, registering and logging in, adding a member and
 * measuring with the meter stand-in in range.
 * Prints the texts of each screen and saves its picture under target/screens/. Run it with
 * `mvn test -Dtest=StartApp` (the plain test run skips it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.boot("1.0");
        AppHost.newPhone();
        System.out.println("Backend stand-in at " + AppHost.baseUrl);
        Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        Activity welcome = AppHost.launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        show(welcome, "1-welcome");
        System.out.println("== permission prompt: Allow " + String.join(", ", AppHost.answerPermissions(welcome, true)));
        AppHost.pass(1500);
        Activity home = AppHost.follow(welcome);
        assertTrue(home instanceof HomeActivity);
        assertEquals(4, ((RadioGroup) home.findViewById(R.id.rg_group)).getChildCount());
        show(home, "2-home");

        // Not logged in: the measure tab's name area leads to the login screen, and on to register.
        click(home, R.id.rl_name);
        Activity login = AppHost.follow(home);
        click(login, R.id.ll_register);
        Activity register = AppHost.follow(login);
        type(register, R.id.et_number, "13800000000");
        type(register, R.id.et_pwd, "secret1");
        type(register, R.id.et_pwd_comfirm, "secret1");
        show(register, "3-register");
        click(register, R.id.ll_register_sure);
        AppHost.waitFor(register::isFinishing);
        type(login, R.id.et_number, "13800000000");
        type(login, R.id.et_pwd, "secret1");
        show(login, "4-login");
        click(login, R.id.ll_login);
        AppHost.started(login);
        home = AppHost.follow(login);

        // A member is added on the members tab.
        ((RadioGroup) home.findViewById(R.id.rg_group)).check(R.id.rb_member);
        AppHost.pass(100);
        click(home, R.id.iv_add);
        Activity add = AppHost.follow(home);
        click(add, R.id.rl_set_name);
        Intent asked = AppHost.started(add);
        Activity nickname = AppHost.follow(add);
        type(nickname, R.id.et_nickname, "Grandma");
        click(nickname, R.id.tv_save);
        shadowOf(add).receiveResult(asked, shadowOf(nickname).getResultCode(), shadowOf(nickname).getResultIntent());
        show(add, "5-add-member");
        click(add, R.id.ll_save);
        AppHost.waitFor(() -> MyApplication.params.size() == 1 && MyApplication.params.get(0).getMemberid() > 0);
        AppHost.pass(100);
        show(home, "6-members");

        // The meter comes into range; the user measures on the measure tab.
        MeterStandIn meter = new MeterStandIn(MeterStandIn.NAME_001, "00:11:22:33:44:55");
        meter.setReading(128, 82, 66);
        AppHost.link(meter);
        ((RadioGroup) home.findViewById(R.id.rg_group)).check(R.id.rb_measure);
        AppHost.pass(100);
        click(home, R.id.iv_start);
        AppHost.pass(1500);
        show(home, "7-measured");
        HomeActivity shown = (HomeActivity) home;
        AppHost.waitFor(() -> MyApplication.listDatas.size() == 1);
        ((RadioGroup) shown.findViewById(R.id.rg_group)).check(R.id.rb_record);
        AppHost.pass(100);
        show(home, "8-records");
        ((RadioGroup) shown.findViewById(R.id.rg_group)).check(R.id.rb_more);
        AppHost.pass(100);
        show(home, "9-more");
        AppHost.shutdown();
    }

    /** Prints the texts on the screen and saves its picture. */
    private static void show(Activity activity, String name) throws Exception {
        AppHost.pass(700);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // A page change scrolls as frames are drawn: a first frame ends it, the second is the picture.
        root.draw(new Canvas(bitmap));
        AppHost.pass(100);
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): " + String.join(" | ", texts));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
