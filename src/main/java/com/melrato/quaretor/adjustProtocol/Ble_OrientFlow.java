/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.melrato.quaretor.adjustProtocol;

public class Ble_OrientFlow {
}
