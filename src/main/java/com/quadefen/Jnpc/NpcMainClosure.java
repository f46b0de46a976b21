package com.quadefen.Jnpc;

class NpcMainClosure extends Thread {
  private final NpcMain outer;

  NpcMainClosure(NpcMain outer) {
    this.outer = outer;
  }

  public void run() {
    outer.m_jaldeRo.refreshAll();
  }
}
