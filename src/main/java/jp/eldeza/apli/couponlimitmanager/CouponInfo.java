/*
 * Models one coupon, with its start and limit dates, two category indices, a notification time and
 * a registration time, and stores it as a one-line CSV file per slot index under external storage.
 * The int constructor and load(i) read a slot back through set(), and save(i) writes the same 21
 * fields in the same order, so the two must change together. Across repeated calls, ckNotifiTiming
 * returns true once per matching minute, using notifi_flg, and saves the slot each time. Static
 * helpers reorder a list by registration or limit time while keeping its first entry in place, and
 * keep a single cpn_max value in a separate config file.
 */
package jp.eldeza.apli.couponlimitmanager;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Start and limit dates are plain year, month and day ints with 1-based months, while notification
 * and registration times are Calendars; every Calendar set here subtracts one from the month
 * because Calendar months are 0-based.
 */
class CouponInfo{
	private int notifi_id;
	private int start_year, start_month, start_day;
	private int limit_year, limit_month, limit_day;
	/**
	 * Indices into ATTRS1 and ATTRS2; getTitle throws ArrayIndexOutOfBoundsException unless attr1
	 * is 0 to 3 and attr2 is 0 to 5.
	 */
	private int attr1, attr2;
	private Calendar notifi_cal, regist_cal;
	/**
	 * Becomes true once ckNotifiTiming has reported the current notification minute; it is saved
	 * with the record, so reloading within the same minute does not report again.
	 */
	private boolean notifi_flg;

	/**
	 * These stream fields are shared by save and load on this instance; the static config helpers
	 * use their own local streams instead.
	 */
	private FileOutputStream fos;
	private OutputStreamWriter osw;
	private PrintWriter pw;
	private FileInputStream fis;
	private InputStreamReader isr;
	private BufferedReader br;

	public static final String COUPON_INFO_FILE_NAME = "coupon";
	public static final String CONFIG_INFO_FILE_NAME = "config";
	
	public static String [] ATTRS1 = { "割引券", "無料券", "抽選券", "その他券" };
	public static String [] ATTRS2 = { "飲食", "物品", "利用", "乗物", "宿泊", "その他" };

	/**
	 * setNotifi and setRegist are called with zeros so that both Calendars are non-null, which
	 * lets the getters and save run without a NullPointerException.
	 */
	public CouponInfo(){
		notifi_id = 0;

		start_year = 0;
		start_month = 0;
		start_day = 0;

		limit_year = 0;
		limit_month = 0;
		limit_day = 0;

		attr1 = 0;
		attr2 = 0;

		notifi_cal = null;
		regist_cal = null;

		notifi_flg = false;

		fos = null;
		osw = null;
		pw = null;
		fis = null;
		isr = null;
		br = null;

		Log.e("!!!!!!!!!!", "setNotifi 1");
		setNotifi(0,0,0,0,0);
		setRegist(0,0,0,0,0,0);
	}

	/**
	 * Builds a new coupon whose registration time is the current moment, through registTime, and
	 * whose notification flag starts false.
	 */
	public CouponInfo(int id, 
			int s_y, int s_m, int s_d, 
			int l_y, int l_m, int l_d, 
			int a1, int a2,
			 int n_y, int n_m, int n_d, int n_h, int n_min){

		notifi_cal = null;
		regist_cal = null;

		notifi_flg = false;

		fos = null;
		osw = null;
		pw = null;
		fis = null;
		isr = null;
		br = null;


		notifi_id = id;
		attr1 = a1;
		attr2 = a2;

		start_year = s_y;
		start_month = s_m;
		start_day = s_d;
		limit_year = l_y;
		limit_month = l_m;
		limit_day = l_d;
		Log.e("!!!!!!!!!!", "CouponInfo n_y:" + n_y + " n_m:" + n_m + " n_d:" + n_d);
		setNotifi(n_y, n_m, n_d, n_h, n_min);
		registTime();
	}

