/*
 * Runs one mini golf hole. enterHole reads a level stream into wall, bumper, object, slope and
 * path records, rasterises the walls into a tile grid of packed type and height shorts, and hands
 * the records to a CourseRenderer. advance is the per-update entry point: it adds the elapsed time
 * to tick, drives a state machine from aiming through charging, swinging and rolling to the end of
 * the hole, and passes tick and input flags on to the view. stepBall moves the ball with
 * fixed-point physics over tiles, bumpers and special objects, all sharing the static values array
 * with the renderer and the HUD drawing. initTables must run before stepBall, updateSlope or
 * drawSparks, since isqrt, sin and atan2Approx read the tables it builds.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameAssets {
    /**
     * Phase of advance's state machine: 0 aiming, 1 charging, 2 swing-back, 3 strike, 4 and 13
     * rolling, 9 holed, 10 and 12 the two end-of-hole outcomes, 11 finished, 14 set while
     * enterHole loads. hitObject and stepBall read it too.
     */
    public static int state;
    /**
     * tick value when the current phase began; advance times phases 1, 2, 9, 10 and 12 from it,
     * and hitObject sets it when the ball drops.
     */
    public static int stateStart;
    // Shared game state; positions are fixed point with 10 fractional bits
    // (15..17 ball position, 18..20 ball velocity, 21 ball speed).
    public static int[] values = new int[40];
    /**
     * Hole score by stroke count: getScore for a type 1 object reads entry strokes - 1, so one
     * stroke earns 1000 and nine strokes earn 200.
     */
    public static final int[] bonusTable = new int[] { 1000, 900, 800, 700,
            600, 500, 400, 300, 200 };
    /**
     * Running time in the units advance receives as diff; enterHole starts it at 65536, and object
     * timers, HUD animation and phase timers are all differences against it.
     */
    public static int tick;
    /**
     * Grid indexed [row][column], one tile per 1024 fixed-point units; each entry holds a height
     * in the low byte and a tile type in the next byte. Heights are whole units that callers shift
     * left by 10 to compare with the ball's fixed-point z.
     */
    static short[][] tiles;
    /**
     * Signed hold counter for the turn keys, positive for flag 64 and negative for flag 128;
     * advance zeroes it when neither turn key nor the swing flag 1024 is set.
     */
    private static int turnCount;
    /**
     * Wall rectangles: [0] tile type, [1] to [4] corner tile coordinates in either order, [5] base
     * height. buildTiles paints them in array order, so later walls overwrite earlier ones.
     */
    private static byte[][] walls;
    /**
     * Special objects: [0] type, [1] and [2] tile coordinates, [5] per-object state starting at 0.
     * Several objects find their partner by scanning forward for the next record of a given type.
     */
    public static byte[][] objects;
    /**
     * tick at which each object last changed state, parallel to objects; getTimedValue,
     * getObjectBonus, getObjectAngle and getScore measure from it.
     */
    private static int[] objectTimes;
    /**
     * Bumper segments: [1] to [4] endpoint tile coordinates, [0] a length cache that readLevel
     * leaves at 0.
     */
    private static byte[][] bumpers;
    /**
     * Slope zones: [1] to [4] a tile rectangle, low corner inclusive and high corner exclusive,
     * and [0], [5] the tile whose centre updateSlope aims at.
     */
    private static byte[][] slopes;
    private static byte[][] pathData;
    public CourseRenderer view;
    public static int[] rampYellow;
    public static int[] rampBlue;
    private static Image[] imageCache;
    /**
     * Seed table for isqrt: entry n is the floor of the square root of n * 256, that is 16 times
     * the root of n rounded down, for n from 0 to 255.
     */
    private static short[] sqrtTable;
    /**
     * 1024 entries per full turn, scaled to plus or minus 1023, with entry 0 at 1023 and entry 256
     * at 0; code takes the x part of direction a from entry a and the y part from entry 256 - a.
     */
    public static short[] sinTable;

    /**
     * Stores the screen rectangle in values[0] to values[3], which HUD drawing restores as its
     * clip after each clipped image, and a 60 by 60 tile grid size in values[10] and values[11]
     * for buildTiles and every bounds check.
     */
    public GameAssets(int x, int y, int width, int height) {
        values[0] = x;
        values[1] = y;
        values[2] = width;
        values[3] = height;
        values[10] = 60;
        values[11] = 60;
        this.view = new CourseRenderer(this);
    }

    /**
     * Mixes two 0xRRGGBB colours step/steps of the way from colorA to colorB, channel by channel;
     * the top byte of the result is empty.
     */
    public static final int blendColor(int colorA, int colorB, int steps,
            int step) {
        int rA;
        int rN;
        // Each channel is a + (b - a) * step / steps with integer division; red from 0 to 255 over
        // 256 steps at step 128 gives 32640 / 256 = 127. Each sum is shifted into place before the
        // channels are OR-ed together.
        rN = (rA = colorA >> 16 & 0xFF) + (((colorB >> 16 & 0xFF) - rA)
                * step) / steps << 16;
        rN |= ((rA = colorA >> 8 & 0xFF) + (((colorB >> 8 & 0xFF) - rA)
                * step) / steps) << 8;
        rN |= (rA = colorA & 0xFF) + (((colorB & 0xFF) - rA) * step)
                / steps;
        return rN;
    }

    /**
     * Loads a hole from resource 76 + hole, using hole % 10 as the hole index and passing
     * hole / 10 to the view. Returns false as soon as setProgress refuses, leaving the state at
     * 14.
     */
    public final boolean enterHole(int hole, int golfer) {
        state = 14;
        // tick restarts at 65536 for each hole; values[31] = -10000 below is chosen relative to
        // this start.
        tick = 65536;
        this.view.release();
        values[32] = hole % 10;
        values[36] = golfer;
        // The palettes survive across holes, so only the first call builds them; the loops fill
        // entries 0 to 254 along a 256-step blend.
        if (rampYellow == null) {
            rampBlue = new int[256];
            for (int m = 0; m < 255; m++) {
                rampBlue[m] = blendColor(16127198, 16711422, 256, m);
            }
            rampYellow = new int[256];
            for (int m = 0; m < 255; m++) {
                rampYellow[m] = blendColor(16762368, 16774400, 256, m);
            }
        }
        if (!DCMiniGolfLasVegas.setProgress(10)) {
            return false;
        }
        // Resource ids run from 76: hole 23 opens resource 99, stores hole index 3 in values[32]
        // and later passes 2 to view.load.
        int resId = 76 + hole;
        readLevel(StringTable.openStream(resId));
        if (!DCMiniGolfLasVegas.setProgress(15)) {
            return false;
        }
        // buildTiles needs the walls just read, and it may also stop on a refused setProgress.
        if (!buildTiles()) {
            return false;
        }
        // readLevel stored the start tile shifted left by 10, so the reset point sits on a tile
        // corner and getTileHeight takes the highest of the four tiles around it.
        values[12] = values[28];
        values[13] = values[29];
        // A fresh hole has no strokes, a limit of nine strokes for advance, and a zero score.
        values[23] = 0;
        values[9] = 9;
        values[30] = 0;
        // Placing the last score change far in the past keeps drawHud's coin slots still: with
        // tick 65536, slot 3 sees since = 65536 + 10000 - 1200 = 74336, well past its 100-tick
        // flip.
        values[31] = -10000;
        resetBall();
        if (!DCMiniGolfLasVegas.setProgress(30)) {
            return false;
        }
        this.view.load(bumpers, walls, pathData, hole / 10, values[36]);
        if (!DCMiniGolfLasVegas.setProgress(90)) {
            return false;
        }
        // State 13 lets the ball settle onto the start first; when it stops with stroke count 0,
        // below the limit, advance switches to aiming.
        state = 13;
        this.view.setViewMode(0);
        return true;
    }

    /**
     * Returns the shared array itself, so callers read and write live game state.
     */
    public static final int[] getValues() {
        return values;
    }

    public static final byte[][] getObjects() {
        return objects;
    }

    public static final int[] getObjectTimes() {
        return objectTimes;
    }

    /**
     * Draws square sparks around cx, cy for an effect of age time from 0 to 1023; nothing is drawn
     * from 1024 on. The count grows as dist * time >> 10, e.g. dist 40 at time 512 gives 20. Every
     * spark is derived from the angle seed, so successive frames redraw the same sparks further
     * out, smaller and lower in the 256-entry colors palette.
     */
    public static final void drawSparks(int cx, int cy, int amount, int time,
            int dist, int size, int angle, int[] colors, Graphics g) {
        // The seed depends only on angle, so the spark sequence repeats identically on every call
        // with that angle.
        int r = -1644122275 + angle;
        int iter = dist * time >> 10;
        if (time < 1024) {
            for (int i = 0; i < iter; i++) {
                // pseudo random direction, distance and size per spark
                int a = r >> 16 & 1023;
                int next = (r + 1) * -1644122275;
                int d = next >> 16 & 255;
                r = (next + 1) * -1644122275;
                // Size shrinks with age plus a per-spark random share: size 8 at time 512 with
                // random part 512 gives 8 - (8 * 2048 >> 12) = 4.
                int s = size - (size * (time * 3 + (r >> 10 & 1023)) >> 12);
                // Distance grows linearly with time, scaled by the random d and by amount; time
                // 512, d 128 and amount 16 give (1048576 - 512) >> 18 = 3.
                int len = time * d * amount - time >> 18;
                // Palette index starts near 255 and falls with age and with d: time 1023 with d
                // 255 gives 255 - 254 = 1.
                int c = 255 - ((time + (d << 2)) * 255 >> 11);
                int x = cx + (len * sinTable[a] >> 10);
                int y = cy + (len * sinTable[256 - a & 1023] >> 10);
                g.setColor(colors[c]);
                g.fillRect(x, y, s, s);
            }
        }
    }

    /**
     * Draws the HUD: the score values[30] as four digits in coin slots centred at the top, the
     * stroke count values[23] on the right, the hole number on the left, and filler tiles out to
     * both edges.
     */
    private static final void drawHud(Graphics g) {
        Image scores = getImage(57);
        Image[] numbers = { getImage(58), getImage(59), getImage(60),
                getImage(61), getImage(62), getImage(63) };
        Image[] coins = { getImage(64), getImage(65), getImage(66),
                getImage(67) };
        int coinCount = values[30];
        int sW = coins[0].getWidth();
        int num = 1000;
        int marg = 1;
        // The score strip holds ten equal digit cells, so digit k starts k * iW from its left
        // edge.
        int iW = scores.getWidth() / 10;
        for (int m = 0; m < 4; m++) {
            // Slot m sits (m - 2) coin widths from the screen centre, so the four slots span two
            // coin widths either side.
            int x = (values[2] >> 1) + (m - 2) * sW;
            // Slot m settles 300 * (m + 1) ticks after the last score change: before that it
            // flickers between coins[2] and coins[3] every 16 ticks, then shows coins[1] for 100
            // ticks, then coins[0]. Later slots always wait longer, so when a slot shows a digit
            // every earlier slot does too, which keeps num on the right decimal place.
            int since = tick - values[31] - (m + 1) * 300;
            Image im;
            if (since < 0) {
                if ((since >> 4 & 1) == 0) {
                    im = coins[2];
                } else {
                    im = coins[3];
                }
            } else if (since < 100) {
                im = coins[1];
            } else {
                im = coins[0];
            }
            g.drawImage(im, x, 0, Graphics.TOP | Graphics.LEFT);
            // Digits appear only on the two settled images; coinCount / num % 10 picks thousands,
            // hundreds, tens and units, so a score of 12345 shows 2345.
            if (im == coins[0] || im == coins[1]) {
                int yOfs = coins[0].getHeight() - scores.getHeight() >> 1;
                int x2 = x + (sW - iW >> 1);
                // Clipping to one cell and shifting the strip left by digit * iW shows just that
                // digit before the clip goes back to the screen rectangle.
                g.setClip(x2, yOfs, iW, scores.getHeight());
                g.drawImage(scores, x2 - coinCount / num % 10 * iW, yOfs, Graphics.TOP | Graphics.LEFT);
                g.setClip(values[0], values[1], values[2], values[3]);
                num /= 10;
            }
        }
        // The left cap numbers[1] sits flush against the coin row's left edge, then numbers[5]
        // repeats leftward until one copy has been drawn starting left of x = 0; the right side
        // mirrors this out to the screen width.
        int min = values[2] / 2 - (2 * sW) - (numbers[1].getWidth());
        g.drawImage(numbers[1], min, 0, Graphics.TOP | Graphics.LEFT);
        while (min >= 0) {
            min -= (numbers[5].getWidth());
            g.drawImage(numbers[5], min, 0, Graphics.TOP | Graphics.LEFT);
        }
        int max = (values[2] >> 1) + (2 * sW);
        g.drawImage(numbers[2], max, 0, Graphics.TOP | Graphics.LEFT);
        for (int m = max + (numbers[2].getWidth()); m < values[2]; m += (numbers[5].getWidth())) {
            g.drawImage(numbers[5], m, 0, Graphics.TOP | Graphics.LEFT);
        }
        int midY = coins[0].getHeight() / 2;
        // The stroke label numbers[4] starts at the middle of the right cap, vertically centred on
        // the coins, and the stroke count values[23] follows one pixel after it.
        max = (values[2] >> 1) + (2 * sW) + numbers[2].getWidth() / 2;
        g.drawImage(numbers[4], max, midY - numbers[4].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        drawNumber(values[23], max + numbers[4].getWidth() + marg, midY, false,
                g);
        // values[32] holds hole % 10, so the displayed hole runs 1 to 10; 10 is shown as the
        // single cell drawNumber uses for negative numbers.
        int hole = values[32] + 1;
        midY = coins[0].getHeight() / 2;
        // centre - 2 * sW is the coin row's left edge, so min starts at the middle of the left
        // cap; numbers[0] is the 12-cell strip, so width / 12 moves it one digit cell further
        // left, and the hole label numbers[3] goes just left of that.
        min = (values[2] >> 1) - (2 * sW) - (numbers[1].getWidth()) / 2;
        min = min - (numbers[0].getWidth() / 12);
        g.drawImage(numbers[3], min - numbers[3].getWidth() - marg,
                midY - numbers[3].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        if (hole < 10) {
            drawNumber(hole, min, midY, false, g);
        } else {
            drawNumber(-1, min, midY, false, g);
        }
    }

    /**
     * Draws num from the 12-cell strip in image 58: cells 0..9 are digits, cell 10 is a prefix
     * drawn when withPrefix is set, and cell 11 stands for any negative num. Leading zeros are dropped, 0
     * prints as one digit, and at most five digits show, so 123456 prints as 23456.
     */
    public static final void drawNumber(int num, int x1, int midY, boolean withPrefix,
            Graphics g) {
        Image numbers = getImage(58);
        int sY = midY - numbers.getHeight() / 2;
        int iW = numbers.getWidth() / 12;
        if (num >= 0) {
            int x2 = x1;
            int l;
            if (withPrefix) {
                l = iW * 10;
                g.setClip(x2, sY, iW, numbers.getHeight());
                g.drawImage(numbers, x2 - l, sY, Graphics.TOP | Graphics.LEFT);
                x1 += iW;
            }
            int base = 10000;
            // base drops from 10000 to the leading digit, stopping at 1: 305 starts at base 100
            // and prints 3, 0, 5, and 0 prints a single 0.
            while ((num / base) == 0) {
                if (base <= 1) {
                    break;
                }
                base /= 10;
            }
            while (base > 0) {
                int digit = num / base % 10;
                g.setClip(x1, sY, iW, numbers.getHeight());
                g.drawImage(numbers, x1 - digit * iW, sY, Graphics.TOP | Graphics.LEFT);
                x1 += iW;
                base /= 10;
            }
        } else {
            int l = iW * 11;
            g.setClip(x1, sY, iW, numbers.getHeight());
            g.drawImage(numbers, x1 - l, sY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(values[0], values[1], values[2], values[3]);
    }

    /**
     * The course is drawn first so the HUD and power bar land on top of it.
     */
    public final void draw(Graphics g) {
        this.view.render3(g);
        drawHud(g);
        drawPowerBar(g);
    }

    /**
     * Draws the charge meter only in state 1, as a wedge two thirds of the screen wide whose
     * height rises to the right, filled up to values[6] out of 1000.
     */
    private final void drawPowerBar(Graphics g) {
        if (state == 1) {
            int w = values[2] * 4 / 6;
            int h = values[2] >> 5;
            int sx = values[2] / 6;
            int sy = values[3] * 15 >> 4;
            int f = values[6] * w / 1000;
            int ofs = w;
            int x2 = 2;
            int y2 = sy - x2;
            g.setColor(65793);
            g.fillRect(sx - 1, y2, w + 3, x2 + 3);
            // The bar is eight segments, with i counting eighths of a pixel so each step covers w
            // / 8 pixels. With screen width 240, w is 160 and segments are 20 pixels; power 500
            // gives f = 80, so the first four segments fill 21 pixels wide each and the fifth gets
            // width 0.
            for (int i = 0; i < w << 3; i += ofs) {
                x2 = (i >> 3) * h / w + 2;
                y2 = sy - x2;
                g.setColor(4473924);
                g.fillRect(sx + (i >> 3), y2, w - (i >> 3), x2);
                if ((i >> 3) < f + (ofs >> 3)) {
                    // Each filled segment is one eighth further along the blend between the two
                    // colours.
                    int c0 = blendColor(16776960, 16711680, 8, i / ofs);
                    g.setColor(c0);
                    int x3 = 0;
                    if ((i + ofs >> 3) > f) {
                        x3 = f - ((i >> 3));
                    } else {
                        x3 = (ofs >> 3) + 1;
                    }
                    g.fillRect(sx + (i >> 3), y2, x3, x2);
                    g.setColor(6816018);
                    g.fillRect(sx + (i >> 3), sy, x3, 1);
                }
                g.setColor(16711422);
                g.fillRect(sx + (i >> 3), sy - x2, 1, x2 + 2);
            }
            g.fillRect(sx, sy + 1, w + 1, 1);
            g.fillRect(sx + w, y2, 1, x2 + 2);
        }
    }

    /**
     * Each section of the level stream is a count byte followed by fixed-size records: walls 6
     * bytes, bumpers 4, objects 5 and slopes 6. Then come six single bytes (start tile x and y,
     * values[37], values[24], values[25], values[22]), then path rows of 7 bytes. Reads past the end
     * yield -1. An exception ends reading silently, keeps what was read so far, and skips the
     * close and StringTable.reset.
     */
    private final void readLevel(DataInputStream dis) {
        try {
            int entries = dis.read();
            walls = new byte[entries][6];
            byte[] a;
            for (int m = 0; m < entries; m++) {
                a = new byte[6];
                a[0] = (byte) dis.read();
                a[1] = (byte) dis.read();
                a[2] = (byte) dis.read();
                a[3] = (byte) dis.read();
                a[4] = (byte) dis.read();
                a[5] = (byte) dis.read();
                walls[m] = a;
            }
            entries = dis.read();
            bumpers = new byte[entries][5];
            for (int m = 0; m < entries; m++) {
                a = new byte[5];
                a[1] = (byte) dis.read();
                a[2] = (byte) dis.read();
                a[3] = (byte) dis.read();
                a[4] = (byte) dis.read();
                bumpers[m] = a;
            }
            // values[39] is rebuilt for each level: 9 per object of type 9, 15 or 16, plus one for
            // the first and one for the fifth type-18 object; two type-15 and six type-18 objects
            // give 18 + 2 = 20.
            values[39] = 0;
            entries = dis.read();
            objects = new byte[entries][6];
            objectTimes = new int[entries];
            int ct = 0;
            for (int m = 0; m < entries; m++) {
                a = new byte[6];
                a[1] = (byte) dis.read();
                a[2] = (byte) dis.read();
                a[3] = (byte) dis.read();
                a[4] = (byte) dis.read();
                // The type byte comes fifth in the stream but is stored in [0], the slot every
                // reader of objects takes the type from.
                a[0] = (byte) dis.read();
                switch (a[0]) {
                case 18:
                    ct++;
                    if (ct == 1) {
                        values[39]++;
                    }
                    if (ct == 5) {
                        values[39]++;
                    }
                    break;
                case 9:
                case 15:
                case 16:
                    values[39] += 9;
                }
                objects[m] = a;
            }
            entries = dis.read();
            slopes = new byte[entries][6];
            for (int m = 0; m < entries; m++) {
                // Rows are replaced by 7-byte arrays; [0] and [5] hold the target tile updateSlope
                // reads.
                a = new byte[7];
                a[1] = (byte) dis.read();
                a[2] = (byte) dis.read();
                a[3] = (byte) dis.read();
                a[4] = (byte) dis.read();
                a[0] = (byte) dis.read();
                a[5] = (byte) dis.read();
                slopes[m] = a;
            }
            values[28] = dis.read() << 10;
            values[29] = dis.read() << 10;
            values[37] = dis.read();
            // Three signed single bytes with offsets; values[22] is later compared with the stroke
            // count to choose between states 10 and 12.
            values[24] = ((byte) dis.read()) + 2;
            values[25] = ((byte) dis.read()) - 1;
            values[22] = ((byte) dis.read());
            entries = dis.read();
            pathData = new byte[entries][7];
            for (int m = 0; m < entries; m++) {
                a = new byte[7];
                a[1] = (byte) dis.read();
                a[2] = (byte) dis.read();
                a[3] = (byte) dis.read();
                a[4] = (byte) dis.read();
                a[0] = (byte) dis.read();
                a[5] = (byte) dis.read();
                a[6] = (byte) dis.read();
                pathData[m] = a;
            }
            // Reached only when every read completed without an exception.
            dis.close();
            StringTable.reset();
        } catch (Exception ioe) {
        }
    }

    /**
     * Runs when a stroke ends and play returns to aiming. Every slope rectangle holding the ball's
     * tile sets the aim angle values[7] toward the centre of its target tile, so the last match in
     * the array wins, and with no match the angle is kept. Power values[6] is cleared either way.
     */
    public static final void updateSlope() {
        int x = values[15] >> 10;
        int y = values[16] >> 10;
        int entries = slopes.length;
        for (int m = 0; m < entries; m++) {
            byte[] a = slopes[m];
            byte x1 = a[1], x2 = a[3], y1 = a[2], y2 = a[4];
            if (x >= x1 && x < x2 && y >= y1 && y < y2) {
                // The target is the centre of tile ([0], [5]); the offset from the ball goes to
                // atan2Approx, which uses the same angle convention stepBall launches with.
                int lsx = a[0] << 10;
                int lsy = a[5] << 10;
                lsx += 512;
                lsy += 512;
                lsx = lsx - values[15];
                lsy = lsy - values[16];
                values[7] = atan2Approx(lsx, lsy);
            }
        }
        values[6] = 0;
    }

    /**
     * x and y are the ball position before this step's move, while values[15] and values[16] hold
     * it after. Each bumper is a segment with round ends; a hit reflects the velocity component
     * toward it at three quarters of its size and keeps seven eighths of the sideways part.
     * Returns true when any bumper changed the velocity, which makes stepBall skip objects.
     */
    private final boolean bounceOffBumpers(int x, int y) {
        boolean hit = false;
        // Squared distance of the closest bumper handled so far; a later bumper reacts only if it
        // is closer, though earlier reactions in this call stay applied.
        int shortestDist = 2147483647;
        int entries = bumpers.length;
        for (int m = 0; m < entries; m++) {
            byte[] b = bumpers[m];
            int x1 = b[1] << 10;
            int y1 = b[2] << 10;
            int x2 = b[3] << 10;
            int y2 = b[4] << 10;
            // cached segment length, computed on first use
            int length = (b[0] & 0xFF) << 8;

            int minX;
            int maxX;
            if (x1 < x2) {
                minX = x1;
                maxX = x2;
            } else {
                minX = x2;
                maxX = x1;
            }
            int minY;
            int maxY;
            if (y1 < y2) {
                minY = y1;
                maxY = y2;
            } else {
                minY = y2;
                maxY = y1;
            }
            // Bumpers whose bounding box, widened by 600 units, misses the ball are skipped before
            // any square root or division.
            int reach = 600;
            if (values[15] < minX - reach || values[15] > maxX + reach
                    || values[16] < minY - reach
                    || values[16] > maxY + reach) {
                continue;
            }
            int bumperDirX = x2 - x1;
            int bumperDirY = y2 - y1;
            // Later calls read the cache back as length >> 8 << 8, so 2900 is stored as 11 and
            // used as 2816, and lengths under 256 store 0 and are recomputed each time. The | 1
            // keeps the divisor nonzero.
            if (length == 0) {
                length = isqrt(bumperDirX * bumperDirX + bumperDirY
                        * bumperDirY)
                        | 1;
                b[0] = (byte) (length >> 8);
            }
            int bumperNormX = (bumperDirX << 10) / length;
            int bumperNormY = (bumperDirY << 10) / length;

            int ballOffX = values[15] - x1;
            int ballOffY = values[16] - y1;
            // cross2 is the ball's signed distance from the segment's line and dotBall its
            // distance along it from (x1, y1). For a segment from (0, 0) to (4096, 0) and a ball
            // at (1000, 300), cross2 = 300 and dotBall = 1000, and 90000 is within the 160000
            // limit.
            int cross2 = (ballOffY * bumperNormX - ballOffX * bumperNormY) >> 10;
            int dotBall = (ballOffX * bumperNormX + ballOffY * bumperNormY) >> 10;

            // Before the start the segment acts as a round post at (x1, y1), past the end as one
            // at (x2, y2), and in between as a flat line.
            if (dotBall < 0) {
                int diff5 = values[15] - x1;
                int diff6 = values[16] - y1;
                int distSq = diff5 * diff5 + diff6 * diff6;
                // 160000 is 400 squared, the hit radius in fixed units.
                if (distSq <= 160000 && distSq < shortestDist) {
                    shortestDist = distSq;
                    // The post's normal points from the post to the pre-move position, while the
                    // radius test above used the current position.
                    int newX = x - x1;
                    int newY = y - y1;
                    int dVal = newX * newX + newY * newY;
                    int dNew = isqrt(dVal) | 1;
                    int dNorm = (newX << 10) / dNew;
                    int rNorm = (newY << 10) / dNew;
                    dVal = values[18] * dNorm + values[19] * rNorm;
                    int parOld = dVal >> 10;
                    int perpOld = (values[19] * dNorm - values[18] * rNorm) >> 10;
                    // Only a ball moving toward the post bounces: normal speed -800 gains 1400,
                    // leaving +600 away from it.
                    if (parOld < 0) {
                        int newParVel = (-parOld * 7) >> 2;
                        int newPerpVel = (-perpOld) >> 3;
                        values[18] += (newParVel * dNorm - newPerpVel * rNorm) >> 10;
                        values[19] += (newParVel * rNorm + newPerpVel * dNorm) >> 10;
                        hit = true;
                    }
                }
            } else if (dotBall <= length) {
                int distSq = cross2 * cross2;
                if (distSq <= 160000 && distSq < shortestDist) {
                    shortestDist = distSq;
                    int dVal = values[19] * bumperNormX - values[18]
                            * bumperNormY;
                    int perpVelNew = dVal >> 10;
                    dVal = values[18] * bumperNormX + values[19] * bumperNormY;
                    int parVelNew = dVal >> 10;
                    // Perpendicular velocity and offset with opposite signs mean the ball is
                    // heading toward the line; the added vector uses (-normY, normX), the same
                    // perpendicular as cross2.
                    if (perpVelNew * cross2 < 0) {
                        int newParNew = (-perpVelNew * 7) >> 2;
                        int newPerpNew = (-parVelNew) >> 3;
                        values[18] += (newParNew * (-bumperNormY) + newPerpNew
                                * bumperNormX) >> 10;
                        values[19] += (newParNew * bumperNormX + newPerpNew
                                * bumperNormY) >> 10;
                        hit = true;
                    }
                }
            } else {
                int diffX = values[15] - x2;
                int diffY = values[16] - y2;
                int distSq = diffX * diffX + diffY * diffY;
                if (distSq <= 160000 && distSq < shortestDist) {
                    shortestDist = distSq;
                    int dx = x - x2;
                    int dy = y - y2;
                    int val = dx * dx + dy * dy;
                    int dNew = isqrt(val) | 1;
                    int dNorm = (dx << 10) / dNew;
                    int rNorm = (dy << 10) / dNew;
                    val = values[18] * dNorm + values[19] * rNorm;
                    int parOld = val >> 10;
                    int perpOld = (values[19] * dNorm - values[18] * rNorm) >> 10;
                    if (parOld < 0) {
                        int newParVel = (-parOld * 7) >> 2;
                        int newPerpVel = (-perpOld) >> 3;
                        values[18] += (newParVel * dNorm - newPerpVel * rNorm) >> 10;
                        values[19] += (newParVel * rNorm + newPerpVel * dNorm) >> 10;
                        hit = true;
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Handles type 1 and type 2 objects centred on their tile. Within a radius of about 346 the
     * ball loses 1/32 of its velocity per step and, if slower than 500, type 1 captures it while
     * type 2 sends it to the next later type 3 object. Between that radius and 800 the ball is
     * pulled toward the centre.
     */
    private final void hitObject(byte[] obj, int i) {
        byte type = obj[0];
        int x = (obj[1] << 10) + 512;
        int y = (obj[2] << 10) + 512;
        int distX = x - values[15];
        int distY = y - values[16];
        if (distX * distX + distY * distY < 640000) {
            if (distX * distX + distY * distY < 120000) {
                values[18] = values[18] * 31 >> 5;
                values[19] = values[19] * 31 >> 5;
                if (values[21] < 500) {
                    if (type == 1) {
                        values[18] = 0;
                        values[19] = 0;
                        values[17] = -1000;
                        // The drop scores only while rolling after a stroke (state 4); in state 13
                        // the ball is just held. The time is recorded for the HUD coins and this
                        // object's timer.
                        if (state == 4) {
                            state = 9;
                            stateStart = tick;
                            objectTimes[i] = tick;
                            values[30] += getScore(i);
                            values[31] = tick;
                        }
                    }
                    // Only records after this one are searched; the exit is the centre of the type
                    // 3 tile, 256 above its surface, with vertical speed 10000.
                    if (type == 2) {
                        int entries = objects.length;
                        for (int next = i + 1; next < entries; next++) {
                            byte n[] = objects[next];
                            if (n[0] == 3) {
                                values[15] = (n[1] << 10) + 512;
                                values[16] = (n[2] << 10) + 512;
                                values[17] = getTileHeight(values[15],
                                        values[16]) + 256;
                                values[18] = 0;
                                values[19] = 0;
                                values[20] = 10000;
                                break;
                            }
                        }
                    }
                }
            } else {
                // Forcing bit 0 keeps the stroke alive this update; the pull adds 30 units of
                // velocity toward the centre per step.
                values[21] |= 1;
                int vx = distX;
                int vy = distY;
                int dist = isqrt(distX * distX + distY * distY) | 1;
                distX = (vx << 10) / dist;
                distY = (vy << 10) / dist;
                values[18] += distX * 30 >> 10;
                values[19] += distY * 30 >> 10;
            }
        }
    }

    /**
     * Runs in each step with no bumper hit, x and y being the pre-move position. Types 1 and 2 go
     * to hitObject; 18 is collected for points, 22 arms the next type 9, and 15, 16 and 9 either
     * hold the ball for timed sequences or block it as solid boxes. Returns true at the first box
     * the ball enters, leaving later objects unchecked this step.
     */
    private final boolean updateObjects(int x, int y) {
        int entries = objects.length;
        for (int m = 0; m < entries; m++) {
            byte[] a = objects[m];
            byte type = a[0];

            switch (type) {
            case 1:
            case 2:
                hitObject(a, m);
                break;
            case 9:
            case 15:
            case 16:
            case 18:
            case 22: {
                int ox = a[1] << 10;
                int oy = a[2] << 10;
                // dirX and dirY are whole-tile offsets from the object's tile, rounded down, so -1
                // is the tile left of or above it; dX and dY are the raw fixed-point offsets.
                int dirX = values[15] - ox >> 10;
                int dirY = values[16] - oy >> 10;
                int dX = values[15] - ox;
                int dY = values[16] - oy;
                if (type == 18) {
                    int diffX = dX - 512;
                    int diffY = dY - 512;
                    // Within 700 of the tile centre it scores 50 once: retyping to 20 drops it
                    // from this switch, while getScore still values type 20 at 50.
                    if (diffX * diffX + diffY * diffY < 490000) {
                        values[30] += 50;
                        values[31] = tick;
                        a[0] = 20;
                        objectTimes[m] = tick;
                    }
                    break;
                }
                if (type == 22) {
                    // Fires with the ball in the object's tile, the tile right of it, or the row
                    // above either; it arms the next type 9 record only if that one is still idle.
                    if (dirX >= 0 && dirX <= 1 && dirY >= -1 && dirY <= 0) {
                        a[5] = 1;
                        for (int i = m + 1; i < entries; i++) {
                            byte[] b = objects[i];
                            if (b[0] == 9) {
                                if (b[5] == 0) {
                                    b[5] = 1;
                                    objectTimes[i] = tick;
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                if (type == 15) {
                    // Triangle wave between 0 and 1023 over 4096 ticks: tick 3000 gives 1500
                    // folded to 547, open; tick 3500 gives 1750 folded to 297, closed.
                    int time1 = tick >> 1 & 2047;
                    if (time1 > 1023) {
                        time1 = 2047 - time1;
                    }
                    // Capture needs the ball in the object's column within 650 of the tile centre,
                    // while the wave is above 512 or once a[5] is set.
                    if (dirX == 0 && dY - 512 > -650 && dY - 512 < 650
                            && (time1 > 512 || a[5] > 0)) {
                        values[21] |= 1;
                        if (a[5] == 0) {
                            objectTimes[m] = tick;
                            // The first capture turns the speed into a[5]: speed 901 gives 10 +
                            // 245 = 255, stored as 25, which getScore later pays as 250; anything
                            // over 500 stores 50.
                            int d = 10 + (values[21] * 490) / 1800;
                            if (d > 500) {
                                d = 500;
                            }
                            a[5] = (byte) (d / 10);
                        }
                        int d = tick - objectTimes[m];
                        values[18] = 0;
                        values[19] = 0;
                        values[20] = 0;
                        values[17] = -1000;
                        view.setViewMode(7);
                        // After 4000 ticks held, the ball moves to the next later type 3 record,
                        // if any, and the score is added.
                        if (d > 4000) {
                            int next = m + 1;
                            while (next < entries) {
                                byte[] n = objects[next];
                                if (n[0] == 3) {
                                    values[15] = (n[1] << 10) + 512;
                                    values[16] = (n[2] << 10) + 512;
                                    values[17] = getTileHeight(values[15],
                                            values[16]) + 256;
                                    values[18] = 0;
                                    values[19] = 0;
                                    values[20] = 10000;
                                    view.setViewMode(5);
                                    view.resetCamera();
                                    break;
                                }
                                next++;
                            }
                            values[30] += getScore(m);
                            values[31] = tick;
                        }
                        break;
                    }
                }
                // solid extent of the object in tiles around its origin
                int left = 1;
                int right = 0;
                int down = 2;
                int up = 2;
                // Capture needs the ball in the object's row within 650 horizontally of the tile
                // centre.
                if (type == 16) {
                    if (dX - 512 > -650 && dX - 512 < 650 && dirY == 0) {
                        values[21] |= 1;
                        if ((a[5] & 192) == 0) {
                            // a[5] packs a phase in its top two bits (0 idle, 128 holding, 64
                            // paying out) and a result in its low six bits taken from a scrambled
                            // tick; getScore reads those six bits.
                            a[5] = (byte) (128 | (63 & ((tick * -1644122275 - 1644122275) >>> 2)));
                            objectTimes[m] = tick;
                            view.setViewMode(8);
                        }
                        int d = tick - objectTimes[m];
                        values[18] = 0;
                        values[19] = 0;
                        values[20] = 0;
                        values[17] = -1000;
                        values[21] |= 1;
                        // Held 4000 ticks: switch to paying out, keep the result bits, restart the
                        // timer and add the score.
                        if ((a[5] & 192) == 128) {
                            if (d > 4000) {
                                a[5] = (byte) (0x40 | (a[5] & 63));
                                objectTimes[m] = tick;
                                values[30] += getScore(m);
                                values[31] = tick;
                                break;
                            }
                        }
                        // After 1000 more ticks the phase returns to idle and the ball moves to
                        // the next later type 3 record.
                        if ((a[5] & 192) == 64) {
                            if (d > 1000) {
                                a[5] = (byte) (0 | (a[5] & 63));
                                for (int i = m + 1; i < entries; i++) {
                                    if (objects[i][0] == 3) {
                                        values[15] = (objects[i][1] << 10) + 512;
                                        values[16] = (objects[i][2] << 10) + 512;
                                        values[17] = getTileHeight(values[15],
                                                values[16]) + 256;
                                        values[18] = 0;
                                        values[19] = 0;
                                        values[20] = 10000;
                                        values[21] |= 1;
                                        view.setViewMode(5);
                                        view.resetCamera();
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Outside the capture zone a type 16 blocks tiles -2 to 2 across and 0 to 1
                    // down from its origin.
                    left = 2;
                    right = 2;
                    down = 1;
                    up = 0;
                }
                // Type 9 steps a[5] through 0 idle, 1 armed by a type 22, 3 holding the ball, 4
                // releasing and 2 done; only 1, 3 and 4 act here.
                if (type == 9) {
                    // Either its column within 650 of the tile centre, or the row above with dX
                    // between -1162 and 138.
                    if (dirX == 0 && dY - 512 > -650 && dY - 512 < 650
                            || dX - 512 > -1674 && dX - 512 < -374 && dirY == -1) {
                        if (a[5] == 1) {
                            int since = tick - objectTimes[m];
                            if (since > 2048) {
                                a[5] = 3;
                                objectTimes[m] = tick;
                            }
                        }
                        // Held 2048 ticks: move to release and score from the tick at this moment,
                        // which getScore turns into one of six sectors.
                        if (a[5] == 3) {
                            values[18] = 0;
                            values[19] = 0;
                            values[17] = -1000;
                            values[21] = 1;
                            int d = tick - objectTimes[m];
                            view.setViewMode(6);
                            if (d > 2048) {
                                a[5] = 4;
                                objectTimes[m] = tick;
                                values[30] += getScore(m);
                                values[31] = tick;
                            }
                            break;
                        }
                        // Release waits another 2048 ticks, then sends the ball out by the side it
                        // is on: from the column upward from the tile left of the origin and two
                        // rows above, otherwise rightward from the tile right of it.
                        if (a[5] == 4) {
                            int d = tick - objectTimes[m];
                            if (d >= 2048) {
                                values[21] = 1;
                                if (dirX == 0 && dY - 512 > -650 && dY - 512 < 650) {
                                    values[15] = (a[1] - 1 << 10) + 512;
                                    values[16] = (a[2] - 2) << 10;
                                    values[17] = getTileHeight(values[15], values[16]) + 256;
                                    values[18] = 0;
                                    values[19] = -500;
                                    values[20] = 0;
                                    view.setViewMode(5);
                                    view.resetCamera();
                                } else {
                                    values[15] = (a[1] + 1) << 10;
                                    values[16] = (a[2] << 10) + 512;
                                    values[17] = getTileHeight(values[15], values[16]) + 256;
                                    values[18] = 500;
                                    values[19] = 0;
                                    values[20] = 0;
                                    view.setViewMode(5);
                                    view.resetCamera();
                                }
                                a[5] = 2;
                                break;
                            }
                            values[18] = 0;
                            values[19] = 0;
                            values[17] = -1000;
                            values[21] = 1;
                        }
                    }
                    // Outside the capture zone a type 9 blocks tiles -2 to 0 across and -1 to 1
                    // down; the default box, used by type 15, covers -1 to 0 across and -2 to 2
                    // down.
                    left = 2;
                    right = 0;
                    down = 1;
                    up = 1;
                }
                // The ball is inside the box; its pre-move tile offset tells which side it
                // crossed.
                if (dirY >= -up && dirY <= down && dirX >= -left && dirX <= right) {
                    int prevX = x - ox >> 10;
                    int prevY = y - oy >> 10;
                    // Entered from above or below: flip vertical velocity and restore y. A
                    // diagonal entry flips both axes.
                    if (prevY < -up || prevY > down) {
                        values[19] = -values[19];
                        values[16] = y;
                    }
                    if (prevX < -left || prevX > right) {
                        values[15] = x;
                        values[18] = -values[18];
                    }
                    return true;
                }
                break;
            }
            default:
                break;
            }
        }
        return false;
    }

    /**
     * Rise and fall over the 2048 ticks after the object's timer, peaking at 1023 and scaled by
     * a[5] * 10 out of 500, then 0. With a[5] 25 the scale is 512 and the peak 511.
     */
    public static final int getTimedValue(int i) {
        int res = 0;
        byte[] obj = objects[i];
        int d = tick - objectTimes[i];
        if (d < 2048) {
            int time = d;
            if (d > 1023) {
                time = 2047 - time;
            }
            int f = 1024 * (obj[5] * 10) / 500;
            res = (f * time) >> 10;
        }
        return res;
    }

    /**
     * Animation value for an object: the capture-gate wave for type 15; for type 9, falling from
     * 1024 to 0 in states 2 and 3, or rising by a quarter of the elapsed ticks up to 1024 in
     * states 1 and 4. Other types give 0.
     */
    public static final int getObjectBonus(int i) {
        int result = 0;
        byte[] obj = objects[i];
        int time = tick - objectTimes[i];
        int value = obj[0];
        switch (value) {
        case 15:
            int t1 = tick >> 1 & 2047;
            if (t1 > 1023) {
                t1 = 2047 - t1;
            }
            result = t1;
            return result;

        default:
            break;

        case 9:
            switch (obj[5]) {
            default:
                break;

            case 2:
            case 3:
                int v = 1024 - time;
                if (v < 0) {
                    v = 0;
                }
                result = v;
                break;

            case 1:
            case 4:
                int v2 = time >> 2;
                v2 = v2 <= 1024 ? v2 : 1024;
                result = v2;
                break;
            }
            break;
        }
        return result;
    }

    /**
     * Rotation from a[5]: spinning with tick when armed, fixed at objectTimes - 1024 when
     * releasing or done, and slowing while holding; masked to 0 to 1023.
     */
    public static final int getObjectAngle(int i) {
        int result = 0;
        byte[] obj = objects[i];
        int d = tick - objectTimes[i];
        int angle = 0;
        int value = obj[5];

        switch (value) {
        case 1:
            angle = tick;
            break;

        case 2:
        case 4:
            angle = objectTimes[i] - 1024;
            break;

        // The rate 1 - d / 2048 reaches zero at d = 2048, where the angle is about tick - 1024;
        // state 4 sets its timer to that tick, so the stop angle carries into states 2 and 4 and
        // into getScore.
        case 3:
            angle = tick - (d * d >> 12);
            break;
        }
        angle &= 1023;
        return angle;
    }

    /**
     * Flag 2048 sets the view's follow mode to -1; other bits are ignored here.
     */
    final void handleFlags(int flags) {
        if ((flags & 2048) != 0) {
            view.setFollowMode(-1);
        }
    }

    /**
     * Adds diff to tick, runs the current phase, applies handleFlags and lets the view update.
     * Flags: 64 and 128 turn, 1024 swing, 256 and 512 zoom, 2048 follow, 4096 the shortcut below.
     * Returns the new state; reaching 11 returns at once without the view update.
     */
    public final int advance(int flags, int diff) {
        tick += diff;
        switch (state) {

        case 0:
            // While aiming the reset point follows the ball, and resetBall pins the ball there
            // each update.
            values[12] = values[15];
            values[13] = values[16];
            resetBall();
            view.setSwingMode(0);
            if ((flags & 192) != 0) {
                view.setSwingMode(1);
            }
            if ((flags & 64) != 0) {
                // Holding a turn key builds turnCount up to 15 (or down to -15) and turns by half
                // of it each update. Turning therefore speeds up to 7 units per update, or 8 the
                // other way because the shift rounds down. Reversing direction restarts the count.
                if (turnCount < 0) {
                    turnCount = 0;
                }
                if (turnCount < 15) {
                    turnCount++;
                }
                values[7] += turnCount >> 1;
            } else if ((flags & 128) != 0) {
                if (turnCount > 0) {
                    turnCount = 0;
                }
                if (turnCount > -15) {
                    turnCount--;
                }
                values[7] += turnCount >> 1;
            } else if ((flags & 1024) != 0) {
                // The swing flag is read only when no turn key is held.
                state = 1;
                stateStart = tick;
                view.setViewMode(1);
                view.setSwingMode(2);
            } else {
                turnCount = 0;
            }
            if ((flags & 256) != 0) {
                view.zoomOut();
            }
            if ((flags & 512) != 0) {
                view.zoomIn();
            }
            // The shortcut works only when gameVars[26] is 1.
            if (DCMiniGolfLasVegas.gameVars[26] == 1) {
                if ((flags & 4096) != 0) {
                    // move the ball straight into the hole
                    int entries = objects.length;
                    int m = 0;
                    while (true) {
                        if (m >= entries) {
                            break;
                        }
                        byte[] a = objects[m];
                        if (a[0] == 1) {
                            values[15] = (a[1] << 10) + 512;
                            values[16] = (a[2] << 10) + 512;
                            values[18] = 0;
                            values[19] = 0;
                            values[20] = 10;
                            break;
                        }
                        m++;
                    }
                    // A stroke count of at least 1 keeps getScore's bonusTable index valid.
                    if (values[23] < 1) {
                        values[23] = 1;
                    }
                    state = 4;
                    stateStart = tick;
                    // With no type 1 object the search ran off the end and play goes straight to
                    // state 12; otherwise one stepBall in state 4 lets hitObject take the ball.
                    if (m == entries) {
                        state = 12;
                    } else {
                        stepBall();
                    }
                }
            }
            break;

        case 1: {
            // For the first 150 ticks a release is a tap that returns to aiming; after that power
            // oscillates.
            int held = tick - stateStart;
            if (held < 150) {
                if ((flags & 1024) == 0) {
                    state = 0;
                    view.setViewMode(0);
                }
                break;
            }
            int charge = held - 150;
            view.setSwingMode(2);
            // Power is 3 * charge / 8 folded at 1023: charge 3000 gives 1125 folded to 922, and
            // holding longer cycles it down and up again.
            int power = 3 * charge >> 3 & 2047;
            if (power > 1023) {
                power = 2047 - power;
            }
            // Release keeps the power stored on the previous update and starts the swing-back.
            if ((flags & 1024) == 0) {
                state = 2;
                stateStart = tick;
                view.setViewMode(2);
                break;
            }
            values[6] = power;
            values[8] = power;
            break;
        }

        case 2: {
            view.setSwingMode(2);
            // values[8] counts down from the power at 2 per tick; power 800 reaches 0 after 400
            // ticks and the strike follows.
            int c1 = values[6] - (tick - stateStart) * 2;
            if (c1 < 0) {
                state = 3;
                stateStart = tick;
                c1 = 0;
                view.setViewMode(3);
            }
            values[8] = c1;
            break;
        }

        // stepBall sees state 3 and adds the launch impulse, then the stroke is counted.
        case 3:
            stepBall();
            values[23]++;
            view.setSwingMode(3);
            state = 4;
            stateStart = tick;
            view.setViewMode(4);
            break;

        case 4:
        case 13:
            stepBall();
            view.setSwingMode(0);
            // A stroke ends when stepBall leaves values[21] at 0.
            if (values[21] == 0) {
                stateStart = tick;
                // Below the stroke limit play returns to aiming, with updateSlope choosing the
                // angle; at the limit the hole ends in state 10 if strokes are at most values[22]
                // + 1, else 12.
                if (values[23] < values[9]) {
                    state = 0;
                    updateSlope();
                    view.setViewMode(0);
                } else if (values[23] <= values[22] + 1) {
                    state = 10;
                    view.setViewMode(10);
                    view.setSwingMode(4);
                } else {
                    state = 12;
                    view.setViewMode(10);
                    view.setSwingMode(5);
                }
            }
            break;

        case 9:
            // After 2000 ticks holed, strokes above values[22] lead to state 12 and the rest to
            // 10.
            if (stateStart + 2000 < tick) {
                stateStart = tick;
                if (values[23] > values[22]) {
                    state = 12;
                    view.setViewMode(10);
                    view.setSwingMode(5);
                } else {
                    state = 10;
                    view.setViewMode(10);
                    view.setSwingMode(4);
                }
            }
            break;

        case 10:
            // Both end states hold for 3000 ticks, then report 11 to the caller.
            if (stateStart + 3000 < tick) {
                state = 11;
                return 11;
            }
            break;

        case 12:
            if (stateStart + 3000 < tick) {
                state = 11;
                return 11;
            }
            break;

        default:
            break;
        }
        handleFlags(flags);
        view.updateBall(tick, flags);
        return state;
    }

    /**
     * Advances the ball one step: ground height at the old position, speed and rest test,
     * friction, ramp pushes and the launch impulse, then the move, wall blocking, ground contact
     * by tile type, and finally bumpers or objects. Positions use 1024 per tile, and z shares that
     * scale with tile heights.
     */
    public final void stepBall() {
        int xa, ya, xb, yb, xh, yh;
        short[][] tiles = GameAssets.tiles;
        int tw = values[10];
        int th = values[11];
        xa = values[15];
        ya = values[16];
        xh = 0;
        yh = 0;
        int zh = values[17];
        int tx = xa >> 10;
        int ty = ya >> 10;
        int a_type = 0;
        int a_height = 0;
        int b_type = 0;
        int b_height = 0;

        if (tx >= 0 && ty >= 0 && tx < tw && ty < th) {
            a_height = (tiles[ty][tx] & 255) << 10;
            a_type = tiles[ty][tx] >> 8 & 255;
            // Ramp tiles rise four height units across the tile: in +x for 2, 16, 25, 33 and +y
            // for 3, 17, 26, 34, falling in +y for 4, 18, 27, 35 and in +x for 5, 19, 28, 36. A
            // quarter of the way up a type 2 tile of base 3 is 3072 + 1024 = 4096.
            switch (a_type) {
            case 2:
            case 16:
            case 25:
            case 33:
                a_height += (xa & 1023) << 2;
                break;

            case 4:
            case 18:
            case 27:
            case 35:
                a_height += 1024 - (ya & 1023) << 2;
                break;

            case 5:
            case 19:
            case 28:
            case 36:
                a_height += 1024 - (xa & 1023) << 2;
                break;

            case 3:
            case 17:
            case 26:
            case 34:
                a_height += (ya & 1023) << 2;
                break;
            }
        }
        int a_hl = zh - a_height;
        values[21] = isqrt(values[18] * values[18] + values[19]
                * values[19]);
        // Below speed 30, with vertical speed under 5, the ball counts as at rest. values[21]
        // becoming 0 is what ends a stroke in advance.
        if (values[21] < 30 && values[20] * values[20] < 25) {
            values[21] = 0;
            values[18] = 0;
            values[19] = 0;
            values[20] = 0;
        }
        // A vertical speed beyond 375 either way keeps the ball counted as moving.
        if (values[20] > 375 || values[20] < -375) {
            values[21] |= 1;
        }
        int fric;
        // Friction pulls fric units against the velocity: 10 on type 21 tiles, 4 elsewhere.
        // Velocity (300, 400) at speed 500 gives xh = -2456 >> 10 = -3 and yh = -3276 >> 10 = -4.
        if (values[21] > 0) {
            fric = 10;
            if (a_type != 21) {
                fric = 4;
            }
            xh = (-(values[18] << 10) / values[21]) * fric >> 10;
            yh = (-(values[19] << 10) / values[21]) * fric >> 10;
            // Friction may cancel a component but not reverse it.
            if ((xh > 0 && xh > -values[18]) || (xh < 0 && xh < -values[18])) {
                xh = -values[18];
            }
            if ((yh > 0 && yh > -values[19]) || (yh < 0 && yh < -values[19])) {
                yh = -values[19];
            }
        }
        // Near the ground plain ramps push 8 per step downhill, while types 16 to 19 force a speed
        // of at least 400 along one axis.
        if (a_hl < 256) {
            switch (a_type) {
            default:
                break;

            case 2:
                xh -= 8;
                break;

            case 3:
                yh -= 8;
                break;

            case 4:
                yh += 8;
                break;

            case 5:
                xh += 8;
                break;

            case 16:
                if (values[18] < 400) {
                    values[18] = 400;
                }
                break;

            case 17:
                if (values[19] < 400) {
                    values[19] = 400;
                }
                break;

            case 18:
                if (values[19] > -400) {
                    values[19] = -400;
                }
                break;

            case 19:
                if (values[18] > -400) {
                    values[18] = -400;
                }
                break;
            }
        }
        // The strike adds power times direction: power 500 at angle 0 adds 500 * 1023 >> 9 = 999
        // to vx and nothing to vy.
        if (state == 3) {
            xh += values[6] * sinTable[values[7] & 1023] >> 9;
            yh += values[6] * sinTable[(256 - values[7]) & 1023] >> 9;
            values[21] |= 1;
        }
        values[18] += xh;
        values[19] += yh;
        // Positions move by a quarter of the velocity per step, so speed 4096 covers one tile.
        values[15] += values[18] >> 2;
        values[16] += values[19] >> 2;
        values[17] += values[20] >> 2;
        xb = values[15] >> 10;
        yb = values[16] >> 10;
        b_height = 0;
        b_type = 0;
        if (xb >= 0 && yb >= 0 && xb < values[10] && yb < values[11]) {
            // bounce off walls higher than the ball can climb
            int maxStep = (values[17] >> 10) + 5;
            // Blocking checks the new column in the old row first, then the new row in the
            // resulting column, so a ball meeting a wall at an angle keeps sliding along it. A
            // blocked axis reverses at three quarters of its speed.
            b_height = tiles[ty][xb] & 255;
            if (b_height > maxStep) {
                values[18] = -values[18] * 3 >> 2;
                values[15] = xa;
                xb = values[15] >> 10;
            }
            b_height = tiles[yb][xb] & 255;
            if (b_height > maxStep) {
                values[19] = -values[19] * 3 >> 2;
                values[16] = ya;
                yb = values[16] >> 10;
            }
        }
        // Only the 2 to 5 and 16 to 19 ramp groups add slope height here, and touching any of them
        // keeps the ball moving.
        if (xb >= 0 && yb >= 0 && xb < values[10] && yb < values[11]) {
            b_height = (tiles[yb][xb] & 255) << 10;
            b_type = tiles[yb][xb] >> 8 & 255;

            switch (b_type) {
            case 2:
            case 16:
                b_height += (values[15] & 1023) << 2;
                values[21] |= 1;
                break;

            case 4:
            case 18:
                b_height += 1023 - (values[16] & 1023) << 2;
                values[21] |= 1;
                break;

            case 5:
            case 19:
                b_height += 1023 - (values[15] & 1023) << 2;
                values[21] |= 1;
                break;

            case 3:
            case 17:
                b_height += (values[16] & 1023) << 2;
                values[21] |= 1;
                break;
            }
        }
        int bh = values[17] - b_height;
        // More than 256 above the ground the ball is airborne and gravity takes 500 per step; just
        // above, vertical speed drops by half the gap.
        if (bh > 256) {
            values[20] -= 500;
            values[21] |= 1;
        } else if (bh > 0) {
            values[20] -= bh >> 1;
        } else {
            switch (b_type) {
            default:
                break;

            // Types 0 and 20 send the ball back to the reset point and end the step, skipping
            // bumpers and objects.
            case 0:
            case 20:
                resetBall();
                return;

            // Solid ground: a falling ball bounces back at half its vertical speed and z snaps to
            // the surface.
            case 1:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 22:
                if (values[20] < 0) {
                    values[20] = -values[20] >> 1;
                }
                values[17] = b_height;
                break;

            case 6:
            case 21:
                values[20] = 0;
                values[17] = b_height;
                break;

            // On a ramp the ball is pushed up by four times its depth below the surface, or by a
            // fixed 0x3060 when deeper than 3096; depth 100 adds 400.
            case 2:
            case 3:
            case 4:
            case 5:
            case 16:
            case 17:
            case 18:
            case 19:
                if (bh > -3096) {
                    values[20] -= bh << 2;
                } else {
                    values[20] += 0x3060;
                }
                values[17] = b_height;
                break;
            }
        }
        boolean hb = false;
        // Bumpers count only while the ball moves and is less than 8 height units above the ground
        // both before and after the move; a hit skips objects.
        if (values[21] > 0
                && a_hl < (1 << 13)
                && bh < (1 << 13)) {
            hb = bounceOffBumpers(xa, ya);
        }
        if (!hb) {
            updateObjects(xa, ya);
        }
    }

    /**
     * Puts the ball on the ground at the reset point with no horizontal speed and a small downward
     * speed; values[21] of 1 counts it as moving for this update.
     */
    public final void resetBall() {
        values[15] = values[12];
        values[16] = values[13];
        values[17] = getTileHeight(values[15], values[16]);
        values[18] = 0;
        values[19] = 0;
        values[20] = -100;
        values[21] = 1;
    }

    /**
     * Tile type under a fixed-point position, or 0 outside the grid, on row or column 0, or before
     * any tiles exist.
     */
    public static final int getTileType(int a, int b) {
        a >>= 10;
        b >>= 10;
        int result = 0;
        if (a > 0 && a < values[10] && b > 0 && b < values[11]
                && tiles != null) {
            result = tiles[b][a] >> 8 & 255;
        }
        return result;
    }

    /**
     * Ground height in fixed point: base height plus four units times the fraction across a ramp
     * of types 2 to 5 or 16 to 19. Outside the grid and on row or column 0 it gives 0, which keeps
     * tx - 1 and ty - 1 inside the grid for the corner case.
     */
    public static final int getTileHeight(int a, int b) {
        int tx = a >> 10;
        int ty = b >> 10;
        int bk = 0;
        int result = 0;
        if (tx > 0 && tx < values[10] && ty > 0 && ty < values[11]) {
            if ((a & 1023) == 0 && (b & 1023) == 0) {
                // on a tile corner: highest of the four surrounding tiles
                int s = tiles[ty][tx];
                int sT = s >> 8 & 255;
                int sH = s & 255;
                // A neighbour counts four units higher when its raised side touches this corner;
                // the corner is the top-left of tile (tx, ty), so ramps 4, 5, 18 and 19 are high
                // there.
                if (sT == 5 || sT == 4 || sT == 19 || sT == 18) {
                    sH += 4;
                }
                s = tiles[ty - 1][tx];
                int s1T = s >> 8 & 255;
                int s1H = s & 255;
                if (s1T == 5 || s1T == 3 || s1T == 19 || s1T == 17) {
                    s1H += 4;
                }
                s = tiles[ty][tx - 1];
                int s2T = s >> 8 & 255;
                int s2H = s & 255;
                if (s2T == 4 || s2T == 2 || s2T == 18 || s2T == 16) {
                    s2H += 4;
                }
                s = tiles[ty - 1][tx - 1];
                int s3T = s >> 8 & 255;
                int s3H = s & 255;
                if (s3T == 2 || s3T == 3 || s3T == 16 || s3T == 17) {
                    s3H += 4;
                }
                if (s1H > sH) {
                    sH = s1H;
                }
                if (s2H > sH) {
                    sH = s2H;
                }
                if (s3H > sH) {
                    sH = s3H;
                }
                return sH << 10;

            }
            // Off a corner: halfway across a type 2 tile of base 3 gives 3072 + (512 << 2) = 5120.
            bk = tiles[ty][tx] >> 8 & 255;

            int s = tiles[ty][tx];
            result = (s & 255) << 10;
            if (bk != 0) {
                int h = 0;
                switch (bk) {
                case 2:
                case 16:
                    h = a & 1023;
                    break;

                case 3:
                case 17:
                    h = b & 1023;
                    break;

                case 4:
                case 18:
                    h = 1023 - (b & 1023);
                    break;

                case 5:
                case 19:
                    h = 1023 - (a & 1023);
                    break;

                }
                result += h << 2;
            }
        }
        return result;
    }

    /**
     * Loads and caches an image by resource id; ids sharing their low 8 bits share a slot, so
     * whichever loads first is returned for both. A failed decode returns null and caches nothing,
     * so the next call tries again.
     */
    public static final Image getImage(int i) {
        if (imageCache == null) {
            imageCache = new Image[256];
        }
        int slot = i & 255;
        Image ima = imageCache[slot];
        if (ima == null) {
            byte[] data = StringTable.getBytes(i);
            try {
                ima = Image.createImage(data, 0, data.length);
            } catch (Exception ioe) {
                return null;
            }
            imageCache[slot] = ima;
        }
        return ima;
    }

    public static final void initTables() {
        int sbits = 8;
        sqrtTable = new short[sbits << 5];
        int n = 0;
        for (; n < sbits << 5; n++) {
            int v = n << sbits;
            int t = 0;
            // Sets each bit from 256 down and keeps it while t * t stays within v, giving the
            // largest t with t * t <= v; n = 200 yields 226.
            for (int m = sbits << 5; m != 0; m >>= 1) {
                if ((t ^= m) * t > v) {
                    t ^= m;
                }
            }
            sqrtTable[n] = (short) t;
        }
        // Steps the pair (s1, c1) by a small rotation 256 times from (0, 32768); each s1 >> 5,
        // clamped at 1023, is written into four mirrored entries, two negated.
        sinTable = new short[1024];
        int c = 201;
        int s1 = 0;
        int c1 = 32768;
        int i = 1;
        for (; i <= 256; i++) {
            s1 += (c * c1) >> 15;
            c1 -= (c * s1) >> 15;
            short t = (short) (s1 >> 5);
            if (t > 1023) {
                t = 1023;
            }
            sinTable[256 - i] = t;
            sinTable[767 + i] = t;
            sinTable[255 + i] = (short) -t;
            sinTable[768 - i] = (short) -t;
        }
        // The four axis entries are pinned exactly, so entry 0 is 1023 and entry 512 is -1023.
        sinTable[0] = 1023;
        sinTable[256] = 0;
        sinTable[512] = -1023;
        sinTable[768] = 0;
    }

    /**
     * Wraps any angle, negative ones included, into 0 to 1023: sin(-256) reads entry 768, which is
     * 0.
     */
    public static final int sin(int a) {
        return sinTable[a & 1023];
    }

    /**
     * Floor square root for non-negative v, using the table entry for v's top bits as a first
     * guess; middle ranges scale it and correct down once, the largest add one or two Newton
     * steps. For v = 1000000 the guess is tab[244] << 2 = 996 and one step gives (1004 + 1 + 996)
     * >> 1 = 1000.
     */
    public static final int isqrt(int v) {
        short[] tab = sqrtTable;
        if (v >= 65536) {
            if (v >= 16777216) {
                int s;
                if (v >= 268435456) {
                    if (v >= 1073741824) {
                        s = tab[v >> 24] << 8;
                    } else {
                        s = tab[v >> 22] << 7;
                    }
                } else if (v >= 67108864) {
                    s = tab[v >> 20] << 6;
                } else {
                    s = tab[v >> 18] << 5;
                }
                s = v / s + 1 + s >> 1;
                s = v / s + 1 + s >> 1;
                if (s * s > v) {
                    s--;
                }

                return s;
            }
            int s;
            if (v >= 1048576) {
                if (v >= 4194304) {
                    s = tab[v >> 16] << 4;
                } else {
                    s = tab[v >> 14] << 3;
                }
            } else if (v >= 262144) {
                s = tab[v >> 12] << 2;
            } else {
                s = tab[v >> 10] << 1;
            }
            s = v / s + 1 + s >> 1;
            if (s * s > v) {
                s--;
            }

            return s;
        }
        if (v >= 256) {
            int s;
            if (v >= 4096) {
                if (v >= 16384) {
                    s = tab[v >> 8] + 1;
                } else {
                    s = (tab[v >> 6] >> 1) + 1;
                }
            } else if (v >= 1024) {
                s = (tab[v >> 4] >> 2) + 1;
            } else {
                s = (tab[v >> 2] >> 3) + 1;
            }
            if (s * s > v) {
                s--;
            }

            return s;
        }
        // Below 256 the entry is 16 times the root, so v = 200 reads 226 and returns 14.
        return tab[v] >> 4;
    }

    /**
     * Turns an offset into an angle in sinTable's convention: x is scaled to 1024 of the length, a
     * binary search over bits 256 to 1 finds the largest index up to 511 whose entry is still at
     * least that, and a negative y mirrors it into the other half turn. Offset (0, 500) gives 256,
     * which stepBall launches along +y.
     */
    private static final int atan2Approx(int lsx, int lsy) {
        int b = 1 << 8;
        int c2 = 0;
        int d = isqrt(lsx * lsx + lsy * lsy) | 1;
        lsx = (lsx << 10) / d;
        while (b != 0) {
            c2 ^= b;
            if (sinTable[c2] < lsx) {
                c2 ^= b;
            }
            b >>= 1;
        }
        if (lsy < 0) {
            c2 = -c2;
        }
        c2 &= 1023;
        return c2;
    }

    /**
     * Paints every wall into a fresh grid, later walls over earlier ones, after raising values[26]
     * and values[27] to at least the screen size. Returns false as soon as setProgress refuses,
     * which is asked before every fourth wall.
     */
    private final boolean buildTiles() {
        tiles = new short[values[11]][values[10]];
        if (values[27] < values[3]) {
            values[27] = values[3];
        }
        if (values[26] < values[2]) {
            values[26] = values[2];
        }
        int entries = walls.length;
        for (int m = 0; m < entries; m++) {
            if ((m & 3) == 0) {
                if (!DCMiniGolfLasVegas.setProgress(DCMiniGolfLasVegas.gameVars[24] + 1)) {
                    return false;
                }
            }
            byte[] w = walls[m];
            byte x1 = w[1];
            byte y1 = w[2];
            byte x2 = w[3];
            byte y2 = w[4];
            byte zz = w[5];
            byte tt = w[0];
            // Corners may come in either order; the rectangle covers x1 to x2 - 1 and y1 to y2 -
            // 1.
            if (x1 > x2) {
                byte t = x1;
                x1 = x2;
                x2 = t;
            }
            if (y1 > y2) {
                byte t = y1;
                y1 = y2;
                y2 = t;
            }
            for (int y = y1; y < y2; y++) {
                for (int x = x1; x < x2; x++) {
                    int h = 0;
                    // Tiles outside the grid and in row or column 0 are left untouched.
                    if (x > 0 && x < values[10] && y > 0 && y < values[11]) {
                        byte t2 = tt;
                        byte h2 = 0;
                        // h2 is the type given to the filled half of a diagonal: 1 for types 8 to
                        // 11, 12 for 29 to 32, 13 for 37 to 40.
                        if (t2 == 11 || t2 == 10 || t2 == 9 || t2 == 8) {
                            h2 = 1;
                        }
                        if (t2 == 32 || t2 == 31 || t2 == 30 || t2 == 29) {
                            h2 = 12;
                        }
                        if (t2 == 40 || t2 == 39 || t2 == 38 || t2 == 37) {
                            h2 = 13;
                        }
                        int dx2;
                        int dy2;
                        int ds2;
                        // diagonal types fill one triangle of the rectangle
                        // and skip the tiles of the other one
                        switch (t2) {
                        case 2:
                        case 16:
                        case 25:
                        case 33:
                            // Ramp walls rise four height units per tile: type 2 from x1 = 10 to
                            // x2 = 13 at base 5 gives heights 5, 9 and 13.
                            h = x - x1 << 2;
                            break;

                        case 3:
                        case 17:
                        case 26:
                        case 34:
                            h = y - y1 << 2;
                            break;

                        case 4:
                        case 18:
                        case 27:
                        case 35:
                            h = y2 - y - 1 << 2;
                            break;

                        case 5:
                        case 19:
                        case 28:
                        case 36:
                            h = x2 - x - 1 << 2;
                            break;

                        // For type 8, tiles with dx above dy are skipped, tiles on the diagonal
                        // keep type 8, and tiles with dy above dx get h2; continue moves to the
                        // next column without writing.
                        case 8:
                        case 29:
                        case 37:
                            dx2 = x - x1;
                            dy2 = y - y1;
                            if (dx2 - dy2 >= 0) {
                                if (dx2 - dy2 != 0) {
                                    continue;
                                }
                                break;
                            }
                            t2 = h2;
                            break;

                        case 9:
                        case 30:
                        case 38:
                            dx2 = x - x1;
                            dy2 = y - y1;
                            if (dx2 - dy2 <= 0) {
                                if (dx2 - dy2 != 0) {
                                    continue;
                                }
                                break;
                            }
                            t2 = h2;
                            break;

                        // Types 10 and 11 use the anti-diagonal dx + dy = width - 1 instead, with
                        // the width taken from x1 and x2 only.
                        case 10:
                        case 31:
                        case 39:
                            dx2 = x - x1;
                            dy2 = y - y1;
                            ds2 = x2 - x1 - 1;
                            if (dx2 + dy2 <= ds2) {
                                if (dx2 + dy2 != ds2) {
                                    continue;
                                }
                                break;
                            }
                            t2 = h2;
                            break;

                        case 11:
                        case 32:
                        case 40:
                            dx2 = x - x1;
                            dy2 = y - y1;
                            ds2 = x2 - x1 - 1;
                            if (dx2 + dy2 >= ds2) {
                                if (dx2 + dy2 != ds2) {
                                    continue;
                                }
                                break;
                            }
                            t2 = h2;
                            break;
                        }
                        // Height wraps to 8 bits before the type is packed above it.
                        tiles[y][x] = (short) (h + zz & 0xff | t2 << 8);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Points an object pays, read when its event completes.
     */
    public static final int getScore(int i) {
        int result = 0;
        byte[] a = objects[i];
        int v = 0;
        switch (a[0]) {
        case 18:
        case 20:
            result = 50;
            break;

        // The six result bits read as three base-3 digits: all different pay 50, all equal 500,
        // otherwise 200. Result 13 gives 1, 1, 1 and 500; result 5 gives 2, 1, 0 and 50.
        case 16:
            v = a[5] & 63;
            int v0 = v % 3;
            int v1 = v / 3 % 3;
            int v2 = v / 9 % 3;
            if (v0 != v1 && v1 != v2 && v2 != v0) {
                result = 50;
            } else if (v0 == v1 && v1 == v2) {
                result = 500;
            } else {
                result = 200;
            }
            break;

        // a[5] holds a tenth of the capture value, so 25 pays 250, capped at 500.
        case 15:
            v = a[5] * 10;
            result = v > 500 ? 500 : v;
            break;

        // The negated stop angle is cut into six equal sectors: timer 1024 gives angle 0, sector 0
        // and 500; timer 1536 gives 512, sector 3 and 300.
        case 9:
            v = objectTimes[i] - 1024;
            v = -v & 1023;
            int v2x = v * 6;
            int v3 = v2x >> 10;
            switch (v3) {
            default:
                break;

            case 0:
                result = 500;
                break;

            case 1:
            case 5:
                result = 50;
                break;

            case 2:
            case 4:
                result = 100;
                break;

            case 3:
                result = 300;
                break;
            }
            break;

        // Hole scores come from bonusTable by stroke count: three strokes pay 800.
        case 1:
            int vx = values[23] - 1;
            result = bonusTable[vx];
            break;
        }
        return result;
    }
}
