/*
 * Plain public-field record for one task: railway, department and person ids, a kilometer range,
 * in and out channel commands, and a state. It has no behaviour.
 */
package com.evrelin.main.entity;

public class MachineToolTask {
	public int Id;
	public int RailwayId;
	public int DepartId;
	public int PersonId;
	public String OnTime;
	public String Content;
	public String StartKilometer;
	public String EndKilometer;
	public int OutChannel;
	public String OutCommand;
	public int InChannel;
	public String InCommand;
	public int State;
	public String RailwayName;
	public String DepartName;
	public String WPID;
	public String UUID;
}
