/*
 * Helpers shared across the app, reached through one lazily created instance. They store login,
 * password and device id in the private "SP_USER" preferences file, produce lowercase hex MD5 and
 * SHA-1 hashes, do date and time zone arithmetic, read device identifiers, check connectivity,
 * pick the next free default socket name, and compare hour:minute strings. Each helper reads what
 * it needs from the Context, Activity or arguments passed in. Several of them catch exceptions and
 * return a default value (empty string, 0 or false) instead of throwing.
 */
package ru.dalvito.smartsocket2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.Socket;

/**
 * Класс содержит различные вспомогательные методы
 */

public class Utils {
    
    private final String TAG = Utils.class.getSimpleName();
    private static Utils instance = null;
    
    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static Utils getInstance() {
		if (instance == null) {
			instance = new Utils();
		}
		return instance;
	}

    public static final String SP_USER_LOGIN = "SP_USER_LOGIN";
    public static final String SP_USER_PASSWORD = "SP_USER_PASSWORD";
    public static final String SP_DEVICE_ID = "SP_DEVICE_ID";


    /**
     * Name of the private preferences file that holds the login, password and device id keys.
     */
    public static final String SP_USER = "SP_USER";

    public void SaveLoginPassword (Context context, String login, String password) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Activity.MODE_PRIVATE);
        // Each value is written with its own synchronous commit; the put in the same editor wins
        // over the remove.
        sp.edit().remove(SP_USER_LOGIN).putString(SP_USER_LOGIN, login).commit();
        sp.edit().remove(SP_USER_PASSWORD).putString(SP_USER_PASSWORD, password).commit();
    }

    public String getSavedLogin (Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Activity.MODE_PRIVATE);
        // Returns an empty string when no login has been saved yet.
        return sp.getString(SP_USER_LOGIN, "");
    }

    public String getSavedPassword (Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Activity.MODE_PRIVATE);
        return sp.getString(SP_USER_PASSWORD, "");
    }

    public void SavedDeviceId (Context context, String index) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Activity.MODE_PRIVATE);
        sp.edit().remove(SP_DEVICE_ID).putString(SP_DEVICE_ID, index).commit();
    }

    public String getSavedDeviceId (Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_USER, Activity.MODE_PRIVATE);
        return sp.getString(SP_DEVICE_ID, "");
    }

    /**
     * Пытаемся скрыть клавиатуру, если она была открыта
     * @param activity
     */
    public void TryToHideKeyboard (Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // With no focused view getCurrentFocus() returns null, and the resulting exception is
            // swallowed, so the call quietly does nothing.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) { }
    }

    /**
     * Получение времени в секундах для даты, переданной в параметрах
     * @param day дня
     * @param month месяц
     * @param year год
     * @return UnixTime формат
     */

    public long getDateUnixtime (int day, int month, int year) {

        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based (0 is January); milliseconds are not cleared, but the
        // division by 1000 below drops them.
        c.set(year, month, day, 0, 0, 0);
        // Adding the raw offset moves local midnight to midnight UTC of the same date: in UTC+3,
        // local 00:00 on 1 Jan is 21:00 UTC on 31 Dec, and adding 3 hours gives 00:00 UTC on 1
        // Jan. Daylight saving is not part of the raw offset.
        return (c.getTimeInMillis() + c.getTimeZone().getRawOffset()) / 1000L;
    }
	
	/**
	 * Хеширование по алгоритму MD5, строка вида: e10adc3949ba59abbe56e057f20f883e
	 * @param term строка для хеширования
	 * @return хеш или пустая строка в случае ошибки
	 */
	public String encodeMD5(String term){
		String encodeToken = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The string is encoded with the platform default charset before hashing.
			md.update(term.getBytes());
			byte messageDigest[] = md.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				String h = Integer.toHexString(0xFF & aMessageDigest);
				// Pads single-digit bytes so every byte gives two characters: 0x0A becomes "a",
				// then "0a", keeping the result 32 characters long.
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			encodeToken = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return encodeToken;
	}
	
	/**
	 * Хеширование по алгоритму SHA1, на выходе строка длиной 40 символов
	 * @param term строка для хеширования
	 * @return хеш в шестнадцатеричном виде
	 */	
	public String encodeSHA1(String term) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		try {
			md.update(term.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] sha1hash = md.digest();

		StringBuilder buf = new StringBuilder();

		for (byte b : sha1hash) {
			// Takes the high nibble first, then the low nibble on the second pass; for byte 0x3F
			// this writes '3' and then 'f'.
			int half_byte = (b >>> 4) & 15;
			int two_halfs = 0;
			do {
				char char_code = 0;
				if ((half_byte >= 0) && (half_byte <= 9)) {
					// 48 is the code of '0' and 97 is the code of 'a', so nibbles 0–9 become
					// digits and 10–15 become 'a'–'f'.
					char_code = (char) (48 + half_byte);
				} else {
					char_code = (char) (97 + (half_byte - 10));
				}
				buf.append(char_code);
				half_byte = b & 15;
				two_halfs++;
			} while (two_halfs < 2);
		}
		return buf.toString();
	}

    public int getStatusBarHeight(Activity a) {
        int result = 0;

        try {
            // Reads the system's status_bar_height dimension; the result stays 0 if it is not
            // found or the lookup fails.
            int resourceId = a.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = a.getResources().getDimensionPixelSize(resourceId);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Проверяет, имеется ли активное соединение с Интернетом у устройства
     * @param context from which method is called
     * @return {@code true} в случае наличия соединения, {@code false} в противном случае
     */
    public boolean isInternetEnable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as available.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Finds the highest N among socket names of the form "<rosett_check string> N" (two
     * whitespace-separated parts, prefix matched ignoring case) and returns the prefix with N+1.
     * For names "X 2", "X 5" and "Lamp" the result is "X 6"; with no matches it is "X 1".
     */
    public String getAvailableName (CurrentUser user, Context context) {

        int lastAvailableIndex = 0;

        try {
            Socket[] sockets = user.getSocketList();

            for (Socket r : sockets) {
                String[] parts = r.name.split("\\s+");

                if (parts.length == 2) {
                    if (parts[0].equalsIgnoreCase(context.getString(R.string.rosett_check)) && parts[1].matches("[0-9]+")) {
                        int index = Integer.parseInt(parts[1]);

                        if (index > lastAvailableIndex) {
                            lastAvailableIndex = index;
                        }
                    }

                }
            }
        } catch (Exception e) {
        }

        lastAvailableIndex++;

        return context.getString(R.string.rosett_check) + " " + lastAvailableIndex;
    }

    public int getTimezoneSec () {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // getOffset includes daylight saving at the current moment, so UTC+3 gives 10800.
        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;

        return offsetFromUtc;
    }

    public String getDeviceId (Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        return deviceId;
    }

    public String getIMEI (Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager.getDeviceId();
    }

    /**
     * Compares two "hours:minutes" strings, hours first and then minutes: "10:05" vs "9:59" gives
     * true, while equal times give false. Input that cannot be parsed gives false.
     */
    public boolean dateOneBiggerThanDateTwo (String dateOne, String dateTwo) {

        boolean result = false;

        try {
            // With a limit of 2, everything after the first colon becomes the minutes part, so
            // "10:05:30" only parses when the hours differ and the minutes are never read.
            String[] dateOnePieces = dateOne.split(":", 2);
            String[] dateTwoPieces = dateTwo.split(":", 2);

            if (Integer.parseInt(dateOnePieces[0]) > Integer.parseInt(dateTwoPieces[0])||
                    Integer.parseInt(dateOnePieces[0]) == Integer.parseInt(dateTwoPieces[0]) && Integer.parseInt(dateOnePieces[1]) > Integer.parseInt(dateTwoPieces[1])) {
                result = true;
            }

        } catch (Exception e) {
        }

        return result;
    }

}
