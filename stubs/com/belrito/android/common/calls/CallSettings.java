/*
 * Stand-in for the maker's common calling library: the user's call settings the telephony
 * platform places calls with: the outgoing call option (3 = VoIP, as the app reads it; 0 until
 * set) and the user's own phone number. Kept in memory for the process.
 */
package com.belrito.android.common.calls;

public class CallSettings {
    private static CallSettings instance;

    private int outgoingCallOption;
    private String ownPhoneNumber;

    public static synchronized CallSettings getInstance() {
        if (instance == null) {
            instance = new CallSettings();
        }
        return instance;
    }

    public synchronized int getOutgoingCallOption() {
        return outgoingCallOption;
    }

    public synchronized void setOutgoingCallOption(int outgoingCallOption) {
        this.outgoingCallOption = outgoingCallOption;
    }

    public synchronized String getOwnPhoneNumber() {
        return ownPhoneNumber;
    }

    public synchronized void setOwnPhoneNumber(String ownPhoneNumber) {
        this.ownPhoneNumber = ownPhoneNumber;
    }
}
