/*
 * Drives the game's midlet by method and field name through the Phone helper to check its string
 * table, settings store, high-score tables with name entry, and key masks. Each test starts at the
 * main menu through openMenu. The one test that changes the JVM-wide default locale restores it.
 * Score offers run addScore on a second thread while the test thread answers the name box, then
 * return to the menu so the next offer starts the same way.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Locale;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** The rules under the menus: string table, settings and score records, name entry, key masks. */
public class RecordsTest {
    private Object midlet;

    @Before
    public void openMenu() throws Exception {
        // Runs before every test, so each one starts with the midlet at the main menu.
        midlet = Phone.startToMenu();
    }

    /**
     * Writes a string table in the layout loadStrings is expected to read: a key count, then each
     * key's UTF name with the byte offset of its section, then each section as a pair count, the
     * id of its last pair and the id/text pairs. texts[i] holds ids and texts alternately, as
     * strings.
     */
    private static void writeStrings(Path file, String[] keys, String[][] texts) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file.toFile()));
        // Offsets count bytes from the start of the file: 4 for the key count, then 2 for the
        // writeUTF length, plus the name, plus 4 for each index entry. For keys fr and de the
        // first section starts at 4 + 8 + 8 = 20.
        int offset = 4;
        for (String key : keys)
            offset += 2 + key.length() + 4;
        out.writeInt(keys.length);
        for (int i = 0; i < keys.length; i++) {
            out.writeUTF(keys[i]);
            out.writeInt(offset);
            // A section takes an 8-byte header plus 4 + 2 + text length for each pair, so fr with
            // Continuer ends at 20 + 8 + 15 = 43, where de starts. A text's length equals its UTF
            // byte count only for ASCII, which every text here is.
            offset += 8;
            for (int j = 0; j < texts[i].length; j += 2)
                offset += 4 + 2 + texts[i][j + 1].length();
        }
        for (String[] section : texts) {
            out.writeInt(section.length / 2);
            // The id of the section's last pair: 0 for fr and 3 for de.
            out.writeInt(Integer.parseInt(section[section.length - 2]));
            for (int j = 0; j < section.length; j += 2) {
                out.writeInt(Integer.parseInt(section[j]));
                out.writeUTF(section[j + 1]);
            }
        }
        out.close();
    }

    @Test
    public void theStringTablePicksItsSectionAndFallsBackToThePlainFile() throws Exception {
        Path dir = Files.createTempDirectory("strings");
        writeStrings(dir.resolve("sr_tt.ini"), new String[] {"fr", "de"},
            new String[][] {{"0", "Continuer"}, {"0", "Weiter", "3", "Musik"}});
        ((MIDletClassLoader)midlet.getClass().getClassLoader()).addURL(dir.toUri().toURL());
        // The URL added to the class loader above lets /sr_tt.ini resolve as a resource; de-at is
        // expected to pick the de section.
        Phone.call(midlet, "loadStrings", "/sr_tt.ini", "de-at");
        assertEquals("Weiter", Phone.string(0));
        Phone.call(midlet, "loadStrings", "/sr_tt.ini", "fr");
        assertEquals("Continuer", Phone.string(0));
        // fr has no id 3, yet Musik from the earlier de load is expected to stay.
        assertEquals("Musik", Phone.string(3));
        Phone.call(midlet, "loadStrings", "/sr_tt.ini", "xx");
        // An unknown key, xx, is expected to leave Weiter in place.
        assertEquals("Weiter", Phone.string(0));
        Locale locale = Locale.getDefault();
        try {
            // Emptying strings makes the next Phone.string load by the default locale. tt is
            // expected to find sr_tt.ini on the added path, and zz to fall back to the game's own
            // text, Continue.
            Locale.setDefault(new Locale("tt"));
            Phone.set(midlet, "strings", new String[0]);
            assertEquals("Weiter", Phone.string(0));
            Locale.setDefault(new Locale("zz"));
            Phone.set(midlet, "strings", new String[0]);
            assertEquals("Continue", Phone.string(0));
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void settingsAreSavedAndReadBack() {
        // a is put with false and b with true. The test expects a back after the reload, and b
        // gone because null removed it.
        Phone.call(midlet, "putSetting", "a", "1", false);
        Phone.call(midlet, "putSetting", "b", "2", true);
        Phone.call(midlet, "putSetting", "b", null, true);
        // An empty table clears what is in memory, so the values read next come only from the
        // store.
        Phone.set(midlet, "settings", new Hashtable<String, String>());
        Phone.call(midlet, "loadSettings");
        assertEquals("1", Phone.call(midlet, "getSetting", "a"));
        assertNull(Phone.call(midlet, "getSetting", "b"));
    }

    /** Offers a score as the game does, on its own thread, and answers the name entry. */
    private boolean offer(int table, int score, String... answers) throws Exception {
        boolean[] result = new boolean[1];
        // addScore is called off the test thread so that this thread can answer the name box; the
        // one-element array carries its result out of the lambda.
        Thread thread = new Thread(() -> result[0] = (Boolean)Phone.call(midlet, "addScore", table, score));
        thread.start();
        TextBox input = (TextBox)Phone.get(midlet, "nameInput");
        // answers holds pairs of a name and a command label, for example Ab, ok, Abe, ok. With no
        // answers, the call is expected to finish without showing a name box.
        for (int i = 0; i < answers.length; i += 2) {
            Phone.await(() -> Phone.current() == input);
            input.setString(answers[i]);
            Phone.command(answers[i + 1]);
            // A name shorter than three characters is expected to bring up an Alert, which is
            // dismissed here before the loop waits for the name box again.
            if (answers[i].length() < 3) {
                Phone.await(() -> Phone.current() instanceof Alert);
                Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
            }
        }
        // The join waits at most 20 seconds, so a call that never returns leaves result false
        // instead of hanging the test.
        thread.join(20000);
        // Going back to the menu and waiting for the name box to leave puts the next offer in the
        // same starting state.
        Phone.call(Phone.canvas(), "showMainMenu");
        Phone.await(() -> Phone.current() != input);
        return result[0];
    }

    @Test
    public void scoresRankHigherFirstButTimeTrialsLowerFirstAndAreReadBack() throws Exception {
        String ok = Phone.string(21);
        // Table 3 ranks higher scores first, so Bob's 900 goes above Alice's 500.
        assertTrue(offer(3, 500, "Alice", ok));
        assertTrue(offer(3, 900, "Bob", ok));
        // Table 13 is expected to rank lower scores first, so Dave's 5000 goes above Carol's 6000.
        assertTrue(offer(13, 6000, "Carol", ok));
        assertTrue(offer(13, 5000, "Dave", ok));
        // The tables are written to the record store, cleared, then read back from the RSHS7
        // stream, so the asserts check the stored copy; lastName should be Dave, the last name
        // entered.
        Phone.call(midlet, "writeData");
        Phone.call(midlet, "resetData");
        Phone.call(midlet, "readData", Phone.call(midlet, "openRecordStream", "RSHS7"));
        // Each table holds five places; empty places read as null names and 0 scores.
        assertArrayEquals(new String[] {"Bob", "Alice", null, null, null}, ((String[][])Phone.get(midlet, "entryNames"))[3]);
        assertArrayEquals(new int[] {900, 500, 0, 0, 0}, ((int[][])Phone.get(midlet, "entryScores"))[3]);
        assertArrayEquals(new int[] {5000, 6000, 0, 0, 0}, ((int[][])Phone.get(midlet, "entryScores"))[13]);
        assertEquals("Dave", Phone.get(midlet, "lastName"));
    }

    @Test
    public void aFullTableRefusesAWorseScoreAndACancelledOrShortNameAddsNothing() throws Exception {
        ((int[])Phone.get(midlet, "entryCounts"))[4] = 5;
        // Table 4 is filled to all five places, 500 down to 100, with three-character names.
        // scores and names are the midlet's own arrays, so the later asserts see its changes.
        int[] scores = ((int[][])Phone.get(midlet, "entryScores"))[4];
        String[] names = ((String[][])Phone.get(midlet, "entryNames"))[4];
        for (int i = 0; i < 5; i++) {
            scores[i] = 500 - 100 * i;
            names[i] = "P" + i + "x";
        }
        // 50 is below the worst score, 100, so no name box is expected and nothing changes.
        assertFalse(offer(4, 50));
        // Cancelling with label 22 adds nothing, so 500 stays first.
        assertFalse(offer(4, 600, "Zed", Phone.string(22)));
        assertEquals(500, scores[0]);
        // Ab is refused as too short, then Abe is taken: 600 goes first and the rest shift down,
        // dropping 100.
        assertTrue(offer(4, 600, "Ab", Phone.string(21), "Abe", Phone.string(21)));
        assertArrayEquals(new int[] {600, 500, 400, 300, 200}, scores);
        assertEquals("Abe", names[0]);
    }

    @Test
    public void eachKeySetsItsMaskBits() {
        Object canvas = Phone.canvas();
        // Each pair is a key code and its expected mask. The digit and symbol keys set two bits
        // each, for example '2' gives bits 2 and 18, and -26 shares bit 20 with '5'.
        int[][] masks = {{'2', 0x40004}, {'8', 0x80100}, {'4', 0x10010}, {'6', 0x20040}, {'5', 0x100020},
            {'*', 0x400400}, {'#', 0x1000800}, {-4, 0x4000}, {-12, 0x2000}, {-26, 0x100000}};
        for (int[] m : masks)
            assertEquals("key " + m[0], m[1], Phone.call(canvas, "keyMaskFor", m[0]));
    }
}
