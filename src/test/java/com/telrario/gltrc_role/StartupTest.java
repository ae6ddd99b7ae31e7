package com.telrario.gltrc_role;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void launcherRoutesNewInstallToSignIn() throws Exception {
        Host.begin();
        Host.launch();
        LoginActivity login = Host.until(LoginActivity.class);
        assertTrue(Host.describe(login).contains("تسجيل الدخول"));
    }
}
