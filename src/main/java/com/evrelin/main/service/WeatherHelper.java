/*
 * Shows weather for the current city on the main activity and refreshes it hourly and while GPS
 * updates arrive. start registers a broadcast receiver, sets an hourly alarm that sends it,
 * subscribes a GPS listener and starts a background fetch. The static fetchWeatherInfo finds the
 * city once through a location lookup and stores the server's list in AppDataStore. updateWeather
 * then takes the first entry, loads its icon and posts CMD_ShowWeatherInfo to the activity helper.
 * The activity, city and fetching flag are static and shared by every instance; destroy reverses
 * start and clears the stored list.
 */
package com.evrelin.main.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrelin.main.listener.GpsChangeListener;
import com.evrelin.main.listener.WeatherRequester;
import com.evrelin.main.activity.MainActivity;
import com.evrelin.main.activity.MainActivityHandler;
import com.evrelin.main.activity.WeatherInfoActivity;
import com.evrelin.main.entity.WeatherInfo;
import com.evrelin.main.location.AmapLocationManager;
import com.evrelin.main.location.MyLocation;
import com.evrelin.main.support.gps.GpsLocationManager;
import com.evrelin.main.util.AppDataStore;
import com.evrelin.main.util.MainServiceClient;
import com.evrelin.util.ImageFileHelper;
import com.evrelin.util.LogHelper;

import java.util.Date;
import java.util.List;

import evrelin.talkback.R;

public class WeatherHelper {
    private static MainActivity activity;
    /**
     * Set while fetchWeatherInfo runs, so a second caller returns at once instead of starting
     * another fetch.
     */
    private static boolean fetching;
    private WeatherRequester requester;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private WeatherReceiver receiver;
    /**
     * Cached after the first successful lookup and never cleared here, so later fetches reuse the
     * same city.
     */
    private static String city = "";
    private WeatherInfo weather = null;
    /**
     * Counts fetches started by GPS changes; the listener removes itself once the count passes 10.
     */
    private int gpsChangeCount = 0;

