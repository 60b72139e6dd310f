/*
 * Plays whole races on the running game through Race, one hand-stepped frame at a time, and checks
 * what a player would meet. That covers loading, the orbit and countdown on every track, the
 * controls, rivals staying near, fuel and laps deciding a win, time trial, championship, the demo,
 * and the in-race menu and phone pause. Race sets the static mode and track before startRace, so
 * the constructor's two numbers choose each case. screenPhase then moves from 31 through 32 to 33,
 * where stepUntilRacing stops, and reaches 34 when a race ends. A few tests run the real menus and
 * the game's own loop thread instead, waiting with Phone.await.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The race jobs: every track, driving, rivals, the rules of each mode, demo, menu and pause. */
public class RaceTest {
    @Before
    public void openMenu() throws Exception {
        Phone.startToMenu();
    }

    @Test
    public void everyTrackLoadsThenOrbitsAndCountsDownToTheRace() throws Exception {
        // For each of the ten tracks, construction must leave loadingPercent at 99, phase 31 and
        // three rivals, and two frames must advance orbitAngle.
        for (int t = 0; t < 10; t++) {
            Race race = new Race(0, t);
            assertEquals(99, Phone.get(race.canvas, "loadingPercent"));
            assertEquals(31, race.phase());
            assertEquals(3, Phone.get(race.canvas, "rivalCount"));
            float angle = (Float)Phone.get(race.canvas, "orbitAngle");
            race.step(50, 0);
            race.step(50, 0);
            assertTrue((Float)Phone.get(race.canvas, "orbitAngle") > angle);
            StringBuilder counts = new StringBuilder();
            // A countdown digit is appended only while the phase is 32 and only when it differs
            // from the last one recorded. Several frames showing 3 add a single '3', so the result
            // must read exactly 321.
            for (int i = 0; i < 500 && race.phase() != 33; i++) {
                race.step(50, 0);
                int count = (Integer)Phone.get(race.canvas, "countdown");
                if (race.phase() == 32 && (counts.length() == 0 || counts.charAt(counts.length() - 1) != '0' + count))
                    counts.append(count);
            }
            assertEquals("track " + t, "321", counts.toString());
            float[] start = race.vector(race.car, "position").clone();
            // The aimed drive keeps the car on the road, so forty frames must move it more than
            // half a unit in x from the grid.
            race.drive(40);
            assertNotEquals(start[0], race.vector(race.car, "position")[0], 0.5f);
        }
    }

    @Test
    public void thePlayerThrottlesBrakesSteersBoostsChangesViewAndReturnsToTheRoad() throws Exception {
        Race race = new Race(0, 0);
        race.stepUntilRacing();
        // A single throttle frame followed by twenty idle frames must leave speed above 2, which
        // shows one press latches the throttle.
        race.step(50, Race.THROTTLE);
        for (int i = 0; i < 20; i++)
            race.step(50, 0);
        float speed = (Float)Phone.get(race.car, "speed");
        assertTrue("the throttle latches", speed > 2);
        for (int i = 0; i < 60; i++)
            race.step(50, Race.BRAKE);
        // Sixty brake frames must carry the car through a stop and into reverse.
        assertTrue("brake then reverse", (Float)Phone.get(race.car, "speed") < 0);
        race.step(50, Race.THROTTLE);
        float[] heading = race.vector(race.car, "forwardAxis").clone();
        for (int i = 0; i < 10; i++)
            race.step(50, Race.LEFT);
        assertNotEquals(heading[0], race.vector(race.car, "forwardAxis")[0], 0.01f);

        // With speedKmh set to 25, BOOST must start a boostTimer of about 4 seconds and raise
        // maxSpeed to 30.
        Phone.set(race.game, "speedKmh", 25.0f);
        race.step(50, Race.BOOST);
        assertEquals(4.0f, (Float)race.get("boostTimer"), 0.1f);
        assertEquals(30.0f, (Float)Phone.get(race.car, "maxSpeed"), 0);

        // VIEW is held for two frames, yet cameraView must advance only once, (view + 1) % 3, so a
        // held key counts as one press.
        int view = (Integer)Phone.get(race.canvas, "cameraView");
        race.step(50, Race.VIEW);
        race.step(50, Race.VIEW);
        assertEquals((view + 1) % 3, Phone.get(race.canvas, "cameraView"));

        // With score 1500 and no freeze, ROAD must cost 1000 points, set freezeTimer to 2 seconds,
        // and put the car within 2 units of the centre line.
        Phone.set(race.game, "score", 1500);
        Phone.set(race.game, "freezeTimer", 0.0f);
        race.step(50, Race.ROAD);
        assertEquals(500, race.get("score"));
        assertEquals(2.0f, (Float)race.get("freezeTimer"), 0.1f);
        assertEquals(0.0f, (Float)Phone.get(race.car, "trackDistance"), 2.0f);
    }

