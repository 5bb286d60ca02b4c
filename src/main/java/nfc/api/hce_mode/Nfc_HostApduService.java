/*
 * Declares an empty class with no fields, constructors or methods.
 */
package nfc.api.hce_mode;

public class Nfc_HostApduService
{
}
