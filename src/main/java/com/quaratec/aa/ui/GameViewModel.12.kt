package com.quaratec.aa.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.quaratec.aa.data.GamePreferencesRepository
import com.quaratec.aa.data.GameSettings
import com.quaratec.aa.engine.LevelSolver
import com.quaratec.aa.model.GameSeason
import com.quaratec.aa.model.SessionMode
import com.quaratec.aa.ui.screens.WelcomeTimeOfDay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class GameViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = GamePreferencesRepository(application)

    private val _uiState = MutableStateFlow(GameUiState())

    private var hintsUsedThisLevel = 0

    /** Levels where the player has spent all lives. */
    private val spentAllLivesLevels = mutableSetOf<Int>()

    fun triggerHint() {
        val state = _uiState.value
        val level = state.level ?: return
        if (state.isWin || state.isGameOver) return

        hintsUsedThisLevel++
        val icedIds = state.icedArrowIds()

        val pinnedGuidedRamArrowId = state.guidedRamArrowId
            ?.takeIf { arrowId -> arrowId !in state.removedArrowIds }
        if (pinnedGuidedRamArrowId != null) {
            _uiState.update {
                it.copy(
                    selectedArrowId = null,
                    guidedArrowId = pinnedGuidedRamArrowId,
                    guidedRotatorCell = null,
                )
            }
            return
        }

        // Find all arrows that can be played right now
        val allPlayableArrows = findPlayableArrowsNow(
            level,
            state.removedArrowIds,
            state.blockerCounts,
            state.tailBlockerCounts,
            state.currentSequenceIndex,
            icedIds,
        )

        // Prefer a playable arrow that does not touch fog.
        val playableArrows = allPlayableArrows.filterNot { arrow ->
            arrow.path.any { it in state.remainingFogCells }
        }.ifEmpty { allPlayableArrows }

        // Step 2: Pick the playable arrow with the highest structural importance
        // by total dependents (head + tail)
        val bestFreeArrow = playableArrows.maxByOrNull { arrow ->
            arrow.dependents.size + arrow.tailDependents.size
        }

        // Step 3: Find RAM moves that are currently legal and pick the highest scoring one
        val ramMoves = LevelSolver.findLegalRamMoves(
            level = level,
            removedIds = state.removedArrowIds,
            icedArrowIds = icedIds,
            sequenceIndex = state.currentSequenceIndex,
            rotatorDirections = state.rotatorDirections,
            fogCells = state.remainingFogCells,
        )
        val bestRamMove = ramMoves.maxByOrNull { ram ->
            val crackedBonus = if (ram.targetFrostIds.any { state.isArrowCracked(it) }) 100 else 0
            val dependentSum = ram.targetFrostIds.sumOf { frostId ->
                val target = level.getArrow(frostId)
                (target?.dependents?.size ?: 0) + (target?.tailDependents?.size ?: 0)
            }
            ram.targetFrostIds.size * 5 + dependentSum + crackedBonus
        }

        // Step 4: Decision
        val resolvedTargetId: Int? = when {
            // No free arrows but RAM available: point to RAM attacker
            bestFreeArrow == null && bestRamMove != null -> {
                bestRamMove.rammer.id
            }
            // Free arrows exist. If the RAM move hits an already cracked frost arrow,
            // surface the RAM path. Otherwise default to the free arrow.
            bestFreeArrow != null && bestRamMove != null && bestRamMove.targetFrostIds.any(state::isArrowCracked) -> {
                bestRamMove.rammer.id
            }
            else -> {
                bestFreeArrow?.id
            }
        }

        if (resolvedTargetId != null) {
            _uiState.update {
                it.copy(
                    selectedArrowId = null,
                    guidedArrowId = resolvedTargetId,
                    guidedRotatorCell = null,
                )
            }
            return
        }

        // Rotators-based hint: find a rotator that enables progress
        if (state.rotatorDirections.isNotEmpty()) {
            val helpfulRotatorCell = state.rotatorDirections.keys.find { rotatorCell ->
                val currentDir = state.rotatorDirections[rotatorCell] ?: return@find false
                var frontier = currentDir
                repeat(3) { // check 3 other rotations
                    frontier = frontier.turnRight()
                    val testDirs = state.rotatorDirections + (rotatorCell to frontier)
                    val (blockers, tailBlockers) = computeDynamicBlockers(
                            level, state.removedArrowIds, testDirs,
                        )
                    val hasPlayableArrow = findPlayableArrowsNow(
                        level,
                        state.removedArrowIds,
                        blockers,
                        tailBlockers,
                        state.currentSequenceIndex,
                        icedIds,
                    ).isNotEmpty()
                    val hasRamMove = LevelSolver.findLegalRamMoves(
                        level, state.removedArrowIds, icedIds, state.currentSequenceIndex,
                        testDirs, state.remainingFogCells,
                    ).isNotEmpty()
                    if (hasPlayableArrow || hasRamMove) {
                        return@find true
                    }
                }
                false
            } ?: state.rotatorDirections.keys.firstOrNull()

            if (helpfulRotatorCell != null) {
                _uiState.update {
                    it.copy(
                        selectedArrowId = null,
                        guidedArrowId = null,
                        guidedRotatorCell = helpfulRotatorCell,
                    )
                }
                return
            }
        }
    }

    fun tryAgain() {
        val state = _uiState.value
        val currentLevelId = state.level?.id ?: 1
        val currentMode = state.sessionMode
        if (currentMode == SessionMode.CAMPAIGN) {
            repository.clearSavedLevelProgress()
        }
        loadLevel(currentLevelId, forceBoss = true, showBossIntro = false, sessionMode = currentMode)
    }

    fun nextLevel() {
        val currentId = _uiState.value.level?.id ?: 1
        val nextId = currentId + 1

        // Gated levels open the free unlock modal instead of loading.
        if (isLevelGatedByFreeUnlock(nextId)) {
            openFreeUnlockModal(pendingLevelId = nextId)
            return
        }

        repository.clearSavedLevelProgress()
        loadLevel(nextId, sessionMode = SessionMode.CAMPAIGN)
    }

    fun skipLevel() {
        if (_uiState.value.sessionMode == SessionMode.REPLAY) return
        val currentId = _uiState.value.level?.id ?: 1
        val nextId = currentId + 1
        spentAllLivesLevels.remove(currentId)

        // Record the skip
        repository.markLevelSkipped(currentId)

        // Clear any in-progress resume data for the skipped level
        repository.clearSavedLevelProgress()

        // Sync the level select screen with the updated unlock state
        _uiState.update {
            it.copy(
                unlockedLevelId = repository.unlockedLevelId,
                allLevelLives = repository.allLevelLives,
            )
        }

        if (isLevelGatedByFreeUnlock(nextId)) {
            openFreeUnlockModal(pendingLevelId = nextId)
            return
        }

        loadLevel(nextId, sessionMode = SessionMode.CAMPAIGN)
    }

    fun toggleGridDots() {
        val newSettings = _uiState.value.settings.copy(
            gridDotsEnabled = !_uiState.value.settings.gridDotsEnabled
        )
        repository.saveSettings(newSettings)
        _uiState.update { it.copy(settings = newSettings) }
    }

    fun setWelcomeTimeOfDayMode(mode: String) {
        repository.setWelcomeTimeOfDayMode(mode)
        val effectiveTod = repository.getEffectiveWelcomeTimeOfDay()
        _uiState.update {
            it.copy(
                welcomeTimeOfDay = effectiveTod,
                welcomeTimeOfDayMode = mode,
            )
        }
    }

    fun setWelcomeTimeOfDay(timeOfDay: WelcomeTimeOfDay) {
        setWelcomeTimeOfDayMode(timeOfDay.id)
    }

    fun setSeason(season: GameSeason) {
        repository.setSeason(season)
        _uiState.update { it.copy(activeSeason = season) }
    }

    fun showSeason2EuropeIntro() {
        _uiState.update { it.copy(showSeason2EuropeModal = true) }
    }

    fun dismissSeason2EuropeModal() {
        repository.setHasSeenSeason2EuropeModal(true)
        _uiState.update { it.copy(showSeason2EuropeModal = false) }
    }

    fun updateSettings(newSettings: GameSettings) {
        val previousSettings = _uiState.value.settings
        repository.saveSettings(newSettings)

        // God mode was just turned on
        if (!previousSettings.godModeEnabled && newSettings.godModeEnabled) {
            enableGodMode()
            return
        }

        _uiState.update {
            it.copy(
                settings = newSettings,
                fullGameUnlocked = newSettings.fullGameUnlocked || it.fullGameUnlocked,
            )
        }
    }
}
