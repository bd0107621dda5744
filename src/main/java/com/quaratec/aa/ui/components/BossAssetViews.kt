/*
 * Renders a boss in Compose, either as a silhouette traced from a contour loaded for the boss's
 * level or as artwork taken from the boss's woodland counterpart. The silhouette view fits a cell
 * grid into the canvas and centres it. It then draws optional glow strokes, the fill and an
 * outline, in that order, so each layer sits above the one before. The portrait and hub views
 * differ only in which drawable they show and in the optional name chip.
 */
package com.quaratec.aa.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaratec.aa.data.BossMaskRepository
import com.quaratec.aa.model.BossChapter
import com.quaratec.aa.model.BossDefinition
import com.quaratec.aa.ui.theme.EspressoInk
import kotlin.math.min

/**
 * Picks a colour pair from the chapter and from the boss index modulo 6, so indexes 1, 7 and 13
 * share a pair. A negative index gives a negative remainder and lands in the else branch.
 */
private fun speciesPalette(boss: BossDefinition): Pair<Color, Color> {
    val i = boss.index % 6
    return when (boss.chapter) {
        BossChapter.MEADOWS -> when (i) {
            0 -> Color(0xFF8C6239) to Color(0xFFD9C3A3)
            1 -> Color(0xFFB86B35) to Color(0xFFF3D5B5)
            2 -> Color(0xFF7B8B6F) to Color(0xFFE7E2C9)
            3 -> Color(0xFFC27D38) to Color(0xFFF8E5BA)
            4 -> Color(0xFF6B7F5E) to Color(0xFFDDE8C6)
            else -> Color(0xFF9C5A25) to Color(0xFFF0D8B4)
        }
        BossChapter.PINES -> when (i) {
            0 -> Color(0xFF3E6B52) to Color(0xFFCFE2CF)
            1 -> Color(0xFF7D5A44) to Color(0xFFE5CDB8)
            2 -> Color(0xFF4A6B78) to Color(0xFFD1E2E8)
            3 -> Color(0xFF647A53) to Color(0xFFE1EAC9)
            4 -> Color(0xFF8A4F36) to Color(0xFFEDCBB5)
            else -> Color(0xFF25473A) to Color(0xFFBDD4C4)
        }
        BossChapter.RIDGE -> when (i) {
            0 -> Color(0xFF8B4F2B) to Color(0xFFEBCBB2)
            1 -> Color(0xFF68707C) to Color(0xFFD9DEE4)
            2 -> Color(0xFF9E6435) to Color(0xFFF2D6B8)
            3 -> Color(0xFF5D6B5F) to Color(0xFFD2DDD1)
            4 -> Color(0xFF7B4B3A) to Color(0xFFE6C5B9)
            else -> Color(0xFF6E5340) to Color(0xFFE5D2C0)
        }
        BossChapter.SUMMIT -> when (i) {
            0 -> Color(0xFF475C7A) to Color(0xFFD4E0F0)
            1 -> Color(0xFFC25B14) to Color(0xFFF7DFBE)
            2 -> Color(0xFF5A4E78) to Color(0xFFDFD8EE)
            3 -> Color(0xFF3D6B66) to Color(0xFFCEE7E2)
            4 -> Color(0xFF8C5D3C) to Color(0xFFF0D7BE)
            else -> Color(0xFF2F4562) to Color(0xFFC8D7E8)
        }
    }
}

