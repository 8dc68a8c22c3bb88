/*
 * Keeps a foreground service running a worker thread that, every 20 seconds, re-reads the
 * configuration, loads each stored coupon and posts a notification for every coupon not yet past
 * its limit date whose timing check passes. onStartCommand posts the ongoing notice and calls
 * startForeground before calling process. onHandleIntent also calls process, and the check on trd
 * keeps the loop to a single thread. onDestroy clears threadLoopFlg and interrupts the thread to
 * stop it.
 */
package jp.eldeza.apli.couponlimitmanager;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;

public class MainService extends IntentService {

	//--フィールド変数--
	final int REQUEST_CODE_MAIN_ACTIVITY = 0;
	private Context context = null;		//コンテキスト

	private Thread trd = null;				// 処理用スレッド
	private volatile boolean threadLoopFlg = true;	// スレッドループフラグ

	/**
	 * One CouponInfo is reused for all coupons; each load call replaces its contents before the
	 * limit fields are read.
	 */
	private CouponInfo coupon = new CouponInfo(1,0,0,0,0,0,0,0,0,0,0,0,0,0);
	private HashMap<String, String> config = null;

	/**
	 * コンストラクタ
	 */
	public MainService() {
		super("CouponLimitManager");
	}

	/**
	 * サービス生成時の処理
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Any exception, such as a missing or non-numeric cpn_max making parseInt throw
	 * NumberFormatException, ends this pass and is printed by the loop in process.
	 */
	public void intervalProc() {

		int cpn_max = 0;	// 保存クーポン数の最大値

		// 設定ファイルからの設定内容をメンバに設定
		config = CouponInfo.readConfigFile();	// 設定ファイルから設定内容を読み込み
		cpn_max = Integer.parseInt(config.get("cpn_max"));	// クーポン最大値読み取り

		// 年月日の抽出
		int year = Time.getNow().get(Calendar.YEAR);
		int month = Time.getNow().get(Calendar.MONTH) + 1;
		int date = Time.getNow().get(Calendar.DATE);

		//============ クーポンにロード区間 ========

		for(int coupon_no = 1; coupon_no < cpn_max; coupon_no++){

			// Coupon numbers run from 1 to cpn_max - 1, so with cpn_max 5, numbers 1 to 4 are
			// loaded.
			coupon.load(coupon_no);

			// The check below skips a coupon only when its limit is strictly before today,
			// comparing year, then month, then day. With equal year and month, limit day 10 is
			// kept on day 10 and skipped on day 11.
			int limit_year = coupon.getLimitYear();
			int limit_month = coupon.getLimitMonth();
			int limit_date = coupon.getLimitDay();

			//　期限切れでないクーポンのみ通知対象とする
			if(!(limit_year < year || (limit_year == year && limit_month < month)
					|| (limit_year == year && limit_month == month && limit_date < date))) {
				Log.e("!!!!!!!!!!!!!!!!!!!!","1.クーポン削除せず");
				//== 通知チェック処理 ==
				if(coupon.ckNotifiTiming(coupon_no)) {
					// The getNotifiId value is used as the notification id, so a later notice with
					// the same id replaces the earlier one.
					Log.e("!!!!!!!!!!!!!!!!!!!!","2.通知実行");
					//INFO 通知
					tuuchi(coupon.getNotifiId(),"期限切れ間近のクーポンがあります",coupon.getTitle(),coupon.getText(),"","期限切れ注意");
				}
			}
		}

	}

	/**
	 * サービスが開始された時に実行される
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Notificationを作成
		// チャンネル設定
		NotificationManager manager = (NotificationManager) getApplicationContext()
				.getSystemService(NOTIFICATION_SERVICE);
		// A channel must exist before anything is posted on it, and re-creating an existing
		// channel id keeps the user's settings for it.
		NotificationChannel channel = new NotificationChannel("service",
				"クーポン有効期限管理", NotificationManager.IMPORTANCE_LOW );
				//ステータスバーに表示されるだけの常駐通知で
				//特に通知音などはならない
		channel.setDescription("");
		channel.setSound(null,null);
		channel.enableLights(false);
		channel.setLightColor(Color.BLUE);
		channel.enableVibration(false);
		// Without a manager no foreground notice is posted, but process still starts the loop.
		if (manager != null) {
			manager.createNotificationChannel(channel);
			Notification notification = new Notification.Builder(getApplicationContext(), "service")
					.setContentTitle("クーポン有効期限管理")
					.setSmallIcon(R.drawable.ic_launcher_background) // ICONは必須ですが適当な小さな画像を指定
					.setContentText("アプリを開始しました")
					.setAutoCancel(true).setWhen(System.currentTimeMillis()).build();
			startForeground(1, notification);
		}
		process();
		// サービスが殺されても再生成しない
		return START_NOT_STICKY;
	}

	/**
	 * 繰り返し処理を行う
	 */
	public void process() {
		// Only the first call creates the thread; later calls from onStartCommand or
		// onHandleIntent find trd already set and return.
		if(trd == null) {

			threadLoopFlg = true;

			// 処理スレッド
			trd = new Thread(new Runnable() {
				@Override
				public void run() {
					// volatile makes the false written by onDestroy visible to this thread at its
					// next check.
					while(threadLoopFlg) {
						// An exception in one pass is printed and the loop still waits before the next.
						try {
							// 処理を実行
							intervalProc();
						} catch(Exception e) {
							e.printStackTrace();
						}
						// An interrupt from onDestroy cuts the sleep short, so the loop sees the
						// cleared flag without waiting the full interval.
						try {
							// 指定のインターバル時間待機
							Thread.sleep(20 * 1000);
						} catch(InterruptedException e) {
							// onDestroy で停止された
						}
					}
				}
			});
			// スレッドを開始
			trd.start();

		}
	}

