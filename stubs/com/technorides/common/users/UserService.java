// Stand-in for the company's shared library (com.technorides.common): the signed-in user's service.
package com.technorides.common.users;

public interface UserService {
    Session session();
    UserInfo userInfo();
}
