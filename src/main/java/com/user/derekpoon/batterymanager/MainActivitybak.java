/*
 * Shows live battery readings pushed by the Measurement service and can log them as rows of an
 * HTML table. onCreate starts and binds the service; once connected, the activity registers its
 * own Messenger, and IncomingHandler routes each incoming message by its what code to a handler
 * method that updates a text view and, for numeric values, a gauge. While logging is on, the four
 * numeric handlers fill mReadings, countReading tracks when a row is complete, and writeFile
 * appends it. The log file path survives activity recreation through the saved instance state, and
 * the options menu toggles logging or sends the app to the background with a notification.
 */
package com.user.derekpoon.batterymanager;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.view.Menu;
import android.view.MenuItem;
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

public class MainActivitybak extends AppCompatActivity {
    /**
     * Key in the saved state bundle for the logging flag; onCreate reads it back to decide whether
     * to reopen the log file.
     */
    public static final String BUNDLE_LOGGING = "mLogging";
    /**
     * Key for the log file's absolute path, saved only while logging so a recreated activity can
     * append to the same file.
     */
    private static final String BUNDLE_OUTPUT_STREAM = "outFile";
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RESULT = 6523; //This number is just a request number used to confirm that the request has been granted
    /**
     * One id shared by the minimize notification and its PendingIntent; onWindowFocusChanged
     * cancels the notification by this same id.
     */
    private static final int mID = 123;
    GaugeView mAmpereMeter;
    TextView mAmpereTextView;      //current
    TextView mBuildTextView;
    TextView mCapacityTextView;   //battery capacity
    TextView mHealthTextView;
    GaugeView mLevelMeter;
    TextView mLevelTextView;      //battery level
    private String mLogFileName;
    private MenuItem log_start;
    private MenuItem log_stop;
    /**
     * Set when logging starts or is restored; writeFile expects it to be open whenever mLogging is
     * true.
     */
    private FileOutputStream mMeasurementOutputStream;
    TextView mModelTextView;
    TextView mOSTextView;
    TextView mPowerSourceTextView;
    TextView mStatusTextView;
    TextView mTechTextView;
    GaugeView mTempMeter;
    TextView mTempTextView;
    GaugeView mVoltageMeter;
    TextView mVoltageTextView;   //voltage
    /**
     * One log row: index 0 current, 1 temperature in tenths of a degree, 2 voltage in mV, 3 raw
     * level, matching the order of the table's header columns.
     */
    private int[] mReadings = new int[4];
    /**
     * Marks which of the four slots already hold a value in the row being built; countReading
     * clears it when a slot repeats.
     */
    private boolean[] mReadingReceived = new boolean[4];
    /**
     * Number of distinct slots filled in the current row; reaching 4 makes the caller write the
     * row.
     */
    private int mNumOfReadings = 0;
    private Boolean mLogging = false;
    /**
     * Passed to the service as replyTo so its readings are delivered to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Divisor for the level percentage, replaced on each MSG_SET_SCALE; the default 100 shows a
     * raw level as a percentage until a scale arrives.
     */
    private int mBatteryScale = 100;
    /**
     * Null until the connection is made and again after a disconnect; onDestroy checks it before
     * unregistering.
     */
    private Messenger mService = null;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                // Registering with replyTo makes the service add this messenger to its client list
                // and answer with MSG_REGISTER_CLIENT, which IncomingHandler turns into a request
                // for an immediate reading.
                Message msg = Message.obtain(null, Measurement.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
                // Do nothing
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    //Show current (mA)
    private void handleCurrentInput(int value) {
        // Integer.MIN_VALUE is the only value treated as missing; every other value, negative
        // included, is displayed.
        if (value != Integer.MIN_VALUE) {
            // The sign picks the label: zero or above reads as charging, below zero as
            // discharging, so -350 shows "Discharging current" with -350 mA.
            if (value >= 0) mAmpereTextView.setText(String.format(Locale.getDefault(), "Charging current%n%d mA", value));
            else mAmpereTextView.setText(String.format(Locale.getDefault(), "Discharging current%n%d mA", value));
            // The gauge gets the magnitude so both directions move it the same way.
            mAmpereMeter.setTargetValue(Math.abs(value));
            // Current fills slot 0 of the log row; the row is written only once all four slots are
            // filled.
            if (mLogging){
                mReadings[0] = value;
                countReading(0);
                if (mNumOfReadings >= 4){
                    writeFile();
                }
            }
        } else {
            mAmpereTextView.setText("Current\nNot available");
            mAmpereMeter.setTargetValue(0);
        }
    }

    //Show voltage (V)
    private void handleVoltageInput(int value) {
        // Any negative value, including the -1 the service sends when the extra is missing, shows
        // as not available.
        if (value >= 0) {
            // Converts millivolts to volts for display, so 3812 shows 3.812 V; the log keeps the
            // raw millivolt value in slot 2.
            mVoltageTextView.setText(String.format(Locale.getDefault(), "Voltage\n%.3f V", value / 1000f));
            mVoltageMeter.setTargetValue(value / 1000f);
            if (mLogging){
                mReadings[2] = value;
                countReading(2);
                if (mNumOfReadings >= 4){
                    writeFile();
                }
            }
        } else {
            mVoltageTextView.setText("Voltage\nNot available");
            mVoltageMeter.setTargetValue(0);
        }
    }

    //Show temperature (°C)
    private void handleTempInput(int value) {
        if (value >= 0) {
            // The value is in tenths of a degree, so 285 shows 28.5 °C; any negative value is
            // shown as not available and is not logged.
            mTempTextView.setText(String.format(Locale.getDefault(), "Temperature\n%.1f °C", value / 10f));
            mTempMeter.setTargetValue(value / 10f);
            if (mLogging){
                mReadings[1] = value;
                countReading(1);
                if (mNumOfReadings >= 4){
                    writeFile();
                }
            }
        } else {
            mTempTextView.setText("Temperature\nNot available");
            mTempMeter.setTargetValue(0);
        }
    }

    //Show battery level (%)
    private void handleLevelInput(int value) {
        // A scale of zero or less would break the division, so both it and a negative level fall
        // to not available.
        if ((mBatteryScale > 0) && (value >= 0)) {
            // Integer percentage of level over scale, truncated: level 45 with scale 50 gives 90
            // %, level 1 with scale 3 gives 33 %.
            mLevelTextView.setText(String.format(Locale.getDefault(), "Level\n%d %%", value * 100 / mBatteryScale));
            mLevelMeter.setTargetValue(value * 100 / mBatteryScale);
            if (mLogging){
                // The raw level, not the percentage, goes into slot 3 of the log row.
                mReadings[3] = value;
                countReading(3);
                if (mNumOfReadings >= 4){
                    writeFile();
                }
            }
        } else {
            mLevelTextView.setText("Level\nNot available");
            mLevelMeter.setTargetValue(0);
        }
    }

    //Each row takes each reading once: one that comes again starts the row over
    private void countReading(int index) {
        // A slot that is already filled means a new round of readings began before the row was
        // complete, so the row restarts; for example current, temperature, current leaves only
        // current counted, at 1.
        if (mReadingReceived[index]) {
            Arrays.fill(mReadingReceived, false);
            mNumOfReadings = 0;
        }
        mReadingReceived[index] = true;
        mNumOfReadings ++;
    }

    //Store logged data into a file
    private void writeFile() {
        try {
            // Each row starts with a time cell in format 2, then one cell per slot in mReadings
            // order, each value preceded by a space.
            mMeasurementOutputStream.write("<tr><td>".getBytes());
            mMeasurementOutputStream.write(getCurrentTime(2).getBytes());
            mMeasurementOutputStream.write("</td>".getBytes());

            for (int i = 0; i < mReadings.length; i ++) {
                mMeasurementOutputStream.write("<td>".getBytes());
                mMeasurementOutputStream.write(String.format(Locale.getDefault(), " %d", mReadings[i]).getBytes());
                mMeasurementOutputStream.write("</td>".getBytes());
            }
            mMeasurementOutputStream.write("</tr>".getBytes());
            // Only the count and values are reset; the received flags stay set, so the next
            // reading of any kind hits the reset branch in countReading and opens a new row at a
            // count of 1.
            mNumOfReadings = 0;
            Arrays.fill(mReadings, 0);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //Show battery status
    private void handleStatusInput(int value) {
        // Maps BatteryManager status codes to labels; the -1 the service sends for a missing extra
        // falls through to the default.
        switch (value) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                mStatusTextView.setText("Status:\nCharging");
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                mStatusTextView.setText("Status:\nDischarging");
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                mStatusTextView.setText("Status:\nFull");
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                mStatusTextView.setText("Status:\nNot Charging");
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                mStatusTextView.setText("Status:\nUnknown");
                break;
            default:
                mStatusTextView.setText("Status:\nNot available");
                break;
        }
    }

    //Show power source
    private void handlePluggedInput(int value){
        switch (value){
            case BatteryManager.BATTERY_PLUGGED_AC:
                mPowerSourceTextView.setText("Power:\nAC");
                break;

            case BatteryManager.BATTERY_PLUGGED_USB:
                mPowerSourceTextView.setText("Power:\nUSB");
                break;

            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                mPowerSourceTextView.setText("Power:\nWireless");
                break;

            // Zero means no charger is plugged in, so the device is running on battery.
            case 0:
                mPowerSourceTextView.setText("Power:\nBattery");
                break;
            default:
                mPowerSourceTextView.setText("Power:\nUnknown");
                break;
        }
    }

    //Show health status
    private void handleHealthInput(int value){
        // Maps BatteryManager health codes to labels; any other code, including -1 for a missing
        // extra, shows as not available.
        switch (value){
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
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // On recreation while logging, the same file is reopened in append mode so new rows follow
        // the earlier ones; if it cannot be reopened, logging is switched off.
        if (savedInstanceState != null) {
            mLogging = savedInstanceState.getBoolean(BUNDLE_LOGGING);
            if (mLogging){
                mLogFileName = savedInstanceState.getString(BUNDLE_OUTPUT_STREAM);
                try {
                    mMeasurementOutputStream = new FileOutputStream(this.mLogFileName, true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    mLogging = false;
                }
            }
        }
        // The view lookups below depend on this layout being set first.
        setContentView(R.layout.activity_main);

        this.mAmpereTextView = (TextView) findViewById(R.id.current_display);
        this.mVoltageTextView = (TextView) findViewById(R.id.voltage_display);
        this.mTempTextView = (TextView) findViewById(R.id.temp_display);
        this.mLevelTextView = (TextView) findViewById(R.id.level_display);

        this.mStatusTextView = (TextView) findViewById(R.id.status);
        this.mHealthTextView = (TextView) findViewById(R.id.health);
        this.mPowerSourceTextView = (TextView) findViewById(R.id.powerSource);
        this.mTechTextView = (TextView) findViewById(R.id.tech);

        this.mCapacityTextView = (TextView) findViewById(R.id.capacity);
        this.mModelTextView = (TextView) findViewById(R.id.model);
        this.mOSTextView = (TextView) findViewById(R.id.os);
        // This view shows Build.ID.
        this.mBuildTextView = (TextView) findViewById(R.id.remain);

        this.mAmpereMeter = (GaugeView) findViewById(R.id.current_meter);
        this.mVoltageMeter = (GaugeView) findViewById(R.id.voltage_meter);
        this.mTempMeter = (GaugeView) findViewById(R.id.temp_meter);
        this.mLevelMeter = (GaugeView) findViewById(R.id.level_meter);

        //Read battery capacity from the internal power profile
        try {
            // PowerProfile is a hidden platform class, so it is reached by reflection;
            // getAveragePower("battery.capacity") returns a double that is truncated to whole mAh.
            // If any reflection step fails, the exception is printed and the capacity view keeps
            // its layout text.
            Object mPower = Class.forName("com.android.internal.os.PowerProfile").getConstructor(Context.class).newInstance(this);
            double batteryCapacity = (double) Class.forName("com.android.internal.os.PowerProfile").getMethod("getAveragePower", String.class).invoke(mPower, "battery.capacity");
            mCapacityTextView.setText(String.format(Locale.getDefault(), "Capacity:\n%d mAh", (int) batteryCapacity));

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
        this.mModelTextView.setText(String.format("Model:\n%s", Build.MODEL));

        // SDK_INT is an int but prints correctly through %s after boxing.
        this.mOSTextView.setText(String.format("Android Version:\n%s\n(API %s)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
        this.mBuildTextView.setText(String.format("Build:\n%s", Build.ID));

        // The service is started as well as bound, so it keeps running apart from the binding
        // until stopService; binding triggers onServiceConnected, which registers this activity.
        startService(new Intent(MainActivitybak.this, Measurement.class));
        //Bind to the measurement service to receive readings
        bindService(new Intent(MainActivitybak.this, Measurement.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // Unregistering has to happen while the binding still exists; otherwise this messenger
        // would stay in the service's static client list.
        if (mService != null){
            try {
                Message msg = Message.obtain(null, Measurement.MSG_UNREGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
                // Do nothing
            }
        }

        // Unbind from the service
        unbindService(mConnection);
        // A started service is not stopped by unbinding alone, so it is stopped explicitly.
        stopService(new Intent(MainActivitybak.this, Measurement.class));

        // The HTML footer is written only when the activity is really finishing; on recreation the
        // stream is closed without it so the new instance can keep appending rows.
        if (isFinishing()) {
            closeFiles();
        } else if (mMeasurementOutputStream != null) {
            try {
                mMeasurementOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //Close files
    private void closeFiles(){
        // Writes the closing tags that end the table and document, then closes the stream.
        try {
            if (this.mMeasurementOutputStream != null) {
                this.mMeasurementOutputStream.write("</table></body></html>".getBytes());
                this.mMeasurementOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Both items must be stored before adjustLoggingIcon, which dereferences them; it then
        // shows the item that matches a restored logging state.
        this.log_start = menu.findItem(R.id.action_open);
        this.log_stop = menu.findItem(R.id.action_close);
        this.adjustLoggingIcon(this.mLogging);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //Turn logging on and off
        if ((id == R.id.action_open) || (id == R.id.action_close)) {
            // Stopping writes the footer and closes the file before the flag is cleared.
            if (this.mLogging) {
                this.closeFiles();
                Toast.makeText(this, "Logging stops.", Toast.LENGTH_LONG).show();
                this.mLogging = false;
            } else {
                // On Android M and later, a missing permission starts a request and skips opening
                // the file; the user has to tap again once it is granted, which
                // onRequestPermissionsResult asks for.
                Boolean writePermission = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        writePermission = false;
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RESULT);
                    }
                }
                if (writePermission){
                    // The file goes in the parent of the public Downloads directory and is named
                    // with the format 1 timestamp; the path is kept for onSaveInstanceState.
                    File measurementFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParent(), "Measurement_" + getCurrentTime(1) + ".html");
                    this.mLogFileName = measurementFile.getAbsolutePath();
                    try {
                        // A new stream without append, unlike the one reopened in onCreate, so
                        // starting a log always begins a fresh file with its header.
                        this.mMeasurementOutputStream = new FileOutputStream(measurementFile);
                        // The document opening and the header row are written before any data row.
                        this.mMeasurementOutputStream.write("<!DOCTYPE html><html><body>".getBytes());
                        this.mMeasurementOutputStream.write("<table style=width:100%><tr> <th>Time</th><th>Current (mA)</th><th>Temperature (0.1°C)</th><th>Voltage (mV)</th><th>Level (%)</th></tr>".getBytes());
                        this.mMeasurementOutputStream.write("<style> table, th, td { border: 1px solid black; border-collapse: collapse;}th, td {padding: 5px;}th, td {text-align: center;}</style></head>".getBytes());
                        Toast.makeText(this, "Logging begins.", Toast.LENGTH_LONG).show();
                        this.mLogging = true;

                    } catch (IOException ex1){
                        // The flag stays false here, so the menu still offers starting the log.
                        Toast.makeText(this, "Logging fails to start.", Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Runs after either branch so the visible menu item always matches the final logging
            // state.
            this.adjustLoggingIcon(this.mLogging);
        }

        //Switch to background and show notification
        if (id == R.id.action_minimize) {
            // The task moves to the background, then an ongoing notification is posted whose tap
            // reopens this activity through the PendingIntent.
            this.moveTaskToBack(true);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.meter2);
            NotificationCompat.Builder builder =
                    (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                            .setLargeIcon(bitmap)
                            .setSmallIcon(R.drawable.meter2)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.app_content))
                            .setAutoCancel(true)
                            .setOngoing(true);
            Intent intent = new Intent(this, MainActivitybak.class);
            PendingIntent pIntent = PendingIntent.getActivity(this, mID, intent, 0);
            builder.setContentIntent(pIntent);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(mID, builder.build());
        }

        return super.onOptionsItemSelected(item);
    }

    //Hide logging button and show stop-logging button if logging button is clicked and vice versa.
    private void adjustLoggingIcon(boolean logging){
        // Exactly one of the two items is visible at a time, chosen by the flag.
        if (logging) {
            this.log_start.setVisible(false);
            this.log_stop.setVisible(true);
        } else {
            this.log_start.setVisible(true);
            this.log_stop.setVisible(false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after the notification is tapped, removes the notification
        // posted by the minimize action.
        if(hasFocus){
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(mID);
        }
    }

    //Store logging state before the activity is recreated
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The file path is stored only while logging, which matches when onCreate reads it.
        outState.putBoolean(BUNDLE_LOGGING, this.mLogging);
        if (this.mLogging) {
            outState.putString(BUNDLE_OUTPUT_STREAM, this.mLogFileName);
        }
        super.onSaveInstanceState(outState);

    }

    //Check permission to write to an external file
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String [] permissions, @NonNull int [] grantResult){
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        // Only the result of the request made when logging starts is handled; a grant does not
        // start logging by itself.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RESULT) {
            if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Please log again!", Toast.LENGTH_LONG).show();
            }
        }
    }
    @NonNull
    private String getCurrentTime(int format){
        Calendar rightNow = Calendar.getInstance();
        Date currentDate = rightNow.getTime();
        DateFormat dateFormat = null;
        switch (format){
            case 0:
                dateFormat = new SimpleDateFormat("HH:mm:ss ", Locale.getDefault());
                break;

            case 1:
                dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
                break;

            case 2:
                dateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss", Locale.getDefault());
                break;
        }

        return dateFormat != null ? dateFormat.format(currentDate) : "";
    }
    /**
     * An inner class, so it can reach the activity's views and fields; it dispatches each message
     * on the thread whose looper it was created with.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Measurement.MSG_SET_CURRENT:
                    MainActivitybak.this.handleCurrentInput(msg.arg1);
                    break;

                case Measurement.MSG_SET_TECHNOLOGY:
                    // The technology string cannot travel in arg1, so it is read from the
                    // message's Bundle under the service's key.
                    MainActivitybak.this.mTechTextView.setText(String.format(Locale.getDefault(), "Tech:%n%s", msg.getData().getString(Measurement.MSG_TECHNOLOGY_KEY)));
                    break;

                case Measurement.MSG_SET_TEMPERATURE:
                    MainActivitybak.this.handleTempInput(msg.arg1);
                    break;

                case Measurement.MSG_SET_VOLTAGE:
                    MainActivitybak.this.handleVoltageInput(msg.arg1);
                    break;

                case Measurement.MSG_SET_LEVEL:
                    MainActivitybak.this.handleLevelInput(msg.arg1);
                    break;

                case Measurement.MSG_SET_SCALE:
                    // The scale is only stored here; it is applied to the next level message.
                    MainActivitybak.this.mBatteryScale = msg.arg1;
                    break;

                case Measurement.MSG_SET_HEALTH:
                    MainActivitybak.this.handleHealthInput(msg.arg1);
                    break;

                case Measurement.MSG_SET_PLUGGED:
                    MainActivitybak.this.handlePluggedInput(msg.arg1);
                    break;

                case Measurement.MSG_SET_STATUS:
                    MainActivitybak.this.handleStatusInput(msg.arg1);
                    break;

                case Measurement.MSG_REGISTER_CLIENT:
                    // The service's reply to registration requests an immediate reading from the
                    // last battery broadcast instead of waiting for the next change.
                    Measurement.getInstantaneousMeasurement(MainActivitybak.this.getApplicationContext());

                default:
                    super.handleMessage(msg);
            }
        }
    }
}
