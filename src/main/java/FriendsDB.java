/*
 * Keeps Friend contacts in a MIDP RecordStore, one record per contact, with the record ID becoming
 * the Friend's id when it is read back. Each read or delete enumerates every record with no filter
 * or ordering and decodes each one into a Friend, then searches, counts or deletes from that list,
 * destroying the enumeration in finally. The constructor opens the store, and close must be called
 * when finished. Read methods print errors and return a fallback value, while add and delete
 * methods wrap failures in their own exceptions.
 */
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class FriendsDB {

    private RecordStore rs = null;
    /**
     * Set to true only when the constructor had to create the store.
     */
    boolean firstTime = false;

    FriendsDB(String recordStoreName) throws Exception {
        try {
            // First tries to open an existing store; if none exists, the second call creates it.
            // Any other failure propagates out of the constructor.
            rs = RecordStore.openRecordStore(recordStoreName, false);
        } catch (RecordStoreNotFoundException e) {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            firstTime = true;
        }
    }

    // add friend to db
    void addFriend(Friend friend) throws Exception {
        try {
            byte[] friendByte = friend.toBytes();
            // The new record ID from addRecord is dropped, so the passed Friend keeps its old id.
            rs.addRecord(friendByte, 0, friendByte.length);
        } catch (Exception e) {
            // Any failure, including a null from toBytes, becomes FriendNotAddedException, and the
            // cause is lost.
            throw new FriendNotAddedException("Friend adding failed.");
        }
    }

    Friend getFriendById(int id) throws Exception {
        RecordEnumeration re = null;
        Vector fv = new Vector();
        Friend fr = null;
        try {
            // A null filter and comparator give all records in unspecified order, and false means
            // the enumeration is not updated as the store changes.
            re = rs.enumerateRecords(null, null, false);
            while(re.hasNextElement()) {
                int recId = re.nextRecordId();
                byte[] buf = rs.getRecord(recId);
                fv.addElement(new Friend(recId,buf));
            }
            // Linear search; with no matching id, or after an error, the method returns null.
            for(int i =0; i < fv.size(); i++) {
                if(((Friend)fv.elementAt(i)).getId() == id) {
                    return (Friend)fv.elementAt(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return of a match.
            if(re != null) { re.destroy(); }
        }
        return fr;
    }

    Vector getFriends() {
        RecordEnumeration re = null;
        Vector fv = new Vector();
        try {
            re = rs.enumerateRecords(null, null, false);
            while(re.hasNextElement()) {
                int recId = re.nextRecordId();
                byte[] buf = rs.getRecord(recId);
                fv.addElement(new Friend(recId,buf));
            }
            // If reading fails partway, the catch prints the error and the method returns the
            // friends decoded before it.
            return fv;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(re != null) { re.destroy(); }
        }
        return fv;
    }

    void delFriendsByName(String name) throws Exception {
        RecordEnumeration re = null;
        Vector fv = new Vector();
        try {
            re = rs.enumerateRecords(null, null, false);
            while(re.hasNextElement()) {
                int recId = re.nextRecordId();
                byte[] buf = rs.getRecord(recId);
                fv.addElement(new Friend(recId,buf));
            }
            for(int i =0; i < fv.size(); i++) {
                // Matching is exact and case-sensitive, so every record with that first field is
                // removed. Deletion starts only after enumeration ends.
                if(((Friend)fv.elementAt(i)).getName().equals(name)) {
                    rs.deleteRecord(((Friend)fv.elementAt(i)).getId());
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            // Records deleted before the failure stay deleted.
            throw new FriendNotDeletedException("Friend deleting failed.");
        } finally {
            if(re != null) { re.destroy(); }
        }
    }

    Vector getFriendsByName(String name) throws Exception {
        RecordEnumeration re = null;
        Vector fv = new Vector();
        Friend fr = null;
        try {
            re = rs.enumerateRecords(null, null, false);
            while(re.hasNextElement()) {
                int recId = re.nextRecordId();
                byte[] buf = rs.getRecord(recId);
                fr = new Friend(recId,buf);
                // Only exact, case-sensitive name matches are added; an empty Vector means none
                // matched.
                if(fr.getName().equals(name))
                    fv.addElement(new Friend(recId,buf));
            }
            return fv;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(re != null) { re.destroy(); }
        }
        return fv;
    }

    // returns the first stored record, or default field labels if none can be read
    Friend getFields() throws Exception {
        // Default labels, with indexes four to fourteen named "F4" through "F14".
        String f_arg[] = new String[15];
        f_arg[0] = "First Name";
        f_arg[1] = "Last Name";
        f_arg[2] = "Phone";
        f_arg[3] = "Birthday";
        for(int i = 4; i < 15; i++) {
            f_arg[i] = "F" + i;
        }
        Friend fr = new Friend(f_arg);
        RecordEnumeration re = null;
        try {
            re = rs.enumerateRecords(null, null, false);
            // On an empty store nextRecordId throws, so the catch falls through and the default
            // labels are returned.
            int recId = re.nextRecordId();
            byte[] buf = rs.getRecord(recId);
            return new Friend(recId,buf);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(re != null) { re.destroy(); }
        }
        return fr;
    }

    // delete friend
    void delFriendById(int id) throws Exception {
        RecordEnumeration re = null;
        Vector fv = new Vector();
        try {
            re = rs.enumerateRecords(null, null, false);
            while(re.hasNextElement()) {
                int recId = re.nextRecordId();
                byte[] buf = rs.getRecord(recId);
                fv.addElement(new Friend(recId,buf));
            }
            for(int i =0; i < fv.size(); i++) {
                if(((Friend)fv.elementAt(i)).getId() == id) {
                    // When no record has this id, nothing is deleted and no exception is thrown.
                    rs.deleteRecord(((Friend)fv.elementAt(i)).getId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new FriendNotDeletedException("Friend deleting failed.");
        } finally {
            if(re != null) { re.destroy(); }
        }
    }

    void delAllFriends() throws Exception {
        RecordEnumeration re = null;
        Vector fv = new Vector();
        try {
            re = rs.enumerateRecords(null, null, false);
            while(re.hasNextElement()) {
                int recId = re.nextRecordId();
                byte[] buf = rs.getRecord(recId);
                fv.addElement(new Friend(recId,buf));
            }
            for(int i =0; i < fv.size(); i++) {
                // Deletes every collected record ID; a failure midway leaves the remaining records
                // in place.
                rs.deleteRecord(((Friend)fv.elementAt(i)).getId());
            }
        } catch (Exception e) {

            e.printStackTrace();
            throw new FriendNotDeletedException("Friend deleting failed.");
        } finally {
            if(re != null) { re.destroy(); }
        }
    }

    // get number of friends
    int countFriends() throws Exception {
        RecordEnumeration re = null;
        Vector fv = new Vector();
        int friendNum = 0;
        try {
            re = rs.enumerateRecords(null, null, false);
            while(re.hasNextElement()) {
                int recId = re.nextRecordId();
                byte[] buf = rs.getRecord(recId);
                fv.addElement(new Friend(recId,buf));
            }
            // The count comes from decoding every record, so an unreadable store yields zero.
            return fv.size();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(re != null) { re.destroy(); }
        }
        return friendNum;
    }

    void close() {
        try {
            // Errors are printed, not thrown, and the store field still refers to the closed
            // store.
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
