package com.lo2.photos;

/**
 * Declares no methods; implementations only carry their own state.
 */
public interface ImageDetailHost {

}
