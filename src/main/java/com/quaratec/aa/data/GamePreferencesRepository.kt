/*
 * Persists a puzzle game's campaign progress, per-level star counts, one mid-level resume
 * snapshot, boss collection (Field Guide) state, tutorial flags and user settings in one private
 * SharedPreferences file that the methods share. Ordinary wins go through markLevelCompleted and
 * its variants, which only ever raise the stored unlock ceiling computed by unlockedLevelAfter.
 * Boss clears go through recordBossSpottedAtomic, which reads all current values first and then
 * writes progression, journal bests, gold stamps and discovery in one editor. Integer collections
 * are stored as string sets, or as a comma-separated string for pending arrivals, and readers
 * parse and filter them back. Several key lists repeat across the resume-clear, Field Guide reset,
 * god mode and selective reset paths, so a key added to one group has to be added to each list
 * that clears that group.
 */
package com.quaratec.aa.data

import android.content.Context
import android.content.SharedPreferences
import com.quaratec.aa.audio.ArrowAmazeSoundtracks
import com.quaratec.aa.model.GameSeason
import com.quaratec.aa.model.MilestoneProp
import com.quaratec.aa.model.isBossLevel
import com.quaratec.aa.ui.screens.WelcomeTimeOfDay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Progress, Field Guide collection state and settings, stored in SharedPreferences.
 *
 * Unlocked level ceiling is [MAX_UNLOCKED_LEVEL_SENTINEL] (1501). [MAX_CURATED_SEASON_LEVEL] is
 * the last curated campaign level (Season 6).
 */
class GamePreferencesRepository(private val context: Context) {

    /**
     * One private preferences file backs the whole class. Every write uses apply, so the new value
     * is visible to later reads in this process at once while the disk write happens in the
     * background.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("arrow_amaze_prefs", Context.MODE_PRIVATE)

    // --- Level progression ---

    fun getCurrentLevelId(): Int =
        prefs.getInt(KEY_CURRENT_LEVEL, 1).coerceAtLeast(1)

    /**
     * Stores the value as given; getCurrentLevelId raises anything below 1 to 1 on read, so 0 or a
     * negative id reads back as level 1.
     */
    fun setCurrentLevelId(levelId: Int) {
        prefs.edit().putInt(KEY_CURRENT_LEVEL, levelId).apply()
    }

    /**
     * Campaign unlock: beating a boss level below 1500 opens the next 10 levels
     * (capped at 1500). Any other win, and every win from 1500 on, unlocks the next level.
     */
    fun unlockedLevelAfter(levelId: Int): Int = when {
        // Checked first so that level 1500 itself, even if isBossLevel holds for it, yields 1501,
        // which equals MAX_UNLOCKED_LEVEL_SENTINEL and ENDLESS_START_LEVEL; every later level just
        // adds one.
        levelId >= MAX_CURATED_SEASON_LEVEL -> levelId + 1
        // A boss win jumps ten levels ahead but never past 1500: a boss at level L gives min(L +
        // 10, 1500), so L = 40, if it is a boss, gives 50, and any boss from 1490 up gives exactly
        // 1500.
        isBossLevel(levelId) ->
            (levelId + 10)
                .coerceAtMost(MAX_CURATED_SEASON_LEVEL)
        else -> levelId + 1
    }

    /**
     * Reads are floored at DEFAULT_INITIAL_UNLOCKED_LEVEL: with no stored value, or a stored value
     * below 10, the ceiling is 10, so the first ten levels are always open.
     */
    fun getUnlockedLevelId(): Int =
        prefs.getInt(KEY_UNLOCKED_LEVEL, DEFAULT_INITIAL_UNLOCKED_LEVEL)
            .coerceAtLeast(DEFAULT_INITIAL_UNLOCKED_LEVEL)

    fun markLevelCompleted(levelId: Int) {
        val currentUnlocked = getUnlockedLevelId()
        val nextUnlocked = unlockedLevelAfter(levelId)
        // Only raises the ceiling: beating level 3 while 10 is unlocked computes 4, which is not
        // greater than 10, so nothing is written and replays never lower progress.
        if (nextUnlocked > currentUnlocked) {
            prefs.edit().putInt(KEY_UNLOCKED_LEVEL, nextUnlocked).apply()
        }
    }

    // --- Per-level lives & completion tracking (for level select stars) ---

    fun getLivesIntactForLevel(levelId: Int): Int? {
        // Null means no entry at all (never completed or skipped), which differs from 0, the value
        // markLevelSkipped writes; the -1 default is not reached because the key was just checked.
        if (!prefs.contains("level_lives_$levelId")) return null
        return prefs.getInt("level_lives_$levelId", -1)
    }

    /**
     * Scans every stored entry, so the cost grows with the whole preferences file; keys whose
     * suffix is not an integer and values that are not Int are skipped. Skipped levels appear with
     * 0, completed ones with 1 to 3.
     */
    fun getAllLevelLives(): Map<Int, Int> {
        val result = mutableMapOf<Int, Int>()
        for ((key, value) in prefs.all) {
            if (key.startsWith("level_lives_") && value is Int) {
                val id = key.removePrefix("level_lives_").toIntOrNull() ?: continue
                result[id] = value
            }
        }
        return result
    }

    fun markLevelCompletedWithLives(levelId: Int, livesRemaining: Int) {
        markLevelCompleted(levelId)
        // A missing entry, or the 0 left by a skip, counts as 0 here, so a real win always
        // replaces it.
        val existing = prefs.getInt("level_lives_$levelId", 0)
        // Clamps this run to 1..3 and keeps the best: stored 2 with 5 lives left stores 3; stored
        // 3 with 1 life left keeps 3.
        val newLives = max(existing, livesRemaining.coerceIn(1, 3))
        prefs.edit().putInt("level_lives_$levelId", newLives).apply()
    }

    fun markLevelSkipped(levelId: Int) {
        markLevelCompleted(levelId)
        // Writes 0 only when no entry exists, so skipping a level already won never wipes its
        // stars, yet getLivesIntactForLevel can still tell a skip from an untouched level.
        if (!prefs.contains("level_lives_$levelId")) {
            prefs.edit().putInt("level_lives_$levelId", 0).apply()
        }
    }

