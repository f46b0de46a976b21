/*
 * Deletes a configuration key on a separate thread: the owning ConfigUpdate's handler removes it
 * first, then the main object is told that the key now has an empty value.
 */
package com.quadefen.Jnpc;

import com.quadefen.Jnpc.utl.TempThread;

import java.util.ArrayList;

// an emptied variable is deleted like ConfigUpdate.deleteVar does
class ConfigDeleteThread extends TempThread {
  private final ConfigUpdate outer;

  ConfigDeleteThread(ConfigUpdate outer, ArrayList arguments) {
    super(arguments);
    this.outer = outer;
  }

  public void run() {
    String key = (String) getArgument(0);
    outer.deleteKeyHandler(key);
    outer.m_mainObj.ConfigUpdate(key, "", (String) getArgument(2));
  }
}
