package RalveLin;

import java.sql.Types;

/**
 * Reads a column's text values as the SQL type asked (91 date, 92 time, 93 date and time as
 * DateTimeValue; text otherwise) and writes them back as text, in the column's format settings.
 */
class ValueType
{
    protected Attribute attribute;
    protected DateFormatSettings settings;
    protected DateFormatSettings timeSettings;
    /** The plain reader and writer of the column's values with the same settings. */
    protected ValueType baseValueType;
    protected ValueType valueConverter;

    /** Date settings from the DateStringFormat, ReplaceInvalidDatesWithNull and ConvertDateTimeToGmt options. */
    public static DateFormatSettings createDateSettings(ConnectionOptions options)
    {
        DateFormatSettings s = DateFormatSettings.DEFAULT.clone();
        s.setReadOnly(false);
        if (options != null)
        {
            if (!StringUtil.isEmpty(options.getProperty("DateStringFormat")))
            {
                s.setDateFormat(options.getProperty("DateStringFormat"));
            }
            s.setReplaceInvalidDatesWithNull(options.getBoolean("ReplaceInvalidDatesWithNull", false));
            s.setConvertDateTimeToGmt(options.getBoolean("ConvertDateTimeToGmt", false));
        }
        return s;
    }

    /** The date settings with the TimeStringFormat option. */
    public static DateFormatSettings createTimeSettings(ConnectionOptions options)
    {
        DateFormatSettings s = createDateSettings(options);
        if (options != null && !StringUtil.isEmpty(options.getProperty("TimeStringFormat")))
        {
            s.setTimeFormat(options.getProperty("TimeStringFormat"));
        }
        return s;
    }

    public void init(Attribute attribute, DateFormatSettings settings, DateFormatSettings timeSettings)
    {
        this.attribute = attribute;
        this.settings = settings;
        this.timeSettings = timeSettings;
        ValueType base = new ValueType();
        base.attribute = attribute;
        base.settings = settings;
        base.timeSettings = timeSettings;
        this.baseValueType = base;
        this.valueConverter = base;
    }

    /**
     * The value of the text as the type asked; null for empty text, or for an invalid date with
     * ReplaceInvalidDatesWithNull. A date-and-time column's values are read as GMT and moved to
     * local time unless ConvertDateTimeToGmt or independent times are set.
     */
    public Object convert(String data, int type, int position) throws ParseException2
    {
        if (StringUtil.isEmpty(data))
        {
            return null;
        }
        if (type != Types.DATE && type != Types.TIME && type != Types.TIMESTAMP)
        {
            return data;
        }
        boolean utc = attribute.getType() == Types.TIMESTAMP && !settings.isConvertDateTimeToGmt() && !timeSettings.isUseIndependentTime();
        DateTimeValue value;
        try
        {
            value = DateTimeValue.parse(data, settings.getDatePattern(), utc);
        }
        catch (ParseException2 e)
        {
            if (settings.isReplaceInvalidDatesWithNull())
            {
                return null;
            }
            throw e;
        }
        value.setKind(type - 90);
        return value;
    }

    /** A DateTimeValue as text in the column's format (date, time, or both); other values as they are. */
    public Object convert(Object value)
    {
        if (!(value instanceof DateTimeValue))
        {
            return value;
        }
        int type = attribute.getType();
        String pattern = type == Types.DATE ? settings.getDateFormat() : type == Types.TIME ? settings.getTimeFormat()
                : settings.getDateFormat() + " " + timeSettings.getTimeFormat();
        return ((DateTimeValue)value).format(pattern, false);
    }
}
