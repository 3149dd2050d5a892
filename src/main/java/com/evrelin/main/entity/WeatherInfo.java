/*
 * Carries one weather report: the fetch time, city, forecast date, current and forecast
 * temperature, day and night picture URLs, weather text, wind, PM2.5 and a decoded Bitmap. Every
 * field except the image is a string that starts empty. It extends JSONConvert so a report can be
 * rebuilt from a JSON string through FromJson or the string constructor, and written back through
 * toJson. Both methods hand the field mapping to the inherited toJavaBean and toJSON helpers.
 */
package com.evrelin.main.entity;

import android.graphics.Bitmap;

import com.evrelin.util.JSONConvert;

public class WeatherInfo extends JSONConvert {
    private String GetTime = "";// 获取时间
    private String City = "";// 城市名
    private String date = "";// 预报日期
    private String CurrentTemperature = "";// 当前温度
    private String DayPictureUrl = "";// 白天图片
    private String NightPictureUrl = "";// 黑夜图片
    private String weather = "";// 天气
    private String wind = "";// 风向
    private String temperature = "";// 温度
    private String pm25 = "";// pm25值

    /**
     * This is the only field with no default, so getWeatherImage returns null until
     * setWeatherImage stores a bitmap.
     */
    private Bitmap WeatherImage;

    public String getGetTime() {
        return GetTime;
    }

    public void setGetTime(String GetTime) {
        this.GetTime = GetTime;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String City) {
        this.City = City;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCurrTemp() {
        return CurrentTemperature;
    }

    public void setCurrTemp(String CurrentTemperature) {
        this.CurrentTemperature = CurrentTemperature;
    }

    public String getDayPicUrl() {
        return DayPictureUrl;
    }

    public void setDayPicUrl(String DayPictureUrl) {
        this.DayPictureUrl = DayPictureUrl;
    }

    public String getNightPicUrl() {
        return NightPictureUrl;
    }

    public void setNightPicUrl(String NightPictureUrl) {
        this.NightPictureUrl = NightPictureUrl;
    }

    public Bitmap getWeatherImage() {
        return WeatherImage;
    }

    public void setWeatherImage(Bitmap WeatherImage) {
        this.WeatherImage = WeatherImage;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getWind() {
        return wind;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    public String getTemp() {
        return temperature;
    }

    public void setTemp(String temperature) {
        this.temperature = temperature;
    }

    public String getPm25() {
        return pm25;
    }

    public void setPm25(String pm25) {
        this.pm25 = pm25;
    }

    @Override
    public void FromJson(String json) {
        // Any exception from the mapping is caught and printed, so the caller gets no error and
        // has to judge the result by its field values alone.
        try {
            this.toJavaBean(this, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toJson() {
        return this.toJSON(this).toString();
    }

    public WeatherInfo() {

    }

    /**
     * Runs FromJson on the new object; because FromJson catches parse exceptions, this constructor
     * returns normally even when the JSON is bad.
     */
    public WeatherInfo(String json) {
        FromJson(json);
    }

}
