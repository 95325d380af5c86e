/**
 * Checked exception that the FriendsDB delete methods throw when removal fails.
 */
class FriendNotDeletedException extends Exception {
    FriendNotDeletedException(String message) {
        super(message);
    }
}
