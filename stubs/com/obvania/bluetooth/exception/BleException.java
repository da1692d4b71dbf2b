// Stand-in for the BLE library's error type (stubs/: no registry serves the library).
package com.obvania.bluetooth.exception;

public class BleException extends Exception {

    public BleException(String message) {
        super(message);
    }
}