	@Override
	/**
	 * サービス終了時の処理
	 */
	public void onDestroy() {
		super.onDestroy();
		// 処理スレッドを停止
		threadLoopFlg = false;
		if(trd != null) {
			trd.interrupt();
		}
	}

	/**
	 * 通知を生成
	 */
	public void tuuchi(int notifi_id, String s1, String s2,String s3,
					   String s4,String s5){

		// s1 becomes the ticker, s2 the title, s3 the text, s4 the sub text and s5 the content
		// info.
		Log.e("!!!!!!!!!!!!!!!!!!","通知開始");
		// 【Notificationタップ時に起動するActivityの指定】
		Intent intent = new Intent(MainService.this, MainActivity.class);
		intent.setPackage("jp.eldeza.apli.couponlimitmanager");
		intent.putExtra("notifi_msg", notifi_id);

		//　フラグ（Activityインスタンス重複に関するフラグ）
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// Each notice uses its notifi_id as the request code, so each keeps its own PendingIntent
		// and tapping it delivers its own notifi_msg.
		PendingIntent pending
				= PendingIntent.getActivity(this, notifi_id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		//　Notification関連イメージリソース設定
		Bitmap icon
				= BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_launcher_foreground);

		//　Notification生成準備設定
		NotificationManager nm
				= (NotificationManager) this.getSystemService(
				this.NOTIFICATION_SERVICE);

		//　Notification生成
		Notification.Builder builder;

		// ノーティフィケーションのチャンネルを作成
		final String channelID = "couponlimitmanager";
		NotificationChannel channel =
				new NotificationChannel(channelID,"クーポン有効期限管理",
						NotificationManager.IMPORTANCE_DEFAULT);

		channel.enableLights(true);
		channel.setLightColor(Color.WHITE);
		//ロック画面での表示の設定
		//VISIBILITY_SECRETはロック画面通知項目自体を非表示になります
		//VISIBILITY_PRIVATEはロック画面で通知を部分的に隠します
		//VISIBILITY_PUBLICは制限なく通知項目の表示を許可します
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		nm.createNotificationChannel(channel);
		builder = new Notification.Builder(getApplicationContext(),channelID);
		Log.e("!!!!!!!!!!!!!!!!!!","通知　１");

		builder.setContentIntent(pending);
		builder.setTicker(s1);
		builder.setSmallIcon(R.drawable.ic_launcher_foreground);
		builder.setContentTitle(s2);
		builder.setContentText(s3);
		builder.setSubText(s4);
		builder.setContentInfo(s5);
		builder.setLargeIcon(icon);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE
				|Notification.DEFAULT_LIGHTS);
		builder.setAutoCancel(true);

		// Posting with an id that is already shown replaces that notice rather than adding
		// another.
		nm.notify(notifi_id, builder.build());
		Log.e("!!!!!!!!!!!!!!!!!!","通知終了");
	}

	//サービスを停止する。
	public void finish() {
		stopSelf();
	}

	/**
	 * アプリをリスタートさせる
	 */
	private void restart() {
		// 1)Activityを強制起動し、新しいタスクとして起動する
		Intent intent = new Intent(MainService.this, MainActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed because an activity started from a Service context has
		// no task to join.
		intent.setPackage("jp.eldeza.apli.couponlimitmanager");

		// 2)Flag指定: 新しいタスクを作成し、そのタスク内にActivityを作成
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		// 3)リスタートであることを示す値を指定
		intent.putExtra("notifi_msg", -2);

		// 4)リスタート処理を開始する。
		MainService.this.startActivity(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		process();
	}

	/**
	 * サービスがバインドされるのに実行されるメソッド
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new MainBinder();
	}

	/**
	 * リバインドされるのに実行されるメソッド
	 */
	@Override
	public void onRebind(Intent intent) {
	}

	/**
	 * サービスへの接続が断たれるのに実行されるメソッド
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when a client binds again.
		return true;
	}

	/**
	 * ActivityからMainServiceを取得するためのバインダー
	 */
	class MainBinder extends Binder {
		MainService getService() {
			// Bound clients in the same process get this very instance and can call its public
			// methods directly.
			return MainService.this;
		}
	}

	/**
	 * コンテキストを設定する
	 */
	public void setContext(Context con) {
		context = con;
	}

}
