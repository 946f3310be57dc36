package com.sandy.obr_ebm;

import android.app.Activity;
import android.os.Bundle;

import app.printer.SerialPrinter;

import io.flutter.plugin.common.MethodChannel;

/** The app's activity: it creates the handler of the printing method channel. */
public class MainActivity extends Activity {
    /** Handles the method channel's calls (the Flutter engine hands them here). */
    public MethodChannel.MethodCallHandler channelHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelHandler = new SerialPrinter(this);
    }
}
