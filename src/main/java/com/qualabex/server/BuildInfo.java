package com.qualabex.server;

public class BuildInfo
{

    public static String getFullVersion() {
        String result = "Web Studio Application version 2.3 (build 6)";
        if (null != BuildInfoConstants.BUILD_INFO_EXTRA)
            result += (" [" + BuildInfoConstants.BUILD_INFO_EXTRA + "]");

        return result;
    }

}
