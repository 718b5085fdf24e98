/*
 * Holds one timer slot: its from and to times, active and override flags and colour index. It
 * converts the slot to and from a single string. toString writes the five fields in order, split
 * by commas, with empty text for a null time and "Y"/"N" for the flags; the string constructor
 * reads that format back.
 */
package com.meldatia.app.bluefpro;

import ui.TimeOfDay;

public class TimeSlotInfo {

	public static String DELIMITER = ",";
	
	private TimeOfDay tiFrom;
	
	private TimeOfDay tiTo;
	
	private boolean active;
	
	private boolean override;
	
	private int colorIndex;
	
	public TimeSlotInfo(TimeOfDay tiFrom, TimeOfDay tiTo, boolean active, boolean override, int colorIndex) {
		this.tiFrom = tiFrom;
		this.tiTo = tiTo;
		this.active = active;
		this.override = override;
		this.colorIndex = colorIndex;
	}
	
	/**
	 * Needs all five fields: fewer raise ArrayIndexOutOfBoundsException, and a non-numeric last
	 * field raises NumberFormatException. Example: ",08:00,Y,N,2" gives a null from time.
	 */
	public TimeSlotInfo(String str) {
		String[] parts = str.split(DELIMITER);
		this.tiFrom = parts[0].isEmpty() ? null : new TimeOfDay(parts[0]);
		this.tiTo = parts[1].isEmpty() ? null : new TimeOfDay(parts[1]);
		// Any value other than exactly "Y" reads as false.
		this.active = parts[2].equals("Y");
		this.override = parts[3].equals("Y");
		this.colorIndex = Integer.parseInt(parts[4]);
	}

	@Override
	public String toString() {
		return (tiFrom == null ? "" : tiFrom.toString())
	    	+ DELIMITER + (tiTo == null ? "" : tiTo.toString()) 
	    	+ DELIMITER + (active ? "Y" : "N") 
	    	+ DELIMITER + (override ? "Y" : "N") 
	    	+ DELIMITER + colorIndex;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isOverride() {
		return override;
	}

	public void setOverride(boolean override) {
		this.override = override;
	}

	public int getColorIndex() {
		return colorIndex;
	}

	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}

	public TimeOfDay getTiFrom() {
		return tiFrom;
	}

	public void setTiFrom(TimeOfDay tiFrom) {
		this.tiFrom = tiFrom;
	}

	public TimeOfDay getTiTo() {
		return tiTo;
	}

	public void setTiTo(TimeOfDay tiTo) {
		this.tiTo = tiTo;
	}

}
