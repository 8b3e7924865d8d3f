/*
 * Stand-in for the vendor TV SDK (the TV's middleware, a device): thrown while the TV service is
 * not bound.
 */
package com.syvovio.tvos.common.exception;

public class TVManagerNotInitException extends Exception {
    public TVManagerNotInitException(String message) {
        super(message);
    }
}
