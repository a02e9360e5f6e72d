/*
 * Jetty rewrite rule that redirects plain-HTTP requests to an HTTPS address with the same host,
 * path and query, optionally on a configured port. POST requests are matched but not redirected,
 * and requests already on HTTPS are not matched at all.
 */
package com.qualabex.lib;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.rewrite.handler.Rule;

public class HttpsRule extends Rule {

    private Integer port;

    public HttpsRule() {
        // Terminating: once matchAndApply returns non-null, later rules in the container are
        // skipped.
        setTerminating(true);
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String matchAndApply(String target, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        StringBuffer url = request.getRequestURL();
        if (!url.toString().startsWith("https")) {
            // Not redirected, yet the non-null return still counts as a match and halts later
            // rules.
            if (request.getMethod().equals("POST")) {
                return target;
            } else {
                URL u = new URL(url.toString());
                StringBuilder sb = new StringBuilder();
                sb.append("https://").append(u.getHost());
                if (port != null)
                    sb.append(':').append(port);

                sb.append(u.getPath());
                String q = request.getQueryString();
                if (q != null)
                    sb.append('?').append(q);

                response.sendRedirect(sb.toString());
                return target;
            }
        }
        else
            return null;
    }

}
