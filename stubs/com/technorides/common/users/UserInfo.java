// Stand-in for the company's shared library (com.technorides.common): the signed-in user's details.
package com.technorides.common.users;

public class UserInfo {
    public String email, password, rtaxi, id, rtaxiId, firstName, lastName, phone;

    public String getEmail() { return email; }
    public String getPassword() { return password; }
    public String getRtaxi() { return rtaxi; }
    public String getId() { return id; }
    public String getRtaxiId() { return rtaxiId; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getPhone() { return phone; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
}