    /**
     * weather is still null here, so showWeatherInfo blanks the panel. Tapping the panel opens the
     * details screen with request code 15.
     */
    public WeatherHelper(MainActivity activity) {
        this.activity = activity;
        showWeatherInfo();
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.linearlayout_main_weather);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WeatherInfoActivity.class);
                activity.startActivityForResult(intent, 15);
            }
        });
    }

    /**
     * Runs on worker threads in this class; it downloads the icon there and only signals the UI to
     * redraw.
     */
    private void updateWeather(List<WeatherInfo> updatedWeatherInfo) {
        try {
            if (updatedWeatherInfo == null || updatedWeatherInfo.size() < 1) {
                return;
            }

            weather = updatedWeatherInfo.get(0);
            Date date = new Date(System.currentTimeMillis());
            // Before 18:00 local time the day picture is used, otherwise the night picture; 17:59
            // gives day and 18:00 gives night. The icon is fetched only when the entry has none
            // yet.
            if (date.getHours() < 18)
            {
                if (weather.getWeatherImage() == null) {
                    weather.setWeatherImage(ImageFileHelper.getHttpBitmap(weather.getDayPicUrl()));
                }
            } else {
                if (weather.getWeatherImage() == null) {
                    weather.setWeatherImage(ImageFileHelper.getHttpBitmap(weather.getNightPicUrl()));
                }
            }

            // The screen is redrawn through a handler message rather than by touching views from
            // this thread.
            activity.getActivityHelper().sendMessage(MainActivityHandler.CMD_ShowWeatherInfo);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("myOnGetWeatherInfo Error:" + e.toString());
        }
    }

    /**
     * 显示当前的天气信息，没有时显示空文本
     */
    public void showWeatherInfo() {
        try {
            TextView textView_weather_weather = (TextView) activity.findViewById(R.id.textView_weather_weather);
            TextView textView_weather_wind = (TextView) activity.findViewById(R.id.textView_weather_wind);
            TextView textView_weather_currtemp = (TextView) activity.findViewById(R.id.textView_weather_currtemp);
            TextView textView_weather_temp = (TextView) activity.findViewById(R.id.textView_weather_temp);
            TextView textView_weather_pm2_5 = (TextView) activity.findViewById(R.id.textView_weather_pm2_5);
            ImageView imageView_weather_status = (ImageView) activity.findViewById(R.id.imageView_weather_status);

            // With no weather, every field and the icon are cleared.
            if (weather == null) {
                textView_weather_weather.setText("");
                textView_weather_wind.setText("");
                textView_weather_currtemp.setText("");
                textView_weather_temp.setText("");
                textView_weather_pm2_5.setText("");
                imageView_weather_status.setImageBitmap(null);
                return;
            }
            textView_weather_weather.setText(weather.getWeather());
            textView_weather_wind.setText(weather.getWind());
            textView_weather_currtemp.setText(weather.getCurrTemp() + "℃");
            textView_weather_temp.setText(weather.getTemp());
            textView_weather_pm2_5.setText("PM2.5：" + weather.getPm25());
            imageView_weather_status.setImageBitmap(weather.getWeatherImage());
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("showWeatherInfo Error:" + e.toString());
        }
    }

    /**
     * Reuses the stored list without asking the server, on the caller's thread.
     */
    public void refreshWeather() {
        updateWeather(AppDataStore.getWeatherInfos());
    }

    public void start() {
        try {
            registerReceiver();
            setupAlarm();
            GpsLocationManager.getInstance().addOnGpsChangedListener(gpsListener);
            fetchWeatherAsync();
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("WeatherHelper.start Error:", ex);
        }
    }

    public void destroy() {
        try {
            GpsLocationManager.getInstance().removeOnGpsChangedListener(gpsListener);
            requester = null;
            unregisterReceiver();
            cancelAlarm();
            // Clearing the shared list means stale weather is not shown after a restart.
            AppDataStore.setWeatherInfos(null);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("WeatherHelper.destroy Error:", ex);
        }
    }

    private void registerReceiver() {
        receiver = new WeatherReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("evrelin.talkback.AlarmBroadcastWeatherGet");
        activity.registerReceiver(receiver, intentFilter);
    }

    private void unregisterReceiver() {
        if (receiver != null)
            activity.unregisterReceiver(receiver);
    }

    private void setupAlarm() {
        try {
            alarmManager = ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
            if (alarmManager != null) {
                Intent intent = new Intent("evrelin.talkback.AlarmBroadcastWeatherGet");
                // Request code 0 and the same action let cancelAlarm match this PendingIntent.
                alarmIntent = PendingIntent.getBroadcast(activity, 0, intent, 0);
                // The first broadcast comes one hour (3,600,000 ms) after start, then one every
                // hour.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 60 * 1000, 60 * 60 * 1000, alarmIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void cancelAlarm() {
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }
    }

    private void fetchWeatherAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits one second before fetching.
                    Thread.sleep(1000);
                    fetchWeatherInfo();
                    updateWeather(AppDataStore.getWeatherInfos());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }).start();
    }

    public static boolean fetchWeatherInfo() {
        // 已有获取在进行时直接返回，不重置其标志
        if (fetching) {
            return true;
        } else {
            fetching = true;
        }
        try {
            if (TextUtils.isEmpty(city)) {
                // Starts a location manager, waits one second, takes the city from the last fix
                // and stops it. With no fix in that second, city stays empty and the method
                // returns false.
                AmapLocationManager amapLocationManager = new AmapLocationManager(activity);
                amapLocationManager.start();
                Thread.sleep(1000);
                MyLocation location = amapLocationManager.getLastLocation();
                if (location != null) {
                    city = location.getCity();
                }
                amapLocationManager.stop();
                if (TextUtils.isEmpty(city)) {
                    AppDataStore.isWifiConnected(activity);
                }
            }
            if (TextUtils.isEmpty(city)) {
                return false;
            }

            // Replaces the stored list with whatever the server returns for the city.
            AppDataStore.setWeatherInfos(MainServiceClient.getCityWeather(city));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("WeatherHelper.doGetWeatherInfoFromServer error", ex);
            return false;
        } finally {
            // Clears the flag on every path, including the early false return and exceptions.
            fetching = false;
        }
    }

    class WeatherReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Each alarm broadcast starts a new fetch thread.
                fetchWeatherAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private GpsChangeListener gpsListener = new GpsChangeListener() {
        @Override
        public void OnGpsChanged(MyLocation location) {
            try {
                // Once any weather is stored, the next GPS change only unsubscribes.
                if ((AppDataStore.getWeatherInfos() != null) && (AppDataStore.getWeatherInfos().size() > 0)) {
                    GpsLocationManager.getInstance().removeOnGpsChangedListener(gpsListener);
                } else {
                    gpsChangeCount++;
                    WeatherHelper.fetchWeatherInfo();
                    updateWeather(AppDataStore.getWeatherInfos());
                    // The count passes 10 after the eleventh GPS-triggered fetch, and the listener
                    // gives up.
                    if (gpsChangeCount > 10) {
                        GpsLocationManager.getInstance().removeOnGpsChangedListener(gpsListener);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogHelper.writeException("WeatherHelper.onGpsChangedListener Error:", ex);
            }
        }
    };
}
