/*
 * Stand-in for the JDK 1.4-era class com.sun.net.ssl.internal.ssl.Provider, gone since Java 9:
 * a provider that hands on to the JDK's SunJSSE.
 */
package com.sun.net.ssl.internal.ssl;

import java.security.Security;

public final class Provider extends java.security.Provider {

    public Provider() {
        super("SunJSSE", 17.0, "SunJSSE (stand-in of com.sun.net.ssl.internal.ssl.Provider)");
        putAll(Security.getProvider("SunJSSE"));
    }
}
