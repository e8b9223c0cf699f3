/*
 * Kinds of image the helpers tell apart: activity stream photos, thumbnails and comment images,
 * plus user avatars, their thumbnails and the billboard.
 */
package com.lo2.helpers;

public enum ImageType {
    ACTIVITY_STREAM_PHOTO,
    ACTIVITY_STREAM_THUMBNAIL,
    ACTIVITY_STREAM_THUMBNAIL_SMALL,
    ACTIVITY_STREAM_COMMENT_PHOTO,
    ACTIVITY_STREAM_COMMENT_THUMBNAIL,
    USER_AVATAR,
    USER_AVATAR_THUMBNAIL,
    USER_BILLBOARD,
    USER_AVATAR_THUMBNAIL_SMALL
}
