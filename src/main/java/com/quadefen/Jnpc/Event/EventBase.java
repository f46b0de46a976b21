/*
 * Plain data holder with public fields: uid, model, ip, controller name and an untyped list of
 * event objects.
 */
package com.quadefen.Jnpc.Event;

import java.util.ArrayList;

public class EventBase {
    public int uid;
    public String model;
    public String ip;
    public String ctlName;
    public ArrayList evtObjs = new ArrayList();
}
