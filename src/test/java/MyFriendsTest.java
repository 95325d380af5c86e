/*
 * Drives the MyFriends MIDlet end to end inside a headless MicroEmulator, acting as its user. Each
 * test starts the MIDlet, leaves the splash, then picks list entries, fills form items and fires
 * commands by their labels, checking the messages shown and the data the MIDlet's stores hold.
 * Every helper reaches the screen through current(), which first lets the display's queued events
 * run so that the screen a command leads to is in place. Commands and listeners are read with
 * reflection on Displayable. The field m is shared by all helpers, and startAgain() restarts
 * within the same emulator, so record stores carry over.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts MyFriends in MicroEmulator and plays the user's part on the screens it shows.
 */
public class MyFriendsTest {

    /**
     * Date.UTC counts years from 1900 and months from zero and returns UTC milliseconds, the form
     * that DateField.getDate().getTime() gives back and that the stores keep as decimal text.
     */
    static final long ZOE_BIRTHDAY = Date.UTC(90, 4, 4, 0, 0, 0);
    static final long BOB_BIRTHDAY = Date.UTC(101, 1, 3, 0, 0, 0);

    /**
     * The MIDlet under test, set again by started() on each start; tests read its friends, fields
     * and visibleFields directly.
     */
    MyFriends m;

    @Before
    public void start() throws Exception {
        // The manifest serves as the JAD properties, and the system class loader makes the
        // MIDlet's classes the ones this test sees, which the casts to MyFriends and
        // MyFriends.SplashCanvas rely on.
        Headless.main(new String[] { "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
                "--appclassloader", "system", "MyFriends" });
        started();
    }

    // waits for the splash of the MIDlet just started and leaves it with a key press
    void started() throws Exception {
        m = (MyFriends) MIDletBridge.getCurrentMIDlet();
        // Polls up to 200 times at 25 ms, about 5 s; if the splash never shows, the cast below
        // throws ClassCastException.
        for (int i = 0; i < 200 && !(current() instanceof MyFriends.SplashCanvas); i++) Thread.sleep(25);
        ((MyFriends.SplashCanvas) current()).keyPressed(Canvas.KEY_NUM5);
        // Pressing 5 on the splash must lead straight to the main list.
        assertSame(m.mainList, current());
    }

