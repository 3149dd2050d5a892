/*
 * Railway direction whose equality and hash depend only on Id, so two instances with the same Id
 * but different Name are equal and hash alike.
 */
package com.evrelin.main.entity;

public class RailwayDirection {
	public int Id;

	public String Name;

	public String toString() {
		return Name;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o instanceof RailwayDirection && ((RailwayDirection) o).Id == this.Id;
	}

	@Override
	public int hashCode() {
		return Id;
	}
}
