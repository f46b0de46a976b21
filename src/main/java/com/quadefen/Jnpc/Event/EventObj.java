/*
 * Plain mutable holder pairing an integer severity with two event strings, without behavior.
 */
package com.quadefen.Jnpc.Event;

public class EventObj {
    public int severity;
    public String evtString;
    public String orgEvtString;
}