    // the next start of MyFriends in the same emulator, which keeps its record stores
    void startAgain() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // started() fetches the MIDlet from MIDletBridge again instead of keeping the old m.
        started();
    }

    @After
    public void exit() {
        // After Exit the friends store is null, as exitKeepsTheFriends asserts, so exit() is
        // skipped for a MIDlet that has already left.
        if (m.friends != null) m.exit();
    }

    // the screen shown once the events queued so far are handled
    Displayable current() throws InterruptedException {
        // callSerially runs the latch countdown only after the events queued before it; await
        // gives up after 5 s without failing and the screen current then is returned.
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(m).callSerially(handled::countDown);
        handled.await(5, TimeUnit.SECONDS);
        return Display.getDisplay(m).getCurrent();
    }

    /**
     * Invokes a no-argument method declared on Displayable by name with access checks off; used
     * for getCommands and getCommandListener.
     */
    static Object call(Displayable d, String method) throws Exception {
        Method get = Displayable.class.getDeclaredMethod(method);
        get.setAccessible(true);
        return get.invoke(d);
    }

    static Command command(Displayable d, String label) throws Exception {
        // Gives the first command whose label matches exactly, or null; press() turns null into a
        // failure naming the label and the screen title.
        for (Object c : (Vector<?>) call(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) return (Command) c;
        }
        return null;
    }

    // fires the command of the current screen that has this label
    void press(String label) throws Exception {
        Displayable d = current();
        Command command = command(d, label);
        assertNotNull(label + " on " + d.getTitle(), command);
        ((CommandListener) call(d, "getCommandListener")).commandAction(command, d);
    }

    // selects an entry of the current list as the select key does
    void choose(String entry) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // The listener gets SELECT_COMMAND and the list, so the entry selected here is the
                // one acted on.
                list.setSelectedIndex(i, true);
                ((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        // Matching is exact and case-sensitive; an absent entry fails the test.
        fail("no entry " + entry + " in " + list.getTitle());
    }

    /**
     * Items in form order; the current screen must be a Form, otherwise the cast throws.
     */
    ArrayList<Item> items() throws InterruptedException {
        ArrayList<Item> items = new ArrayList<Item>();
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) items.add(form.get(i));
        return items;
    }

    Item item(String label) throws InterruptedException {
        for (Item item : items()) {
            // Calling equals on the argument keeps items with a null label, such as the date
            // field, from throwing.
            if (label.equals(item.getLabel())) return item;
        }
        return null;
    }

    // MicroEmulator's DateField keeps its label to itself, so it is found by its type
    DateField date() throws InterruptedException {
        // Gives the first DateField or null; visibleFields relies on null when the birthday is
        // hidden.
        for (Item item : items()) {
            if (item instanceof DateField) return (DateField) item;
        }
        return null;
    }

    ArrayList<String> labels() throws InterruptedException {
        ArrayList<String> labels = new ArrayList<String>();
        for (Item item : items()) labels.add(item.getLabel());
        return labels;
    }

    String message() throws InterruptedException {
        // Message screens are forms whose first item is a StringItem with the text.
        return ((StringItem) items().get(0)).getText();
    }

    // Add friend from the main list; gives the message shown and goes back from it
    String add(String name, String phone, long birthday) throws Exception {
        // Needs the main list current; the chained add calls rely on Back from the message leading
        // to a screen where Add friend can be chosen again.
        choose("Add friend");
        ((TextField) item("First Name *")).setString(name);
        ((TextField) item("Phone")).setString(phone);
        // Zero leaves the date field untouched, so add("Ann", "555", 0) stores no birthday.
        if (birthday != 0) date().setDate(new Date(birthday));
        press("Add");
        String message = message();
        press("Back");
        return message;
    }

    /**
     * Reads the store directly and gives the first friend with that exact name, or null; in
     * getAll() index 2 holds the phone and index 3 the birthday as decimal milliseconds.
     */
    String[] stored(String name) {
        for (Object f : m.friends.getFriends()) {
            if (((Friend) f).getName().equals(name)) return ((Friend) f).getAll();
        }
        return null;
    }

    @Test
    public void startShowsTheMainList() throws Exception {
        // All four record stores exist once the MIDlet has started.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).containsAll(
                Arrays.asList("myfriends.db", "myfields.db", "myvisible.db", "MF")));
        List main = (List) current();
        assertEquals("MyFriends", main.getTitle());
        String[] entries = { "Add friend", "Friends report", "Edit friend", "Delete friend", "Settings", "Help", "About" };
        assertEquals(entries.length, main.size());
        for (int i = 0; i < entries.length; i++) assertEquals(entries[i], main.getString(i));
        assertNotNull(command(main, "Exit"));
    }

    @Test
    public void addFriend() throws Exception {
        assertEquals("Your friend was successfully added.", add("Ann", "555", 0));
        assertEquals("Your friend was successfully added.", add("Bob", "", BOB_BIRTHDAY));
        assertEquals("555", stored("Ann")[2]);
        assertEquals(BOB_BIRTHDAY + "", stored("Bob")[3]);
        choose("Add friend");
        press("Add");
        // The empty form is rejected, so the count below stays at the two friends added.
        assertEquals("You forgot to fill in the first field.", message());
        assertEquals(2, m.friends.countFriends());
    }

    @Test
    public void friendsReport() throws Exception {
        choose("Friends report");
        assertEquals("There are no friends in the phone's memory.", message());
        press("Back");
        add("Zoe", "555", ZOE_BIRTHDAY);
        add("adam", "", 0);
        add("Bob", "", 0);
        choose("Friends report");
        List report = (List) current();
        // Names are ordered by character code, so uppercase comes first: Bob, Zoe, then adam.
        assertEquals("Bob Zoe adam", report.getString(0) + " " + report.getString(1) + " " + report.getString(2));
        choose("Zoe");
        // The empty Last Name is left out of the report, and the trailing null label belongs to
        // the DateField.
        assertEquals(Arrays.asList("First Name", "Phone", null), labels());
        assertEquals("555", ((StringItem) item("Phone")).getText());
        assertEquals(ZOE_BIRTHDAY, date().getDate().getTime());
    }

    @Test
    public void editFriend() throws Exception {
        add("Ann", "555", 0);
        add("Bob", "", 0);
        choose("Edit friend");
        choose("Ann");
        ((TextField) item("Phone")).setString("777");
        press("Save");
        assertEquals("Your friend's details were successfully updated.", message());
        assertEquals(2, m.friends.countFriends());
        assertEquals("777", stored("Ann")[2]);
        press("Back");
        choose("Edit friend");
        choose("Ann");
        ((TextField) item("First Name *")).setString(" ");
        press("Save");
        assertEquals("You forgot to fill in the first field.", message());
        press("Back");
        // Cancel leaves the edit form without saving, so the phone stays 777 and no friend is
        // added.
        press("Cancel");
        assertEquals("777", stored("Ann")[2]);
        assertEquals(2, m.friends.countFriends());
    }

    @Test
    public void deleteFriends() throws Exception {
        for (String name : new String[] { "Dan", "Ann", "Cid", "Bob" }) add(name, "", 0);
        choose("Delete friend");
        press("Delete");
        // Delete with nothing selected only shows a message and removes nothing.
        assertEquals("No friends were selected for deleting.", message());
        press("Back");
        // The delete list is the form's first item and is sorted: Dan, Ann, Cid, Bob show as Ann,
        // Bob, Cid, Dan.
        ChoiceGroup friends = (ChoiceGroup) items().get(0);
        assertEquals("Ann", friends.getString(0));
        friends.setSelectedIndex(0, true);
        press("Delete");
        assertEquals("The selected friend was successfully deleted.", message());
        press("Back");
        choose("Delete friend");
        friends = (ChoiceGroup) items().get(0);
        // After Ann is gone the list is Bob, Cid, Dan, so indexes 0 and 2 pick Bob and Dan,
        // leaving only Cid.
        friends.setSelectedIndex(0, true);
        friends.setSelectedIndex(2, true);
        press("Delete");
        assertEquals("The 2 selected friends were successfully deleted.", message());
        assertEquals(1, m.friends.countFriends());
        assertNotNull(stored("Cid"));
    }

    @Test
    public void fieldsNames() throws Exception {
        add("Ann", "555", 0);
        choose("Settings");
        choose("Fields names");
        ((TextField) items().get(2)).setString("Mobile");
        press("Save");
        assertEquals("Changes finished successfully.", message());
        assertEquals("Mobile", m.fields.getFields().getAll()[2]);
        press("Back");
        choose("Fields names");
        ((TextField) items().get(1)).setString(" ");
        press("Save");
        assertEquals("You forgot to fill in the first field.", message());
        // The blank name is rejected and the stored field name is unchanged.
        assertEquals("Last Name", m.fields.getFields().getAll()[1]);
        press("Back");
        press("Cancel");
        press("Back");
        choose("Add friend");
        assertNotNull(item("Mobile"));
        press("Cancel");
        choose("Friends report");
        choose("Ann");
        // The stored phone now shows under the new field name.
        assertEquals("555", ((StringItem) item("Mobile")).getText());
    }

    @Test
    public void visibleFields() throws Exception {
        add("Zoe", "555", ZOE_BIRTHDAY);
        add("Bob", "", BOB_BIRTHDAY);
        choose("Settings");
        choose("Visible fields");
        List visible = (List) current();
        // Clears index 3 (Birthday) and sets index 4 (F4); the first name stays on the forms below
        // even with index 0 cleared.
        visible.setSelectedIndex(0, false);
        visible.setSelectedIndex(3, false);
        visible.setSelectedIndex(4, true);
        press("Save");
        assertEquals("Changes finished successfully.", message());
        // A hidden field is stored as "Not" at its index.
        assertEquals("Not", m.visibleFields.getFields().getAll()[3]);
        press("Back");
        press("Back");
        choose("Add friend");
        assertEquals(Arrays.asList("First Name *", "Last Name", "Phone", "F4"), labels());
        press("Cancel");
        assertEquals("Your friend was successfully added.", add("Ann", "", 0));
        choose("Edit friend");
        choose("Zoe");
        assertEquals(Arrays.asList("First Name *", "Last Name", "Phone", "F4"), labels());
        ((TextField) item("Phone")).setString("777");
        press("Save");
        assertEquals("Your friend's details were successfully updated.", message());
        // Saving with the birthday hidden keeps the birthday stored earlier.
        assertEquals(ZOE_BIRTHDAY + "", stored("Zoe")[3]);
        press("Back");
        choose("Friends report");
        choose("Zoe");
        assertEquals(Arrays.asList("First Name", "Phone"), labels());
        // With the birthday hidden the report has no DateField at all.
        assertNull(date());
    }

    @Test
    public void splashImage() throws Exception {
        choose("Settings");
        choose("Splash image");
        // Choosing an image shows the splash again and stores the entry's zero-based index, 2 for
        // image 3.
        choose("image 3");
        assertTrue(current() instanceof MyFriends.SplashCanvas);
        assertEquals(2, splashStored());
        MIDletBridge.getMIDletAccess(m).pauseApp();
        // Pause and resume bring back the image list instead of the splash.
        MIDletBridge.getMIDletAccess(m).startApp();
        assertEquals("image 3", ((List) current()).getString(2));
        press("Cancel");
        press("Back");
        press("Exit");
        // The stored choice outlives a restart in the same emulator.
        startAgain();
        press("Exit");
        assertEquals(2, splashStored());
    }

    @Test
    public void splashOutOfRangeFallsBackToTheFirst() throws Exception {
        press("Exit");
        RecordStore mf = RecordStore.openRecordStore("MF", false);
        // Record 1 of MF holds the splash index in one byte; 9 is past the image list, so the next
        // start writes back 0.
        mf.setRecord(1, new byte[] { 9 }, 0, 1);
        mf.closeRecordStore();
        startAgain();
        press("Exit");
        assertEquals(0, splashStored());
    }

    int splashStored() throws Exception {
        RecordStore mf = RecordStore.openRecordStore("MF", false);
        try {
            // The first byte of record 1 is widened to int for the comparison.
            return mf.getRecord(1)[0];
        } finally {
            mf.closeRecordStore();
        }
    }

    @Test
    public void helpAndAbout() throws Exception {
        choose("Help");
        assertEquals("Help", current().getTitle());
        assertTrue(message().startsWith("On the Main screen you can see the various options"));
        press("Back");
        choose("About");
        assertTrue(message().startsWith("MyFriends, \nversion 1.0.0\n"));
        assertTrue(message().contains("Developed by Example Software http://www.example.com/myfriends\n"));
    }

    @Test
    public void exitKeepsTheFriends() throws Exception {
        add("Ann", "555", 0);
        press("Exit");
        assertNull(m.friends);
        startAgain();
        choose("Friends report");
        assertEquals("Ann", ((List) current()).getString(0));
    }

    @Test
    public void pauseAndResume() throws Exception {
        choose("Help");
        Displayable help = current();
        MIDletBridge.getMIDletAccess(m).pauseApp();
        // Another screen is set while paused; startApp must bring back the Help screen regardless.
        Display.getDisplay(m).setCurrent(new Form("other"));
        MIDletBridge.getMIDletAccess(m).startApp();
        assertSame(help, current());
    }

    @Test
    public void friendsDBRules() throws Exception {
        // A separate store, opened apart from the running MIDlet.
        FriendsDB db = new FriendsDB("rules.db");
        assertEquals(Arrays.asList("First Name", "Last Name", "Phone", "Birthday", "F4"),
                Arrays.asList(db.getFields().getAll()).subList(0, 5));
        // A Friend is built from 15 strings, one per field.
        String[] friend = new String[15];
        Arrays.fill(friend, "");
        friend[0] = "Ann";
        db.addFriend(new Friend(friend));
        assertEquals("Ann", db.getFields().getAll()[0]);
        friend[0] = "ann";
        db.addFriend(new Friend(friend));
        // An unknown id yields null rather than throwing.
        assertNull(db.getFriendById(99));
        // Name lookup is case-sensitive: "ann" is stored too, yet only one match is found.
        assertEquals(1, db.getFriendsByName("Ann").size());
        // Deleting "ann" removes only the lowercase friend, leaving Ann.
        db.delFriendsByName("ann");
        assertEquals(1, db.countFriends());
        assertEquals(0, db.getFriendsByName("ann").size());
    }
}
