/*
 * Integer codes for Handler messages plus one activity request code, grouped by payment flow. The
 * message codes run from 101 to 110 without repeats, so a switch over msg.what can tell them
 * apart; new codes must not reuse them.
 */
package com.alterio.sdk.util;

public class HandlerMsg {
	public static final int RC_REQUEST = 10001;
	public static final int GP_MSG_INIT_IABHELP = 101;
	public static final int GP_MSG_PAY = 102;
	public static final int GP_MSG_PAY_RESULT = 103;
	public static final int GPPAY_MSG_SHOWLODING = 104;
	public static final int GPPAY_MSG_HIDELODING = 105;
	
	public static final int CODAPAY_MSG_SHOWING = 106;
	public static final int CODAPAY_MSG_HIDELODING = 107;
	public static final int CODAPAY_MSG_TOWEB = 108;
	
	public static final int CP_WEB_LOAD = 109;
	public static final int UP_WEB_LOAD = 110;
}
