/*
 * A plain mutable holder: each of the nine values has one private field and one getter/setter
 * pair, and nothing is checked or converted, so a fresh ticket reads 0, 0.0 or null until its
 * setters are called.
 */
package com.tm.monitoring.feedback;

/**
 * One feedback ticket: a row of the FeedbackTickets table.
 */
public final class FeedbackTicket {
	/**
	 * The timestamp is a long, so it keeps any millisecond value without overflow; its unit and
	 * epoch are up to the code that sets it.
	 */
	private long timestamp;
	private String ticketId;
	/**
	 * Latitude and longitude are stored exactly as given; no range check keeps them within ±90 and
	 * ±180.
	 */
	private double latitude;
	private double longitude;
	private int type;
	private String comment;
	private int state;
	private String provider;
	private String providerName;

	public long getTimestamp() { return timestamp; }
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	public String getTicketId() { return ticketId; }
	public void setTicketId(String ticketId) { this.ticketId = ticketId; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	public String getProvider() { return provider; }
	public void setProvider(String provider) { this.provider = provider; }
	public String getProviderName() { return providerName; }
	public void setProviderName(String providerName) { this.providerName = providerName; }
}
