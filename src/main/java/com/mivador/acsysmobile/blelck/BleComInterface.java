package com.mivador.acsysmobile.blelck;

/**
 * Marks the screens that talk to BLE locks.
 */
public interface BleComInterface {
}
