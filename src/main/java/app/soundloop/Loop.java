/*
 * Holds the clip index, play number and round of a playback cycle. The caller reads the position,
 * calls advance after each play, and calls retarget when edits change the counts in the middle of
 * playing.
 */
package app.soundloop;

/**
 * Where the playback cycle stands: which clip, which of its plays, which round. Clips play in
 * order, each its count of times; after the last clip the next round starts with the first.
 */
final class Loop {

    private int[] counts;
    private int rounds;
    private int clip;
    private int play = 1;
    private int round = 1;

    /** rounds below 0 means endless. */
    Loop(int[] counts, int rounds) {
        this.counts = counts;
        this.rounds = rounds;
    }

    int clip() { return clip; }
    int play() { return play; }
    int count(int i) { return counts[i]; }
    int round() { return round; }
    int rounds() { return rounds; }
    boolean forever() { return rounds < 0; }

    /** On to the next play; false once the last play of the last round is over. */
    boolean advance() {
        // Example with counts {2,1} and 2 rounds: 0/1, 0/2, 1/1, then clip wraps to 0 and round 2
        // starts; after its 1/1 the next call returns false.
        if (play < counts[clip]) {
            play++;
            return true;
        }
        play = 1;
        if (++clip < counts.length) return true;
        clip = 0;
        if (!forever() && round >= rounds) return false;
        round++;
        return true;
    }

    /** New counts and rounds while playing: stand on the given clip, keeping round and play. */
    void retarget(int[] counts, int rounds, int clip) {
        this.counts = counts;
        this.rounds = rounds;
        this.clip = clip;
        // Clamps play so it never passes the new count: play 3 against a new count of 2 becomes 2.
        play = Math.min(play, counts[clip]);
    }

    void firstPlay() { play = 1; }
}
