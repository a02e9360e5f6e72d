/*
 * Joins the build constants into one version line, like "Web Studio Application version 2.3 (build
 * 6)", adding a bracketed extra tag when set.
 */
package com.qualabex.server;

public class BuildInfo
{

    public static String getFullVersion() {
        String result = BuildInfoConstants.BUILD_INFO_NAME + " version " + BuildInfoConstants.BUILD_INFO_VERSION
                + " (build " + BuildInfoConstants.BUILD_INFO_BUILD + ")";
        if (null != BuildInfoConstants.BUILD_INFO_EXTRA)
            result += (" [" + BuildInfoConstants.BUILD_INFO_EXTRA + "]");

        return result;
    }

}
