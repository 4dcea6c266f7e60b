// Stand-in for the company's shared library (com.technorides.common): drives the radio (the caller hands one in).
package com.technorides.common.audio;

public interface RadioController {
    void operateRadio(RadioStateMachine.Trigger trigger);
}
