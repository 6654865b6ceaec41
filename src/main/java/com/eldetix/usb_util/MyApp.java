/*
 * Holds the one CH34x UART driver that UsbUtil creates, uses and clears.
 */
package com.eldetix.usb_util;

import android.app.Application;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

public class MyApp extends Application {
    public static CH34xUARTDriver driver;
}
