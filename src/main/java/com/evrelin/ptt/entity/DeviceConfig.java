/*
 * Plain mutable holder for one device configuration entry, with a getter and setter for each field
 * and no validation. Strings start empty, numbers start at zero and enabled starts false. Priority
 * is the only field whose getter changes the stored value on the way out.
 */
package com.evrelin.ptt.entity;

public class DeviceConfig {

	private int level = 0;
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	
	private int index = 0;
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}

	private int size = 0;
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}

	private String title = "";
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	private String subtitle = "";
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	private String path = "";
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	// 未设置（<=0）时返回1
	private int priority = 0;
	/**
	 * setPriority(0) and setPriority(-5) both read back as 1, so a caller cannot tell an unset
	 * priority from an explicit 1.
	 */
	public int getPriority() {
		if (priority <= 0)
			return 1;
		else
			return priority;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	private String note = "";
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
		
	private boolean enabled = false;
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
