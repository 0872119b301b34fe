package RalveLin;

/** The converter of a time (92) column. */
class TimeColumn extends DateConverter
{
}
