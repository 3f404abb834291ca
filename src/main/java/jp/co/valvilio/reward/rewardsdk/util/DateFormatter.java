package jp.co.valvilio.reward.rewardsdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the reward server writes them: yyyyMMdd.
 */
public final class DateFormatter {

    private static final String FORMAT = "yyyyMMdd";

    private DateFormatter() {
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(FORMAT, Locale.US).format(date);
    }

    /**
     * @return the date, or null when the text is no yyyyMMdd date
     */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }
}
