/*
 * Id and name pair whose toString returns only Name.
 */
package com.evrelin.main.entity;

public class RailwayGatherType {
	public int Id;
	public String Name;

	@Override
	public String toString() {
		return Name;
	}
}
