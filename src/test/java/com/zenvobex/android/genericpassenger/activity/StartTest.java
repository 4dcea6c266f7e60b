/*
 * Checks that a launch through the splash screen with no stored session ends on the login screen.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;

import com.zenvobex.android.genericpassenger.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTest {
    @Test
    public void launchWithoutStoredSessionEndsOnLogin() {
        device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(LoginActivity.class, device.current().getClass());
    }
}
