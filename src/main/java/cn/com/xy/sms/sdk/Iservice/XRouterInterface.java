/*
 * The two calls a router makes on a scene parser: give it a string cache, and parse a message into
 * a result map.
 */
package cn.com.xy.sms.sdk.Iservice;

import java.util.Map;

/**
 * What the SDK's router calls on a parser it made for a scene.
 */
public interface XRouterInterface {
	
	Map<String,Object> parse(String content);
	
	void setCache(Map<String,String> cache);
}
