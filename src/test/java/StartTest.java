/*
 * Writes the TS trial record, a last-seen time and an elapsed run time as two longs, then checks
 * when the midlet treats the trial as expired and what it shows then. Other tests check that the
 * splash sound keeps its player slot once the menu music is prepared, and that digits typed during
 * the splash set levelUnlocked entries 0 to 10.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** What happens at start: the trial check, the splash sound and the cheat typed while the splash loads. */
public class StartTest {
    private static byte[] trialRecord(long lastSeen, long elapsed) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(lastSeen);
        out.writeLong(elapsed);
        return bytes.toByteArray();
    }

    @Test
    public void anExpiredTrialShowsTheMessageWhoseExitEndsTheMidlet() throws Exception {
        Object midlet = Phone.start();
        long day = 86400000L;
        // A last-seen time 31 days back is expected to expire the trial at the next start, which
        // shows a message form instead of loading the canvas.
        Phone.call(midlet, "saveRecord", "TS", trialRecord(System.currentTimeMillis() - 31 * day, 0L));
        Phone.start();
        try {
            Phone.await(() -> Phone.current() instanceof Form);
            Form message = (Form)Phone.current();
            assertEquals(Phone.string(14), message.getTitle());
            assertEquals(Phone.string(99), ((javax.microedition.lcdui.StringItem)message.get(0)).getText());
            assertFalse((Boolean)Phone.get(Phone.canvas(), "loaded"));
        } finally {
            // A fresh record is saved even when an assert fails, so later starts are not expired.
            Phone.call(Phone.midlet(), "saveRecord", "TS", trialRecord(System.currentTimeMillis(), 0L));
        }
        // The exit command, label 9, is expected to end the midlet.
        Phone.command(Phone.string(9));
        Phone.await(() -> Phone.midlet() == null);
    }

    @Test
    public void theTrialCountsRunTimeAndAClockSetBackExpiresIt() throws Exception {
        Object midlet = Phone.start();
        long day = 86400000L;
        long now = System.currentTimeMillis();
        // 29 days of run time, last seen now, stays within the trial.
        Phone.call(midlet, "saveRecord", "TS", trialRecord(now, 29 * day));
        assertFalse((Boolean)Phone.call(midlet, "isExpired"));
        // A last-seen time two days back adds that gap to the 29 days of run time, and the test
        // expects expiry.
        Phone.call(midlet, "saveRecord", "TS", trialRecord(now - 2 * day, 29 * day));
        assertTrue((Boolean)Phone.call(midlet, "isExpired"));
        // A last-seen time a day ahead looks like a clock set back and is expected to expire the
        // trial.
        Phone.call(midlet, "saveRecord", "TS", trialRecord(now + day, 0L));
        assertTrue((Boolean)Phone.call(midlet, "isExpired"));
        Phone.call(midlet, "saveRecord", "TS", trialRecord(now, 0L));
    }

    @Test
    public void theSplashSoundKeepsItsPlayerWhenTheMenuMusicIsPrepared() throws Exception {
        Phone.startToMenu();
        assertNotEquals(-1, Phone.call(Phone.canvas(), "findPlayerSlot", -1));
        assertNotEquals(-1, Phone.call(Phone.canvas(), "findPlayerSlot", 181));
    }

    @Test
    public void theCheatTypedWhileTheSplashLoadsOpensEveryTrack() throws Exception {
        // The enabled setting is removed before the next start; the keys typed during the splash
        // are then expected to set levelUnlocked 0 to 10 to 1.
        Phone.call(Phone.start(), "putSetting", "enabled", null, true);
        Phone.start();
        for (char c : "71525217".toCharArray())
            Phone.key(c);
        Phone.await(() -> (Boolean)Phone.get(Phone.canvas(), "loaded"));
        int[] open = (int[])Phone.get(Phone.game("MainGameCanvas"), "levelUnlocked");
        for (int i = 0; i <= 10; i++)
            assertEquals(1, open[i]);
    }
}
