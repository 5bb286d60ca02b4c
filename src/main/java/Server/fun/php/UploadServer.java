/*
 * Declares an empty class with no fields or methods.
 */
package Server.fun.php;

public class UploadServer {

}