    // --- Resume save ---

    fun saveLevelProgress(
        levelId: Int,
        generatorVersion: Int,
        removedIds: Set<Int>,
        lives: Int,
        sequenceIndex: Int = 0,
        maskVersion: Int = BossCatalogRepository.maskVersionFor(levelId)
    ) {
        // There is one snapshot slot, so saving any level overwrites the previous save. Removed
        // arrow ids are stored as decimal strings because a string set is the only set type
        // preferences hold. The maskVersion default is computed from the level id at call time.
        prefs.edit()
            .putInt(KEY_SAVED_LEVEL_ID, levelId)
            .putInt(KEY_SAVED_VERSION, generatorVersion)
            .putInt(KEY_SAVED_MASK_VERSION, maskVersion)
            .putStringSet(KEY_SAVED_REMOVED, removedIds.map { it.toString() }.toSet())
            .putInt(KEY_SAVED_LIVES, lives)
            .putInt(KEY_SAVED_SEQUENCE_INDEX, sequenceIndex)
            .apply()
    }

    fun loadLevelProgress(levelId: Int, currentVersion: Int, currentMaskVersion: Int = BossCatalogRepository.maskVersionFor(levelId)): SavedLevelProgress? {
        // Every read has a default; a missing mask version counts as 1, so a snapshot written
        // without one matches only when the current mask version is 1.
        val saved = prefs.getInt(KEY_SAVED_LEVEL_ID, -1)
        val version = prefs.getInt(KEY_SAVED_VERSION, -1)
        val maskVersion = prefs.getInt(KEY_SAVED_MASK_VERSION, 1)

        // Any mismatch in level, generator version or mask version returns null and leaves the
        // snapshot stored; it is removed only by clearSavedLevelProgress, a non-replay boss clear
        // or one of the resets.
        if (saved != levelId || version != currentVersion || maskVersion != currentMaskVersion) return null

        // Entries that are not integers are dropped instead of failing the load.
        val removedIds = prefs.getStringSet(KEY_SAVED_REMOVED, emptySet())
            ?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()

        // Missing lives or sequence index fall back to 3 lives and index 0.
        val lives = prefs.getInt(KEY_SAVED_LIVES, 3)
        val sequenceIndex = prefs.getInt(KEY_SAVED_SEQUENCE_INDEX, 0)

        return SavedLevelProgress(
            levelId = saved,
            generatorVersion = version,
            removedArrowIds = removedIds,
            lives = lives,
            sequenceIndex = sequenceIndex,
            maskVersion = maskVersion
        )
    }

    /**
     * Removes the same six resume keys that recordBossSpottedAtomic and resetSelectedProgress
     * remove; a new resume field has to be added to all three lists to be cleared everywhere.
     */
    fun clearSavedLevelProgress() {
        prefs.edit()
            .remove(KEY_SAVED_LEVEL_ID)
            .remove(KEY_SAVED_VERSION)
            .remove(KEY_SAVED_MASK_VERSION)
            .remove(KEY_SAVED_REMOVED)
            .remove(KEY_SAVED_LIVES)
            .remove(KEY_SAVED_SEQUENCE_INDEX)
            .apply()
    }

    // --- Field Guide & Collection Milestones ---

    fun getDiscoveredBosses(): Set<Int> {
        val raw = prefs.getStringSet(KEY_DISCOVERED_BOSSES, emptySet()) ?: emptySet()
        val parsed = raw.mapNotNull { it.toIntOrNull() }
        // && binds tighter than ||, so an id is kept if the catalog lists it as a boss, or if it
        // is a boss level no higher than 1500; ids failing both, and non-numeric strings, are
        // hidden on read but stay stored.
        val filtered = parsed.filter { BossCatalogRepository.isBoss(it) || isBossLevel(it) && it <= MAX_CURATED_SEASON_LEVEL }
        return filtered.toSet()
    }

    fun getPendingArrivals(): List<Int> {
        val csv = prefs.getString(KEY_PENDING_ARRIVALS, "") ?: ""
        if (csv.isBlank()) return emptyList()
        // Keeps arrival order: blank or non-numeric pieces are dropped, the same boss filter as
        // getDiscoveredBosses applies, and distinct keeps the first of any repeat, so "20,x,20,30"
        // reads as [20, 30] when both pass the filter.
        return csv.split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { BossCatalogRepository.isBoss(it) || isBossLevel(it) && it <= MAX_CURATED_SEASON_LEVEL }
            .distinct()
    }

    fun getRevealedProps(): Set<MilestoneProp> {
        val raw = prefs.getStringSet(KEY_REVEALED_PROPS, emptySet()) ?: emptySet()
        // Names that match no MilestoneProp constant are silently dropped, so renaming a constant
        // hides its stored reveal.
        return raw.mapNotNull { name -> MilestoneProp.values().find { it.name == name } }.toSet()
    }

    /**
     * 0 means the key was never written; CURRENT_COLLECTION_SCHEMA is 1.
     */
    fun getCollectionSchema(): Int = prefs.getInt(KEY_COLLECTION_SCHEMA, 0)

    fun getGoldStamps(): Set<Int> {
        // Unlike discovered bosses, gold stamps are not passed through the boss filter.
        val raw = prefs.getStringSet(KEY_GOLD_STAMPS, emptySet()) ?: emptySet()
        return raw.mapNotNull { it.toIntOrNull() }.toSet()
    }

    /**
     * Re-reads and parses the whole stamp set on every call.
     */
    fun hasGoldStamp(bossLevel: Int): Boolean = bossLevel in getGoldStamps()

    /** Spotted bosses the player has not yet tapped in Field Guide. */
    fun getUnviewedSpottedBosses(): Set<Int> {
        val raw = prefs.getStringSet(KEY_UNVIEWED_SPOTTED, emptySet()) ?: emptySet()
        return raw.mapNotNull { it.toIntOrNull() }.toSet()
    }

