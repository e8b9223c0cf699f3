package com.lo2.helpers;

/**
 * Enum indicating the build type as well as the server environment corresponding to that build
 * type. It is primarily used in AppConfig for selecting the API endpoints.
 *
 */
public enum BuildType {
    LOCAL,
    DEV,
    STAGING,
    PREPROD,
    PROD;
}
