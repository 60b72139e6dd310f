/*
 * Runs the MIDlet lifecycle for a game: on the first start it loads localized strings, then saved
 * high scores and key/value settings from record stores, creates the MainGameCanvas, and then
 * shows a startup message, a mode list, or resumes the canvas. Persistence goes through readRecord
 * and saveRecord, and writeData and saveSettings serialize state into byte arrays for them. Static
 * helpers locate entries inside a packed resource file and record the found entry's length and
 * flags in shared static fields, which readEntry then reads. The name entry box drives showAlert,
 * which blocks by polling dialogResult until commandAction sets it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainMidlet extends MIDlet implements CommandListener {
    /**
     * Set by handleCommand from the trimmed text of nameInput; showAlert copies it back into the
     * box before showing it.
     */
    public String playerName;
    /**
     * initData loads settings only while this is null, and resetData assigns a new array during
     * that load, so the load runs once.
     */
    public String[] defaultNames;
    /**
     * Assigned by initData; high score data and settings each go to their own record store.
     */
    private String recordStoreName;
    private String settingsStoreName;
    protected Display display;
    /**
     * Updated by each saveRecord call: true if the write threw, false on success.
     * showStartupMessage reports it.
     */
    boolean saveFailed;
    protected Command exitCommand;
    /**
     * Maps String keys to String values and is persisted as a count followed by UTF key/value
     * pairs.
     */
    private Hashtable settings = new Hashtable();
    /**
     * Localized strings indexed by numeric key. loadStrings grows the array, and getString loads
     * it lazily while it is empty.
     */
    protected String[] strings = new String[0];
    public boolean enabled;
    public boolean initialized;

    /**
     * Path of the packed resource file that findEntry opens.
     */
    static String resourcePath;
    /**
     * Length and flags of the entry last found by findEntry. This state is shared, so readEntry
     * reads entryLength straight after its own lookup.
     */
    static int entryLength;
    static int entryFlags;
    public Command acceptCommand;
    public Command okCommand;
    public Command cancelCommand;
    public TextBox nameInput;
    /**
     * 0 while waiting, 1 for OK, 2 for accept, 3 for cancel. It is volatile because showAlert
     * polls it while the command callback writes it.
     */
    private volatile int dialogResult;

    MainGameCanvas gameCanvas;
    /**
     * startApp clears this and checks it after loadOptions; when it is true, the mode list is
     * shown instead of resuming the canvas.
     */
    boolean showMenu;
    private List menuList;
    /**
     * False only while the mode list awaits a choice, so commandAction handles that choice once.
     */
    private boolean menuDone = true;

    // High score tables: per table the entry count, names and scores
    int entryCounts[];
    /**
     * Indexed [table][rank]: 21 tables of up to 5 entries each, allocated by resetData.
     */
    String entryNames[][];
    int entryScores[][];
    /**
     * Name of the most recent high score entry. It is stored after all the tables and offered as
     * the default next time.
     */
    String lastName;

    static {
        System.gc();
        System.currentTimeMillis();
    }

    /**
     * Builds "/_", then the upper-case hex of index, a dot and the extension; for example, index
     * 26 with "png" gives "/_1A.png".
     */
    public static final String resourceName(int index, String extension) {
        return (new StringBuffer("/_"))
            .append(
                Integer.toHexString(index).toUpperCase())
            .append('.')
            .append(extension)
            .toString();
    }

    /**
     * The file starts with a language count, followed by one UTF key and one int offset per
     * language. The matching section holds a string count, the highest key, and then key/string
     * pairs.
     */
    public final void loadStrings(String resourceName, String lang) throws IOException {
        DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream(resourceName));
        int count = inputStream.readInt();
        int bytesRead = 4;
        int i = 0;
        int size;

        while (true) {
            String key = inputStream.readUTF();
            size = inputStream.readInt();
            // Adds the int, the key characters and the two-byte UTF length prefix; for key "en"
            // that is 4 + 2 + 2 = 8, so the position becomes 12 after the initial 4.
            bytesRead += 4 + key.length() + 2;
            // Stops at the first key that lang starts with, so "en" matches locale "en-us". If no
            // key matches, the last key read is used.
            if (++i >= count || lang.startsWith(key))
                break;
        }

        // size is an offset from the start of the stream, so skipping the difference from the
        // bytes consumed reaches the chosen section.
        inputStream.skip(size - bytesRead);
        int parsedCount = inputStream.readInt();

        int maxKey = inputStream.readInt();
        // Grows the array only when needed and keeps strings from earlier loads, so a later file
        // overlays them.
        if (maxKey > this.strings.length - 1) {
            String[] oldStrings = this.strings;
            this.strings = new String[maxKey + 1];
            System.arraycopy(oldStrings, 0, this.strings, 0, oldStrings.length);
        }

        for (int j = 0; j < parsedCount; j++) {
            int key = inputStream.readInt();
            this.strings[key] = inputStream.readUTF();
        }
        inputStream.close();
    }

    /**
     * Tries "/sr_<locale>.ini", then the two-letter prefix if the locale is longer, then
     * "/sr.ini". For "en-US" that means "/sr_en-us.ini", "/sr_en.ini", "/sr.ini". If all three
     * fail, strings stays unchanged.
     */
    final void loadLocalizedStrings() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null) {
            locale = "";
        }
        locale = locale.toLowerCase();
        try {
            this.loadStrings((new StringBuffer("/sr_")).append(locale).append(".ini").toString(), locale);
            return;
        } catch (Exception exc) {
            if (locale.length() > 2) {
                try {
                    this.loadStrings((new StringBuffer("/sr_"))
                        .append(locale.substring(0, 2))
                        .append(".ini").toString(), locale);
                    return;
                } catch (Exception inner) {

                }
            }

            try {
                this.loadStrings("/sr.ini", locale);
                return;
            } catch (Exception inner) {
                return;
            }
        }
    }

    /**
     * Returns null for a key missing from the loaded file, and throws for an index beyond the
     * array.
     */
    public final String getString(int index) {
        if (this.strings.length == 0)
            this.loadLocalizedStrings();
        return this.strings[index];
    }

    public final void initData() {
        // Store names and the resource path must be set before loadSettings reads them.
        this.loadLocalizedStrings();
        this.recordStoreName = "RSHS7";
        this.settingsStoreName = "RSAD8";
        setResourcePath("/res.raw");
        if (this.defaultNames == null)
            this.loadSettings();
    }

    /**
     * A null value removes the key. When save is true, all settings are rewritten at once.
     */
    public final void putSetting(String key, String value, boolean save) {
        if (value == null)
            this.settings.remove(key);
        else
            this.settings.put(key, value);

        if (save)
            this.saveSettings();
    }

    public final String getSetting(String key) {
        return (String)this.settings.get(key);
    }

    /**
     * Returns the first enumerated record, or null if the store is missing, is empty or any step
     * throws. Names are cut to 32 characters, the MIDP limit for record store names.
     */
    public final byte[] readRecord(String storeName) {
        if (storeName.length() > 32)
            storeName = storeName.substring(0, 32);

        RecordStore recordStore = null;
        try {
            // Passing false does not create a missing store; the resulting exception leads to
            // null.
            recordStore = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                byte[] result = enumeration.nextRecord();
                enumeration.destroy();
                recordStore.closeRecordStore();
                return result;
            }
            enumeration.destroy();
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeFailed) {
            }
        }
        return null;
    }

    public final DataInputStream openRecordStream(String storeName) {
        byte[] data = this.readRecord(storeName);
        if (data != null)
            return new DataInputStream(new ByteArrayInputStream(data));
        return null;
    }

    protected final void loadSettings() {
        // Must come first: initNameInput calls resetData, which allocates the score arrays that
        // readData fills.
        this.initNameInput();
        this.readData(this.openRecordStream(this.recordStoreName));

        try {
            DataInputStream inputStream = this.openRecordStream(this.settingsStoreName);
            if (inputStream != null) {
                int settingsCount = inputStream.readInt();

                for (int i = 0; i < settingsCount; i++) {
                    String key = inputStream.readUTF();
                    String value = inputStream.readUTF();
                    this.settings.put(key, value);
                }
            }
        } catch (Exception ignored) {

        }
    }

    public final void saveRecordDefault(byte[] data) {
        saveRecord(this.recordStoreName, data);
    }

    public final void saveRecord(String storeName, byte[] data) {
        if (storeName.length() > 32)
            storeName = storeName.substring(0, 32);

        RecordStore openStore = null;
        try {
            // Passing true creates the store if it does not exist.
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            openStore = recordStore;
            int existingId = -1;
            if (recordStore.getNumRecords() > 0) {
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                existingId = enumeration.nextRecordId();
                enumeration.destroy();
            }

            // The new record is added before the old one is deleted, so if adding throws, the
            // previous data stays. Only the first enumerated old record is removed.
            recordStore.addRecord(data, 0, data.length);
            if (existingId != -1)
                recordStore.deleteRecord(existingId);

            recordStore.closeRecordStore();
            this.saveFailed = false;
        } catch (Exception ignored) {
            this.saveFailed = true;
            try {
                if (openStore != null)
                    openStore.closeRecordStore();
            } catch (RecordStoreException ignored2) {
            }
        }
    }

    public final void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(this.settings.size());
            if (!this.settings.isEmpty()) {
                // Walks keys and elements side by side and pairs them by position, giving the
                // layout loadSettings reads.
                Enumeration keys = this.settings.keys();
                Enumeration values = this.settings.elements();

                while (keys.hasMoreElements()) {
                    dos.writeUTF((String)keys.nextElement());
                    dos.writeUTF((String)values.nextElement());
                }
            }

            this.saveRecord(this.settingsStoreName, baos.toByteArray());
        } catch (Exception ignored) {

        }
    }

    // Tracks accumulated run time in the "TS" record and compares it with the allowed number of days
    protected final boolean isExpired() {
        // The string at index 98 holds the allowed number of days. No string means no limit, and
        // an unparsable one counts as expired.
        String expiryDays = this.getString(98);
        if (expiryDays == null)
            return false;

        int days;
        try {
            days = Integer.parseInt(expiryDays);
        } catch (Exception ignored) {
            return true;
        }

        String recordName = "TS";
        long currentTime = System.currentTimeMillis();
        long startTime = currentTime;
        long totalElapsed = 0L;

        // The record holds the last check time and the milliseconds accumulated so far. A missing
        // record starts from now with 0.
        DataInputStream dis = this.openRecordStream(recordName);
        try {
            if (dis != null) {
                startTime = dis.readLong();
                totalElapsed = dis.readLong();
            }
        } catch (Exception ignored) {
            startTime = currentTime;
        }

        // A negative gap adds nothing. For example, stored time 1000, total 5000 and now 3000 give
        // 7000.
        long elapsed = totalElapsed + Math.max(0L, currentTime - startTime);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeLong(currentTime);
            dos.writeLong(elapsed);
        } catch (Exception ignored) {

        }

        this.saveRecord(recordName, baos.toByteArray());
        // Also expired if the stored time is later than now. The limit is days × 86400000 ms; 3
        // days is 259200000.
        return startTime > currentTime || elapsed > 86400000L * days;
    }

    protected final boolean showStartupMessage() {
        String body = null;
        this.display = Display.getDisplay(this);
        // isExpired runs first and may write its record, which updates saveFailed before it is
        // checked here.
        if (this.isExpired())
            body = this.getString(99);
        else if (this.saveFailed)
            body = this.getString(26);

        this.exitCommand = new Command(this.getString(9), Command.CANCEL, 10);
        // When there is a message, it is shown with the exit command unless a Form is already
        // current, and false makes startApp stop.
        if (body != null) {
            if (!(this.display.getCurrent() instanceof Form)) {
                Form infoForm = new Form(this.getString(14));
                infoForm.append(body);
                infoForm.setCommandListener(this);
                infoForm.addCommand(this.exitCommand);
                this.display.setCurrent(infoForm);
            }
            return false;
        }

        return true;
    }

    /**
     * Copies the resource byte by byte until end of stream. Any throwable, including a missing
     * resource, gives null.
     */
    public static final byte[] readResource(String resourceName) {
        try {
            DataInputStream inputStream = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int value;
            while ((value = inputStream.read()) != -1) {
                baos.write(value);
            }

            inputStream.close();
            return baos.toByteArray();
        } catch (Throwable ignored) {
            return null;
        }
    }

    public final int getEntryFlags() {
        return entryFlags;
    }

    public static final void setResourcePath(String path) {
        collectGarbage();
        resourcePath = path;
    }

    public static final void collectGarbage() {
        System.gc();
    }

    // Looks up an entry in the packed resource file and returns the stream positioned at its data
    public static final InputStream findEntry(int index) {
        try {
            DataInputStream inputStream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
            // Header: 4 skipped bytes and a count byte, then 10-byte table entries of id, flags,
            // int offset and int length.
            inputStream.skip(4L);
            int count = inputStream.read() & 255;

            int i = 0;
            int entryId;
            int flags;
            int offset;
            int total;

            do {
                entryId = inputStream.readByte() & 255;
                flags = inputStream.readByte() & 255;
                offset = inputStream.readInt();
                total = inputStream.readInt();
            } while (++i < count && index != entryId);

            if (index != entryId) {
                inputStream.close();
                return null;
            }

            // After the loop, i entries have been read. Skipping the remaining (count - i) × 10
            // bytes plus offset reaches the data; for example, count 5, a match at i = 2 and
            // offset 100 skip 130.
            inputStream.skip((count - i) * 10 + offset);
            entryLength = total;
            entryFlags = flags;
            return inputStream;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Synchronized on the class, so two readEntry calls cannot interleave between findEntry
     * setting entryLength and its use here. A missing entry ends in null.
     */
    public static final synchronized byte[] readEntry(int index) {
        try {
            DataInputStream inputStream = (DataInputStream)findEntry(index);
            byte[] data = new byte[entryLength];
            inputStream.readFully(data);
            inputStream.close();
            return data;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Blocks the caller, polling every 250 ms until a command sets dialogResult. Returns true for
     * OK or accept and false for cancel or an interruption. A given alert is shown first, then the
     * name box.
     */
    public final boolean showAlert(Alert alert) {
        dialogResult = 0;
        nameInput.setString(playerName != null ? playerName : "");
        Display display = Display.getDisplay(this);
        if (alert != null)
            display.setCurrent(alert, nameInput);
        else
            showScreen(nameInput);

        try {
            while (dialogResult == 0) {
                Thread.sleep(250L);
            }
        } catch (Exception ignored) {
            return false;
        }

        if (dialogResult < 3)
            return true;
        return false;
    }

    public final void handleCommand(Command cmd, Displayable d) {
        if (cmd == okCommand || cmd == acceptCommand) {
            this.playerName = this.trimName(nameInput.getString());
            // A name shorter than 3 characters shows an alert and leaves dialogResult at 0, so
            // showAlert keeps waiting.
            if (this.playerName.length() < 3) {
                this.showScreen(new Alert(this.getString(1), this.getString(23), null, null));
                return;
            }

            // OK gives 1 and accept gives 2, both below the cancel value of 3.
            dialogResult = 1;
            if (cmd == acceptCommand)
                dialogResult++;
            return;
        }

        if (cmd == cancelCommand) {
            dialogResult = 3;
            return;
        }
        if (cmd == exitCommand) {
            try {
                this.destroyApp(true);
                this.notifyDestroyed();
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Also called on resume after a pause, when the existing canvas only gets showNotify. If
     * creating the canvas throws, nothing is displayed.
     */
    public final void startApp() {
        if (this.gameCanvas != null) {
            this.gameCanvas.showNotify();
            return;
        }

        this.initData();
        this.showMenu = false;

        try {
            this.gameCanvas = this.createGameCanvas();
        } catch (Exception ignored) {
            return;
        }

        if (!this.showStartupMessage())
            return;

        this.gameCanvas.loadOptions();
        if (this.showMenu) {
            this.showModeList();
        } else {
            this.gameCanvas.resume();
        }
    }

    /**
     * Offers two choices, which commandAction handles.
     */
    private void showModeList() {
        // An IMPLICIT list delivers a selection straight to commandAction.
        menuList = new List(this.getString(45), List.IMPLICIT,
            new String[]{this.getString(7), this.getString(8)}, null);
        menuList.setCommandListener(this);
        menuDone = false;
        display.setCurrent(menuList);
    }

    public final void commandAction(Command cmd, Displayable d) {
        this.handleCommand(cmd, d);
        // While the list is pending, any command ends it; selecting index 0 chooses arcade mode.
        if (!this.menuDone) {
            this.menuDone = true;
            boolean arcade = this.menuList.isSelected(0);
            this.menuList = null;

            boolean[] options = this.gameCanvas.getOptionFlags();

            // Without arcade, the first two option flags are cleared. With arcade, at least one
            // must be set, and the first is the default.
            if (!arcade) {
                options[0] = false;
                options[1] = false;
            } else {
                if (!options[0] && !options[1])
                    options[0] = true;
            }

            this.gameCanvas.setOptions(options);
            this.gameCanvas.resume();
        }
    }

    public final void pauseApp() {
        this.gameCanvas.hideNotify();
        this.notifyPaused();
    }

    /**
     * Threads are stopped before the options are saved.
     */
    public final void destroyApp(boolean unconditional) {
        this.gameCanvas.stopThreads();
        this.gameCanvas.saveOptions();
        this.gameCanvas.stopAllPlayers();
        this.notifyDestroyed();
    }

    public final void showScreen(Displayable screen) {
        if (this.gameCanvas != null) {
            this.gameCanvas.showScreen(screen);
        }
    }

    /**
     * Allocates 21 tables of 5 entries each; lastName is left as it is.
     */
    public final void resetData() {
        this.playerName = "";
        this.defaultNames = new String[5];
        this.entryCounts = new int[21];
        this.entryNames = new String[21][5];
        this.entryScores = new int[21][5];
    }

    /**
     * Per table: a count byte, then that many UTF names each followed by an int score, and finally
     * lastName. An error stops reading and keeps what was read.
     */
    public final void readData(DataInputStream inputStream) {
        try {
            if (inputStream != null) {
                for (int i = 0; i < this.entryCounts.length; i++) {
                    this.entryCounts[i] = inputStream.readByte();

                    for (int j = 0; j < this.entryCounts[i]; j++) {
                        this.entryNames[i][j] = inputStream.readUTF();
                        this.entryScores[i][j] = inputStream.readInt();
                    }
                }

                this.lastName = inputStream.readUTF();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Writes the layout that readData reads.
     */
    public final void writeData() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < this.entryCounts.length; i++) {
                dos.writeByte(this.entryCounts[i]);

                for (int j = 0; j < this.entryCounts[i]; j++) {
                    dos.writeUTF(this.entryNames[i][j]);
                    dos.writeInt(this.entryScores[i][j]);
                }
            }

            dos.writeUTF(this.lastName);
            this.saveRecordDefault(baos.toByteArray());
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns 3 when the bonus flag is set and the score is nonzero, otherwise 1. Data is written
     * only if addScore inserted an entry.
     */
    public final int checkHighScore(int score) {
        if (MainGameCanvas.bonusFlag != 0 && score != 0) {
            if (this.addScore(MainGameCanvas.selectedTrack, score))
                this.writeData();
            return 3;
        }

        return 1;
    }

    // Tables 10..19 rank lower scores first, all others higher scores first
    public final boolean addScore(int track, int score) {
        int i = 0;
        if (track >= 10 && track <= 19) {
            // i becomes the first rank the new score beats, and ties rank after existing entries;
            // for example, score 500 in descending [900, 500, 300] gives i = 2.
            while (i < this.entryCounts[track] && score >= this.entryScores[track][i])
                i++;
        } else {
            while (i < this.entryCounts[track] && score <= this.entryScores[track][i])
                i++;
        }

        // A full table the score does not beat is rejected without prompting.
        if (i == 5)
            return false;

        this.playerName = this.lastName;
        // Prompts with the previous name filled in; on cancel, nothing changes.
        if (!this.showAlert(null))
            return false;

        this.lastName = this.playerName;
        if (this.entryCounts[track] < 5)
            this.entryCounts[track]++;

        // Shifts lower entries down one rank, dropping the last one when the table was full.
        for (int j = this.entryCounts[track] - 1; j > i; j--) {
            this.entryNames[track][j] = this.entryNames[track][j - 1];
            this.entryScores[track][j] = this.entryScores[track][j - 1];
        }

        this.entryNames[track][i] = this.playerName;
        this.entryScores[track][i] = score;
        return true;
    }

    protected final void initNameInput() {
        // The 12-character box limit matches trimName. This method also calls resetData, which
        // clears the score tables.
        this.nameInput = new TextBox(this.getString(18), this.playerName, 12, TextField.ANY);
        this.acceptCommand = new Command(this.getString(21), Command.OK, 0);
        this.nameInput.addCommand(this.acceptCommand);
        this.cancelCommand = new Command(this.getString(22), Command.BACK, 0);
        this.nameInput.addCommand(this.cancelCommand);
        this.nameInput.setCommandListener(this);
        this.resetData();
    }

    public final String trimName(String name) {
        if (name.length() > 12)
            name = name.substring(0, 12);
        return name;
    }

    public final MainGameCanvas createGameCanvas() throws IOException {
        return new MainGameCanvas(this);
    }
}
