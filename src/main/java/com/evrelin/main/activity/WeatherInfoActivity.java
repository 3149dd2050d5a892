/*
 * Shows a four-day weather forecast from the cached list in AppDataStore, filling one slot per day
 * plus a circular thermometer for the first day. On creation the slots are filled from the cache.
 * When the cache is empty, and on each press of the refresh button, LoadWeatherTask fetches new
 * data in the background under a loading dialog and then redraws every slot from the cache. Each
 * filled slot starts its own WeatherImageTask, which downloads that day's picture off the UI
 * thread and puts it into the slot's ImageView chosen by index 0 to 3.
 */
package com.evrelin.main.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.main.entity.WeatherInfo;
import com.evrelin.main.service.WeatherHelper;
import com.evrelin.main.util.AppDataStore;
import com.evrelin.util.ImageFileHelper;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;

import java.util.Date;

import evrelin.talkback.R;

public class WeatherInfoActivity extends BaseSubActivity {
	
	/**
	 * Thermometer for day 1. It is looked up in onCreate before showWeatherInfo runs, because
	 * showWeather1 writes to it.
	 */
	private CircleThermometerView myCircleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather_info);
		setActivityTitle("天气预报");
		// The base class's function button is reused here as a refresh button that always triggers
		// a new network fetch.
		getFunctionButton().setImageResource(R.mipmap.refresh);
		getFunctionButton().setVisibility(View.VISIBLE);
		getFunctionButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new LoadWeatherTask(WeatherInfoActivity.this).execute(); // 异步获取天气信息
			}
		});
		myCircleView = (CircleThermometerView)findViewById(R.id.circleThermometerView_weather);
		// Passing true means that opening the screen with an empty cache starts a fetch at once.
		showWeatherInfo(true);
	}
	
	/**
	 * 显示天气信息
	 * @param autoload 当没有缓存时.是否自动加载最新天气信息并显示
	 */
	private void showWeatherInfo(boolean autoload) {
		try {
			// All four slots are cleared first. When the list holds fewer than four entries, for
			// example two, slots 3 and 4 then stay blank instead of keeping data from an earlier
			// load.
			showWeather1(null); // 第1天
			showWeather2(null);
			showWeather3(null);
			showWeather4(null);
			if(AppDataStore.getWeatherInfos() != null && AppDataStore.getWeatherInfos().size() > 0) {
				if(AppDataStore.getWeatherInfos().size() > 0) { // 第1天
					WeatherInfo weatherInfo = AppDataStore.getWeatherInfos().get(0);
					showWeather1(weatherInfo);
				}
				if(AppDataStore.getWeatherInfos().size() > 1) { // 第2天
					WeatherInfo weatherInfo = AppDataStore.getWeatherInfos().get(1);
					showWeather2(weatherInfo);
				}
				if(AppDataStore.getWeatherInfos().size() > 2) { // 第3天
					WeatherInfo weatherInfo = AppDataStore.getWeatherInfos().get(2);
					showWeather3(weatherInfo);
				}
				if(AppDataStore.getWeatherInfos().size() > 3) { // 第4天
					WeatherInfo weatherInfo = AppDataStore.getWeatherInfos().get(3);
					showWeather4(weatherInfo);
				}
			}
			else if(autoload) { // 没有缓存. 需加载最新天气信息
				// The fetch runs in the background, and its onPostExecute calls
				// showWeatherInfo(false) to redraw once it finishes.
				new LoadWeatherTask(this).execute(); // 异步获取天气信息
			}
		}
		catch(Exception ex) {
			// Any exception, including one thrown by showWeather2 to showWeather4 (which have no
			// catch of their own), ends here and leaves the later slots unfilled.
			ex.printStackTrace();
			LogHelper.writeException("WeatherInfoActivity.showWeatherInfo Error", ex);
		}
	}
	
	/**
	 * 显示第1天天气信息(当天). 此间要注意更新图像
	 * @param weatherInfo 天气信息
	 */
	private void showWeather1(WeatherInfo weatherInfo) {
		try {
			TextView textView_city = (TextView)this.findViewById(R.id.textView_weather_city);
			TextView textView_day = (TextView)this.findViewById(R.id.textView_weather_day1);
			ImageView imageView_weather = (ImageView)this.findViewById(R.id.imageView_weather1);
			TextView textView_weather = (TextView)this.findViewById(R.id.textView_weather1);
			TextView textView_wind = (TextView)this.findViewById(R.id.textView_weather_wind1);
			TextView textView_pm25 = (TextView)this.findViewById(R.id.textView_weather_pm25);
			// The old values are cleared even when the new info is null, so a null argument simply
			// blanks the slot.
			textView_city.setText(""); // 清除显示
			textView_day.setText("");
			textView_weather.setText("");
			textView_wind.setText("");
			textView_pm25.setText("");
			imageView_weather.setImageBitmap(null);
			if(weatherInfo == null) {
				return; // 无天气信息，直接返回
			}
			textView_city.setText(weatherInfo.getCity());
			textView_day.setText(weatherInfo.getDate());
			textView_weather.setText(weatherInfo.getWeather());
			textView_wind.setText(weatherInfo.getWind());
			textView_pm25.setText("PM2.5：" + weatherInfo.getPm25());
			// The image task starts before the temperature parsing below, so the picture still
			// loads if that parsing throws.
			new WeatherImageTask(this, 0, weatherInfo).execute(); // 获取天气图像, 下载完毕后自动更新显示
			
			// 处理温度显示部分
			int currTemperature = Integer.parseInt(weatherInfo.getCurrTemp()); // 当前温度
			// For a range such as "-3~8℃", removing ℃ and splitting on "~" gives ["-3", "8"], so
			// min is -3 and max is 8.
			String tempRange  = weatherInfo.getTemp().replace("℃", ""); // 温度范围
			String[] tempstr = tempRange.split("~");
			// The upper bound comes from index 1. A range without "~" gives a single element, and
			// the exception that follows is caught below.
			int maxTemperature = Integer.parseInt(tempstr[1].trim());
			int minTemperature = Integer.parseInt(tempstr[0].trim());
			myCircleView.setTemperature(maxTemperature, minTemperature, currTemperature); // 传递温度信息
		}
		catch(Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("WeatherInfoActivity.showWeather1 Error", ex);
		}
	}
	
	/**
	 * 显示第2天天气信息(第2天). 此间要注意更新图像
	 * @param weatherInfo 天气信息
	 */
	private void showWeather2(WeatherInfo weatherInfo) {
		// Same layout pattern as day 1 but without a thermometer; here the temperature range is
		// shown as raw text.
		TextView textView_day = (TextView)this.findViewById(R.id.textView_weather_day2);
		ImageView imageView_weather = (ImageView)this.findViewById(R.id.imageView_weather2);
		TextView textView_weather = (TextView)this.findViewById(R.id.textView_weather2);
		TextView textView_wind = (TextView)this.findViewById(R.id.textView_weather_wind2);
		TextView textView_temp = (TextView)this.findViewById(R.id.textView_weather_temp2);
		textView_day.setText(""); // 清除显示
		textView_weather.setText("");
		textView_wind.setText("");
		textView_temp.setText("");
		imageView_weather.setImageBitmap(null);
		if(weatherInfo == null) {
			return; // 无天气信息，直接返回
		}
		textView_day.setText(weatherInfo.getDate());
		textView_weather.setText(weatherInfo.getWeather());
		textView_wind.setText(weatherInfo.getWind());
		textView_temp.setText(weatherInfo.getTemp());
		new WeatherImageTask(this, 1, weatherInfo).execute(); // 下载天气图像, 下载完毕后自动更新显示
	}
	
	/**
	 * 显示第3天天气信息(第3天). 此间要注意更新图像
	 * @param weatherInfo 天气信息
	 */
	private void showWeather3(WeatherInfo weatherInfo) {
		TextView textView_day = (TextView)this.findViewById(R.id.textView_weather_day3);
		ImageView imageView_weather = (ImageView)this.findViewById(R.id.imageView_weather3);
		TextView textView_weather = (TextView)this.findViewById(R.id.textView_weather3);
		TextView textView_wind = (TextView)this.findViewById(R.id.textView_weather_wind3);
		TextView textView_temp = (TextView)this.findViewById(R.id.textView_weather_temp3);
		textView_day.setText(""); // 清除显示
		textView_weather.setText("");
		textView_wind.setText("");
		textView_temp.setText("");
		imageView_weather.setImageBitmap(null);
		if(weatherInfo == null) {
			return; // 无天气信息，直接返回
		}
		textView_day.setText(weatherInfo.getDate());
		textView_weather.setText(weatherInfo.getWeather());
		textView_wind.setText(weatherInfo.getWind());
		textView_temp.setText(weatherInfo.getTemp());
		new WeatherImageTask(this, 2, weatherInfo).execute(); // 下载天气图像, 下载完毕后自动更新显示
	}
	
	/**
	 * 显示第4天天气信息(第4天). 此间要注意更新图像
	 * @param weatherInfo 天气信息
	 */
	private void showWeather4(WeatherInfo weatherInfo) {
		TextView textView_day = (TextView)this.findViewById(R.id.textView_weather_day4);
		ImageView imageView_weather = (ImageView)this.findViewById(R.id.imageView_weather4);
		TextView textView_weather = (TextView)this.findViewById(R.id.textView_weather4);
		TextView textView_wind = (TextView)this.findViewById(R.id.textView_weather_wind4);
		TextView textView_temp = (TextView)this.findViewById(R.id.textView_weather_temp4);
		textView_day.setText(""); // 清除显示
		textView_weather.setText("");
		textView_wind.setText("");
		textView_temp.setText("");
		imageView_weather.setImageBitmap(null);
		if(weatherInfo == null) {
			return; // 无天气信息，直接返回
		}
		textView_day.setText(weatherInfo.getDate());
		textView_weather.setText(weatherInfo.getWeather());
		textView_wind.setText(weatherInfo.getWind());
		textView_temp.setText(weatherInfo.getTemp());
		new WeatherImageTask(this, 3, weatherInfo).execute(); // 下载天气图像, 下载完毕后自动更新显示
	}
	
	/**
	 * 异步获取天气信息
	 */
	class LoadWeatherTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * This is the activity itself, used only to build the loading dialog.
		 */
		private Context context;
		private LoadingAnimDialog progressDialog;
		
		public LoadWeatherTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				return WeatherHelper.fetchWeatherInfo(); // 提取天气信息
			}
			catch(Exception ex) {
				ex.printStackTrace();
				LogHelper.write("GetWeatherInfoTask Error:" + ex.toString());
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so the dialog is visible
			// for the whole fetch.
			progressDialog = new LoadingAnimDialog(context, "正在获取天气信息...", null); // 等待对话框
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showResult(result);
		}
		
		// 刷新界面显示
		protected void showResult(Boolean result) {
			// The dialog is dismissed on both success and failure.
			progressDialog.dismiss();
			if(result) {
				// RESULT_OK tells the calling screen that fresh weather data was fetched.
				WeatherInfoActivity.this.setResult(RESULT_OK);
				// false prevents a loop: if the cache is still empty after a successful fetch, no
				// further fetch is started.
				showWeatherInfo(false);
			}
			else {
				new AlertDialog.Builder(WeatherInfoActivity.this).setTitle("系统提示").setMessage("获取天气信息失败，可能没有获取到位置信息！")
					.setNegativeButton("确定", null).show();
			}
		}
	}
	
	/*
	 * 异步下载天气图像
	 */
	class WeatherImageTask extends AsyncTask<String, Integer, WeatherInfo> {
		private Context context;
		/**
		 * Selects which of the four ImageViews receives the downloaded picture.
		 */
		private int index; // 天气信息的天数索引号(0~3)
		/**
		 * The downloaded bitmap is stored on this object, so a later task given the same object
		 * skips the download.
		 */
		private WeatherInfo weatherInfo;
		
		public WeatherImageTask(Context context, int index, WeatherInfo weatherInfo) {
			this.context = context;
			this.index = index;
			this.weatherInfo = weatherInfo;
		}

		@Override
		protected WeatherInfo doInBackground(String... params) {
			try {
				if(weatherInfo.getWeatherImage() != null) {
					return weatherInfo; // 图像已存在
				}
				Date now = new Date(System.currentTimeMillis());
				// Hour in the device's local time zone, 0 to 23.
				int hour = now.getHours();
				// Hours 0 to 17 use the day picture URL; hours 18 to 23 use the night one.
				if(hour < 18) { // 白天的天气预报
					weatherInfo.setWeatherImage(ImageFileHelper.getHttpBitmap(weatherInfo.getDayPicUrl()));
				}
				else { // 夜晚的天气预报
					weatherInfo.setWeatherImage(ImageFileHelper.getHttpBitmap(weatherInfo.getNightPicUrl()));
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				LogHelper.write("GetHttpImageTask Error:" + ex.toString());
			}
			// The same object is returned even when the download fails. Its image then stays null,
			// and the slot is given a null bitmap, which leaves it empty.
			return weatherInfo;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(WeatherInfo result) {
			// Runs on the UI thread, which is why the ImageView can be updated here.
			showWeatherImage(result);
		}
		
		// 刷新界面显示
		protected void showWeatherImage(WeatherInfo result) {
			if(result == null) {
				return;
			}
			// An index outside 0 to 3 matches no case, and nothing is shown.
			switch(index) {
			case 0:
				ImageView imageView_weather1 = (ImageView)findViewById(R.id.imageView_weather1);
				imageView_weather1.setImageBitmap(weatherInfo.getWeatherImage());
				break;
			case 1:
				ImageView imageView_weather2 = (ImageView)findViewById(R.id.imageView_weather2);
				imageView_weather2.setImageBitmap(weatherInfo.getWeatherImage());
				break;
			case 2:
				ImageView imageView_weather3 = (ImageView)findViewById(R.id.imageView_weather3);
				imageView_weather3.setImageBitmap(weatherInfo.getWeatherImage());
				break;
			case 3:
				ImageView imageView_weather4 = (ImageView)findViewById(R.id.imageView_weather4);
				imageView_weather4.setImageBitmap(weatherInfo.getWeatherImage());
				break;
			}
		}
	}
}
