/*
 * Plain data holder for an API response string, a username and a voucher code, kept in public
 * mutable fields.
 */
package org.linphone.navigation;

public class User {
    //vars
    public String api_response;
    public String username;
    public String vouchercode;

    public User()
    {}

    public User(String api_response,String username, String vouchercode) {
        this.api_response=api_response;
        this.username = username;
        this.vouchercode = vouchercode;
    }
}
