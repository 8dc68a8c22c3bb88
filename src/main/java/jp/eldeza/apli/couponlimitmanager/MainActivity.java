/*
 * Runs a coupon manager inside one activity that builds each screen in code and swaps it in with
 * setContentView. The screens are a coupon list, a two-step add form, and a detail screen where
 * the notification time is set. Navigation is just calls among dspCouponList, dspAddCoupon1,
 * dspAddCoupon2 and dspCouponInfo. They share a small set of fields: the coupon list CouponInfos,
 * the coupon being worked on in couponInfo, and the spinner positions, which their listeners read
 * and write. rtnbtnswt records where the detail screen's back button leads. Coupons are stored
 * through CouponInfo's config file and save method, and the sort mode and notification choices go
 * to SharedPreferences.
 */
package jp.eldeza.apli.couponlimitmanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

/**
 * Every screen is a view tree rebuilt from scratch on each call, so no view outlives the next
 * setContentView. Listeners only act through the shared fields declared below.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
    /**
     * Shorthands for LinearLayout sizing constants; FP and WC are combined as the width and height
     * of each attribute button in dspAddCoupon1.
     */
    private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
    private static final int FP = LinearLayout.LayoutParams.FILL_PARENT;
    /**
     * Values held in sortFlg and stored under "sortFlg" in preferences; each list sort button
     * toggles between its own ascending and descending value.
     */
    private static final int LIMIT_ASC = 0;
    private static final int LIMIT_DES = 1;
    private static final int REGIST_ASC = 2;
    private static final int REGIST_DES = 3;
    /**
     * Pixel size passed to setWidth and setHeight of both notification radio buttons on the second
     * add screen.
     */
    private static final int RDOWIDTH = 50;
    private static final int RDOHEIGHT = 50;

    /**
     * Set in onResume and read in onPause; the lifecycle always runs onResume before onPause, so
     * onPause finds it assigned.
     */
    private Window window = null;
    /**
     * Both mainActivity and context alias this; context is the Context that the toast runnable
     * hands to Toast.makeText.
     */
    private MainActivity mainActivity = this;

    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor = null;
    /**
     * Coupons loaded from storage, in stored order. Index 0 is drawn as the list header, and
     * loadCouponInfos makes couponInfo refer to that same object.
     */
    private ArrayList<CouponInfo> CouponInfos = null;
    /**
     * The coupon being added or edited. Every screen and every click listener reads and writes it
     * through this field, so reassigning it changes what later handlers act on.
     */
    private CouponInfo couponInfo = null;
    /**
     * Positions chosen on the second add screen: [0] start month in pldwns_stym, [1] start day in
     * pldwns_std, [2] limit month in pldwns_liym, [3] limit day in pldwns_lid. The first add
     * screen's Next button resets all four to zero.
     */
    private int[] selNum = null;
    /**
     * Dropdown sources. Each map holds a label under "dsp" and, under "cal", a Calendar or null
     * for a special entry, so a spinner position indexes straight into its list.
     */
    private ArrayList<HashMap<String, Object>> pldwns_stym = null,
        pldwns_std = null,
        pldwns_liym = null,
        pldwns_lid = null,
        pldwns_ntd = null;
    /**
     * selNtf is the notification mode: 0 is a number of days before the limit, 1 is a chosen month
     * and day. The other three are spinner positions, saved to preferences after a successful
     * second add screen and read back when the next add starts.
     */
    private int selNtf = 0,
        selBefDay = 0,
        selNtfYM = 0,
        selNtfD = 0;
    /**
     * rtnbtnswt tells the detail screen where its back button goes: 1 to the list, 2 to the second
     * add screen. While it is still 0, the button closes the activity instead.
     */
    private int rtnbtnswt = 0, sortFlg = 0;
    private HashMap<String, String> config = null;

    /**
     * Attribute buttons in creation order: positions 0 to 3 hold the ATTRS1 buttons and 4 to 9 the
     * ATTRS2 buttons. The click handlers recolour them by these positions.
     */
    private ArrayList<Button> btns = null;
    private Spinner spinner_stday = null;
    /**
     * The two notification radio buttons. They are not in a RadioGroup, so each click handler
     * unchecks the other one itself.
     */
    private ArrayList<RadioButton> rdos = null;
    private Spinner spinner_befday = null, spinner_ntym = null, spinner_ntd = null;

    private MainActivity context = this;
    /**
     * Created with the activity on the main thread, so posted runnables run there, where touching
     * views is allowed.
     */
    private Handler handler = new Handler();
    private String tstMsg = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1000, sent from onCreate, and the first result are checked. A grant
        // recreates the activity so onCreate runs again with the permission; a denial or an empty
        // result closes the activity.
        if (requestCode == 1000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // パーミッションが許可された場合の処理
            recreate();
        } else {
            // パーミッションが許可されなかった場合の処理
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without write-storage permission nothing else is set up: the request is sent and
        // onCreate returns, leaving the rest to onRequestPermissionsResult.
        if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1000);
            return;
        }

        //  フルスクリーン表示
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen on, shows the activity over the lock screen, turns the display on and
        // dismisses the keyguard.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setTheme(android.R.style.Theme_Holo);

        // The limit month list and both day lists are built here as well. The detail screen opened
        // from the list reads pldwns_liym and pldwns_ntd without the add screens having run.
        pldwns_liym = new ArrayList<HashMap<String, Object>>();
        pldwns_lid = new ArrayList<HashMap<String, Object>>();
        pldwns_ntd = new ArrayList<HashMap<String, Object>>();

        Calendar now_time = Time.getNow();
        int ly = now_time.get(Calendar.YEAR), lm = now_time.get(Calendar.MONTH) + 1;
        // Builds 24 consecutive months starting with the current one; when lm passes 12 it wraps
        // to January of the next year. Starting in November of year Y gives Y/11, Y/12, Y+1/1 and
        // so on up to Y+2/10.
        for(int i = 0; i < 24; i++) {
            if(lm == 13) { ly++; lm =1; }
            pldwns_liym.add(new HashMap<String, Object>());
            pldwns_liym.get(pldwns_liym.size() - 1).put("dsp", ly + "年 " + lm + "月");
            pldwns_liym.get(pldwns_liym.size() - 1).put("cal", Time.getCal(ly, lm, 1, 0, 0, 0));
            lm++;
        }

        // Days 1 to 31, so position i means day i + 1. Unlike the limit-day list dspAddCoupon2
        // builds, these have no "last day" entry at position 0.
        for(int i = 1; i <= 31; i++) {
            pldwns_lid.add(new HashMap<String, Object>());
            pldwns_lid.get(pldwns_lid.size() - 1).put("dsp", i + "日");
            pldwns_lid.get(pldwns_lid.size() - 1).put("cal", Time.getCal(0, 0, i, 0, 0, 0));
            pldwns_ntd.add(new HashMap<String, Object>());
            pldwns_ntd.get(pldwns_ntd.size() - 1).put("dsp", i + "日");
            pldwns_ntd.get(pldwns_ntd.size() - 1).put("cal", Time.getCal(0, 0, i, 0, 0, 0));
        }

        // The editor is kept for later puts; nothing reaches storage until commit is called in
        // saveCouponInfos or by the second add screen.
        preferences = getApplicationContext().getSharedPreferences("couponlimitmanager", Context.MODE_PRIVATE);
        editor = preferences.edit();

        Intent intent = this.getIntent();
        intent.setPackage("jp.eldeza.apli.couponlimitmanager");

        // notifi_msg selects the launch mode. When it is missing (-1) the list is shown; -2
        // reschedules the alarms and closes without showing anything; any other value also shows
        // the list.
        switch(intent.getIntExtra("notifi_msg", -1)) {
        case -1:
            dspCouponList();
            break;
        case -2:
            StartReceiver.startAlarm(this);
            this.finish();
            return;
        default:
            dspCouponList();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reschedules the alarms every time the activity becomes visible, not only on first
        // launch.
        StartReceiver.startAlarm(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        window = getWindow();
        // Keeps the screen on only while the activity is in the foreground; onPause clears the
        // same flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the flag that onResume set, through the window reference stored there.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Rebuilds CouponInfos from storage. cpn_max counts the stored slots including slot 0, so the
     * list always holds max(1, cpn_max) entries; for example, cpn_max 3 reads slots 0, 1 and 2. If
     * cpn_max is missing or not a number, Integer.parseInt throws.
     */
    private void loadCouponInfos() {
        CouponInfos = new ArrayList<CouponInfo>();

        //  config設定
        config = CouponInfo.readConfigFile();
        int cpn_max = Integer.parseInt(config.get("cpn_max"));
        // With no slots stored, entry 0 comes from the no-argument constructor instead of being
        // read from slot 0.
        if(0 == cpn_max) {
            couponInfo = new CouponInfo();
        } else {
            couponInfo = new CouponInfo(0);
        }
        CouponInfos.add(couponInfo);

        for(int i = 1; i < cpn_max; i++) {
            CouponInfos.add(new CouponInfo(i));
        }
        // Only the sort mode is restored here; the order of CouponInfos is simply the order in
        // which the slots were saved.
        sortFlg = preferences.getInt("sortFlg", LIMIT_ASC);
    }

    /**
     * Writes the list in its current order: first the slot count, then each entry at its own
     * index, so the next load rebuilds the same order. Because loading stops at cpn_max, slots
     * past the new size are not read back.
     */
    private void saveCouponInfos() {
        int size = CouponInfos.size();

        //  config設定
        config.put("cpn_max", "" + size);
        CouponInfo.writeConfigFile(config);

        for(int i = 0; i < size; i++) {
            CouponInfos.get(i).save(i);
        }

        editor.putInt("sortFlg", sortFlg);
        // commit writes synchronously, so the values are stored before the caller reloads the
        // list.
        editor.commit();
    }

    /**
     * Used as a set of notification ids already in use; only the keys matter, and the values are
     * empty strings.
     */
    private SparseArray<String> hashDplChk = new SparseArray<String>();
    /**
     * Returns a random id from 0 to 9999 that no entry of CouponInfos holds, slot 0 included. It
     * draws again until it finds a free id, so it only returns while fewer than 10000 ids are in
     * use.
     */
    private int issueNotifiId() {
        int notifiid = 0;

        hashDplChk.clear();
        for(int i = 0; i < CouponInfos.size(); i++) {
            notifiid = CouponInfos.get(i).getNotifiId();
            hashDplChk.put(notifiid, "");
        }

        Random rnd = new Random();
        for(;;) {
            notifiid = rnd.nextInt(10000);
            if(null == hashDplChk.get(notifiid)) {
                break;
            }
        }
        return notifiid;
    }

    /**
     * Both callbacks are empty, so a connection made with this object triggers no action on
     * connect or disconnect.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

        }
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Shows a short toast from any thread by posting to the main-thread handler. The runnable
     * reads tstMsg when it runs, not when it is posted, so if two calls land before the first
     * runs, both toasts show the newer text.
     */
    private void showToastMessage(String msg) {
        this.tstMsg = msg;
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, tstMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //
    //  #######################    クーポン一覧画面    #######################
    //
    private void dspCouponList() {
        // Rebuilds the list screen each time, reloading from storage first, so changes saved by
        // other screens appear.
        LinearLayout output = new LinearLayout(this);
        output.setOrientation(LinearLayout.VERTICAL);
        output.setGravity(Gravity.TOP);

        // The adapter draws position 0 as a header row with sort and add buttons and every later
        // position as a coupon row.
        CouponArrayAdapter adapter = new CouponArrayAdapter(this, R.layout.listview_coupon);

        // Reload before filling the adapter: getView reads CouponInfos by position, so the adapter
        // items and CouponInfos must line up one to one.
        loadCouponInfos();

        for(int i = 0; i < CouponInfos.size(); i++) {
            adapter.add(CouponInfos.get(i));
        }

        ListView lv = new ListView(this);
        lv.setAdapter(adapter);

        output.addView(lv);

        setContentView(output);
    }

    //
    //  ########################    クーポン追加画面 1    ########################
    //
    private void dspAddCoupon1() {
        // First add screen: sets couponInfo's attributes from CouponInfo.ATTRS1 and ATTRS2. Each
        // button's id is its index into the attribute array, not its position in btns.
        TableLayout cpn_layout = new TableLayout(this);
        cpn_layout.setBackgroundColor(Color.WHITE);
        cpn_layout.setGravity(Gravity.CENTER);

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(FP, WC);
        btns = new ArrayList<Button>();

        //  戻るボタン
        TableRow trback = new TableRow(this);
        trback.setGravity(Gravity.RIGHT);
        Button btntRtnPre = new Button(this);
        btntRtnPre.setText("戻る");
        // Going back reloads the list, which replaces couponInfo with a newly loaded slot 0, so
        // attribute choices made here are not carried over.
        btntRtnPre.setOnClickListener (new View.OnClickListener() {
            public void onClick(View v) {
                dspCouponList();
            }
        });
        trback.addView(btntRtnPre);
        cpn_layout.addView(trback);

        //  券種類
        TextView tvscnt = new TextView(this);
        tvscnt.setText("券種類");
        tvscnt.setBackgroundColor(Color.BLUE);
        tvscnt.setTextColor(Color.WHITE);
        tvscnt.setGravity(Gravity.CENTER);
        tvscnt.setTextSize(12);
        tvscnt.setSingleLine();
        cpn_layout.addView(tvscnt);
        TextView tvscntnl = new TextView(this);
        tvscntnl.setSingleLine();
        cpn_layout.addView(tvscntnl);

        TableRow tr01 = new TableRow(this);
        // The id doubles as the ATTRS1 index, which the handler passes to setAttr1 through
        // v.getId(); the initial colour shows whether that attribute is already set.
        Button btn00 = new Button(this);
        btn00.setId(0);
        btn00.setText(CouponInfo.ATTRS1[btn00.getId()]);
        if(couponInfo.isAttr1(btn00.getId())) {
            btn00.setTextColor(Color.BLUE);
        } else {
            btn00.setTextColor(Color.BLACK);
        }
        // After setAttr1, all ATTRS1 buttons are recoloured from isAttr1 (blue when set, black
        // when not), so whatever selection rule setAttr1 applies shows at once. The loop relies on
        // ATTRS1 having four entries, matching btns positions 0 to 3.
        btn00.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                couponInfo.setAttr1(v.getId());
                for(int i = 0; i < CouponInfo.ATTRS1.length; i++) {
                    if(couponInfo.isAttr1(i)) {
                        btns.get(i).setTextColor(Color.BLUE);
                    } else {
                        btns.get(i).setTextColor(Color.BLACK);
                    }
                }
            }
        });
        btns.add(btn00);
        tr01.addView(btn00, layoutParams);
        tr01.setGravity(Gravity.CENTER);
        // Same pattern for ATTRS1 index 1; the handler is identical, so any button's click
        // refreshes the whole group.
        Button btn01 = new Button(this);
        btn01.setId(1);
        btn01.setText(CouponInfo.ATTRS1[btn01.getId()]);
        if(couponInfo.isAttr1(btn01.getId())) {
            btn01.setTextColor(Color.BLUE);
        } else {
            btn01.setTextColor(Color.BLACK);
        }
        btn01.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                couponInfo.setAttr1(v.getId());
                for(int i = 0; i < CouponInfo.ATTRS1.length; i++) {
                    if(couponInfo.isAttr1(i)) {
                        btns.get(i).setTextColor(Color.BLUE);
                    } else {
                        btns.get(i).setTextColor(Color.BLACK);
                    }
                }
            }
        });
        btns.add(btn01);
        tr01.addView(btn01, layoutParams);
        tr01.setGravity(Gravity.CENTER);
        Button btn02 = new Button(this);
        btn02.setId(2);
        btn02.setText(CouponInfo.ATTRS1[btn02.getId()]);
        if(couponInfo.isAttr1(btn02.getId())) {
            btn02.setTextColor(Color.BLUE);
        } else {
            btn02.setTextColor(Color.BLACK);
        }
        btn02.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                couponInfo.setAttr1(v.getId());
                for(int i = 0; i < CouponInfo.ATTRS1.length; i++) {
                    if(couponInfo.isAttr1(i)) {
                        btns.get(i).setTextColor(Color.BLUE);
                    } else {
                        btns.get(i).setTextColor(Color.BLACK);
                    }
                }
            }
        });
        btns.add(btn02);
        tr01.addView(btn02, layoutParams);
        tr01.setGravity(Gravity.CENTER);
        Button btn03 = new Button(this);
        btn03.setId(3);
        btn03.setText(CouponInfo.ATTRS1[btn03.getId()]);
        if(couponInfo.isAttr1(btn03.getId())) {
            btn03.setTextColor(Color.BLUE);
        } else {
            btn03.setTextColor(Color.BLACK);
        }
        btn03.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                couponInfo.setAttr1(v.getId());
                for(int i = 0; i < CouponInfo.ATTRS1.length; i++) {
                    if(couponInfo.isAttr1(i)) {
                        btns.get(i).setTextColor(Color.BLUE);
                    } else {
                        btns.get(i).setTextColor(Color.BLACK);
                    }
                }
            }
        });
        btns.add(btn03);
        tr01.addView(btn03, layoutParams);
        tr01.setGravity(Gravity.CENTER);
        cpn_layout.addView(tr01);

        TextView tvscb = new TextView(this);
        tvscb.setSingleLine();
        cpn_layout.addView(tvscb);
        TextView tvscb1 = new TextView(this);
        tvscb1.setSingleLine();
        cpn_layout.addView(tvscb1);

        //  種別
        TextView tvsct = new TextView(this);
        tvsct.setText("種別");
        tvsct.setBackgroundColor(Color.BLUE);
        tvsct.setTextColor(Color.WHITE);
        tvsct.setGravity(Gravity.CENTER);
        tvsct.setTextSize(12);
        tvsct.setSingleLine();
        cpn_layout.addView(tvsct);
        TextView tvsctnl = new TextView(this);
        tvsctnl.setSingleLine();
        cpn_layout.addView(tvsctnl);

        TableRow tr02 = new TableRow(this);
        // ATTRS2 buttons reuse ids from 0 but sit at btns positions 4 onward, so the handlers map
        // ATTRS2 index j to btns position j + 4.
        Button btn04 = new Button(this);
        btn04.setId(0);
        btn04.setText(CouponInfo.ATTRS2[btn04.getId()]);
        if(couponInfo.isAttr2(btn04.getId())) {
            btn04.setTextColor(Color.BLUE);
        } else {
            btn04.setTextColor(Color.BLACK);
        }
        // Recolours every ATTRS2 button after the change; for example, ATTRS2 index 2 is
        // btns.get(6). ATTRS2 is expected to have six entries, since btns ends at position 9.
        btn04.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                couponInfo.setAttr2(v.getId());
                for(int i = 4, j = 0; j < CouponInfo.ATTRS2.length; i++, j++) {
                    if(couponInfo.isAttr2(j)) {
                        btns.get(i).setTextColor(Color.BLUE);
                    } else {
                        btns.get(i).setTextColor(Color.BLACK);
                    }
                }
            }
        });
        btns.add(btn04);
        tr02.addView(btn04, layoutParams);
        tr02.setGravity(Gravity.CENTER);
        Button btn05 = new Button(this);
        btn05.setId(1);
        btn05.setText(CouponInfo.ATTRS2[btn05.getId()]);
        if(couponInfo.isAttr2(btn05.getId())) {
            btn05.setTextColor(Color.BLUE);
        } else {
            btn05.setTextColor(Color.BLACK);
        }
        btn05.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                couponInfo.setAttr2(v.getId());
                for(int i = 4, j = 0; j < CouponInfo.ATTRS2.length; i++, j++) {
                    if(couponInfo.isAttr2(j)) {
                        btns.get(i).setTextColor(Color.BLUE);
                    } else {
                        btns.get(i).setTextColor(Color.BLACK);
                    }
                }
            }
        });
        btns.add(btn05);
        tr02.addView(btn05, layoutParams);
        tr02.setGravity(Gravity.CENTER);
        Button btn06 = new Button(this);
        btn06.setId(2);
        btn06.setText(CouponInfo.ATTRS2[btn06.getId()]);
        if(couponInfo.isAttr2(btn06.getId())) {
            btn06.setTextColor(Color.BLUE);
        } else {
            btn06.setTextColor(Color.BLACK);
        }
        btn06.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                couponInfo.setAttr2(v.getId());
                for(int i = 4, j = 0; j < CouponInfo.ATTRS2.length; i++, j++) {
                    if(couponInfo.isAttr2(j)) {
                        btns.get(i).setTextColor(Color.BLUE);
                    } else {
                        btns.get(i).setTextColor(Color.BLACK);
                    }
                }
            }
        });
        btns.add(btn06);
        tr02.addView(btn06, layoutParams);
        tr02.setGravity(Gravity.CENTER);
        cpn_layout.addView(tr02);

        // Second row of ATTRS2 buttons, indexes 3 to 5. They are still appended to btns in order,
        // so positions 7 to 9 line up with the recolour loop.
        TableRow tr03 = new TableRow(this);
        Button btn07 = new Button(this);
        btn07.setId(3);
        btn07.setText(CouponInfo.ATTRS2[btn07.getId()]);
        if(couponInfo.isAttr2(btn07.getId())) {
            btn07.setTextColor(Color.BLUE);
        } else {
            btn07.setTextColor(Color.BLACK);
        }
        btn07.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                couponInfo.setAttr2(v.getId());
                for(int i = 4, j = 0; j < CouponInfo.ATTRS2.length; i++, j++) {
                    if(couponInfo.isAttr2(j)) {
                        btns.get(i).setTextColor(Color.BLUE);
                    } else {
                        btns.get(i).setTextColor(Color.BLACK);
                    }
                }
            }
        });
        btns.add(btn07);
        tr03.addView(btn07, layoutParams);
        tr03.setGravity(Gravity.CENTER);
        Button btn08 = new Button(this);
        btn08.setId(4);
        btn08.setText(CouponInfo.ATTRS2[btn08.getId()]);
        if(couponInfo.isAttr2(btn08.getId())) {
            btn08.setTextColor(Color.BLUE);
        } else {
            btn08.setTextColor(Color.BLACK);
        }
        btn08.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                couponInfo.setAttr2(v.getId());
                for(int i = 4, j = 0; j < CouponInfo.ATTRS2.length; i++, j++) {
                    if(couponInfo.isAttr2(j)) {
                        btns.get(i).setTextColor(Color.BLUE);
                    } else {
                        btns.get(i).setTextColor(Color.BLACK);
                    }
                }
            }
        });
        btns.add(btn08);
        tr03.addView(btn08, layoutParams);
        tr03.setGravity(Gravity.CENTER);
        Button btn09 = new Button(this);
        btn09.setId(5);
        btn09.setText(CouponInfo.ATTRS2[btn09.getId()]);
        if(couponInfo.isAttr2(btn09.getId())) {
            btn09.setTextColor(Color.BLUE);
        } else {
            btn09.setTextColor(Color.BLACK);
        }
        btn09.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                couponInfo.setAttr2(v.getId());
                for(int i = 4, j = 0; j < CouponInfo.ATTRS2.length; i++, j++) {
                    if(couponInfo.isAttr2(j)) {
                        btns.get(i).setTextColor(Color.BLUE);
                    } else {
                        btns.get(i).setTextColor(Color.BLACK);
                    }
                }
            }
        });
        btns.add(btn09);
        tr03.addView(btn09, layoutParams);
        tr03.setGravity(Gravity.CENTER);
        cpn_layout.addView(tr03);

        TextView tvsb = new TextView(this);
        tvsb.setSingleLine();
        cpn_layout.addView(tvsb);
        TextView tvsb1 = new TextView(this);
        tvsb1.setSingleLine();
        cpn_layout.addView(tvsb1);

        //  次へボタン
        Button btn_next = new Button(this);
        btn_next.setText("次へ");
        btn_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts the second screen at position 0 of every date spinner: no start date, day
                // 1, the current month and the last day. It also restores the notification choices
                // that the last successful second screen saved.
                selNum = new int[4];
                selNtf = preferences.getInt("selNtf", 0);
                selBefDay = preferences.getInt("selBefDay", 0);
                selNtfYM = preferences.getInt("selNtfYM", 0);
                selNtfD = preferences.getInt("selNtfD", 0);
                dspAddCoupon2();
            }
        });
        cpn_layout.addView(btn_next);
        setContentView(cpn_layout);
    }

    //
    //  #######################    クーポン追加画面 2    #######################
    //
    private void dspAddCoupon2() {
        // Second add screen: start date, limit date and notification choice. All dropdown lists
        // are rebuilt on each call, and the spinners are positioned from selNum and the sel*
        // fields, so returning from the detail screen shows the previous picks.
        TableLayout cpn_layout = new TableLayout(this);
        cpn_layout.setBackgroundColor(Color.WHITE);
        cpn_layout.setGravity(Gravity.CENTER);

        pldwns_stym = new ArrayList<HashMap<String, Object>>();
        pldwns_std = new ArrayList<HashMap<String, Object>>();
        pldwns_liym = new ArrayList<HashMap<String, Object>>();
        pldwns_lid = new ArrayList<HashMap<String, Object>>();
        pldwns_ntd = new ArrayList<HashMap<String, Object>>();
        // A new list on each build; the radio handlers look up rdos by index 0 and 1 in the order
        // the buttons are added.
        rdos = new ArrayList<RadioButton>();

        //  戻るボタン
        TableRow trback = new TableRow(this);
        trback.setGravity(Gravity.RIGHT);
        Button btntRtnPre = new Button(this);
        btntRtnPre.setText("戻る");
        // Unlike the first screen's back button, this one keeps couponInfo, so attribute choices
        // survive the trip back.
        btntRtnPre.setOnClickListener (new View.OnClickListener() {
            public void onClick(View v) {
                dspAddCoupon1();
            }
        });
        trback.addView(btntRtnPre);
        cpn_layout.addView(trback);

        //  Start day
        TextView tvsday = new TextView(this);
        tvsday.setText("有効開始日");
        tvsday.setBackgroundColor(Color.BLUE);
        tvsday.setTextColor(Color.WHITE);
        tvsday.setGravity(Gravity.CENTER);
        tvsday.setTextSize(12);
        tvsday.setSingleLine();
        cpn_layout.addView(tvsday);
        TextView tvsdaynl = new TextView(this);
        tvsdaynl.setSingleLine();
        cpn_layout.addView(tvsdaynl);

        TableLayout cpn_layout01 = new TableLayout(this);
        TableRow tr1 = new TableRow(this);

        //  有効開始日プルダウン: year month
        pldwns_stym.add(new HashMap<String, Object>());
        // Position 0 means no start date; its null cal makes the Next handler store a start of
        // 0/0/0. The 24 months follow at positions 1 to 24.
        pldwns_stym.get(pldwns_stym.size() - 1).put("dsp", "指定なし");
        pldwns_stym.get(pldwns_stym.size() - 1).put("cal", null);

        int ey, em;
        Calendar start_time = Time.getNow();
        ey = start_time.get(Calendar.YEAR);
        em = start_time.get(Calendar.MONTH) + 1;

        for(int i = 0; i < 24; i++) {
            if(em == 13) { ey++; em =1; }
            pldwns_stym.add(new HashMap<String, Object>());
            pldwns_stym.get(pldwns_stym.size() - 1).put("dsp", ey + "年 " + em + "月");
            pldwns_stym.get(pldwns_stym.size() - 1).put("cal", Time.getCal(ey, em, 1, 0, 0, 0));
            em++;
        }
        // The adapter is filled in list order, so spinner position n shows pldwns_stym entry n.
        ArrayAdapter<String> aa01 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        aa01.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for(int i = 0; i < pldwns_stym.size(); i++) {
            aa01.add("" + pldwns_stym.get(i).get("dsp"));
        }
        Spinner spn01 = new Spinner(this);
        spn01.setAdapter(aa01);
        spn01.setSelection(selNum[0]);
        // Position 0 disables the start-day spinner, whose value the Next handler then ignores.
        // spinner_stday is only assigned further down, but selection callbacks run after the
        // layout is shown, and by then it is set.
        spn01.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);
                // ArrayAdapter item ids equal positions, so id is the list index stored in selNum.
                selNum[0] = (int)id;
                if(selNum[0] == 0) {
                    spinner_stday.setEnabled(false);
                } else {
                    spinner_stday.setEnabled(true);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        tr1.addView(spn01);

        //  日プルダウン: day
        for(int i = 1; i <= 31; i++) {
            // Start days 1 to 31 with no empty entry, so selNum[1] = p means day p + 1.
            pldwns_std.add(new HashMap<String, Object>());
            pldwns_std.get(pldwns_std.size() - 1).put("dsp", i + "日");
            pldwns_std.get(pldwns_std.size() - 1).put("cal", Time.getCal(0,0,i,0,0,0));
        }
        ArrayAdapter<String> aa02 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        aa02.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for(int i = 0; i < pldwns_std.size(); i++) {
            aa02.add("" + pldwns_std.get(i).get("dsp"));
        }
        spinner_stday = new Spinner(this);
        // The first selection callback from the start-month spinner sets the enabled state again
        // from selNum[0], so this initial setting lasts only until the screen is laid out.
        if(selNum[1] == 0) {
            spinner_stday.setEnabled(false);
        } else {
            spinner_stday.setEnabled(true);
        }
        spinner_stday.setAdapter(aa02);
        spinner_stday.setSelection(selNum[1]);
        spinner_stday.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);
                selNum[1] = (int)id;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        tr1.addView(spinner_stday);

        cpn_layout01.addView(tr1);
        cpn_layout.addView(cpn_layout01);

        TextView tvsda = new TextView(this);
        tvsda.setSingleLine();
        cpn_layout.addView(tvsda);

        //  Limit day
        TextView tvlday = new TextView(this);
        tvlday.setText("有効期限日");
        tvlday.setBackgroundColor(Color.BLUE);
        tvlday.setTextColor(Color.RED);
        tvlday.setTypeface(null, Typeface.BOLD);
        tvlday.setGravity(Gravity.CENTER);
        tvlday.setTextSize(12);
        tvlday.setSingleLine();
        cpn_layout.addView(tvlday);
        TextView tvldaynl = new TextView(this);
        tvldaynl.setSingleLine();
        cpn_layout.addView(tvldaynl);

        TableLayout cpn_layout02 = new TableLayout(this);
        TableRow tr2 = new TableRow(this);

        //  有効期限日プルダウン: year month
        Calendar limit_time = Time.getNow();
        // The limit months use the same 24-month window starting now, with no empty entry, so
        // position 0 is the current month.
        ey = limit_time.get(Calendar.YEAR);
        em = limit_time.get(Calendar.MONTH) + 1;

        for(int i = 0; i < 24; i++) {
            if(em == 13) { ey++; em =1; }
            pldwns_liym.add(new HashMap<String, Object>());
            pldwns_liym.get(pldwns_liym.size() - 1).put("dsp", ey + "年 " + em + "月");
            pldwns_liym.get(pldwns_liym.size() - 1).put("cal", Time.getCal(ey, em, 1, 0, 0, 0));
            em++;
        }
        ArrayAdapter<String> aa03 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        aa03.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for(int i = 0; i < pldwns_liym.size(); i++) {
            aa03.add("" + pldwns_liym.get(i).get("dsp"));
        }
        Spinner spn03 = new Spinner(this);
        spn03.setAdapter(aa03);
        spn03.setSelection(selNum[2]);
        spn03.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);
                selNum[2] = (int)id;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        tr2.addView(spn03);

        //  日プルダウン: day
        pldwns_lid.add(new HashMap<String, Object>());
        // Position 0 is the last day of the chosen month; its cal is null so the Next handler can
        // use the month's real length. Days 1 to 31 follow at positions 1 to 31. The notification
        // day list is rebuilt in the same loop without that entry, so its position i means day i +
        // 1.
        pldwns_lid.get(pldwns_lid.size() - 1).put("dsp", "末日");
        pldwns_lid.get(pldwns_lid.size() - 1).put("cal", null);
        for(int i = 1; i <= 31; i++) {
            pldwns_lid.add(new HashMap<String, Object>());
            pldwns_lid.get(pldwns_lid.size() - 1).put("dsp", i + "日");
            pldwns_lid.get(pldwns_lid.size() - 1).put("cal", Time.getCal(0,0,i,0,0,0));
            pldwns_ntd.add(new HashMap<String, Object>());
            pldwns_ntd.get(pldwns_ntd.size() - 1).put("dsp", i + "日");
            pldwns_ntd.get(pldwns_ntd.size() - 1).put("cal", Time.getCal(0,0,i,0,0,0));
        }
        ArrayAdapter<String> aa04 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        aa04.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for(int i = 0; i < pldwns_lid.size(); i++) {
            aa04.add("" + pldwns_lid.get(i).get("dsp"));
        }
        Spinner spn04 = new Spinner(this);
        spn04.setAdapter(aa04);
        spn04.setSelection(selNum[3]);
        spn04.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);
                selNum[3] = (int)id;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        tr2.addView(spn04);
        cpn_layout02.addView(tr2);
        cpn_layout.addView(cpn_layout02);

        TextView tvga = new TextView(this);
        tvga.setSingleLine();
        cpn_layout.addView(tvga);

        //  Notification
        TextView tvnotifi = new TextView(this);
        tvnotifi.setText("通知予約");
        tvnotifi.setBackgroundColor(Color.BLUE);
        tvnotifi.setTextColor(Color.WHITE);
        tvnotifi.setGravity(Gravity.CENTER);
        tvnotifi.setTextSize(12);
        tvnotifi.setSingleLine();
        cpn_layout.addView(tvnotifi);
        TextView tvganl = new TextView(this);
        tvganl.setSingleLine();
        cpn_layout.addView(tvganl);

        TableLayout cpn_layout03 = new TableLayout(this);
        TableRow tr3_1 = new TableRow(this);
        RadioButton rdo01 = new RadioButton(this);

        rdos.add(rdo01);
        rdo01.setWidth(RDOWIDTH);
        rdo01.setHeight(RDOHEIGHT);
        rdo01.setId(0);
        rdo01.setEnabled(true);
        // Mode 0 notifies a number of days before the limit; only its spinner is enabled while
        // this mode is chosen.
        if(selNtf == 0) {   rdo01.setChecked(true); }
        else {  rdo01.setChecked(false); }
        // Handles exclusivity by hand: unchecks the other button and switches which spinners are
        // enabled. spinner_ntym and spinner_ntd are created later in this method, before the user
        // can click.
        rdo01.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rdos.get(1).setChecked(false);
                spinner_befday.setEnabled(true);
                spinner_ntym.setEnabled(false);
                spinner_ntd.setEnabled(false);
                selNtf = 0;
            }
        });
        tr3_1.addView(rdo01);
        TextView tvtr31 = new TextView(this);
        tvtr31.setText("有効期限日より");
        tvtr31.setTextColor(Color.BLACK);
        tvtr31.setSingleLine();
        tr3_1.addView(tvtr31);
        ArrayAdapter<String> aa5 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        aa5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Labels run from 1 to 31, so spinner position p means p + 1 days; the Next handler adds
        // that one back.
        for(int i = 1; i <= 31; i++) {
            aa5.add("" + i);
        }
        spinner_befday = new Spinner(this);
        spinner_befday.setAdapter(aa5);
        spinner_befday.setSelection(selBefDay);
        if(selNtf == 0) { spinner_befday.setEnabled(true); }
        else { spinner_befday.setEnabled(false); }
        spinner_befday.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);
                selBefDay = (int)id;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        tr3_1.addView(spinner_befday);
        TextView tv2 = new TextView(this);
        tv2.setText("日前に通知");
        tv2.setTextColor(Color.BLACK);
        tv2.setSingleLine();
        tr3_1.addView(tv2);
        cpn_layout.addView(tr3_1);

        TableRow tr3_2 = new TableRow(this);
        RadioButton rdo02 = new RadioButton(this);
        rdos.add(rdo02);
        rdo02.setWidth(RDOWIDTH);
        rdo02.setHeight(RDOHEIGHT);
        rdo02.setId(1);
        rdo02.setEnabled(true);
        if(selNtf == 1) {   rdo02.setChecked(true); }
        else {  rdo02.setChecked(false); }
        // Mode 1 uses an explicit month and day, so the days-before spinner is disabled and the
        // two date spinners are enabled.
        rdo02.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rdos.get(0).setChecked(false);
                spinner_befday.setEnabled(false);
                spinner_ntym.setEnabled(true);
                spinner_ntd.setEnabled(true);
                selNtf = 1;
            }
        });
        tr3_2.addView(rdo02);
        TextView tvtr32 = new TextView(this);
        tvtr32.setText("　指定：");
        tvtr32.setTextColor(Color.BLACK);
        tvtr32.setSingleLine();
        tr3_2.addView(tvtr32);

        Calendar ntfy_time = Time.getNow();
        int nty = ntfy_time.get(Calendar.YEAR);
        int ntm = ntfy_time.get(Calendar.MONTH);
        ArrayAdapter<String> aa6 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        aa6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The notification month spinner reuses the limit month list, so selNtfYM indexes
        // pldwns_liym both here and on the detail screen.
        for(int i = 0; i < pldwns_liym.size(); i++) {
            aa6.add("" + pldwns_liym.get(i).get("dsp"));
        }
        spinner_ntym = new Spinner(this);
        if(selNtf == 1) {  spinner_ntym.setEnabled(true); }
        else {  spinner_ntym.setEnabled(false); }
        spinner_ntym.setAdapter(aa6);
        spinner_ntym.setSelection(selNtfYM);
        spinner_ntym.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);
                selNtfYM = (int)id;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        tr3_2.addView(spinner_ntym);

        ArrayAdapter<String> aa7 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        aa7.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // pldwns_ntd has no "last day" entry, so selNtfD = p means day p + 1, matching what the
        // detail screen expects.
        for(int i = 0; i < pldwns_ntd.size(); i++) {
            aa7.add("" + pldwns_ntd.get(i).get("dsp"));
        }
        spinner_ntd = new Spinner(this);
        if(selNtf == 1) {  spinner_ntd.setEnabled(true); }
        else {  spinner_ntd.setEnabled(false); }
        spinner_ntd.setAdapter(aa7);
        spinner_ntd.setSelection(selNtfD);
        spinner_ntd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);
                selNtfD = (int)id;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        tr3_2.addView(spinner_ntd);
        cpn_layout03.addView(tr3_2);

        cpn_layout.addView(cpn_layout03);

        TextView tv01 = new TextView(this);
        tv01.setSingleLine();
        cpn_layout.addView(tv01);
        TextView tv02 = new TextView(this);
        tv02.setSingleLine();
        cpn_layout.addView(tv02);

        //  次へボタン
        Button btn_next = new Button(this);
        btn_next.setText("次へ");
        // Validates in order (start date, limit date, start not after the limit, limit after now,
        // then the notification) and stops at the first failure with a dialog. Only when every
        // check passes are the notification choices saved and the detail screen opened in add
        // mode.
        btn_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar cal01, cal02;
                cal01 = (Calendar)pldwns_stym.get(selNum[0]).get("cal");
                cal02 = (Calendar)pldwns_std.get(selNum[1]).get("cal");
                // A null cal means position 0, no start date, which is stored as year 0; the
                // detail screen hides the start line when the year is 0.
                if(cal01 == null) {
                    couponInfo.setStart(0, 0, 0);
                } else {
                    // Month and day come from separate lists, so a combination such as day 31 in a
                    // 30-day month can be built; the assembled string is therefore passed to
                    // Time.checkDate, and the handler stops if the check fails.
                    couponInfo.setStart(cal01.get(Calendar.YEAR), cal01.get(Calendar.MONTH) + 1, cal02.get(Calendar.DAY_OF_MONTH));
                    if(!Time.checkDate(couponInfo.getStartYear() + "/" + Time.addZero(couponInfo.getStartMonth()) + "/" + Time.addZero(couponInfo.getStartDay()))) {
                        makeErrDialog("有効開始日が異常です");
                        return;
                    }
                }
                cal01 = (Calendar)pldwns_liym.get(selNum[2]).get("cal");
                cal02 = (Calendar)pldwns_lid.get(selNum[3]).get("cal");
                // A null cal is the "last day" entry: getActualMaximum gives the real length of
                // the chosen month, for example 30 for April, and 28 or 29 for February depending
                // on the year.
                if(cal02 == null) {
                    int dd = cal01.getActualMaximum(Calendar.DAY_OF_MONTH);
                    couponInfo.setLimit(cal01.get(Calendar.YEAR), cal01.get(Calendar.MONTH) + 1, dd);
                } else {
                    couponInfo.setLimit(cal01.get(Calendar.YEAR), cal01.get(Calendar.MONTH) + 1, cal02.get(Calendar.DAY_OF_MONTH));
                }

                //  日付存在確認
                if(!Time.checkDate(couponInfo.getLimitYear() + "/" + Time.addZero(couponInfo.getLimitMonth()) + "/" + Time.addZero(couponInfo.getLimitDay()))) {
                    makeErrDialog("有効期限日が異常です");
                    return;
                }
                //  開始日と期限日の前後確認
                if(couponInfo.getStartMillis() > couponInfo.getLimitMillis()) {
                    makeErrDialog("有効期限日が有効開始日以前にあります");
                    return;
                }
                //  本日以降確認
                if(Time.getNow().getTimeInMillis() > couponInfo.getLimitMillis()) {
                    makeErrDialog("有効期限日が現在以前にあります");
                    return;
                }
                switch(selNtf) {
                    case 0: //  有効期限前〇日
                        cal01 = Time.getCal(couponInfo.getLimitYear(), couponInfo.getLimitMonth(), couponInfo.getLimitDay(), 0, 0, 0);
                        // selBefDay is a spinner position, so position p notifies p + 1 days
                        // early; a limit on the 10th with position 2 (label 3) gives the 7th.
                        // Calendar.add handles crossing into the previous month, and the time is
                        // fixed at 23:59.
                        cal01.add(Calendar.DAY_OF_MONTH, (selBefDay + 1) * -1);
                        couponInfo.setNotifi(cal01.get(Calendar.YEAR), cal01.get(Calendar.MONTH) + 1, cal01.get(Calendar.DAY_OF_MONTH), 23, 59);
                        // Days-before mode can still land in the past, for example a limit three
                        // days away with a five-day lead, so this is checked separately.
                        if (Time.getNow().getTimeInMillis() > couponInfo.getNotifiMillis()) {
                            makeErrDialog("通知予約日が現在以前にあります");
                            return;
                        }
                        break;
                    case 1: //  指定年月
                        // Mode 1 uses the chosen month and day, also at 23:59. setNotifi runs
                        // before the date check, so a failed check leaves that value in couponInfo
                        // until it is set again.
                        cal01 = (Calendar)pldwns_liym.get(selNtfYM).get("cal");
                        cal02 = (Calendar)pldwns_ntd.get(selNtfD).get("cal");
                        couponInfo.setNotifi(cal01.get(Calendar.YEAR), cal01.get(Calendar.MONTH) + 1, cal02.get(Calendar.DAY_OF_MONTH), 23, 59);

                        //  日付存在確認
                        if(!Time.checkDate(cal01.get(Calendar.YEAR) + "/" + Time.addZero(cal01.get(Calendar.MONTH) + 1) + "/" + Time.addZero(cal02.get(Calendar.DAY_OF_MONTH)))) {
                            makeErrDialog("通知予約日が異常です");
                            return;
                        }
                        //  有効期限と通知日の前後確認
                        if(couponInfo.getLimitMillis() < couponInfo.getNotifiMillis()) {
                            makeErrDialog("通知予約日が有効期限日の後にあります");
                            return;
                        }
                        //  本日以降確認
                        if (Time.getNow().getTimeInMillis() > couponInfo.getNotifiMillis()) {
                            makeErrDialog("通知予約日が現在以前にあります");
                            return;
                        }
                        break;
                }
                // Marks that the detail screen's back button should return here, and stores the
                // notification choices for the next add.
                rtnbtnswt = 2;
                editor.putInt("selNtf", selNtf);
                editor.putInt("selBefDay", selBefDay);
                editor.putInt("selNtfYM", selNtfYM);
                editor.putInt("selNtfD", selNtfD);
                editor.commit();
                // false selects add mode, in which registering issues a new id and appends
                // couponInfo.
                dspCouponInfo(couponInfo, false);
            }
        });
        cpn_layout.addView(btn_next);

        setContentView(cpn_layout);
    }

    /**
     * selNtfH is an hour from 0 to 23, selNtfM is a position in 5-minute steps from 0 to 11, and
     * sel_num is the CouponInfos index being edited.
     */
    private int selNtfH = 0, selNtfM = 0, sel_num = 0;
    /**
     * True while the detail screen adds a coupon, false while it edits one; every dspCouponInfo
     * call sets it again.
     */
    boolean addflg = false;


    //
    //  #######################  クーポン情報詳細画面 #######################
    //
    private void dspCouponInfo(CouponInfo ci, boolean editflg) {
        // In edit mode sel_num is found by notification id, starting at index 1 to skip the header
        // slot; if no entry matches, the value set by the caller stays. The display below reads
        // the couponInfo field, which callers pass in as ci.
        if(editflg) {
            addflg = false;
            for(int i = 1; i < CouponInfos.size(); i++) {
                if(ci.getNotifiId() == CouponInfos.get(i).getNotifiId()) {
                    sel_num = i;
                    break;
                }
            }
        } else {
            addflg = true;
        }

        TableLayout cpn_layout = new TableLayout(this);
        cpn_layout.setBackgroundColor(Color.WHITE);
        cpn_layout.setGravity(Gravity.CENTER);

        // Local lists for the hour and minute spinners; only their labels are used, because
        // positions are turned back into time directly.
        ArrayList<HashMap<String, Object>> pldwnA = new ArrayList<HashMap<String, Object>>();
        ArrayList<HashMap<String, Object>> pldwnB = new ArrayList<HashMap<String, Object>>();

        //  タイトル
        TableLayout tl = new TableLayout(this);
        TableRow tr = new TableRow(this);
        TextView tvt = new TextView(this);
        tvt.setText("クーポン情報");
        tvt.setTextColor(Color.BLACK);
        tvt.setTextSize(16);
        tvt.setSingleLine();
        tr.setGravity(Gravity.LEFT);
        tr.addView(tvt);
        tl.addView(tr);
        cpn_layout.addView(tl);

        //  戻る・削除ボタン
        TableLayout tl1 = new TableLayout(this);
        TableRow tr1 = new TableRow(this);
        tr1.setGravity(Gravity.RIGHT);
        // Back goes to the list (1) or to the second add screen (2). While rtnbtnswt is still 0,
        // the button closes the activity instead.
        if(rtnbtnswt > 0) {
            Button btn = new Button(this);
            btn.setText("戻る");
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    switch(rtnbtnswt) {
                        case 1: dspCouponList();    break;
                        case 2: dspAddCoupon2();    break;
                    }
                }
            });
            tr1.addView(btn);
        } else {
            Button btn = new Button(this);
            btn.setText("閉じる");
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            tr1.addView(btn);
        }
        // Delete appears only in edit mode. It removes index sel_num, saves, and reloads the list,
        // which shifts later entries down by one.
        if(editflg) {
            TextView tv1 = new TextView(this);
            tv1.setText("　　　");
            tv1.setTextColor(Color.BLACK);
            tv1.setSingleLine();
            tr1.addView(tv1);
            Button btn = new Button(this);
            btn.setText("削除");
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CouponInfos.remove(sel_num);
                    saveCouponInfos();
                    dspCouponList();
                }
            });
            tr1.addView(btn);
        }
        tl1.addView(tr1);
        cpn_layout.addView(tl1);

        //  space line
        TextView tvspc0 = new TextView(this);
        tvspc0.setSingleLine();
        cpn_layout.addView(tvspc0);

        //  有効期間
        TextView tv1 = new TextView(this);
        tv1.setText("有効期間");
        tv1.setBackgroundColor(Color.BLUE);
        tv1.setTextColor(Color.WHITE);
        tv1.setGravity(Gravity.CENTER);
        tv1.setTextSize(12);
        tv1.setSingleLine();
        cpn_layout.addView(tv1);
        TextView tv1_1 = new TextView(this);
        tv1_1.setSingleLine();
        cpn_layout.addView(tv1_1);

        // Year 0 is how the second add screen stores "no start date", so the start line appears
        // only for a real start.
        if(couponInfo.getStartYear() != 0) {  //  無期限(開始)
            TextView tv2 = new TextView(this);
            tv2.setText(couponInfo.getStartYear() + "年" + couponInfo.getStartMonth() + "月" + couponInfo.getStartDay() + "日(" + Time.chgWeekString(couponInfo.getStartWeek()) + ") ～                     ");
            tv2.setTextColor(Color.BLACK);
            tv2.setTextSize(14);
            tv2.setGravity(Gravity.CENTER);
            tv2.setSingleLine();
            cpn_layout.addView(tv2);
        }

        TextView tv3 = new TextView(this);
        tv3.setText(couponInfo.getLimitYear() + "年" + couponInfo.getLimitMonth() + "月" + couponInfo.getLimitDay() + "日(" + Time.chgWeekString(couponInfo.getLimitWeek()) + ")");
        tv3.setTextColor(Color.RED);
        tv3.setTextSize(20);
        tv3.setGravity(Gravity.CENTER);
        tv3.setSingleLine();
        cpn_layout.addView(tv3);

        //  space line
        TextView tvspc1 = new TextView(this);
        tvspc1.setSingleLine();
        cpn_layout.addView(tvspc1);
        TextView tvspc2 = new TextView(this);
        tvspc2.setSingleLine();
        cpn_layout.addView(tvspc2);

        //  通知予約
        TextView tv4 = new TextView(this);
        tv4.setText("通知予約");
        tv4.setBackgroundColor(Color.BLUE);
        tv4.setTextColor(Color.WHITE);
        tv4.setGravity(Gravity.CENTER);
        tv4.setTextSize(12);
        tv4.setSingleLine();
        cpn_layout.addView(tv4);
        TextView tv4_1 = new TextView(this);
        tv4_1.setSingleLine();
        cpn_layout.addView(tv4_1);

        TableLayout tl2 = new TableLayout(this);
        TableRow tr2_1 = new TableRow(this);
        tr2_1.setGravity(Gravity.CENTER);

        // Prefills the notification spinners from the stored time. The month is found by matching
        // the "Y年 M月" label used in pldwns_liym; if that month is outside the 24-month window,
        // selNtfYM keeps its previous value.
        Calendar c = couponInfo.getNotifi();
        int ty = c.get(Calendar.YEAR), tm = c.get(Calendar.MONTH) + 1;
        for(int i = 0; i < pldwns_liym.size(); i++)  {
            String str = "" + pldwns_liym.get(i).get("dsp");
            if(str.equals(ty + "年 " + tm + "月")) {
                selNtfYM = i;
                break;
            }
        }
        // Day d maps to pldwns_ntd position d - 1, and minutes round down to a 5-minute step: 47
        // minutes gives position 9, shown as 45.
        selNtfD = c.get(Calendar.DAY_OF_MONTH) - 1;
        selNtfH = c.get(Calendar.HOUR_OF_DAY);
        selNtfM = c.get(Calendar.MINUTE) / 5;
        ArrayAdapter<String> aa11 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        aa11.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for(int i = 0; i < pldwns_liym.size(); i++) {
            aa11.add("" + pldwns_liym.get(i).get("dsp"));
        }
        Spinner spn11 = new Spinner(this);
        spn11.setAdapter(aa11);
        spn11.setSelection(selNtfYM);
        spn11.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);
                selNtfYM = (int)id;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        tr2_1.addView(spn11);
        TextView tvnl = new TextView(this);
        tvnl.setText("  ");
        tvnl.setSingleLine();
        tr2_1.addView(tvnl);

        ArrayAdapter<String> aa12 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        aa12.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for(int i = 0; i < pldwns_ntd.size(); i++) {
            aa12.add("" + pldwns_ntd.get(i).get("dsp"));
        }
        Spinner spn12 = new Spinner(this);
        spn12.setAdapter(aa12);
        spn12.setSelection(selNtfD);
        spn12.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);
                selNtfD = (int)id;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        tr2_1.addView(spn12);
        tl2.addView(tr2_1);

        TableRow tr2_2 = new TableRow(this);
        tr2_2.setGravity(Gravity.CENTER);

        //  時間選択用データ設定
        for(int i = 0; i < 24; i++) {
            // Hours 0 to 23 in order, so position p is hour p and selNtfH can be used as the hour
            // directly.
            pldwnA.add(new HashMap<String, Object>());
            pldwnA.get(pldwnA.size() - 1).put("dsp", i + "時");
            pldwnA.get(pldwnA.size() - 1).put("cal", Time.getCal(0, 0, 0, i, 0, 0));
        }
        ArrayAdapter<String> aa13 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        aa13.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for(int i = 0; i < pldwnA.size(); i++) {
            aa13.add("" + pldwnA.get(i).get("dsp"));
        }
        Spinner spn13 = new Spinner(this);
        // When adding, the time defaults to five minutes from now, rounded down to a 5-minute
        // step. At 10:58 the shift gives 11:03, so the spinners show 11 and 0, meaning 11:00,
        // which is still after the current time.
        if(addflg) {
            Calendar cal = Time.getNow();
            cal.add(Calendar.MINUTE, 5);
            selNtfH = cal.get(Calendar.HOUR_OF_DAY);
            selNtfM = cal.get(Calendar.MINUTE) / 5;
        }
        spn13.setAdapter(aa13);
        spn13.setSelection(selNtfH);
        spn13.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);
                selNtfH = (int)id;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        tr2_2.addView(spn13);
        TextView tvnl2 = new TextView(this);
        tvnl2.setText("  ");
        tvnl2.setSingleLine();
        tr2_2.addView(tvnl2);

        // Twelve entries from 0 to 55 minutes in steps of five; position p means p * 5 minutes,
        // which the register handler converts back.
        for(int i = 0; i < 60; i+= 5) {
            pldwnB.add(new HashMap<String, Object>());
            pldwnB.get(pldwnB.size() - 1).put("dsp", i + "分");
            pldwnB.get(pldwnB.size() - 1).put("cal", Time.getCal(0,0,0, 0, i,0));
        }
        ArrayAdapter<String> aa14 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        aa14.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for(int i = 0; i < pldwnB.size(); i++) {
            aa14.add("" + pldwnB.get(i).get("dsp"));
        }
        Spinner spn14 = new Spinner(this);
        spn14.setAdapter(aa14);
        spn14.setSelection(selNtfM);
        spn14.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);
                selNtfM = (int)id;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        tr2_2.addView(spn14);
        tl2.addView(tr2_2);
        cpn_layout.addView(tl2);

        TextView tvspc3 = new TextView(this);
        tvspc3.setSingleLine();
        cpn_layout.addView(tvspc3);
        TextView tvspc4 = new TextView(this);
        tvspc4.setSingleLine();
        cpn_layout.addView(tvspc4);

        //  登録ボタン
        Button btnRgst = new Button(this);
        btnRgst.setText("　登　録　");
        // Rebuilds the notification time from the spinners and checks that it is a real date, no
        // later than the limit and after now. On success it adds or replaces the coupon, gives
        // couponInfo a new object, saves, and leaves the screen.
        btnRgst.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("!!!!!!!!!!!!!", "　登　録　");
                Calendar cal1, cal2;

                cal1 = (Calendar)pldwns_liym.get(selNtfYM).get("cal");
                cal2 = (Calendar)pldwns_ntd.get(selNtfD).get("cal");
                // selNtfM * 5 turns the position back into minutes; position 9 becomes 45.
                couponInfo.setNotifi(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH) + 1, cal2.get(Calendar.DAY_OF_MONTH), selNtfH, selNtfM * 5);

                //  日付存在確認
                if (!Time.checkDate(cal1.get(Calendar.YEAR) + "/" + Time.addZero(cal1.get(Calendar.MONTH) + 1) + "/" + Time.addZero(cal2.get(Calendar.DAY_OF_MONTH)))) {
                    makeErrDialog("通知予約日が異常です");
                    return;
                }

                //  有効期限と通知日の前後確認
                if (couponInfo.getLimitMillis() < couponInfo.getNotifiMillis()) {
                    makeErrDialog("通知予約日が有効期限日の後にあります");
                    return;
                }

                //  本日以降確認
                if (Time.getNow().getTimeInMillis() > couponInfo.getNotifiMillis()) {
                    makeErrDialog("通知予約日が現在以前にあります");
                    return;
                }

                //  追加の場合
                if (addflg) {
                    // A new coupon gets an id no list entry holds and a registration time, then is
                    // appended at the end. An edited one keeps its id, has its notification flag
                    // reset, and replaces index sel_num.
                    couponInfo.setNotifiId(issueNotifiId());
                    couponInfo.registTime();
                    CouponInfos.add(couponInfo);
                } else {
                    couponInfo.resetNotifiFlg();
                    CouponInfos.set(sel_num, couponInfo);
                }
                // couponInfo becomes a new object built the way loadCouponInfos builds slot 0, so
                // later edits do not touch the coupon just stored in the list. The config is read
                // before saveCouponInfos writes it, so cpn_max here is still the old count.
                config = CouponInfo.readConfigFile();
                int cpn_max = Integer.parseInt(config.get("cpn_max"));
                if(0 == cpn_max) {
                    couponInfo = new CouponInfo();
                } else {
                    couponInfo = new CouponInfo(0);
                }

                saveCouponInfos();

                // While rtnbtnswt is still 0, registering closes the activity; otherwise the list
                // is rebuilt from the data just saved.
                if (rtnbtnswt == 0) {
                    finish();
                } else {
                    dspCouponList();
                }
            }
        });
        cpn_layout.addView(btnRgst);

        setContentView(cpn_layout);
    }

    //
    //  #######################   エラーダイアログ    #######################
    //
    public void makeErrDialog(String errmsg) {
        // Shows a modal dialog with the given detail; OK has no listener and only dismisses it.
        // Callers return right after, so the screen and its selections stay as they were.
        new AlertDialog.Builder(this).
                setTitle("入力エラー").
                setMessage("入力内容に異常があります。\n>" + " " + errmsg).
                setPositiveButton("OK",null).
                show();
    }

    //
    //  ################################   WEBへ   ###################################
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        //  メニューに2つの項目を追加
        menu.add(0, 1, 0, "プライバシーポリシー");
        menu.add(0, 2, 0, "SampleSoft Home Page");
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // Both items replace the whole screen with R.layout.main and load a page into its
                // WebView; only the second enables JavaScript first.
                setContentView(R.layout.main);
                WebView webView = (WebView) findViewById(R.id.webview);
                webView.loadUrl("https://coupon.example/android_appli/ex/privacy_policy.html");
                break;
            case 2:
                setContentView(R.layout.main);
                WebView homePage = (WebView) findViewById(R.id.webview);
                homePage.getSettings().setJavaScriptEnabled(true);
                homePage.loadUrl("https://coupon.example/home/");
                break;
        }
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true lets the menu show with the items added in onCreateOptionsMenu.
        return true;
    }


    //
    //  #############################   ListViewアダプタ    ############################
    //
    private class CouponArrayAdapter extends ArrayAdapter<CouponInfo> {
        /**
         * Row index that each row listener copies into its own pos field when it is created, so a
         * later getView call for another row does not change which coupon an earlier listener acts
         * on.
         */
        private int selRowNum = 0;
        private LayoutInflater inflater;
        private int layout;

        public CouponArrayAdapter(Context context, int layout) {
            super(context, layout);
            // One inflater and layout id are kept for all rows, and every row is built from the
            // same layout.
            this.inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            this.layout = layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is offered. A recycled view may have been a header or
            // a coupon row before, so each branch sets the visibility and enabled state of every
            // widget.
            if(null == convertView) {
                convertView = inflater.inflate(layout, null);
            }
            if (position == 0) {    //  タイトルの場合
                //  Delボタン
                ((Button) convertView.findViewById(R.id.btnDel)).setEnabled(false);
                ((Button) convertView.findViewById(R.id.btnDel)).setVisibility(View.INVISIBLE);

                //  定義済クーポンデータ
                ((TextView) convertView.findViewById(R.id.tvData)).setEnabled(true);
                ((TextView) convertView.findViewById(R.id.tvData)).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.tvData)).setTextColor(Color.WHITE);
                ((TextView) convertView.findViewById(R.id.tvData)).setGravity(Gravity.LEFT);
                ((TextView) convertView.findViewById(R.id.tvData)).setText("クーポン\n一覧");
                ((TextView) convertView.findViewById(R.id.tvData)).setTextSize(12);
                ((TextView) convertView.findViewById(R.id.tvData)).setGravity(Gravity.CENTER);

                //  ソートボタン01
                ((Button) convertView.findViewById(R.id.btnLimitDateSort)).setEnabled(true);
                ((Button) convertView.findViewById(R.id.btnLimitDateSort)).setVisibility(View.VISIBLE);
                ((Button) convertView.findViewById(R.id.btnLimitDateSort)).setText("期限順");
                ((Button) convertView.findViewById(R.id.btnLimitDateSort)).setTextSize(12);
                ((Button) convertView.findViewById(R.id.btnLimitDateSort)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the limit sort: the first press after any other mode sorts
                        // ascending, and a second press sorts descending. The new order is saved
                        // and the list reloaded from storage, which is how the screen shows it.
                        if(sortFlg != LIMIT_ASC) {
                            sortFlg = LIMIT_ASC;
                            CouponInfo.sortLimit(CouponInfos);
                        } else {
                            sortFlg = LIMIT_DES;
                            CouponInfo.sortLimitDes(CouponInfos);
                        }
                        saveCouponInfos();
                        dspCouponList();
                    }
                });

                //  ソートボタン02
                ((Button) convertView.findViewById(R.id.btnRegistDateSort)).setEnabled(true);
                ((Button) convertView.findViewById(R.id.btnRegistDateSort)).setVisibility(View.VISIBLE);
                ((Button) convertView.findViewById(R.id.btnRegistDateSort)).setText("登録順");
                ((Button) convertView.findViewById(R.id.btnRegistDateSort)).setTextSize(12);
                ((Button) convertView.findViewById(R.id.btnRegistDateSort)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same toggle for registration order; after the sort it also saves and
                        // reloads, so the stored slot order matches the screen.
                        if(sortFlg != REGIST_ASC) {
                            sortFlg = REGIST_ASC;
                            CouponInfo.sortRegist(CouponInfos);
                        } else {
                            sortFlg = REGIST_DES;
                            CouponInfo.sortRegistDes(CouponInfos);
                        }
                        saveCouponInfos();
                        dspCouponList();
                    }
                });

                //  追加ボタン
                ((Button) convertView.findViewById(R.id.btnAdd)).setEnabled(true);
                ((Button) convertView.findViewById(R.id.btnAdd)).setVisibility(View.VISIBLE);
                ((Button) convertView.findViewById(R.id.btnAdd)).setText(" 追 加 ");
                ((Button) convertView.findViewById(R.id.btnAdd)).setTextSize(12);
                ((Button) convertView.findViewById(R.id.btnAdd)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adding starts from couponInfo as dspCouponList loaded it, that is, slot
                        // 0.
                        dspAddCoupon1();
                    }
                });
            } else {
                //  Delボタン
                selRowNum = position;
                ((Button) convertView.findViewById(R.id.btnDel)).setEnabled(true);
                ((Button) convertView.findViewById(R.id.btnDel)).setVisibility(View.VISIBLE);
                ((Button) convertView.findViewById(R.id.btnDel)).setText("削除");
                ((Button) convertView.findViewById(R.id.btnDel)).setTextSize(12);
                ((Button) convertView.findViewById(R.id.btnDel)).setOnClickListener(new View.OnClickListener() {
                    // pos is fixed when the listener is built; removing that index lines up with
                    // the adapter because both come from the same load.
                    private int pos = selRowNum;
                    @Override
                    public void onClick(View v) {
                        CouponInfos.remove(pos);
                        saveCouponInfos();
                        dspCouponList();
                    }
                });

                //  定義済クーポンデータ
                ((TextView) convertView.findViewById(R.id.tvData)).setEnabled(true);
                ((TextView) convertView.findViewById(R.id.tvData)).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.tvData)).setTextColor(Color.WHITE);
                ((TextView) convertView.findViewById(R.id.tvData)).setGravity(Gravity.LEFT);
                ((TextView) convertView.findViewById(R.id.tvData)).setText(" " + CouponInfos.get(position).getRowText());
                ((TextView) convertView.findViewById(R.id.tvData)).setTextSize(10);
                ((TextView) convertView.findViewById(R.id.tvData)).setOnClickListener(new View.OnClickListener() {
                    // Opens the detail screen in edit mode for this row, with the back button
                    // returning to the list.
                    private int pos = selRowNum;
                    @Override
                    public void onClick(View v) {
                        couponInfo = CouponInfos.get(pos);
                        rtnbtnswt = 1;
                        sel_num = pos;
                        dspCouponInfo(couponInfo, true);
                    }
                });

                //  ソートボタンを非表示に
                ((Button) convertView.findViewById(R.id.btnLimitDateSort)).setEnabled(false);
                ((Button) convertView.findViewById(R.id.btnLimitDateSort)).setVisibility(View.INVISIBLE);

                ((Button) convertView.findViewById(R.id.btnRegistDateSort)).setEnabled(false);
                ((Button) convertView.findViewById(R.id.btnRegistDateSort)).setVisibility(View.INVISIBLE);

                //  追加ボタン
                ((Button) convertView.findViewById(R.id.btnAdd)).setEnabled(false);
                ((Button) convertView.findViewById(R.id.btnAdd)).setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * Only forwards to ArrayAdapter.add; dspCouponList adds the entries in CouponInfos order.
         */
        @Override
        public void add(CouponInfo ci) {
            super.add(ci);
        }
    }
}
