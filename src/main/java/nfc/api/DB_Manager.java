/*
 * Declares an empty public class with no fields or methods.
 */
package nfc.api;

public class DB_Manager {
}
