/*
 * A phone address book that keeps friend records of 15 text fields each. Field 0 is required and
 * field 3 holds a birthday as a millisecond count. Records, field labels and per-field visibility
 * live in three FriendsDB stores, and the chosen splash picture index lives in a one-byte record
 * store. startApp builds the main menu on a background thread, and then commandAction drives every
 * screen, telling screens apart by which Displayable sent the command. currentDisplayable is the
 * screen in use, and nextDisplayable is where the shared message screen returns. SplashCanvas
 * reads currentDisplayable when it closes, so that field must be set before a splash is shown.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class MyFriends extends MIDlet implements CommandListener {
    private final String APP_VERSION =
            "version " + getAppProperty("MIDlet-Version");
    final String APP_NAME = getAppProperty("MIDlet-Name");
    private final String APP_SPLASH = "/MyFriendsSplash";
    private final String ABOUT_STR =  APP_NAME + ", " +
        "\nversion " + getAppProperty("MIDlet-Version") + "\n" +
        "Copyright 2003 Example Software, Ltd. All rights reserved." +
        " Developed by " + getAppProperty("MIDlet-Vendor") + " " + getAppProperty("MIDlet-Info-URL")+"\n" +
        "Software is provided \"AS IS\" without warranty of any kind. " +
        "In no event, shall we be liable for any claim, damages or " +
        "other liability.";
    private final String HELP_STR = "On the Main screen you can see the various options " +
"this application offers. Please select 'Add friend' to add a new friend's " +
"record. Please select 'Friends Report' to get a detailed list of your friends " +
"(lexicography sorted). When getting your friends list, you can select a friend " +
"to see his/her record. Please select 'Delete friend' to remove a specific " +
"friend's record from the phone. Please select 'Setting' to get the setting " +
"possibilities. The setting possibilities include the possibility to " +
"change field names ('Field names'). Changing a field name will effect " +
"all of the records. The setting possibilities also include the possibility " +
"to decide which are the fields that will be visible and which won't. As with " +
"setting fields name, setting the visibility effects all of the records. " +
"The setting possibilities also include the possibility " +
"to change the image of the splash screen ('Splash image').";
    private final String OUT_OF_MEM =
            "There is not enough memory to complete this operation. Press OK to exit the application.";
    private final String FRIEND_ADDED =
            "Your friend was successfully added.";
    private final String FRIEND_EDITED =
            "Your friend's details were successfully updated.";
    private final String ITEM_NOT_ADDED =
            "Friend adding failed.";
    private final String TYPE_ADDED =
            "Category adding succeeded.";
    private final String ITEM_DEL_0 =
            "No friends were selected for deleting.";
    private final String ITEM_DEL_1 =
            "The selected friend was successfully deleted.";
    private final String ITEM_DEL_2 =
            "selected friends were successfully deleted.";
    private final String NO_ITEMS =
            "There are no friends in the phone's memory.";
    private final String NO_SUM =
            "You forgot to fill in the first field.";
    private final String RESET_STR =
            "As the result of this action all the friends between the selected dates will be deleted.";
    private final String ITEM_NOT_DELETED =
            "Friend deleting failed.";
    private final String ERROR =
        "Error reaching saved data.";
    private final String WAIT_STR =
            "This action might take time. Please be patient.";
    private final String FIELD_CHANGED =
            "Changes finished successfully.";
    private final String NO_FIELDS =
            "You are not allowed to choose this name. ";
    private final String NO_VIS =
            "You are not allowed to change this fields' visibility. ";

    /**
     * Birthday read from dateDF by the Add and Save handlers; its getTime() value becomes field 3
     * as a decimal string.
     */
    Date date;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used to cut the current time down to the start of its
     * day.
     */
    private static final long MILLIS_IN_DAY = 24L * 60L * 60L * 1000L;
    private Display display;
    /**
     * Screen that startApp restores after a pause and that a dismissed splash returns to; each
     * navigation step updates it before calling setCurrent.
     */
    Displayable currentDisplayable;
    /**
     * Screen the message form returns to when Back is pressed; it is set before a message is shown
     * and reset to mainList once used.
     */
    private Displayable nextDisplayable;
    List mainList;
    private Form loadingForm;
    private Form addFriendForm;
    private Form changeFieldsForm;
    private Form deleteFriendForm;
    private List reportList;
    private List visibleList;
    private List settingsList;
    private List imagesList;
    private Form aboutForm;
    private Form helpForm;
    private Form messageForm;
    private Form reportForm;
    private Form editFriendForm;
    SplashCanvas splashCanvas;
    /**
     * Friend records; vecFriends is reloaded from it after every add, delete or edit.
     */
    FriendsDB friends;
    /**
     * Holds one record whose 15 strings are the field labels copied into fieldName.
     */
    FriendsDB fields;
    /**
     * Holds one record whose 15 strings are copied into visible; any entry longer than 3
     * characters counts as shown.
     */
    FriendsDB visibleFields;
    private Friend newFriend;
    Gauge gauge;
    private Thread thread;
    private Command exitCommand;
    private Command nextCommand;
    private Command aboutCommand;
    private Command okCommand;
    private Command backCommand;
    private Command helpCommand;
    private Command deleteCommand;
    private Command addCommand;
    private Command editCommand;
    private Command saveCommand;
    private Command cancelCommand;
    Alert alertMemError;
    private Alert messageAlert;
    private Alert errorAlert;
    /**
     * Input boxes for the add and edit forms, rebuilt each time a form is built; index 3 is
     * created but never appended, because dateDF stands in for it.
     */
    private TextField[] fieldTF = new TextField[15];
    private DateField dateDF;
    private TextField[] fieldNameTF = new TextField[15];
    /**
     * Trimmed values read from fieldTF when a friend is added or saved; they become the new
     * Friend.
     */
    private String[] fieldStr = new String[15];
    /**
     * Labels for the 15 fields, index-aligned with fieldTF, fieldStr and visible.
     */
    String[] fieldName = new String[15];
    /**
     * Visibility flags per field: "Visible" (7 characters) shows a field and "Not" (3 characters)
     * hides it, since the code tests length() > 3.
     */
    String[] visible = new String[15];
    private ChoiceGroup friendsCGCopy;
    /**
     * Names of vecFriends in the same sorted order; they feed the report list and the delete
     * choice group.
     */
    private String[] friendsArray;
    Vector vecFriends;
    private Vector vecFields;
    /**
     * Checked state per row of the delete choice group, indexed like vecFriends because both come
     * from the same sorted vector.
     */
    boolean[] selectedArray;
    boolean friendsToBeDeleted;
    /**
     * True when the report list was opened from "Edit friend", so that a picked row opens the edit
     * form rather than the read-only report.
     */
    boolean bEdit;
    /**
     * Index of the splash picture, appended to APP_SPLASH to name the resource; for example, 2
     * gives "/MyFriendsSplash2.png".
     */
    private int splash;
    /**
     * Store id of the friend being edited; Save deletes the record with this id before adding the
     * changed one.
     */
    private int id;

    public MyFriends() {
    }

    /**
     * destroyApp runs first, so the splash choice is saved and the stores are closed before the
     * platform is told the MIDlet has ended.
     */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Pauses the MIDlet.
     */
    public void pauseApp() {
        // Remembers the screen in use so startApp can restore it after a pause. A splash is left
        // out, because dismissing it shows the screen remembered before it.
        if (currentDisplayable != mainList && !(display.getCurrent() instanceof SplashCanvas)) {
            currentDisplayable = display.getCurrent();
        }
    }

    /**
     * Starts the MIDlet.
     */
    public void startApp() {
        // display is null only on the first start, because destroyApp clears it; any later call is
        // a resume after pauseApp and just shows the remembered screen again.
        if (display == null) {
            display = Display.getDisplay(this);
            loadingForm = new Form("Loading...");
            // The gauge runs from 0 to 6, one step per stage of the start-up work below, so it is
            // full when the main list is ready.
            gauge = new Gauge("Please wait", false, 6, 0);

            loadingForm.append( gauge );
            gauge.setValue(0);
            currentDisplayable = loadingForm;
            display.setCurrent(currentDisplayable);

            // Opening the stores and loading data can be slow, so the work runs off the UI thread
            // while the loading form and its gauge stay on screen.
            thread = new Thread() {
                public void run() {
                try{
                    exitCommand = new Command("Exit", Command.EXIT, 5);
                    nextCommand = new Command("Next", Command.OK, 4);
                    aboutCommand = new Command("About", Command.HELP, 5);
                    okCommand = new Command("OK", Command.OK, 4);
                    backCommand = new Command("Back", Command.BACK, 2);
                    helpCommand = new Command("Help", Command.HELP, 5);
                    deleteCommand = new Command("Delete", Command.OK, 4);
                    addCommand = new Command("Add", Command.OK, 4);
                    editCommand = new Command("Edit", Command.OK, 4);
                    saveCommand = new Command("Save", Command.OK, 4);
                    cancelCommand = new Command("Cancel", Command.BACK, 2);
                    gauge.setValue(1);

                    friends = new FriendsDB("myfriends.db");
                    gauge.setValue(2);

                    fields = new FriendsDB("myfields.db");
                    // Field labels must be loaded before any form is built, because every form
                    // reads fieldName by index 0 to 14.
                    fieldName = fields.getFields().getAll();
                    gauge.setValue(3);

                    visibleFields = new FriendsDB("myvisible.db");
                    visible = visibleFields.getFields().getAll();
                    gauge.setValue(4);

                    // loadSplash sets splash before SplashCanvas is built below, which then picks
                    // its image from that index.
                    loadSplash();

                    vecFriends = friends.getFriends();
                    gauge.setValue(5);

                    mainList = new List(APP_NAME, List.IMPLICIT, new String[] { "Add friend", "Friends report", "Edit friend", "Delete friend", "Settings", "Help", "About" }, null);
                    mainList.addCommand(exitCommand);
                    mainList.setCommandListener(MyFriends.this);
                    gauge.setValue(6);

                    // currentDisplayable must be mainList before the canvas is created, because
                    // the canvas shows itself at once and, when dismissed, shows
                    // currentDisplayable.
                    currentDisplayable = mainList;
                    splashCanvas = new SplashCanvas( MyFriends.this );
                } catch ( OutOfMemoryError e ) {
                    e.printStackTrace();

                    // The alert is only built, not shown; exit() follows at once and ends the
                    // MIDlet.
                    alertMemError = new Alert( "Out of memory...", OUT_OF_MEM, null, AlertType.ERROR );
                    alertMemError.setTimeout( Alert.FOREVER );
                    exit();
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
                }
            };
            thread.start();
        } else {
            display.setCurrent(currentDisplayable);
        }
    }

    /**
     * The edit flag decides what a pick in the list does later in commandAction. vecFriends is
     * sorted in place by name with a bubble sort, so row k of the list is vecFriends element k.
     * commandAction relies on this when it maps getSelectedIndex() back to a Friend id.
     */
    private Displayable getReportList(boolean edit) {
        bEdit = edit;
        int i;
        int size = vecFriends.size();

        // commandAction has not yet changed currentDisplayable (still mainList), so Back on the
        // message returns to the main menu.
        if ( size == 0 ) {
            nextDisplayable = currentDisplayable;
            return getMessageForm( NO_ITEMS );
        }

        int j;

        if ( size > 1 ) {
            if ( vecFriends.size() != 2 ) {
                // Each pass moves the largest remaining name to position i+1. For example,
                // "Bob","Al","Cy": with i=1, Bob and Al swap to give Al,Bob,Cy, and Bob against Cy
                // stays; with i=0 nothing moves.
                for ( i = vecFriends.size() - 2; i >= 0; --i ) {
                    for ( j = 0; j <= i; ++j ) {
                        // String.compareTo orders by character code, so uppercase letters sort
                        // before lowercase ones.
                        if ( ((Friend)vecFriends.elementAt(j)).getName().compareTo( ((Friend)vecFriends.elementAt(j+1)).getName() ) > 0 ) {
                            Object friend = vecFriends.elementAt(j);
                            vecFriends.setElementAt( vecFriends.elementAt(j+1), j );
                            vecFriends.setElementAt( friend, j+1 );
                        }
                    }
                }
            } else {
                // With exactly two friends, one compare-and-swap puts them in order.
                if ( ((Friend)vecFriends.elementAt(0)).getName().compareTo( ((Friend)vecFriends.elementAt(1)).getName() ) > 0 ) {
                    Object friend = vecFriends.elementAt(0);
                    vecFriends.setElementAt( vecFriends.elementAt(1), 0 );
                    vecFriends.setElementAt( friend, 1 );
                }
            }
        }

        // Built after sorting so the names line up index for index with vecFriends.
        friendsArray = new String[vecFriends.size()];

        for ( i = 0; i < friendsArray.length; ++i ) {
            friendsArray[i] = ((Friend)vecFriends.elementAt(i)).getName();
        }

        // The list is rebuilt on every call, so commandAction's identity check against reportList
        // matches only the latest one.
        reportList = new List("Friends Report", List.IMPLICIT, friendsArray, null);
        reportList.addCommand(backCommand);
        reportList.setCommandListener(this);

        return reportList;
    }

    // Shared message screen; the message is removed again when the user goes back
    private Form getMessageForm( String msg ) {
        // One form is created once and reused for every message, so each appended message must be
        // removed again, which the message branch of commandAction does.
        if ( messageForm == null ) {
            messageForm = new Form( APP_NAME );
            messageForm.addCommand( backCommand );
            messageForm.setCommandListener( this );
        }
        messageForm.append( msg );
        return messageForm;
    }

    /**
     * Built once on first use and kept, since its text never changes.
     */
    private Form getAboutForm() {
        if ( aboutForm == null ) {
            aboutForm = new Form("About");
            aboutForm.append( ABOUT_STR );
            aboutForm.addCommand( backCommand );
            aboutForm.setCommandListener(this);
        }
        return aboutForm;
    }

    private Form getHelpForm() {
        if ( helpForm == null ) {
            helpForm = new Form("Help");
            helpForm.append( HELP_STR );
            helpForm.addCommand( backCommand );
            helpForm.setCommandListener( this );
        }
        return helpForm;
    }

    /**
     * The form is kept between uses, but its single choice group is replaced each time so the
     * checkboxes match the current, freshly sorted vecFriends.
     */
    private Form getDeleteFriendForm() {
        if ( deleteFriendForm == null ) {
            deleteFriendForm = new Form("Delete Friend");
            deleteFriendForm.addCommand( deleteCommand );
            deleteFriendForm.addCommand( cancelCommand );
            deleteFriendForm.setCommandListener(this);
        }

        int i;
        int size = vecFriends.size();

        if ( size == 0 ) {
            nextDisplayable = currentDisplayable;
            return getMessageForm( NO_ITEMS );
        }

        int j;

        // Same in-place name sort as getReportList; row k of the choice group and selectedArray[k]
        // then refer to vecFriends element k.
        if ( size > 1 ) {
            if ( vecFriends.size() != 2 ) {
                for ( i = vecFriends.size() - 2; i >= 0; --i ) {
                    for ( j = 0; j <= i; ++j ) {
                        if ( ((Friend)vecFriends.elementAt(j)).getName().compareTo( ((Friend)vecFriends.elementAt(j+1)).getName() ) > 0 ) {
                            Object friend = vecFriends.elementAt(j);
                            vecFriends.setElementAt( vecFriends.elementAt(j+1), j );
                            vecFriends.setElementAt( friend, j+1 );
                        }
                    }
                }
            } else {
                if ( ((Friend)vecFriends.elementAt(0)).getName().compareTo( ((Friend)vecFriends.elementAt(1)).getName() ) > 0 ) {
                    Object friend = vecFriends.elementAt(0);
                    vecFriends.setElementAt( vecFriends.elementAt(1), 0 );
                    vecFriends.setElementAt( friend, 1 );
                }
            }
        }

        friendsArray = new String[vecFriends.size()];

        for ( i = 0; i < friendsArray.length; ++i ) {
            friendsArray[i] = ((Friend)vecFriends.elementAt(i)).getName();
        }

        // Removes the old choice group, the form's only item, before appending the new one, so the
        // form never holds two lists.
        if ( deleteFriendForm.size() > 0 ) {
            deleteFriendForm.delete(0);
            friendsCGCopy = null;
        }

        friendsCGCopy = new ChoiceGroup("", Choice.MULTIPLE, friendsArray, null);
        deleteFriendForm.append(friendsCGCopy);

        return deleteFriendForm;
    }

    /**
     * Builds a fresh form on each call, so commandAction's identity check matches only this
     * instance and old input is dropped. Field 0's label gets " *" to mark it as required.
     */
    private Form getAddFriendForm() {
        addFriendForm = null;
        addFriendForm = new Form( "Add Friend" );

        // All 15 text fields and the Birthday date field are always created, even hidden ones,
        // because the Add handler reads every fieldTF entry and dateDF.
        for ( int i = 0; i < 15; ++i ) {
            if ( i == 0 ) fieldTF[i] = new TextField(fieldName[i] + " *", "", 50, TextField.ANY);
            else fieldTF[i] = new TextField(fieldName[i], "", 50, TextField.ANY);

            // A field is shown when its visibility string is longer than 3 characters; index 3
            // enters the branch even when hidden so that dateDF still exists.
            if ( visible[i].length() > 3 || i == 3 ) {
                if ( i != 3 )
                    addFriendForm.append(fieldTF[i]);
                else {
                    dateDF = new DateField("Birthday", DateField.DATE);
                    if ( visible[i].length() > 3 ) addFriendForm.append(dateDF);
                    dateDF.setInputMode( DateField.DATE );
                    long millis = System.currentTimeMillis();
                    // Subtracting the remainder gives the start of the current day in UTC. For
                    // example, 100,000,000 ms minus 100,000,000 % 86,400,000 = 13,600,000 gives
                    // 86,400,000.
                    long midnight = millis - millis % MILLIS_IN_DAY;
                    dateDF.setDate(new Date( midnight ));
                }
            }
        }

        addFriendForm.addCommand( addCommand );
        addFriendForm.addCommand( cancelCommand );

        addFriendForm.setCommandListener( this );

        return addFriendForm;
    }

    /**
     * str holds the friend's 15 stored strings and fills the text boxes in index order. str[3]
     * must parse as a long, because it becomes the birthday date; a parse failure is caught by the
     * report-list branch of commandAction, which then leaves the list on screen.
     */
    private Form getEditFriendForm( String[] str ) {

        editFriendForm = null;
        editFriendForm = new Form( "Edit Friend" );

        for ( int i = 0; i < 15; ++i ) {
            if ( i == 0 ) fieldTF[i] = new TextField(fieldName[i] + " *", str[i], 50, TextField.ANY);
            else fieldTF[i] = new TextField(fieldName[i], str[i], 50, TextField.ANY);

            if ( visible[i].length() > 3 || i == 3 ) {
                if ( i != 3 )
                    editFriendForm.append(fieldTF[i]);
                else {
                    dateDF = new DateField("Birthday", DateField.DATE);
                    if ( visible[i].length() > 3 ) editFriendForm.append(dateDF);
                    long millis = Long.parseLong(str[i]);
                    dateDF.setDate(new Date ( millis ) );
                }
            }
        }

        editFriendForm.addCommand( saveCommand );
        editFriendForm.addCommand( cancelCommand );

        editFriendForm.setCommandListener( this );

        return editFriendForm;
    }

    /**
     * Shows all 15 labels as editable boxes, with no visibility filter, so that every field can be
     * renamed.
     */
    private Form getChangeFieldsForm() {
        changeFieldsForm = null;
        changeFieldsForm = new Form( "Changes" );

        for ( int i = 0; i < 15; ++i ) {
            fieldNameTF[i] = new TextField("", fieldName[i], 30, TextField.ANY);
            changeFieldsForm.append(fieldNameTF[i]);
        }

        changeFieldsForm.addCommand( saveCommand );
        changeFieldsForm.addCommand( cancelCommand );

        changeFieldsForm.setCommandListener( this );

        return changeFieldsForm;
    }

    /**
     * Read-only view showing only fields that are both non-empty and visible. Field 3 is shown as
     * a DateField built from its millisecond string instead of as plain text.
     */
    private Form getReportForm( String[] str ) {
        reportForm = null;
        reportForm = new Form( "Friend" );

        StringItem[] tempSI = new StringItem[15];

        for ( int i = 0; i < 15; ++i ) {
            if ( str[i].length() > 0 && visible[i].length() > 3) {
                // For index 3 this StringItem is built but never appended; the date field below
                // takes its place.
                tempSI[i] = new StringItem(fieldName[i], str[i]);

                if ( i != 3 )
                    reportForm.append( tempSI[i] );
                else {
                    dateDF = new DateField( fieldName[i], DateField.DATE);
                    reportForm.append(dateDF);
                    long millis = Long.parseLong(str[i]);
                    dateDF.setDate(new Date ( millis ) );
                }
            }
        }

        reportForm.addCommand(cancelCommand);
        reportForm.setCommandListener(this);

        return reportForm;
    }

    /**
     * The multiple-choice list starts from the 15 labels. Item 0 is then swapped for the same
     * label with " *" so the required field is marked, and each row is checked where its
     * visibility string is longer than 3 characters.
     */
    private List getVisibleList() {
        visibleList = null;
        visibleList = new List( "Visible fields", List.MULTIPLE, fieldName, null );
        visibleList.delete(0);
        visibleList.insert( 0, fieldName[0] + " *", null);

        for ( int i = 0; i < 15; ++i ) {
            if ( visible[i].length() > 3 )
                visibleList.setSelectedIndex(i, true);
            else visibleList.setSelectedIndex(i, false);
        }

        visibleList.addCommand( saveCommand );
        visibleList.addCommand( cancelCommand );

        visibleList.setCommandListener( this );

        return visibleList;
    }

    /**
     * Rebuilt on each call, and the labels here are the exact strings that commandAction compares
     * against to pick a settings screen.
     */
    private List getSettingsList() {
        settingsList = null;

        String[] items = new String[ 3 ];
        items[0] = "Fields names";
        items[1] = "Visible fields";
        items[2] = "Splash image";

        settingsList = new List( "Settings", List.IMPLICIT, items, null );
        settingsList.addCommand( backCommand );
        settingsList.setCommandListener( this );

        return settingsList;
    }

    /**
     * Row k selects splash picture k, which is "/MyFriendsSplash" + k + ".png"; only indices 0 to
     * 4 can be picked here.
     */
    private List getImagesList() {
        imagesList = null;

        String[] items = new String[ 5 ];
        items[0] = "image 1";
        items[1] = "image 2";
        items[2] = "image 3";
        items[3] = "image 4";
        items[4] = "image 5";

        imagesList = new List( "Settings", List.IMPLICIT, items, null );
        imagesList.addCommand( cancelCommand );
        imagesList.setCommandListener( this );

        return imagesList;
    }

    /**
     * Handles the commands of all screens.
     */
    public void commandAction(Command command, Displayable displayable) {
        // If free heap is under 20,000 bytes, a collection is requested before new screens are
        // built.
        if (Runtime.getRuntime().freeMemory() < 20000L) System.gc();

        // Branches test the sending screen by identity. Screens rebuilt on each visit only match
        // their newest instance, and a field still null never matches.
        if ( displayable == helpForm || displayable == aboutForm ) {
            currentDisplayable = mainList;
            display.setCurrent(currentDisplayable);
        }
        else if ( displayable == messageForm ) {
            // Removes the message added by getMessageForm so the next message starts on an empty
            // form.
            if (messageForm.size() > 0) messageForm.delete(0);
            currentDisplayable = nextDisplayable;
            // Reset so a later message that does not set a target returns to the main menu.
            nextDisplayable = mainList;
            display.setCurrent(currentDisplayable);
        }
        else if (displayable== mainList) {
            if (command == exitCommand) {
                exit();
            }
            else if (mainList.getString(mainList.getSelectedIndex()).equals("Add friend")) {
                currentDisplayable = getAddFriendForm();
                display.setCurrent(currentDisplayable);
            }
            else if (mainList.getString(mainList.getSelectedIndex()).equals("Friends report")) {
                currentDisplayable = getReportList(false);
                display.setCurrent(currentDisplayable);
            }
            else if (mainList.getString(mainList.getSelectedIndex()).equals("Edit friend")) {
                currentDisplayable = getReportList(true);
                display.setCurrent(currentDisplayable);
            }
            else if (mainList.getString(mainList.getSelectedIndex()).equals("Delete friend")) {
                currentDisplayable = getDeleteFriendForm();
                display.setCurrent(currentDisplayable);
            }
            else if (mainList.getString(mainList.getSelectedIndex()).equals("Settings")) {
                currentDisplayable = getSettingsList();
                display.setCurrent(currentDisplayable);
            }
            else if (mainList.getString(mainList.getSelectedIndex()).equals("Help")) {
                currentDisplayable = getHelpForm();
                display.setCurrent(currentDisplayable);
            }
            else if (mainList.getString(mainList.getSelectedIndex()).equals("About")) {
                currentDisplayable = getAboutForm();
                display.setCurrent(currentDisplayable);
            }
            else if (mainList.getString(mainList.getSelectedIndex()).equals("Exit")) {
                exit();
            }
        } else if ( displayable == addFriendForm ) {
            if (command == addCommand) {

                for ( int i = 0; i < 15; ++i )
                    fieldStr[i] = fieldTF[i].getString().trim();

                // The birthday always comes from dateDF, even when that field is hidden, so field
                // 3 always holds a millisecond count and the text box at index 3 is ignored.
                date = null;
                date = dateDF.getDate();
                fieldStr[3] = date.getTime()+"";

                // The first field is required. Pointing nextDisplayable at the add form makes Back
                // return to it with the typed values still there.
                if ( fieldStr[0].equals("") ) {
                    nextDisplayable = currentDisplayable;
                    currentDisplayable = getMessageForm( NO_SUM );
                    display.setCurrent(currentDisplayable);
                    return;
                }

                try {
                    newFriend = new Friend( fieldStr );
                    friends.addFriend( newFriend );
                    // The list is reloaded from the store so that report, edit and delete screens
                    // see the new friend.
                    vecFriends = friends.getFriends();
                    
                    nextDisplayable = mainList;
                    currentDisplayable = getMessageForm( FRIEND_ADDED );
                    display.setCurrent(currentDisplayable);
                } catch ( OutOfMemoryError e ) {
                    e.printStackTrace();
                    alertMemError = new Alert( "Out of memory...", OUT_OF_MEM, null, AlertType.ERROR );
                    alertMemError.setTimeout( Alert.FOREVER );
                    exit();
                }catch ( FriendNotAddedException e ) {
                    currentDisplayable = getMessageForm( ITEM_NOT_ADDED );
                    nextDisplayable = mainList;
                    display.setCurrent(currentDisplayable);
                } catch ( Exception e ) {
                    e.printStackTrace();
                    nextDisplayable = mainList;
                    currentDisplayable = getMessageForm(ERROR);
                    display.setCurrent(currentDisplayable);
                }
            } else if ( command == cancelCommand ) {
                // back to main list
                currentDisplayable = mainList;
                display.setCurrent(currentDisplayable);
            }
        } else if ( displayable == changeFieldsForm ) {
            boolean flag = false;
            if (command == saveCommand) {

                // Every label is read first and only then checked. An empty label stops the save,
                // but fieldName has already taken the new values, so forms built later in this
                // session use them.
                for ( int i = 0; i < 15; ++i ) {
                    fieldName[i] = fieldNameTF[i].getString().trim();
                    if ( fieldName[i].equals("") )
                        flag = true;
                }

                if ( flag ) {
                    flag = false;
                    nextDisplayable = currentDisplayable;
                    currentDisplayable = getMessageForm( NO_SUM );
                    display.setCurrent(currentDisplayable);
                    return;
                }

                try {
                    Friend newField = new Friend( fieldName );
                    // Field labels are held as a single record, so the old one is removed before
                    // the new set is added.
                    fields.delAllFriends();
                    fields.addFriend( newField );
                    
                    // Back on the confirmation returns to the settings menu rather than the main
                    // menu.
                    nextDisplayable = settingsList;
                    currentDisplayable = getMessageForm( FIELD_CHANGED );
                    display.setCurrent(currentDisplayable);
                } catch ( OutOfMemoryError e ) {
                    e.printStackTrace();
                    alertMemError = new Alert( "Out of memory...", OUT_OF_MEM, null, AlertType.ERROR );
                    alertMemError.setTimeout( Alert.FOREVER );
                    exit();
                } catch ( Exception e ) {
                    e.printStackTrace();
                    nextDisplayable = mainList;
                    currentDisplayable = getMessageForm(ERROR);
                    display.setCurrent(currentDisplayable);
                }
            } else if ( command == cancelCommand ) {
                currentDisplayable = settingsList;
                display.setCurrent(currentDisplayable);
            }
        } else if ( displayable == deleteFriendForm ) {
            if (command == deleteCommand) {

                selectedArray = new boolean[vecFriends.size()];
                int selectionCount = 0;
                // Fills one flag per row of the choice group; the array is sized from vecFriends,
                // which has the same length because the group was built from it.
                friendsCGCopy.getSelectedFlags(selectedArray);
                int i;

                for (i = 0; i < vecFriends.size(); ++i) {
                    if (selectedArray[i] == true)
                        ++selectionCount;
                }

                if (selectionCount == 0) {
                    // Back on this message returns to the still-open delete form so the user can
                    // check rows.
                    nextDisplayable = deleteFriendForm;
                    currentDisplayable = getMessageForm( ITEM_DEL_0  );
                    display.setCurrent(currentDisplayable);
                    return;
                }

                try {
                    int counter = 0;
                    // Deletes by each record's stored id, not by list position. vecFriends stays
                    // unchanged during the loop, so index i keeps matching selectedArray[i].
                    for (i = 0; i < vecFriends.size(); ++i) {
                        if (selectedArray[i] == true) {
                            friends.delFriendById(((Friend)vecFriends.elementAt(i)).getId());
                            ++counter;
                        }
                    }

                    vecFriends = friends.getFriends();

                    // The counter picks the wording; for example, three deletions read "The 3
                    // selected friends were successfully deleted."
                    if (counter == 1) {
                        nextDisplayable = mainList;
                        currentDisplayable = getMessageForm( ITEM_DEL_1  );
                    } else {
                        nextDisplayable = mainList;
                        currentDisplayable = getMessageForm( "The " + counter + " " + ITEM_DEL_2 );
                    }

                    display.setCurrent(currentDisplayable);
                } catch ( OutOfMemoryError e ) {
                    e.printStackTrace();
                    alertMemError = new Alert( "Out of memory...", OUT_OF_MEM, null, AlertType.ERROR );
                    alertMemError.setTimeout( Alert.FOREVER );
                    exit();
                } catch ( FriendNotDeletedException e ) {
                    currentDisplayable = getMessageForm( ITEM_NOT_DELETED );
                    nextDisplayable = mainList;
                    display.setCurrent(currentDisplayable);
                } catch ( Exception e ) {
                    e.printStackTrace();
                    nextDisplayable = mainList;
                    currentDisplayable = getMessageForm(ERROR);
                    display.setCurrent(currentDisplayable);
                }
            } else if ( command == cancelCommand ) {
                // back to main list
                currentDisplayable = mainList;
                display.setCurrent(currentDisplayable);
            }
        } else if (displayable== reportList) {
            // back to main list
            if (command == backCommand) {
                currentDisplayable = mainList;
                display.setCurrent(currentDisplayable);
            }
            else {
                if ( bEdit ) {
                    try {
                        // The list row index maps to vecFriends because getReportList sorted the
                        // vector in the same order as the rows. The id is kept so Save can delete
                        // this record before adding the changed one.
                        id = ((Friend)vecFriends.elementAt(
                            reportList.getSelectedIndex())).getId();
                        String[] str = friends.getFriendById(id).getAll();
                        // Field 0 is replaced with the name shown in the list row.
                        str[0] = reportList.getString(reportList.getSelectedIndex());

                        editFriendForm = getEditFriendForm( str );
                        currentDisplayable = editFriendForm;
                        display.setCurrent(currentDisplayable);
                    } catch ( Exception e ) {

                    }
                } else {
                    try {
                        String[] str = friends.getFriendById(((Friend)vecFriends.elementAt(
                            reportList.getSelectedIndex())).getId()).getAll();
                        str[0] = reportList.getString(reportList.getSelectedIndex());

                        reportForm = getReportForm( str );
                        currentDisplayable = reportForm;
                        display.setCurrent(currentDisplayable);
                    } catch ( Exception e ) {

                    }
                }
            }
        } else if ( displayable == editFriendForm ) {
            if (command == saveCommand) {

                // Same reading and first-field check as the Add handler; Back on the warning
                // returns to the edit form with its values kept.
                for ( int i = 0; i < 15; ++i )
                    fieldStr[i] = fieldTF[i].getString().trim();

                date = null;
                date = dateDF.getDate();
                fieldStr[3] = date.getTime()+"";

                if ( fieldStr[0].equals("") ) {
                    nextDisplayable = currentDisplayable;
                    currentDisplayable = getMessageForm( NO_SUM );
                    display.setCurrent(currentDisplayable);
                    return;
                }

                // The old record is removed by id first, and any failure in that step is ignored,
                // so the changed friend is still added below as a new record.
                try {
                    friends.delFriendById( id );
                    vecFriends = friends.getFriends();
                } catch ( Exception e ) {

                }

                try {
                    newFriend = new Friend( fieldStr );
                    friends.addFriend( newFriend );
                    vecFriends = friends.getFriends();

                    nextDisplayable = mainList;
                    currentDisplayable = getMessageForm( FRIEND_EDITED );
                    display.setCurrent(currentDisplayable);
                } catch ( OutOfMemoryError e ) {
                    e.printStackTrace();
                    alertMemError = new Alert( "Out of memory...", OUT_OF_MEM, null, AlertType.ERROR );
                    alertMemError.setTimeout( Alert.FOREVER );
                    exit();
                } catch ( FriendNotAddedException e ) {
                    currentDisplayable = getMessageForm( ITEM_NOT_ADDED );
                    nextDisplayable = mainList;
                    display.setCurrent(currentDisplayable);
                } catch ( Exception e ) {
                    e.printStackTrace();
                    nextDisplayable = mainList;
                    currentDisplayable = getMessageForm(ERROR);
                    display.setCurrent(currentDisplayable);
                }
            } else if ( command == cancelCommand ) {
                currentDisplayable = mainList;
                display.setCurrent(currentDisplayable);
            }
        } else if ( displayable == reportForm ) {
            currentDisplayable = mainList;
            display.setCurrent(currentDisplayable);
        } else if ( displayable == visibleList ) {
            // Save and any other command that is not Cancel store the checked rows.
            if (command != cancelCommand) {
                for ( int i = 0; i < 15; ++i ) {
                    if ( visibleList.isSelected(i) ) {
                        visible[i] = "Visible";
                    }
                    else {
                        // Row 0 is never set to "Not", so the required first field stays as it was
                        // whenever it is unchecked.
                        if ( i != 0 ) visible[i] = "Not";
                    }
                }

                try {
                    // Visibility is stored as one 15-string record, replacing the previous one.
                    Friend newField = new Friend( visible );
                    visibleFields.delAllFriends();
                    visibleFields.addFriend( newField );

                    nextDisplayable = settingsList;
                    currentDisplayable = getMessageForm( FIELD_CHANGED );
                    display.setCurrent(currentDisplayable);
                } catch ( OutOfMemoryError e ) {
                    e.printStackTrace();
                    alertMemError = new Alert( "Out of memory...", OUT_OF_MEM, null, AlertType.ERROR );
                    alertMemError.setTimeout( Alert.FOREVER );
                    exit();
                } catch ( Exception e ) {
                    e.printStackTrace();
                    nextDisplayable = mainList;
                    currentDisplayable = getMessageForm(ERROR);
                    display.setCurrent(currentDisplayable);
                }
            } else {
                currentDisplayable = settingsList;
                display.setCurrent(currentDisplayable);
            }
        } else if ( displayable == settingsList ) {
            if (command == backCommand) {
                currentDisplayable = mainList;
                display.setCurrent(currentDisplayable);
            }
            else if (settingsList.getString(settingsList.getSelectedIndex()).equals("Fields names")) {
                currentDisplayable = getChangeFieldsForm();
                display.setCurrent(currentDisplayable);
            }
            else if (settingsList.getString(settingsList.getSelectedIndex()).equals("Visible fields")) {
                currentDisplayable = getVisibleList();
                display.setCurrent(currentDisplayable);
            }
            else if (settingsList.getString(settingsList.getSelectedIndex()).equals("Splash image")) {
                currentDisplayable = getImagesList();
                display.setCurrent(currentDisplayable);
            }
        } else if ( displayable == imagesList ) {
            if (command == cancelCommand) {
                currentDisplayable = settingsList;
                display.setCurrent(currentDisplayable);
            }
            else {
                // Shows the chosen picture at once, because the canvas constructor makes itself
                // current. Since currentDisplayable is imagesList, dismissing the splash returns
                // here. The choice is then written to the splash store.
                splash = imagesList.getSelectedIndex();
                currentDisplayable = imagesList;
                splashCanvas = new SplashCanvas(this);
                saveSplashDB();
            }
        }
    }

    public void destroyApp(boolean bDestroy) {
        // The chosen splash image is saved on exit. The friends, field-name and visibility stores
        // are closed.
        saveSplashDB();
        friends.close();
        fields.close();
        visibleFields.close();
        // References are cleared so the screens and stores can be collected. Since display becomes
        // null, a later startApp would take the first-start path.
        display = null;
        currentDisplayable = null;
        nextDisplayable = null;
        mainList = null;
        loadingForm = null;
        addFriendForm = null;
        reportList = null;
        deleteFriendForm = null;
        aboutForm = null;
        helpForm = null;
        messageForm = null;
        splashCanvas = null;
        friends = null;
        newFriend = null;
        gauge = null;
        thread = null;
        alertMemError = null;
    }

    /**
     * The splash index is the first byte of record 1 in store "MF". Values outside 0 to 5 fall
     * back to 0; for example, a stored 7 gives splash 0.
     */
    final void loadSplash() {
        RecordStore rs = null;
        int size = 0;

        try {
            rs = RecordStore.openRecordStore( "MF", true );
            byte[] data = rs.getRecord( 1 );

            splash = data[0];

            if ( splash > 5 || splash < 0 ) splash = 0;
        } catch ( RecordStoreException e ) {
            // Any record store failure, including a missing record 1 on first run, drops the whole
            // store and recreates it. A fresh store gives the first addRecord the ID 1, which
            // saveSplashDB writes to with setRecord(1, ...). The store is closed first, as an open
            // store can't be deleted.
            try {
                rs.closeRecordStore();
            } catch ( RecordStoreException e1 ) {

            }
            deleteSplashDatabase();

            try {
                // After the delete, the new store's first record gets ID 1 and holds index 0.
                rs = RecordStore.openRecordStore( "MF", true );
                byte[] data = new byte[1];
                data[0] = 0;
                rs.addRecord(data, 0, data.length);
                splash = 0;
            } catch ( RecordStoreFullException e1 ) {

            } catch ( RecordStoreNotFoundException e1 ) {

            } catch ( RecordStoreNotOpenException e1 ) {

            } catch ( RecordStoreException e1 ) {

            }

            // The first exception is printed only after recovery, so the store is rebuilt whether
            // or not printing works.
            e.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch ( RecordStoreException e ) {

            }
        }
    }

    private void deleteSplashDatabase() {
        try {
            RecordStore.deleteRecordStore( "MF" );
        }  catch ( RecordStoreException e ) {
            e.printStackTrace();
        }
    }

    private void saveSplashDB() {
        RecordStore rs = null;

        try {
            // Opened with createIfNecessary false, so this relies on loadSplash having already
            // created "MF" with record 1.
            rs = RecordStore.openRecordStore( "MF", false );
            byte[] data = new byte[1];
            data[0] = (byte)splash;
            rs.setRecord(1, data, 0, data.length);
        } catch ( RecordStoreException e ) {
            e.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch ( RecordStoreException e ) {

            }
            rs = null;
        }
    }


    /**
     * Full-screen splash that shows itself as soon as it is built. It closes after 5 seconds, or
     * sooner on a key or pointer press, and then shows midlet.currentDisplayable.
     */
    static class SplashCanvas extends FullCanvas {
        private final MyFriends midlet;
        private Timer timer;
        private Image splashImg;

        SplashCanvas(MyFriends midlet) {
            this.midlet = midlet;
            timer = new Timer();
            try {
                // If the resource cannot be read, the error is printed and splashImg stays null.
                splashImg = Image.createImage( midlet.APP_SPLASH + midlet.splash + ".png" );
            } catch (IOException e) {
                e.printStackTrace();
            }
            midlet.display.setCurrent( this );
        }

        protected void showNotify() {
            // Runs each time the canvas becomes visible, starting the 5,000 ms countdown that
            // closes it.
            timer.schedule( new CountDown( this ), 5000 );
        }

        protected void keyPressed( int keyCode ) {
            dismiss();
        }

        protected void pointerPressed( int x, int y ) {
            dismiss();
        }

        protected void paint(Graphics g) {
            g.drawImage( splashImg, 0, 0, Graphics.LEFT | Graphics.TOP );
        }

        // stop timer and show the current screen
        private void dismiss() {
            // Cancelling the timer stops a pending countdown, so a key press followed by the timer
            // does not switch screens a second time.
            timer.cancel();
            midlet.display.setCurrent( midlet.currentDisplayable );
        }

        /**
         * Timer task that closes the splash on the timer's own thread when the 5 seconds are up.
         */
        private static class CountDown extends TimerTask {
            private final SplashCanvas canvas;

            private CountDown( SplashCanvas canvas ) {
                this.canvas = canvas;
            }

            public void run() {
                canvas.dismiss();
            }
        }
    }
}
