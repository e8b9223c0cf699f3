package com.lo2.base;

import android.view.WindowManagerGlobal;

import com.lo2.TestCouple;
import com.lo2.database.DatabaseHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * Robolectric uses this in place of the manifest's LifeOfTwo (its "Test" + name rule). A new
 * Application is made for every test, but DatabaseHelper.init may run once per process, so the
 * instance a previous test left behind is dropped before LifeOfTwo.onCreate. After each test the
 * app's service threads are ended and its windows closed, so that no late reply of the finished
 * test lays out one of its screens on the next test's main looper.
 */
public class TestLifeOfTwo extends LifeOfTwo implements TestLifecycleApplication {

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

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		try {
			TestCouple.freshProcess();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			windows.removeView(windows.getRootView(name), true);
		}
	}
}
