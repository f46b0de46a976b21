/*
 * Runs NpcMain's jaldeRo refreshAll on its own thread once started.
 */
package com.quadefen.Jnpc;

class RefreshAllThread extends Thread {
  private final NpcMain outer;

  RefreshAllThread(NpcMain outer) {
    this.outer = outer;
  }

  public void run() {
    outer.m_jaldeRo.refreshAll();
  }
}
