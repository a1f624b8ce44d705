/*
 * A mutable holder of fourteen message-related values, twelve of them ints or strings set
 * positionally by the full constructor. The rest are set by setters and read through getters.
 * Nothing is validated or derived.
 */
package com.obvitix.updater.restore.domain;

public class Pdu {
    /**
     * Not a constructor parameter, so it stays 0 until setId is called.
     */
    private int id;
    private int msgbox;
    /**
     * Stored as a String, so ordering or arithmetic on it is left to callers.
     */
    private String date;
    private String sub;
    private String ct_t;
    private int read;
    private String m_cls;
    private int m_type;
    private int m_size;
    private int pri;
    private int rr;
    private int d_rpt;
    private String m_id;
    private String tr_id;

    /**
     * Leaves all int fields 0 and all String fields null.
     */
    public Pdu() {
    }

    /**
     * Takes every field except id, in declaration order; read, m_type, m_size, pri, rr and d_rpt
     * are adjacent ints, so a misplaced argument compiles silently.
     */
    public Pdu(int msgbox, String date, String sub, String ct_t, int read, String m_cls, int m_type, int m_size, int pri, int rr, int d_rpt, String m_id, String tr_id) {
        this.msgbox = msgbox;
        this.date = date;
        this.sub = sub;
        this.ct_t = ct_t;
        this.read = read;
        this.m_cls = m_cls;
        this.m_type = m_type;
        this.m_size = m_size;
        this.pri = pri;
        this.rr = rr;
        this.d_rpt = d_rpt;
        this.m_id = m_id;
        this.tr_id = tr_id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMsgbox() {
        return msgbox;
    }

    public void setMsgbox(int msgbox) {
        this.msgbox = msgbox;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getCt_t() {
        return ct_t;
    }

    public void setCt_t(String ct_t) {
        this.ct_t = ct_t;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public String getM_cls() {
        return m_cls;
    }

    public void setM_cls(String m_cls) {
        this.m_cls = m_cls;
    }

    public int getM_type() {
        return m_type;
    }

    public void setM_type(int m_type) {
        this.m_type = m_type;
    }

    public int getM_size() {
        return m_size;
    }

    public void setM_size(int m_size) {
        this.m_size = m_size;
    }

    public int getPri() {
        return pri;
    }

    public void setPri(int pri) {
        this.pri = pri;
    }

    public int getRr() {
        return rr;
    }

    public void setRr(int rr) {
        this.rr = rr;
    }

    public int getD_rpt() {
        return d_rpt;
    }

    public void setD_rpt(int d_rpt) {
        this.d_rpt = d_rpt;
    }

    public String getM_id() {
        return m_id;
    }

    public void setM_id(String m_id) {
        this.m_id = m_id;
    }

    public String getTr_id() {
        return tr_id;
    }

    public void setTr_id(String tr_id) {
        this.tr_id = tr_id;
    }
}
