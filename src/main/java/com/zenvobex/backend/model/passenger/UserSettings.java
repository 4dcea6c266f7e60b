package com.zenvobex.backend.model.passenger;

/**
 * The user's own profile values (as edited in settings), kept and saved by the passenger service.
 */
public class UserSettings {
    public String firstName;
    public String lastName;
    public String phone;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
