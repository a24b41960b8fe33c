package tv.wizzard.podcastapp.Alarm;

/**
 * Told when an alarm row changes. value is the row's new value (or a map of values), and
 * itemsChanged asks for the list to be redrawn. Returning false rejects the change.
 */
public interface OnAlarmItemSelectedListener {
    boolean onAlarmItemSelected(AlarmItem alarmItem, Object value, boolean itemsChanged);
}
