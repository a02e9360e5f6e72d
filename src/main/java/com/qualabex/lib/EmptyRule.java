/*
 * Jetty rewrite rule that changes nothing: it returns the target as given, counting as a match,
 * and never stops later rules from running.
 */
package com.qualabex.lib;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.rewrite.handler.Rule;

public class EmptyRule extends Rule {

    public EmptyRule() {
        setTerminating(false);
    }

    public String matchAndApply(String target, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        return target;
    }

}
