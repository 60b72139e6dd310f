/*
 * Checks the rules that races rest on by calling the game directly rather than going through
 * menus. Track files are loaded forward and reversed with a TrackLoader built on the running
 * canvas, and races are set up through Race and stepped one 50 ms frame at a time. To reach a
 * case, the fields of karts, nodes and the canvas are set by hand, for example a kart moved past a
 * wall or a rival placed one unit ahead. The next update must then take the expected branch. Every
 * test first opens the main menu so the canvas and the game's classes exist.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules the race rests on: the track ring and walls, kart physics and collisions, laps, views. */
public class RaceRulesTest {
    @Before
    public void openMenu() throws Exception {
        Phone.startToMenu();
    }

    /**
     * The loader is created through the MIDlet's class loader with the canvas as its constructor
     * argument, and the loader itself is returned because nodes, nodeCount and segments are read
     * from its fields.
     */
    private static Object load(String file, boolean reversed) throws Exception {
        Object loader = Phone.game("TrackLoader").getConstructor(Phone.game("MainGameCanvas")).newInstance(Phone.canvas());
        Phone.call(loader, "load", file, reversed);
        return loader;
    }

    /** How far a road bound lies from the node's centre line, seen from above. */
    private static double across(Object node, String bound) {
        float[] p = (float[])Phone.get(node, "position"), b = (float[])Phone.get(node, bound);
        // Only x and z are used, so on a slope a bound lying above or below the centre is not
        // measured as farther away.
        return Math.hypot(b[0] - p[0], b[2] - p[2]);
    }

    @Test
    public void eachTrackFileLoadsIntoAClosedRingOfSectionsWithWallsBothWays() throws Exception {
        // Each file is loaded twice, once forward and once reversed, and the two rings are
        // compared node against mirrored node.
        for (String file : new String[] {"/t0", "/t1", "/t2", "/t3", "/t4", "/uneven"}) {
            Object forward = load(file, false);
            Object reversed = load(file, true);
            int n = (Integer)Phone.get(forward, "nodeCount");
            Object[] nodes = (Object[])Phone.get(forward, "nodes");
            Object[] back = (Object[])Phone.get(reversed, "nodes");
            Object[][] segments = (Object[][])Phone.get(forward, "segments");
            // Nodes are grouped ten to a section, rounding up: 95 nodes give (95 + 9) / 10 = 10
            // sections, and both entries of every section must be set.
            assertEquals((n + 9) / 10, segments.length);
            for (Object[] section : segments)
                assertTrue(section[0] != null && section[1] != null);
            // Node 0 must carry bit 1 of sectionFlags, and the node a sixth of the way round must
            // carry bit 2, for example node 33 of 200.
            assertEquals(1, (Integer)Phone.get(nodes[0], "sectionFlags") & 1);
            assertEquals(2, (Integer)Phone.get(nodes[n / 6], "sectionFlags") & 2);
            float[] push = new float[3];
            for (int i = 0; i < n; i++) {
                // next and previous must close the ring, so the last node links back to node 0,
                // and each node's index must equal its array position.
                assertSame(nodes[(i + 1) % n], Phone.get(nodes[i], "next"));
                assertSame(nodes[i], Phone.get(nodes[(i + 1) % n], "previous"));
                assertEquals(i, Phone.get(nodes[i], "index"));
                // The reversed ring holds the same positions in the opposite order. Sides swap
                // with direction, so a node's right-bound distance must match the mirrored node's
                // left-bound distance within half a unit.
                assertArrayEquals((float[])Phone.get(nodes[n - 1 - i], "position"), (float[])Phone.get(back[i], "position"), 0);
                assertEquals(across(nodes[i], "rightBound"), across(back[n - 1 - i], "leftBound"), 0.5f);
                // checkBoundary from the forward loader is run on nodes of both rings. At the
                // centre it must return 0. Forty units to the right it must return a nonzero side
                // and fill push. Adding 1.01 × push must then give a different result, so the push
                // carries the point out past that wall.
                for (Object[] ring : new Object[][] {nodes, back}) {
                    float[] p = ((float[])Phone.get(ring[i], "position")).clone();
                    assertEquals(0, Phone.call(forward, "checkBoundary", ring[i], p, push, new float[3], new float[3]));
                    float[] right = (float[])Phone.get(ring[i], "right");
                    p[0] += 40 * right[0];
                    p[2] += 40 * right[2];
                    int side = (Integer)Phone.call(forward, "checkBoundary", ring[i], p, push, new float[3], new float[3]);
                    assertNotEquals(0, side);
                    p[0] += 1.01f * push[0];
                    p[2] += 1.01f * push[2];
                    assertNotEquals(side, Phone.call(forward, "checkBoundary", ring[i], p, push, new float[3], new float[3]));
                }
            }
        }
    }