    @Test
    public void rivalsFollowTheirLanesAndComeBackNearThePlayer() throws Exception {
        Race race = new Race(0, 2);
        race.stepUntilRacing();
        Object[] rivals = (Object[])Phone.get(race.canvas, "rivalCars");
        // Rival 1's x + z must change by more than 0.5 over twenty frames, and every rival must
        // then be in state 1 or 2.
        float[] before = race.vector(rivals[1], "position").clone();
        for (int i = 0; i < 20; i++)
            race.step(50, 0);
        assertNotEquals(before[0] + before[2], race.vector(rivals[1], "position")[0] + race.vector(rivals[1], "position")[2], 0.5f);
        for (Object rival : rivals) {
            int state = (Integer)Phone.get(rival, "state");
            assertTrue("following or bumped by another rival: " + state, state == 1 || state == 2);
        }
        // The player is moved 60 nodes ahead. After one frame each rival must lie within 12 nodes
        // of it by wrapDelta, so a rival left behind is brought up.
        race.moveTo(race.car, (race.index(race.car) + 60) % race.nodeCount());
        race.step(50, 0);
        int player = race.index(race.car);
        for (Object rival : rivals) {
            int gap = (Integer)Phone.call(race.track, "wrapDelta", race.index(rival), player);
            assertTrue("gap " + gap, Math.abs(gap) <= 12);
        }
    }

