/*
 * Checks the material code that runs without a GPU. This covers MaterialRegistry parsing, merging
 * and lookup from a JSON body, the amount, size and colour settings, grid cell sizing,
 * MaterialGate's counters and fragment shader assembly. The shared body mixes one full entry with
 * a duplicate id, an empty id, a draft needing defaults and malformed cells, so a single parse
 * exercises both keeping and dropping.
 */
package com.cydelor.lbf

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MaterialsTest {
    private val body = """{"schema":1,"materials":[
        {"id":"clay","name":"Clay","status":"ship","passes":[{"frag":"a.frag","scale":2.0,"grid":true},{"scale":0.5},
          {"frag":"b.frag","scale":0.05,"surf":true}],"textures":["t.png",{"file":"f.png"},{"src":"s.png"},""],"cell":[24,32],"surface":"wood"},
        {"id":"clay","status":"ship","passes":[{"frag":"dup.frag"}]},
        {"id":"","status":"ship"},
        {"id":"draft","passes":[{"frag":"d.frag"}],"cell":[24,0],"surface":""},
        {"id":"bare","status":"ship","cell":[1,2,3]},
        {"id":"original","status":"ship","passes":[{"frag":"o.frag"}]}]}"""
    private fun mat(id: String, status: String = "ship") = Material(id, id, status, listOf(MaterialPass("x", 1f)), emptyList())

    @Test fun parseKeepsWellFormedEntriesAndDropsBadOnes() {
        val r = MaterialRegistry.parse(body, "dir")
        // A repeated id keeps the first entry and an empty id is dropped; the rest stay in file
        // order.
        assertEquals(listOf("clay", "draft", "bare", "original"), r.materials.map { it.id })
        val clay = r.materials[0]
        // The pass without frag is dropped. Scales clamp into 0.125..1, so 2.0 becomes 1 and 0.05
        // becomes 0.125.
        assertEquals(listOf(MaterialPass("a.frag", 1f, grid = true), MaterialPass("b.frag", 0.125f, surf = true)), clay.passes)
        // A texture may be a string or an object with file or src; empty strings are dropped.
        assertEquals(listOf("t.png", "f.png", "s.png"), clay.textures)
        assertEquals(24 to 32, clay.cell)
        assertEquals("wood", clay.surface)
        assertEquals("dir", clay.dir)
        val draft = r.materials[1]
        // A missing name falls back to the id, and a missing status to candidate. A cell
        // containing 0 or not exactly two numbers becomes null, as does an empty surface.
        assertEquals("draft" to "candidate", draft.name to draft.status)
        assertNull(draft.cell); assertNull(draft.surface); assertNull(r.materials[2].cell)
        assertEquals(1f, draft.passes.single().scale)
    }

    @Test fun parseFallsBackToEmptyOnUnreadableBodies() {
        for (b in listOf(null, "{", """{"materials":[]}""", """{"schema":2,"materials":[]}""", """{"schema":1}"""))
            // Null text, broken JSON, a missing or unknown schema and a missing materials array
            // all return the shared EMPTY instance; b serves only as the assertion message.
            assertSame(b, MaterialRegistry.EMPTY, MaterialRegistry.parse(b))
    }

    @Test fun selectableLeadsWithOriginalAndResolveFallsBack() {
        val r = MaterialRegistry.parse(body)
        // Only ship entries with passes are listed, and candidates join when asked.
        // ORIGINAL_MATERIAL always leads, in place of the file's own original entry.
        assertEquals(listOf("original", "clay"), r.selectable(false).map { it.id })
        assertEquals(listOf("original", "clay", "draft"), r.selectable(true).map { it.id })
        assertSame(MaterialRegistry.ORIGINAL_MATERIAL, r.selectable(true)[0])
        assertEquals("draft", r.resolve("draft", true).id)
        // resolve falls back to ORIGINAL_MATERIAL for a hidden candidate, an entry with no passes
        // and an unknown id.
        assertSame(MaterialRegistry.ORIGINAL_MATERIAL, r.resolve("draft", false))
        assertSame(MaterialRegistry.ORIGINAL_MATERIAL, r.resolve("bare", true))
        assertSame(MaterialRegistry.ORIGINAL_MATERIAL, r.resolve("gone", true))
    }

    @Test fun plusKeepsTheLeftEntryOnIdCollisions() {
        val a = MaterialRegistry(listOf(mat("x", "ship"), mat("y")))
        val b = MaterialRegistry(listOf(mat("x", "candidate"), mat("z")))
        val m = a + b
        // b's entries follow a's, minus any id that a already holds.
        assertEquals(listOf("x", "y", "z"), m.materials.map { it.id })
        assertEquals("ship", m.materials[0].status)
    }

    @Test fun amountAndSizeClampAndMapTheSlider() {
        // The amount clamps to 0..2 and reads NaN as 1. The generic pass is needed at 0.5 only
        // when the flag is false, and never at 1.
        assertEquals(listOf(0f, 2f, 1f, 0.5f), listOf(-1f, 3f, Float.NaN, 0.5f).map(MaterialAmt::clamp))
        assertTrue(MaterialAmt.needsGenericPass(0.5f, false))
        assertFalse(MaterialAmt.needsGenericPass(1f, false))
        assertFalse(MaterialAmt.needsGenericPass(0.5f, true))
        assertEquals("matAmt.clay", MaterialAmt.prefKey("clay"))
        // fromT is exponential: t of 0, 0.5 and 1 gives 0.25, 1 and 4, which is 0.25·16^t, and t
        // above 1 stays at 4. toT inverts it: 2 gives log16(8) = 0.75, and sizes below 0.25 give
        // 0.
        assertEquals(listOf(0.25f, 1f, 4f, 4f), listOf(0f, 0.5f, 1f, 2f).map(MaterialSize::fromT))
        assertEquals(0.75f, MaterialSize.toT(2f), 1e-6f)
        assertEquals(0f, MaterialSize.toT(0.01f), 0f)
        for (t in listOf(0.1f, 0.37f, 0.9f)) assertEquals(t, MaterialSize.toT(MaterialSize.fromT(t)), 1e-5f)
        assertEquals(1f, MaterialSize.clamp(Float.NaN))
        // label clamps before printing, so 9 shows as 4.00x. Size never applies to original.
        assertEquals("Material Size: 4.00x", MaterialSize.label(9f))
        assertFalse(MaterialSize.applies("original")); assertTrue(MaterialSize.applies("clay"))
    }

    @Test fun colourIndexWrapsAndLabelsCountRealSwatches() {
        // Dollhouse indexes wrap over 0..5: -1 becomes 5, 6 becomes 0, and next steps 5 to 0.
        assertEquals(listOf(5, 0, 3), listOf(-1, 6, 3).map { MaterialColor.clamp("dollhouse", it) })
        assertEquals(0, MaterialColor.next("dollhouse", 5))
        assertEquals("3/5", MaterialColor.label("dollhouse", 3))
        assertEquals("Original", MaterialColor.label("dollhouse", 12))
        assertEquals("Original", MaterialColor.label("unknown", 4))
        assertEquals("matIdx.birdhouse", MaterialColor.prefKey("birdhouse"))
    }

    @Test fun recolorKeepsShadingAlphaAndDesaturatesOvershoot() {
        val white = 0x80FFFFFF.toInt()
        assertEquals(0x80FF9595.toInt(), MaterialColor.recolor(white, 1f, 0.6f, 0xD83A3A))
        // Strength clamps at 1, so 3 matches 1, and strength 0 returns the input unchanged; the
        // 0x80 alpha survives throughout.
        assertEquals(0x80FF9595.toInt(), MaterialColor.recolor(white, 3f, 0.6f, 0xD83A3A))
        assertEquals(white, MaterialColor.recolor(white, 0f, 0.6f, 0xD83A3A))
        // Grey at the reference luma takes the target as is; half strength lands halfway.
        val grey = 0xFF808080.toInt(); val ref = 128 / 255f
        assertEquals(0xFF2BB5A8.toInt(), MaterialColor.recolor(grey, 1f, ref, 0x2BB5A8))
        val q = MaterialColor.recolor(grey, 0.25f, ref, 0x2BB5A8)
        // Each channel moves a quarter of the way from 128 toward the target: 128 + (43 − 128)/4 ≈
        // 107, 128 + (181 − 128)/4 ≈ 141, and 128 + (168 − 128)/4 = 138.
        assertEquals(listOf(107, 141, 138), listOf(q shr 16 and 0xFF, q shr 8 and 0xFF, q and 0xFF))
    }

    @Test fun gridCellsScaleWithTheShortEdgeAndAreCapped() {
        // Cells scale with the short edge relative to 1080. 24 stays 24 at 1080 and halves to 12
        // at 540. 2 at 540 would be 1 but is raised to 4.
        assertEquals(listOf(24, 12, 4), listOf(MaterialGrid.cellPx(24, 1080), MaterialGrid.cellPx(24, 540), MaterialGrid.cellPx(2, 540)))
        assertEquals(48, MaterialGrid.cellPx(24, 1080, 2f))
        // Scale 10 would give 240 but is capped at 144; scale 0.25 gives 6.
        assertEquals(144, MaterialGrid.cellPx(24, 1080, 10f))
        assertEquals(6, MaterialGrid.cellPx(24, 1080, 0.25f))
        assertEquals(4, MaterialGrid.cellPx(240, 20, 2f))
        // count rounds up: 100/24 needs 5 cells, while 96/24 needs exactly 4.
        assertEquals(listOf(5, 4), listOf(MaterialGrid.count(100, 24), MaterialGrid.count(96, 24)))
        assertTrue(MaterialGrid.isAtlas("tex/atlas_wood.png"))
        // Only the file name is checked, so an atlas_ folder does not make its files atlases.
        assertFalse(MaterialGrid.isAtlas("atlas_dir/wood.png"))
    }

    @Test fun gateRunsOnlyOnActiveRendersAndCountsEachVerdict() {
        val g = MaterialGate()
        val runs = listOf(
            g.tick(pose = true, switchRerender = false, active = true),
            g.tick(pose = false, switchRerender = true, active = true),
            g.tick(pose = true, switchRerender = false, active = false),
            g.tick(pose = false, switchRerender = false, active = true),
        )
        g.onSwitch()
        assertEquals(listOf(true, true, false, false), runs)
        // Every tick counts as presented, and pose ticks count as accepted even when inactive.
        // Only active ticks with a pose or a switch rerender execute. The active tick with neither
        // counts as cache reuse.
        assertEquals(listOf(4L, 2L, 1L, 1L, 2L), listOf(g.presented, g.poseAccepted, g.cacheReuse, g.switches, g.executions))
    }

    @Test fun shaderSourceAssemblesOneHeadAndLowersHighpOnlyWhenAsked() {
        val pass = "precision highp float;\nvoid main(){}"
        // fragment puts one mediump precision line and the common block ahead of the pass. With
        // highp = false, it also lowers the pass's own highp line.
        assertEquals("precision mediump float;\nC\n$pass", MaterialShaderSource.fragment("C", pass))
        assertEquals("precision mediump float;\nC\nprecision mediump float;\nvoid main(){}",
            MaterialShaderSource.fragment("C", pass, highp = false))
        assertEquals("precision mediump float;\n#define LBF_SURFACE 1\nC\nL\nprecision mediump float;\nvoid main(){}\nM",
            MaterialShaderSource.surfaceFragment("C", "L", pass, "M", surfaceOn = true, highp = false))
        // surfaceFragment inserts an LBF_SURFACE define of 1 or 0 after the precision line, then
        // the four sources in argument order.
        assertTrue(MaterialShaderSource.surfaceFragment("C", "L", "P", "M", surfaceOn = false).contains("#define LBF_SURFACE 0\nC\nL\nP\nM"))
    }
}
