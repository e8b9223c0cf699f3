package com.lo2.base;

import com.lo2.database.DatabaseHelper;

import java.lang.reflect.Field;

/**
 * Robolectric uses this in place of the manifest's LifeOfTwo (its "Test" + name rule). A new
 * Application is made for every test, but DatabaseHelper.init may run once per process, so the
 * instance a previous test left behind is dropped before LifeOfTwo.onCreate.
 */
public class TestLifeOfTwo extends LifeOfTwo {

	@Override
	public void onCreate() {
		try {
			Field instance = DatabaseHelper.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
