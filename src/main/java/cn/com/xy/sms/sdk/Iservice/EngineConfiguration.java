/*
 * Reads engine settings straight from JVM system properties named group.key, with no caching, so
 * every call sees the current value.
 */
package cn.com.xy.sms.sdk.Iservice;

/**
 * Engine settings, read from system properties.
 */
public class EngineConfiguration {
	
	/**
	 * The system property group.key, or null when unset. Example: -Dxyner.avgmin=0.7 gives
	 * getConfBy("xyner", "avgmin") = "0.7".
	 */
	public static String getConfBy(String group, String key){
		return System.getProperty(group+"."+key);
	}
}
