package com.quaratec.aa.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaratec.aa.audio.SoundSynthesizer
import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.data.BossJournalStats
import com.quaratec.aa.data.GamePreferencesRepository
import com.quaratec.aa.model.Level
import com.quaratec.aa.model.SessionMode
import com.quaratec.aa.ui.soundtrack.isSystemReduceMotionEnabled
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel(application: Application) : AndroidViewModel(application) {
    private var autoCascadeJob: Job? = null
    private var winModalJob: Job? = null
    private val repository = GamePreferencesRepository(application)
    private val sound = SoundSynthesizer()
    private val _uiState = MutableStateFlow(GameUiState())
    private val spentAllLivesLevels = mutableSetOf<Int>()
    private val tapQueue = ArrayDeque<QueuedTap>()

    companion object {
        /**
         * Order for an automatic cascade: key arrow, scavenger clue arrows, the sequence arrows
         * from the current index on, then the rest.
         *
         * Returns null unless at least one move was made, no cascade is running, the level is
         * still in play, at least two arrows remain and every remaining arrow is already free to
         * go (head and tail unblocked, no fog on its path, frost arrows hit at least twice).
         */
        fun computeAutoClearCascadeOrder(state: GameUiState, level: Level): List<Int>? {
            if (state.escapeMoveCount < 1) return null
            if (!state.isAutoCascading && !state.isWin && !state.isGameOver) {
                val remaining = level.arrows.filter { !state.removedArrowIds.contains(it.id) }
                if (remaining.size < 2) return null
                for (arrow in remaining) {
                    val headClear = (state.blockerCounts[arrow.id] ?: 0) == 0
                    // Only two-way arrows need a free tail; a missing count is treated as zero
                    // blockers.
                    val tailClear = if (arrow.isTwoWay) (state.tailBlockerCounts[arrow.id] ?: 0) == 0 else true
                    if (!(headClear && tailClear)) return null
                    // The path scan is skipped when no fog is left.
                    if (state.remainingFogCells.isNotEmpty() && arrow.path.any { it in state.remainingFogCells }) {
                        return null
                    }
                    // A frost arrow with no recorded hits counts as zero and blocks the cascade.
                    if (level.frostArrowIds.contains(arrow.id) && (state.frostHits[arrow.id] ?: 0) < 2) {
                        return null
                    }
                }
                val remainingIds = remaining.map { it.id }.toSet()
                val ordered = ArrayList<Int>(remaining.size)
                val added = HashSet<Int>(remaining.size)
                fun addIfPresent(id: Int?) {
                    // The set rejects repeats, so an id listed as both key and clue is placed
                    // once, and ids already removed are skipped.
                    if (id != null && remainingIds.contains(id) && added.add(id)) ordered.add(id)
                }
                addIfPresent(level.keyArrowId)
                level.scavengerClueArrowIds.forEach { addIfPresent(it) }
                for (i in state.currentSequenceIndex until level.sequenceArrowIds.size) {
                    addIfPresent(level.sequenceArrowIds[i])
                }
                // Arrows in no special list follow in their level order.
                remaining.filter { it.id !in added }.sortedBy { level.arrows.indexOf(it) }.forEach { addIfPresent(it.id) }
                return ordered.takeIf { it.size >= 2 }
            }
            return null
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The jobs are stopped before saving, so no later removal lands after the snapshot is
        // written.
        autoCascadeJob?.cancel()
        winModalJob?.cancel()
        saveProgress()
    }

    /** Turns god mode on and refreshes levels, lives, bosses and stamps from the repository. */
    fun enableGodMode() {
        repository.enableGodMode()
        val updatedSettings = _uiState.value.settings.copy(godMode = true, godModeUnlocked = true)
        _uiState.update {
            it.copy(
                godModeUnlocked = true,
                settings = updatedSettings,
                highestUnlockedLevel = 1501,
                levelLives = repository.getAllLevelLives(),
                discoveredBosses = repository.getDiscoveredBosses(),
                goldStamps = repository.getGoldStamps(),
                hasUnviewedFieldGuideBosses = false,
                fieldGuideFocusLevel = 1500
            )
        }
    }

    /**
     * Clears the chosen parts of saved progress and reloads.
     * [resetCampaign] also forgets which levels spent all their lives.
     */
    fun resetAllProgress(resetCampaign: Boolean = true, resetCollection: Boolean = false) {
        if (resetCampaign) {
            // This in-memory set is emptied only when the campaign is reset, before storage is
            // cleared.
            spentAllLivesLevels.clear()
        }
        repository.resetSelectedProgress(
            resetCampaign = resetCampaign,
            resetCollection = resetCollection
        )
        // Reloading brings the UI state back in line with the storage that was just reset.
        loadSettingsAndProgress()
    }

    /** Marks a boss entry as viewed and refreshes the "unviewed" flag. */
    fun markFieldGuideEntryViewed(bossLevel: Int) {
        repository.markViewedInFieldGuide(bossLevel)
        // The flag is read back from the repository, not worked out locally.
        _uiState.update { it.copy(hasUnviewedFieldGuideBosses = repository.hasUnviewedSpottedBosses()) }
    }

    /** Wipes field guide progress and clears the discovered bosses and gold stamps in the UI state. */
    fun resetFieldGuide() {
        repository.resetFieldGuide()
        _uiState.update {
            it.copy(
                discoveredBosses = emptySet(),
                goldStamps = emptySet(),
                hasUnviewedFieldGuideBosses = false,
                fieldGuideFocusLevel = null
            )
        }
    }

    fun hasGoldStamp(bossLevel: Int): Boolean = repository.hasGoldStamp(bossLevel)

    /** Journal stats for a boss level — see [BossJournalStats]. */
    fun getBossStats(bossLevel: Int): BossJournalStats = repository.getBossJournalStats(bossLevel)

    /**
     * Debug cheat: clears the level one arrow per beat, always taking the least-blocked
     * remaining arrow, with a cascade chord at the start. Bypasses the usual movability
     * gating and the level's interaction model.
     */
    fun debugSolveLevel() {
        val state = _uiState.value
        val level = state.level ?: return
        if (state.isWin || state.isGameOver) return
        // Queued player taps are dropped so they cannot be applied against the board while the
        // solve runs.
        tapQueue.clear()
        _uiState.update { it.copy(selectedArrowId = null, hintArrowId = null, isSolving = true) }
        if (state.settings.soundEnabled) sound.playCascadeChordSound()
        val levelId = level.id // Guard against navigating (restart/next/levelSelect) mid-solve.
        // Cancelling first keeps a single solve or cascade loop writing to the board.
        autoCascadeJob?.cancel()
        autoCascadeJob = viewModelScope.launch {
            var launchedSteps = 0
            while (true) {
                val s = _uiState.value
                val lvl = s.level
                if (lvl == null || lvl.id != levelId || s.isWin || s.isGameOver) break
                val remaining = lvl.arrows.filter { it.id !in s.removedArrowIds }
                if (remaining.isEmpty()) break
                // Picks the arrow with the fewest head plus tail blockers; on a tie, minByOrNull
                // keeps the one that comes first in level order.
                val next = remaining.minByOrNull { (s.blockerCounts[it.id] ?: 0) + (s.tailBlockerCounts[it.id] ?: 0) } ?: remaining.first()
                // The first beat waits 75ms; later beats ramp down by 4ms per step to a 40ms
                // floor. Reduce Motion ⇒ near-instant.
                val reduceMotion = isSystemReduceMotionEnabled(getApplication<Application>())
                val delayMs = when {
                    reduceMotion -> 28L
                    launchedSteps == 0 -> 75L
                    else -> (80L - 4L * launchedSteps).coerceAtLeast(40L)
                }
                delay(delayMs)
                // Bail if the level changed/ended while we were waiting — don't clobber a
                // fresh board (restart/next/levelSelect) with a stale, mid-solve removal.
                val check = _uiState.value
                val checkLevel = check.level
                // The check before the delay is not enough, because state can change while the
                // coroutine is suspended.
                if (checkLevel == null || checkLevel.id != levelId || check.isWin || check.isGameOver) break
                // The arrow was removed while this beat was waiting, so the loop picks again from
                // fresh state; the step count does not grow, so the next beat keeps the same
                // delay.
                if (next.id in check.removedArrowIds) continue
                // Clear both arms of a two-way fork together when the partner is still on the
                // board; otherwise fall back to a plain single clear.
                val twin = checkLevel.twinArrowIds
                if (twin != null && (next.id == twin.first || next.id == twin.second)) {
                    val partnerId = if (next.id == twin.first) twin.second else twin.first
                    val partner = checkLevel.getArrow(partnerId)
                    // The pair is cleared together only while the partner still exists and has not
                    // been removed.
                    if (partner != null && partnerId !in check.removedArrowIds) executeTwinRemoval(next, partner, fromCascade = true)
                    else executeRemoval(next, fromCascade = true)
                } else {
                    executeRemoval(next, fromCascade = true)
                }
                launchedSteps++
            }
        }
    }
    private fun saveProgress() {
        val s = _uiState.value
        // Replays and won levels are never written as in-progress state.
        if (s.sessionMode == SessionMode.REPLAY) return
        if (s.isWin) return
        val lvl = s.level ?: return
        repository.saveLevelProgress(lvl.id, 9, s.removedArrowIds, s.lives, s.currentSequenceIndex, BossCatalogRepository.maskVersionFor(lvl.id))
    }
}
