/*
 * Contract for reading named settings with defaults; enabled() reports whether a backing source
 * was found.
 */
package cn.melneria.whoisfront;

public interface IConfig {

	String getDefaultStringIfEmpty(String name, String defaultVaule);

	int getDefaultIntIfEmpty(String name, int defaultVaule);

	Object getSetting(String name) throws Exception;

	boolean enabled();
}
