/*
 * Drives the main menu of the running MIDlet through MicroEmulator the way a player does, picking
 * list rows and pressing commands by label through Phone, then reads the game's fields by
 * reflection to check what each choice leaves behind. Every test begins on the main menu because
 * the MIDlet is restarted before it. The emulator's memory record store survives those restarts,
 * so a setting written in one test is still there at the next start. Titles and labels are
 * compared against the MIDlet's own getString table by index, so the tests follow whatever text
 * that table holds.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The start and the main menu, driven as a player drives them. */
public class MenuTest {
    /**
     * Phone.startToMenu launches the emulator the first time and only restarts the MIDlet after
     * that, then waits past the splash, so each test sees a fresh game on the main menu list.
     */
    @Before
    public void openMenu() throws Exception {
        Phone.startToMenu();
    }

    @Test
    public void theSplashLoadsThenAnyKeyOpensTheMainMenu() {
        Object canvas = Phone.canvas();
        // startToMenu waited only for the loaded flag, so these asserts pin down what a finished
        // splash leaves: loadProgress at 100 and miniBuffer built.
        assertEquals(100, Phone.get(canvas, "loadProgress"));
        assertNotNull(Phone.get(canvas, "miniBuffer"));
        // The key press in startToMenu has already replaced the splash with this list. The rows
        // are compared in order, so a reordered entry fails as surely as a renamed one.
        List menu = (List)Phone.current();
        String[] rows = new String[menu.size()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = menu.getString(i);
        assertArrayEquals(new String[] {"Play", "High scores", "Settings", "Help", "Credits", "Exit"}, rows);
    }

    @Test
    public void playOpensTheModesThenTheTracksAndALockedTrackRefuses() throws Exception {
        Phone.select(0);
        assertEquals(Phone.string(61), ((List)Phone.current()).getTitle());
        Phone.select(0);
        List tracks = (List)Phone.current();
        assertEquals(Phone.string(60), tracks.getTitle());
        assertEquals(10, tracks.size());
        // Row 9 is chosen through the SELECT command directly rather than Phone.select, because
        // select waits for the screen to change and a locked track must leave the list showing.
        tracks.setSelectedIndex(9, true);
        Phone.display().commandAction(List.SELECT_COMMAND, tracks);
        // The fixed pause gives a refusal time to happen. After it the same list must still be
        // current and trackIndex still 0, so no race was set up from the locked row.
        Thread.sleep(300);
        assertSame(tracks, Phone.current());
        assertEquals(0, Phone.get(Phone.game("MainGameCanvas"), "trackIndex"));
    }

    @Test
    public void highScoresListModesThenTracksThenTheTable() throws Exception {
        Phone.select(1);
        assertEquals(Phone.string(61), ((List)Phone.current()).getTitle());
        Phone.select(1);
        assertEquals(Phone.string(1) + " " + Phone.string(63), ((List)Phone.current()).getTitle());
        // The score table Form is built after the selection returns, hence the await before its
        // title is read. selectedTrack is checked as 12 for this mode and track pick.
        Phone.select(2);
        Phone.await(() -> Phone.current() instanceof Form);
        assertEquals(Phone.string(82), ((Form)Phone.current()).getTitle());
        assertEquals(12, Phone.get(Phone.game("MainGameCanvas"), "selectedTrack"));
        // The command labelled by string 35 goes back only one screen, to the track list, not to
        // the main menu.
        Phone.command(Phone.string(35));
        Phone.await(() -> Phone.current() instanceof List);
        assertEquals(Phone.string(1) + " " + Phone.string(63), Phone.current().getTitle());
    }

    @Test
    public void theVolumeChosenInSettingsIsKeptForTheNextStart() throws Exception {
        Phone.select(2);
        List settings = (List)Phone.current();
        assertEquals(Phone.string(50) + " " + Phone.string(53), settings.getString(0));
        // The asserts here and in the music test fit volumeLevel = row − 1: row 3 stores vol "2"
        // and gives level 2, row 2 gives 1, and row 0 gives −1.
        Phone.command(Phone.string(58));
        Phone.await(() -> Phone.current() != settings);
        Phone.select(3);
        assertEquals(Phone.string(50) + " " + Phone.string(52), ((List)Phone.current()).getString(0));
        Phone.command(Phone.string(35));
        Phone.await(() -> Phone.current() == Phone.get(Phone.canvas(), "mainMenu"));
        assertEquals("2", Phone.call(Phone.midlet(), "getSetting", "vol"));
        // The restart must read the level back from the stored vol setting, which shows the choice
        // outlives a new start of the MIDlet.
        Phone.startToMenu();
        assertEquals(2, Phone.get(Phone.game("MainGameCanvas"), "volumeLevel"));
        // Puts null for vol before the test ends, because the memory store is kept across the
        // restart that the next test's openMenu performs.
        Phone.call(Phone.midlet(), "putSetting", "vol", null, true);
    }

    @Test
    public void helpAndCreditsShowTheirForms() throws Exception {
        Phone.select(3);
        Form help = (Form)Phone.current();
        assertEquals(Phone.string(2), help.getTitle());
        // The cast assumes the first item of the help Form is a StringItem, and its text must
        // begin with string 200.
        assertTrue(((StringItem)help.get(0)).getText().startsWith(Phone.string(200)));
        Phone.command(Phone.string(35));
        Phone.await(() -> Phone.current() == Phone.get(Phone.canvas(), "mainMenu"));
        Phone.select(4);
        Form about = (Form)Phone.current();
        assertEquals(Phone.string(10), about.getTitle());
        assertTrue(((StringItem)about.get(0)).getText().contains("1.0.0"));
    }

    @Test
    public void exitAsksAndNoReturnsWhileYesEndsTheMidlet() throws Exception {
        // The confirm screen takes string 91 back to the main menu and string 90 to the end of the
        // MIDlet, after which Phone.midlet no longer finds a MainMidlet.
        Phone.select(5);
        assertEquals(Phone.string(9), Phone.current().getTitle());
        Phone.command(Phone.string(91));
        Phone.await(() -> Phone.current() == Phone.get(Phone.canvas(), "mainMenu"));
        Phone.select(5);
        Phone.command(Phone.string(90));
        Phone.await(() -> Phone.midlet() == null);
    }

    @Test
    public void theMenuMusicPlaysAtTheChosenVolumeAndStopsWhenHiddenOrMuted() throws Exception {
        Object canvas = Phone.canvas();
        Phone.select(2);
        chooseVolume(2);
        assertEquals(1, Phone.get(canvas, "volumeLevel"));
        assertEquals(Player.STARTED, menuMusic(canvas).getState());
        // hideNotify is called by hand, as MIDP does when the canvas leaves the screen, and the
        // menu player must stop. Picking row 3 afterwards has to start it again.
        Phone.call(canvas, "hideNotify");
        assertNotEquals(Player.STARTED, menuMusic(canvas).getState());
        chooseVolume(3);
        assertEquals(Player.STARTED, menuMusic(canvas).getState());
        // At level −1 the music is not started, so row 0 both lowers the level and stops the
        // player.
        chooseVolume(0);
        assertEquals(-1, Phone.get(canvas, "volumeLevel"));
        assertNotEquals(Player.STARTED, menuMusic(canvas).getState());
    }

    /**
     * Expects the settings list to be current. It opens the level choice and waits for a list of
     * four rows, which is how that choice is told apart from settings.
     */
    private static void chooseVolume(int row) throws Exception {
        Phone.command(Phone.string(58));
        Phone.await(() -> ((List)Phone.current()).size() == 4);
        Phone.select(row);
    }

    /**
     * players and playerIds are parallel arrays, so the slot holding id 181 indexes the menu
     * player. Without it the test fails rather than return null.
     */
    private static Player menuMusic(Object canvas) {
        short[] ids = (short[])Phone.get(canvas, "playerIds");
        for (int i = 0; i < ids.length; i++)
            if (ids[i] == 181)
                return ((Player[])Phone.get(canvas, "players"))[i];
        throw new AssertionError("no menu music");
    }
}
