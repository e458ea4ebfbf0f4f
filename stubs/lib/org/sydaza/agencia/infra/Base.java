/*
 * Stand-in for the maker's web infrastructure class org.sydaza.agencia.infra.Base, which is not served.
 */
package org.sydaza.agencia.infra;

import javax.servlet.http.HttpServletRequest;

public class Base {

    /** Address of the web application that serves the request: scheme://host[:port]/context. */
    public static String getUrlServidor(HttpServletRequest request) {
        String scheme = request.getScheme();
        int port = request.getServerPort();
        boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + request.getContextPath();
    }
}
