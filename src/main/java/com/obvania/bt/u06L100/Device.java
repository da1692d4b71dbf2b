package com.obvania.bt.u06L100;

import com.obvania.bt.BaseDevice;
import com.obvania.bt.IDevice;

/**
 * Returned by BaseDevice.GetDevice for this model; it decodes only what BaseDevice does.
 */
public class Device extends BaseDevice implements IDevice
{
}