	/**
	 * Defaults are set before load(i), so if the file is missing or malformed the object still has
	 * zero fields and non-null Calendars.
	 */
	public CouponInfo(int i){
		notifi_id = 0;

		start_year = 0;
		start_month = 0;
		start_day = 0;

		limit_year = 0;
		limit_month = 0;
		limit_day = 0;

		attr1 = 0;
		attr2 = 0;

		notifi_cal = null;
		regist_cal = null;

		notifi_flg = false;

		fos = null;
		osw = null;
		pw = null;
		fis = null;
		isr = null;
		br = null;

		setNotifi(0,0,0,0,0);
		setRegist(0,0,0,0,0,0);
		load(i);
	}

	/**
	 * The argument order matches the CSV field order used by save and load, and every month
	 * argument is 1-based.
	 */
	public void set(int id, 
			int s_y, int s_m, int s_d, 
			int l_y, int l_m, int l_d, 
			int a1, int a2,
			 int n_y, int n_m, int n_d, int n_h, int n_min,
			int r_y, int r_m, int r_d, int r_h, int r_min, int r_s,
			boolean nf){

		notifi_id = id;
		attr1 = a1;
		attr2 = a2;

		start_year = s_y;
		start_month = s_m;
		start_day = s_d;
		limit_year = l_y;
		limit_month = l_m;
		limit_day = l_d;
		Log.e("!!!!!!!!!!", "set n_y:" + n_y + " n_m:" + n_m + " n_d:" + n_d);
		setNotifi(n_y, n_m, n_d, n_h, n_min);
		setRegist(r_y, r_m, r_d, r_h, r_min, r_s);

		notifi_flg = nf;
	}

	public void setNotifi( int y, int m, int d, int h, int min ){
		Log.e("!!!!!!!!!!", "setNotifi year:" + y);

		notifi_cal = Calendar.getInstance();
		// Seconds are forced to 0; ckNotifiTiming only compares down to the minute in any case.
		notifi_cal.set(y, m-1, d, h, min, 0);
	}

	public void setRegist( int y, int m, int d, int h, int min, int s ){
		regist_cal = Calendar.getInstance();
		regist_cal.set(y, m-1, d, h, min, s);
	}

	public String getTitle(){
		String s = ATTRS1[attr1] + "[" + ATTRS2[attr2] + "]クーポン";
		return s;
	}

	public String getText(){
		String s = "有効期限：" + limit_year + "年" + limit_month + "月" + limit_day + "日";
		return s;
	}

	public String getRowText(){
		return getTitle() + "\n" + getText();
	}

	/**
	 * Compares the current time with the notification time and returns true only on the first call
	 * inside the matching minute; idx must be this coupon's slot, because the state is saved to
	 * that file.
	 */
	public boolean ckNotifiTiming(int idx){
		boolean ret = false;
		Calendar now = Calendar.getInstance();
		Log.e("!!!!!!!!!!!!!!", "now :" + now.get(Calendar.YEAR) + "/" + now.get(Calendar.MONTH) + "/" + now.get(Calendar.DATE) + " " + now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE));
		Log.e("!!!!!!!!!!!!!!", "notifi :" + notifi_cal.get(Calendar.YEAR) + "/" + notifi_cal.get(Calendar.MONTH) + "/" + notifi_cal.get(Calendar.DATE) + " " + notifi_cal.get(Calendar.HOUR_OF_DAY) + ":" + notifi_cal.get(Calendar.MINUTE));

		// Fields are compared instead of millis, so any moment within the notification minute
		// counts as a match.
		if( now.get(Calendar.YEAR) == notifi_cal.get(Calendar.YEAR) &&
			now.get(Calendar.MONTH) == notifi_cal.get(Calendar.MONTH) &&
			now.get(Calendar.DATE) == notifi_cal.get(Calendar.DATE) &&
			now.get(Calendar.HOUR_OF_DAY) == notifi_cal.get(Calendar.HOUR_OF_DAY) &&
			now.get(Calendar.MINUTE) == notifi_cal.get(Calendar.MINUTE) ){

			Log.e("!!!!!!!!!!!!!!", "notifi_flg:" + notifi_flg);
			// Example: with a notification at 10:30, calls at 10:30:05 and 10:30:40 return true
			// and then false; a call at 10:31 resets the flag through the else branch.
			if( ! notifi_flg ){
				notifi_flg = true;
				ret = true;
			}
		}else{
			notifi_flg = false;
		}

