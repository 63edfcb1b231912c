// Stand-in for the Facebook SDK's HttpMethod (facebook-core), kept out of the build as a sign-in
// service that can't be had here: the method of a Graph request.
package com.facebook;

/**
 * Only GET here, unlike the SDK.
 */
public enum HttpMethod {
    GET
}
