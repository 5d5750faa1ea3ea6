/*
 * Adds nothing to com.alterio.autoupdate.ResourceUtil; it only gives that class this package's
 * name.
 */
package com.alterio.sdk.util;

public class ResourceUtil extends com.alterio.autoupdate.ResourceUtil {
}
