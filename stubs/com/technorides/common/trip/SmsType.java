// Stand-in for the company's shared library (com.technorides.common): the canned messages between driver and passenger.
package com.technorides.common.trip;

public enum SmsType {
    OK, WAIT, ON_MY_WAY, WAITING
}
