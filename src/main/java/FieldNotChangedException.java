/**
 * Checked exception that carries only a message string to its caller.
 */
class FieldNotChangedException extends Exception {
    FieldNotChangedException(String message) {
        super(message);
    }
}