		// Saving on every call persists the flag change; passing another coupon's index would
		// overwrite that coupon's file.
		save(idx);
		return ret;
	}

	public long getNotifiMillis(){
		return notifi_cal.getTimeInMillis();
	}

	public int getNotifiYear(){
		return notifi_cal.get(Calendar.YEAR);
	}

	public int getNotifiMonth(){
		// Adds one to turn Calendar's 0-based month back into the 1-based form used by the start
		// and limit fields.
		return notifi_cal.get(Calendar.MONTH) + 1;
	}

	public int getNotifiDay(){
		return notifi_cal.get(Calendar.DATE);
	}

	public void registTime(){
		regist_cal = Calendar.getInstance();
	}

	public long getRegistMillis(){
		return regist_cal.getTimeInMillis();
	}

	public int getRegistYear(){
		return regist_cal.get(Calendar.YEAR);
	}

	public int getRegistMonth(){
		return regist_cal.get(Calendar.MONTH) + 1;
	}

	public int getRegistDay(){
		return regist_cal.get(Calendar.DATE);
	}

	/**
	 * Uses midnight, so the start day counts from its first second.
	 */
	public long getStartMillis(){
		Calendar cal = Calendar.getInstance();
		cal.set(start_year, start_month - 1, start_day, 0, 0, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Returns Calendar.DAY_OF_WEEK, which runs from SUNDAY (1) to SATURDAY (7).
	 */
	public int getStartWeek(){
		Calendar cal = Calendar.getInstance();
		cal.set(start_year, start_month - 1, start_day, 0, 0, 0);
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	public int getLimitWeek(){
		Calendar cal = Calendar.getInstance();
		cal.set(limit_year, limit_month - 1, limit_day, 0, 0, 0);
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Uses 23:59:59, so a coupon counts as within its limit for the whole limit day.
	 */
	public long getLimitMillis(){
		Calendar cal = Calendar.getInstance();
		cal.set(limit_year, limit_month - 1, limit_day, 23, 59, 59);
		return cal.getTimeInMillis();
	}

	/**
	 * Keeps src.get(0) at the front and sorts the rest oldest-registered first, since the
	 * comparator returns 1 when o1 is later; src must not be empty, or get(0) throws.
	 */
	public static ArrayList<CouponInfo> sortRegistDes( ArrayList<CouponInfo> src ){
		final CouponInfo first = src.get(0);
		ArrayList<CouponInfo> tmp = new ArrayList<CouponInfo>();

		for( int i = 1; i < src.size(); i++ ){
			tmp.add( src.get(i) );
		}

		Collections.sort( tmp, new Comparator<CouponInfo>(){
			@Override
			public int compare( CouponInfo o1, CouponInfo o2 ){
				if( o1.getRegistMillis() > o2.getRegistMillis() ){
					return 1;
				}else if( o1.getRegistMillis() < o2.getRegistMillis() ){
					return -1;
				}else{
					return 0;
				}
			}
		});

		// src is rebuilt in place rather than replaced, so any caller holding this list sees the
		// new order; Collections.sort is stable, so equal times keep their earlier order.
		src.clear();
		src.add( first );

		for( int i = 0; i < tmp.size(); i++ ){
			src.add( tmp.get(i) );
		}

		return src;
	}

	/**
	 * Same as sortRegistDes but with the comparator reversed, so entries after the first run
	 * newest-registered first.
	 */
	public static ArrayList<CouponInfo> sortRegist( ArrayList<CouponInfo> src ){
		final CouponInfo first = src.get(0);
		ArrayList<CouponInfo> tmp = new ArrayList<CouponInfo>();

		for( int i = 1; i < src.size(); i++ ){
			tmp.add( src.get(i) );
		}

		Collections.sort( tmp, new Comparator<CouponInfo>(){
			@Override
			public int compare( CouponInfo o1, CouponInfo o2 ){
				if( o1.getRegistMillis() > o2.getRegistMillis() ){
					return -1;
				}else if( o1.getRegistMillis() < o2.getRegistMillis() ){
					return 1;
				}else{
					return 0;
				}
			}
		});

		src.clear();
		src.add( first );

		for( int i = 0; i < tmp.size(); i++ ){
			src.add( tmp.get(i) );
		}

		return src;
	}

	/**
	 * Entries after the first are ordered by earliest limit first, using the end-of-day millis
	 * from getLimitMillis.
	 */
	public static ArrayList<CouponInfo> sortLimitDes( ArrayList<CouponInfo> src ){
		final CouponInfo first = src.get(0);
		ArrayList<CouponInfo> tmp = new ArrayList<CouponInfo>();

		for( int i = 1; i < src.size(); i++ ){
			tmp.add( src.get(i) );
		}

		Collections.sort( tmp, new Comparator<CouponInfo>(){
			@Override
			public int compare( CouponInfo o1, CouponInfo o2 ){
				if( o1.getLimitMillis() > o2.getLimitMillis() ){
					return 1;
				}else if( o1.getLimitMillis() < o2.getLimitMillis() ){
					return -1;
				}else{
					return 0;
				}
			}
		});

		src.clear();
		src.add( first );

		for( int i = 0; i < tmp.size(); i++ ){
			src.add( tmp.get(i) );
		}

		return src;
	}

	/**
	 * Entries after the first are ordered by latest limit first.
	 */
	public static ArrayList<CouponInfo> sortLimit( ArrayList<CouponInfo> src ){
		final CouponInfo first = src.get(0);
		ArrayList<CouponInfo> tmp = new ArrayList<CouponInfo>();

		for( int i = 1; i < src.size(); i++ ){
			tmp.add( src.get(i) );
		}

		Collections.sort( tmp, new Comparator<CouponInfo>(){
			@Override
			public int compare( CouponInfo o1, CouponInfo o2 ){
				if( o1.getLimitMillis() > o2.getLimitMillis() ){
					return -1;
				}else if( o1.getLimitMillis() < o2.getLimitMillis() ){
					return 1;
				}else{
					return 0;
				}
			}
		});

		src.clear();
		src.add( first );

		for( int i = 0; i < tmp.size(); i++ ){
			src.add( tmp.get(i) );
		}

		return src;
	}

	/**
	 * Overwrites the slot file (append false) with one line of 21 comma-separated fields and no
	 * trailing newline.
	 */
	public void save(int i){
		try{
			fos = new FileOutputStream( getPath(COUPON_INFO_FILE_NAME + i), false );
			osw = new OutputStreamWriter( fos, "UTF-8" );
			pw = new PrintWriter( osw );

			pw.append("" + notifi_id);
			pw.append(",");
			pw.append("" + start_year);
			pw.append(",");
			pw.append("" + start_month);
			pw.append(",");
			pw.append("" + start_day);
			pw.append(",");
			pw.append("" + limit_year);
			pw.append(",");
			pw.append("" + limit_month);
			pw.append(",");
			pw.append("" + limit_day);
			pw.append(",");
			pw.append("" + attr1);
			pw.append(",");
			pw.append("" + attr2);
			pw.append(",");
			pw.append("" + notifi_cal.get(Calendar.YEAR));
			pw.append(",");
			// Months are stored 1-based, and setNotifi and setRegist subtract one again when the
			// file is loaded.
			pw.append("" + ( notifi_cal.get(Calendar.MONTH) + 1) );
			pw.append(",");
			pw.append("" + notifi_cal.get(Calendar.DATE));
			pw.append(",");
			pw.append("" + notifi_cal.get(Calendar.HOUR_OF_DAY));
			pw.append(",");
			pw.append("" + notifi_cal.get(Calendar.MINUTE));
			pw.append(",");
			pw.append("" + regist_cal.get(Calendar.YEAR));
			pw.append(",");
			pw.append("" + ( regist_cal.get(Calendar.MONTH) + 1) );
			pw.append(",");
			pw.append("" + regist_cal.get(Calendar.DAY_OF_MONTH));
			pw.append(",");
			pw.append("" + regist_cal.get(Calendar.HOUR_OF_DAY));
			pw.append(",");
			pw.append("" + regist_cal.get(Calendar.MINUTE));
			pw.append(",");
			pw.append("" + regist_cal.get(Calendar.SECOND));
			pw.append(",");
			// Written as "true" or "false", which Boolean.valueOf reads back in load.
			pw.append("" + notifi_flg);

			pw.close();
			osw.close();
			fos.close();
		}
		catch(Exception ex){
			ex.printStackTrace();

			// Any of the three streams may be null if construction failed partway, so each is
			// checked before closing.
			if( pw != null ){
				pw.close();
			}
			if( osw != null ){
				try{
					osw.close();
				}
				catch(IOException ex2){
					ex2.printStackTrace();
				}
			}
			if( fos != null ){
				try{
					fos.close();
				}
				catch(IOException ex2){
					ex2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads slot i and applies its fields through set(); a missing file is caught and leaves the
	 * current values unchanged.
	 */
	public void load(int i){
		try{
		Log.e("!!!!!!!!!!", "load");
			fis = new FileInputStream( getPath(COUPON_INFO_FILE_NAME + i) );
			isr = new InputStreamReader( fis, "UTF-8" );
			br = new BufferedReader( isr );

			String str = "";
			String[] pieces;

			// Each line overwrites every field, so when there are several lines the last one wins,
			// and an empty file changes nothing.
			while( (str = br.readLine()) != null ){
				// Fewer than 21 pieces throws ArrayIndexOutOfBoundsException and a non-numeric
				// piece throws NumberFormatException; both are caught, and because set runs only
				// after every argument parses, the earlier values stay intact.
				pieces = str.split(",");
				set(Integer.parseInt(pieces[0]),
					Integer.parseInt(pieces[1]),
					Integer.parseInt(pieces[2]),
					Integer.parseInt(pieces[3]),
					Integer.parseInt(pieces[4]),
					Integer.parseInt(pieces[5]),
					Integer.parseInt(pieces[6]),
					Integer.parseInt(pieces[7]),
					Integer.parseInt(pieces[8]),
					Integer.parseInt(pieces[9]),
					Integer.parseInt(pieces[10]),
					Integer.parseInt(pieces[11]),
					Integer.parseInt(pieces[12]),
					Integer.parseInt(pieces[13]),
					Integer.parseInt(pieces[14]),
					Integer.parseInt(pieces[15]),
					Integer.parseInt(pieces[16]),
					Integer.parseInt(pieces[17]),
					Integer.parseInt(pieces[18]),
					Integer.parseInt(pieces[19]),
					Boolean.valueOf(pieces[20]).booleanValue());
			}

			br.close();
			isr.close();
			fis.close();
		}
		catch(Exception ex){
			ex.printStackTrace();

			if( br != null ){
				try{
					br.close();
				}
				catch(Exception ex2){
					ex2.printStackTrace();
				}
			}
			if( isr != null ){
				try{
					isr.close();
				}
				catch(Exception ex2){
					ex2.printStackTrace();
				}
			}
			if( fis != null ){
				try{
					fis.close();
				}
				catch(Exception ex2){
					ex2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes only the "cpn_max" value followed by ",\n"; if the key is absent, string
	 * concatenation writes the text "null".
	 */
	public static void writeConfigFile( HashMap map ){
		FileOutputStream fos_ = null;
		OutputStreamWriter osw_ = null;
		PrintWriter pw_ = null;

		try{
			fos_ = new FileOutputStream( getPath(CONFIG_INFO_FILE_NAME), false );
			osw_ = new OutputStreamWriter( fos_, "UTF-8" );
			pw_ = new PrintWriter( osw_ );
			
			pw_.append("" + map.get("cpn_max"));
			pw_.append(",\n");

			pw_.close();
			osw_.close();
			fos_.close();
		}
		catch(Exception ex){
			ex.printStackTrace();

			if( pw_ != null ){
				pw_.close();
			}
			if( osw_ != null ){
				try{
					osw_.close();
				}
				catch(IOException ex2){
					ex2.printStackTrace();
				}
			}
			if( fos_ != null ){
				try{
					fos_.close();
				}
				catch(IOException ex2){
					ex2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns a map whose "cpn_max" value is a String; an empty file gives a map without that key.
	 */
	public static HashMap readConfigFile(){
		HashMap map = new HashMap();
		FileInputStream fis_ = null;
		InputStreamReader isr_ = null;
		BufferedReader br_ = null;

		try{
			fis_ = new FileInputStream( getPath(CONFIG_INFO_FILE_NAME) );
			isr_ = new InputStreamReader( fis_, "UTF-8" );
			br_ = new BufferedReader( isr_ );

			String str = "";

			while( (str = br_.readLine()) != null ){
				// Keeps the first comma field of each line, so the last line's value wins.
				map.put("cpn_max", "" + str.split(",")[0]);

			}

			br_.close();
			isr_.close();
			fis_.close();
		}
		catch( Exception ex ){
			// On any failure, including a missing file, the value is set to "0" and written out,
			// so the next read finds a default file.
			map.put("cpn_max", "0");
			writeConfigFile(map);
			ex.printStackTrace();

			if( br_ != null ){
				try{
					br_.close();
				}
				catch(Exception ex2){
					ex2.printStackTrace();
				}
			}
			if( isr_ != null ){
				try{
					isr_.close();
				}
				catch(Exception ex2){
					ex2.printStackTrace();
				}
			}
			if( fis_ != null ){
				try{
					fis_.close();
				}
				catch(Exception ex2){
					ex2.printStackTrace();
				}
			}
		} 
		return map;
	}

	/**
	 * Maps a base name to <external storage>/CouponLimitManager/<name>.csv, so slot i of a coupon
	 * becomes coupon<i>.csv.
	 */
	private static File getPath( String file ){
		String ext = ".csv";
		String path = Environment.getExternalStorageDirectory().getPath() + "/CouponLimitManager";

		File dir = new File( path );
		if( !dir.exists() ){
			// mkdir creates only this one directory and its result is ignored; a failure shows up
			// later as an exception when a stream opens, and save, load and the config helpers
			// catch it.
			dir.mkdir();
		}

		path = Environment.getExternalStorageDirectory().getPath() + "/CouponLimitManager/" + file + ext;
		File path_file = new File( path );
		return path_file;
	}

	public int getAttr1(){
		return attr1;
	}

	public int getAttr2(){
		return attr2;
	}

	public int getLimitDay(){
		return limit_day;
	}

	public int getLimitMonth(){
		return limit_month;
	}

	public int getLimitYear(){
		return limit_year;
	}

	/**
	 * Returns the held Calendar itself, so changing it alters this coupon's notification time.
	 */
	public Calendar getNotifi(){
		return notifi_cal;
	}

	public boolean getNotifiFlg(){
		return notifi_flg;
	}

	public int getNotifiId(){
		return notifi_id;
	}

	public Calendar getRegist(){
		return regist_cal;
	}

	public int getStartDay(){
		return start_day;
	}

	public int getStartMonth(){
		return start_month;
	}

	public int getStartYear(){
		return start_year;
	}

	public boolean isAttr1( int i ){
		boolean ret = false;
		if( i == attr1 ){
			ret = true;
		}

		return ret;
	}

	public boolean isAttr2( int i ){
		boolean ret = false;
		if( i == attr2 ){
			ret = true;
		}

		return ret;
	}

	/**
	 * Clears the flag in memory only; save must be called for the change to reach the file.
	 */
	public void resetNotifiFlg(){
		notifi_flg = false;
	}

	public void setAttr1( int i ){
		attr1 = i;
	}

	public void setAttr2( int i ){
		attr2 = i;
	}

	/**
	 * Expects a 1-based month like the other date fields; no range check is made here.
	 */
	public void setLimit( int y, int m, int d ){
		limit_year = y;
		limit_month = m;
		limit_day = d;
	}

	public void setNotifiId( int i ){
		notifi_id = i;
	}

	public void setStart( int y, int m, int d ){
		start_year = y;
		start_month = m;
		start_day = d;
	}
}
