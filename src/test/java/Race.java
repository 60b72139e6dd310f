/** A race on the running game, started through MainGameCanvas.startRace and stepped by hand. */
final class Race {
    static final long THROTTLE = 0x40004L, BRAKE = 0x80100L, LEFT = 0x10010L, BOOST = 0x100020L, VIEW = 0x400400L, ROAD = 0x1000800L, MENU = 0x4000L;

    final Object canvas = Phone.canvas();
    final Class<?> game;
    final Object car;
    final Object track;

    Race(int mode, int trackIndex) throws Exception {
        game = Phone.game("MainGameCanvas");
        Phone.set(game, "gameMode", mode);
        Phone.set(game, "trackIndex", trackIndex);
        Phone.set(canvas, "random", new java.util.Random(trackIndex));
        Phone.call(canvas, "startRace");
        car = Phone.get(canvas, "mainCar");
        track = Phone.get(canvas, "track");
    }

    Object get(String name) {
        return Phone.get(game, name);
    }

    int phase() {
        return (Integer)get("screenPhase");
    }

    /** One frame of the given length with the given keys held. */
    void step(long ms, long keys) {
        Phone.set(canvas, "keyState", keys);
        Phone.call(canvas, "update", ms);
    }

    void stepUntilRacing() {
        for (int i = 0; i < 500 && phase() != 33; i++)
            step(50, 0);
    }

    float[] vector(Object o, String name) {
        return (float[])Phone.get(o, name);
    }

    Object node(int index) {
        return ((Object[])Phone.get(track, "nodes"))[index];
    }

    int nodeCount() {
        return (Integer)Phone.get(track, "nodeCount");
    }

    int index(Object kart) {
        return (Integer)Phone.get(Phone.get(kart, "currentSegment"), "index");
    }

    /** Drives with the throttle held, aimed each frame at the road's middle ahead, as a steady player would. */
    void drive(int frames) {
        for (int i = 0; i < frames && phase() == 33; i++) {
            float[] ahead = vector(node((index(car) + 3) % nodeCount()), "position");
            float[] position = vector(car, "position");
            float[] forward = vector(car, "forwardAxis");
            float dx = ahead[0] - position[0], dz = ahead[2] - position[2];
            float length = (float)Math.sqrt(dx * dx + dz * dz);
            forward[0] = dx / length;
            forward[1] = 0;
            forward[2] = dz / length;
            step(50, THROTTLE);
        }
    }

    /** Puts the kart on a node, facing along the track. */
    void moveTo(Object kart, int node) {
        float[] p = vector(node(node), "position");
        System.arraycopy(vector(node(node), "forward"), 0, vector(kart, "forwardAxis"), 0, 3);
        Phone.set(kart, "currentSegment", node(node));
        Phone.call(kart, "moveTo", p[0], p[2]);
    }
}
