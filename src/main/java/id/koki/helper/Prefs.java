package id.koki.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.util.Calendar;

public class Prefs
  implements Constants
{
  /**
   * Values are in milliseconds: TEN_MINUTES is 600000 and HALF_MINUTE is 30000.
   */
  public static final long ONE_MINUTE = 60000L;
  public static final long TEN_MINUTES = ONE_MINUTE * 10;
  public static final long HALF_MINUTE = ONE_MINUTE / 2;

  /**
   * All helpers share this one file, so clearing it wipes cached responses and their timestamps
   * too.
   */
  private static final String PREF_FILE_NAME = "my_prefs";

  /**
   * Saves a string in the device's preferences.
   *
   * @param context
   * @param key
   * @param value
   */
  public static void saveToPreferences( Context context,
                                        String key,
                                        String value )
  {
    SharedPreferences preferences = context.getSharedPreferences( PREF_FILE_NAME, Activity.MODE_PRIVATE );
    SharedPreferences.Editor prefsEditor = preferences.edit();

    prefsEditor.putString( key, value );
    // apply() writes to disk asynchronously, but a read right after already sees the new value.
    prefsEditor.apply();
  }

  /**
   * Clears all preferences
   *
   * @param context
   */
  public static void clearAllPreferences( Context context )
  {
    SharedPreferences preferences = context.getSharedPreferences( PREF_FILE_NAME, Activity.MODE_PRIVATE );

    // Removes every key in the file, including cache entries and "Time" timestamps.
    preferences.edit().clear().apply();
  }

  /**
   * Reads a string from preferences.
   *
   * @param context
   * @param key
   * @param defaultValue
   * @return
   */
  public static String readFromPreferences( Context context,
                                            String key,
                                            String defaultValue )
  {
    SharedPreferences preferences = context.getSharedPreferences( PREF_FILE_NAME, Activity.MODE_PRIVATE );

    return preferences.getString( key, defaultValue );
  }

  /**
   * Deletes a value from the device's preferences.
   *
   * @param context
   * @param key
   */
  public static void deleteFromPreferences( Context context,
                                            String key )
  {
    SharedPreferences preferences = context.getSharedPreferences( PREF_FILE_NAME, Activity.MODE_PRIVATE );
    SharedPreferences.Editor prefsEditor = preferences.edit();

    prefsEditor.remove( key );
    prefsEditor.apply();
  }

  /**
   * Removes a shared preference.
   *
   * @param context
   */
  public static void remove( Context context,
                             String preference )
  {
    SharedPreferences preferences = context.getSharedPreferences( PREF_FILE_NAME, Activity.MODE_PRIVATE );
    SharedPreferences.Editor prefsEditor = preferences.edit();

    prefsEditor.remove( preference );
    prefsEditor.apply();
  }

  /**
   * Saves a shared preference.
   *
   * @param context
   */
  public static void save( Context context,
                           String tag,
                           String value )
  {
    // A null context makes this a silent no-op.
    if( context != null )
    {
      SharedPreferences preferences = context.getSharedPreferences( PREF_FILE_NAME, Activity.MODE_PRIVATE );
      SharedPreferences.Editor prefsEditor = preferences.edit();

      prefsEditor.putString( tag, value );
      prefsEditor.apply();
    }
  }

  /**
   * Reads a shared preference.
   *
   * @param context
   */
  @NonNull
  public static String read( Context context,
                             String tag )
  {
    // A missing key comes back as FAILED, so a stored value of "failed" reads the same as no
    // value.
    return context.getSharedPreferences( PREF_FILE_NAME, Activity.MODE_PRIVATE )
                  .getString( tag, FAILED );
  }

  /**
   * Saves the current time in the device's local storage.
   *
   * @param context
   * @param timestamp
   */
  private static void saveTimestamp( Context context,
                                     String tag )
  {
    if( context != null )
    {
      SharedPreferences preferences = context.getSharedPreferences( PREF_FILE_NAME, Activity.MODE_PRIVATE );
      SharedPreferences.Editor prefsEditor = preferences.edit();

      // The key is tag + "Time", e.g. "cacheFaqResponse" becomes "cacheFaqResponseTime".
      // readTimestamp uses the same suffix.
      prefsEditor.putLong( tag + "Time", Calendar.getInstance().getTimeInMillis() );
      prefsEditor.apply();
    }
  }

  /**
   * Reads the timestamp associated with the
   * given tag from the shared preferences.
   *
   * @param context
   * @param tag
   * @return
   */
  public static long readTimestamp( Context context,
                                    String tag )
  {
    if( context != null )
    {
      SharedPreferences preferences = context.getSharedPreferences( PREF_FILE_NAME, Activity.MODE_PRIVATE );

      // 0 means no timestamp was ever saved for this tag.
      return preferences.getLong( tag + "Time", 0 );
    }

    return 0;
  }

  /**
   * Saves a serializable object in the shared preferences.
   *
   * @param context
   * @param apiResponse
   * @param tag
   * @param <T>
   */
  public static <T> void storeCache( Context context,
                                     T apiResponse,
                                     String tag )
  {
    // Any older timestamp for the tag is kept, so data stored without a new time can read as
    // already expired.
    storeCache( context, apiResponse, tag, false );
  }

  /**
   * Saves a serializable object in the shared preferences.
   *
   * @param context
   * @param apiResponse
   * @param tag
   * @param <T>
   */
  public static <T> void storeCache( Context context,
                                     T apiResponse,
                                     String tag,
                                     boolean saveTime )
  {
    if( context != null )
    {
      if( saveTime )
      {
        // Write the timestamp before the data; both use apply().
        saveTimestamp( context, tag );
      }

      save( context, tag, Helper.serializeObject( apiResponse ) );
    }
  }

  /**
   * Reads a serializable object from the shared preferences.
   *
   * @param context
   * @param tag
   * @param <T>
   * @return
   */
  public static <T> T readCache( Context context,
                              String tag,
                              TypeToken<T> typeToken )
  {
    // The default expiry is TEN_MINUTES (600000 ms).
    return readCache( context, tag, typeToken, TEN_MINUTES );
  }

  /**
   * Reads a serializable object from the shared preferences.
   *
   * @param context
   * @param tag
   * @param <T>
   * @return
   */
  public static <T> T readCache( Context context,
                                 String tag,
                                 TypeToken<T> typeToken,
                                 long expirationTime )
  {
    if( context != null )
    {
      long now = Calendar.getInstance().getTimeInMillis();
      long timestamp = readTimestamp( context, tag );
      String apiResponseJson = read( context, tag );

      T apiResponse = null;

      // FAILED marks a missing entry, so nothing is deserialized and null is returned.
      if( !apiResponseJson.equals( FAILED ) )
      {
        apiResponse = Helper.deserializeObject( apiResponseJson, typeToken );
      }

      // Entries with no timestamp never expire. Saved at 10:00 with the default, a read at 10:10
      // or later returns null. The stored data stays in place.
      if( timestamp != 0 && ( now - timestamp ) >= expirationTime )
      {
        apiResponse = null;
      }

      return apiResponse;
    }

    return null;
  }

  // Cache tags
  public static final String CACHE_RULES_COOKS_TAB = "cacheRulesCookTab";
  public static final String CACHE_RULES_USERS_TAB = "cacheRulesUsersTab";
  public static final String CACHE_COOKING_TIPS = "cacheCookingTips";
  public static final String CACHE_FAQ_RESPONSE = "cacheFaqResponse";
  public static final String CACHE_HELP_RESPONSE = "cacheHelpResponse";
  public static final String CACHE_MY_BOOKINGS = "cacheMyBookings";
  public static final String CACHE_MAIN_TAKE_OUT = "cacheMainTakeOut";
  public static final String CACHE_MAIN_EAT_OUT = "cacheMainEatOut";
}
