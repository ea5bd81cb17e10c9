package com.sonyericsson.dlna.hueyplugin;

/**
 * SemcResAttrs holds the protocol info and resolution of a resource
 */
public class SemcResAttrs {
    /**
     * ProtocolInfo
     */
    public String mProtocolInfo;

    /**
     * Resolution
     */
    public String mResolution;

    /**
     * Constructs a SemcResAttrs
     * @param protocolInfo protocoltInfo
     * @param resolution resolution
     */
    public SemcResAttrs(final String protocolInfo, final String resolution) {
        // Both values are stored as given, null included; the public fields can be reassigned
        // afterwards.
        this.mProtocolInfo = protocolInfo;
        this.mResolution = resolution;
    }
}
