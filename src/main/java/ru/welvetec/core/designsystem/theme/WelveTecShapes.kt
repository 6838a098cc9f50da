package ru.welvetec.core.designsystem.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

// Corner shapes for surfaces (14dp) and inset elements (10dp).
object WelveTecShapes {
    val surface = RoundedCornerShape(14.dp)
    val inset = RoundedCornerShape(10.dp)
}
