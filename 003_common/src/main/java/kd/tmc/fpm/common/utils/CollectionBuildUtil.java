/*
 * Fluent helpers for building maps and lists: map() starts a builder that is itself a mutable
 * HashMap, and kv and list add entries and return that same instance for chaining.
 */
package kd.tmc.fpm.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionBuildUtil extends HashMap<String, Object>{
	
	public static CollectionBuildUtil map() {
		return new CollectionBuildUtil();
	}
	
	public static Map<String, Object> map(String k, Object v) {
		// Returns a one-entry map from Collections, which cannot be modified.
		return Collections.singletonMap(k, v);
	}
	
	public CollectionBuildUtil kv(String k,Object v) {
		this.put(k, v);
        return this;
    }
	
	public CollectionBuildUtil list(String k, Object... list) {
		// The varargs array itself is stored as the value, not a List.
		this.put(k, list);
        return this;
    }
	
	public static List<Object> arraylist(Object... list) {
		return new ArrayList<Object>(Arrays.asList(list));
    }

}
