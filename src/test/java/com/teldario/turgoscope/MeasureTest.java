/*
 * Drives HomeActivity's measuring screen under Robolectric, with a MeterStandIn linked over
 * Bluetooth and the backend that AppHost boots fresh before each test and shuts down after it.
 * Most tests start from homeLinkedTo. It signs in an account, adds members on the backend,
 * launches home, waits for the member list, then lets the meter advertise until the app connects.
 * The tests then press start, advance the main looper's clock with AppHost.pass, and check the
 * bytes written to the GATT, the result labels and colours, and how many readings the backend
 * received. The last test skips the meter: it sets the pressures on MyApplication and sends the
 * app's own broadcasts.
 */
package com.teldario.turgoscope;

import static com.teldario.turgoscope.AppHost.backend;
import static com.teldario.turgoscope.AppHost.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teldario.turgoscope.activity.HomeActivity;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.db.DatabaseDao;
import com.teldario.turgoscope.fragment.MeasureFragment;
import com.teldario.turgoscope.standin.MeterStandIn;
import com.teldario.turgoscope.util.BlueTools;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    /**
     * Set by homeLinkedTo or by a direct launch; the view helpers below read from it, so it must
     * be set before they run.
     */
    private HomeActivity home;
    /**
     * Only homeLinkedTo sets this, so only tests that link a meter may use it.
     */
    private MeterStandIn meter;

    @Before
    public void setUp() throws Exception {
        // Resets MyApplication's statics and EventBus's default instance, then starts a new
        // backend. Fixed phone numbers can therefore repeat from test to test.
        AppHost.boot("1.0");
    }

    @After
    public void tearDown() {
        // Closes every launched activity, waits up to 3 s for HomeActivity's watcher threads to
        // end, cancels pending HTTP calls and stops the backend.
        AppHost.shutdown();
    }

    /** Home of a logged-in account with these members, linked to a meter of this name. */
    private int[] homeLinkedTo(String meterName, String... members) throws Exception {
        int account = AppHost.signedIn("13822220000", "secret1");
        int[] ids = new int[members.length];
        for (int i = 0; i < members.length; i++) {
            ids[i] = AppHost.member(account, members[i]);
        }
        home = AppHost.launch(HomeActivity.class, new Intent());
        // Members load on other threads. Both the member count and the backend's pushSign count
        // for this account must reach their values before the meter is linked.
        AppHost.waitFor(() -> MyApplication.params.size() == members.length && backend.pushSign(account) == 1);
        // The address is fixed. The name picks the meter kind, and the tests show that kind
        // changes the start command the app writes.
        meter = new MeterStandIn(meterName, "00:11:22:33:44:55");
        // Keeps the meter advertising until MyApplication.isConnect turns true.
        AppHost.link(meter);
        // isConnect alone does not show that the screen has caught up, so this also waits for the
        // booth icon to switch to the connected drawable.
        AppHost.waitFor(() -> background(R.id.iv_booth) == R.drawable.bluetooth);
        return ids;
    }

    private int background(int id) {
        // Gives the resource id the background was inflated from, so it can be compared with
        // R.drawable constants.
        return shadowOf(home.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private String written() {
        // Reads the last bytes written through the service's GATT as hex. It needs bleService,
        // which exists only after a link.
        return BlueTools.bytesToHexString(shadowOf(MyApplication.bleService.mBluetoothGatt).getLatestWrittenBytes());
    }

    @Test
    public void homeLinksToTheMeterAndTheMoreTabDisconnectsAndConnectsAgain() throws Exception {
        homeLinkedTo(MeterStandIn.NAME_001, "Dad");
        assertEquals(home.getString(R.string.has_connect), text(R.id.tv_connect_status));
        ((RadioGroup) home.findViewById(R.id.rg_group)).check(R.id.rb_more);
        // The connect row lives on the More tab, so the tab is switched first. Tapping it while
        // connected disconnects.
        click(home, R.id.rl_connect);
        AppHost.pass(100);
        assertFalse(MyApplication.isConnect);
        assertEquals(home.getString(R.string.no_connect), text(R.id.tv_connect_status));
        assertEquals(R.drawable.bluetooth_disconnect, background(R.id.iv_booth));
        // Start while disconnected only shows a toast and writes nothing.
        click(home, R.id.iv_start);
        assertEquals(home.getString(R.string.connect_first), ShadowToast.getTextOfLatestToast());
        click(home, R.id.rl_connect);
        // Reconnection is checked on iv_connect_status, a different icon from the booth icon that
        // homeLinkedTo watches.
        AppHost.waitFor(() -> MyApplication.isConnect && background(R.id.iv_connect_status) == R.drawable.bluetooth);
    }

    @Test
    public void meter001MeasuresShowsTheClassAndUploadsOnce() throws Exception {
        int[] ids = homeLinkedTo(MeterStandIn.NAME_001, "Dad");
        meter.setReading(150, 95, 72);
        click(home, R.id.iv_start);
        // For a NAME_001 meter the start command is already written when the click returns; the
        // NAME_002 test has to pass 10 ms first.
        assertEquals("beb001c036", written());
        // 400 ms in, the measurement is still running. The low field shows an interim 60, the dial
        // shows green1, and the button reads stop.
        AppHost.pass(400);
        assertEquals("60", text(R.id.tv_low));
        assertEquals(R.drawable.green1, shadowOf(((ImageView) home.findViewById(R.id.iv_rotate)).getDrawable()).getCreatedFromResId());
        assertEquals(home.getString(R.string.stop), text(R.id.tv_test));
        // At 1300 ms in total, the final 150/95/72 reading is on screen and classed as light
        // pressure in orange.
        AppHost.pass(900);
        assertEquals("150", text(R.id.tv_high));
        assertEquals("95", text(R.id.tv_low));
        assertEquals("72", text(R.id.tv_heart));
        assertEquals(home.getString(R.string.light_pressure), text(R.id.tv_status));
        assertEquals(Color.parseColor("#FE9901"), ((TextView) home.findViewById(R.id.tv_status)).getCurrentTextColor());
        // The upload runs on other threads, so this waits for it. Two more seconds then show that
        // no second upload follows.
        AppHost.waitFor(() -> backend.readingCount(ids[0]) == 1);
        AppHost.pass(2000);
        assertEquals(1, backend.readingCount(ids[0]));
    }

    @Test
    public void meter002MeasuresForTheMemberChosenInThePager() throws Exception {
        int[] ids = homeLinkedTo(MeterStandIn.NAME_002, "Dad", "Mum");
        ViewPager icons = (ViewPager) home.findViewById(R.id.vp_icons);
        // The pager has one page and one dot per member.
        assertEquals(2, icons.getAdapter().getCount());
        assertEquals(2, ((LinearLayout) home.findViewById(R.id.ll_point)).getChildCount());
        assertEquals("Dad", text(R.id.tv_user_name));
        click(home, R.id.iv_right);
        AppHost.pass(100);
        assertEquals(1, icons.getCurrentItem());
        assertEquals("Mum", text(R.id.tv_user_name));
        // A second right tap on the last page stays on index 1.
        click(home, R.id.iv_right);
        assertEquals(1, icons.getCurrentItem());
        meter.setReading(85, 55, 60);
        click(home, R.id.iv_start);
        AppHost.pass(10);
        assertEquals("ffa0", written());
        AppHost.pass(1500);
        assertEquals(home.getString(R.string.low_blood_pressure), text(R.id.tv_status));
        AppHost.waitFor(() -> backend.readingCount(ids[1]) == 1);
        // The reading is stored only under Mum, the member shown in the pager when start was
        // pressed.
        assertEquals(0, backend.readingCount(ids[0]));
        click(home, R.id.iv_left);
        AppHost.pass(100);
        assertEquals("Dad", text(R.id.tv_user_name));
    }

    @Test
    public void stopEndsTheMeasurement() throws Exception {
        int[] ids = homeLinkedTo(MeterStandIn.NAME_002, "Dad");
        // No reading is set here; start is pressed again at 400 ms, while the measurement is still
        // running.
        click(home, R.id.iv_start);
        AppHost.pass(400);
        assertEquals(home.getString(R.string.stop), text(R.id.tv_test));
        click(home, R.id.iv_start);
        AppHost.pass(10);
        // The second press writes this frame. After 3 s more the button is back to start, the
        // status is blank, and nothing was uploaded.
        assertEquals("0000000000000000000000000000000000000000", written());
        AppHost.pass(3000);
        assertEquals(home.getString(R.string.start_test), text(R.id.tv_test));
        assertEquals("", text(R.id.tv_status));
        assertEquals(0, backend.readingCount(ids[0]));
    }

    @Test
    public void aDeviceErrorShowsItsCode() throws Exception {
        homeLinkedTo(MeterStandIn.NAME_002, "Dad");
        // Error code 3 gives a toast that joins test_error and error_code3, and the high field is
        // reset to "000".
        meter.failWith(3);
        click(home, R.id.iv_start);
        AppHost.pass(1500);
        assertEquals(home.getString(R.string.test_error) + home.getString(R.string.error_code3), ShadowToast.getTextOfLatestToast());
        assertEquals("000", text(R.id.tv_high));
    }

    @Test
    public void offlineReadingIsKeptAndUploadedWhenTheNetworkReturns() throws Exception {
        int[] ids = homeLinkedTo(MeterStandIn.NAME_001, "Dad");
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later. A null active network makes the app see
        // itself as offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        meter.setReading(128, 82, 66);
        click(home, R.id.iv_start);
        AppHost.pass(1500);
        assertEquals("128", text(R.id.tv_high));
        DatabaseDao dao = new DatabaseDao(home);
        // Offline, the reading goes to the local table with its member id and not to the backend.
        assertEquals(1, dao.findlocalData().size());
        assertEquals(ids[0], dao.findlocalData().get(0).getMemberid());
        assertEquals(0, backend.readingCount(ids[0]));
        shadowOf(cm).setActiveNetworkInfo(online);
        // Restoring the NetworkInfo notifies no one. Sending CONNECTIVITY_ACTION lets the app
        // upload the stored reading and empty the local table.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.waitFor(() -> backend.readingCount(ids[0]) == 1 && dao.findlocalData().isEmpty());
    }

    /**
     * Counts live threads whose class is declared inside MeasureFragment.
     */
    private static long clocks() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getEnclosingClass() == MeasureFragment.class).count();
    }

    @Test
    public void theClockRunsOnceAndStopsWithTheScreenThatLeavesTheBus() throws Exception {
        homeLinkedTo(MeterStandIn.NAME_001, "Dad");
        // Two refresh broadcasts in a row must still leave one such thread. The real 1200 ms sleep
        // gives threads time to start.
        home.sendBroadcast(new Intent("refresh_member"));
        home.sendBroadcast(new Intent("refresh_member"));
        AppHost.pass(10);
        Thread.sleep(1200);
        assertEquals(1, clocks());
        MeasureFragment measure = (MeasureFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MeasureFragment).findFirst().get();
        // Closing the screens mid-test must end the thread and unregister the fragment from
        // EventBus. tearDown calls shutdown again afterwards.
        AppHost.shutdown();
        Thread.sleep(1200);
        assertEquals(0, clocks());
        assertFalse(EventBus.getDefault().isRegistered(measure));
    }

    @Test
    public void resultsAreClassedByBothPressures() throws Exception {
        // No account and no meter: the classing is driven only by the broadcasts below.
        home = AppHost.launch(HomeActivity.class, new Intent());
        // Each row is high, low, expected label and colour. For example, 85/55 gives low pressure
        // but 85/70 gives normal, and 150/95 gives light but 150/85 gives high, so the low value
        // alone can change the class.
        Object[][] cases = {
                {190, 115, R.string.heavy_pressure, "#F01E1E"},
                {85, 55, R.string.low_blood_pressure, "#4794EE"},
                {120, 80, R.string.normal, "#7CDE56"},
                {85, 70, R.string.normal, "#7CDE56"},
                {150, 95, R.string.light_pressure, "#FE9901"},
                {170, 105, R.string.middinle_pressure, "#FD514C"},
                {150, 85, R.string.high_blood_pressure, "#FE9901"},
                {130, 95, R.string.high_blood_pressure, "#FE9901"},
        };
        for (Object[] c : cases) {
            MyApplication.high_press = (int) c[0];
            MyApplication.low_press = (int) c[1];
            // "testing" then "test_complete" stand for the start and end of a measurement.
            // pass(10) lets the main looper deliver them.
            home.sendBroadcast(new Intent("testing"));
            home.sendBroadcast(new Intent("test_complete"));
            AppHost.pass(10);
            // Prefixes each failure with the pair that failed, e.g. "150/85".
            String at = c[0] + "/" + c[1];
            assertEquals(at, home.getString((int) c[2]), text(R.id.tv_status));
            assertEquals(at, Color.parseColor((String) c[3]), ((TextView) home.findViewById(R.id.tv_status)).getCurrentTextColor());
        }
        assertTrue(home.findViewById(R.id.iv_rotate).getVisibility() == View.VISIBLE);
    }
}