    @Test
    public void findNodeWalksTheRingBothWaysAndHeightAtFollowsTheSlope() throws Exception {
        Object track = load("/t2", false);
        Object[] nodes = (Object[])Phone.get(track, "nodes");
        float[] p = ((float[])Phone.get(nodes[40], "position")).clone();
        float[] ahead = (float[])Phone.get(nodes[40], "forward");
        // Only x and z are moved (i = 0, then 2), so p lies one forward step past node 40 at node
        // 40's height.
        for (int i = 0; i < 3; i += 2)
            p[i] += ahead[i];
        float[] dist = new float[1];
        // A null start node searches without a hint. Starting from node 70 must also reach node
        // 40, so the walk is not tied to one direction.
        assertSame(nodes[40], Phone.call(track, "findNode", null, p, dist));
        assertTrue(dist[0] > 0.5f && dist[0] < 1.5f);
        assertSame(nodes[40], Phone.call(track, "findNode", nodes[70], p, dist));
        // heightAt must equal the node's height plus dist × slope: one unit along a slope of 0.2
        // adds 0.2.
        assertEquals(((float[])Phone.get(nodes[40], "position"))[1] + dist[0] * (Float)Phone.get(nodes[40], "slope"),
            (Float)Phone.call(nodes[40], "heightAt", p), 0.001f);
        // For a ring of 200 nodes, 2 − 198 = −196 wraps to 4. The reverse order gives −4, so the
        // sign follows the first argument's side.
        assertEquals(4, Phone.call(track, "wrapDelta", 2, 198));
        assertEquals(-4, Phone.call(track, "wrapDelta", 198, 2));
    }

    @Test
    public void theWallPushesTheKartBackAndBrakingReversesToAThirdOfTopSpeed() throws Exception {
        Race race = new Race(1, 0);
        race.stepUntilRacing();
        // One throttle frame latches the throttle. The car is then moved 20 units right of its
        // node's centre line and given speed 10 before the next frame.
        race.step(50, Race.THROTTLE);
        Object node = Phone.get(race.car, "currentSegment");
        float[] right = (float[])Phone.get(node, "right");
        float[] p = race.vector(race.car, "position");
        p[0] += 20 * right[0];
        p[2] += 20 * right[2];
        Phone.set(race.car, "speed", 10.0f);
        // lateralDistance before the frame is the baseline. Afterwards trackDistance must be
        // smaller, showing the wall pushed the kart inward, and speed must stay under 10.3.
        float across = Math.abs((Float)Phone.call(race.car, "lateralDistance"));
        race.step(50, 0);
        assertTrue(Math.abs((Float)Phone.get(race.car, "trackDistance")) < across);
        assertTrue("slower than the throttle alone", (Float)Phone.get(race.car, "speed") < 10.3f);
        // Back on the centre line, 90 brake frames (4.5 s) must settle in reverse at −0.3 × 30 =
        // −9, within 0.3.
        race.moveTo(race.car, race.index(race.car));
        for (int i = 0; i < 90; i++)
            race.step(50, Race.BRAKE);
        assertEquals(-0.3f * 30, (Float)Phone.get(race.car, "speed"), 0.3f);
    }

    /**
     * The rival is put one forward unit ahead of the player on the same segment, with prevPosition
     * at that same point. It faces the same way for direction 1 and head-on for −1. Its state is
     * forced to 1 and its transforms are rebuilt before the player gets speed 15.
     */
    private static void placeBeside(Race race, Object rival, float direction) {
        Phone.set(rival, "currentSegment", Phone.get(race.car, "currentSegment"));
        float[] forward = race.vector(race.car, "forwardAxis");
        float[] p = race.vector(race.car, "position");
        float[] other = race.vector(rival, "forwardAxis");
        for (int i = 0; i < 3; i++) {
            other[i] = direction * forward[i];
            race.vector(rival, "position")[i] = p[i] + forward[i];
            race.vector(rival, "prevPosition")[i] = p[i] + forward[i];
        }
        Phone.set(rival, "state", 1);
        Phone.call(rival, "updateTransforms");
        Phone.set(race.car, "speed", 15.0f);
    }

