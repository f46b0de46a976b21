/*
 * Creates an empty .npcrun file in the working directory, leaving an existing one as is; if
 * creation throws, it prints the error and exits with status 1.
 */
package com.quadefen.Jnpc;

import java.io.File;
import java.io.IOException;

public class NpcMainStop {
	public static void main(String[] args) {
		File tempfile = new File(".npcrun");
		try {
			tempfile.createNewFile();
		} 
		catch (IOException ex) {
			System.err.println("Cannot create .npcrun: " + ex.getMessage());
			System.exit(1);
		}
	}
}
