package com.telrario.gltrc_role;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static SharedPreferences session() {
        return Host.app().getSharedPreferences("login", 0);
    }

    @Test
    public void signInStoresTheSessionAndOpensHome() throws Exception {
        Host.begin();
        HomeActivity home = Host.signIn("9861012345", "25-12345");
        LoginActivity login = Host.last(LoginActivity.class);
        assertEquals("1001", session().getString("uid", null));
        assertEquals("25-12345", session().getString("carId", null));
        assertEquals("5", session().getString("headActivity", null));
        assertEquals("ct-1001-a8f3c2", session().getString("custom_token", null));
        assertEquals(login.token, session().getString("token", null));
        assertTrue(Host.toast(), Host.toast().contains("تم تسجيل الدخول بنجاح"));
        assertTrue(login.isFinishing());
        System.out.println(Host.describe(home));
    }
}
