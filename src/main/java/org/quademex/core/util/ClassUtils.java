/*
 * Creates an instance through the type's no-argument constructor, which must exist and be
 * accessible.
 */
package org.quademex.core.util;

/**类工具
 */
public abstract class ClassUtils {

	public static <T> T newInstance(Class<T> type) throws Exception {
		return type.getDeclaredConstructor().newInstance();
	}
}