    fun markViewedInFieldGuide(bossLevel: Int) {
        val current = getUnviewedSpottedBosses()
        // Returns without writing when the boss is not marked unviewed, so repeated taps cause no
        // edits.
        if (bossLevel !in current) return
        val updated = (current - bossLevel).map { it.toString() }.toSet()
        prefs.edit().putStringSet(KEY_UNVIEWED_SPOTTED, updated).apply()
    }

    fun hasUnviewedSpottedBosses(): Boolean = getUnviewedSpottedBosses().isNotEmpty()

    fun getLatestSpottedBossLevel(): Int? {
        // The stored latest boss wins only if it is positive and still discovered; otherwise the
        // highest discovered level is used. With discovered {10, 20} and a stored 30 the result is
        // 20; with nothing discovered it is null whatever is stored.
        val discovered = getDiscoveredBosses()
            .filter { BossCatalogRepository.isBoss(it) || isBossLevel(it) && it <= MAX_CURATED_SEASON_LEVEL }
        if (discovered.isEmpty()) return null
        val stored = prefs.getInt(KEY_LATEST_SPOTTED_BOSS, -1)
        return if (stored > 0 && stored in discovered) stored else discovered.maxOrNull()
    }

    // --- Major Boss Journal Stats ---

    fun getBossJournalStats(bossLevel: Int): BossJournalStats {
        // Without a stored record the journal shows "Recently", 3 hearts, time 0 and 0 hints;
        // hearts are clamped to 1..3, so a stored 0 reads as 1, and a time of 0 means no timed
        // clear was recorded.
        val date = prefs.getString("boss_stat_date_$bossLevel", null) ?: "Recently"
        val hearts = prefs.getInt("boss_stat_hearts_$bossLevel", 3).coerceIn(1, 3)
        val time = prefs.getLong("boss_stat_time_$bossLevel", 0L)
        val hints = prefs.getInt("boss_stat_hints_$bossLevel", 0)
        // The gold flag comes from the stamp set, not from a per-boss stat key.
        val gold = hasGoldStamp(bossLevel)
        return BossJournalStats(date, hearts, time, hints, gold)
    }

    /**
     * Atomic "Spot & Save": records boss discovery, clears the resume save,
     * updates level progression, and handles "Best Record" tracking in one commit.
     */
    fun recordBossSpottedAtomic(
        bossLevel: Int,
        livesRemaining: Int,
        clearTimeMs: Long = 0L,
        hintsUsed: Int = 0,
        isZenMode: Boolean = false,
        isReplay: Boolean = false
    ): Boolean {
        // All current values are read before the editor is built, because edits made through an
        // editor are not visible to reads until apply; every later write is derived from these
        // snapshots.
        val currentDiscovered = getDiscoveredBosses()
        val currentArrivals = getPendingArrivals()
        val currentUnlocked = getUnlockedLevelId()
        val currentLevel = getCurrentLevelId()

        // Same boss test as the Field Guide readers; a win on a level that fails it still updates
        // stats and progression but never counts as newly spotted.
        val isFieldGuideBoss = BossCatalogRepository.isBoss(bossLevel) || isBossLevel(bossLevel) && bossLevel <= MAX_CURATED_SEASON_LEVEL
        val isNewSpotted = isFieldGuideBoss && bossLevel !in currentDiscovered

        val currentGoldStamps = getGoldStamps()
        // A gold stamp needs a non-Zen run with at least 3 lives and no hints; once in the set,
        // this method never removes it.
        val earnsGoldStamp = !isZenMode && livesRemaining >= 3 && hintsUsed == 0

        // Calculate metadata updates
        val existingDate = prefs.getString("boss_stat_date_$bossLevel", null)
            ?: SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date())

        // existingDate keeps the first clear's date: a saved string is reused, and today's date in
        // the default locale is formatted only when none exists. A missing hearts entry reads as
        // 0, so any run beats it.
        val existingHearts = prefs.getInt("boss_stat_hearts_$bossLevel", 0)
        // Keeps the best heart count. The current run is clamped to 1..3, so a recorded clear
        // never stores 0. The result is written to the journal stat, and level_lives_ for this
        // level keeps the higher of it and its own stored value.
        val newHearts = max(existingHearts, livesRemaining.coerceIn(1, 3))

        // A stored 0 and an absent value both become Long.MAX_VALUE, so min picks the new time,
        // while a clearTimeMs of 0 or less keeps the old one. No record plus 42000 ms stores
        // 42000; a later 50000 or 0 keeps 42000; no record plus time 0 is written back as 0.
        val existingTime = prefs.getLong("boss_stat_time_$bossLevel", Long.MAX_VALUE)
            .let { if (it > 0L) it else Long.MAX_VALUE }
        val newTime = if (clearTimeMs > 0) min(existingTime, clearTimeMs) else existingTime

        // Use Int.MAX_VALUE as default for hints for comparison, then store 0 if there is no record
        val existingHints = prefs.getInt("boss_stat_hints_$bossLevel", Int.MAX_VALUE)
        // On the first record min returns hintsUsed itself; after that only fewer hints replace
        // it, so once 0 is stored it stays 0.
        val newHints = min(existingHints, hintsUsed)

        // Build single SharedPreferences edit
        val editor = prefs.edit()
            .putInt("level_lives_$bossLevel", max(prefs.getInt("level_lives_$bossLevel", 0), newHearts))
            .putInt(KEY_COLLECTION_SCHEMA, CURRENT_COLLECTION_SCHEMA)
            .putString("boss_stat_date_$bossLevel", existingDate)
            .putInt("boss_stat_hearts_$bossLevel", newHearts)
            .putLong("boss_stat_time_$bossLevel", if (newTime == Long.MAX_VALUE) 0L else newTime)
            .putInt("boss_stat_hints_$bossLevel", if (newHints == Int.MAX_VALUE) 0 else newHints)

