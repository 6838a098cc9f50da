package ru.welvetec.core.designsystem.theme

/** Rendering tier of a glass surface. */
enum class GlassTier {
    Blur,

    Translucent,

    /** Opaque surface; no glass at all. */
    Solid,
}
