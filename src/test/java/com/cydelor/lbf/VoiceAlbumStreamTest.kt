/*
 * Unit tests for the pure helpers used for voice pitch, spectrum analysis, album names, slot
 * numbering, catalog JSON, stream targets, backoff and the single-flight guard. Each test feeds
 * fixed inputs and compares exact outputs. Error cases go through failure, which turns a thrown
 * exception into its class name and message, so type and wording are checked as one string.
 */
package com.cydelor.lbf

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin

/**
 * Gives null when the block returns normally, and otherwise "SimpleName: message".
 */
private fun failure(block: () -> Any) = runCatching(block).exceptionOrNull()?.let { it.javaClass.simpleName + ": " + it.message }

class VoiceAlbumStreamTest {
    @Test fun voiceMathSnapsToGridAndMapsModesToRatios() {
        // Rounds to the nearest quarter (4.13 to 4.25, 4.1 to 4) and clamps to 3..6 (9 to 6, 1 to
        // 3).
        assertEquals(listOf(4.25f, 6f, 3f, 4f), listOf(4.13f, 9f, 1f, 4.1f).map { VoiceMath.snap(it, 3f, 6f) })
        assertEquals(16f, VoiceMath.ratio(false, 4f), 1e-5f)
        // Octave mode gives 2^4 = 16. Speech mode reads the value as semitones, giving 2^(6/12) ≈
        // 1.41421.
        assertEquals(1.41421f, VoiceMath.ratio(true, 6f), 1e-5f)
        assertEquals("+4.00 oct = +48 st (×16.0)", VoiceMath.label(false, 4f))
        assertEquals("Speech-friendly +4.00 st (×1.260)", VoiceMath.label(true, 4f))
    }