        // A replay still records bests, stamps and discovery, but leaves the unlock ceiling,
        // current level and resume snapshot untouched.
        if (!isReplay) {
            // Update progression
            val nextUnlocked = unlockedLevelAfter(bossLevel)
            // max keeps an existing higher ceiling, matching the only-raise rule of
            // markLevelCompleted.
            editor.putInt(KEY_UNLOCKED_LEVEL, max(currentUnlocked, nextUnlocked))
            val nextCurrent = bossLevel + 1
            // The current level moves to the level after the boss but never backwards: clearing
            // boss 20 while current is 35 keeps 35.
            editor.putInt(KEY_CURRENT_LEVEL, max(currentLevel, nextCurrent))
            // Clear saved level progress
            editor.remove(KEY_SAVED_LEVEL_ID)
                .remove(KEY_SAVED_VERSION)
                .remove(KEY_SAVED_MASK_VERSION)
                .remove(KEY_SAVED_REMOVED)
                .remove(KEY_SAVED_LIVES)
                .remove(KEY_SAVED_SEQUENCE_INDEX)
        }

        if (earnsGoldStamp && bossLevel !in currentGoldStamps) {
            val updatedGold = (currentGoldStamps + bossLevel).map { it.toString() }.toSet()
            editor.putStringSet(KEY_GOLD_STAMPS, updatedGold)
        }

