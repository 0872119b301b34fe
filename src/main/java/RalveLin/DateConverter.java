/*
 * Builds and runs a value converter for SQL date, time and timestamp columns. create picks the
 * converter class and its date settings from the column's JDBC type, then fixes the value that
 * empty input turns into. convert hands non-empty text to the base value type. It has two special
 * routes: one for a VARCHAR request and one for a time read from a timestamp column.
 */
package RalveLin;

import java.sql.Types;

class DateConverter extends ValueType
{
    private static DateTimeValue ZERO = new DateTimeValue(1, 1, 1, 0, 0, 0, 0);
    
    private DateTimeValue nullValue;
    
    public static DateConverter create(ConnectionOptions options, Attribute attribute) throws ParseException2
    {
        DateFormatSettings settings = createDateSettings(options);
        DateFormatSettings timeSettings = createTimeSettings(options);
        
        // With options null, MinimumDateTime counts as false.
        boolean minimumDateTime = options != null && options.getBoolean("MinimumDateTime", false);
        
        DateConverter conv = null;
        
        // 91 date, 92 time, 93 date and time
        switch(attribute.getType())
        {
            case Types.DATE:
            {
                conv = new DateConverter();
                // The settings are cloned before the pattern changes, so only this converter sees
                // the fixed yyyy-MM-dd format.
                settings = settings.clone();
                settings.setDatePattern("yyyy-MM-dd");
                settings.setDateFormat("yyyy-MM-dd");
            }
            break;
            case Types.TIME:
            {
                conv = new TimeColumn();
                settings = settings.clone();
                settings.setDatePattern("HH:mm:ss.fff");
                settings.setTimeFormat("HH:mm:ss.fff");
            }
            break;
            case Types.TIMESTAMP:
            {
                conv = new DateConverter();
                
                if (StringUtil.getBooleanValue(attribute.getProperty("useIndependentTime"), false))
                {
                    timeSettings = timeSettings.clone();                    
                    timeSettings.setUseIndependentTime(true);
                }
            }
            break;
        }
        
        // Only DATE, TIME and TIMESTAMP assign conv; any other type leaves it null, and this call
        // then throws a NullPointerException.
        conv.init(attribute, settings, timeSettings);
        
        // nullValue is what convert returns for empty text: ZERO when MinimumDateTime is on or the
        // column is not nullable, otherwise null.
        if (minimumDateTime)
        {
            conv.nullValue = ZERO;
        }
        else if (attribute != null)
        {
            conv.nullValue = attribute.isNullable() ? null : ZERO;
        }
        
        return conv;
    }
    
    @Override
    public Object convert(String data, int type, int position) throws ParseException2
    {
        int attrType = this.attribute.getType();
        
        // A VARCHAR request still parses with the column's own type, then passes the parsed value
        // through valueConverter.
        if (type == Types.VARCHAR)
        {
            Object result = this.baseValueType.convert(data, attrType, position);
            return this.valueConverter.convert(result);
        }
            
        // a time requested from a date-and-time column keeps only the time part
        if (attrType == Types.TIMESTAMP && type == Types.TIME && !StringUtil.isEmpty(data))
        {
            DateTimeValue dt = (DateTimeValue)this.baseValueType.convert(data, Types.TIMESTAMP, position);
            
            // Hour through fraction are copied onto a value whose date arguments are 1, 1, 1, and
            // its kind is then set to 2.
            dt = new DateTimeValue(1, 1, 1, dt.getHour(), dt.getMinute(), dt.getSecond(), dt.getFraction());            
            dt.setKind(2);
            
            return dt;
        }
        
        return StringUtil.isEmpty(data) ? this.nullValue : this.baseValueType.convert(data, type, position);
    }
}
