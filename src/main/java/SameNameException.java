/**
 * Checked exception that carries only a message string to its caller.
 */
class SameNameException extends Exception {

    SameNameException(String message) {
        super(message);
    }
}