        // Discovery keys are written only for a newly spotted Field Guide boss, so re-clearing a
        // known boss leaves the latest-spotted marker and the unviewed set as they were.
        if (isNewSpotted) {
            val updatedDiscovered = (currentDiscovered + bossLevel).map { it.toString() }.toSet()
            // The boss is queued for arrival only on a non-replay spot and only once; a first spot
            // made during a replay is discovered and marked unviewed without an arrival.
            val updatedArrivals = if (isReplay || bossLevel in currentArrivals) currentArrivals else currentArrivals + bossLevel
            val unviewed = getUnviewedSpottedBosses() + bossLevel
            editor.putStringSet(KEY_DISCOVERED_BOSSES, updatedDiscovered)
                .putStringSet(KEY_UNVIEWED_SPOTTED, unviewed.map { it.toString() }.toSet())
                .putString(KEY_PENDING_ARRIVALS, updatedArrivals.joinToString(","))
                .putInt(KEY_LATEST_SPOTTED_BOSS, bossLevel)
        }
        // One apply publishes every change above together, so progression, journal stats and
        // discovery land in the same commit.
        editor.apply()
        // True only the first time this boss enters the discovered set.
        return isNewSpotted
    }

    fun recordBossDiscoveryAtomic(bossLevel: Int, livesRemaining: Int): Boolean {
        // Relies on the defaults of recordBossSpottedAtomic: no time, no hints, not Zen and not a
        // replay, so this path earns a gold stamp whenever livesRemaining is at least 3.
        return recordBossSpottedAtomic(bossLevel, livesRemaining)
    }

    fun consumePendingArrival(bossLevel: Int) {
        // Goes through getPendingArrivals, so the rewrite also drops entries that fail the boss
        // filter, repeats and unparsable pieces.
        val updated = getPendingArrivals().filterNot { it == bossLevel }
        prefs.edit().apply {
            // The key is removed rather than set to an empty string; getPendingArrivals treats
            // both as no arrivals.
            if (updated.isEmpty()) remove(KEY_PENDING_ARRIVALS)
            else putString(KEY_PENDING_ARRIVALS, updated.joinToString(","))
        }.apply()
    }

    fun consumePendingArrivals(bossLevels: Collection<Int>) {
        // Empty input returns early without touching storage.
        if (bossLevels.isEmpty()) return
        val toRemove = bossLevels.toSet()
        val updated = getPendingArrivals().filterNot { it in toRemove }
        prefs.edit().apply {
            if (updated.isEmpty()) remove(KEY_PENDING_ARRIVALS)
            else putString(KEY_PENDING_ARRIVALS, updated.joinToString(","))
        }.apply()
    }

    fun markPropRevealed(prop: MilestoneProp) {
        // Reading through getRevealedProps drops stored names that no longer match a constant, so
        // this write also prunes them; a new set is built, so the set returned by the preferences
        // is not modified.
        val current = getRevealedProps().map { it.name }.toMutableSet()
        current.add(prop.name)
        prefs.edit().putStringSet(KEY_REVEALED_PROPS, current).apply()
    }

    fun backfillCollectionIfNeeded() {
        // When the stored schema is already 1 or more, the method returns without writing.
        if (getCollectionSchema() >= CURRENT_COLLECTION_SCHEMA) return
        // Only the schema version is bumped; no data is migrated.
        prefs.edit().putInt(KEY_COLLECTION_SCHEMA, CURRENT_COLLECTION_SCHEMA).apply()
    }

    // --- Tutorial tip flags ---

    fun hasSeenSequenceTip(): Boolean = prefs.getBoolean(KEY_SEEN_SEQUENCE_TIP, false)
    /**
     * Passing false re-arms the tip; every tip setter below works the same way, and
     * resetSelectedProgress with resetCampaign removes all thirteen tip keys.
     */
    fun setSequenceTipSeen(seen: Boolean = true) {
        prefs.edit().putBoolean(KEY_SEEN_SEQUENCE_TIP, seen).apply()
    }

    fun hasSeenKeyLockTip(): Boolean = prefs.getBoolean(KEY_SEEN_KEY_LOCK_TIP, false)
    fun setKeyLockTipSeen(seen: Boolean = true) {
        prefs.edit().putBoolean(KEY_SEEN_KEY_LOCK_TIP, seen).apply()
    }

    fun hasSeenScavengerTip(): Boolean = prefs.getBoolean(KEY_SEEN_SCAVENGER_TIP, false)
    fun setScavengerTipSeen(seen: Boolean = true) {
        prefs.edit().putBoolean(KEY_SEEN_SCAVENGER_TIP, seen).apply()
    }

    fun hasSeenTwinTip(): Boolean = prefs.getBoolean(KEY_SEEN_TWIN_TIP, false)
    fun setTwinTipSeen(seen: Boolean = true) {
        prefs.edit().putBoolean(KEY_SEEN_TWIN_TIP, seen).apply()
    }

    fun hasSeenMirrorTip(): Boolean = prefs.getBoolean(KEY_SEEN_MIRROR_TIP, false)
    fun setMirrorTipSeen(seen: Boolean = true) {
        prefs.edit().putBoolean(KEY_SEEN_MIRROR_TIP, seen).apply()
    }

    fun hasSeenPortalTip(): Boolean = prefs.getBoolean(KEY_SEEN_PORTAL_TIP, false)
    fun setPortalTipSeen(seen: Boolean = true) {
        prefs.edit().putBoolean(KEY_SEEN_PORTAL_TIP, seen).apply()
    }

    fun hasSeenPrismTip(): Boolean = prefs.getBoolean(KEY_SEEN_PRISM_TIP, false)
    fun setPrismTipSeen(seen: Boolean = true) {
        prefs.edit().putBoolean(KEY_SEEN_PRISM_TIP, seen).apply()
    }

    fun hasSeenTwoWayTip(): Boolean = prefs.getBoolean(KEY_SEEN_TWO_WAY_TIP, false)
    fun setTwoWayTipSeen(seen: Boolean = true) {
        prefs.edit().putBoolean(KEY_SEEN_TWO_WAY_TIP, seen).apply()
    }

    fun hasSeenDrainTip(): Boolean = prefs.getBoolean(KEY_SEEN_DRAIN_TIP, false)
    fun setDrainTipSeen(seen: Boolean = true) {
        prefs.edit().putBoolean(KEY_SEEN_DRAIN_TIP, seen).apply()
    }

    fun hasSeenFrostTip(): Boolean = prefs.getBoolean(KEY_SEEN_FROST_TIP, false)
    fun setFrostTipSeen(seen: Boolean = true) {
        prefs.edit().putBoolean(KEY_SEEN_FROST_TIP, seen).apply()
    }

    fun hasSeenFogTip(): Boolean = prefs.getBoolean(KEY_SEEN_FOG_TIP, false)
    fun setFogTipSeen(seen: Boolean = true) {
        prefs.edit().putBoolean(KEY_SEEN_FOG_TIP, seen).apply()
    }

    fun hasSeenRotatorTip(): Boolean = prefs.getBoolean(KEY_SEEN_ROTATOR_TIP, false)
    fun setRotatorTipSeen(seen: Boolean = true) {
        prefs.edit().putBoolean(KEY_SEEN_ROTATOR_TIP, seen).apply()
    }

    fun hasSeenBossZoomTip(): Boolean = prefs.getBoolean(KEY_SEEN_BOSS_ZOOM_TIP, false)
    fun setBossZoomTipSeen(seen: Boolean = true) {
        prefs.edit().putBoolean(KEY_SEEN_BOSS_ZOOM_TIP, seen).apply()
    }

    // --- Premium & Debug ---

    fun isFullGameUnlocked(): Boolean = prefs.getBoolean(KEY_FULL_GAME_UNLOCKED, false)

    /**
     * Shares KEY_FULL_GAME_UNLOCKED with GameSettings.fullGameUnlocked, so a later saveSettings
     * with an older settings object overwrites this value.
     */
    fun setFullGameUnlocked(unlocked: Boolean) {
        prefs.edit().putBoolean(KEY_FULL_GAME_UNLOCKED, unlocked).apply()
    }

    fun getDebugShowAllFieldGuide(): Boolean {
        // Release builds report false whatever is stored, while the setter below writes in any
        // build type.
        return if (com.quaratec.aa.BuildConfig.DEBUG) {
            prefs.getBoolean(KEY_DEBUG_SHOW_ALL_FIELD_GUIDE, false)
        } else {
            false
        }
    }

    fun setDebugShowAllFieldGuide(value: Boolean) {
        prefs.edit().putBoolean(KEY_DEBUG_SHOW_ALL_FIELD_GUIDE, value).apply()
    }

    fun resetFieldGuide() {
        // Clears discovery, arrivals, props, stamps and the unviewed and latest markers, but
        // neither the level_lives_ entries nor the schema value.
        val editor = prefs.edit()
            .remove(KEY_DISCOVERED_BOSSES)
            .remove(KEY_PENDING_ARRIVALS)
            .remove(KEY_REVEALED_PROPS)
            .remove(KEY_GOLD_STAMPS)
            .remove(KEY_UNVIEWED_SPOTTED)
            .remove(KEY_LATEST_SPOTTED_BOSS)

        // Clear Journal Stats
        prefs.all.keys.filter { it.startsWith("boss_stat_") }.forEach {
            // Keys come from a snapshot of all entries taken before apply, so every boss_stat_ key
            // present now is removed in the same commit.
            editor.remove(it)
        }
        editor.apply()
    }

    // --- Settings ---

    fun loadSettings(): GameSettings {
        // The saved id goes through ArrowAmazeSoundtracks.findById and the settings carry the id
        // of the track it returns, so the result follows that lookup rather than the raw stored
        // string; with nothing stored the lookup starts from "sun_valley_trail".
        val savedSoundtrackId = prefs.getString(KEY_SETTING_SOUNDTRACK_ID, "sun_valley_trail").orEmpty()
        return GameSettings(
            soundEnabled = prefs.getBoolean(KEY_SETTING_SOUND, false),
            soundtrackEnabled = prefs.getBoolean(KEY_SETTING_SOUNDTRACK, false),
            selectedSoundtrackId = ArrowAmazeSoundtracks.findById(savedSoundtrackId).id,
            hapticsEnabled = prefs.getBoolean(KEY_SETTING_HAPTICS, true),
            confirmTapEnabled = prefs.getBoolean(KEY_SETTING_CONFIRM_TAP, false),
            gridDotsEnabled = prefs.getBoolean(KEY_SETTING_GRID_DOTS, false),
            zenModeEnabled = prefs.getBoolean(KEY_SETTING_ZEN_MODE, false),
            debugUnlockAllLevels = if (com.quaratec.aa.BuildConfig.DEBUG) {
                // Both debug flags are forced to false in release builds, whatever is stored.
                prefs.getBoolean(KEY_SETTING_DEBUG_UNLOCK_ALL, false)
            } else {
                false
            },
            fullGameUnlocked = prefs.getBoolean(KEY_FULL_GAME_UNLOCKED, false),
            selectedPalette = prefs.getString(KEY_SELECTED_PALETTE, "CLASSIC") ?: "CLASSIC",
            debugShowAllFieldGuide = if (com.quaratec.aa.BuildConfig.DEBUG) {
                prefs.getBoolean(KEY_DEBUG_SHOW_ALL_FIELD_GUIDE, false)
            } else {
                false
            },
            debugTabEnabled = prefs.getBoolean(KEY_DEBUG_TAB_ENABLED, true),
            showSolveButtonOnBoard = prefs.getBoolean(KEY_SHOW_SOLVE_BUTTON_ON_BOARD, true),
            godModeEnabled = prefs.getBoolean(KEY_GOD_MODE_ENABLED, false)
        )
    }

    /**
     * Writes every field, including fullGameUnlocked and godModeEnabled, so a saved GameSettings
     * should come from a fresh loadSettings; saving a stale copy overwrites values set by
     * setFullGameUnlocked or enableGodMode. Debug flags are stored as false outside debug builds.
     */
    fun saveSettings(settings: GameSettings) {
        prefs.edit()
            .putBoolean(KEY_SETTING_SOUND, settings.soundEnabled)
            .putBoolean(KEY_SETTING_SOUNDTRACK, settings.soundtrackEnabled)
            .putString(KEY_SETTING_SOUNDTRACK_ID, settings.selectedSoundtrackId)
            .putBoolean(KEY_SETTING_HAPTICS, settings.hapticsEnabled)
            .putBoolean(KEY_SETTING_CONFIRM_TAP, settings.confirmTapEnabled)
            .putBoolean(KEY_SETTING_GRID_DOTS, settings.gridDotsEnabled)
            .putBoolean(KEY_SETTING_ZEN_MODE, settings.zenModeEnabled)
            .putBoolean(
                KEY_SETTING_DEBUG_UNLOCK_ALL,
                if (com.quaratec.aa.BuildConfig.DEBUG) settings.debugUnlockAllLevels else false
            )
            .putBoolean(KEY_FULL_GAME_UNLOCKED, settings.fullGameUnlocked)
            .putString(KEY_SELECTED_PALETTE, settings.selectedPalette)
            .putBoolean(
                KEY_DEBUG_SHOW_ALL_FIELD_GUIDE,
                if (com.quaratec.aa.BuildConfig.DEBUG) settings.debugShowAllFieldGuide else false
            )
            .putBoolean(KEY_DEBUG_TAB_ENABLED, settings.debugTabEnabled)
            .putBoolean(KEY_SHOW_SOLVE_BUTTON_ON_BOARD, settings.showSolveButtonOnBoard)
            .putBoolean(KEY_GOD_MODE_ENABLED, settings.godModeEnabled)
            .apply()
    }

    /**
     * Reads the same key that enableGodMode sets and saveSettings writes.
     */
    fun isGodModeEnabled(): Boolean = prefs.getBoolean(KEY_GOD_MODE_ENABLED, false)

    /**
     * "God Mode": Instantly unlocks the entire game.
     * - Sets unlocked level ceiling to [MAX_UNLOCKED_LEVEL_SENTINEL].
     * - Marks all levels as completed with 3 hearts.
     * - Unlocks Field Guide (all spotted).
     * - Sets all boss stats to perfect (Gold stamp).
     * - Enables God Mode preference.
     */
    fun enableGodMode() {
        // Everything goes into one editor and one apply; the current level and any resume snapshot
        // are left as they are.
        val editor = prefs.edit()
            .putBoolean(KEY_GOD_MODE_ENABLED, true)
            .putInt(KEY_UNLOCKED_LEVEL, MAX_UNLOCKED_LEVEL_SENTINEL)
            .putBoolean(KEY_FULL_GAME_UNLOCKED, true)
            .putInt(KEY_COLLECTION_SCHEMA, CURRENT_COLLECTION_SCHEMA)

        // Level completions (all 1500 curated levels)
        for (lvl in 1..MAX_CURATED_SEASON_LEVEL) {
            // Sets stars for levels 1 through 1500 to 3, replacing skips and lower counts; levels
            // from 1501 on get no entry.
            editor.putInt("level_lives_$lvl", 3)
        }

        // Field Guide Full
        val allBossLevels = (10..1500 step 10).toSet()
        // The boss set is every tenth level from 10 to 1500, 150 levels, built by arithmetic
        // rather than by isBossLevel or the boss catalog; getDiscoveredBosses still filters them
        // on read.
        val allBossStrings = allBossLevels.map { it.toString() }.toSet()
        editor.putStringSet(KEY_DISCOVERED_BOSSES, allBossStrings)
        editor.putStringSet(KEY_GOLD_STAMPS, allBossStrings)
        // 1500 is the highest level in that set.
        editor.putInt(KEY_LATEST_SPOTTED_BOSS, 1500)
        // Cleared so getPendingArrivals and hasUnviewedSpottedBosses report nothing for the
        // bulk-added bosses.
        editor.remove(KEY_PENDING_ARRIVALS)
        editor.remove(KEY_UNVIEWED_SPOTTED)

        // Mark as spotted (15s, 3 hearts, 0 hints)
        for (boss in allBossLevels) {
            // Later real clears keep the fixed "Spotted" date, since recordBossSpottedAtomic
            // reuses an existing date, but a clear faster than 15000 ms replaces the time.
            editor.putString("boss_stat_date_$boss", "Spotted")
            editor.putInt("boss_stat_hearts_$boss", 3)
            editor.putLong("boss_stat_time_$boss", 15000L)
            editor.putInt("boss_stat_hints_$boss", 0)
        }

        editor.apply()
    }

    // --- Welcome screen ---

    fun hasSeenWelcomeIntro(): Boolean = prefs.getBoolean(KEY_HAS_SEEN_WELCOME_INTRO, false)

    fun setWelcomeIntroSeen(seen: Boolean = true) {
        prefs.edit().putBoolean(KEY_HAS_SEEN_WELCOME_INTRO, seen).apply()
    }

    /**
     * Defaults to TIME_MODE_CLOCK when nothing is stored; any other value is a WelcomeTimeOfDay id
     * written by setWelcomeTimeOfDay.
     */
    fun getWelcomeTimeOfDayMode(): String =
        prefs.getString(KEY_WELCOME_TIME_OF_DAY, TIME_MODE_CLOCK) ?: TIME_MODE_CLOCK

    fun setWelcomeTimeOfDayMode(mode: String) {
        prefs.edit().putString(KEY_WELCOME_TIME_OF_DAY, mode).apply()
    }

    /**
     * Returns the welcome art variant.
     * `"TIME"` mode uses [hour24] (0–23) and [minute]; a stored id is used as-is,
     * falling back to the device time when it is unknown.
     */
    fun getOrInitWelcomeTimeOfDay(
        hour24: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
        minute: Int = Calendar.getInstance().get(Calendar.MINUTE)
    ): WelcomeTimeOfDay {
        val mode = getWelcomeTimeOfDayMode()
        // The clock-mode match ignores case, so "time" also follows the device clock; the default
        // arguments are evaluated at each call.
        return if (mode.equals(TIME_MODE_CLOCK, ignoreCase = true)) {
            WelcomeTimeOfDay.fromDeviceTime(hour24, minute)
        } else {
            // An unknown stored id falls back to the clock instead of returning null.
            WelcomeTimeOfDay.findById(mode) ?: WelcomeTimeOfDay.fromDeviceTime(hour24, minute)
        }
    }

    /** Same as [getOrInitWelcomeTimeOfDay]. */
    fun getEffectiveWelcomeTimeOfDay(
        hour24: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
        minute: Int = Calendar.getInstance().get(Calendar.MINUTE)
    ): WelcomeTimeOfDay = getOrInitWelcomeTimeOfDay(hour24, minute)

    fun getWelcomeTimeOfDay(): WelcomeTimeOfDay? {
        val raw = prefs.getString(KEY_WELCOME_TIME_OF_DAY, null)
        // Unlike getOrInitWelcomeTimeOfDay, an unknown stored id returns null here; only a missing
        // value or the clock mode uses the current device time.
        if (raw == null || raw.equals(TIME_MODE_CLOCK, ignoreCase = true)) {
            return WelcomeTimeOfDay.fromDeviceTime(
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE)
            )
        }
        return WelcomeTimeOfDay.findById(raw)
    }

    fun setWelcomeTimeOfDay(timeOfDay: com.quaratec.aa.ui.screens.WelcomeTimeOfDay) {
        setWelcomeTimeOfDayMode(timeOfDay.id)
    }

    // --- Seasons ---

    fun getSeason(): GameSeason? {
        // A missing value reads as the NORTH_AMERICA id, and the nullable result of findById is
        // passed through, so a stored id it does not match gives null.
        return GameSeason.findById(prefs.getString(KEY_CURRENT_SEASON, GameSeason.NORTH_AMERICA.id))
    }

    fun setSeason(season: GameSeason) {
        prefs.edit().putString(KEY_CURRENT_SEASON, season.id).apply()
    }

    fun hasSeenSeason2EuropeModal(): Boolean = prefs.getBoolean(KEY_SEEN_SEASON_2_EUROPE_MODAL, false)

    fun setHasSeenSeason2EuropeModal(seen: Boolean = true) {
        prefs.edit().putBoolean(KEY_SEEN_SEASON_2_EUROPE_MODAL, seen).apply()
    }

    // --- Destructive reset ---

    /**
     * Destructive reset for selected categories.
     * When [resetCampaign], clears level progression, lives, resume state, tip flags,
     * god mode and season state. When [resetCollection], clears Field Guide / journal /
     * arrival / gold-stamp state. In both cases [KEY_COLLECTION_SCHEMA] is set to current.
     */
    fun resetSelectedProgress(resetCampaign: Boolean, resetCollection: Boolean) {
        // With both flags false nothing is written, not even the schema.
        if (!resetCampaign && !resetCollection) return
        // The schema is written even on a reset, so backfillCollectionIfNeeded finds nothing to do
        // afterwards.
        val editor = prefs.edit()
            .putInt(KEY_COLLECTION_SCHEMA, CURRENT_COLLECTION_SCHEMA)

        if (resetCampaign) {
            // Afterwards getCurrentLevelId reads 1, getUnlockedLevelId reads 10 and getSeason
            // falls back to the NORTH_AMERICA id; settings, the full game unlock and Field Guide
            // data stay unless resetCollection is also set.
            editor
                .remove(KEY_CURRENT_LEVEL)
                .remove(KEY_UNLOCKED_LEVEL)
                .remove(KEY_SAVED_LEVEL_ID)
                .remove(KEY_SAVED_VERSION)
                .remove(KEY_SAVED_MASK_VERSION)
                .remove(KEY_SAVED_REMOVED)
                .remove(KEY_SAVED_LIVES)
                .remove(KEY_SAVED_SEQUENCE_INDEX)
                .remove(KEY_SEEN_SEQUENCE_TIP)
                .remove(KEY_SEEN_KEY_LOCK_TIP)
                .remove(KEY_SEEN_SCAVENGER_TIP)
                .remove(KEY_SEEN_TWIN_TIP)
                .remove(KEY_SEEN_MIRROR_TIP)
                .remove(KEY_SEEN_PORTAL_TIP)
                .remove(KEY_SEEN_PRISM_TIP)
                .remove(KEY_SEEN_TWO_WAY_TIP)
                .remove(KEY_SEEN_DRAIN_TIP)
                .remove(KEY_SEEN_FROST_TIP)
                .remove(KEY_SEEN_FOG_TIP)
                .remove(KEY_SEEN_ROTATOR_TIP)
                .remove(KEY_SEEN_BOSS_ZOOM_TIP)
                .remove(KEY_GOD_MODE_ENABLED)
                .remove(KEY_CURRENT_SEASON)
                .remove(KEY_SEEN_SEASON_2_EUROPE_MODAL)
            // Per-level lives / completion stars (campaign progression shown on level-select rings).
            prefs.all.keys.filter { it.startsWith("level_lives_") }.forEach { key ->
                editor.remove(key)
            }
        }

        // Mirrors resetFieldGuide key for key; when both flags are set, the campaign and
        // collection removals land in the same apply.
        if (resetCollection) {
            editor
                .remove(KEY_DISCOVERED_BOSSES)
                .remove(KEY_PENDING_ARRIVALS)
                .remove(KEY_REVEALED_PROPS)
                .remove(KEY_GOLD_STAMPS)
                .remove(KEY_UNVIEWED_SPOTTED)
                .remove(KEY_LATEST_SPOTTED_BOSS)

            // Clear Journal Stats
            prefs.all.keys.filter { it.startsWith("boss_stat_") }.forEach {
                editor.remove(it)
            }
        }

        // Removals are applied together with the schema write in one commit.
        editor.apply()
    }

    /** Destructive reset: wipes all stored state. */
    fun resetProgress() {
        // Clears settings, the full game unlock and god mode along with progress, so every reader
        // falls back to its default, including an unlock ceiling of 10 and a schema of 0.
        prefs.edit().clear().apply()
    }

    /**
     * The key strings are the names on disk; changing one leaves the value stored under the old
     * name unread.
     */
    companion object {
        // Tutorial tips
        private const val KEY_SEEN_SEQUENCE_TIP = "seen_sequence_tip"
        private const val KEY_SEEN_KEY_LOCK_TIP = "seen_key_lock_tip"
        private const val KEY_SEEN_SCAVENGER_TIP = "seen_scavenger_tip"
        private const val KEY_SEEN_TWIN_TIP = "seen_twin_tip"
        private const val KEY_SEEN_MIRROR_TIP = "seen_mirror_tip"
        private const val KEY_SEEN_PORTAL_TIP = "seen_portal_tip"
        private const val KEY_SEEN_PRISM_TIP = "seen_prism_tip"
        private const val KEY_SEEN_TWO_WAY_TIP = "seen_two_way_tip"
        private const val KEY_SEEN_DRAIN_TIP = "seen_drain_tip"
        private const val KEY_SEEN_FROST_TIP = "seen_frost_tip"
        private const val KEY_SEEN_FOG_TIP = "seen_fog_tip"
        private const val KEY_SEEN_ROTATOR_TIP = "seen_rotator_tip"
        private const val KEY_SEEN_BOSS_ZOOM_TIP = "seen_boss_zoom_tip"

        // Settings
        private const val KEY_SETTING_SOUND = "setting_sound"
        private const val KEY_SETTING_SOUNDTRACK = "setting_soundtrack"
        private const val KEY_SETTING_SOUNDTRACK_ID = "setting_soundtrack_id"
        private const val KEY_SETTING_HAPTICS = "setting_haptics"
        private const val KEY_SETTING_CONFIRM_TAP = "setting_confirm_tap"
        private const val KEY_SETTING_GRID_DOTS = "setting_grid_dots"
        private const val KEY_SETTING_ZEN_MODE = "setting_zen_mode"
        private const val KEY_SETTING_DEBUG_UNLOCK_ALL = "setting_debug_unlock_all"
        private const val KEY_SELECTED_PALETTE = "selected_cosmetic_palette"
        private const val KEY_SHOW_SOLVE_BUTTON_ON_BOARD = "setting_show_solve_button_on_board"
        private const val KEY_GOD_MODE_ENABLED = "setting_god_mode_enabled"

        // Resume
        private const val KEY_SAVED_LEVEL_ID = "saved_level_id"
        private const val KEY_SAVED_VERSION = "saved_generator_version"
        private const val KEY_SAVED_MASK_VERSION = "saved_mask_version"
        private const val KEY_SAVED_REMOVED = "saved_removed_ids"
        private const val KEY_SAVED_LIVES = "saved_lives"
        private const val KEY_SAVED_SEQUENCE_INDEX = "saved_sequence_index"

        // Field Guide & Collection
        private const val KEY_DISCOVERED_BOSSES = "discovered_bosses"
        private const val KEY_PENDING_ARRIVALS = "pending_arrivals"
        private const val KEY_REVEALED_PROPS = "revealed_props"
        private const val KEY_COLLECTION_SCHEMA = "collection_schema"
        private const val KEY_GOLD_STAMPS = "gold_stamped_bosses"
        private const val KEY_UNVIEWED_SPOTTED = "unviewed_spotted_bosses"
        private const val KEY_LATEST_SPOTTED_BOSS = "latest_spotted_boss_level"

        /**
         * Written by boss clears, god mode, backfill and selective resets;
         * backfillCollectionIfNeeded compares the stored value against it.
         */
        const val CURRENT_COLLECTION_SCHEMA = 1

        // Progression Keys
        private const val KEY_CURRENT_LEVEL = "current_level_id"
        private const val KEY_UNLOCKED_LEVEL = "unlocked_level_id"
        private const val KEY_HAS_SEEN_WELCOME_INTRO = "has_seen_welcome_intro"
        private const val KEY_WELCOME_TIME_OF_DAY = "welcome_time_of_day"
        /**
         * The stored value meaning "follow the device clock"; readers compare against it ignoring
         * case.
         */
        const val TIME_MODE_CLOCK = "TIME"

        // Premium & Debug
        private const val KEY_FULL_GAME_UNLOCKED = "full_game_unlocked"
        private const val KEY_DEBUG_SHOW_ALL_FIELD_GUIDE = "debug_show_all_field_guide"
        private const val KEY_DEBUG_TAB_ENABLED = "setting_debug_tab_enabled"

        private const val KEY_CURRENT_SEASON = "setting_current_season"

        private const val KEY_SEEN_SEASON_2_EUROPE_MODAL = "seen_season_2_europe_modal"

        /**
         * Floor applied to the stored unlock ceiling on every read.
         */
        const val DEFAULT_INITIAL_UNLOCKED_LEVEL = 10
        /**
         * Equals ENDLESS_START_LEVEL; unlockedLevelAfter returns this value after level 1500 is
         * won.
         */
        const val MAX_UNLOCKED_LEVEL_SENTINEL = 1501
        const val MAX_CURATED_SEASON_LEVEL = 1500
        const val SEASON_6_END_LEVEL = MAX_CURATED_SEASON_LEVEL
        /**
         * First level past the curated range; from 1500 on, each win unlocks one more level.
         */
        const val ENDLESS_START_LEVEL = MAX_CURATED_SEASON_LEVEL + 1
    }
}
