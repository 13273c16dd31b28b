/*
 * Shows live battery readings for the device and raises alarms when monitored values cross
 * user-set thresholds. The activity starts and binds the Measurement service and registers
 * mMessenger with it. New values reach the public handle*Input and setter methods, which update
 * text views, gauges and Monitor objects and then call handleAlarmState to drive a looping alarm
 * sound, per-item icon animations and a status notification. Current, temperature, voltage and
 * level readings are grouped into rows by countReading; each full row feeds the energy totals and,
 * while logging, a JSONArray that is later written out as an HTML table. Thresholds and startup
 * flags live in SharedPreferences and are edited through a dialog whose unsaved state, like the
 * log rows, survives activity recreation.
 */
package com.user.derekpoon.batterymanager;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the service lifecycle: onCreate starts and binds Measurement, and onDestroy unregisters,
 * unbinds and stops it, so the service lives only as long as this activity instance.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Bundle keys read in onCreate and written in onSaveInstanceState; the logging flag is always
     * saved, the log path only while logging.
     */
    private final static String BUNDLE_LOGGING = "mLogging";
    private static final String BUNDLE_OUTPUT_STREAM = "outFile";
    /**
     * Used as the name of a private internal file holding the serialized log rows, not as a Bundle
     * key.
     */
    private static final String BUNDLE_JSON_ARRAY = "jsonFile";
    /**
     * This and the following keys are written only while the settings dialog is open, and they
     * carry its unsaved edits across recreation.
     */
    private static final String BUNDLE_CONFIG_IN_PROGRESS = "config_in_progress";
    private static final String BUNDLE_USB_STARTUP_ENABLED = "config_usb_enabled";
    private static final String BUNDLE_AC_STARTUP_ENABLED = "config_ac_enabled";
    private static final String BUNDLE_CURRENT_THRESHOLD = "config_current_threshold";
    private static final String BUNDLE_TEMPERATURE_THRESHOLD = "config_temperature_threshold";
    private static final String BUNDLE_VOLTAGE_THRESHOLD = "config_voltage_threshold";
    private static final String BUNDLE_LEVEL_THRESHOLD = "config_level_threshold";
    private static final String BUNDLE_CURRENT_ENABLED = "config_current_enabled";
    private static final String BUNDLE_TEMPERATURE_ENABLED = "config_temperature_enabled";
    private static final String BUNDLE_VOLTAGE_ENABLED = "config_voltage_enabled";
    private static final String BUNDLE_LEVEL_ENABLED = "config_level_enabled";
    /**
     * Seek bar step sizes in raw units: 100 mA for current, 10 tenths (1.0 °C) for temperature,
     * 100 mV for voltage and one level unit; progress times step gives the threshold.
     */
    private static final int CURRENT_INTERVAL = 100;
    private static final int TEMPERATURE_INTERVAL = 10;
    private static final int VOLTAGE_INTERVAL = 100;
    private static final int LEVEL_INTERVAL = 1;
    /**
     * JSON keys for a logged row; position i must match ReadingItem ordinal i, because
     * writeMeasurementJsonFile and writeOutputFile pair them by index.
     */
    private static final String[] MEASUREMENT_COLUMN = {
            "current",
            "temperature",
            "voltage",
            "level"};
    /**
     * JSON key for the formatted timestamp of each logged row.
     */
    private final static String MEASUREMENT_TIME = "time";
    /**
     * Serves both as the notification id and as the PendingIntent request code, so every
     * notification posted here replaces the previous one.
     */
    private final static int mID = 123;
    /**
     * Name of the private preferences file, followed by the keys for the two startup flags.
     */
    public static final String PREFERENCE = "Preference";
    public static final String KEY_NAME_CHARGER_STARTUP = "Charger_Enabled";
    public static final String KEY_NAME_USB_STARTUP = "USB_Enabled";
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RESULT = 6523;
    /**
     * Array sizes come from the enum lengths, so adding an enum constant grows the arrays, and its
     * slots in mAuto and mMonitors must then be filled in onCreate.
     */
    private static final int NO_OF_AUTO = MainActivity.AUTO.values().length;
    private static final int NO_OF_MONITOR = MonitorItem.values().length;
    private static final int NO_OF_READING = ReadingItem.values().length;
    /**
     * Sent as replyTo in the register and unregister messages, so the service can address its
     * replies to this activity's handler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    /**
     * Startup flags held as Monitor objects indexed by AUTO ordinal; only their enabled value,
     * transient value and key are used in this class.
     */
    private final Monitor mAuto[] = new Monitor[MainActivity.NO_OF_AUTO];
    /**
     * One threshold monitor per MonitorItem ordinal; handleAlarmState reads the alarm state of all
     * four.
     */
    private final Monitor mMonitors[] = new Monitor[MainActivity.NO_OF_MONITOR];
    /**
     * Latest accepted raw value per ReadingItem ordinal: mA, tenths of °C, mV and battery level
     * units.
     */
    private int mReadings[] = new int[MainActivity.NO_OF_READING];
    /**
     * Values of the last completed row; calculateEnergy treats them as constant over the interval
     * that follows.
     */
    private int mPreviousReadings[] = new int[MainActivity.NO_OF_READING];
    /**
     * Which readings have already arrived in the row being built.
     */
    private boolean mReadingReceived[] = new boolean[MainActivity.NO_OF_READING];
    /**
     * Start of the current energy interval; handleReadings advances it to the time of each
     * completed row.
     */
    private long lastReadingTime;
    private long currentReadingTime;
    private TextView mAmpereTextView;
    private TextView mVoltageTextView;
    private TextView mTempTextView;
    private TextView mLevelTextView;
    private TextView mStatusTextView;
    private TextView mHealthTextView;
    private TextView mPowerSourceTextView;
    private TextView mTechTextView;
    private TextView mModelTextView;
    private TextView mOSTextView;
    private TextView mRemainTextView;
    private SharedPreferences mSharedPreferences;
    private AlertDialog configDialog;
    private ImageView current_icon;
    private AnimationDrawable currentAnimation;
    private ImageView temperature_icon;
    private AnimationDrawable temperatureAnimation;
    private ImageView voltage_icon;
    private AnimationDrawable voltageAnimation;
    private ImageView level_icon;
    private AnimationDrawable levelAnimation;
    private MediaPlayer alarm;
    private GaugeView mAmpereMeter;
    private GaugeView mVoltageMeter;
    private GaugeView mTempMeter;
    private GaugeView mLevelMeter;
    private MenuItem log_start;
    private MenuItem log_stop;
    /**
     * The health view's original colours, captured before anything turns it red, so a return to
     * GOOD health can restore them.
     */
    private ColorStateList mTextColor;
    private AlphaAnimation flashingAnimation;
    /**
     * True between onResume and onPause; alarm changes post a notification only while this is
     * false.
     */
    private boolean activityVisible;
    /**
     * Logged rows; assigned when logging starts or is restored in onCreate.
     */
    private JSONArray mMeasurement;
    /**
     * Defaults to 100, so a raw level reads directly as a percentage until setBatteryScale is
     * called.
     */
    private int mBatteryScale = 100;
    private String mLogFileName;
    /**
     * True while the settings dialog is showing or must be rebuilt in onResume after recreation.
     */
    private boolean mConfigInProgress = false;
    private Boolean mLogging = false;
    /**
     * Battery capacity in mAh from PowerProfile; stays 0 if the lookup fails, which makes the
     * remaining-time display show "Not available".
     */
    private int mCapacity;
    /**
     * Number of distinct readings in the row being built; a row is complete at NO_OF_READING
     * (four).
     */
    private int mNumOfReadings = 0;
    /**
     * OR of all four monitors' alarm states, recomputed on each handled reading and also read by
     * the minimize action.
     */
    private boolean mAlarmState;
    /**
     * Running charge and energy totals added to by calculateEnergy; nothing in this class resets
     * them.
     */
    private float accumulate_mAh = 0;
    private float accumulate_mWh = 0;
    /**
     * Sets the start of the first energy interval; without a call it stays 0.
     */
    public void setLastReadingTime(long lastReadingTime) {
        this.lastReadingTime = lastReadingTime;
    }

    /**
     * Exposes the technology view so that code outside this class can fill it in.
     */
    public TextView getTechTextView() {
        return mTechTextView;
    }

    /**
     * Full-scale value for raw level readings; handleLevelInput skips level readings while it is
     * not positive.
     */
    public void setBatteryScale(int batteryScale) {
        mBatteryScale = batteryScale;
    }

    /**
     * Current in mA, positive when charging and negative when discharging; an accepted value
     * updates the text, the gauge, the remaining-time estimate and the row.
     */
    public void handleCurrentInput(int current) {

        // Values below Measurement.INVALID_VALUE count as unavailable: the text and gauge reset,
        // and the row count is left unchanged.
        if(current >= Measurement.INVALID_VALUE) {  // Check valid reading
            if (current >= 0) {   // Charging current
                mAmpereTextView.setText(formatCurrentDisplay("Charging current", current, true));
                // Only non-negative current is passed to the current monitor, so while discharging
                // the monitor keeps the last charging value and its alarm state comes from that.
                mMonitors[MonitorItem.CURRENT.ordinal()].setReading(current);
            }
            else {  // discharging current
                mAmpereTextView.setText(formatCurrentDisplay("Discharging current", current, true));
            }
            handleAlarmState(MonitorItem.CURRENT.ordinal(), currentAnimation, current_icon);

            // The gauge shows the magnitude, so -850 mA and 850 mA both set it to 850.
            mAmpereMeter.setTargetValue(Math.abs(current));
            // Unlike voltage and temperature, current is not shifted into mPreviousReadings here;
            // that array is refreshed only when handleReadings copies a completed row.
            mReadings[ReadingItem.CURRENT.ordinal()] = current;
            // Remaining time depends on both current and level, so it is recomputed when either
            // one changes.
            calculateRemainingTime();
            countReading(ReadingItem.CURRENT);
            // Reaching four distinct readings completes a row and triggers the energy update and
            // optional logging.
            if(mNumOfReadings >= NO_OF_READING){
                handleReadings();
            }
        }
        else{
            mAmpereTextView.setText("Current\nNot available");
            mAmpereMeter.setTargetValue(0);
        }
    }

    //Each row takes each reading once: one that comes again starts the row over
    private void countReading(ReadingItem item) {
        // For example, current, voltage and then current again clears both flags, so the count
        // restarts at 1 with only current marked.
        if (mReadingReceived[item.ordinal()]) {
            Arrays.fill(mReadingReceived, false);
            mNumOfReadings = 0;
        }
        mReadingReceived[item.ordinal()] = true;
        mNumOfReadings++;
    }

    /**
     * Order matters: calculateEnergy sets currentReadingTime, which the logged row uses as its
     * timestamp, before the previous readings and lastReadingTime move forward for the next
     * interval.
     */
    private void handleReadings() {
        calculateEnergy();
        if (mLogging){
            writeMeasurementJsonFile();
        }
        // The received flags stay set, so the next reading of any kind takes the reset branch in
        // countReading, clearing all flags before starting the new row at 1.
        mNumOfReadings = 0;
        // A copy rather than a shared reference, so later writes into mReadings do not change the
        // values the next interval is integrated with.
        mPreviousReadings = Arrays.copyOf(mReadings,NO_OF_READING);
        lastReadingTime = currentReadingTime;

    }

    /**
     * Adds previous current times elapsed time to the running totals. For example, 1000 ms at 500
     * mA and 4000 mV adds 1000*500/3600000 ≈ 0.139 mAh and 1000*500*4000/3600000000 ≈ 0.556 mWh.
     * Before the first completed row, mPreviousReadings holds 0 for current, so the first call
     * adds nothing to either total.
     */
    private void calculateEnergy() {
        currentReadingTime = Calendar.getInstance().getTimeInMillis();
        // The elapsed time is a long, so the products stay in long arithmetic before the float
        // division by 3,600,000 ms per hour.
        accumulate_mAh += (currentReadingTime-lastReadingTime)*mPreviousReadings[ReadingItem.CURRENT.ordinal()]/3600000f;
        accumulate_mWh += (currentReadingTime-lastReadingTime)*mPreviousReadings[ReadingItem.CURRENT.ordinal()]*mPreviousReadings[ReadingItem.VOLTAGE.ordinal()]/(3600000f*1000f);
    }

    /**
     * Updates the shared alarm sound from all monitors, and the icon animation of the one monitor
     * that just received a reading.
     */
    private void handleAlarmState(int monitorIndex, AnimationDrawable animation, ImageView image){

        // One monitor in alarm is enough to keep the sound playing, whichever reading arrived.
        mAlarmState = mMonitors[MonitorItem.CURRENT.ordinal()].getAlarmState()||
                mMonitors[MonitorItem.TEMPERATURE.ordinal()].getAlarmState()||
                mMonitors[MonitorItem.VOLTAGE.ordinal()].getAlarmState()||
                mMonitors[MonitorItem.LEVEL.ordinal()].getAlarmState();

        if(mAlarmState){
            // The sound starts and the notification is posted only on the transition into alarm,
            // not on every reading while it lasts.
            if (!alarm.isPlaying()){
                alarm.start();
                if (!activityVisible){
                    createNotification(R.drawable.animation_meter, getString(R.string.alarm_notification));
                }
            }
        }
        else{
            if (alarm.isPlaying()){
                // A stopped MediaPlayer must be prepared again before start() can be called, so
                // prepare() here lets the next alarm play.
                alarm.stop();
                try{alarm.prepare();} catch (IOException e2){e2.printStackTrace();}
                if (!activityVisible){
                    createNotification(R.drawable.meter10, getString(R.string.app_content));
                }
            }
        }

        // The icon animation follows only this monitor's own state, so each icon blinks
        // independently.
        if(mMonitors[monitorIndex].getAlarmState()){
            if (!animation.isRunning()) {
                animation.start();
            }
        }
        else{
            if (animation.isRunning()) {
                animation.stop();
                image.clearAnimation();
                // Rewinds the drawable to its first frame so the stopped icon shows its resting
                // image.
                animation.setVisible(true,true);
            }
        }
    }

    /**
     * Voltage in mV; negative values are treated as unavailable.
     */
    public void handleVoltageInput(int voltage) {
        if(voltage>=0) {
            mVoltageTextView.setText(formatVoltageDisplay("Voltage", voltage, true));
            mMonitors[MonitorItem.VOLTAGE.ordinal()].setReading(voltage);
            handleAlarmState(MonitorItem.VOLTAGE.ordinal(), voltageAnimation, voltage_icon);

            // Converts mV to V for the gauge, so 4123 becomes 4.123.
            mVoltageMeter.setTargetValue(voltage/1000f);
            // Shifts the old voltage into mPreviousReadings before overwriting it; handleReadings
            // later replaces that array with a full copy of the row.
            mPreviousReadings[ReadingItem.VOLTAGE.ordinal()] =mReadings[ReadingItem.VOLTAGE.ordinal()];
            mReadings[ReadingItem.VOLTAGE.ordinal()] = voltage;
            countReading(ReadingItem.VOLTAGE);
            if(mNumOfReadings >= NO_OF_READING){
                handleReadings();
            }
        }
        else{
            mVoltageTextView.setText("Voltage\nNot available");
            mVoltageMeter.setTargetValue(0);
        }
    }

    /**
     * Temperature in tenths of a degree Celsius; negative values are treated as unavailable.
     */
    public void handleTempInput(int temperature) {

        if(temperature>=0) {
            mTempTextView.setText(formatTemperatureDisplay("Temperature", temperature, true));
            mMonitors[MonitorItem.TEMPERATURE.ordinal()].setReading(temperature);
            handleAlarmState(MonitorItem.TEMPERATURE.ordinal(), temperatureAnimation, temperature_icon);

            // 352 tenths becomes 35.2 °C on the gauge.
            mTempMeter.setTargetValue(temperature/10f);
            mPreviousReadings[ReadingItem.TEMPERATURE.ordinal()] =mReadings[ReadingItem.TEMPERATURE.ordinal()];
            mReadings[ReadingItem.TEMPERATURE.ordinal()] = temperature;

            countReading(ReadingItem.TEMPERATURE);
            if(mNumOfReadings >= NO_OF_READING){
                handleReadings();
            }
        }
        else{
            mTempTextView.setText("Temperature\nNot available");
            mTempMeter.setTargetValue(0);
        }
    }

    /**
     * Level in raw units out of mBatteryScale; the scale check guards the divisions in this method
     * and in formatLevelDisplay.
     */
    public void handleLevelInput(int level) {
        if(mBatteryScale>0 && level>=0) {
            mLevelTextView.setText(formatLevelDisplay("Level", level, true));
            mMonitors[MonitorItem.LEVEL.ordinal()].setReading(level);
            handleAlarmState(MonitorItem.LEVEL.ordinal(), levelAnimation, level_icon);

            // Integer percent that truncates, for example level 45 with scale 50 gives 45*100/50 =
            // 90, and 33 of 70 gives 47.
            mLevelMeter.setTargetValue(level * 100 / mBatteryScale);
            mReadings[ReadingItem.LEVEL.ordinal()] = level;
            // Charging and discharging estimates both use the level, so it is refreshed here as
            // well as on current.
            calculateRemainingTime();
            countReading(ReadingItem.LEVEL);
            if(mNumOfReadings >= NO_OF_READING){
                handleReadings();
            }
        }
        else{
            mLevelTextView.setText("Level\nNot available");
            mLevelMeter.setTargetValue(0);
        }

    }

    /**
     * Appends one row: the timestamp of the completed row plus the four raw values under their
     * column keys; a JSON error only skips that row.
     */
    private void writeMeasurementJsonFile(){

        JSONObject jsonObject = new JSONObject();
        try {
            // SimpleDateFormat.format accepts a Number and treats it as epoch milliseconds.
            jsonObject.put(MEASUREMENT_TIME, new SimpleDateFormat("dd MM yyyy HH:mm:ss.SSS", Locale.getDefault()).format(currentReadingTime));
            for(int i = 0;i< mReadings.length;i++) {
                jsonObject.put(MEASUREMENT_COLUMN[i], mReadings[i]);
            }
            mMeasurement.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps BatteryManager status constants to text; anything else shows "Not available".
     */
    public void handleStatusInput(int status) {
        switch(status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                mStatusTextView.setText("Status:\nCharging");
                break;

            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                mStatusTextView.setText("Status:\nDischarging");
                break;

            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                mStatusTextView.setText("Status:\nNot Charging");
                break;

            case BatteryManager.BATTERY_STATUS_FULL:
                mStatusTextView.setText("Status:\nFull");
                break;

            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                mStatusTextView.setText("Status:\nUnknown");
                break;

            default:
                mStatusTextView.setText("Status:\nNot available");
                break;
        }
    }

    /**
     * A plugged value of 0 means no external source, so it shows as running on battery.
     */
    public void handlePluggedInput(int source) {
        switch(source){

            case 0:
                mPowerSourceTextView.setText("Source:\nBattery");
                break;

            case BatteryManager.BATTERY_PLUGGED_AC:
                mPowerSourceTextView.setText("Source:\nAC");
                break;

            case BatteryManager.BATTERY_PLUGGED_USB:
                mPowerSourceTextView.setText("Source:\nUSB");
                break;

            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                mPowerSourceTextView.setText("Source:\nWireless");
                break;

            default:
                mPowerSourceTextView.setText("Source:\nUnknown");
                break;
        }

    }

    /**
     * Maps BatteryManager health constants to text, then styles the view.
     */
    public void handleHealthInput(int health) {
        switch(health) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                mHealthTextView.setText("Health:\nCold");
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                mHealthTextView.setText("Health:\nDead");
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                mHealthTextView.setText("Health:\nGood");
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                mHealthTextView.setText("Health:\nOverheat");
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                mHealthTextView.setText("Health:\nOver voltage");
                break;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                mHealthTextView.setText("Health:\nUnknown");
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                mHealthTextView.setText("Health:\nUnspecified failure");
                break;
            default:
                mHealthTextView.setText("Health:\nNot available");
                break;
        }
        // Any health other than GOOD, including Unknown and values outside the list, turns the
        // text red and starts the endless blink.
        if(health != BatteryManager.BATTERY_HEALTH_GOOD){
            mHealthTextView.setTextColor(Color.RED);
            mHealthTextView.startAnimation(flashingAnimation);
        }
        else {
            mHealthTextView.setTextColor(mTextColor);
            mHealthTextView.clearAnimation();
        }
    }

    /**
     * Restores saved state first, then wires views, loads preferences, applies unsaved dialog
     * edits, prepares animations and sound, and finally starts and binds the service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // savedInstanceState is non-null only on recreation, such as after a rotation.
        if ( savedInstanceState != null ) {
            mLogging = savedInstanceState.getBoolean(BUNDLE_LOGGING);
            if(mLogging) {
                mLogFileName = savedInstanceState.getString(BUNDLE_OUTPUT_STREAM);
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // file as one token for the JSONArray parser.
                try (Scanner jsonFile = new Scanner(openFileInput(BUNDLE_JSON_ARRAY))) {
                    mMeasurement = new JSONArray(jsonFile.useDelimiter("\\A").next());
                } catch (JSONException | FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Defaults to false when the key is absent.
            mConfigInProgress = savedInstanceState.getBoolean(BUNDLE_CONFIG_IN_PROGRESS, false);
        }

        setContentView(R.layout.activity_main);

        mAmpereTextView = (TextView)findViewById(R.id.current_display);
        mVoltageTextView = (TextView)findViewById(R.id.voltage_display);
        mTempTextView = (TextView)findViewById(R.id.temp_display);
        mLevelTextView = (TextView)findViewById(R.id.level_display);
        mStatusTextView = (TextView)findViewById((R.id.status));
        mHealthTextView = (TextView)findViewById((R.id.health));
        // Captured right after inflation, before handleHealthInput can turn the text red.
        mTextColor = mHealthTextView.getTextColors();
        mPowerSourceTextView = (TextView)findViewById((R.id.powerSource));
        mTechTextView = (TextView)findViewById((R.id.tech));
        // A local because the capacity text is set only once, here.
        TextView mCapacityTextView = (TextView)findViewById(R.id.capacity);
        mModelTextView = (TextView)findViewById((R.id.model));
        mOSTextView = (TextView)findViewById((R.id.os));
        mRemainTextView = (TextView)findViewById((R.id.remain));

        mAmpereMeter = (GaugeView)findViewById(R.id.current_meter);
        mVoltageMeter = (GaugeView)findViewById(R.id.voltage_meter);
        mTempMeter = (GaugeView)findViewById(R.id.temp_meter);
        mLevelMeter = (GaugeView)findViewById(R.id.level_meter);

        // PowerProfile is an internal framework class, so it is reached by reflection; any of the
        // caught failures leaves mCapacity at 0 and the capacity text unchanged.
        try {
            Class<?> mPowerProfile = Class.forName("com.android.internal.os.PowerProfile");
            Object mPower = mPowerProfile.getConstructor(Context.class).newInstance(this);

            // The "battery.capacity" power profile value is cast from Double and truncated to
            // whole mAh, so 3000.0 becomes 3000.
            double batteryCapacity = (Double) Class.forName("com.android.internal.os.PowerProfile")
                    .getMethod("getAveragePower", String.class)
                    .invoke(mPower, "battery.capacity");
            mCapacity = (int) batteryCapacity;
            mCapacityTextView.setText(String.format(Locale.getDefault(), "Capacity:\n%d mAh", mCapacity));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        mModelTextView.setText(String.format("Model:\n%s",android.os.Build.MODEL));
        mOSTextView.setText(String.format("Android Version:\n%s\n(API %s)",android.os.Build.VERSION.RELEASE,android.os.Build.VERSION.SDK_INT));
        // The remaining view first shows the build id; calculateRemainingTime overwrites it once
        // current or level arrives.
        mRemainTextView.setText(String.format("Build:\n%s",android.os.Build.ID));

        // The startup flags reuse Monitor with an empty name and zero threshold; only their
        // enabled key and default matter here.
        mAuto[AUTO.CHARGER.ordinal()] = new Monitor("", 0, MainActivity.KEY_NAME_CHARGER_STARTUP, false);
        mAuto[AUTO.USB.ordinal()] = new Monitor("", 0, MainActivity.KEY_NAME_USB_STARTUP, false);
        // Alarm monitors, one per MonitorItem slot; their thresholds and enabled flags are
        // replaced from preferences just below.
        mMonitors[MonitorItem.CURRENT.ordinal()] = new Monitor("Current", 2000, "Current_Enabled", false);
        mMonitors[MonitorItem.TEMPERATURE.ordinal()] = new Monitor("Temperature", 400, "Temperature_Enabled", true);
        mMonitors[MonitorItem.VOLTAGE.ordinal()] = new Monitor("Voltage", 4500, "Voltage_Enabled", false, "Voltage_Lower", 3000);
        mMonitors[MonitorItem.LEVEL.ordinal()] = new Monitor("Level", 100, "Level_Enabled", false);

        // A private preferences file shared with anything else that reads PREFERENCE.
        mSharedPreferences = getSharedPreferences(PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        // Each stored value is read with the Monitor's own default, mirrored into its transient
        // copy for the dialog, and written back, so after the first launch every key exists in the
        // file.
        for (int i = 0; i < NO_OF_AUTO; i++) {
            mAuto[i].setEnabled_value(mSharedPreferences.getBoolean(mAuto[i].getEnabled_keyName(), mAuto[i].getEnabled_default()));
            mAuto[i].setEnabled_transientValue(mAuto[i].getEnabled_value());
            editor.putBoolean(mAuto[i].getEnabled_keyName(), mAuto[i].getEnabled_value());
        }

        for (int i = 0; i < NO_OF_MONITOR; i++) {
            mMonitors[i].setThreshold_value(mSharedPreferences.getInt(mMonitors[i].getThreshold_keyName(), mMonitors[i].getThreshold_default()));
            mMonitors[i].setEnabled_value(mSharedPreferences.getBoolean(mMonitors[i].getEnabled_keyName(), mMonitors[i].getEnabled_default()));
            mMonitors[i].setThreshold_transientValue(mMonitors[i].getThreshold_value());
            mMonitors[i].setEnabled_transientValue(mMonitors[i].getEnabled_value());
            editor.putInt(mMonitors[i].getThreshold_keyName(), mMonitors[i].getThreshold_value());
            editor.putBoolean(mMonitors[i].getEnabled_keyName(), mMonitors[i].getEnabled_value());
        }
        // apply() writes asynchronously; the in-memory values above are already in effect.
        editor.apply();

        // Runs after the preference load on purpose, so unsaved dialog edits from before
        // recreation override the stored values in the transient copies only.
        if (mConfigInProgress && savedInstanceState != null) {
                mAuto[AUTO.CHARGER.ordinal()].setEnabled_transientValue(savedInstanceState.getBoolean(BUNDLE_AC_STARTUP_ENABLED));
                mAuto[AUTO.USB.ordinal()].setEnabled_transientValue(savedInstanceState.getBoolean(BUNDLE_USB_STARTUP_ENABLED));
                mMonitors[MonitorItem.CURRENT.ordinal()].setThreshold_transientValue(savedInstanceState.getInt(BUNDLE_CURRENT_THRESHOLD));
                mMonitors[MonitorItem.TEMPERATURE.ordinal()].setThreshold_transientValue(savedInstanceState.getInt(BUNDLE_TEMPERATURE_THRESHOLD));
                mMonitors[MonitorItem.VOLTAGE.ordinal()].setThreshold_transientValue(savedInstanceState.getInt(BUNDLE_VOLTAGE_THRESHOLD));
                mMonitors[MonitorItem.LEVEL.ordinal()].setThreshold_transientValue(savedInstanceState.getInt(BUNDLE_LEVEL_THRESHOLD));
                mMonitors[MonitorItem.CURRENT.ordinal()].setEnabled_transientValue(savedInstanceState.getBoolean(BUNDLE_CURRENT_ENABLED));
                mMonitors[MonitorItem.TEMPERATURE.ordinal()].setEnabled_transientValue(savedInstanceState.getBoolean(BUNDLE_TEMPERATURE_ENABLED));
                mMonitors[MonitorItem.VOLTAGE.ordinal()].setEnabled_transientValue(savedInstanceState.getBoolean(BUNDLE_VOLTAGE_ENABLED));
                mMonitors[MonitorItem.LEVEL.ordinal()].setEnabled_transientValue(savedInstanceState.getBoolean(BUNDLE_LEVEL_ENABLED));
        }

        // Each icon's background is its frame animation; handleAlarmState starts and stops these
        // drawables.
        current_icon = (ImageView) findViewById(R.id.current_icon);
        current_icon.setBackgroundResource(R.drawable.animation_current);
        currentAnimation = (AnimationDrawable) current_icon.getBackground();

        temperature_icon = (ImageView) findViewById(R.id.temperature_icon);
        temperature_icon.setBackgroundResource(R.drawable.animation_temp);
        temperatureAnimation = (AnimationDrawable) temperature_icon.getBackground();

        voltage_icon = (ImageView) findViewById(R.id.voltage_icon);
        voltage_icon.setBackgroundResource(R.drawable.animation_voltage);
        voltageAnimation = (AnimationDrawable) voltage_icon.getBackground();

        level_icon = (ImageView) findViewById(R.id.level_icon);
        level_icon.setBackgroundResource(R.drawable.animation_level);
        levelAnimation = (AnimationDrawable) level_icon.getBackground();

        // Fades from transparent to opaque in 400 ms and back again without end, giving the health
        // text its blink.
        flashingAnimation = new AlphaAnimation(0.0f, 1.0f);
        flashingAnimation.setDuration(400);
        flashingAnimation.setStartOffset(20);
        flashingAnimation.setRepeatMode(Animation.REVERSE);
        flashingAnimation.setRepeatCount(Animation.INFINITE);

        // MediaPlayer.create returns an already prepared player, so the first start() needs no
        // prepare().
        alarm = MediaPlayer.create(this, R.raw.kwahmah02_alarm1);
        alarm.setLooping(true);
        // The service is both started and bound; registration for updates happens in mConnection
        // once the binding is up.
        startService(new Intent(MainActivity.this, Measurement.class));
        bindService(new Intent(this, Measurement.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Rebuilds the settings dialog after recreation or after onStop dismissed it, seeded from the
     * transient values.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        if (mConfigInProgress) {
            showConfig();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, alarm transitions also post a notification.
        activityVisible = false;
    }

    /**
     * Dismisses the dialog so its window does not outlive the activity; dismiss() does not fire
     * the OnCancelListener, so mConfigInProgress stays true and onResume shows it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(mConfigInProgress){
            configDialog.dismiss();
        }
    }

    /**
     * Unregisters from the service if still connected, then unbinds, stops it and releases the
     * sound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            try {
                // Unregistration uses the same replyTo messenger that was registered, so the
                // service can tell which client is leaving.
                Message msg = Message.obtain(null,
                        Measurement.MSG_UNREGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException ignored) {
            }
        }
        unbindService(mConnection);
        stopService(new Intent(this, Measurement.class));
        // The HTML file is written only when the activity is really finishing; on recreation the
        // rows travel through onSaveInstanceState instead.
        if(isFinishing() && mLogging) writeOutputFile();
        alarm.release();
    }

    /**
     * Writes all logged rows as an HTML table to mLogFileName, replacing any existing file; errors
     * are only printed.
     */
    private void writeOutputFile(){
        // try-with-resources closes the stream even when a write or JSON read fails part way.
        try (FileOutputStream mFileOutputStream = new FileOutputStream(mLogFileName)) {
            mFileOutputStream.write("<!DOCTYPE html><html><body>".getBytes());
            mFileOutputStream.write(("<table style=width:100%><tr> <th>Time</th><th>Current (mA)</th><th>Temperature (0.1°C)</th><th>Voltage (mV)</th><th>Level (%)</th></tr>" +
                    "<style> table, th, td { border: 1px solid black; border-collapse: collapse;}" +
                    "th, td {padding: 5px;}" +
                    "th, td {text-align: center;}" +
                    "</style></head>").getBytes());
            // One table row per logged JSON object, with the time first and then the four raw
            // values in MEASUREMENT_COLUMN order.
            for(int i = 0;i< mMeasurement.length();i++) {
                JSONObject reading = mMeasurement.getJSONObject(i);
                mFileOutputStream.write("<tr><td>".getBytes());
                mFileOutputStream.write(reading.getString(MEASUREMENT_TIME).getBytes());
                mFileOutputStream.write("</td>".getBytes());
                for (int j = 0; j < NO_OF_READING; j++) {
                    mFileOutputStream.write("<td>".getBytes());
                    mFileOutputStream.write(String.valueOf(reading.getInt(MEASUREMENT_COLUMN[j])).getBytes());
                    mFileOutputStream.write("</td>".getBytes());
                }
                mFileOutputStream.write("</tr>".getBytes());
            }
            mFileOutputStream.write("</table></body></html>".getBytes());

        }catch (IOException | JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Both items are kept so adjustLoggingIcon can show exactly one of them to match mLogging.
        log_start = menu.findItem(R.id.action_open);
        log_stop = menu.findItem(R.id.action_close);
        adjustLoggingIcon(mLogging);
        return true;
    }

    /**
     * A single toggle handles both logging items, whichever one the user tapped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_open || id == R.id.action_close) {

            // Stopping writes the file at once and leaves mMeasurement as it is until the next
            // start replaces it.
            if(mLogging){
                writeOutputFile();
                Toast.makeText(this, "Logging stops.", Toast.LENGTH_LONG).show();
                mLogging = false;
            }
            else {
                Boolean permissionGranted = true;
                // Storage permission is checked at runtime only on Android 6.0 and later; earlier
                // versions skip straight to starting.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        // The request is asynchronous, so logging does not start on this tap;
                        // onRequestPermissionsResult asks the user to tap again.
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RESULT);
                    }
                }
                if (permissionGranted) {
                    // The file goes in the parent of the public Downloads directory, named
                    // Measurement_ plus the yyyy_MM_dd_HH_mm_ss time from getCurrentTime(1) and
                    // .html.
                    File mFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParent(), "Measurement_" + getCurrentTime(1) + ".html");
                    mLogFileName = mFile.getAbsolutePath();
                    // A fresh array, so a new session never includes rows from an earlier one.
                    mMeasurement = new JSONArray();
                    Toast.makeText(this, "Logging begins.", Toast.LENGTH_LONG).show();
                    mLogging = true;
                }
            }
            // Runs after both branches, so the menu shows stop only if logging actually began.
            adjustLoggingIcon(mLogging);
        }
        // Sends the task to the background and posts a notification whose icon and text match the
        // current alarm state.
        if( id == R.id.action_minimize){
            moveTaskToBack(true);
            if (mAlarmState){
                createNotification(R.drawable.animation_meter, getString(R.string.alarm_notification));
            }
            else{
                createNotification(R.drawable.meter10, getString(R.string.app_content));
            }
        }
        if( id == R.id.action_setting){
            showConfig();
        }

        // Falls through to the superclass for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts or replaces the single app notification with the given small icon and text; tapping it
     * reopens MainActivity.
     */
    private void createNotification(int icon, String content) {
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.meter2);
        // setOngoing keeps the notification from being swiped away, and onWindowFocusChanged
        // cancels it when the activity regains focus.
        NotificationCompat.Builder mBuilder =
                (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                        .setLargeIcon(largeIcon)
                        .setSmallIcon(icon)
                        .setColor(Color.rgb(48,48,236))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setOngoing(true);

// Creates an explicit intent for an Activity in your app
        Intent intent = new Intent(this, MainActivity.class);
        // Flags 0 with the fixed request code mID, so repeated calls get the same PendingIntent
        // for the same target intent.
        PendingIntent pIntent = PendingIntent.getActivity(this, mID, intent, 0);

        mBuilder.setContentIntent(pIntent);
// mId allows you to update the notification later on.
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing mID replaces any earlier notification from this activity instead of adding
        // another.
        mNotificationManager.notify(mID, mBuilder.build());
    }

    /**
     * Builds the settings dialog from the transient values; widgets edit only the transients until
     * Accept commits them.
     */
    private void showConfig(){
        // Set before building, so an onSaveInstanceState while the dialog is up saves the
        // transients and onResume can rebuild it.
        mConfigInProgress = true;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Alert Settings");
        View contentView = View.inflate(this, R.layout.config, null);
        dialogBuilder.setView(contentView);

        // Charging current alert
        final TextView currentView = (TextView) contentView.findViewById(R.id.currentThresholdValue);
        // The label starts from the transient threshold, which may be an unsaved edit restored
        // after recreation.
        currentView.setText(formatCurrentDisplay("Charging current threshold : ", mMonitors[MonitorItem.CURRENT.ordinal()].getThreshold_transientValue(), false));

        final SeekBar currentSeekBar = (SeekBar)contentView.findViewById(R.id.currentThreshold);
        // Progress is set before the listener is attached, so this call does not write back;
        // integer division truncates, so 2050 mA shows as progress 20, which is 2000 mA.
        currentSeekBar.setProgress(mMonitors[MonitorItem.CURRENT.ordinal()].getThreshold_transientValue()/ CURRENT_INTERVAL);
        // Each move updates the label and the transient threshold only; preferences change only on
        // Accept.
        currentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentView.setText(formatCurrentDisplay("Charging current threshold : ", progress* CURRENT_INTERVAL, false));
                mMonitors[MonitorItem.CURRENT.ordinal()].setThreshold_transientValue(progress* CURRENT_INTERVAL);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Checkbox changes likewise go only to the transient enabled flag.
        final CheckBox currentCheckbox = (CheckBox) contentView.findViewById(R.id.currentCheckBox);
        currentCheckbox.setChecked(mMonitors[MonitorItem.CURRENT.ordinal()].getEnabled_transientValue());
        currentCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mMonitors[MonitorItem.CURRENT.ordinal()].setEnabled_transientValue(isChecked);
            }
        });

        // Temperature threshold settings
        final TextView temperatureView = (TextView) contentView.findViewById(R.id.temperatureThresholdValue);
        temperatureView.setText(formatTemperatureDisplay("Temperature threshold : ", mMonitors[MonitorItem.TEMPERATURE.ordinal()].getThreshold_transientValue(), false));

        final SeekBar temperatureSeekBar = (SeekBar)contentView.findViewById(R.id.temperatureThreshold);
        // A stored 400 tenths gives progress 40, and each step is 1.0 °C.
        temperatureSeekBar.setProgress(mMonitors[MonitorItem.TEMPERATURE.ordinal()].getThreshold_transientValue()/ TEMPERATURE_INTERVAL);
        temperatureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                temperatureView.setText(formatTemperatureDisplay("Temperature threshold : ", progress* TEMPERATURE_INTERVAL, false));
                mMonitors[MonitorItem.TEMPERATURE.ordinal()].setThreshold_transientValue(progress* TEMPERATURE_INTERVAL);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final CheckBox temperatureCheckBox = (CheckBox) contentView.findViewById(R.id.temperatureCheckBox);
        temperatureCheckBox.setChecked(mMonitors[MonitorItem.TEMPERATURE.ordinal()].getEnabled_transientValue());
        temperatureCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mMonitors[MonitorItem.TEMPERATURE.ordinal()].setEnabled_transientValue(isChecked);
            }
        });

        // Voltage threshold settings
        final TextView voltageView = (TextView) contentView.findViewById(R.id.voltageThresholdValue);
        voltageView.setText(formatVoltageDisplay("Voltage Threshold : ", mMonitors[MonitorItem.VOLTAGE.ordinal()].getThreshold_transientValue(), false));

        final SeekBar voltageSeekBar = (SeekBar)contentView.findViewById(R.id.voltageThreshold);
        // A stored 4500 mV gives progress 45, and each step is 0.1 V.
        voltageSeekBar.setProgress(mMonitors[MonitorItem.VOLTAGE.ordinal()].getThreshold_transientValue()/ VOLTAGE_INTERVAL);
        voltageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                voltageView.setText(formatVoltageDisplay("Voltage Threshold : ", progress* VOLTAGE_INTERVAL, false));
                mMonitors[MonitorItem.VOLTAGE.ordinal()].setThreshold_transientValue(progress* VOLTAGE_INTERVAL);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final CheckBox voltageCheckBox = (CheckBox) contentView.findViewById(R.id.voltageCheckBox);
        voltageCheckBox.setChecked(mMonitors[MonitorItem.VOLTAGE.ordinal()].getEnabled_transientValue());
        voltageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mMonitors[MonitorItem.VOLTAGE.ordinal()].setEnabled_transientValue(isChecked);
            }
        });

        // Level threshold settings
        final TextView levelView = (TextView) contentView.findViewById(R.id.levelThresholdValue);
        levelView.setText(formatLevelDisplay("Level threshold : ", mMonitors[MonitorItem.LEVEL.ordinal()].getThreshold_transientValue(),false));

        final SeekBar levelSeekBar = (SeekBar)contentView.findViewById(R.id.levelThreshold);
        // With a step of 1, progress equals the raw level threshold.
        levelSeekBar.setProgress(mMonitors[MonitorItem.LEVEL.ordinal()].getThreshold_transientValue()/ LEVEL_INTERVAL);
        levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                levelView.setText(formatLevelDisplay("Level threshold : ", progress* LEVEL_INTERVAL, false));
                mMonitors[MonitorItem.LEVEL.ordinal()].setThreshold_transientValue(progress* LEVEL_INTERVAL);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final CheckBox levelCheckBox = (CheckBox) contentView.findViewById(R.id.levelCheckBox);
        levelCheckBox.setChecked(mMonitors[MonitorItem.LEVEL.ordinal()].getEnabled_transientValue());
        levelCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mMonitors[MonitorItem.LEVEL.ordinal()].setEnabled_transientValue(isChecked);
            }
        });


        // The two startup flags are edited the same way, through the mAuto transients.
        final CheckBox acStartupCheckBox = (CheckBox) contentView.findViewById(R.id.acStartupCheckBox);
        acStartupCheckBox.setChecked(mAuto[AUTO.CHARGER.ordinal()].getEnabled_transientValue());
        acStartupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAuto[AUTO.CHARGER.ordinal()].setEnabled_transientValue(isChecked);
            }
        });

        final CheckBox usbStartupCheckBox = (CheckBox) contentView.findViewById(R.id.usbStartupCheckBox);
        usbStartupCheckBox.setChecked(mAuto[AUTO.USB.ordinal()].getEnabled_transientValue());
        usbStartupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAuto[AUTO.USB.ordinal()].setEnabled_transientValue(isChecked);

            }
        });

        // Accept reads the widgets directly, which match the transients, persists them and then
        // commits the same values to the in-memory monitors.
        dialogBuilder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = mSharedPreferences.edit();

                editor.putBoolean(mAuto[AUTO.CHARGER.ordinal()].getEnabled_keyName(), acStartupCheckBox.isChecked());
                editor.putBoolean(mAuto[AUTO.USB.ordinal()].getEnabled_keyName(), usbStartupCheckBox.isChecked());

                // Progress times step turns slider positions back into raw thresholds, for example
                // current progress 20 gives 2000 mA.
                editor.putInt(mMonitors[MonitorItem.CURRENT.ordinal()].getThreshold_keyName(), currentSeekBar.getProgress()*CURRENT_INTERVAL);
                editor.putInt(mMonitors[MonitorItem.TEMPERATURE.ordinal()].getThreshold_keyName(), temperatureSeekBar.getProgress()*TEMPERATURE_INTERVAL);
                editor.putInt(mMonitors[MonitorItem.VOLTAGE.ordinal()].getThreshold_keyName(), voltageSeekBar.getProgress()*VOLTAGE_INTERVAL);
                editor.putInt(mMonitors[MonitorItem.LEVEL.ordinal()].getThreshold_keyName(), levelSeekBar.getProgress()*LEVEL_INTERVAL);

                editor.putBoolean(mMonitors[MonitorItem.CURRENT.ordinal()].getEnabled_keyName(), currentCheckbox.isChecked());
                editor.putBoolean(mMonitors[MonitorItem.TEMPERATURE.ordinal()].getEnabled_keyName(), temperatureCheckBox.isChecked());
                editor.putBoolean(mMonitors[MonitorItem.VOLTAGE.ordinal()].getEnabled_keyName(), voltageCheckBox.isChecked());
                editor.putBoolean(mMonitors[MonitorItem.LEVEL.ordinal()].getEnabled_keyName(), levelCheckBox.isChecked());

                editor.apply();

                // The in-memory values are set after apply(), so the alarm logic uses the new
                // settings from the next reading on.
                mAuto[AUTO.CHARGER.ordinal()].setEnabled_value(acStartupCheckBox.isChecked());
                mAuto[AUTO.USB.ordinal()].setEnabled_value(usbStartupCheckBox.isChecked());
                mMonitors[MonitorItem.CURRENT.ordinal()].setThreshold_value(currentSeekBar.getProgress()*CURRENT_INTERVAL);
                mMonitors[MonitorItem.TEMPERATURE.ordinal()].setThreshold_value(temperatureSeekBar.getProgress()*TEMPERATURE_INTERVAL);
                mMonitors[MonitorItem.VOLTAGE.ordinal()].setThreshold_value(voltageSeekBar.getProgress()*VOLTAGE_INTERVAL);
                mMonitors[MonitorItem.LEVEL.ordinal()].setThreshold_value(levelSeekBar.getProgress()*LEVEL_INTERVAL);
                mMonitors[MonitorItem.CURRENT.ordinal()].setEnabled_value(currentCheckbox.isChecked());
                mMonitors[MonitorItem.TEMPERATURE.ordinal()].setEnabled_value(temperatureCheckBox.isChecked());
                mMonitors[MonitorItem.VOLTAGE.ordinal()].setEnabled_value(voltageCheckBox.isChecked());
                mMonitors[MonitorItem.LEVEL.ordinal()].setEnabled_value(levelCheckBox.isChecked());
                mConfigInProgress = false;
                dialog.dismiss();
            }
        });

        // Cancel only clears the flag; the transients keep the user's edits, so reopening the
        // dialog shows them rather than the saved values.
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mConfigInProgress = false;
                dialog.dismiss();
            }
        });

        // Back press or other cancellation also clears the flag so onResume does not reopen the
        // dialog.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mConfigInProgress = false;
            }
        });

        configDialog = dialogBuilder.create();
        // Outside touches are ignored, so only the buttons or a cancel such as back can close it.
        configDialog.setCanceledOnTouchOutside(false);
        configDialog.show();
    }

    /**
     * Shows exactly one of the two logging items; it runs only after onCreateOptionsMenu has set
     * both fields.
     */
    private void adjustLoggingIcon(boolean logging) {
        if(logging) {
            log_start.setVisible(false);
            log_stop.setVisible(true);
        }
        else {
            log_start.setVisible(true);
            log_stop.setVisible(false);
        }
    }

    /**
     * Regaining focus means the user is looking at the activity, so the notification is removed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(mID);
        }
    }

    /**
     * Saves the logging state and, while the dialog is open, its unsaved transients; onCreate
     * reads the same keys back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(BUNDLE_LOGGING, mLogging);
        if(mLogging) {
            outState.putString(BUNDLE_OUTPUT_STREAM, mLogFileName);
            // The rows go into a private file named by BUNDLE_JSON_ARRAY, which is overwritten on
            // each save and read back whole in onCreate.
            try (FileOutputStream jsonFile = openFileOutput(BUNDLE_JSON_ARRAY, MODE_PRIVATE)) {
                jsonFile.write(mMeasurement.toString().getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Always saved so onCreate knows whether to restore the dialog values.
        outState.putBoolean(BUNDLE_CONFIG_IN_PROGRESS, mConfigInProgress);
        if(mConfigInProgress) {

            outState.putBoolean(BUNDLE_AC_STARTUP_ENABLED, mAuto[AUTO.CHARGER.ordinal()].getEnabled_transientValue());
            outState.putBoolean(BUNDLE_USB_STARTUP_ENABLED, mAuto[AUTO.USB.ordinal()].getEnabled_transientValue());
            outState.putInt(BUNDLE_CURRENT_THRESHOLD, mMonitors[MonitorItem.CURRENT.ordinal()].getThreshold_transientValue());
            outState.putInt(BUNDLE_TEMPERATURE_THRESHOLD, mMonitors[MonitorItem.TEMPERATURE.ordinal()].getThreshold_transientValue());
            outState.putInt(BUNDLE_VOLTAGE_THRESHOLD, mMonitors[MonitorItem.VOLTAGE.ordinal()].getThreshold_transientValue());
            outState.putInt(BUNDLE_LEVEL_THRESHOLD, mMonitors[MonitorItem.LEVEL.ordinal()].getThreshold_transientValue());
            outState.putBoolean(BUNDLE_CURRENT_ENABLED, mMonitors[MonitorItem.CURRENT.ordinal()].getEnabled_transientValue());
            outState.putBoolean(BUNDLE_TEMPERATURE_ENABLED, mMonitors[MonitorItem.TEMPERATURE.ordinal()].getEnabled_transientValue());
            outState.putBoolean(BUNDLE_VOLTAGE_ENABLED, mMonitors[MonitorItem.VOLTAGE.ordinal()].getEnabled_transientValue());
            outState.putBoolean(BUNDLE_LEVEL_ENABLED, mMonitors[MonitorItem.LEVEL.ordinal()].getEnabled_transientValue());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * A grant only shows a toast; the user has to pick the logging item again to start.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode){
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RESULT:
                // An empty grantResults array means the request was interrupted, so it counts as
                // not granted.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(MainActivity.this, "Please log again!", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Formats the current time by selector: 0 gives "HH:mm:ss ", 1 a file-name stamp, 2 the row
     * timestamp pattern, and 3 raw epoch milliseconds.
     */
    @NonNull
    private String getCurrentTime(int format) {

        String filename = "";
        if (format == 3) {
            filename = String.valueOf(Calendar.getInstance().getTimeInMillis());
        }
        else {
            Calendar rightNow = Calendar.getInstance();
            Date currentDate = rightNow.getTime();

            DateFormat mDateFormat = null;
            switch (format) {
                case 1:
                    mDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
                    break;
                case 0:
                    mDateFormat = new SimpleDateFormat("HH:mm:ss ", Locale.getDefault());
                    break;
                case 2:
                    mDateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss.SSS", Locale.getDefault());
                    break;
            }

            // Any other selector leaves mDateFormat null, and the result is the empty string.
            if (mDateFormat != null) {
                filename = mDateFormat.format(currentDate);
            }
        }
        return filename;
    }

    /**
     * Estimates hours left from capacity, level fraction and current: time to full while charging,
     * time to empty while discharging.
     */
    private void calculateRemainingTime() {

        // Index 0 is CURRENT and index 3 is LEVEL by ReadingItem ordinal; zero current or unknown
        // capacity would divide by zero, so the text says unavailable.
        if(mReadings[0] == 0 || mCapacity == 0){
            mRemainTextView.setText(String.format(Locale.getDefault(),"Remaining:%nNot available"));
        }
        else {
            float time_f;
            // Charging example: level 40 of 100, capacity 3000 mAh, current 1000 mA gives (1 -
            // 0.4)*3000/1000 = 1.8 h.
            if (mReadings[0]>0){
                time_f = (1.0f-mReadings[3]/(float)mBatteryScale)*mCapacity/mReadings[0];
            }
            else{
                // Discharging example: level 50 of 100, capacity 3000 mAh, current -500 mA gives
                // 0.5*3000/500 = 3.0 h.
                time_f =  mReadings[3]/(float)mBatteryScale*mCapacity/(-mReadings[0]);
            }
            int time_h = (int)time_f;
            // The fraction becomes minutes and is truncated, so 1.8 h shows as 1h 48m.
            int time_m = (int)((time_f - time_h)*60);
            mRemainTextView.setText(String.format(Locale.getDefault(),"Remaining:%n%dh %dm", time_h, time_m));

        }
    }

    /**
     * The heading is joined into the format string, so it must not contain a bare %; %n inserts
     * the platform line separator.
     */
    private String formatCurrentDisplay(String heading, int current, boolean newLine){
        if(newLine) {
            return String.format(Locale.getDefault(), heading + "%n%d mA", current);
        }
        else{
            return String.format(Locale.getDefault(), heading +"%d mA", current);
        }
    }
    /**
     * Tenths of °C shown with one decimal, for example 352 becomes 35.2 °C.
     */
    private String formatTemperatureDisplay(String heading, int temperature, boolean newLine){
        if(newLine) {
            return String.format(Locale.getDefault(), heading+"\n%.1f °C", temperature/10f);
        }
        else{
            return String.format(Locale.getDefault(), heading+"%.1f °C", temperature/10f);
        }
    }

    /**
     * mV shown as volts with three decimals, for example 4123 becomes 4.123 V.
     */
    private String formatVoltageDisplay(String heading, int voltage, boolean newLine){
        if(newLine) {
            return String.format(Locale.getDefault(), heading + "\n%.3f V", voltage / 1000f);
        }
        else{
            return String.format(Locale.getDefault(), heading + "%.3f V", voltage / 1000f);
        }
    }
    /**
     * Formats a voltage band, for example 3000 and 4500 give 3.000 - 4.500 V.
     */
    private String formatVoltageRangeDisplay(String heading, int voltage_l, int voltage_u){
        return String.format(Locale.getDefault(), heading+"%.3f - %.3f V", voltage_l/1000f, voltage_u/1000f);
    }

    /**
     * Converts raw level to an integer percent of mBatteryScale; %% prints a literal percent sign.
     */
    private String formatLevelDisplay(String heading, int level, boolean newLine){
        if(newLine) {
            return String.format(Locale.getDefault(), heading+"\n%d %%", level * 100 / mBatteryScale);
        }
        else{
            return String.format(Locale.getDefault(), heading+"%d %%", level * 100 / mBatteryScale);
        }
    }

    /**
     * Ordinals index mAuto.
     */
    private enum AUTO {
        CHARGER,USB
    }

    /**
     * Order fixes the indices of mReadings, the positions in MEASUREMENT_COLUMN and the hard-coded
     * 0 and 3 in calculateRemainingTime.
     */
    private enum ReadingItem {
        CURRENT, TEMPERATURE, VOLTAGE, LEVEL
    }

    /**
     * Ordinals index mMonitors.
     */
    private enum MonitorItem {
        CURRENT, TEMPERATURE, VOLTAGE, LEVEL
    }

    /**
     * Messenger to the service; null before connection and after disconnection, which makes
     * onDestroy skip unregistration.
     */
    private Messenger mService = null;
    /**
     * Registers this activity as a client once the binding is up, with mMessenger as the reply
     * address.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Wraps the service's binder so messages can be sent to it.
            mService = new Messenger(service);
            try {
                Message msg = Message.obtain(null,
                        Measurement.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            }
            catch (RemoteException ignored) {
            }
        }

        // Called when the service connection is lost; clearing mService stops onDestroy from
        // messaging it.
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };
}
