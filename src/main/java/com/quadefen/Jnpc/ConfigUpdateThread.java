/*
 * Hands one configuration update, taken from the argument list as three strings, to the owning
 * ConfigUpdate's main object on a separate thread.
 */
package com.quadefen.Jnpc;

import com.quadefen.Jnpc.utl.TempThread;

import java.util.ArrayList;

class ConfigUpdateThread extends TempThread {
  private final ConfigUpdate outer;

  ConfigUpdateThread(ConfigUpdate outer, ArrayList arguments) {
    super(arguments);
    this.outer = outer;
  }

  public void run() {
    outer.m_mainObj.ConfigUpdate((String) getArgument(0), (String) getArgument(1), (String) getArgument(2));
  }
}