    @Test fun spectrumRefinesPeakBetweenBinsFromTrailingWindowAndMeasuresRms() {
        val sr = 8000; val n = 4096
        val f = 512.3 * sr / n
        // The target frequency f lies between bins, at bin 512.3 of a 4096-point window at 8 kHz,
        // and only the last n samples carry it. The leading 3000 Hz tone would win if peakHz read
        // the wrong window.
        val x = FloatArray(6000) { if (it < 6000 - n) sin(2 * PI * 3000 * it / sr).toFloat() else sin(2 * PI * f * it / sr).toFloat() }
        assertEquals(f, Spectrum.peakHz(x, sr, n), 0.2)
        // A unit sine has an RMS of 1/√2, which is −3.0103 dB.
        assertEquals(-3.0103, Spectrum.rmsDb(FloatArray(800) { sin(2 * PI * 100 * it / sr).toFloat() }, 0), 1e-3)
        val step = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f)
        // From index 4 only zeros remain, and silence reads as −200 dB. From index 0, four ones
        // out of six give 10·log10(4/6).
        assertEquals(-200.0, Spectrum.rmsDb(step, 4), 1e-9)
        assertEquals(10 * kotlin.math.log10(4.0 / 6), Spectrum.rmsDb(step, 0), 1e-9)
    }

    @Test fun albumNamesNormaliseAndRejectUnsafeNames() {
        assertEquals("a b", AlbumNames.validate("  a   b "))
        assertEquals("a.b", AlbumNames.validate("a.b"))
        // Runs of spaces collapse, so 5 + 38 characters become "a " plus 38, which is 40.
        assertEquals(40, AlbumNames.validate("a    " + "x".repeat(38)).length)
        val e = "IllegalArgumentException: "
        assertEquals(e + "Name can't be empty", failure { AlbumNames.validate(" \t ") })
        assertEquals(e + "Max 40 characters", failure { AlbumNames.validate("x".repeat(41)) })
        // A control character gets the same message as the listed forbidden characters.
        assertEquals(e + "No / \\ : * ? \" < > | in the name", failure { AlbumNames.validate("a\u0001b") })
        for (bad in listOf(".x", "a..b")) assertEquals(e + "Name can't start with a dot or contain ..", failure { AlbumNames.validate(bad) })
    }

    @Test fun universeSlotsParseAssignDeterministicallyAndRoundTrip() {
        // Entries with a non-numeric part are skipped. next comes out as 4, one past the highest
        // slot 3, not the stored 2.
        val s = UniverseSlots("2;x:1,8:y,9:3,10:1")
        assertNull(s.slotOf(8))
        assertEquals(3, s.slotOf(9)); assertEquals(1, s.slotOf(10))
        assertEquals(4, s.next)
        assertEquals(1, UniverseSlots("junk").next)
        // New ids take slots from next, ordered by the second value and then by id: 20 and 30
        // (both 5) get 4 and 5, and 11 (9) gets 6. Id 9 keeps slot 3. When nothing is new, the
        // result is false.
        assertTrue(s.assign(listOf(30L to 5L, 9L to 1L, 20L to 5L, 11L to 9L)))
        assertEquals(listOf(6, 5, 4), listOf(11L, 30L, 20L).map { s.slotOf(it) })
        assertFalse(s.assign(listOf(30L to 5L)))
        assertEquals(6, s.maxSlot)
        // The form is next, then id:slot pairs in slot order. The skipped id 8 is gone.
        assertEquals("7;10:1,9:3,20:4,30:5,11:6", s.serialize())
        val back = UniverseSlots(s.serialize())
        assertEquals(s.serialize(), back.serialize())
    }

    @Test fun universeCatalogEscapesAlbumAndOrdersBySlot() {
        // The album's quote, backslash and newline are escaped, and items given as slot 3 then
        // slot 1 come out in slot order.
        val json = UniverseCatalog.json("a\"b\\c\n", 3, listOf(
            UniverseCatalog.Entry(3, true, 1280, 720, 1500, 20), UniverseCatalog.Entry(1, false, 4, 3, 0, 10)))
        assertEquals("{\"album\":\"a\\\"b\\\\c\\u000a\",\"maxSlot\":3,\"items\":[" +
            "{\"slot\":1,\"type\":\"photo\",\"w\":4,\"h\":3,\"durMs\":0,\"t\":10}," +
            "{\"slot\":3,\"type\":\"video\",\"w\":1280,\"h\":720,\"durMs\":1500,\"t\":20}]}", json)
    }

    @Test fun streamTargetBuildsIngestUrlHidesKeyAndRejectsBadInput() {
        // Both inputs are trimmed, and the key is joined to the server path.
        val t = StreamTarget.parse(" rtmps://live.example.com/app/ ", " k3y ")
        assertEquals("rtmps://live.example.com/app/k3y", t.full)
        assertEquals("live.example.com", t.host)
        assertFalse("k3y" in t.toString())
        // The scheme is matched case-insensitively.
        assertEquals("h", StreamTarget.parse("RTMP://h/app", "k").host)
        val e = "IllegalArgumentException: "
        mapOf(
            ("rtmp://h/a b" to "k") to "Server URL is not valid",
            ("http://h/app" to "k") to "Server must start with rtmps:// (or rtmp:// if your endpoint requires it)",
            ("h/app" to "k") to "Server must start with rtmps:// (or rtmp:// if your endpoint requires it)",
            ("rtmp:///app" to "k") to "Server URL has no host",
            ("rtmp://h/app" to "  ") to "Stream key is empty",
            ("rtmp://h/app" to "a b") to "Stream key contains spaces",
        ).forEach { (input, msg) -> assertEquals(e + msg, failure { StreamTarget.parse(input.first, input.second) }) }
    }

    @Test fun streamBackoffFollowsScheduleWithBoundedJitter() {
        // Jitter shifts the delay but is capped (7.0 gives the same 18000 as 1.0). Attempts above
        // 4 or below 0 give null.
        assertEquals(listOf(1000L, 4400L, 18000L, 18000L, 2000L, null, null),
            listOf(0 to 0.0, 2 to 0.5, 4 to 1.0, 4 to 7.0, 1 to -1.0, 5 to 0.0, -1 to 0.0).map { StreamTarget.backoffMs(it.first, it.second) })
    }

    @Test fun singleFlightAdmitsOneJobAtATime() {
        val f = SingleFlight()
        val won = AtomicInteger(); val go = CountDownLatch(1)
        // A latch releases eight threads together into tryStart. Exactly one may win, and finish
        // reopens the guard.
        val threads = List(8) { Thread { go.await(); if (f.tryStart()) won.incrementAndGet() }.apply { start() } }
        go.countDown(); threads.forEach { it.join() }
        assertEquals(1, won.get())
        assertTrue(f.running)
        f.finish()
        assertFalse(f.running)
        assertTrue(f.tryStart())
    }
}
