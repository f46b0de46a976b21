/*
 * Thread that stores a caller-supplied argument list, read back by index through getArgument.
 */
package com.quadefen.Jnpc.utl;

import java.util.ArrayList;

public class TempThread extends Thread{

    ArrayList args;

	  public TempThread(ArrayList argList) {
        args = argList;
	  }
    public Object getArgument(int index){
      return args.get(index);
    }


}
