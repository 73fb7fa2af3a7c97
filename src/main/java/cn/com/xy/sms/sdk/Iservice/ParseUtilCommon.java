/*
 * Times named steps with two shared maps: reset stores a nanoTime start and tick stores the time
 * elapsed since then. Both methods lock the class, because the maps are plain HashMaps. errorLog
 * writes to standard error.
 */
package cn.com.xy.sms.sdk.Iservice;

import java.util.HashMap;
import java.util.Map;

/**
 * Step timings and error logging.
 */
public class ParseUtilCommon {
	
	static final Map<String,Long> STARTS = new HashMap<String,Long>();
	static final Map<String,Long> TIMES = new HashMap<String,Long>();
	
	/**
	 * Notes the start time of step name.
	 */
	public static synchronized void reset(String name){
		STARTS.put(name, System.nanoTime());
	}
	
	/**
	 * Keeps the nanoseconds since reset(name) under name.
	 */
	public static synchronized void tick(String name){
		Long start = STARTS.get(name);
		// A tick with no earlier reset records nothing; a later tick overwrites the earlier span.
		if(start!=null)TIMES.put(name, System.nanoTime()-start);
	}
	
	public static void errorLog(String msg, Throwable e){
		System.err.println(msg);
		if(e!=null)e.printStackTrace();
	}
}
