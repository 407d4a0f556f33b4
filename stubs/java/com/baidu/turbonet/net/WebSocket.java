/*
 * Stand-in for the vendor network library com.baidu.turbonet, which no registry serves.
 * The SDK only holds a field of this type; the stand-in offers no web sockets.
 */
package com.baidu.turbonet.net;

public interface WebSocket {
}
