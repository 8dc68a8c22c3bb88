/*
 * Drives MainActivity under Robolectric by tapping the buttons and spinners of whatever screen is
 * visible, then checks both the list rows and the CSV files the app keeps under external storage.
 * Tests seed coupons straight into those files with saveCoupons and open the app with launch.
 * Every click and select idles the main looper afterwards, so posted work has finished before
 * anything is asserted. rows and row read the first visible ListView, whose child 0 is the header
 * holding the sort and add buttons. errorMessage reads and clears the latest alert dialog, and
 * NoticeTest reuses the static helpers.
 */
package jp.eldeza.apli.couponlimitmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Robolectric's application: its shadow grants permissions and its package manager supplies
     * the launcher intent the tests start from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Saves coupons as the app keeps them: index 0 is the working coupon, then one file a coupon. */
    static void saveCoupons(CouponInfo... coupons) {
        HashMap<String, String> config = new HashMap<String, String>();
        // The count includes slot 0, so two coupons give "3" and none gives "1".
        config.put("cpn_max", "" + (coupons.length + 1));
        CouponInfo.writeConfigFile(config);
        new CouponInfo().save(0);
        for (int i = 0; i < coupons.length; i++) {
            // Argument i lands in slot i + 1, which is why tests read the first seeded coupon back
            // from "coupon1".
            coupons[i].save(i + 1);
        }
    }

    static String readFile(String name) throws Exception {
        // The file sits in CouponLimitManager under the external storage directory and is decoded
        // as UTF-8; reading a file the app never wrote throws.
        File f = new File(Environment.getExternalStorageDirectory(), "CouponLimitManager/" + name + ".csv");
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static Calendar monthsFromNow(int months) {
        // Pinning the day to the 1st keeps the result independent of today's day. Only its year,
        // month and month length are used, and tests treat spinner position n as the month n
        // months from now.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, months);
        return cal;
    }

    /** Starts the app from the manifest's launcher intent with the storage permission granted. */
    private MainActivity launch() {
        // Granting before the build keeps the activity from requesting the permission and waiting
        // for an answer, as the first test shows it otherwise does.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume; the idle after it flushes what those steps
        // posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task queued on the main looper, including selection callbacks and posted UI
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(activity.findViewById(android.R.id.content), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // isShown drops widgets of screens that are not current. This keeps list indices such as
        // spinners.get(2) tied to the visible screen.
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        // A Spinner is itself a ViewGroup; not descending into it keeps the item view it shows out
        // of the results.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    static Button button(Activity activity, String text) {
        for (Button b : views(activity, Button.class)) {
            // Both ASCII and full-width spaces are stripped, so the header's spaced add label
            // still matches "追加".
            if (b.getText().toString().replace(" ", "").replace("　", "").equals(text)) {
                return b;
            }
        }
        // A caller that clicks a missing label then fails with a NullPointerException inside
        // click.
        return null;
    }

    static void click(View view) {
        // performClick returns true only when a click listener ran, so a button with no handler
        // fails here.
        assertTrue(view.performClick());
        idle();
    }

    static void click(Activity activity, String text) {
        click(button(activity, text));
    }

    static void select(Spinner spinner, int position) {
        // The selection listener is delivered through the looper, so without the idle the next
        // step would see the old value.
        spinner.setSelection(position);
        idle();
    }

    /** The coupon rows as the list shows them, header row left out. */
    static List<String> rows(Activity activity) {
        ListView lv = views(activity, ListView.class).get(0);
        List<String> texts = new ArrayList<String>();
        // Starts at 1 to skip the header child at position 0.
        for (int i = 1; i < lv.getChildCount(); i++) {
            texts.add(((TextView) lv.getChildAt(i).findViewById(R.id.tvData)).getText().toString());
        }
        return texts;
    }

    static View row(Activity activity, int position, int id) {
        // Position 0 is the header row, so position 1 reaches the first coupon.
        return views(activity, ListView.class).get(0).getChildAt(position).findViewById(id);
    }

    static String errorMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Asserting the title makes sure the dialog read is the input-error dialog.
        assertEquals("入力エラー", shadowOf(dialog).getTitle().toString());
        String msg = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        // Resetting ensures the next call cannot return this same dialog again; a missing new
        // dialog then fails instead.
        ShadowAlertDialog.reset();
        return msg;
    }

    @Test
    public void startListsSavedCouponsAndClosesWithoutPermission() {
        saveCoupons(new CouponInfo(11, 0, 0, 0, 2027, 1, 31, 0, 0, 2027, 1, 28, 9, 0),
                new CouponInfo(12, 0, 0, 0, 2027, 3, 15, 1, 4, 2027, 3, 10, 9, 0));
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        // refused: the activity waits for the answer, then closes
        MainActivity refused = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The permission is requested during create, and the activity stays open until the result
        // arrives.
        assertEquals(storage[0], shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(refused.isFinishing());
        refused.onRequestPermissionsResult(1000, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        // granted: the activity starts again and lists the saved coupons
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        shadowOf(app).grantPermissions(storage);
        controller.get().onRequestPermissionsResult(1000, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        MainActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        // Header buttons live in list child 0, read through row with position 0.
        assertEquals("期限順", ((Button) row(activity, 0, R.id.btnLimitDateSort)).getText().toString());
        assertEquals("登録順", ((Button) row(activity, 0, R.id.btnRegistDateSort)).getText().toString());
        assertTrue(((Button) row(activity, 0, R.id.btnAdd)).getText().toString().contains("追 加"));
        List<String> rows = rows(activity);
        assertEquals(2, rows.size());
        assertEquals(" 割引券[飲食]クーポン\n有効期限：2027年1月31日", rows.get(0));
        assertEquals(" 無料券[宿泊]クーポン\n有効期限：2027年3月15日", rows.get(1));
        assertEquals(View.VISIBLE, row(activity, 1, R.id.btnDel).getVisibility());
        // Listing the coupons also leaves a scheduled alarm behind.
        assertNotNull(shadowOf(app.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void addCouponThroughTheScreensSavesItAndListsIt() throws Exception {
        MainActivity activity = launch();
        click(activity, "追加");
        // Going back from the first entry screen returns to an empty list without saving anything.
        click(activity, "戻る");
        assertEquals(0, rows(activity).size());
        click(activity, "追加");

        click(activity, "無料券");
        click(activity, "宿泊");
        // The chosen category buttons turn blue and the others stay black. The checks after going
        // back and forth show the choice is kept.
        assertEquals(Color.BLUE, button(activity, "無料券").getCurrentTextColor());
        assertEquals(Color.BLACK, button(activity, "割引券").getCurrentTextColor());
        assertEquals(Color.BLUE, button(activity, "宿泊").getCurrentTextColor());
        click(activity, "次へ");
        click(activity, "戻る");
        assertEquals(Color.BLUE, button(activity, "無料券").getCurrentTextColor());
        click(activity, "次へ");

        // limit: the last day of next month (末日); notice 3 days before it
        List<Spinner> spinners = views(activity, Spinner.class);
        select(spinners.get(2), 1);
        select(spinners.get(3), 0);
        select(spinners.get(4), 2);
        click(activity, "次へ");
        click(activity, "戻る");
        click(activity, "次へ");

        // On the detail screen, spinners 2 and 3 set the notice hour and minute. Hour position 10
        // becomes 10 and minute position 6 becomes 30, as saved[12] and saved[13] show, so minutes
        // go in steps of 5.
        spinners = views(activity, Spinner.class);
        select(spinners.get(2), 10);
        select(spinners.get(3), 6);
        click(activity, "登録");

        Calendar limit = monthsFromNow(1);
        int last = limit.getActualMaximum(Calendar.DAY_OF_MONTH);
        // This is the expected label, for example a next month of 30 days gives day 30.
        String limitText = limit.get(Calendar.YEAR) + "年" + (limit.get(Calendar.MONTH) + 1) + "月" + last + "日";
        assertEquals(1, rows(activity).size());
        assertEquals(" 無料券[宿泊]クーポン\n有効期限：" + limitText, rows(activity).get(0));

        // One saved coupon plus slot 0 makes the count 2.
        assertEquals("2,\n", readFile("config"));
        String[] saved = readFile("coupon1").split(",");
        // Fields 7 and 8 are the two category choices, field 6 the limit day, and fields 11 to 13
        // the notice day, hour and minute. For a 30-day month the limit is 30 and the notice day
        // is 27.
        assertEquals("1", saved[7]);
        assertEquals("4", saved[8]);
        assertEquals("" + last, saved[6]);
        assertEquals("" + (last - 3), saved[11]);
        assertEquals("10", saved[12]);
        assertEquals("30", saved[13]);
    }

    @Test
    public void badInputShowsTheErrorDialogAndSavesNothing() throws Exception {
        MainActivity activity = launch();
        click(activity, "追加");
        click(activity, "次へ");
        List<Spinner> spinners = views(activity, Spinner.class);
        // These positions follow the limit screen's visible order: start month and day, limit
        // month and day, days before, then notice month and day.
        Spinner startMonth = spinners.get(0), startDay = spinners.get(1), limitMonth = spinners.get(2),
                limitDay = spinners.get(3), daysBefore = spinners.get(4), noticeMonth = spinners.get(5);
        List<RadioButton> radios = views(activity, RadioButton.class);

        // day 31 of a 30-day month
        int month30 = 0;
        // Counts months forward from now to the first month that has 30 days.
        while (monthsFromNow(month30).getActualMaximum(Calendar.DAY_OF_MONTH) != 30) {
            month30++;
        }
        select(limitMonth, month30);
        // Position 0 is the last day, so position 31 asks for day 31.
        select(limitDay, 31);
        click(activity, "次へ");
        assertEquals("入力内容に異常があります。\n> 有効期限日が異常です", errorMessage());

        // the limit (end of this month) before the start (the 1st of next month)
        select(startMonth, 2);
        select(startDay, 0);
        select(limitMonth, 0);
        select(limitDay, 0);
        click(activity, "次へ");
        assertTrue(errorMessage().endsWith("有効期限日が有効開始日以前にあります"));
        // Restoring the start month keeps this error from masking the checks that follow.
        select(startMonth, 0);

        // a notice date after the limit
        click(radios.get(1));
        select(noticeMonth, 1);
        click(activity, "次へ");
        assertTrue(errorMessage().endsWith("通知予約日が有効期限日の後にあります"));
        select(noticeMonth, month30);
        select(spinners.get(6), 30);
        click(activity, "次へ");
        assertTrue(errorMessage().endsWith("通知予約日が異常です"));

        // one day before a limit of today is already past
        click(radios.get(0));
        // Limit day position n is day n, so this sets the limit to today.
        select(limitDay, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        select(daysBefore, 0);
        click(activity, "次へ");
        assertTrue(errorMessage().endsWith("通知予約日が現在以前にあります"));

        // the detail screen: a notice on day 31 of a 30-day month
        select(limitMonth, 1);
        select(limitDay, 0);
        click(activity, "次へ");
        spinners = views(activity, Spinner.class);
        select(spinners.get(0), month30);
        select(spinners.get(1), 30);
        click(activity, "登録");
        assertTrue(errorMessage().endsWith("通知予約日が異常です"));

        // The config still counts only slot 0, and no coupon file was written.
        assertEquals("0,\n", readFile("config"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "CouponLimitManager/coupon1.csv").exists());
    }

    @Test
    public void editingACouponSavesTheNewNoticeTimeInPlace() throws Exception {
        Calendar limit = monthsFromNow(2);
        CouponInfo first = new CouponInfo();
        // The trailing true is the flag stored as field 20. The notice falls on day 10 of a month
        // two months ahead.
        first.set(21, 0, 0, 0, limit.get(Calendar.YEAR), limit.get(Calendar.MONTH) + 1, 20, 2, 1,
                limit.get(Calendar.YEAR), limit.get(Calendar.MONTH) + 1, 10, 9, 0, 2026, 1, 1, 0, 0, 0, true);
        CouponInfo second = new CouponInfo(22, 0, 0, 0, 2027, 1, 31, 0, 0, 2027, 1, 28, 9, 0);
        saveCoupons(first, second);
        MainActivity activity = launch();

        // Tapping a row's text opens that coupon's detail screen, where a delete button appears.
        click(row(activity, 1, R.id.tvData));
        assertNotNull(button(activity, "削除"));
        List<Spinner> spinners = views(activity, Spinner.class);
        select(spinners.get(2), 15);
        // Minute position 3 gives 15 in 5-minute steps.
        select(spinners.get(3), 3);
        click(activity, "登録");

        assertEquals(2, rows(activity).size());
        String[] saved = readFile("coupon1").split(",");
        // The edit rewrites slot 1 in place: it keeps id 21 and notice day 10, takes the new time,
        // and clears the flag. Slot 2 stays untouched.
        assertEquals("21", saved[0]);
        assertEquals("10", saved[11]);
        assertEquals("15", saved[12]);
        assertEquals("15", saved[13]);
        assertEquals("false", saved[20]);
        assertTrue(readFile("coupon2").startsWith("22,"));
    }

    @Test
    public void deleteOnARowAndOnTheDetailScreenRemovesTheCoupon() throws Exception {
        saveCoupons(new CouponInfo(31, 0, 0, 0, 2027, 1, 31, 0, 0, 2027, 1, 28, 9, 0),
                new CouponInfo(32, 0, 0, 0, 2027, 3, 15, 1, 4, 2027, 3, 10, 9, 0));
        MainActivity activity = launch();

        // Deleting the first coupon shifts the next one down, so coupon 32 now sits in coupon1 and
        // the count drops from 3 to 2.
        click(row(activity, 1, R.id.btnDel));
        assertEquals(1, rows(activity).size());
        assertTrue(rows(activity).get(0).contains("無料券[宿泊]"));
        assertEquals("2,\n", readFile("config"));
        assertTrue(readFile("coupon1").startsWith("32,"));

        // The second deletion runs through the detail screen and leaves only slot 0 counted.
        click(row(activity, 1, R.id.tvData));
        click(activity, "削除");
        assertEquals(0, rows(activity).size());
        assertEquals("1,\n", readFile("config"));
    }

    private static CouponInfo coupon(int attr1, int limitMonth, int registMonth) {
        CouponInfo ci = new CouponInfo();
        // attr1 picks the label's first character, shown by the test below: 0 gives 割, 1 gives 無
        // and 2 gives 抽. Limits fall on day 1 of limitMonth in 2027, and registrations on day 1 of
        // registMonth in 2026.
        ci.set(40 + attr1, 0, 0, 0, 2027, limitMonth, 1, attr1, 0, 2027, 1, 1, 9, 0, 2026, registMonth, 1, 0, 0, 0, false);
        return ci;
    }

    private static String order(Activity activity) {
        StringBuilder sb = new StringBuilder();
        for (String row : rows(activity)) {
            // Index 1 is used because each row text starts with a space.
            sb.append(row.charAt(1));
        }
        return sb.toString();
    }

    @Test
    public void sortButtonsToggleTheOrderAndTheOrderIsKeptAfterARestart() {
        // 割 limit March, registered first; 無 limit February; 抽 limit June, registered last
        saveCoupons(coupon(0, 3, 1), coupon(1, 2, 2), coupon(2, 6, 3));
        MainActivity activity = launch();
        // Before any tap, the rows follow slot order.
        assertEquals("割無抽", order(activity));

        // the saved sortFlg starts at LIMIT_ASC, so the first tap gives the earliest limit first
        click(row(activity, 0, R.id.btnLimitDateSort));
        assertEquals("無割抽", order(activity));
        click(row(activity, 0, R.id.btnLimitDateSort));
        assertEquals("抽割無", order(activity));
        // The first tap on the registration sort gives the latest registration first. Each further
        // tap flips the direction.
        click(row(activity, 0, R.id.btnRegistDateSort));
        assertEquals("抽無割", order(activity));
        click(row(activity, 0, R.id.btnRegistDateSort));
        assertEquals("割無抽", order(activity));
        click(row(activity, 0, R.id.btnRegistDateSort));
        assertEquals("抽無割", order(activity));

        // A fresh activity after finishing must restore the last registration-descending order
        // from storage, and its next tap flips it back to ascending.
        activity.finish();
        activity = launch();
        assertEquals("抽無割", order(activity));
        click(row(activity, 0, R.id.btnRegistDateSort));
        assertEquals("割無抽", order(activity));
    }

    @Test
    public void menuShowsThePrivacyPolicyAndTheHomePageInTheWebView() {
        MainActivity activity = launch();
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("プライバシーポリシー", menu.getItem(0).getTitle().toString());

        // The first menu item loads the privacy page with JavaScript off; the second loads the
        // home page with it on.
        activity.onOptionsItemSelected(menu.getItem(0));
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://coupon.example/android_appli/ex/privacy_policy.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.getSettings().getJavaScriptEnabled());

        activity.onOptionsItemSelected(menu.getItem(1));
        webView = activity.findViewById(R.id.webview);
        assertEquals("https://coupon.example/home/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }
}
