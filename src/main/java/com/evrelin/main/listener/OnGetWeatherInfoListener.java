/*
 * Callback that hands over a list of weather entries.
 */
package com.evrelin.main.listener;

import com.evrelin.main.entity.WeatherInfo;

import java.util.List;

public interface OnGetWeatherInfoListener {
	public void OnGetWeatherInfo(List<WeatherInfo> info);
}
