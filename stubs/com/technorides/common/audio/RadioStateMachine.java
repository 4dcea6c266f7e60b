// Stand-in for the company's shared library (com.technorides.common): the driver radio's triggers.
package com.technorides.common.audio;

public class RadioStateMachine {
    public enum Trigger { RECORD, END_RECORD, CANCEL_RECORD }
}
