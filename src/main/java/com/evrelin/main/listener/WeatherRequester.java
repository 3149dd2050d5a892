package com.evrelin.main.listener;

/**
 * The weather request WeatherHelper holds; it calls no member, so the interface is empty.
 */
public interface WeatherRequester {
}
