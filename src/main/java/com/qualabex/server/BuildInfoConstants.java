/*
 * Compile-time build identity read by BuildInfo; the extra tag is null, so no bracketed suffix
 * appears.
 */
package com.qualabex.server;

class BuildInfoConstants
{
    public static final String BUILD_INFO_NAME = "Web Studio Application";
    public static final String BUILD_INFO_VERSION = "2.3";
    public static final String BUILD_INFO_EXTRA = null;
    public static final int BUILD_INFO_BUILD = 6;

    private BuildInfoConstants() {
        //keep private
    }
}
