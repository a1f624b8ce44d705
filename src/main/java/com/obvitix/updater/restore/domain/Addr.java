package com.obvitix.updater.restore.domain;

/**
 * One address row of a backed-up MMS; type is the PDU header code as text ("137" from, "151" to).
 */
public class Addr {
    private String address;
    private String type;

    public Addr() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
