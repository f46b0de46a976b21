package com.quadefen.Jnpc;

import jaldero.ConnectJob;

class NpcMainClosure2
extends Thread {
private final NpcMain outer;

NpcMainClosure2(NpcMain outer, ConnectJob jobObj) {
this.outer = outer;
this.jobObj = jobObj;
}
  private final ConnectJob jobObj;
  public void run() {
    outer.m_jaldeRo.refresh(jobObj);
  }
}
