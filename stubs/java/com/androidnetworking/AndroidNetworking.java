/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves:
 * only the members the app calls. Requests are real HTTP, see ANRequest.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder("GET", url);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder("POST", url);
    }
}
