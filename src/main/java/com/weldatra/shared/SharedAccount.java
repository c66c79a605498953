/*
 * Plain mutable holder for one user name and password pair.
 */
package com.weldatra.shared;

public class SharedAccount {
    public String user;
    public String pass;

    public SharedAccount(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }

}
