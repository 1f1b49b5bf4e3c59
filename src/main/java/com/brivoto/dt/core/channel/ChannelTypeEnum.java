/*
 * Channel kinds with display names and numeric indexes; the int constants repeat those indexes so
 * they can serve as switch labels, as DataChannel.getInstance uses them.
 */
package com.brivoto.dt.core.channel;

public enum ChannelTypeEnum {


	http("http", 3),
	webService("webService", 2),
	database("database", 1),
	/**
	 * The ftp constant carries the name "file" and index 5, matching FILE.
	 */
	ftp("file", 5),
	hessian("hessian", 4),
	socket("socket", 6),
	httpRaw("httpBody", 7);

	public static final int DATABASE = 1;
	public static final int WEBSERVICE = 2;
	public static final int HTTP = 3;
	public static final int HESSIAN = 4;
	public static final int FILE = 5;
	public static final int SOCKET = 6;
	public static final int HTTP_BODY = 7;

	private String name;
	private int index;

	ChannelTypeEnum(String name, int index) {
		this.name = name;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}
}
