/*
 * Public-field record of a channel: id, barcode, name, kilometer and coordinates, all stored as
 * strings.
 */
package com.evrelin.main.entity;

public class RailwayChannel {
	public int Id;
	public String Barcode;
	public String Name;
	public String Kilometer;
	public String Lat;

	public String Lng;
}
