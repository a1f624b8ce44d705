package com.obvitix.updater.restore.domain;

import java.util.List;

/**
 * One backed-up MMS: its pdu row, its address rows and its parts.
 */
public class Mms {
    private Pdu pdu;
    private List<Addr> addrs;
    private List<Part> parts;

    public Mms() {
    }

    public Pdu getPdu() {
        return pdu;
    }

    public void setPdu(Pdu pdu) {
        this.pdu = pdu;
    }

    public List<Addr> getAddrs() {
        return addrs;
    }

    public void setAddrs(List<Addr> addrs) {
        this.addrs = addrs;
    }

    public List<Part> getParts() {
        return parts;
    }

    public void setParts(List<Part> parts) {
        this.parts = parts;
    }
}