@Composable
fun BossSilhouetteVisual(
    boss: BossDefinition,
    fillColor: Color,
    strokeColor: Color = Color.Transparent,
    strokeWidthDp: Float = 1.5f,
    glowColor: Color = Color.Transparent,
    glowAlpha: Float = 0f,
    gridCols: Int = 30,
    gridRows: Int = 40,
    modifier: Modifier = Modifier,
) {
    // The contour is reloaded only when the level or maskVersion changes. Every other
    // recomposition reuses the cached one.
    val contour = remember(boss.level, boss.maskVersion) {
        BossMaskRepository.loadContour(boss.level)
    }
    // Density is read outside Canvas so the dp stroke widths below can be turned into pixels
    // inside the draw lambda.
    val density = LocalDensity.current.density
    Canvas(modifier = modifier) {
        val cellWidth = size.width / gridCols
        val cellHeight = size.height / gridRows
        // Cells stay square by taking the smaller ratio, which keeps the grid's aspect. For
        // example, a 300x300 canvas with a 30x40 grid gives cellWidth 10 and cellHeight 7.5, so
        // cellPx is 7.5. The silhouette is then 225x300 with an origin of (37.5, 0).
        val cellPx = min(cellWidth, cellHeight)
        // A canvas with zero width or height gives cellPx 0, and then nothing is drawn.
        if (cellPx <= 0f) return@Canvas
        val silhouetteWidth = cellPx * gridCols
        val silhouetteHeight = cellPx * gridRows
        val originX = (size.width - silhouetteWidth) / 2f
        val originY = (size.height - silhouetteHeight) / 2f
        // The path is rebuilt in pixel space on every draw pass, offset to the centred origin.
        val path = contour.toComposePath(originX, originY, cellPx)

        // The glow is painted first so the fill covers the inner half of each centred stroke. A
        // wide 16dp stroke at 0.30 × glowAlpha under a narrower 8dp stroke at 0.55 × glowAlpha
        // gives a soft falloff. With glowAlpha 1 these alphas are 0.30 and 0.55, and a glowAlpha
        // of 0.01 or below skips the glow.
        if (glowAlpha > 0.01f && glowColor.alpha > 0f) {
            val glowStroke = Stroke(width = 16f * density, cap = StrokeCap.Round, join = StrokeJoin.Round)
            drawPath(
                path = path,
                color = glowColor.copy(alpha = (0.30f * glowAlpha).coerceIn(0f, 1f)),
                style = glowStroke,
            )
            drawPath(
                path = path,
                color = glowColor.copy(alpha = (0.55f * glowAlpha).coerceIn(0f, 1f)),
                style = Stroke(width = 8f * density, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }

        // A transparent fillColor skips the fill, which leaves an outline-only or glow-only
        // silhouette.
        if (fillColor.alpha > 0f) {
            drawPath(path, fillColor)
        }

        // The outline goes last so it stays visible over the fill's edge.
        if (strokeColor.alpha > 0f && strokeWidthDp > 0f) {
            drawPath(
                path = path,
                color = strokeColor,
                style = Stroke(width = strokeWidthDp * density, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}

@Composable
fun BossPortraitVisual(
    boss: BossDefinition,
    modifier: Modifier = Modifier,
    showNameChip: Boolean = false,
    colorFilter: ColorFilter? = null,
) {
    // The woodland entry supplies both the drawable and the chip's label. Accessibility text uses
    // boss.name, while the chip shows woodland.name.
    val woodland = boss.woodlandBoss()
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(woodland.fullDrawable),
            contentDescription = boss.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            colorFilter = colorFilter,
        )
        // The chip is laid over the image, aligned to the bottom centre inside a 6dp inset.
        if (showNameChip) {
            Box(
                modifier = Modifier.fillMaxSize().padding(6.dp),
                contentAlignment = Alignment.BottomCenter,
            ) {
                Text(
                    text = woodland.name,
                    color = EspressoInk,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * 小立绘（med 资源）。
 */
@Composable
fun BossHubSpriteVisual(
    boss: BossDefinition,
    modifier: Modifier = Modifier,
    colorFilter: ColorFilter? = null,
) {
    // This view follows the portrait layout but uses midDrawable and has no name chip.
    val woodland = boss.woodlandBoss()
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(woodland.midDrawable),
            contentDescription = "${boss.name} at the campfire",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            colorFilter = colorFilter,
        )
    }
}
