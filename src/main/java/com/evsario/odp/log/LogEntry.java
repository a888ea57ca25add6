package com.evsario.odp.log;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One stored log row. The fields mirror the log table columns.
 */
public class LogEntry {
	/**
	 * Автоинкрементное id
	 */
	public long id;

	/**
	 * Путь, на котором сработало действие
	 */
	public String path;
	
	/**
	 * Описание конкретного действия. Если пустое, то происходило нажатие на экран
	 */
	public String action;

	/**
	 * Таймстемп
	 */
	public long timestamp;

	/**
	 * Регион для логгера
	 */
	public String region;

	public LogEntry(long id, String path, String action, long timestamp, String region) {
		this.id = id;
		this.path = path;
		this.action = action;
		this.timestamp = timestamp;
		this.region = region;
	}

	@SuppressLint("SimpleDateFormat")
	public String getDateString() {
		// It is formatted in the device's default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return dateFormat.format(new Date(timestamp));
	}

	public long getSecondsSince1stJan1970() {
		// Integer division truncates, so for example 1,500 ms becomes 1 second.
		return timestamp / 1000;
	}
	
	@Override
	public String toString() {
		return "LogEntry: " +
				"id=" + id + 
				", path=" + path + 
				", action=" + action + 
				", timestamp=" + getDateString() + 
				", region=" + region;
	}
}
