// Stand-in for the platform's com.android.internal.util.Predicate (gone from Android at API 30),
// which Fresco 0.9.0 needs to initialise.
package com.android.internal.util;

public interface Predicate<T> {
	boolean apply(T t);
}
