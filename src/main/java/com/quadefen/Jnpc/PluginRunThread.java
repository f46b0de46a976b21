/*
 * Runs a command line as a separate process in a given directory, both taken from the argument
 * list held by TempThread (index 0 the directory, index 1 the command), and reads its output to
 * the end; any failure is printed, not thrown.
 */
package com.quadefen.Jnpc;

import com.quadefen.Jnpc.utl.TempThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

class PluginRunThread extends TempThread {
  private final NpcMain outer;

  PluginRunThread(NpcMain outer, ArrayList arguments) {
    super(arguments);
    this.outer = outer;
  }

  public void run() {
    File dir = (File) getArgument(0);
    String commandLine = (String) getArgument(1);

    try
    {
      System.out.println(commandLine);
      Process p = Runtime.getRuntime().exec(commandLine, null, dir);

      // Reading until end of stream keeps the child from blocking on a full output pipe.
      BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

      // drain the process output
      while( input.readLine() != null ) {
      }

      input.close();
    }
    catch(Exception err) {
      err.printStackTrace();
    }
  }
}
