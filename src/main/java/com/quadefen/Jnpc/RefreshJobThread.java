/*
 * Runs the jaldeRo refresh for one connect job, given at construction, on its own thread when
 * started.
 */
package com.quadefen.Jnpc;

import jaldero.ConnectJob;

class RefreshJobThread
extends Thread {
private final NpcMain outer;

RefreshJobThread(NpcMain outer, ConnectJob jobObj) {
this.outer = outer;
this.jobObj = jobObj;
}
  private final ConnectJob jobObj;
  public void run() {
    outer.m_jaldeRo.refresh(jobObj);
  }
}
