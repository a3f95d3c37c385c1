package com.priterex.android.essentialkit.features.cloudservices;

/**
 * Why values changed without the game setting them.
 */
public enum ExternalChangeReason {
    InitialSync,
    ServerSync,
    UserChange
}
