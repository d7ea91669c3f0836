/*
 * Narrows the USB-serial driver to the PL2303G product IDs and swaps its flow-control write;
 * everything else runs in the base class.
 */
package com.ralveza.io;

import android.content.Context;
import android.hardware.usb.UsbManager;

/**
 * A PL2303G adapter (067b:23A3, 067b:23D3): UsbSerialAPI with the chip's own flow-control register.
 */
public class PL2303gAPI extends UsbSerialAPI {

    public PL2303gAPI(UsbManager manager, Context context, String permissionAction) {
        super(manager, context, permissionAction);
    }

    @Override
    protected boolean isSupported(int vendorId, int productId) {
        // Replaces the base match entirely, so a plain 067b:2303 PL2303 is not accepted here.
        return vendorId == 0x067b && (productId == 0x23A3 || productId == 0x23D3);
    }

    @Override
    protected int setFlowControl(int flowControl) {
        return controlTransfer(0x40, 0x80, 0x0A, (flowControl != 0) ? 0xFA : 0xFF, null);
    }
}
