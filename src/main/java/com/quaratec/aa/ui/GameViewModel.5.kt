package com.quaratec.aa.ui

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.data.GamePreferencesRepository
import com.quaratec.aa.engine.HitTester
import com.quaratec.aa.model.Level
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

class GameViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val repository = GamePreferencesRepository(application)
    private val _uiState = MutableStateFlow(GameUiState())

    private var autoZoomJob: Job? = null
    private var pendingTapArrowId: Int? = null
    private var touchDownPoint: Offset? = null

    // ─── Viewport & Camera ─────────────────────────────────────────────────────

    fun initViewportDimensions(width: Float, height: Float, density: Float) {
        val level = _uiState.value.level ?: return
        // Zero or negative sizes are ignored, so no fit or offset is derived from them.
        if (width <= 0f || height <= 0f) return
        
        val paddingPx = 24f * density
        val availableWidth = max(50f, width - 2 * paddingPx)
        val availableHeight = max(50f, height - 2 * paddingPx)
        
        val scalePxW = availableWidth / level.cols
        val scalePxH = availableHeight / level.rows
        val fitScalePx = min(scalePxW, scalePxH)
        // Fit scale is in dp per cell. The floor is 12 for non-boss levels under 28 columns and 8
        // otherwise, and the cap is 56. For example, 1080×1920 px at density 3 with 20×30 cells
        // gives 936/20 = 46.8 px, which is 15.6 dp.
        val fitScale = (fitScalePx / density).coerceIn(if (level.cols < 28 && !BossCatalogRepository.isBoss(level.id)) 12f else 8f, 56f)
        
        val gridWidthPx = level.cols * fitScale * density
        val gridHeightPx = level.rows * fitScale * density
        
        // This centers the fitted grid. In the example above, x = (1080 − 936) / 2 = 72.
        val initialOffset = Offset(
            x = (width - gridWidthPx) / 2f,
            y = (height - gridHeightPx) / 2f
        )
        
        _uiState.update { state ->
            // Preserve existing zoom/pan if it has been explicitly altered
            val isDefaultOffset = state.camera.offset == Offset.Zero || !state.camera.isZoomedOrPanned()
            // A user's zoom is kept, but never below the new fit scale, so the grid cannot shrink
            // under the fitted size after a resize.
            val scale = if (isDefaultOffset) fitScale else state.camera.scale.coerceIn(fitScale, 56f)
            
            // Re-clamp to keep grid in bounds if screen resized
            val newOffset = if (isDefaultOffset) {
                initialOffset
            } else {
                val padding = 48f * density
                val w = level.cols * scale * density
                val h = level.rows * scale * density
                
                // If the grid fits, it stays fully on screen. If it is larger, it may pan up to
                // `padding` past either edge.
                val minX = if (w <= width) 0f else width - w - padding
                val maxX = if (w <= width) width - w else padding
                
                val minY = if (h <= height) 0f else height - h - padding
                val maxY = if (h <= height) height - h else padding
                
                Offset(
                    x = state.camera.offset.x.coerceIn(min(minX, maxX), max(minX, maxX)),
                    y = state.camera.offset.y.coerceIn(min(minY, maxY), max(minY, maxY))
                )
            }
            state.copy(
                camera = state.camera.copy(scale = scale, offset = newOffset, fitScale = fitScale, fitOffset = initialOffset, viewportWidth = width, viewportHeight = height)
            )
        }
    }

    fun onTransform(zoomChange: Float, panChange: Offset, density: Float) {
        // A user gesture takes over from any running auto-zoom animation.
        autoZoomJob?.cancel()
        autoZoomJob = null
        _uiState.update { state ->
            val cam = state.camera
            val level = state.level ?: return@update state
            
            // Calculate bounding constraints to prevent scrolling off the canvas
            val newScale = (cam.scale * zoomChange).coerceIn(cam.fitScale, 56f)
            val padding = 48f * density
            
            val w = level.cols * newScale * density
            val h = level.rows * newScale * density
            
            val minX = if (w <= cam.viewportWidth) 0f else cam.viewportWidth - w - padding
            val maxX = if (w <= cam.viewportWidth) cam.viewportWidth - w else padding
            
            val minY = if (h <= cam.viewportHeight) 0f else cam.viewportHeight - h - padding
            val maxY = if (h <= cam.viewportHeight) cam.viewportHeight - h else padding
            
            val nextX = (cam.offset.x + panChange.x).coerceIn(min(minX, maxX), max(minX, maxX))
            val nextY = (cam.offset.y + panChange.y).coerceIn(min(minY, maxY), max(minY, maxY))
            
            // 22 is also the scale boss levels need before taps pick an arrow, so reaching it
            // marks the zoom tip as seen.
            val needsTipSeen = state.showBossZoomTip && newScale >= 22f
            if (needsTipSeen) {
                repository.setBossZoomTipSeen(true)
            }
            state.copy(
                previewArrowId = null,
                camera = cam.copy(
                    scale = newScale,
                    offset = Offset(nextX, nextY)
                ),
                showBossZoomTip = if (needsTipSeen) false else state.showBossZoomTip
            )
        }
    }

    fun resetZoom() {
        autoZoomJob?.cancel()
        autoZoomJob = null
        _uiState.update { state ->
            val cam = state.camera
            state.copy(camera = cam.copy(scale = cam.fitScale, offset = cam.fitOffset))
        }
    }

    fun autoZoomTowards(targetScreenPoint: Offset, density: Float) {
        autoZoomJob?.cancel()
        if (_uiState.value.showBossZoomTip) {
            repository.setBossZoomTipSeen(true)
            _uiState.update { it.copy(showBossZoomTip = false) }
        }
        autoZoomJob = viewModelScope.launch {
            val startCam = _uiState.value.camera
            val level = _uiState.value.level ?: return@launch
            
            // Zoom in 1.8× but to at least 36, capped at 56. For example, 15 becomes 36 and 25
            // becomes 45.
            val targetScale = max(startCam.scale * 1.8f, 36f).coerceAtMost(56f)
            
            // These are the grid coordinates under the tapped point. Later they are used to solve
            // for the offset that keeps that point under the finger at the target scale.
            val gridX = (targetScreenPoint.x - startCam.offset.x) / (startCam.scale * density)
            val gridY = (targetScreenPoint.y - startCam.offset.y) / (startCam.scale * density)
            
            val padding = 48f * density
            val w = level.cols * targetScale * density
            val h = level.rows * targetScale * density
            
            val minX = if (w <= startCam.viewportWidth) 0f else startCam.viewportWidth - w - padding
            val maxX = if (w <= startCam.viewportWidth) startCam.viewportWidth - w else padding
            
            val minY = if (h <= startCam.viewportHeight) 0f else startCam.viewportHeight - h - padding
            val maxY = if (h <= startCam.viewportHeight) startCam.viewportHeight - h else padding
            
            val targetOffsetX = (targetScreenPoint.x - gridX * (targetScale * density)).coerceIn(min(minX, maxX), max(minX, maxX))
            val targetOffsetY = (targetScreenPoint.y - gridY * (targetScale * density)).coerceIn(min(minY, maxY), max(minY, maxY))
            
            // Animate towards the target in fixed steps over about 250 ms
            val steps = 12
            // Integer division gives 20 ms per step, so the animation runs about 240 ms in total.
            val delayMs = 250L / steps
            for (i in 1..steps) {
                // The last step uses fraction 1.0, so the camera ends exactly on the clamped
                // target.
                val fraction = i.toFloat() / steps
                val interpolatedScale = startCam.scale + (targetScale - startCam.scale) * fraction
                val interpolatedX = startCam.offset.x + (targetOffsetX - startCam.offset.x) * fraction
                val interpolatedY = startCam.offset.y + (targetOffsetY - startCam.offset.y) * fraction
                
                _uiState.update { state ->
                    state.copy(
                        camera = state.camera.copy(
                            scale = interpolatedScale,
                            offset = Offset(interpolatedX, interpolatedY)
                        )
                    )
                }
                delay(delayMs)
            }
        }
    }

    // ─── Touch Preview ─────────────────────────────────────────────────────────

    fun onTouchDown(point: Offset, density: Float) {
        val state = _uiState.value
        val level = state.level ?: return
        // Touches are ignored after a win or game over, during auto-cascade, with no lives outside
        // zen mode, and while a life-lost event is showing.
        if (state.isWin || state.isGameOver || state.isAutoCascading) return
        if (!state.isZenModeActive && state.lives <= 0) return
        if (state.activeLifeLostEvent != null) return
        touchDownPoint = point
        // On boss levels below scale 22, a touch records its point but selects no arrow.
        if (BossCatalogRepository.isBoss(level.id) && state.camera.scale < 22f) {
            pendingTapArrowId = null
            return
        }
        pendingTapArrowId = HitTester.findPreviewCandidate(
            point, level, state.removedArrowIds, state.camera.scale, density, state.camera.offset, state.remainingFogCells
        )
    }

    fun cancelPreview() {
        touchDownPoint = null
        pendingTapArrowId = null
        // Only updates state when there is a preview to clear.
        if (_uiState.value.previewArrowId != null) {
            _uiState.update { it.copy(previewArrowId = null) }
        }
    }

}
