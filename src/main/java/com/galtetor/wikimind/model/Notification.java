/*
 * Carries one notification record: a type code, service and locale, start and end dates, OS and
 * app version ranges as from/to strings, and a title, content and url. Values arrive through the
 * 13-argument constructor, through setNotificationValue with the same argument order, or one by
 * one through setters. None of these paths validates or compares anything, so date order and
 * version ranges are kept by whoever fills the object.
 */
package com.galtetor.wikimind.model;

import java.util.Date;

public class Notification {
	/**
	 * Type codes start at 1, so a zero notificationType, the default from the no-argument
	 * constructor, matches none of them.
	 */
	public final static int NOTIFICATION_TYPE_TEXT = 1;
	public final static int NOTIFICATION_TYPE_IMAGE = 2;
	public final static int NOTIFICATION_TYPE_HTML = 3;
	public final static int NOTIFICATION_TYPE_WIKI = 4;
	
	/**
	 * Neither the full constructor nor setNotificationValue writes id or registerDate, so they
	 * stay 0 and null unless their own setters run.
	 */
	private int id;
	private int notificationType;
	private String service;
	private String locale;
	private Date startDate;
	private Date endDate;
	private Date registerDate;
	private String os;
	/**
	 * Versions are kept as strings, so no numeric ordering between a from value and a to value is
	 * applied here.
	 */
	private String osVersionFrom;
	private String osVersionTo;
	private String appVersionFrom;
	private String appVersionTo;
	private String title;
	private String content;
	private String url;
	

	/**
	 * Leaves every field at its default: zero for id and type, null for the rest.
	 */
	public Notification() {
		
	}
	
	/**
	 * notificationType is an Integer unboxed into an int field, so passing null throws
	 * NullPointerException here.
	 */
	public Notification(Integer notificationType, String service, String locale, Date startDate, Date endDate, String os, String osVersionFrom, 
			String osVersionTo, String appVersionFrom, String appVersionTo, String title, String content, String url) {
		this.notificationType = notificationType;
		this.service = service;
		this.locale = locale;
		this.startDate = startDate;
		this.endDate = endDate;
		
		this.os = os;
		this.osVersionFrom = osVersionFrom;
		this.osVersionTo = osVersionTo;
		this.appVersionFrom = appVersionFrom;
		this.appVersionTo = appVersionTo;
		this.title = title;
		this.content = content;
		this.url = url;
	}
		
	/**
	 * Overwrites the same 13 fields as the constructor in the same order, so one instance can be
	 * refilled; id and registerDate keep their earlier values.
	 */
	public void setNotificationValue(Integer notificationType, String service, String locale, Date startDate, Date endDate, String os, String osVersionFrom, 
			String osVersionTo, String appVersionFrom, String appVersionTo, String title, String content, String url) {
		this.notificationType = notificationType;
		this.service = service;
		this.locale = locale;
		this.startDate = startDate;
		this.endDate = endDate;
		
		this.os = os;
		this.osVersionFrom = osVersionFrom;
		this.osVersionTo = osVersionTo;
		this.appVersionFrom = appVersionFrom;
		this.appVersionTo = appVersionTo;
		this.title = title;
		this.content = content;
		this.url = url;
	}

	public int getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(int notificationType) {
		this.notificationType = notificationType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getRegisterDate() {
		return registerDate;
	}

	public void setRegisterDate(Date registerDate) {
		this.registerDate = registerDate;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getOsVersionFrom() {
		return osVersionFrom;
	}

	public void setOsVersionFrom(String osVersionFrom) {
		this.osVersionFrom = osVersionFrom;
	}

	public String getOsVersionTo() {
		return osVersionTo;
	}

	public void setOsVersionTo(String osVersionTo) {
		this.osVersionTo = osVersionTo;
	}

	public String getAppVersionFrom() {
		return appVersionFrom;
	}

	public void setAppVersionFrom(String appVersionFrom) {
		this.appVersionFrom = appVersionFrom;
	}
	
	public String getAppVersionTo() {
		return appVersionTo;
	}

	public void setAppVersionTo(String appVersionTo) {
		this.appVersionTo = appVersionTo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
