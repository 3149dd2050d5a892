/*
 * Plain data holder for an equipment item, with public fields and no behaviour.
 */
package com.evrelin.main.entity;

public class Equipment {
	public int Id;

	public int TypeId;

	public String Barcode;

	public int State;

	public String Name;

	public String TypeName;
}
