/*
 * Stand-in for the maker's XSI library: the person or number a call or chat is aimed at, with
 * the directory fields the app reads and writes. Serializable because the app puts lists of
 * targets into Bundles.
 */
package com.belrito.android.xsilibrary.calls;

import java.io.Serializable;

public class CallTarget implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userId;
    private String number;
    private String extension;
    private String firstName;
    private String lastName;
    private String email;
    private String title;
    private String department;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDepartment(String department) {
        this.department = department;
    }
}
