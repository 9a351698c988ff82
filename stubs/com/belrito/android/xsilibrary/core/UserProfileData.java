/*
 * Stand-in for the maker's XSI library: the signed-in user's profile as the XSI server gives it
 * (ids, name, e-mail, days until the password expires, as the server's text).
 */
package com.belrito.android.xsilibrary.core;

public class UserProfileData {
    private final String userId;
    private final String impId;
    private final String firstName;
    private final String lastName;
    private final String emailAddress;
    private final String passwordExpiresDays;

    public UserProfileData(String userId, String impId, String firstName, String lastName,
                           String emailAddress, String passwordExpiresDays) {
        this.userId = userId;
        this.impId = impId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailAddress = emailAddress;
        this.passwordExpiresDays = passwordExpiresDays;
    }

    public String getUserId() {
        return userId;
    }

    public String getImpId() {
        return impId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPasswordExpiresDays() {
        return passwordExpiresDays;
    }
}
