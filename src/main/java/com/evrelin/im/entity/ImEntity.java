/*
 * Holds one conversation entry shown in IM lists: type, destination, id, name, last message,
 * timestamp, unread count, priority and pinyin. Setting the timestamp also stores a short display
 * text for it. Sorting uses compareEntity, which puts higher priority first and, within a
 * priority, newer time first.
 */
package com.evrelin.im.entity;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Raw Comparable: compareTo casts its argument, so comparing against anything but an ImEntity
 * throws ClassCastException.
 */
public class ImEntity implements Comparable {
	private int imType = 1;
	private int destType = 1;
	private int entityId = 0;
	private String name = "";
	private String lastMessage = "";
	/**
	 * Stays "" until setTime is called; only setTime updates it.
	 */
	private String timeText = "";
	private Long time = 0L;
	private int unread;
	private Integer priority = 0;
	private String pinyin = "";
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);

	@Override
	public int compareTo(@NonNull Object o) {
		return compareEntity((ImEntity) o);
	}

	public int getImType() {
		return imType;
	}

	public void setImType(int imType) {
		this.imType = imType;
	}

	public int getDestType() {
		return destType;
	}

	public void setDestType(int destType) {
		this.destType = destType;
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getLastMessage() {
		return lastMessage;
	}
	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}
	public Long getTime() {
		return time;
	}
	public void setTime(@NonNull Long time) {
		this.time = time;
		// timeText is recomputed only here, so a stored "今天"-style label does not change as days
		// pass.
		this.timeText = formatTime(this.time);
	}
	/**
	 * Today gives zero-padded 24-hour time, such as 9:05 giving "09:05". Yesterday gives "昨天" and
	 * the day before gives "前天". Anything else gives month and day.
	 */
	private String formatTime(long time){
		Calendar cur = Calendar.getInstance();
		
		Calendar data = Calendar.getInstance();
		data.clear();
		data.setTimeInMillis(time);

		if (cur.get(Calendar.YEAR) == data.get(Calendar.YEAR) && cur.get(Calendar.MONTH) == data.get(Calendar.MONTH) &&  cur.get(Calendar.DATE) == data.get(Calendar.DATE)) {
			return String.format("%02d", data.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", data.get(Calendar.MINUTE));
		}

		
		// Calendar.add rolls over month and year limits, so "yesterday" is right on the first day
		// of a month too.
		cur.add(Calendar.DAY_OF_MONTH, -1);
		if (cur.get(Calendar.YEAR) == data.get(Calendar.YEAR) && cur.get(Calendar.MONTH) == data.get(Calendar.MONTH) &&  cur.get(Calendar.DATE) == data.get(Calendar.DATE)) {
			return "昨天";
		}
		
		cur.add(Calendar.DAY_OF_MONTH, -1);
		if (cur.get(Calendar.YEAR) == data.get(Calendar.YEAR) && cur.get(Calendar.MONTH) == data.get(Calendar.MONTH) &&  cur.get(Calendar.DATE) == data.get(Calendar.DATE)) {
			return "前天";
		}
		
	    // Calendar.MONTH counts from 0, hence the +1 before "月".
	    return (data.get(Calendar.MONTH) + 1) + "月" + data.get(Calendar.DAY_OF_MONTH) + "日";
	}
	
	public String getTimeText() {
		return timeText;
	}
	public int getUnread() {
		return unread;
	}
	public void setUnread(int unread) {
		this.unread = unread;
	}
	public Integer getPriority() {
		return priority;
	}
	public void setPriority(@NonNull Integer priority) {
		this.priority = priority;
	}
	public String getPinyin() {
		return pinyin;
	}
	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}
	/**
	 * Compares the other entry against this one, which reverses the usual order. If this has
	 * priority 2 and the other has 1, 1.compareTo(2) is -1, so this sorts first. Equal priorities
	 * compare time the same way, so a larger timestamp comes first.
	 */
	public int compareEntity(@NonNull ImEntity model ){
		if(model.getPriority().compareTo(this.priority)==0){
			return model.getTime().compareTo(getTime());
		}
		else{
			return  model.getPriority().compareTo(this.priority);
		}
	}
}
