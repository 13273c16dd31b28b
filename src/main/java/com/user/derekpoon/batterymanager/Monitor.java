/*
 * Models one alarm-capable reading with an upper threshold, a lower threshold and an enabled flag.
 * Each setting carries a key name, a fixed default, a committed value and a transient value.
 * setReading recomputes alarmState from the committed values only. The transient fields are only
 * stored and returned here, so a staged value has no effect on the alarm until a caller copies it
 * through the matching committed setter and then calls setReading.
 */
package com.user.derekpoon.batterymanager;

class Monitor {
    /**
     * Enabled flag group; only enabled_value takes part in the alarm test.
     */
    private String enabled_keyName;
    private boolean enabled_value;
    private boolean enabled_transientValue;
    private boolean enabled_default;

    /**
     * Upper threshold group; only threshold_value takes part in the alarm test.
     */
    private int threshold_default;
    private String threshold_keyName;
    private int threshold_value;
    private int threshold_transientValue;

    /**
     * Changed only by setReading, so editing a threshold or the enabled flag leaves it stale until
     * the next reading arrives.
     */
    private boolean alarmState;
    private int reading;

    private String lower_threshold_keyName;
    private int lower_threshold_value;
    private int lower_threshold_transientValue;
    private int lower_threshold_default;

    /**
     * Derives the lower key by appending "_Lower" (for example "level" becomes "level_Lower") and
     * uses Integer.MIN_VALUE as the lower default, so the lower test only matches a reading equal
     * to Integer.MIN_VALUE.
     */
    Monitor(String t_kn, int t_d, String e_kn, boolean e_d){
        this(t_kn, t_d, e_kn, e_d, t_kn + "_Lower", Integer.MIN_VALUE);
    }

    /**
     * Value, transient value and default all start from the same argument, and the alarm starts
     * off with reading 0 whatever the thresholds are.
     */
    Monitor(String t_kn, int t_d, String e_kn, boolean e_d, String lower_t_kn, int lower_t_d){
        threshold_keyName = t_kn;
        threshold_value = t_d;
        threshold_transientValue = t_d;
        threshold_default = t_d;

        lower_threshold_keyName = lower_t_kn;
        lower_threshold_value = lower_t_d;
        lower_threshold_transientValue = lower_t_d;
        lower_threshold_default = lower_t_d;

        enabled_keyName = e_kn;
        enabled_value = e_d;
        enabled_transientValue = e_d;
        enabled_default = e_d;

        alarmState = false;
        reading = 0;
    }

    public int getLower_threshold_default() {
        return lower_threshold_default;
    }

    public String getLower_threshold_keyName() {
        return lower_threshold_keyName;
    }

    public int getLower_threshold_transientValue() {
        return lower_threshold_transientValue;
    }

    public void setLower_threshold_transientValue(int lower_threshold_transientValue) {
        this.lower_threshold_transientValue = lower_threshold_transientValue;
    }

    public int getLower_threshold_value() {
        return lower_threshold_value;
    }

    public void setLower_threshold_value(int lower_threshold_value) {
        this.lower_threshold_value = lower_threshold_value;
    }

    int getThreshold_default() {
        return threshold_default;
    }

    boolean getEnabled_transientValue() {
        return enabled_transientValue;
    }

    void setEnabled_transientValue(boolean enabled_transientValue) {
        this.enabled_transientValue = enabled_transientValue;
    }

    int getThreshold_transientValue() {
        return threshold_transientValue;
    }

    void setThreshold_transientValue(int threshold_transientValue) {
        this.threshold_transientValue = threshold_transientValue;
    }

    String getThreshold_keyName() {
        return threshold_keyName;
    }

    int getThreshold_value() {
        return threshold_value;
    }

    void setThreshold_value(int threshold_value) {
        this.threshold_value = threshold_value;
    }

    String getEnabled_keyName() {
        return enabled_keyName;
    }

    boolean getEnabled_value() {
        return enabled_value;
    }

    void setEnabled_value(boolean enabled_value) {
        this.enabled_value = enabled_value;
    }

    boolean getEnabled_default() {
        return enabled_default;
    }

    boolean getAlarmState() {
        return alarmState;
    }

    void setReading(int r) {
        reading = r;
        // Both bounds are inclusive and the enabled flag gates the result: with upper 80, lower 20
        // and enabled, readings 85 and 20 raise the alarm while 50 does not, and when disabled
        // every reading clears it.
        alarmState = (reading >= threshold_value || reading <= lower_threshold_value) && enabled_value;
    }
}
