package RalveLin;

import java.util.Locale;

/**
 * How date and time values are read (datePattern) and written as text (dateFormat, timeFormat),
 * with the date options of a connection. DEFAULT is read-only: a clone stays read-only until
 * setReadOnly(false).
 */
class DateFormatSettings implements Cloneable
{
    public static final DateFormatSettings DEFAULT = new DateFormatSettings();

    private boolean readOnly = true;
    private String datePattern = "yyyy-MM-dd[['T'][ ]HH:mm[:ss][.fff][XXX]]";
    private String dateFormat = "yyyy-MM-dd";
    private String timeFormat = "HH:mm:ss";
    private Locale locale = Locale.getDefault();
    private boolean replaceInvalidDatesWithNull;
    private boolean convertDateTimeToGmt;
    private boolean useIndependentTime;

    @Override
    public DateFormatSettings clone()
    {
        try
        {
            return (DateFormatSettings)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void checkWritable()
    {
        if (readOnly)
        {
            throw new IllegalStateException("The date settings are read-only.");
        }
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public String getDatePattern()
    {
        return datePattern;
    }

    public void setDatePattern(String datePattern)
    {
        checkWritable();
        this.datePattern = datePattern;
    }

    public String getDateFormat()
    {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat)
    {
        checkWritable();
        this.dateFormat = dateFormat;
    }

    public String getTimeFormat()
    {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat)
    {
        checkWritable();
        this.timeFormat = timeFormat;
    }

    public void setLocale(Locale locale)
    {
        checkWritable();
        this.locale = locale;
    }

    /** Whether a value that cannot be read as a date is taken as null instead of an error. */
    public boolean isReplaceInvalidDatesWithNull()
    {
        return replaceInvalidDatesWithNull;
    }

    public void setReplaceInvalidDatesWithNull(boolean value)
    {
        checkWritable();
        this.replaceInvalidDatesWithNull = value;
    }

    /** Whether date-and-time values stay in GMT rather than being moved to local time. */
    public boolean isConvertDateTimeToGmt()
    {
        return convertDateTimeToGmt;
    }

    public void setConvertDateTimeToGmt(boolean value)
    {
        checkWritable();
        this.convertDateTimeToGmt = value;
    }

    /** Whether times are kept as given, not moved between GMT and local time. */
    public boolean isUseIndependentTime()
    {
        return useIndependentTime;
    }

    public void setUseIndependentTime(boolean value)
    {
        checkWritable();
        this.useIndependentTime = value;
    }
}
