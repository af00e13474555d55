/*
 * Drawn styles have no frameId, and photo styles name a frame. PICKER lists the photo styles first
 * and then the drawn ones, whatever the declaration order.
 */
package com.cydelor.lbf

/**
 * Scene styles: a display label and, for photo styles, a frame id.
 */
enum class SceneStyle(val label: String, val frameId: String? = null) {
    CARDBOARD("Cardboard box (drawn)"),
    DOLLHOUSE("Dollhouse cutaway (drawn)"),
    PHOTO_DOLLHOUSE("Pink dollhouse", "dollhouse"),
    PHOTO_BIRDHOUSE("Birdhouse", "birdhouse"),
    PHOTO_JAR("Mason jar", "mason_jar"),
    PHOTO_BOX("Cardboard box", "cardboard_box");

    companion object {
        /** Order of styles in the picker. */
        val PICKER: List<SceneStyle> = listOf(
            PHOTO_DOLLHOUSE, PHOTO_BIRDHOUSE, PHOTO_JAR, PHOTO_BOX, CARDBOARD, DOLLHOUSE,
        )
    }
}
