package com.quaratec.aa.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.quaratec.aa.data.GamePreferencesRepository
import com.quaratec.aa.model.FeatureFlags
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class GameViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val repository = GamePreferencesRepository(application)
    private val _uiState = MutableStateFlow(
        GameUiState(
            currentLevelId = repository.levelId,
            playerEffects = StatusEffect.entries.toList(),
            highestUnlockedLevel = repository.unlockedLevelId,
            roguelikeRunPlaytesting = initialRoguelikeRunPlaytesting(),
            roguelikeRunSeededMode = SHOW_DEVELOPER_FEATURES,
            progressIntelVisible = SHOW_DEVELOPER_FEATURES,
            progressIntelPinned = SHOW_DEVELOPER_FEATURES,
            unlockedLevelId = repository.unlockedLevelId,
            fullGameUnlocked = repository.fullGameUnlocked || FeatureFlags.isFullGameUnlocked,
        ),
    )

    fun dismissWelcomeIntroRevisit() {
        _uiState.update {
            it.copy(
                showWelcomeIntro = false,
                welcomeIntroRevisit = false,
            )
        }
    }

    // --- Free unlock (level 41+) -----------------------------------------------------------

    fun isLevelGatedByFreeUnlock(levelId: Int): Boolean {
        // Levels up to 40 are never gated: with the flag on and no full unlock, level 40 returns
        // false and level 41 returns true.
        if (!FeatureFlags.freeUnlockAtLevel40Enabled) return false
        if (levelId <= 40) return false
        val state = _uiState.value
        if (state.fullGameUnlocked) return false
        if (state.settings.debugUnlockAllLevels) return false
        return true
    }

    fun openFreeUnlockModal(pendingLevelId: Int? = null) {
        _uiState.update {
            it.copy(
                showTitleFreeUnlockModal = true,
                pendingPostUnlockLevelId = pendingLevelId,
            )
        }
    }

    fun dismissFreeUnlockModal() {
        _uiState.update {
            it.copy(
                showTitleFreeUnlockModal = false,
                pendingPostUnlockLevelId = null,
            )
        }
    }

    fun unlockFullGameFree() {
        // The unlock and training-mode settings are saved before the UI state changes.
        repository.fullGameUnlocked = true
        val updatedSettings = _uiState.value.settings.copy(trainingMode = true)
        repository.saveSettings(updatedSettings)
        // Read the pending target before the update below clears it to null.
        val targetAfterUnlock = _uiState.value.pendingPostUnlockLevelId
        _uiState.update {
            it.copy(
                fullGameUnlocked = true,
                showTitleFreeUnlockModal = false,
                pendingPostUnlockLevelId = null,
                settings = updatedSettings,
                highestUnlockedLevel = maxOf(it.highestUnlockedLevel, repository.unlockedLevelId),
            )
        }
        // A level is loaded only when the modal was opened with a pending level. Its saved
        // progress is cleared first.
        if (targetAfterUnlock != null) {
            repository.clearSavedLevelProgress()
            loadLevel(targetAfterUnlock)
        }
    }

}
