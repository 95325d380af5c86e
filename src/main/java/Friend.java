/*
 * Holds one contact as fifteen string fields, keeping the first field as its name, and converts
 * the fields to and from bytes. initialize reads fifteen strings with readUTF, and toBytes writes
 * them with writeUTF in the same order, so both must change together for stored records to stay
 * readable. Only the constructor that takes an id sets it; every other instance reports zero.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Friend {

    private long time;
    private String name;
    private String str;
    private String[] fieldStr = new String[15];
    private int id;

    // when creating new friend from field values
    Friend(String[] friendstr) {
        // The caller's array is kept rather than copied, and it needs at least fifteen entries for
        // toString and toBytes.
        fieldStr = friendstr;
        name = fieldStr[0];
    }

    // when extracting data from DataBase
    Friend(byte[] friendBytes) {
        initialize(friendBytes);
    }

    // when extracting data from DataBase
    Friend(int id, byte[] friendBytes) {
        this.id = id;
        initialize(friendBytes);
    }

    public String toString() {
        String all = "";
        // Joins all fifteen fields with ", ", so fields "Ann", "Lee" and so on give "Ann, Lee,
        // ..."; a null field prints as "null".
        for(int i = 0; i < 15; i++) {
            all += (i > 0 ? ", " : "") + fieldStr[i];
        }
        return all;
    }

    int getId() {
        return id;
    }

    long getTime() {
        return time;
    }

    String getName() {
        return name;
    }

    /**
     * Returns the internal array itself, so a caller's edits change this Friend.
     */
    String[] getAll() {
        return fieldStr;
    }

    // get friend variables from bytes
    public void initialize(byte[] friendBytes) {
        ByteArrayInputStream input = null;
        DataInputStream dataInput = null;
        try {
            input = new ByteArrayInputStream(friendBytes);
            dataInput = new DataInputStream(input);
            // If the bytes hold fewer than fifteen strings, readUTF throws, later fields stay null
            // and name is not assigned.
            for(int i =0; i < 15; i++) {
               fieldStr[i] = dataInput.readUTF();
            }
            name = fieldStr[0];
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try{
                input.close();
                dataInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // turn variables into bytes
    public byte[] toBytes() {
        byte[] friend = null;
        ByteArrayOutputStream output = null;
        DataOutputStream dataOutput = null;
        try {
            output = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(output);
            for(int i = 0; i < 15; i++) {
                // A null field, or one longer than 65535 encoded bytes, makes writeUTF throw, and
                // the method then returns null.
                dataOutput.writeUTF(fieldStr[i]);
            }
            friend = output.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                output.close();
                dataOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return friend;
    }
}
