package com.renladex.instafreebie;

import android.app.Activity;

import com.renladex.instafreebie.modules.login.LoginActivity;
import com.renladex.instafreebie.modules.permissions.PermissionsActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTestBase {

    @Test
    public void firstRunOpensPermissionsIntro() {
        Activity splash = launch();
        idle(3000);
        assertEquals(PermissionsActivity.class, next(splash).getClass());
    }
}
