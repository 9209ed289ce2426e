/*
 * Marker interface with no methods, returned by the client connection-opening methods.
 */
package com.evmero;

public interface WSConnectionData {

}
