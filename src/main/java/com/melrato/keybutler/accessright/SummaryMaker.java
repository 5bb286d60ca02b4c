/*
 * Builds a one-sentence, localized description of an access right for display. The constructor
 * decodes the AccessData once with AccessDataDecoder into a key/value map, and make then picks a
 * builder by the MODE entry. All-time and one-time summaries are a fixed resource string plus the
 * closing dot. Duration summaries are composed from date and time pieces, the repeat rule, an
 * optional until date and the count. Chinese and English string resources take their format
 * arguments in different orders, so each language has its own builder.
 */
package com.melrato.keybutler.accessright;

import android.content.Context;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.accessright.converter.AccessDataDecoder;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.util.Dates;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unchecked")
public class SummaryMaker
{
  /**
   * Full date-time pattern, used only where a non-repeating duration shows both its start and its
   * end.
   */
  public static final String FORMAT = "yyyy/MM/dd HH:mm";

  private Context mContext;
  private Map<String, Object> mParams;

  public SummaryMaker(Context context, AccessData accessData)
  {
    mContext = context;
    // Every builder reads its values from this map by key: MODE, BEGIN_DATE_TIME, END_DATE_TIME,
    // REPEAT, UNTIL and COUNT.
    mParams = new AccessDataDecoder().decode(accessData);
  }

  public String make()
  {
    Mode mode = (Mode) mParams.get("MODE");
    String summary = null;

    // Switching on a null mode, as when the decoder stored no MODE, throws NullPointerException.
    switch (mode)
    {
      case ALL_TIME:
        summary = makeForAllTime();
        break;
      case ONE_TIME:
        summary = makeForOneTime();
        break;
      case BY_DURATION:
        summary = makeForDuration();
        break;
      case BY_WEEK:
        break;
      case BY_MONTH:
        break;
      default:
        throw new IllegalArgumentException();
    }

    return summary;
  }

  private String makeForAllTime()
  {
    StringBuilder sb;

    sb = new StringBuilder(getString(R.string.summary_all_time));
    sb.append(getString(R.string.summary_dot));

    return sb.toString();
  }

  private String makeForOneTime()
  {
    StringBuilder sb;

    sb = new StringBuilder(getString(R.string.summary_one_time));
    sb.append(getString(R.string.summary_dot));

    return sb.toString();
  }

  private String makeForDuration()
  {
    // The language check goes by the default locale's country, not by the Context's resources.
    String result = isChinese() ? makeChineseDuration() : makeEnglishDuration();
    return result;
  }

  private String makeChineseDuration()
  {
    Calendar begin = (Calendar) mParams.get("BEGIN_DATE_TIME");
    Calendar end = (Calendar) mParams.get("END_DATE_TIME");
    Repeat repeat = (Repeat) mParams.get("REPEAT");
    Calendar until = (Calendar) mParams.get("UNTIL");
    Count count = (Count) mParams.get("COUNT");
    String result = "";

    // Chinese templates take the start date first and then the times, e.g. date, begin time, end
    // time for DAILY.
    switch (repeat)
    {
      case NEVER:
      {
        result += String.format(getString(R.string.summary_never), Dates.toString(begin, FORMAT), Dates.toString(end, FORMAT));
        break;
      }
      case DAILY:
      {
        result += String.format(getString(R.string.summary_daily), Dates.toString(begin, "yyyy/MM/dd"), Dates.toString(begin, "HH:mm"), Dates.toString(end, "HH:mm"));
        break;
      }
      case WEEKLY:
      {
        // Weekday names come from string resources here, while the English builder uses
        // DateFormatSymbols.
        String beginWeek = toChineseWeekDay(begin.get(Calendar.DAY_OF_WEEK));
        String endWeek = toChineseWeekDay(end.get(Calendar.DAY_OF_WEEK));

        // Equal names pick the same-day template, which names the day once, with no second weekday
        // argument.
        if (beginWeek.equals(endWeek))
        {
          result += String.format(getString(R.string.summary_weekly_with_same_day), Dates.toString(begin, "yyyy/MM/dd"), beginWeek, Dates.toString(begin, "HH:mm"), Dates.toString(end, "HH:mm"));
        }
        else
        {
          result += String.format(getString(R.string.summary_weekly), Dates.toString(begin, "yyyy/MM/dd"), beginWeek, Dates.toString(begin, "HH:mm"), endWeek, Dates.toString(end, "HH:mm"));
        }
        break;
      }
      case MONTHLY:
      {
        String beginDay = toMonthDayString(begin);
        String endDay = toMonthDayString(end);

        if (beginDay.equals(endDay))
        {
          result += String.format(getString(R.string.summary_monthly_with_same_day), Dates.toString(begin, "yyyy/MM/dd"), beginDay, Dates.toString(begin, "HH:mm"), Dates.toString(end, "HH:mm"));
        }
        else
        {
          result += String.format(getString(R.string.summary_monthly), Dates.toString(begin, "yyyy/MM/dd"), beginDay, Dates.toString(begin, "HH:mm"), endDay, Dates.toString(end, "HH:mm"));
        }
        break;
      }
    }

    // The until clause is optional and always follows the repeat clause.
    if (until != null)
    {
      result += String.format(getString(R.string.summary_until), Dates.toString(until, "yyyy/MM/dd"));
    }

    // Only ONE_TIME appends text; NO_LIMIT, and any other value, adds nothing.
    if (count != Count.NO_LIMIT)
    {
      if (count == Count.ONE_TIME)
      {
        result += getString(R.string.summary_count);
      }
    }

    // Every duration summary ends with the dot resource, like the all-time and one-time ones.
    result += getString(R.string.summary_dot);
    return result;
  }

