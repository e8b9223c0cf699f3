package com.lo2.helpers;

/**
 * A parsed favourite payload: the key of the marked message, whether it is a photo, and whether it
 * is now a favourite (kept on the client).
 */
public class PhotoInfo {
    public String messageId;
    public boolean isPhoto;
    public boolean keepOnClient;

    public PhotoInfo() {
    }
}
