/*
 * Stand-in for the maker's XSI library: a call the user has on another device that can be pulled
 * to this one, known by the number to dial to pull it.
 */
package com.belrito.android.xsilibrary.core;

public class CallPullInfo {
    private final String number;

    public CallPullInfo(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
