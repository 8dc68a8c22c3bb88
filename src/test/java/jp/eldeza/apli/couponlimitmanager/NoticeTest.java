/*
 * Checks the background notice path. A boot broadcast arms a repeating alarm whose PendingIntent
 * starts MainService. The service shows a resident foreground notification, and its intervalProc
 * posts one notification per due coupon, keyed by coupon id. Coupons are seeded through
 * MainActivityTest.saveCoupons. The service's worker thread is read from its private field trd by
 * reflection, and stopWorker ends it so it cannot outlive a test.
 */
package jp.eldeza.apli.couponlimitmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootArmsTheRepeatingAlarmThatStartsMainService() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The boot receiver arms an alarm that repeats every 15000 ms.
        assertEquals(15000L, alarm.getIntervalMs());
        // Firing the alarm's operation records the service start checked next.
        alarm.operation.send();
        assertEquals(new ComponentName(app, MainService.class), shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void serviceRunsInTheForegroundAndNotifiesEachDueCouponOnce() throws Exception {
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        MainService service = controller.get();
        Notification resident = shadowOf(service).getLastForegroundNotification();
        assertEquals("クーポン有効期限管理", resident.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("アプリを開始しました", resident.extras.getString(Notification.EXTRA_TEXT));
        assertSame(service, ((MainService.MainBinder) service.onBind(new Intent())).getService());
        // The worker is stopped so the notifications counted below come only from the explicit
        // intervalProc calls.
        stopWorker(controller);

        // the notice minute is now; two coupons run out next year, the third ran out yesterday
        Calendar now = Calendar.getInstance();
        // After second 50 the test sleeps to just past the next minute, so the notice minute stays
        // current through the pass. At 52 s, for example, it sleeps 9 s.
        if (now.get(Calendar.SECOND) > 50) {
            Thread.sleep((61 - now.get(Calendar.SECOND)) * 1000L);
            now = Calendar.getInstance();
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1, d = now.get(Calendar.DATE);
        int h = now.get(Calendar.HOUR_OF_DAY), min = now.get(Calendar.MINUTE);
        MainActivityTest.saveCoupons(
                new CouponInfo(101, 0, 0, 0, y + 1, m, 1, 1, 2, y, m, d, h, min),
                new CouponInfo(102, 0, 0, 0, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1,
                        yesterday.get(Calendar.DATE), 0, 0, y, m, d, h, min),
                new CouponInfo(103, 1, 1, 0, y + 1, m, 1, 1, 2, y, m, d, h, min));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.cancelAll();
        service.intervalProc();
        // Only coupons 101 and 103 are posted; coupon 102's limit has already passed.
        assertEquals(2, shadowOf(manager).size());
        Notification notice = shadowOf(manager).getNotification(101);
        assertEquals("期限切れ間近のクーポンがあります", notice.tickerText.toString());
        assertEquals("無料券[利用]クーポン", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("有効期限：" + (y + 1) + "年" + m + "月1日", notice.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(app, MainActivity.class), tap.getComponent());
        // The tap intent carries the coupon id as notifi_msg, and opening the activity with it
        // still lists all three coupons.
        assertEquals(101, tap.getIntExtra("notifi_msg", 0));
        assertEquals(103, shadowOf(shadowOf(manager).getNotification(103).contentIntent).getSavedIntent().getIntExtra("notifi_msg", 0));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        MainActivityTest.idle();
        assertEquals(3, MainActivityTest.rows(opened).size());

        manager.cancelAll();
        // A second pass in the same minute posts nothing, so each due coupon is notified once.
        service.intervalProc();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void aFailingPassStillWaitsBeforeTheNextOne() throws Exception {
        // an empty config file holds no cpn_max, so the pass fails
        MainActivityTest.saveCoupons();
        // The file is emptied after saveCoupons so the config exists but holds nothing.
        Files.write(new File(Environment.getExternalStorageDirectory(), "CouponLimitManager/config.csv").toPath(), new byte[0]);
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        Thread worker = worker(controller.get());
        // This polls for up to 250 × 20 ms = 5 s, waiting for the worker to be sleeping between
        // passes after the failed one.
        for (int i = 0; i < 250 && worker.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(20);
        }
        assertEquals(Thread.State.TIMED_WAITING, worker.getState());
        stopWorker(controller);
    }

    @Test
    public void theNoticeFlagClearsOnceTheNoticeMinuteHasPassed() throws Exception {
        Calendar before = Calendar.getInstance();
        before.add(Calendar.MINUTE, -1);
        CouponInfo coupon = new CouponInfo();
        // The notice minute is one minute ago and the flag starts true.
        coupon.set(7, 0, 0, 0, before.get(Calendar.YEAR) + 1, 1, 1, 0, 0, before.get(Calendar.YEAR),
                before.get(Calendar.MONTH) + 1, before.get(Calendar.DATE), before.get(Calendar.HOUR_OF_DAY),
                before.get(Calendar.MINUTE), 2026, 1, 1, 0, 0, 0, true);
        assertFalse(coupon.ckNotifiTiming(1));
        // Checking slot 1 rewrites coupon1 with the flag, its last field, set to false.
        assertTrue(MainActivityTest.readFile("coupon1").endsWith(",false"));
    }

    @Test
    public void restartIntentReArmsTheAlarmAndClosesTheActivity() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // notifi_msg -2 makes the activity re-arm the alarm and finish during create alone.
        Intent restart = new Intent(app, MainActivity.class).putExtra("notifi_msg", -2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, restart).create().get();
        assertTrue(activity.isFinishing());
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    private static Thread worker(MainService service) throws Exception {
        Field trd = MainService.class.getDeclaredField("trd");
        trd.setAccessible(true);
        return (Thread) trd.get(service);
    }

    /** Destroys the service; its 20-second worker loop ends with it and does not run on into other tests. */
    private static void stopWorker(ServiceController<MainService> controller) throws Exception {
        Thread worker = worker(controller.get());
        // Destroying the service ends the worker loop; join waits up to 5 s for it to exit.
        controller.destroy();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
