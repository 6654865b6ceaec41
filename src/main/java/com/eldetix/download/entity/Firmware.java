/*
 * Holds one entry of the server's firmware list as MainActivity parses it. It is Serializable so
 * that it can travel between screens as the "firmware_data" Intent extra, and its fields are set
 * only in the constructor.
 */
package com.eldetix.download.entity;

import java.io.Serializable;

/***
 * 服务器固件列表(firmware.json)中的一个固件
 */
public class Firmware implements Serializable {

    private String name;
    private String date;
    private String version;
    private String detail;

    public Firmware(String name, String date, String version, String detail) {
        this.name = name;
        this.date = date;
        this.version = version;
        this.detail = detail;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getVersion() {
        return version;
    }

    public String getDetail() {
        return detail;
    }
}
