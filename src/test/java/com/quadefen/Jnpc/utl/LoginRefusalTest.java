package com.quadefen.Jnpc.utl;

import static org.junit.jupiter.api.Assertions.*;

import com.quadefen.Jnpc.ConfigClient;
import com.quadefen.Jnpc.Jnpc;
import com.quadefen.Jnpc.NpcMain;

import java.util.HashMap;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

// ICQ and MSN with an empty password: after their retries, a service status notice (16, offline)
// to the logged-in root client, and the module stays off
public class LoginRefusalTest {
  @Test
  void emptyPasswordGoesOffline() throws Exception {
    Msn.RETRY_TIME = 1;
    Jnpc.start(new String[] { "ICQ_SEVERITY=1", "ICQ_NUMBER=111111", "ICQ_PASSWORD=", "ICQ_RECIPIENT1=222222,1",
        "MSN_SEVERITY=1", "MSN_USERNAME=jnpc@example.com", "MSN_PASSWORD=", "MSN_RECIPIENT1=admin@example.com,1" });
    ConfigClient c = Jnpc.root();
    assertEquals(0, c.setModule(7, true));
    // 1 instead of 3 retries, 10 s apart
    java.lang.reflect.Field f = NpcMain.class.getDeclaredField("m_serviceMap");
    // m_serviceMap is private and static in NpcMain, hence reflection; it is read after module 7
    // is on.
    f.setAccessible(true);
    ((Icq2k) ((HashMap) f.get(null)).get("ICQ")).RETRY_COUNT = 1;
    // MSN: 3 tries, 1 s apart; its notice comes after this answer
    assertEquals(0, c.setModule(8, true));
    // A set, since the ICQ and MSN notices may arrive in either order.
    HashSet notices = new HashSet();
    notices.add(ConfigClient.describe(c.next()));
    notices.add(ConfigClient.describe(c.next()));
    HashSet expected = new HashSet();
    expected.add("module 7 offline: ICQ login of 111111 refused: empty password");
    // The MSN stub's loginError("911") appears here as err.911.
    expected.add("module 8 offline: MSN login err.911 - Authentication failed");
    assertEquals(expected, notices);
    assertEquals(0, c.moduleStatus(7));
    assertEquals(0, c.moduleStatus(8));
  }
}
