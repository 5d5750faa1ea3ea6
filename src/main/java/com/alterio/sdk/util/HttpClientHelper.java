/*
 * Adds nothing; getHttpClient reached through this name returns the same shared client as
 * com.alterio.util.HttpClientHelper.
 */
package com.alterio.sdk.util;

public class HttpClientHelper extends com.alterio.util.HttpClientHelper {
}
