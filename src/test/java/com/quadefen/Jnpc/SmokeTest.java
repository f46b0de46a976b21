package com.quadefen.Jnpc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class SmokeTest {
  @Test
  void connects() throws Exception {
    Jnpc.startConnected(new String[0]);
    ConfigClient c = Jnpc.root();
    assertEquals("127.0.0.1", c.get("AGENT_ADDR1"));
  }
}
