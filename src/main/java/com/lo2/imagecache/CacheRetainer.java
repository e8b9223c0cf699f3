package com.lo2.imagecache;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * A headless fragment kept across configuration changes, so the cache it holds survives a
 * rotation.
 */
public class CacheRetainer extends Fragment {

    private static final String TAG = CacheRetainer.class.getSimpleName();
    private Object cache;

    public CacheRetainer() {
    }

    /**
     * The retainer already added to the manager, or a new one added now.
     */
    public static CacheRetainer get(FragmentManager fm) {
        CacheRetainer retainer = (CacheRetainer) fm.findFragmentByTag(TAG);
        if (retainer == null) {
            retainer = new CacheRetainer();
            fm.beginTransaction().add(retainer, TAG).commitAllowingStateLoss();
        }
        return retainer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public Object getCache() {
        return cache;
    }

    public void setCache(Object cache) {
        this.cache = cache;
    }
}
