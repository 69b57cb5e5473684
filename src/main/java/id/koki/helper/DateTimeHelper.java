package id.koki.helper;

import android.content.Context;

import id.koki.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Helper class for managing time and date operations
 */

public class DateTimeHelper
  implements Constants
{
  /**
   * Returns the time part (HH:mm) of a date in string format
   *
   * @param dateTimeString
   * @return
   */
  public static String getTimeFormatted( String dateTimeString )
  {
    // Throws if the string does not match DATE_FORMAT.
    DateTime dateTime = convertToDateTimeInstance( dateTimeString );

    return dateTime.toString( "HH:mm" );
  }

  /**
   * Converts a date in string format to a joda time instance
   *
   * @param dateTimeString
   * @return a joda time instance
   */
  public static DateTime convertToDateTimeInstance( String dateTimeString )
  {
    // Input must match DATE_FORMAT exactly, or Joda throws IllegalArgumentException. It is read in
    // the device's default time zone.
    DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern( DATE_FORMAT );

    return dateTimeFormatter.parseDateTime( dateTimeString );
  }

  /**
   * Returns "today", "tomorrow" or the day name with the date.
   */
  public static String getRelativeDateWithDaynameFormatted( Context context,
                                                            String dateTimeString )
  {
    DateTime dateTime = convertToDateTimeInstance( dateTimeString );

    if( dateTime.toLocalDate().equals( DateTime.now().toLocalDate() ) )
    {
      return context.getString( R.string.today );
    }
    else if( dateTime.toLocalDate().equals( DateTime.now().plusDays( 1 ).toLocalDate() ) )
    {
      return context.getString( R.string.tomorrow );
    }
    else
    {
      // EEE uses the default locale's short day name, e.g. "Sun 05/03/17".
      return dateTime.toString( "EEE dd/MM/yy" );
    }
  }

  /**
   * Returns the time followed by "today", "yesterday" or the day name with the date.
   */
  public static String getRelativeDateWithTimeAndDaynameFormatted( Context context,
                                                                   String dateTimeString )
  {
    DateTime dateTime = convertToDateTimeInstance( dateTimeString );

    if( dateTime.toLocalDate().equals( DateTime.now().toLocalDate() ) )
    {
      // e.g. "18:30h - " followed by the localized "today" string.
      return dateTime.toString( "HH:mm" ) + "h - " + context.getString( R.string.today );
    }
    else if( dateTime.toLocalDate().equals( DateTime.now().minusDays( 1 ).toLocalDate() ) )
    {
      return dateTime.toString( "HH:mm" ) + "h - " + context.getString( R.string.time_yesterday );
    }
    else
    {
      return dateTime.toString( "HH:mm" ) + "h - " + dateTime.toString( "EEE dd/MM/yy" );
    }
  }

  /**
   * Returns "today", "yesterday" or the day name with the date.
   */
  public static String getRelativeDateAndDaynameFormatted( Context context,
                                                           String dateTimeString )
  {
    DateTime dateTime = convertToDateTimeInstance( dateTimeString );

    if( dateTime.toLocalDate().equals( DateTime.now().toLocalDate() ) )
    {
      return context.getString( R.string.today );
    }
    else if( dateTime.toLocalDate().equals( DateTime.now().minusDays( 1 ).toLocalDate() ) )
    {
      return context.getString( R.string.time_yesterday );
    }
    else
    {
      return dateTime.toString( "EEE dd/MM/yy" );
    }
  }
}