    @Test
    public void aFullRaceTurnsFuelIntoScoreAndTwoLapsWinAndOpenTheNextTrack() throws Exception {
        // Only the first entry is unlocked before racing track 3. A win must set entry 4, so the
        // enabled setting later reads 10001000000, one digit per entry.
        Phone.set(Phone.game("MainGameCanvas"), "levelUnlocked", new int[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Race race = new Race(0, 3);
        race.stepUntilRacing();
        int checkpoints = 0, finish = ((int[])race.get("trackStartSegment"))[3];
        // Driven by hand until the last lap is four nodes from the finish.
        for (int i = 0; i < 4000 && ((Integer)Phone.get(race.canvas, "lapIndex") == 0 || (Integer)Phone.call(race.track, "wrapDelta", race.index(race.car), finish) != -4); i++) {
            // Each change of activeSlot during a driven frame counts as one checkpoint passed, and
            // exactly three must be passed within the 4000-frame cap.
            int slot = (Integer)race.get("activeSlot");
            race.drive(1);
            if ((Integer)race.get("activeSlot") != slot)
                checkpoints++;
        }
        assertEquals(3, checkpoints);
        // The in-race menu's first item continues: the game's own loop thread, the throttle
        // latched, carries the race through the finish in real time.
        // Until the in-race menu is built, the main menu shown at the start is still current.
        Object mainMenu = Phone.current();
        race.step(50, Race.MENU);
        Phone.await(() -> Phone.current() != mainMenu);
        Phone.select(0);
        // Phase 34 ends the race. With more than 1 fuel left, statusKind 0 and entry 4 unlocked,
        // the race counts as won.
        Phone.await(() -> race.phase() == 34);
        int score = (Integer)race.get("score");
        float fuel = (Float)race.get("fuel");
        assertTrue(fuel > 1);
        assertEquals(0, race.get("statusKind"));
        assertEquals(1, ((int[])race.get("levelUnlocked"))[4]);
        Object midlet = Phone.midlet();
        // By the time the name TextBox shows, score must have grown by about 20 per unit of
        // leftover fuel, within 4 × fuel + 5. For example, 3 fuel expects 60, give or take 17.
        Phone.await(() -> Phone.current() instanceof TextBox);
        assertEquals("the leftover fuel is paid out", 20 * fuel, (Integer)race.get("score") - score, 4 * fuel + 5);
        // findPlayerSlot locates id 179 among the canvas's players, and that player must be closed
        // before the name is asked for.
        Player jingle = ((Player[])Phone.get(race.canvas, "players"))[(Integer)Phone.call(race.canvas, "findPlayerSlot", 179)];
        assertEquals("the win jingle has ended", Player.CLOSED, jingle.getState());
        ((TextBox)Phone.current()).setString("Winner");
        // Confirming with string 21 must open the Form titled by string 83, with the entered name
        // first in row 3 of entryNames, the row matching track 3.
        Phone.command(Phone.string(21));
        Phone.await(() -> Phone.current() instanceof Form);
        assertEquals(Phone.string(83), Phone.current().getTitle());
        assertEquals("Winner", ((String[][])Phone.get(midlet, "entryNames"))[3][0]);
        assertEquals("10001000000", Phone.call(midlet, "getSetting", "enabled"));
    }

    @Test
    public void runningOutOfFuelLosesTheRace() throws Exception {
        Race race = new Race(0, 1);
        race.stepUntilRacing();
        // Fuel of 0.01 runs out within one 50 ms frame. The race must end as statusKind 1 with no
        // bonus, and entry 2 must stay locked.
        Phone.set(race.game, "fuel", 0.01f);
        race.step(50, 0);
        assertEquals(34, race.phase());
        assertEquals(1, race.get("statusKind"));
        assertEquals(0, race.get("bonusFlag"));
        assertEquals(0, ((int[])race.get("levelUnlocked"))[2]);
    }

    @Test
    public void aTimeTrialRunsAloneAgainstTheClockAndRecordsItsTime() throws Exception {
        Race race = new Race(1, 4);
        // Mode 1 starts with no rivals, and twenty 50 ms frames must add exactly 20 × 50 = 1000 ms
        // to elapsedMs.
        assertEquals(0, Phone.get(race.canvas, "rivalCount"));
        race.stepUntilRacing();
        race.drive(20);
        assertEquals(20 * 50L, Phone.get(race.canvas, "elapsedMs"));
        // finishRace is called without crossing the line. It must give selectedTrack 14 and
        // statusKind 2, and computeScoreSave must return 1000, equal to the elapsed milliseconds
        // here.
        Phone.call(race.canvas, "finishRace");
        assertEquals(14, race.get("selectedTrack"));
        assertEquals(2, race.get("statusKind"));
        assertEquals(1000, Phone.call(race.canvas, "computeScoreSave"));
    }

    @Test
    public void theChampionshipRunsTheTracksInTurnThenShowsTheWin() throws Exception {
        Race race = new Race(2, 0);
        race.stepUntilRacing();
        // Finishing track 0 in mode 2 must move trackIndex to 1. Stepping then leads back to phase
        // 31 on a track of 180 nodes.
        Phone.call(race.canvas, "finishRace");
        assertEquals(1, race.get("trackIndex"));
        assertEquals(20, race.get("selectedTrack"));
        for (int i = 0; i < 400 && race.phase() != 31; i++)
            race.step(50, 0);
        assertEquals(31, race.phase());
        assertEquals(180, Phone.get(Phone.get(race.canvas, "track"), "nodeCount"));
        // Forcing trackIndex to 9 makes the next finish the last. It must give statusKind 6, and
        // stepping out of phase 34 must land on phase 0.
        Phone.set(race.game, "trackIndex", 9);
        race.stepUntilRacing();
        Phone.call(race.canvas, "finishRace");
        assertEquals(6, race.get("statusKind"));
        for (int i = 0; i < 400 && race.phase() == 34; i++)
            race.step(50, 0);
        assertEquals(0, race.phase());
    }

    @Test
    public void withoutThrottleForTenSecondsTheDemoRunsItsShotsUntilTheMenuKey() throws Exception {
        Race race = new Race(0, 0);
        race.stepUntilRacing();
        // 201 idle frames of 50 ms make 10.05 seconds without throttle. That must start the demo,
        // with effectType 1 and the rivals removed.
        for (int i = 0; i < 201; i++)
            race.step(50, 0);
        assertEquals(1, race.get("effectType"));
        assertEquals(0, Phone.get(race.canvas, "rivalCount"));
        float[] start = race.vector(race.car, "position").clone();
        boolean shots = false;
        // Over 400 further frames, effectType must leave 1 at least once and the car must move.
        // The MENU key must then drop straight to phase 0.
        for (int i = 0; i < 400; i++) {
            race.step(50, 0);
            shots |= (Integer)race.get("effectType") != 1;
        }
        assertTrue(shots);
        assertNotEquals(start[0], race.vector(race.car, "position")[0], 1f);
        race.step(50, Race.MENU);
        assertEquals(0, race.phase());
    }

    @Test
    public void theInRaceMenuAndAPauseOfThePhoneStopTheRaceUntilContinued() throws Exception {
        Object canvas = Phone.canvas();
        Class<?> game = Phone.game("MainGameCanvas");
        // Three row-0 picks go from the main menu through the mode list and track list into a real
        // race run by the game's own loop thread.
        Phone.select(0);
        Phone.select(0);
        Phone.select(0);
        Phone.await(() -> (Integer)Phone.get(game, "screenPhase") == 33);
        // Key code −4 during the race must open a list whose rows are strings 0 and 40, with
        // loopThread null while it shows.
        Phone.key(-4);
        Phone.await(() -> Phone.current() instanceof List);
        List menu = (List)Phone.current();
        assertEquals(Phone.string(0), menu.getString(0));
        assertEquals(Phone.string(40), menu.getString(1));
        assertNull(Phone.get(canvas, "loopThread"));
        // Continuing must bring back the canvas with a new loopThread and leave the phase at 33.
        Phone.select(0);
        Phone.await(() -> Phone.current() == canvas && Phone.get(canvas, "loopThread") != null);
        assertEquals(33, Phone.get(game, "screenPhase"));

        // pauseApp must stop the loop thread. After startApp a list shows again, and its row 1
        // must open the screen titled by string 61.
        Phone.call(Phone.midlet(), "pauseApp");
        Phone.await(() -> Phone.get(canvas, "loopThread") == null);
        Phone.call(Phone.midlet(), "startApp");
        Phone.await(() -> Phone.current() instanceof List);
        Phone.select(1);
        assertEquals(Phone.string(61), Phone.current().getTitle());
    }
}
