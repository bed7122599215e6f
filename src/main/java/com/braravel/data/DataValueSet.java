/*
 * Integer codes for online state, NAT quality and connection image level; each group restarts at
 * zero.
 */
package com.braravel.data;

public interface DataValueSet {
	final int ONLINE = 0;
	final int OFFLINE = 1;

	final int NAT_UNKNOW = 0;
	final int NAT_GOOD = 1;
	final int NAT_BAD = 2;

	final int IMAGE_LEVEL_CONNECT_SUCCESS = 0;
	final int IMAGE_LEVEL_CONNECT_INIT = 1;
	final int IMAGE_LEVEL_CONNECTING = 2;
	final int IMAGE_LEVEL_DISNECTING = 3;
}
