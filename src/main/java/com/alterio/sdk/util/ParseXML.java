/*
 * Adds nothing to com.alterio.autoupdate.ParseXML; it only gives that class this package's name.
 */
package com.alterio.sdk.util;

public class ParseXML extends com.alterio.autoupdate.ParseXML {
}
