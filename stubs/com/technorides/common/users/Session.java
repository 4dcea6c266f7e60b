// Stand-in for the company's shared library (com.technorides.common): a server session token.
package com.technorides.common.users;

public class Session {
    public String token;

    public Session(String token) {
        this.token = token;
    }
}
