/*
 * Wraps a Calendar with month accessors that count from 1, plus static helpers for the current
 * time, comparisons, sorting lists of Time by instant, zero padding, date-string checks and
 * weekday names. Constructors and setters turn a 1 to 12 month into Calendar's 0-based MONTH, and
 * getMonth adds the 1 back.
 */
package jp.eldeza.apli.couponlimitmanager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * 時刻を格納しておくクラス
 */
class Time{
    private Calendar calendar = null;

    /**
     * コンストラクタ
     */
    public Time() {
        this.calendar = Calendar.getInstance();
    }

    /**
     * 時刻をセットする
     */
    public Time(int year, int month, int day, int hour, int minute) {
        this.calendar = Calendar.getInstance();
        // Calendar.set leaves the millisecond field from getInstance, so two objects built from
        // equal arguments can compare unequal by up to 999 ms. The lenient Calendar rolls values
        // over, so month 13 becomes January of the next year.
        this.calendar.set(year, month - 1, day, hour, minute, 0);
    }

    /**
     * 時刻をセットする
     */
    public Time(int year, int month, int day, int hour, int minute, int second) {
        this.calendar = Calendar.getInstance();
        this.calendar.set(year, month - 1, day, hour, minute, second);
    }

    /**
     * 現在の日時を返す
     * @return 現在の日時
     */
    public static Calendar getNow() {
        // Each call returns a new Calendar for the current moment.
        return Calendar.getInstance();
    }

