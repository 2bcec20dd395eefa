/*
 * HttpClient sets its LoggingInterceptor to BASIC, so only request and status lines are printed.
 */
package com.code.cardvpn.net.interceptor.logging;

/**
 * How much LoggingInterceptor prints: NONE nothing, BASIC the request and status lines, HEADERS
 * also the headers, BODY also the bodies.
 */
public enum Level {
    NONE,
    BASIC,
    HEADERS,
    BODY
}
