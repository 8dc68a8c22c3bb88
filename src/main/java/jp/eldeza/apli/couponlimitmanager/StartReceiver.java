/*
 * Schedules MainService to be started by AlarmManager roughly every 15 seconds, first at the
 * current time; onReceive does this for any broadcast the receiver is registered for.
 */
package jp.eldeza.apli.couponlimitmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class StartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // アラームを起動する
        StartReceiver.startAlarm(context);
    }

    public static void startAlarm(Context context) {

        // サービスを起動するインテントを設定する
        Intent serviceIntent = new Intent(context, MainService.class);
        serviceIntent.setPackage("jp.eldeza.apli.couponlimitmanager");
        // The fixed request code -1 and FLAG_UPDATE_CURRENT make every call produce the same
        // PendingIntent, so a new setInexactRepeating replaces the earlier alarm rather than
        // adding a second one.
        PendingIntent pending = PendingIntent.getService(context, -1, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 15秒後の時刻を求める
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 15);
        // アラームを15秒置きに繰り返し起動するように設定する
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),15000L,pending);
    }
}
