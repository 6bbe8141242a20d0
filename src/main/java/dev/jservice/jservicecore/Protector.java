/*
 * Callback through which the native core hands over a socket descriptor and gets a boolean back.
 */
package dev.jservice.jservicecore;

public interface Protector {
	boolean protect(long fd);
}
