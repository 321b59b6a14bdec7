package org.evdevia.util.aop;

import java.util.HashMap;
import java.util.Map;

/**
 * Resources bound to the current thread under a key.
 */
public final class ThreadLocalManager {
	private static final ThreadLocal<Map<Object, Object>> resources = ThreadLocal.withInitial(HashMap::new);

	private ThreadLocalManager() {
	}

	/**
	 * @return the resource bound to the current thread under key, <code>null</code> if none
	 */
	public static Object getBoundResource(Object key) {
		return resources.get().get(key);
	}

	/**
	 * Binds value to the current thread under key, replacing any earlier binding.
	 */
	public static void bindResource(Object key, Object value) {
		resources.get().put(key, value);
	}

	/**
	 * Removes the current thread's binding under key.
	 * 
	 * @return the resource that was bound, <code>null</code> if none
	 */
	public static Object unbindResource(Object key) {
		Map<Object, Object> map = resources.get();
		Object value = map.remove(key);
		if (map.isEmpty())
			resources.remove();
		return value;
	}
}
