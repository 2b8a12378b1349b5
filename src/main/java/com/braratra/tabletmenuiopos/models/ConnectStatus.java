/*
 * A connection state with three values: connected, not connected or failed.
 */
package com.braratra.tabletmenuiopos.models;

public enum ConnectStatus {
    Connect, NotConnect, ConnectError
}
