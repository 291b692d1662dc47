package data.app.model;

import java.util.List;

/**
 * Which dates a date option's picker allows: a min/max range ("yyyy/MM/dd") and weekdays or dates
 * that are either the only ones "enabled" or the ones "disabled" (type).
 */
public class DatePickerConfig {

    private String type = "disabled";
    private String minDate = "";
    private String maxDate = "";
    private List<String> days;
    private List<String> dates;

    public String getType() { return type; }
    public String getMinDate() { return minDate; }
    public String getMaxDate() { return maxDate; }
    /** Weekday names ("Monday"...). */
    public List<String> getDays() { return days; }
    public List<String> getDates() { return dates; }
}
