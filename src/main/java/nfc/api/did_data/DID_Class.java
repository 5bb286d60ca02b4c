/*
 * Declares an empty class with no fields or methods.
 */
package nfc.api.did_data;

public class DID_Class {
}