    /**
     * 年月日時分秒からCalendarインスタンスを生成する
     */
    public static Calendar getCal(int year, int month, int day, int hour,
                                  int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, day, hour, minute, second);
        return cal;
    }

    /**
     * Calendarオブジェクトで大小比較(cal1からcal2を引くイメージ)
     * △差分が0ミリ秒の場合:0
     * △cal1がcal2より大きい場合:正の値を返す
     * △cal1がcal2より小さい場合:負の値を返す
     * @param cal1
     * @param cal2
     * @return 0: 同じ、正: cal1が大きい、負: cal2が大きい
     */
    public static int compare(Calendar cal1, Calendar cal2) {
        // This compares the millisecond instants, not the fields one by one.
        return cal1.compareTo(cal2);
    }

    /**
     * Calendarオブジェクトで大小比較(自身からcalを引くイメージ)
     * △差分が0ミリ秒の場合:0
     * △自身がcalより大きい場合:正の値を返す
     * △自身がcalより小さい場合:負の値を返す
     */
    public int compareTo(Calendar cal) {
        return this.calendar.compareTo(cal);
    }

    /**
     * カレンダーを1970年からのミリ秒で取得する
     */
    public long getTimeInMillis() {
        return this.calendar.getTimeInMillis();
    }

    /**
     * Timeクラスを時刻の昇順(未→過)でソートする
     */
    public static ArrayList<Time> sort(ArrayList<Time> times) {

        // Sorts the given list in place with the latest instant first and returns the same list;
        // equal instants keep their order because Collections.sort is stable.
        Collections.sort(times, new Comparator<Time>() {

            @Override
            public int compare(Time time1, Time time2) {
                if(time1.getTimeInMillis() > time2.getTimeInMillis()) {
                    return -1;
                } else if(time1.getTimeInMillis() < time2.getTimeInMillis()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        return times;
    }

    /**
     * Timeクラスを時刻の降順(過→未)でソートする
     */
    public static ArrayList<Time> sortDes(ArrayList<Time> times) {

        // Same in-place sort with the comparison reversed, so the earliest instant comes first.
        Collections.sort(times, new Comparator<Time>() {

            @Override
            public int compare(Time time1, Time time2) {
                if(time1.getTimeInMillis() > time2.getTimeInMillis()) {
                    return 1;
                } else if(time1.getTimeInMillis() < time2.getTimeInMillis()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        return times;
    }

    /**
     * 数値に0を付け加える(日付を選択する場合に使用する)
     */
    public static String addZero(int value) {
        // Pads only one-character results: 5 gives "05", 12 stays "12", and -5 stays "-5" because
        // it already has two characters.
        String str = value + "";
        if(str.length() == 1) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * 日付として適正か判定する
     */
    public static boolean checkDate(String date) {
        // 2000-01-01形式ではない
        if(date == null || date.length() != 10) {
            return false;
        }

        // Both '-' and '/' separators are accepted because dashes become slashes. The length check
        // bounds the input, since parse can stop before the end of the text without failing.
        String dateTemp = date.replace('-', '/');

        DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        // Strict parsing rejects out-of-range fields, such as day 30 of month 2 or month 13,
        // instead of rolling them into a later date.
        df.setLenient(false);
        try {
            df.parse(dateTemp);
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Timeクラスが持つ年をint型(西暦)で取得する
     * @return 年(int)
     */
    public int getYear() {
        return this.calendar.get(Calendar.YEAR);
    }

    /**
     * Timeクラスが持つ年をセットする
     */
    public void setYear(int year) {
        this.calendar.set(Calendar.YEAR, year);
    }

    /**
     * Timeクラスが持つ月をint型(1～12)で取得する
     * @return 月(int)
     */
    public int getMonth() {
        return this.calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * Timeクラスが持つ月をセットする
     */
    public void setMonth(int month) {
        this.calendar.set(Calendar.MONTH, month - 1);
    }

    /**
     * Timeクラスが持つ日をint型で取得する
     * @return 日(int)
     */
    public int getDay() {
        return this.calendar.get(Calendar.DATE);
    }

    /**
     * Timeクラスが持つ日をセットする
     */
    public void setDay(int day) {
        // Calendar is lenient by default, so out-of-range days roll over: day 31 in a 30-day month
        // becomes day 1 of the next month when a field is next read.
        this.calendar.set(Calendar.DATE, day);
    }

    /**
     * Timeクラスが持つ曜日をint型(1:日曜日～7:土曜日)で取得する
     * @return 曜日(int)
     */
    public int getDayOfWeek() {
        return this.calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Timeクラスが持つ時間をint型(0～23)で取得する
     * @return 時間(int)
     */
    public int getHour() {
        return this.calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Timeクラスが持つ時間をセットする
     */
    public void setHour(int hour) {
        this.calendar.set(Calendar.HOUR_OF_DAY, hour);
    }

    /**
     * Timeクラスが持つ分をint型で取得する
     * @return 分(int)
     */
    public int getMinute() {
        return this.calendar.get(Calendar.MINUTE);
    }

    /**
     * Timeクラスが持つ分をセットする
     */
    public void setMinute(int minute) {
        this.calendar.set(Calendar.MINUTE, minute);
    }

    /**
     * Timeクラスが持つ秒をint型で取得する
     * @return 秒(int)
     */
    public int getSecond() {
        return this.calendar.get(Calendar.SECOND);
    }

    /**
     * Timeクラスが持つ秒をセットする
     */
    public void setSecond(int second) {
        this.calendar.set(Calendar.SECOND, second);
    }

    /**
     * 曜日の数値を文字列型に変換する
     * @return 曜日(String)
     */
    public static String chgWeekString(int xweek) {
        String week = null;
        switch (xweek) {
            case Calendar.SUNDAY: { week = "日"; break;}
            case Calendar.MONDAY: { week = "月"; break;}
            case Calendar.TUESDAY: { week = "火"; break;}
            case Calendar.WEDNESDAY: { week = "水"; break;}
            case Calendar.THURSDAY: { week = "木"; break;}
            case Calendar.FRIDAY: { week = "金"; break;}
            case Calendar.SATURDAY: { week = "土"; break;}
        }
        // Values outside Calendar.SUNDAY (1) to SATURDAY (7) match no case and return null.
        return week;
    }

    /**
     * Timeクラスが持つカレンダーを取得する
     * @return カレンダー
     */
    public Calendar getCalendar() {
        // Returns the held Calendar itself, so changes made through it also change this Time.
        return this.calendar;
    }

}
