/*
 * Holds the ImageDetailActivity it was created for and adds no behaviour.
 */
package com.lo2.photos;

class DefaultImageDetailHost implements ImageDetailHost {

    final ImageDetailActivity activity;

    DefaultImageDetailHost(ImageDetailActivity activity) {
        this.activity = activity;
    }

}
