/*
 * Runs the high-score screens in one of two modes, picked from SaveStorage.onlineAvailable.
 * Offline, it keeps a top-five table with entry names for each category. Online, a worker thread
 * sends account, stats-report and leaderboard requests over HTTP. The screens form a state machine
 * in stateVars: callers and commands write the wanted state to index 19, handleInput builds it
 * (refreshMenu offline, rebuildScreen online) and copies it to index 18, and OK is then handled
 * for the state in 18. init must run first because it allocates the shared arrays, and each mode
 * saves to the "ml" store in its own layout, which loadRecords must read back in the same order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GameServiceController implements GameEventListener, Runnable {

    /**
     * Set once per instance. Every public method branches on it, and the two branches use
     * different state codes (42 to 46 offline; negative codes and 1 to 8 online) and different
     * "ml" layouts.
     */
    private boolean isLocalSave = !SaveStorage.onlineAvailable;
    private static GameCanvas displayHandler;
    private static MainCanvas commandManager;
    private static GameMIDlet midlet;
    private static Command[] currentCommands;
    private static boolean backRequested;
    /**
     * One row per category: element 0 is the string key of the category title and the rest are
     * string keys of its column labels, so the row length sets the score column count.
     */
    private static int[][] itemLabelKeys;
    /**
     * Indexed [category][row][column]. Rows 0 to 4 are the ranked entries; row 5 takes whatever is
     * pushed off the bottom by an insert. Column 0 decides the order.
     */
    private static int[][][] scores;
    /**
     * Shared state read and written by the UI thread and the worker, by index: 9 pending request,
     * 13 selected table, 14 prompt key, 15 state after a message, 17 back target, 18 shown state,
     * 19 requested state, 20 pending navigation.
     */
    private static int[] stateVars;
    /**
     * Text slots by index: 1 player name, 3 the account value returned by the server (empty means
     * no account), 10 server error text, 11 body of the next message screen.
     */
    private static String[] stringValues;
    private static Thread worker;
    private static boolean accountCreated;
    /**
     * True while the table screens show the locally kept top five. A leaderboard reply sets it
     * false, which adds two extra entries to the table list.
     */
    private static boolean showTopFive = true;
    private static boolean requestCancelled;
    /**
     * Online only: makes handleInput build a requested state once. Commands and the worker set it
     * and rebuildScreen clears it.
     */
    private static boolean needsRefresh = true;
    /**
     * Leaderboard text from the server, indexed [table][line][column]. Table index stateVars[0]
     * holds the combined table, and columns 0 and 1 of each line are a position and a name.
     */
    private static String[][][] records;
    /**
     * One row per server table: [0] line count, [1] column count, [2] and [3] the two numbers put
     * into footer format 203.
     */
    private static int[][] recordInfo;
    private static String[][] entryNames = null;
    /**
     * Offline only: holds the submitted entry until it is inserted. insertScore stores a copy
     * because this buffer is reused by every submission.
     */
    private static int[] currentScoreBuf;
    /**
     * Offline placement, 1 to 5 for a table position. submitScore starts it at 6 and insertScore
     * lowers it once for each entry the new score beats.
     */
    private static int rank;
    private static boolean justSubmitted;
    // Indexed by the pending request code in stateVars[9]
    private static final String[] actionNames = {"", "createAccount", "login", "reportStats", "getLeaderBoard", "createValidatedAccount", "findAccountByPhoneNumber"};
    /**
     * Each request goes to this base plus actionNames[stateVars[9]].
     */
    private static final String serviceUrl = SaveStorage.baseUrl + "services/hybrid/";

    /**
     * Must be called before any other method, since stateVars and stringValues are only allocated
     * here.
     */
    public final void init(GameMIDlet gameMIDlet, GameCanvas gameCanvas, MainCanvas mainCanvas) {
        midlet = gameMIDlet;
        displayHandler = gameCanvas;
        commandManager = mainCanvas;
        stateVars = new int[23];
        stringValues = new String[15];
        // Index 16 is later passed to showState; index 20 at 0 means no navigation is pending.
        stateVars[16] = 4;
        stateVars[20] = 0;
        // The offline setup builds the named tables; the online setup fills request fields and
        // then loads the saved data.
        if (isLocalSave) {initializeData(); } else {loadDefaults();}
    }


    /**
     * Returns the 1-based place of the new entry, or 6 when it misses the top five. Category -1 is
     * not a table: it adds entries[0] to a running total and counts one more game, both sent with
     * the next report. entries must not have more elements than the category has columns.
     */
    public final int submitScore(int category, int[] entries, String value) {
        // Offline, the entry waits in currentScoreBuf and rank starts one below the table, so
        // insertScore's decrements end on the final place.
        if (isLocalSave && category != -1) {
            justSubmitted = true;
            rank = 6;
            for (int i = 0; i < entries.length; i++) { currentScoreBuf[i] = entries[i];}
            stateVars[13] = category;
            // Only a score strictly above fifth place is inserted, so a tie with fifth is left
            // out. Either way table screen 44 is requested, and it shows the placement.
            if (currentScoreBuf[0] > scores[category][4][0]) {
                insertScore(currentScoreBuf, "");
                stateVars[19] = 44;
            } else {stateVars[19] = 44;}
            return rank;
        }
        // The total and game count are saved at once, so unreported games survive a restart.
        if (category == -1) {
            stateVars[8] += entries[0];
            stateVars[7]++;
            saveRecords();
            return 1;
        } else {
            // Finds the first row whose column-0 value the score beats, then for each column
            // pushes rows j to 4 down one before writing the new value at j. Example: column 0 is
            // [90,70,50,30,10] and the new score is 60; j=2 matches, the rows become
            // [90,70,60,50,30] with 10 in row 5, and 3 is returned.
            for (int j = 0; j < 5; j++) {
                if (entries[0] > scores[category][j][0]) {
                    for (int k = 0; k < stateVars[1]; k++) {
                        for (int l = 5; l > j; l--) {scores[category][l][k] = scores[category][l - 1][k];}
                        scores[category][j][k] = entries[k];
                    }
                    saveRecords();
                    // Selects the table so that a following detail screen opens on it.
                    stateVars[13] = category;
                    return j + 1;
                }
            }
            return 6;
        }
    }

    /**
     * Builds any requested screen first, then either handles a pending OK or passes the key to the
     * canvas.
     */
    public final void handleInput(int key, int action) {
        if (isLocalSave) {
            // A nonzero requested state is built once and then cleared, so a screen change only
            // happens by writing index 19.
            if (stateVars[19] != 0) {
                refreshMenu();
                stateVars[19] = 0;
            }
            if (backRequested) {
                handleReturn();
                backRequested = false;
            } else {displayHandler.handleInput(key, action);}
            return;
        } else if (stateVars[19] != 0 && needsRefresh) {
            synchronized (this) {
                rebuildScreen();
                stateVars[19] = 0;
            }
        }
        // backRequested is set by the OK command or by fire, and is used up here.
        if (backRequested) {
            handleAction();
            backRequested = false;
        } else {displayHandler.handleInput(key, action);}
    }

    /**
     * Carries out a navigation requested through index 20 by states 1 or 2. It passes index 16 to
     * showState first, then clears index 20 so the move happens only once.
     */
    public final void applyPendingTransition() {
        if (isLocalSave) {
            if (stateVars[20] != 0) {
                displayHandler.showState(2, stateVars[16]);
                displayHandler.navigateTo(stateVars[20]);
                stateVars[20] = 0;
            }
        } else if (stateVars[20] != 0) {
            // Online, leaving these screens drops the downloaded leaderboard, its footer text and
            // the soft commands, then asks for garbage collection to free them.
            records = null;
            stringValues[10] = null;
            stringValues[0] = null;
            if (currentCommands != null) {
                for (int i = 0; i < currentCommands.length; i++) {commandManager.removeSoftCommand(currentCommands[i]);}
            }
            currentCommands = null;
            displayHandler.showState(2, stateVars[16]);
            displayHandler.navigateTo(stateVars[20]);
            stateVars[20] = 0;
            System.gc();
        }
    }

    /**
     * Drawing is fully handed to ItemList, which the screen builders fill.
     */
    public final void paintScreen(Graphics graphics, boolean flag) {ItemList.paint(graphics);}

    /**
     * Turns soft commands into state requests. The change itself is made by the next handleInput.
     */
    public final void onCommand(Command command) {
        if (isLocalSave) {
            switch (command.getCommandType()) {
                case Command.BACK:
                case Command.CANCEL: {
                    // On name-entry screen 46 the canvas handles back and cancel itself; every
                    // other screen goes to its back target in index 17.
                    if (stateVars[18] == 46) {
                        displayHandler.onCommand(command);
                    } else {
                        stateVars[19] = stateVars[17];
                    }
                    return;
                }
                case Command.OK: {
                    backRequested = true;
                    return;
                }
            }
            return;
        }
        switch (command.getCommandType()) {
            case Command.BACK:
                // Back also resets the selected table to 0.
                stateVars[13] = 0;
                stateVars[19] = stateVars[17];
                break;
            case Command.CANCEL:
                // On the text-entry screens the canvas handles cancel itself.
                if (stateVars[18] == -4 || stateVars[18] == -5) {displayHandler.onCommand(command);
                } else {
                    // The worker is not interrupted. It finishes its current HTTP exchange, then
                    // sees the flag inside its lock, leaves the reply unread and stops looping.
                    // Clearing the reference lets a new worker be started.
                    if (worker != null) {
                        requestCancelled = true;
                        worker = null;
                    }
                    stateVars[19] = stateVars[17];
                }
                break;
            case Command.OK:
                backRequested = true;
                break;
        }
        // Makes the next handleInput rebuild the screen.
        needsRefresh = true;
    }

    public final void tick() {
        // Offline, flag 10 opens category list 45 and drops any placement message. The flag is
        // cleared in both modes after use.
        if (isLocalSave) {
            if (SaveStorage.flag(10) == 1) {
                justSubmitted = false;
                stateVars[19] = 45;
                SaveStorage.setFlag(10, 0);
            }
        } else {
            // Online, flag 10 opens main menu -1. Otherwise, with no stored account, message 196
            // is shown and its OK leads to account choice -2. With an account, a stats report (3)
            // starts, and on success it chains into a leaderboard fetch (4).
            if (SaveStorage.flag(10) == 1) {
                stateVars[16] = 4;
                stateVars[19] = -1;
                SaveStorage.setFlag(10, 0);
            } else if (stringValues[3].equals("")) {
                accountCreated = false;
                stringValues[11] = StringTable.get(196);
                stateVars[19] = 8;
                stateVars[15] = -2;
            } else {
                stateVars[9] = 3;
                startWorker();
            }
            needsRefresh = true;
        }
    }

    public final void handleNavKey(int key, int action) {
        if (isLocalSave) {
            // Offline, key 5 or fire confirms only on category list 45 and does nothing on the
            // table screens. Name entry 46 gets every key.
            if ((key == Canvas.KEY_NUM5 || action == Canvas.FIRE) && stateVars[18] != 46) {
                if (stateVars[18] == 45) {
                    backRequested = true;
                }
            } else {
                displayHandler.handleNavKey(key, action);
            }
            return;
        }
        // Key 5 or fire acts as OK, except on the text-entry states, where the canvas needs the
        // key.
        if ((key == Canvas.KEY_NUM5 || action == Canvas.FIRE) && stateVars[18] != -4 && stateVars[18] != -5) {
            backRequested = true;
        } else {displayHandler.handleNavKey(key, action);}
    }

    public final void onKeyHeld(int key, int action) {}

    /**
     * The stored value is passed to showState when a navigation is carried out.
     */
    public final void setSelectedIndex(int index) {stateVars[16] = index;}

    /**
     * Each call starts a new thread that runs run(). Callers set index 9 first to choose the
     * request.
     */
    private void startWorker() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Builds the JSON sent with a stats report: one object per table, keyed "T-k", holding only
     * row 0 (the top entry) of each column. Example with one single-column table whose top score
     * is 120: {"T-0":{"key":"T-0-C-0","order":"d","table":[{"T-0-C-0":[120]}]}}.
     */
    private String buildScoreJson() {
        StringBuffer buffer = new StringBuffer("");
        buffer.append("{");
        for (int k = 0; k < stateVars[0]; k++) {
            if (k > 0) {buffer.append(",");}
            buffer.append("\"T-" + k + "\":");
            buffer.append("{\"key\":\"T-" + k + "-C-0\",");
            buffer.append("\"order\":\"d\",");
            buffer.append("\"table\":[");
            for (int l = 0; l < stateVars[1]; l++) {
                if (l > 0) {buffer.append(",");}
                buffer.append("{\"T-" + k + "-C-" + l + "\":[" + scores[k][0][l] + "]}");
            }
            buffer.append("]}");
        }
        buffer.append("}");
        return buffer.toString();
    }

    // Sends queued service requests until no further action is pending
    public final void run() {
        // Connection and stream are declared outside the loop so the cleanup after each pass can
        // close whatever was opened.
        HttpConnection connection = null;
        DataInputStream stream = null;
        byte[] buffer = null;
        // Clears the old error text and the cancel flag, then requests state 3, the wait screen
        // with a cancel command. Soft commands are turned off until the loop ends.
        stringValues[10] = null;
        requestCancelled = false;
        stateVars[19] = 3;
        commandManager.setActive(false);
        // Each pass sends one request. A successful reply may set index 9 to the next code: login
        // (2, 5, 6) leads to a report (3), and a report leads to a leaderboard fetch (4). Errors,
        // cancels and final steps set it to 0.
        while (stateVars[9] != 0) {
            try {
                connection = (HttpConnection)Connector.open(serviceUrl + actionNames[stateVars[9]]);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Accept-Language", StringTable.get(217));
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The body is built in memory first so its byte length can go in Content-Length.
                // DataOutputStream writes each string as a two-byte length plus modified UTF-8,
                // and each int as four big-endian bytes.
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                // Every request starts with the same three strings: stringValues[12], the client
                // id and the MIDlet-Version property.
                dataOutputStream.writeUTF(stringValues[12]);
                dataOutputStream.writeUTF(stringValues[6]);
                dataOutputStream.writeUTF(midlet.getAppProperty("MIDlet-Version"));
                switch (stateVars[9]) {
                    // Account creation sends the name, the entry taken at prompt 213, language
                    // text 217, the locale, the vendor id and stringValues[13].
                    case 1:
                    case 5:
                        dataOutputStream.writeUTF(stringValues[1]);
                        dataOutputStream.writeUTF(stringValues[2]);
                        dataOutputStream.writeUTF(StringTable.get(217));
                        dataOutputStream.writeUTF(stringValues[7]);
                        dataOutputStream.writeUTF(stringValues[5]);
                        dataOutputStream.writeUTF(stringValues[13]);
                        break;
                    // Login sends the name, the entry taken at prompt 192 and the vendor id.
                    case 2:
                        dataOutputStream.writeUTF(stringValues[1]);
                        dataOutputStream.writeUTF(stringValues[4]);
                        dataOutputStream.writeUTF(stringValues[5]);
                        break;
                    // A report sends the account value, the report count (index 6), the unreported
                    // game count (7), the running total (8) and the JSON tables.
                    case 3:
                        dataOutputStream.writeUTF(stringValues[3]);
                        dataOutputStream.writeInt(stateVars[6]);
                        dataOutputStream.writeInt(stateVars[7]);
                        dataOutputStream.writeInt(stateVars[8]);
                        dataOutputStream.writeUTF(buildScoreJson());
                        break;
                    case 4:
                        // A leaderboard request sends the account value, two fixed ints and the
                        // table range in indexes 21 and 22, which loadDefaults sets to the first
                        // and last table.
                        dataOutputStream.writeUTF(stringValues[3]);
                        dataOutputStream.writeInt(5);
                        dataOutputStream.writeInt(1);
                        dataOutputStream.writeInt(stateVars[21]);
                        dataOutputStream.writeInt(stateVars[22]);
                        break;
                }
                try {dataOutputStream.close();} catch (IOException i) {}
                buffer = byteArrayOutputStream.toByteArray();
                connection.setRequestProperty("Content-Length", "" + buffer.length);
                DataOutputStream outputStream = connection.openDataOutputStream();
                outputStream.write(buffer);
                try {byteArrayOutputStream.close();} catch (IOException i) {}
                try {outputStream.close();} catch (IOException i) {}
                stream = connection.openDataInputStream();
                // Reply handling holds the lock that handleInput takes before rebuilding.
                synchronized (this) {
                    if (!requestCancelled) {
                        // Status 0 means success; any other status is followed by an error text.
                        stateVars[12] = stream.readInt();
                        if (stateVars[12] == 0) {
                            switch (stateVars[9]) {
                                // Account created: data is saved and message 194 shows the name.
                                // OK on that message returns to main menu -1, and no further
                                // request follows.
                                case 1:
                                    saveRecords();
                                    accountCreated = true;
                                    stateVars[15] = -1;
                                    stateVars[19] = 8;
                                    stringValues[11] = StringTable.format(194, new String[] {stringValues[1]});
                                    stateVars[9] = 0;
                                    break;
                                case 2:
                                case 5:
                                case 6:
                                    // Logged in: the returned account value is stored and saved,
                                    // index 6 is marked 1, and a stats report follows.
                                    stateVars[6] = 1;
                                    stringValues[3] = stream.readUTF();
                                    saveRecords();
                                    stateVars[9] = 3;
                                    break;
                                case 3:
                                    // Report accepted: the game count and total are reset so they
                                    // are not sent twice, and the report count goes up.
                                    stateVars[7] = 0;
                                    stateVars[8] = 0;
                                    stateVars[6] += 1;
                                    saveRecords();
                                    stateVars[9] = 4;
                                    break;
                                case 4:
                                    // A footer text and four numbers come first. Then each table
                                    // follows a true boolean: line and column counts, two footer
                                    // numbers, and the strings line by line. The arrays hold at
                                    // most stateVars[0]+1 tables, 6 lines and stateVars[1]+2
                                    // columns.
                                    stringValues[0] = stream.readUTF();
                                    stateVars[5] = stream.readInt();
                                    stateVars[4] = stream.readInt();
                                    stateVars[2] = stream.readInt();
                                    stateVars[3] = stream.readInt();
                                    int row = 0;
                                    records = new String[stateVars[0] + 1][6][stateVars[1] + 2];
                                    while (stream.readBoolean()) {
                                        recordInfo[row][0]=stream.readInt();
                                        recordInfo[row][1]=stream.readInt();
                                        // The footer numbers arrive in the order [3] then [2].
                                        recordInfo[row][3] = stream.readInt();
                                        recordInfo[row][2] = stream.readInt();
                                        for (int line = 0; line < recordInfo[row][0]; line++) {
                                            for (int col = 0; col < recordInfo[row][1]; col++) {
                                                records[row][line][col] = stream.readUTF();
                                            }
                                        }
                                        row++;
                                    }
                                    saveRecords();
                                    // Opens the table list in server mode, with the combined-table
                                    // and summary entries.
                                    showTopFive = false;
                                    stateVars[19] = -3;
                                    stateVars[9] = 0;
                                    break;
                                default: {
                                    stateVars[9] = 0;
                                    break;
                                }
                            }
                        } else {
                            // The server's error text becomes the body of message screen 7.
                            stringValues[10] = stream.readUTF();
                            stateVars[19] = 7;
                            stringValues[11] = stringValues[10];
                            stateVars[9] = 0;
                        }
                    } else {stateVars[9] = 0;}
                }
            } catch (Exception exception) {
                synchronized (this) {
                    // After a failure that was not cancelled, status 100 or 200 in index 12 clears
                    // the stored account value and entry 4, so the player has to log in again.
                    if (!requestCancelled && (stateVars[12] == 100 || stateVars[12] == 200)) {
                        stringValues[3] = "";
                        stringValues[4] = "";
                        saveRecords();
                    }
                    // If no server text was read this is null, and rebuildScreen case 7 turns null
                    // into empty text.
                    stateVars[19] = 7;
                    stringValues[11] = stringValues[10];
                }
                stateVars[9] = 0;
            }
            // The stream or connection is still null if the failure came before it opened; the
            // catch-alls take that NullPointerException as well as close errors.
            try {stream.close();} catch (Exception e) {}
            stream = null;
            try {connection.close();} catch (Exception e) {}
            connection = null;
        }
        // Turns commands back on and forces a rebuild of the last state the loop requested.
        commandManager.setActive(true);
        needsRefresh = true;
        ItemList.setFocus(0);
        worker = null;
        System.gc();
    }

    /**
     * Online setup: fixed request fields, table sizes taken from the label keys, then anything
     * saved is loaded over the zero defaults.
     */
    private void loadDefaults() {
        stringValues[0] = "";
        stringValues[11] = "";
        stringValues[3] = "";
        stringValues[1] = "";
        stringValues[12] = "70";
        stringValues[13] = "yes";
        stringValues[5] = "" + SaveStorage.vendorId;
        stringValues[6] = "" + SaveStorage.clientId;
        stringValues[7] = "" + System.getProperty("microedition-locale");
        itemLabelKeys = midlet.getLabelKeys();
        stateVars[0] = itemLabelKeys.length;
        // The column count comes from the first category only, minus its title key, so every table
        // is sized alike.
        stateVars[1] = itemLabelKeys[0].length - 1;
        scores = new int[stateVars[0]][6][stateVars[1]];
        // One extra row for the combined server table.
        recordInfo = new int[stateVars[0] + 1][4];
        // By default the leaderboard range covers every table.
        stateVars[21] = 0;
        stateVars[22] = stateVars[0] - 1;
        loadRecords();
    }

    /**
     * Builds the online state requested in index 19. Negative states are lists built in full here.
     * Positive states are message screens: the switch only sets title key j, body
     * stringValues[11], commands and back target, and the shared code after it shows them. States
     * 1 and 2 request a navigation through index 20 instead.
     */
    private void rebuildScreen() {
        // Old soft commands are removed before new ones are made, or both sets would stay on the
        // canvas.
        if (currentCommands != null) {
            for (int i = 0; i < currentCommands.length; i++) {commandManager.removeSoftCommand(currentCommands[i]);}
        }
        currentCommands = null;
        int i = 0;
        int j = 0;
        switch (stateVars[19]) {
            // -4 is text entry with prompt key index 14. Prompts 190 and 191 start with the stored
            // name, 213 starts with text 212 plus SaveStorage.detailText, and the rest start
            // empty.
            case -4: {
                ItemList.setHeader(null, StringTable.get(stateVars[14]), 0, 0, 0, -1, -1, null);
                currentCommands = new Command[] {new Command(StringTable.get(14), Command.OK, 1), new Command(StringTable.get(16), Command.BACK, 1)};
                if (stateVars[14] == 190 || stateVars[14] == 191) {
                    SaveStorage.setText(0, stringValues[1]);
                    displayHandler.showList(3, 0, currentCommands);
                } else if (stateVars[14] == 213) {
                    SaveStorage.setText(0, StringTable.get(212) + (SaveStorage.detailText == null ? "" : SaveStorage.detailText));
                    displayHandler.showList(3, 1, currentCommands);
                } else {
                    SaveStorage.setText(0, "");
                    displayHandler.showList(3, 1, currentCommands);
                }
                stateVars[17] = -1;
                break;
            }
            case -3: {
                // Without server data the list has one entry per table. With it, two more follow:
                // 206 for the combined table at index stateVars[0] and 207 for the summary at
                // stateVars[0]+1.
                int length = (showTopFive) ? stateVars[0] : stateVars[0] + 2;
                currentCommands = new Command[] {new Command(StringTable.get(13), Command.OK, 1), new Command(StringTable.get(16), Command.BACK, 1)};
                ItemList.setHeader(length, null, StringTable.get(179), 0, 0, 0, -1, -1, SaveStorage.titleImage);
                int k;
                for (k = 0; k < stateVars[0]; k++) {ItemList.addItem(k, null, StringTable.get(itemLabelKeys[k][0]), 0);}
                if (!showTopFive) {
                    ItemList.addItem(stateVars[0], null, StringTable.get(206), 0);
                    ItemList.addItem(stateVars[0] + 1, null, StringTable.get(207), 0);
                }
                displayHandler.showList(0, length, currentCommands);
                // Reopens on the last viewed table.
                ItemList.selectedIndex = stateVars[13];
                stateVars[17] = -1;
                break;
            }
            // Account choice: item 0 creates a new account, item 1 logs in; handleAction chains
            // the prompts.
            case -2: {
                currentCommands = new Command[] {new Command(StringTable.get(13), Command.OK, 1), new Command(StringTable.get(16), Command.BACK, 1)};
                ItemList.setHeader(2, null, StringTable.get(179), 0, 0, 0, -1, -1, null);
                ItemList.addItem(0, null, StringTable.get(197), 0);
                ItemList.addItem(1, null, StringTable.get(198), 0);
                displayHandler.showList(0, 2, currentCommands);
                ItemList.selectedIndex = 0;
                stateVars[17] = -1;
                break;
            }
            case -1: {
                // With an account the menu has four items. Without one, the last item (183) is
                // written at index 2 over item 185, leaving 180, 182, 183.
                int length = (!stringValues[3].equals("")) ? 4 : 3;
                currentCommands = new Command[] {new Command(StringTable.get(13), Command.OK, 1), new Command(StringTable.get(16), Command.BACK, 1)};
                ItemList.setHeader(length, null, StringTable.get(179), 0, 0, 0, -1, -1, SaveStorage.titleImage);
                ItemList.addItem(0, null, StringTable.get(180), 0);
                ItemList.addItem(1, null, StringTable.get(182), 0);
                ItemList.addItem(2, null, StringTable.get(185) + " (" + stringValues[1] + ")", 0);
                ItemList.addItem(length - 1, null, StringTable.get(183), 0);
                displayHandler.showList(0, length, currentCommands);
                ItemList.selectedIndex = 0;
                // Back from the main menu goes to state 2, which leaves through navigation.
                stateVars[17] = 2;
                break;
            }
            case 1: {
                stateVars[20] = 1;
                break;
            }
            case 2: {
                stateVars[20] = 2;
                break;
            }
            case 3: {
                // 3 is the wait screen shown while the worker runs; its only command cancels.
                j = 186;
                stringValues[11] = StringTable.get(187);
                stateVars[17] = -1;
                currentCommands = new Command[] {new Command(StringTable.get(17), Command.CANCEL, 1)};
                break;
            }
            case 4: {
                j = this.currentTitleKey();
                stringValues[11] = this.buildDetailText();
                // A "next" command appears only when there is more than one entry to step through.
                // Its back target is the table list; otherwise back goes to the main menu.
                if (stateVars[0] > 1 || !showTopFive) {
                    currentCommands = new Command[] {new Command(StringTable.get(208), Command.OK, 1), new Command(StringTable.get(16), Command.BACK, 1)};
                    stateVars[17] = -3;
                } else {
                    currentCommands = new Command[] {new Command(StringTable.get(16), Command.BACK, 1)};
                    stateVars[17] = -1;
                }
                break;
            }
            case 5: {
                j = 204;
                stateVars[17] = -1;
                stringValues[11] = StringTable.get(205);
                currentCommands = new Command[] {new Command(StringTable.get(14), Command.OK, 1), new Command(StringTable.get(16), Command.BACK, 1)};
                break;
            }
            case 6: {
                j = 183;
                stringValues[11] = StringTable.format(184, new String[] {StringTable.get(0)});
                currentCommands = new Command[] {new Command(StringTable.get(16), Command.BACK, 1)};
                stateVars[17] = -1;
                break;
            }
            case 7: {
                j = 188;
                if (stringValues[11] == null) {stringValues[11] = "";}
                // The doubled backslash puts a backslash-n pair into the text, not a newline
                // character. All message text in this class uses that pair as its line-break
                // marker.
                stringValues[11] = StringTable.get(189) + "\\n\\n" + stringValues[11];
                stateVars[17] = -1;
                currentCommands = new Command[] {new Command(StringTable.get(16), Command.BACK, 1)};
                break;
            }
            case 8: {
                j = 195;
                stateVars[17] = 2;
                // After an account is created only OK is offered, so the player must continue to
                // the main menu.
                currentCommands = (accountCreated)
                ? new Command[] {new Command(StringTable.get(14), Command.OK, 1)}
                : new Command[] {new Command(StringTable.get(14), Command.OK, 1), new Command(StringTable.get(16), Command.BACK, 1)};
                break;
            }
        }
        // Lists get focus on their first item. Message states other than 2 use the single-message
        // layout with title j.
        if (stateVars[19] < 0) {ItemList.setFocus(0);
        } else if (stateVars[19] != 2) {
            displayHandler.showList(1, 1, currentCommands);
            ItemList.setHeader(null, StringTable.get(j), 0, 0, 0, -1, -1, null);
            ItemList.setMessage(stringValues[11]);
        }
        stringValues[11] = "";
        // Records which screen is shown so that OK and back act on it, and stops a rebuild on
        // every key until something requests one.
        stateVars[18] = stateVars[19];
        needsRefresh = false;
    }

    /**
     * Handles OK or fire for the online state shown in index 18, using ItemList's selection, by
     * requesting a new state or starting a request.
     */
    private void handleAction() {
        int selectedIndex = ItemList.selectedIndex;
        switch (stateVars[18]) {
            case -4: {
                // Text-entry chains: 190 saves the name and asks prompt 192, whose entry starts
                // login (2). 191 saves the name and asks prompt 213, whose entry starts account
                // creation (1).
                switch (stateVars[14]) {
                    case 190: {
                        stringValues[1] = SaveStorage.getText(0);
                        stateVars[19] = -4;
                        stateVars[14] = 192;
                        break;
                    }
                    case 191: {
                        stringValues[1] = SaveStorage.getText(0);
                        stateVars[19] = -4;
                        stateVars[14] = 213;
                        break;
                    }
                    case 192: {
                        stringValues[4] = SaveStorage.getText(0);
                        stateVars[9] = 2;
                        startWorker();
                        break;
                    }
                    case 213: {
                        stringValues[2] = SaveStorage.getText(0);
                        stateVars[9] = 1;
                        startWorker();
                        break;
                    }
                }
                break;
            }
            case -3: {
                stateVars[19] = 4;
                stateVars[13] = selectedIndex;
                break;
            }
            case -2: {
                // Item 1 (log in) shows message 202, then prompt 190. Item 0 (new account) first
                // clears the stored account and entries, then shows message 214 and prompt 191.
                if (selectedIndex == 1) {
                    stateVars[19] = 8;
                    stringValues[11] = StringTable.get(202);
                    stateVars[15] = -4;
                    stateVars[14] = 190;
                } else {
                    stateVars[6] = 0;
                    stringValues[4] = stringValues[3] = stringValues[2] = "";
                    saveRecords();
                    stateVars[19] = 8;
                    stringValues[11] = StringTable.get(214);
                    stateVars[15] = -4;
                    stateVars[14] = 191;
                }
                break;
            }
            case -1: {
                // Item 0 shows the local top five and skips the list when there is only one table.
                // Item 1 reports stats, but needs an account first. Item 2 with an account asks to
                // confirm on screen 5; anything else shows info screen 6.
                if (selectedIndex == 0) {
                    showTopFive = true;
                    if (stateVars[0] > 1) {stateVars[19] = -3;
                    } else {stateVars[19] = 4;}
                } else if (selectedIndex == 1) {
                    if (stringValues[3].equals("")) {
                        accountCreated = false;
                        stringValues[11] = StringTable.get(196);
                        stateVars[19] = 8;
                        stateVars[15] = -2;
                    } else {
                        stateVars[9] = 3;
                        startWorker();
                    }
                } else if (selectedIndex == 2 && !stringValues[3].equals("")) {stateVars[19] = 5;
                } else {stateVars[19] = 6;}
                break;
            }
            case 4: {
                // Next cycles through the entries. Local tables wrap after the last table; server
                // data also visits the combined table and the summary. Example with 3 server
                // tables: 0, 1, 2, 3, 4, then 0 again.
                stateVars[13]++;
                if (stateVars[13] >= stateVars[0] && showTopFive || stateVars[13] >= stateVars[0] + 2) {stateVars[13] = 0;}
                stateVars[19] = 4;
                break;
            }
            case 5: {
                // Confirmed on screen 5: clears the account, saves, and returns to the main menu.
                stateVars[6] = 0;
                stringValues[4] = stringValues[3] = "";
                saveRecords();
                stateVars[19] = -1;
                break;
            }
            case 8: {
                // Message screen 8 continues to the state stored in index 15.
                stateVars[19] = stateVars[15];
                break;
            }
        }
        needsRefresh = true;
    }

    /**
     * Title key for the selected detail index: the table's own title, 206 for the combined table,
     * or 207 for the summary.
     */
    private int currentTitleKey() {
        if (stateVars[13] < stateVars[0]) {return itemLabelKeys[stateVars[13]][0];
        } else if (stateVars[13] == stateVars[0]) {return 206;
        } else return 207;
    }

    /**
     * Body of detail screen 4, chosen by showTopFive and index 13: the local top five plus the
     * unreported total, one server table, the combined server table, or the account summary.
     */
    private String buildDetailText() {
        StringBuffer buffer = new StringBuffer("");
        if (showTopFive) {
            for (int k = 0; k < 5; k++) {
                buffer.append(k + 1);
                buffer.append(". ");
                for (int l = 0; l < stateVars[1]; l++) {
                    buffer.append(" ");
                    // formatValue receives the table, the column and the raw value.
                    buffer.append(midlet.formatValue(stateVars[13], l, scores[stateVars[13]][k][l]));
                    buffer.append(" ");
                }
                buffer.append("\\n");
            }
            if (stateVars[1] > 1) {
                buffer.append("\\n");
                buffer.append(StringTable.get(209));
                buffer.append("\\n");
                for (int i1 = 1; i1 <= stateVars[1]; i1++) {
                    buffer.append("  ");
                    buffer.append(StringTable.get(itemLabelKeys[stateVars[13]][i1]));
                }
            }
            buffer.append("\\n\\n");
            buffer.append(StringTable.get(199));
            buffer.append(": ");
            // The running total from category -1 that has not been reported yet.
            buffer.append(stateVars[8]);
        } else if (stateVars[13] < stateVars[0]) {
            // Each server line shows position, name, then value columns from index 2. Numeric text
            // is formatted as that column and any other text is shown as sent.
            for (int l = 0; l < recordInfo[stateVars[13]][0]; l++) {
                buffer.append(records[stateVars[13]][l][0]);
                buffer.append(". ");
                buffer.append(records[stateVars[13]][l][1]);
                buffer.append(": ");
                for (int i1 = 2; i1 < recordInfo[stateVars[13]][1]; i1++) {
                    try {
                        buffer.append(midlet.formatValue(stateVars[13], i1, Integer.parseInt(records[stateVars[13]][l][i1])));
                    } catch (NumberFormatException exception) {
                        buffer.append(records[stateVars[13]][l][i1]);
                    }
                }
                buffer.append("\\n");
            }
            if (stateVars[1] > 1) {
                buffer.append(StringTable.get(209));
                buffer.append("\\n");
                for (int j1 = 1; j1 <= stateVars[1]; j1++) {
                    buffer.append("  ");
                    buffer.append(StringTable.get(itemLabelKeys[stateVars[13]][j1]));
                }

            }
            buffer.append("\\n\\n");
            // Footer: the selected table's two numbers in format 203, then the server's footer
            // text.
            buffer.append(StringTable.format(203, new String[]{"" + recordInfo[stateVars[13]][2], "" + recordInfo[stateVars[13]][3]}));
            buffer.append("\\n\\n");
            buffer.append(stringValues[0]);
        } else if (stateVars[13] == stateVars[0]) {
            for (int l = 0; l < recordInfo[stateVars[13]][0]; l++) {
                buffer.append(records[stateVars[13]][l][0]);
                buffer.append(". ");
                buffer.append(records[stateVars[13]][l][1]);
                buffer.append(": ");
                for (int i1 = 2; i1 < recordInfo[stateVars[13]][1]; i1++) {
                    try {buffer.append(midlet.formatValue(stateVars[13], i1, Integer.parseInt(records[stateVars[13]][l][i1])));
                    } catch (NumberFormatException exception) {buffer.append(records[stateVars[13]][l][i1]);}
                }
                buffer.append("\\n");
            }
            buffer.append("\\n");
            buffer.append(StringTable.format(203, new String[]{"" + recordInfo[stateVars[0]][2], "" + recordInfo[stateVars[0]][3]}));
            buffer.append("\\n\\n");
            buffer.append(stringValues[0]);
        } else {
            // Summary: the player name, then the values of indexes 5 and 4 with their labels, and
            // the server footer.
            buffer.append(StringTable.get(210));
            buffer.append(": ");
            buffer.append(stringValues[1]);
            buffer.append("\\n\\n");
            buffer.append(StringTable.get(0));
            buffer.append(" ");
            buffer.append(StringTable.get(200));
            buffer.append(": ");
            buffer.append(stateVars[5]);
            buffer.append("\\n");
            buffer.append(StringTable.get(201));
            buffer.append(": ");
            buffer.append(stateVars[4]);
            buffer.append("\\n\\n");
            buffer.append(stringValues[0]);
        }
        return buffer.toString();
    }

    /**
     * Offline setup: sizes the name and score tables from the label keys, then loads the saved
     * store, or creates an empty one on first run. Any failure is ignored.
     */
    private void initializeData() {
        itemLabelKeys = midlet.getLabelKeys();
        entryNames = new String[itemLabelKeys.length][6];
        int cols = itemLabelKeys[0].length - 1;
        // A category with only a title key still gets one score column.
        if (cols == 0) {cols = 1;}
        currentScoreBuf = new int[cols];
        scores = new int[itemLabelKeys.length][6][cols];
        try {
            DataInputStream stream;
            // The store is opened only to check that it exists, then closed so loadRecords can
            // reopen it from the start.
            if ((stream = SaveStorage.openReadEx("ml")) != null) {
                stream.close();
                SaveStorage.close();
            } else {
                // No saved table yet: start with an empty one
                SaveStorage.close();
                stringValues[1] = "";
                int i = 0;
                for (int row = 0; row < scores.length; row++) {
                    for (int rowSlot = 0; rowSlot < scores[row].length; rowSlot++) {
                        entryNames[row][rowSlot] = "";
                        for (int slot = 0; slot < scores[row][rowSlot].length; slot++) {scores[row][rowSlot][slot] = 0;}
                    }
                }
                // Saves the empty table right away so the next start finds a store.
                saveRecords();
                return;
            }
            loadRecords();
            return;
        } catch (Exception exception) {
        }
    }

    /**
     * Builds the offline state requested in index 19 and records it as shown: 45 category list, 46
     * name entry, 42 a chosen table, 44 a table after a submission.
     */
    private void refreshMenu() {
        if (currentCommands != null) {
            for (int loop = 0; loop < currentCommands.length; loop++) {commandManager.removeSoftCommand(currentCommands[loop]);}
            currentCommands = null;
        }
        if (stateVars[19] == 45) {
            // With a single category the list is skipped: category 0 is selected and state 42 is
            // built at once by recursion.
            if (itemLabelKeys.length != 1) {
                int length;
                ItemList.setHeader(length = itemLabelKeys.length, null, StringTable.get(232), 0, 0, 0, -1, -1, null);
                for (int i = 0; i < length; i++) {ItemList.addItem(i, null, StringTable.get(itemLabelKeys[i][0]), 0);}
                stateVars[17] = 2;
                currentCommands = new Command[] {new Command(StringTable.get(13), Command.OK, 1), new Command(StringTable.get(16), Command.BACK, 1)};
                displayHandler.showList(0, length, currentCommands);
            } else {
                stateVars[13] = 0;
                stateVars[19] = 42;
                refreshMenu();
            }
        } else if (stateVars[19] == 46) {
            // Name entry starts with the name used last.
            ItemList.setHeader(null, StringTable.get(234), 0, 0, 0, -1, -1, null);
            SaveStorage.setText(0, stringValues[1]);
            currentCommands = new Command[] {new Command(StringTable.get(14), Command.OK, 1)};
            displayHandler.showList(3, 0, currentCommands);
        } else if (stateVars[19] == 42) {
            stateVars[17] = 2;
            ItemList.setHeader(null, StringTable.get(itemLabelKeys[stateVars[13]][0]), 0, 0, 0, -1, -1, "");
            ItemList.setMessage(buildRankText());
            currentCommands = new Command[] {new Command(StringTable.get(16), Command.BACK, 1)};
            displayHandler.showList(1, 1, currentCommands);
        } else if (stateVars[19] == 44) {
            stateVars[17] = 2;
            ItemList.setHeader(null, StringTable.get(itemLabelKeys[stateVars[13]][0]), 0, 0, 0, -1, -1, "");
            ItemList.setMessage(buildRankText());
            currentCommands = new Command[] {new Command(StringTable.get(16), Command.BACK, 1)};
            displayHandler.showList(1, 1, currentCommands);
        }
        // From a table, back goes to the category list when there are several categories,
        // otherwise to state 2. State 2 requests navigation through index 20, which
        // applyPendingTransition carries out.
        if (stateVars[19] == 42) {
            if (itemLabelKeys.length != 1) {stateVars[17] = 45;
            } else {stateVars[17] = 2;}
        }
        if (stateVars[19] == 2) {stateVars[20] = 2;}
        if (stateVars[19] == 1) {stateVars[20] = 1;}
        stateVars[18] = stateVars[19];
    }

    /**
     * Offline OK: on the list it opens the chosen table; on name entry it stores the name and
     * inserts the pending score with it.
     */
    private void handleReturn() {
        int selectedIndex = ItemList.selectedIndex;
        switch (stateVars[18]) {
            case 45: {
                stateVars[13] = selectedIndex;
                stateVars[19] = 42;
                break;
            }
            case 46: {
                stateVars[19] = 44;
                stringValues[1] = SaveStorage.getText(0);
                insertScore(currentScoreBuf, stringValues[1]);
                break;
            }
        }
    }

    /**
     * Text for the offline table screens. A placement line appears only right after a submission,
     * a label header only when the category has two or more columns, then five numbered rows
     * follow. justSubmitted is cleared so that showing the table again drops the placement line.
     */
    private String buildRankText() {
        StringBuffer stringBuffer = new StringBuffer();
        // Format 227 takes the place; format 228 is given 5, the number of table rows that were
        // missed.
        if (rank <= 5 && justSubmitted) { stringBuffer.append(StringTable.format(227, new String[] {"" + rank }) + "\\n");
        } else if (justSubmitted) {
            stringBuffer.append(StringTable.format(228, new String[] {"5" }) + "\\n");
        }
        if (itemLabelKeys[stateVars[13]].length > 2) {
            stringBuffer.append("  ");
            for (int loop = 1; loop < itemLabelKeys[stateVars[13]].length; loop++) {
                stringBuffer.append(StringTable.get(itemLabelKeys[stateVars[13]][loop]) + "  ");
            }
            stringBuffer.append("\\n");
        }
        for (int i = 0; i < 5; i++) {
            stringBuffer.append(i + 1 + ".");
            for (int j = 0; j < scores[stateVars[13]][i].length; j++) {
                stringBuffer.append("  " + midlet.formatValue(stateVars[13], j, scores[stateVars[13]][i][j]));
            }
            if (i < 4) {stringBuffer.append("\\n");}
        }
        justSubmitted = false;
        return stringBuffer.toString();
    }

    // Shifts lower entries down and places the new score; rank drops for each entry it beats
    private void insertScore(int[] scoreData, String name) {
        // A copy goes into the table, so the reused currentScoreBuf cannot change a stored row
        // later.
        int[] copy = new int[scoreData.length];
        for (int loop = 0; loop < scoreData.length; loop++) {copy[loop] = scoreData[loop];}
        boolean posSet = false;
        // Walks up from the fifth row. Each row the score beats moves down one (the row array is
        // reassigned, not copied) and rank drops by one. The new entry goes just below the first
        // row it does not beat, or into row 0. Example with column 0 [50,40,30,20,10] and score
        // 25: rows 4 and 3 move down, 25 lands in row 3, and rank goes from 6 to 4.
        for (int slot = 4; slot >= 0; slot--) {
            if (scoreData[0] > scores[stateVars[13]][slot][0] && !posSet) {
                scores[stateVars[13]][slot + 1] = scores[stateVars[13]][slot];
                entryNames[stateVars[13]][slot + 1] = entryNames[stateVars[13]][slot];
                rank--;
                if (slot == 0) {
                    scores[stateVars[13]][slot] = copy;
                    entryNames[stateVars[13]][slot] = name;
                    posSet = true;
                }
            }
            // A score equal to an existing one is placed below it.
            if (scoreData[0] <= scores[stateVars[13]][slot][0] && !posSet) {
                scores[stateVars[13]][slot + 1] = copy;
                entryNames[stateVars[13]][slot + 1] = name;
                posSet = true;
            }
        }
        saveRecords();
    }

    /**
     * Reads the store in the layout saveRecords writes for the current mode. Any failure,
     * including a missing store, is caught and leaves the in-memory values as they were.
     */
    private void loadRecords() {
        try {
            DataInputStream stream = SaveStorage.openReadEx("ml");
            // Offline layout: the last name, then for each category five rows of entry name and
            // scores. Online layout: report count, game count, total, name, account value, then
            // the score tables.
            if (isLocalSave) {
                stringValues[1] = stream.readUTF();
                for (int row = 0; row < itemLabelKeys.length; row++) {
                    for (int rank = 0; rank < 5; rank++) {
                        entryNames[row][rank] = stream.readUTF();
                        for (int slot = 0; slot < scores[row][rank].length; slot++) {scores[row][rank][slot] = stream.readInt();}
                    }
                }
            } else {                stateVars[6] = stream.readInt();
                stateVars[7] = stream.readInt();
                stateVars[8] = stream.readInt();
                stringValues[1] = stream.readUTF();
                stringValues[3] = stream.readUTF();
                // Online, the row loop uses scores[0].length, so all six rows are read, including
                // row 5.
                for (int table = 0; table < stateVars[0]; table++) {
                    for (int rank = 0; rank < scores[0].length; rank++) {
                        for (int slot = 0; slot < stateVars[1]; slot++) {scores[table][rank][slot] = stream.readInt();}
                    }
                }
            }
            stream.close();
            SaveStorage.close();
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites the whole store. The field order must match loadRecords exactly, and write errors
     * are caught and ignored.
     */
    private void saveRecords() {
        try {
            DataOutputStream stream =  SaveStorage.openWriteEx("ml");
            if (isLocalSave) {
                stream.writeUTF(stringValues[1]);
                for (int row = 0; row < itemLabelKeys.length; row++) {
                    for (int rank = 0; rank < 5; rank++) {
                        stream.writeUTF(entryNames[row][rank]);
                        for (int slot = 0; slot < scores[row][rank].length; slot++) {stream.writeInt(scores[row][rank][slot]);}
                    }
                }
            } else {
                stream.writeInt(stateVars[6]);
                stream.writeInt(stateVars[7]);
                stream.writeInt(stateVars[8]);
                stream.writeUTF(stringValues[1]);
                stream.writeUTF(stringValues[3]);
                for (int row = 0; row < stateVars[0]; row++) {
                    for (int rank = 0; rank < scores[0].length; rank++) {
                        for (int slot = 0; slot < stateVars[1]; slot++) {stream.writeInt(scores[row][rank][slot]);}
                    }
                }
            }
            stream.close();
            SaveStorage.close();
            return;
        } catch (Exception e) {
        }
    }
}
