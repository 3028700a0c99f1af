/*
 * Covers the members tab, the add and edit screen with its pickers, and a few Tools date helpers.
 * Tests sign in an account, seed members through AppHost.call, open home on the members tab, and
 * move to started screens with AppHost.follow. Robolectric does not pass activity results between
 * screens here, so each test hands results back with receiveResult. Results are checked on screen,
 * in MyApplication.params, in the local DatabaseDao table, and on the backend through get_member.
 */
package com.teldario.turgoscope;

import static com.teldario.turgoscope.AppHost.backend;
import static com.teldario.turgoscope.AppHost.click;
import static com.teldario.turgoscope.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teldario.turgoscope.activity.AddMemberActivity;
import com.teldario.turgoscope.activity.EditNicknameActivity;
import com.teldario.turgoscope.activity.HomeActivity;
import com.teldario.turgoscope.adapter.MembersAdapter;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.bean.MemberBean;
import com.teldario.turgoscope.db.DatabaseDao;
import com.teldario.turgoscope.util.LoadingDialog;
import com.teldario.turgoscope.util.Tools;
import com.teldario.turgoscope.view.NoScrollViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MembersTest {
    /**
     * Set by each test through signedIn. homeOnMembers and serverMembers read it, so it must be
     * set before they are called.
     */
    private int accountId;

    @Before
    public void setUp() throws Exception {
        AppHost.boot("1.0");
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    private HomeActivity homeOnMembers(int members) throws Exception {
        HomeActivity home = AppHost.launch(HomeActivity.class, new Intent());
        // Waits for the backend's pushSign count to reach 1 and for the expected member count.
        // Pass 0 when no member was seeded.
        AppHost.waitFor(() -> backend.pushSign(accountId) == 1 && MyApplication.params.size() == members);
        ((RadioGroup) home.findViewById(R.id.rg_group)).check(R.id.rb_member);
        // Gives the tab switch 100 ms to settle before tests look at the list.
        AppHost.pass(100);
        return home;
    }

    private JSONArray serverMembers() throws Exception {
        // get_member is sent with the MD5 of "secret1", the same password signedIn saved, so every
        // test must sign in with it.
        return AppHost.call("get_member", new JSONObject().put("accountid", accountId)
                .put("password", Tools.getMd5Value("secret1"))).getJSONArray("params");
    }

    private static String rowText(Activity home, int row, int id) {
        ListView list = (ListView) home.findViewById(R.id.lv_members);
        // Builds the row fresh from the adapter rather than reading a laid-out child, so the
        // latest adapter data is what gets read.
        View item = list.getAdapter().getView(row, null, list);
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static PopupWindow popup() {
        // The date picker and the weight ruler open as popups; this returns the newest one.
        return shadowOf(AppHost.app()).getLatestPopupWindow();
    }

    /** Opens the nickname screen from the member screen and brings its answer back. */
    private static void nickname(Activity member, String name) throws Exception {
        click(member, R.id.rl_set_name);
        // started only peeks at the intent, so follow can still take it. asked is kept so the
        // result can be routed back to it.
        Intent asked = AppHost.started(member);
        Activity edit = AppHost.follow(member);
        assertTrue(edit instanceof EditNicknameActivity);
        type(edit, R.id.et_nickname, name);
        click(edit, R.id.tv_save);
        // Hands EditNicknameActivity's result code and intent to the calling screen by hand.
        shadowOf(member).receiveResult(asked, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    @Test
    public void homeTabsSwitchPagesOnlyByTheirButtonsAndBackTwiceLeaves() throws Exception {
        accountId = AppHost.signedIn("13811110000", "secret1");
        AppHost.member(accountId, "Dad");
        HomeActivity home = homeOnMembers(1);
        NoScrollViewPager pager = (NoScrollViewPager) home.findViewById(R.id.nvp_pager);
        assertEquals(0, pager.getCurrentItem());
        ((RadioGroup) home.findViewById(R.id.rg_group)).check(R.id.rb_more);
        // More is page index 3.
        assertEquals(3, pager.getCurrentItem());
        MotionEvent swipe = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0);
        // A move event must be refused by both intercept and touch, so pages change only through
        // the tab buttons.
        assertFalse(pager.onInterceptTouchEvent(swipe) || pager.onTouchEvent(swipe));
        // After loading, the account's member is also kept in the local table under the phone
        // number.
        assertEquals(1, new DatabaseDao(home).findMemberByNumber("13811110000").size());
        // The first back press only shows the exit tip; the second finishes the activity.
        home.onBackPressed();
        assertEquals(home.getString(R.string.tip_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aPushMessageOpensTheRecordsTab() throws Exception {
        accountId = AppHost.signedIn("13811110001", "secret1");
        // The "Jpsh_Message" action opens page index 2.
        HomeActivity home = AppHost.launch(HomeActivity.class, new Intent("Jpsh_Message"));
        assertEquals(2, ((NoScrollViewPager) home.findViewById(R.id.nvp_pager)).getCurrentItem());
    }

    @Test
    public void aFetchThatFailsOfflineClosesTheLoadingDialog() throws Exception {
        accountId = AppHost.signedIn("13811110009", "secret1");
        // MyApplication's statics are set here as well as the saved preferences.
        MyApplication.phoneNumber = "13811110009";
        MyApplication.acCountId = String.valueOf(accountId);
        MyApplication.password = Tools.getMd5Value("secret1");
        // The backend is down and the network is null, so the member fetch at launch must fail;
        // the test checks only that the loading dialog closes.
        backend.stop();
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppHost.launch(HomeActivity.class, new Intent());
        // The loading dialog is already showing when launch returns.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog);
        AppHost.waitFor(() -> !loading.isShowing());
    }

    @Test
    public void addWithoutLoginAsksToLogIn() throws Exception {
        // No signedIn call, so no account is saved.
        HomeActivity home = AppHost.launch(HomeActivity.class, new Intent());
        ((RadioGroup) home.findViewById(R.id.rg_group)).check(R.id.rb_member);
        click(home, R.id.iv_add);
        assertEquals(home.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addAMemberWithItsPickers() throws Exception {
        accountId = AppHost.signedIn("13811110002", "secret1");
        HomeActivity home = homeOnMembers(0);
        click(home, R.id.iv_add);
        Intent asked = AppHost.started(home);
        Activity add = AppHost.follow(home);
        assertTrue(add instanceof AddMemberActivity);
        click(add, R.id.ll_save);
        // Saving with no field filled in shows need_complete.
        assertEquals(add.getString(R.string.need_complete), ShadowToast.getTextOfLatestToast());

        nickname(add, "Nana");
        click(add, R.id.rl_set_sex);
        // Female here is stored as gender 2, as checked below.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_female).performClick();
        click(add, R.id.rl_set_bir);
        ((DatePicker) popup().getContentView().findViewById(R.id.datepicker)).updateDate(1950, 4, 12);
        popup().getContentView().findViewById(R.id.data_sure).performClick();
        assertEquals("1950-05-12", ((TextView) add.findViewById(R.id.tv_bir)).getText().toString());
        click(add, R.id.rl_set_weight);
        View ruler = popup().getContentView();
        // Lets the popup lay out; before that its width, and so the step below, would be 0.
        AppHost.pass(100);
        // The ruler image's width divided by 205 is taken as one step. Scrolling to 58 steps plus
        // half a step, then letting the scroller task run for 500 ms, gives the 58kg the test
        // asserts.
        int step = ruler.findViewById(R.id.iv_memsure).getMeasuredWidth() / 205;
        com.teldario.turgoscope.view.ObservableHorizontalScrollView scroll =
                (com.teldario.turgoscope.view.ObservableHorizontalScrollView) ruler.findViewById(R.id.weight_scrollview);
        scroll.scrollTo(step * 58 + step / 2, 0);
        scroll.startScrollerTask();
        AppHost.pass(500);
        ruler.findViewById(R.id.iv_weight_ok).performClick();
        assertEquals("58kg", ((TextView) add.findViewById(R.id.tv_weight)).getText().toString());
        click(add, R.id.rl_set_icon);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_sheet_items)).getChildAt(0).performClick();
        Intent camera = shadowOf(add).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // After the camera result, the screen asks for a crop.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(add).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        String before = ((AddMemberActivity) add).getAvatar();
        // A crop result with no "data" bitmap leaves the avatar as it was.
        shadowOf(add).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("crop", "true"));
        assertTrue(before.equals(((AddMemberActivity) add).getAvatar()));
        Bitmap photo = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        // A 150×150 bitmap in "data" sets the avatar; the backend must later hold the same value.
        shadowOf(add).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        String avatar = ((AddMemberActivity) add).getAvatar();

        click(add, R.id.ll_save);
        AppHost.waitFor(add::isFinishing);
        // Handing the result back to home makes it reload the members.
        shadowOf(home).receiveResult(asked, Activity.RESULT_OK, null);
        // Waits until the one member in params carries a positive id.
        AppHost.waitFor(() -> MyApplication.params.size() == 1 && MyApplication.params.get(0).getMemberid() > 0);
        JSONObject saved = serverMembers().getJSONObject(0);
        assertEquals("Nana", saved.getString("name"));
        assertEquals(2, saved.getInt("gender"));
        assertEquals(58, saved.getInt("weight"));
        // The birthday is stored as a long and converted back for comparison.
        assertEquals("1950-05-12", Tools.convertTotime2(saved.getLong("birthday")));
        assertEquals(avatar, saved.getString("avatar"));
        assertFalse(avatar.isEmpty());
        assertEquals("Nana", new DatabaseDao(home).findMemberByNumber("13811110002").get(0).getName());
        assertEquals("Nana", rowText(home, 0, R.id.tv_member_name));
        assertEquals(1, ((android.support.v4.view.ViewPager) home.findViewById(R.id.vp_icons)).getAdapter().getCount());
        assertEquals("Nana", ((TextView) home.findViewById(R.id.tv_user_name)).getText().toString());
    }

    @Test
    public void addRefusesATakenNameAndWorksOnlyOnline() throws Exception {
        accountId = AppHost.signedIn("13811110003", "secret1");
        AppHost.member(accountId, "Dad");
        HomeActivity home = homeOnMembers(1);
        click(home, R.id.iv_add);
        Activity add = AppHost.follow(home);
        nickname(add, "Dad");
        ConnectivityManager cm = (ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // Offline, save only shows no_network.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(add, R.id.ll_save);
        assertEquals(add.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        click(add, R.id.ll_save);
        // Online, the backend refuses the taken name; the toast comes from another thread. The
        // screen stays open and the backend still has one member.
        AppHost.waitFor(() -> add.getString(R.string.member_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        assertEquals(1, serverMembers().length());
    }

    private Activity editFirstMember(HomeActivity home) throws Exception {
        ListView list = (ListView) home.findViewById(R.id.lv_members);
        // Reads a laid-out child, which needs the pass in homeOnMembers.
        list.getChildAt(0).findViewById(R.id.iv_edit).performClick();
        Activity edit = AppHost.follow(home);
        assertTrue(edit instanceof AddMemberActivity);
        return edit;
    }

    @Test
    public void editAMemberFromItsRow() throws Exception {
        accountId = AppHost.signedIn("13811110004", "secret1");
        AppHost.member(accountId, "Dad");
        // Mum gets a birthday and weight so the edit screen has values to prefill.
        int mum = AppHost.call("add_member", new JSONObject().put("accountid", accountId).put("name", "Mum").put("gender", 2)
                .put("birthday", Tools.getlongTime("1960-03-04")).put("height", 160).put("weight", 55).put("avatar", ""))
                .getJSONArray("params").getJSONObject(0).getInt("memberid");
        HomeActivity home = homeOnMembers(2);
        ListView list = (ListView) home.findViewById(R.id.lv_members);
        // Row 1 is Mum, following the order of params.
        list.getChildAt(1).findViewById(R.id.iv_edit).performClick();
        Activity edit = AppHost.follow(home);
        assertEquals("1960-03-04", ((TextView) edit.findViewById(R.id.tv_bir)).getText().toString());
        assertEquals("55kg", ((TextView) edit.findViewById(R.id.tv_weight)).getText().toString());
        nickname(edit, "Mother");
        click(edit, R.id.ll_save);
        AppHost.waitFor(edit::isFinishing);
        // Dad stays first, and Mum keeps her id on the backend, so the edit changed her record
        // instead of adding one.
        AppHost.waitFor(() -> "Mother".equals(MyApplication.params.get(1).getName()));
        assertEquals("Dad", MyApplication.params.get(0).getName());
        assertEquals("Mother", serverMembers().getJSONObject(1).getString("name"));
        assertEquals(mum, serverMembers().getJSONObject(1).getInt("memberid"));
        assertEquals("1960-03-04", Tools.convertTotime2(serverMembers().getJSONObject(1).getLong("birthday")));
        assertEquals("Mother", new DatabaseDao(home).findMemberByNumber("13811110004").get(1).getName());
        AppHost.pass(100);
        assertEquals("Mother", rowText(home, 1, R.id.tv_member_name));
    }

    @Test
    public void deleteAMemberFromTheEditScreen() throws Exception {
        accountId = AppHost.signedIn("13811110005", "secret1");
        int dad = AppHost.member(accountId, "Dad");
        // A reading for Dad must be gone too once he is deleted.
        AppHost.call("add_bloodpressure", new JSONObject().put("accountid", accountId).put("memberid", dad)
                .put("datetime", System.currentTimeMillis()).put("bloodpressure_high", 120).put("bloodpressure_low", 80)
                .put("heart_rate", 70));
        HomeActivity home = homeOnMembers(1);
        Activity edit = editFirstMember(home);
        // The delete button is visible when an existing member is edited.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tv_delete).getVisibility());
        click(edit, R.id.tv_delete);
        AppHost.waitFor(edit::isFinishing);
        AppHost.waitFor(() -> MyApplication.params.isEmpty());
        assertEquals(0, serverMembers().length());
        assertEquals(0, backend.readingCount(dad));
        assertTrue(new DatabaseDao(home).findMemberByNumber("13811110005").isEmpty());
        // With no member left, the name field on home shows no_member.
        AppHost.waitFor(() -> home.getString(R.string.no_member).equals(
                ((TextView) home.findViewById(R.id.tv_user_name)).getText().toString()));
        assertEquals(0, ((ListView) home.findViewById(R.id.lv_members)).getAdapter().getCount());
    }

    @Test
    public void infoLineShowsAgeHeightAndWeightThatAreSet() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -30);
        // One day short of 30 years. Calendar months start at 0, hence the +1, and formatTime pads
        // the date, so the age is 29.
        c.add(Calendar.DAY_OF_MONTH, 1);
        String notYet30 = Tools.formatTime(c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH));
        assertEquals(29, (int) Tools.getOlde(notYet30).get("year"));
        ArrayList<MemberBean.Params> members = new ArrayList<>();
        // A has a 170.6 height and zero weight. B has zero birthday and height and a weight of 60.
        members.add(new MemberBean.Params(1, 1, "A", 1, Long.parseLong(Tools.getlongTime(notYet30)), 170.6f, 0, ""));
        members.add(new MemberBean.Params(1, 2, "B", 2, 0, 0, 60, ""));
        MembersAdapter adapter = new MembersAdapter(members, null);
        ListView parent = new ListView(AppHost.app());
        Context ctx = AppHost.app();
        String first = ((TextView) adapter.getView(0, null, parent).findViewById(R.id.tv_member_infos)).getText().toString();
        String second = ((TextView) adapter.getView(1, null, parent).findViewById(R.id.tv_member_infos)).getText().toString();
        // Height is shown as whole centimetres, 170.6 as 170cm, and zero fields are left out, so B
        // shows only its weight.
        assertEquals("29" + ctx.getString(R.string.year_old) + "/" + ctx.getString(R.string.height) + "170cm", first);
        assertEquals(ctx.getString(R.string.weight) + "60kg", second);
    }

    @Test
    public void birthdayRoundTripsThroughThePickerText() {
        // formatTime pads "1990-5-2" to "1990-05-02". getlongTime followed by convertTotime2 must
        // return that same string.
        String day = Tools.formatTime("1990-5-2");
        assertEquals("1990-05-02", day);
        assertEquals(day, Tools.convertTotime2(Long.parseLong(Tools.getlongTime(day))));
    }
}