  private String makeEnglishDuration()
  {
    Calendar begin = (Calendar) mParams.get("BEGIN_DATE_TIME");
    Calendar end = (Calendar) mParams.get("END_DATE_TIME");
    Repeat repeat = (Repeat) mParams.get("REPEAT");
    Calendar until = (Calendar) mParams.get("UNTIL");
    Count count = (Count) mParams.get("COUNT");
    String result = "";

    switch (repeat)
    {
      case NEVER:
      {
        result += String.format(getString(R.string.summary_never), Dates.toString(begin, FORMAT), Dates.toString(end, FORMAT));
        break;
      }
      case DAILY:
      {
        // The English order is begin time, end time, then start date, which the English resource
        // expects.
        result += String.format(getString(R.string.summary_daily), Dates.toString(begin, "HH:mm"), Dates.toString(end, "HH:mm"), Dates.toString(begin, "yyyy/MM/dd"));
        break;
      }
      case WEEKLY:
      {
        // getWeekdays is indexed by Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday, so
        // DAY_OF_WEEK values index it directly; it uses the default locale.
        String[] weekDays = new DateFormatSymbols().getWeekdays();

        if (begin.get(Calendar.DAY_OF_WEEK) == end.get(Calendar.DAY_OF_WEEK))
        {
          result += String.format(getString(R.string.summary_weekly_with_same_day), Dates.toString(begin, "HH:mm"), Dates.toString(end, "HH:mm"), weekDays[begin.get(Calendar.DAY_OF_WEEK)], Dates.toString(begin, "yyyy/MM/dd"));
        }
        else
        {
          result += String.format(getString(R.string.summary_weekly), Dates.toString(begin, "HH:mm"), weekDays[begin.get(Calendar.DAY_OF_WEEK)], Dates.toString(end, "HH:mm"), weekDays[end.get(Calendar.DAY_OF_WEEK)], Dates.toString(begin, "yyyy/MM/dd"));
        }
        break;
      }
      case MONTHLY:
      {
        String beginDay = toMonthDayString(begin);
        String endDay = toMonthDayString(end);

        // Same day of month, e.g. both on the 5th, uses the template that names the day once.
        if (beginDay.equals(endDay))
        {
          result += String.format(getString(R.string.summary_monthly_with_same_day), Dates.toString(begin, "HH:mm"), Dates.toString(end, "HH:mm"), beginDay, Dates.toString(begin, "yyyy/MM/dd"));
        }
        else
        {
          result += String.format(getString(R.string.summary_monthly), Dates.toString(begin, "HH:mm"), beginDay, Dates.toString(end, "HH:mm"), endDay, Dates.toString(begin, "yyyy/MM/dd"));
        }
        break;
      }
    }

    if (until != null)
    {
      result += String.format(getString(R.string.summary_until), Dates.toString(until, "yyyy/MM/dd"));
    }

    if (count != Count.NO_LIMIT)
    {
      if (count == Count.ONE_TIME)
      {
        result += getString(R.string.summary_count);
      }
    }

    result += getString(R.string.summary_dot);
    return result;
  }


  /**
   * Chinese gives the bare number; English adds an ordinal suffix, e.g. 1 gives 1st, 22 gives
   * 22nd, 23 gives 23rd, and 12 falls to the last branch and gives 12th.
   */
  private String toMonthDayString(Calendar c)
  {
    int day = c.get(Calendar.DAY_OF_MONTH);
    String result;

    if (isChinese())
    {
      result = String.valueOf(day);
    }
    else
    {
      if (day == 1 || day == 21 || day == 31)
      {
        result = day + "st";
      }
      else if (day == 2 || day == 22)
      {
        result = day + "nd";
      }
      else if (day == 3 || day == 23)
      {
        result = day + "rd";
      }
      else
      {
        result = String.valueOf(day) + "th";
      }
    }

    return result;
  }

  /**
   * Maps a Calendar.DAY_OF_WEEK constant to its resource name; any other int throws
   * IllegalArgumentException.
   */
  private String toChineseWeekDay(int day)
  {
    String result;

    switch (day)
    {
      case Calendar.SUNDAY:
        result = getString(R.string.sunday);
        break;
      case Calendar.MONDAY:
        result = getString(R.string.monday);
        break;
      case Calendar.TUESDAY:
        result = getString(R.string.tuesday);
        break;
      case Calendar.WEDNESDAY:
        result = getString(R.string.wednesday);
        break;
      case Calendar.THURSDAY:
        result = getString(R.string.thursday);
        break;
      case Calendar.FRIDAY:
        result = getString(R.string.friday);
        break;
      case Calendar.SATURDAY:
        result = getString(R.string.saturday);
        break;
      default:
        throw new IllegalArgumentException();
    }

    return result;
  }

  private String getString(int resId)
  {
    return mContext.getString(resId);
  }

  /**
   * True for country TW, CN or HK, so a locale with English language and country HK still takes
   * the Chinese path.
   */
  private boolean isChinese()
  {
    String countryCode = Locale.getDefault().getCountry();

    if (countryCode.equals("TW") || countryCode.equals("CN") || countryCode.equals("HK"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
}
