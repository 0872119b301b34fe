package RalveLin;

import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;

/**
 * The library's date-time value: year to millisecond (the fraction), in local time, with a kind
 * that marks it as date only (1), time only (2) or both (3), as SQL types 91, 92 and 93 do.
 * Patterns are java.time patterns in which "f" stands for a digit of the fraction ("fff").
 */
public class DateTimeValue {
    private LocalDateTime value;
    private int kind;

    public DateTimeValue() {
        this(LocalDateTime.of(1, 1, 1, 0, 0), 3);
    }

    public DateTimeValue(int year, int month, int day) {
        this(LocalDateTime.of(year, month, day, 0, 0), 1);
    }

    public DateTimeValue(int year, int month, int day, int hour, int minute, int second, int fraction) {
        this(LocalDateTime.of(year, month, day, hour, minute, second, fraction * 1000000), 3);
    }

    private DateTimeValue(LocalDateTime value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    /** The current local date and time. */
    public static DateTimeValue now() {
        return new DateTimeValue(LocalDateTime.now(), 3);
    }

    /**
     * Parses text in the pattern; the kind follows the parts the pattern holds. With utc the text
     * is taken as UTC and the value is moved to local time.
     */
    public static DateTimeValue parse(String text, String pattern, boolean utc) throws ParseException2 {
        try {
            DateTimeFormatter formatter = formatter(pattern);
            TemporalAccessor t = formatter.parse(text);
            LocalDate date = t.query(TemporalQueries.localDate());
            LocalTime time = t.query(TemporalQueries.localTime());
            // Resolving moves a day past its month's end (the 30th of February) back to the last
            // day; the day as written is checked against the month as written.
            TemporalAccessor fields = formatter.parseUnresolved(text, new ParsePosition(0));
            if (date == null && time == null || date != null && fields.isSupported(ChronoField.DAY_OF_MONTH)
                    && fields.getLong(ChronoField.DAY_OF_MONTH) > Month.of((int)fields.getLong(ChronoField.MONTH_OF_YEAR)).length(date.isLeapYear())) {
                throw new IllegalArgumentException();
            }
            LocalDateTime v = LocalDateTime.of(date != null ? date : LocalDate.of(1, 1, 1), time != null ? time : LocalTime.MIDNIGHT);
            if (utc) {
                v = v.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            }
            return new DateTimeValue(v, (date != null ? 1 : 0) | (time != null ? 2 : 0));
        } catch (RuntimeException e) {
            throw ErrorFactory.create("DateTimeValue", "Invalid date-time value {0} for the format {1}.", new Object[]{text, pattern});
        }
    }

    /** The value in the pattern; with utc it is moved from local time to UTC first. */
    public String format(String pattern, boolean utc) {
        LocalDateTime v = utc ? this.value.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime() : this.value;
        return formatter(pattern).format(v);
    }

    private static DateTimeFormatter formatter(String pattern) {
        StringBuilder sb = new StringBuilder(pattern.length());
        boolean quoted = false;
        for (char c : pattern.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            sb.append(!quoted && c == 'f' ? 'S' : c);
        }
        return DateTimeFormatter.ofPattern(sb.toString());
    }

    /** Adds minutes. */
    public void add(int minutes) {
        this.value = this.value.plusMinutes(minutes);
    }

    /** Adds months, keeping the day within the new month. */
    public void addMonths(int months) {
        this.value = this.value.plusMonths(months);
    }

    public int getYear() {
        return this.value.getYear();
    }

    public int getMonth() {
        return this.value.getMonthValue();
    }

    public int getDay() {
        return this.value.getDayOfMonth();
    }

    public int getHour() {
        return this.value.getHour();
    }

    public int getMinute() {
        return this.value.getMinute();
    }

    public int getSecond() {
        return this.value.getSecond();
    }

    /** The fraction of the second in milliseconds. */
    public int getFraction() {
        return this.value.getNano() / 1000000;
    }

    public int getDaysInMonth() {
        return this.value.toLocalDate().lengthOfMonth();
    }

    /** 1 date only, 2 time only, 3 date and time. */
    public void setKind(int kind) {
        this.kind = kind;
    }

    /** Milliseconds since 1970-01-01 UTC. */
    public long toMillis() {
        return this.value.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** yyyy-MM-dd, HH:mm:ss or both as the kind says, with .fff when there is a fraction. */
    @Override
    public String toString() {
        String time = getFraction() != 0 ? "HH:mm:ss.fff" : "HH:mm:ss";
        return format(this.kind == 1 ? "yyyy-MM-dd" : this.kind == 2 ? time : "yyyy-MM-dd " + time, false);
    }
}
