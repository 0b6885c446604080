/*
 * Drives one SampleQueue through add, next, trim, rewind and clear. After each step it checks the
 * queue's public fields: the pending and played lists, endOfStream, lastTime, keyTime and
 * trimmedTime.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import static org.junit.Assert.*;

import com.elvovia.ad.internal.movie.partialcache.MediaSample;

import org.junit.Test;

public class SampleQueueTest {

    private static MediaSample sample(long timeUs, int flags, boolean isLast) {
        MediaSample s = new MediaSample();
        s.timeUs = timeUs;
        s.flags = flags;
        s.isLast = isLast;
        return s;
    }

    @Test
    public void nextTrimRewindAndClear() {
        SampleQueue q = new SampleQueue();
        q.add(sample(0, 1, false));
        q.add(sample(10, 0, false));
        q.add(sample(20, 1, false));
        // The sample marked isLast sets endOfStream, and lastTime takes its time of 30.
        q.add(sample(30, 0, true));
        assertTrue(q.endOfStream);
        assertEquals(30, q.lastTime);

        assertEquals(0, q.next().timeUs);
        assertEquals(10, q.next().timeUs);
        assertEquals(20, q.next().timeUs);
        // keyTime is 20, the later of the two flags-1 samples read so far.
        assertEquals(20, q.keyTime);

        // keyTimeより先の時刻までは切らない
        q.trim(15);
        assertEquals(3, q.played.size());
        // Trimming to 25 drops played samples 0 and 10 but keeps 20, the sample at keyTime.
        q.trim(25);
        assertEquals(1, q.played.size());
        assertEquals(20, q.played.peekFirst().timeUs);
        assertEquals(20, q.trimmedTime);

        // rewind empties played, and reading resumes from the kept sample at 20, then 30, then
        // null.
        q.rewind();
        assertTrue(q.played.isEmpty());
        assertEquals(20, q.next().timeUs);
        assertEquals(30, q.next().timeUs);
        assertNull(q.next());

        q.clear();
        assertTrue(q.pending.isEmpty() && q.played.isEmpty());
        assertFalse(q.endOfStream);
        assertEquals(0, q.keyTime);
    }
}
