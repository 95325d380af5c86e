/**
 * Checked exception that addFriend throws when storing a contact fails.
 */
class FriendNotAddedException extends Exception {
    FriendNotAddedException(String message) {
        super(message);
    }
}
