/*
 * Formats dates with a SimpleDateFormat pattern whose month, weekday and relative-day parts come
 * from localized app strings. The constructor scans the pattern once, swaps each known sub-pattern
 * for a quoted '%s' slot and records that sub-pattern's replacer in order. On each call the
 * replacers compute their strings, SimpleDateFormat formats the rest, and String.format fills the
 * slots in the same order. The static block reads the shared Android context from DataManager and
 * builds the table of sub-patterns before any instance exists.
 */
package ru.dalvito.smartsocket2.helpers;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.net.DataManager;

public class DateHelper {
    private final SimpleDateFormat _nativeFormat;
    private final SimpleDateFormat _nativeFormatUTC;
    /**
     * Filled by the constructor in the order the sub-patterns occur, which is also the order of
     * the '%s' slots.
     */
    private final Vector<IReplacer> _replacers;

    private interface IReplacer {
        String Replace(Date date);
    }

    /**
     * Pairs the text of one sub-pattern with the replacer that fills its slot.
     */
    private static class CorrecterInfo {
        public String Pattern;
        public IReplacer Replacer;

        public CorrecterInfo(String pattern, IReplacer replacer) {
            Pattern = pattern;
            Replacer = replacer;
        }
    }

    /**
     * Trace of "dd MMMM": the d's and the space have no candidates and are copied. M starts MM,
     * MMM and MMMM, and each further M keeps the longer ones alive. At the last M only MMMM has a
     * full-length match, so the result is "dd '%s'" with the full-month replacer. For "MMM yyyy",
     * the space ends the match with MMM complete, which gives "'%s' yyyy".
     */
    public DateHelper(String pattern) {
        _replacers = new Vector<IReplacer>(_correcters.length);
        // Known sub-patterns are replaced with '%s' placeholders that the matching replacers fill in on formatting
        StringBuilder buffer = new StringBuilder(pattern.length());
        Vector<Integer> currentPatterns = new Vector<Integer>(_correcters.length);
        Vector<Integer> alivePatterns = new Vector<Integer>(currentPatterns.size());
        // Index, within the current candidates, of the character just matched; -1 before the first
        // character.
        int patternPosition = -1;
        for (int i = 0; i < pattern.length(); i++) {
            char currentChar = pattern.charAt(i);
            if (currentPatterns.isEmpty()) {
                for (int j = 0; j < _correcters.length; j++) {
                    // Every sub-pattern that starts with this letter becomes a candidate; for
                    // example, M gives MM, MMM and MMMM.
                    if (_correcters[j].Pattern.charAt(0) == currentChar) {
                        currentPatterns.add(j);
                    }
                }
                // A letter at the end cannot complete a sub-pattern, so it is copied as well.
                if (currentPatterns.size() == 0 || i == (pattern.length() - 1)) {
                    buffer.append(currentChar);
                }
                patternPosition = 0;
            } else {
                patternPosition++;
                alivePatterns.clear();
                for (int j = 0; j < currentPatterns.size(); j++) {
                    if (_correcters[currentPatterns.get(j)].Pattern.length() > patternPosition &&
                            _correcters[currentPatterns.get(j)].Pattern.charAt(patternPosition) == currentChar) {
                        alivePatterns.add(currentPatterns.get(j));
                    }
                }
                if (alivePatterns.size() == 0) {
                    // Step back so that patternPosition marks the last character that did match.
                    patternPosition--;
                }
                if (alivePatterns.size() == 0 || i == (pattern.length() - 1)) {
                    // Size before the search, so afterwards it shows whether a replacer was added.
                    int replaced = _replacers.size();
                    for (int j = 0; j < currentPatterns.size(); j++) {
                        // The first candidate, in _correcters order, whose whole text was matched
                        // is the one used.
                        if ((_correcters[currentPatterns.get(j)].Pattern.length() - 1) == patternPosition) {
                            // The quotes make SimpleDateFormat pass %s through literally, for
                            // String.format to fill later.
                            buffer.append("'%s'");
                            // The character that broke the match belongs to the rest of the
                            // pattern, so it is kept; one that continued the match was consumed.
                            if (alivePatterns.size() == 0) {
                                buffer.append(currentChar);
                            }
                            _replacers.add(_correcters[currentPatterns.get(j)].Replacer);
                            break;
                        }
                    }
                    // Without a complete match the characters read since the sub-pattern began
                    // are copied unchanged.
                    if (_replacers.size() == replaced) {
                        // For "M d", the space breaks M after one letter, nothing is complete, and
                        // "M " is copied.
                        buffer.append(pattern, i - patternPosition - (alivePatterns.size() == 0 ? 1 : 0), i + 1);
                    }
                }
                // A character that broke the match goes into the buffer as-is and is not tested as
                // the start of a new sub-pattern.
                currentPatterns = (Vector<Integer>) alivePatterns.clone();
            }
        }
        // Both formats use the rewritten pattern; only the UTC one has its time zone changed.
        _nativeFormat = new SimpleDateFormat(buffer.toString());
        _nativeFormatUTC = new SimpleDateFormat(buffer.toString());
        _nativeFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Replacers run first, in slot order, and String.format then puts their strings into the
     * native output.
     */
    public String Format(Date date) {
        String[] substitutions = new String[_replacers.size()];
        for (int i = 0; i < _replacers.size(); i++)
            substitutions[i] = _replacers.get(i).Replace(date);
        String result = _nativeFormat.format(date);
        return String.format(result, substitutions);
    }

    /**
     * Only the native part is in UTC; the replacers read the month and weekday through Date
     * getters, which use the default time zone.
     */
    public String FormatAsUTC(Date date) {
        String[] substitutions = new String[_replacers.size()];
        for (int i = 0; i < _replacers.size(); i++)
            substitutions[i] = _replacers.get(i).Replace(date);
        String result = _nativeFormatUTC.format(date);
        return String.format(result, substitutions);
    }

    /**
     * _months and _monthsGenitive are indexed by Date.getMonth, where 0 is January; the day arrays
     * use Date.getDay, where 0 is Sunday.
     */
    private static final int[] _months = new int[]{R.string.month_jan, R.string.month_feb, R.string.month_mar, R.string.month_apr, R.string.month_may, R.string.month_jun,
            R.string.month_jul, R.string.month_aug, R.string.month_sep, R.string.month_oct, R.string.month_nov, R.string.month_dec};
    private static final int[] _monthsGenitive = new int[]{R.string.month_genitive_jan, R.string.month_genitive_feb, R.string.month_genitive_mar, R.string.month_genitive_apr,
            R.string.month_genitive_may, R.string.month_genitive_jun, R.string.month_genitive_jul, R.string.month_genitive_aug, R.string.month_genitive_sep,
            R.string.month_genitive_oct, R.string.month_genitive_nov, R.string.month_genitive_dec};
    private static final int[] _daysShort = new int[]{R.string.day_sun_short, R.string.day_mon_short, R.string.day_tue_short, R.string.day_wed_short,
            R.string.day_thu_short, R.string.day_fri_short, R.string.day_sat_short};
    private static final int[] _days = new int[]{R.string.day_sun, R.string.day_mon, R.string.day_tue, R.string.day_wed,
            R.string.day_thu, R.string.day_fri, R.string.day_sat};
    private static final int[] _long_days = new int[] {R.string.long_day_today, R.string.long_day_yesterday};
    private static final Context _context;
    private static final CorrecterInfo[] _correcters;

    static {
        // _context is read from DataManager just after DataManager.Get() runs, and every replacer
        // looks up its strings through it.
        DataManager.Get();
        _context = DataManager.context;
        // Both ccc and EEE give the short day name, and cccc and EEEE the full one; MM and LLLL
        // are passed to SimpleDateFormat itself.
        _correcters = new CorrecterInfo[]{new CorrecterInfo("cccc", new IReplacer() {
            @Override
            public String Replace(Date date) {
                return FullDayReplacer(date);
            }
        }), new CorrecterInfo("ccc", new IReplacer() {
            @Override
            public String Replace(Date date) {
                return ShortDayReplacer(date);
            }
        }), new CorrecterInfo("EEE", new IReplacer() {
            @Override
            public String Replace(Date date) {
                return ShortDayReplacer(date);
            }
        }), new CorrecterInfo("MM", new IReplacer() {
            @Override
            public String Replace(Date date) {
                return DefaultReplacer(date, "MM");
            }
        }), new CorrecterInfo("MMM", new IReplacer() {
            @Override
            public String Replace(Date date) {
                return ShortMonthReplacer(date);
            }
        }), new CorrecterInfo("LLL", new IReplacer() {
            @Override
            public String Replace(Date date) {
                return ShortMonthReplacer(date);
            }
        }), new CorrecterInfo("EEEE", new IReplacer() {
            @Override
            public String Replace(Date date) {
                return FullDayReplacer(date);
            }
        }), new CorrecterInfo("LLLL", new IReplacer() {
            @Override
            public String Replace(Date date) {
                return DefaultReplacer(date, "LLLL");
            }
        }), new CorrecterInfo("MMMM", new IReplacer() {
            @Override
            public String Replace(Date date) {
                return FullMonthReplacer(date);
            }
        }), new CorrecterInfo("DDD", new IReplacer() {
            @Override
            public String Replace(Date date) {
                return LongDayReplacer(date);
            }
        })};
    }

    private static String ShortMonthReplacer(Date date) {
        // Keeps the first three characters of the localized month name.
        return _context.getString(_months[date.getMonth()]).substring(0, 3);
    }

    private static String ShortDayReplacer(Date date) {
        // Shortens the full day name from _days instead of using the _daysShort strings.
        return _context.getString(_days[date.getDay()]).substring(0, 3);
    }

    private static String FullDayReplacer(Date date) {
        return _context.getString(_days[date.getDay()]);
    }

    /**
     * Counts whole 24-hour spans, not calendar days: a date 30 hours back gives 1 + 1 = 2,
     * "yesterday", while the evening before, seen 20 hours later, still gives "today". The
     * absolute value treats future dates the same way.
     */
    private static String LongDayReplacer(Date date) {
        Date today = new Date();
        // The gap between now and date counts whole elapsed days, whatever the device time zone.
        long delta = Math.abs(today.getTime() - date.getTime());
        int days = (int) (delta / DateUtils.DAY_IN_MILLIS) + 1;
        // A result of 1 gives "today", 2 gives "yesterday"; 3 or more returns an empty string.
        return days < 3 ? _context.getString(_long_days[days - 1]) : "";
    }

    private static String DefaultReplacer(Date date, String pattern) {
        // Returns SimpleDateFormat's own output for this pattern, in the default locale and time
        // zone.
        return new SimpleDateFormat(pattern).format(date);
    }

    private static String FullMonthReplacer(Date date) {
        // Full month names come from the genitive list.
        return _context.getString(_monthsGenitive[date.getMonth()]);
    }

    /**
     * month runs from 0 to 11, as Date.getMonth returns it.
     */
    public static String GetShortMonth(int month) {
        return _context.getString(_months[month]).substring(0, 3);
    }

    /**
     * day runs from 0 to 6 with 0 for Sunday; unlike ShortDayReplacer, this returns the _daysShort
     * strings whole.
     */
    public static String GetShortDay(int day) {
        return _context.getString(_daysShort[day]);
    }
}
