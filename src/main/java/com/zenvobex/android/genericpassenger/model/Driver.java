/*
 * Turns recording requests into RadioStateMachine triggers (RECORD, END_RECORD, CANCEL_RECORD) and
 * passes them to the RadioController given at construction, which decides what each trigger does.
 */
package com.zenvobex.android.genericpassenger.model;

import com.technorides.common.audio.RadioController;
import com.technorides.common.audio.RadioStateMachine;

public class Driver {

    private RadioController mRadioController;

    public Driver(RadioController controller) {
        this.mRadioController = controller;
    }

    public void startRecording() {
        mRadioController.operateRadio(RadioStateMachine.Trigger.RECORD);
    }

    public void stopRecording() {
        mRadioController.operateRadio(RadioStateMachine.Trigger.END_RECORD);
    }

    public void cancelRecording() {
        mRadioController.operateRadio(RadioStateMachine.Trigger.CANCEL_RECORD);
    }
}