    @Test
    public void bumpsKicksLaunchesAndLandingsFollowTheirBranches() throws Exception {
        Race race = new Race(0, 0);
        race.stepUntilRacing();
        Object rival = ((Object[])Phone.get(race.canvas, "rivalCars"))[0];
        Class<?> kart = Phone.game("Kart");
        placeBeside(race, rival, 1);
        // Kart.updateAll is called statically with 0.05 s. A same-way rival ahead must end in
        // state 2 with wallHit set, and a head-on one in state 8.
        Phone.call(kart, "updateAll", 0.05f, false);
        assertEquals(2, Phone.get(rival, "state"));
        assertEquals(true, Phone.get(rival, "wallHit"));
        placeBeside(race, rival, -1);
        Phone.call(kart, "updateAll", 0.05f, false);
        assertEquals(8, Phone.get(rival, "state"));
        // With the last argument true, the same placement must give state 7 instead and add 150 to
        // a score reset to 0.
        placeBeside(race, rival, 1);
        Phone.set(race.game, "score", 0);
        Phone.call(kart, "updateAll", 0.05f, true);
        assertEquals(7, Phone.get(rival, "state"));
        assertEquals(150, race.get("score"));
        // Dropped 50 units below the road and updated alone, the rival must return to state 1
        // about 10 nodes (±1) from cameraNode around the ring.
        race.vector(rival, "position")[1] -= 50;
        Phone.call(rival, "update", 0.05f);
        assertEquals(1, Phone.get(rival, "state"));
        int gap = (Integer)Phone.call(race.track, "wrapDelta", race.index(rival), Phone.get(Phone.get(race.canvas, "cameraNode"), "index"));
        assertEquals(10, Math.abs(gap), 1);
    }

    @Test
    public void lapsNeedEveryMarkAndCheckpointsPayTheFuelThenRefillLess() throws Exception {
        Race race = new Race(0, 0);
        race.stepUntilRacing();
        // trackStartSegment is static. Entry 0 is used as the start node here, while RaceTest uses
        // entry 3 as the finish.
        int start = ((int[])race.get("trackStartSegment"))[0];
        int half = race.nodeCount() / 2;
        // A mask of 15 (four bits) must not complete a lap. With 31 (five bits), stepping onto the
        // start node from the one after it must raise lapIndex to 1 and clear the mask.
        Phone.set(race.canvas, "collectedMask", 15);
        race.step(50, 0);
        assertEquals(0, Phone.get(race.canvas, "lapIndex"));
        Phone.set(race.canvas, "collectedMask", 31);
        race.moveTo(race.car, start + 1);
        race.moveTo(race.car, start);
        race.step(50, 0);
        assertEquals(1, Phone.get(race.canvas, "lapIndex"));
        assertEquals(0, Phone.get(race.canvas, "collectedMask"));
        // With fuel 10, reaching the node half a ring from the start must set activeSlot to 1,
        // bring score to about 1000, and set maxFuel to half × 0.41: 100 nodes give 41.
        Phone.set(race.game, "fuel", 10.0f);
        race.moveTo(race.car, start + half);
        race.step(50, 0);
        assertEquals(1, race.get("activeSlot"));
        assertEquals(1000, (Integer)race.get("score"), 10);
        assertEquals(half * 0.41f, (Float)race.get("maxFuel"), 0.01f);
    }

    @Test
    public void theViewKeyCyclesTheInCarViewAndTwoChaseHeights() throws Exception {
        Race race = new Race(0, 0);
        race.stepUntilRacing();
        // Mode 0 puts the eye 0.9 above the car after one frame. Each call with −1 steps on:
        // eyeHeight 2.6, then 4.1 with cameraMode 1, then back to cameraView 0.
        Phone.call(race.canvas, "setCameraMode", 0);
        race.step(50, 0);
        assertEquals(0, Phone.get(race.canvas, "cameraMode"));
        assertEquals(race.vector(race.car, "position")[1] + 0.9f, race.vector(race.canvas, "eyePosition")[1], 0.001f);
        Phone.call(race.canvas, "setCameraMode", -1);
        assertEquals(2.6f, (Float)race.get("eyeHeight"), 0);
        Phone.call(race.canvas, "setCameraMode", -1);
        assertEquals(4.1f, (Float)race.get("eyeHeight"), 0);
        assertEquals(1, Phone.get(race.canvas, "cameraMode"));
        Phone.call(race.canvas, "setCameraMode", -1);
        assertEquals(0, Phone.get(race.canvas, "cameraView"));
    }
}
