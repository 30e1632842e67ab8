/*
 * Stand-in for the maker's absent framework interface com.tmed.helper.AdapterHelperListener: what the host
 * engine answers to the HL7 adapter (configured forwards, own node name, forward-queue wake-up, named
 * outbound HL7 connections). The host implements it and publishes it through Hl7FQUtil.
 */
package com.tmed.helper;

import java.util.ArrayList;

public interface AdapterHelperListener {

    /** The SpiritHl7Forward objects configured for (connection, message type); null means a config error. */
    ArrayList getHl7ForwardMapFor(String hl7NetworkConnectionName, String msgType) throws Exception;

    /** Name of this node, stored as the creation node of queued forward orders. */
    String getArchiveDeviceHost();

    /** Wakes the forward-queue worker of the given group. */
    void notifyForwardManag(String forwardGroup);

    /** The outbound connection (a SpiritHL7ConnectionCfg) with that connection config name, or null. */
    Object getHl7Connection(String connCfgName) throws Exception;
}
