/*
 * Maps each ImageType ordinal to a fixed case number from 1 to 9 so code can branch on an image
 * type with a plain int. The numbers follow the order of the assignments below, not the enum
 * order, so ACTIVITY_STREAM_COMMENT_PHOTO gets 2 although it is fourth in ImageType.
 */
package com.lo2.helpers;

class ImageTypeSwitchMap {
    /**
     * The table is sized by the enum's length, and any slot left unassigned stays 0, which matches
     * no case.
     */
    static final int[] $SwitchMap$com$lo2$helpers$ImageType =
        new int[ImageType.values().length];

    static {
        // Each assignment has its own try, so a constant absent at run time leaves only its own
        // slot at 0 instead of failing class initialization.
        try {
            $SwitchMap$com$lo2$helpers$ImageType[ImageType.ACTIVITY_STREAM_PHOTO.ordinal()] = 1;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$helpers$ImageType[ImageType.ACTIVITY_STREAM_COMMENT_PHOTO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$helpers$ImageType[ImageType.ACTIVITY_STREAM_THUMBNAIL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$helpers$ImageType[ImageType.ACTIVITY_STREAM_COMMENT_THUMBNAIL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$helpers$ImageType[ImageType.ACTIVITY_STREAM_THUMBNAIL_SMALL.ordinal()] = 5;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$helpers$ImageType[ImageType.USER_AVATAR.ordinal()] = 6;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$helpers$ImageType[ImageType.USER_AVATAR_THUMBNAIL.ordinal()] = 7;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$helpers$ImageType[ImageType.USER_AVATAR_THUMBNAIL_SMALL.ordinal()] = 8;
        } catch (NoSuchFieldError e) {

        }

        try {
            $SwitchMap$com$lo2$helpers$ImageType[ImageType.USER_BILLBOARD.ordinal()] = 9;
        } catch (NoSuchFieldError e) {

        }
    }
}
