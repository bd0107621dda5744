/*
 * Holds the fixed catalog of level bosses and the rules that map level numbers onto it. Six
 * top-level lists hold 150 WoodlandBoss entries, 25 in each. Every entry pairs a name with two
 * theme colors, three drawable resource ids and two text blurbs. isBossLevel marks each multiple
 * of 10 from 10 upward as a boss level. getBossForLevel turns such a level into a zero-based
 * position and walks the lists in a fixed order until one holds that position; past the end it
 * makes a seeded pick from the first list. getUpcomingBossForLevel rounds any level up to its boss
 * level and never returns null.
 */
package com.quaratec.aa.model

import androidx.compose.ui.graphics.Color
import com.quaratec.aa.R
import com.quaratec.aa.ui.theme.BirchCard
import com.quaratec.aa.ui.theme.BlockSlate
import com.quaratec.aa.ui.theme.CampfireAmber
import com.quaratec.aa.ui.theme.EspressoInk
import com.quaratec.aa.ui.theme.ForestGreen
import com.quaratec.aa.ui.theme.ForestMoss
import com.quaratec.aa.ui.theme.KeyOrange
import com.quaratec.aa.ui.theme.LifeArrowPink
import com.quaratec.aa.ui.theme.PineBoardWood
import com.quaratec.aa.ui.theme.PrismCyan
import com.quaratec.aa.ui.theme.ScavengerBlue
import com.quaratec.aa.ui.theme.SequenceGreen
import com.quaratec.aa.ui.theme.SunriseBirch
import com.quaratec.aa.ui.theme.TwinPurple
import com.quaratec.aa.ui.theme.TwoHeadedYellow
import kotlin.random.Random

/**
 * Only didYouKnow and headquartersLore default to empty; every other field must be given.
 */
data class WoodlandBoss(
    val id: Int,
    val name: String,
    val colorPrimary: Color,
    val colorSecondary: Color,
    val fullDrawable: Int,
    val midDrawable: Int,
    val miniDrawable: Int,
    val didYouKnow: String = "",
    val headquartersLore: String = ""
)

/**
 * Level order comes from position in this list, not from the id field. getBossForLevel reads index
 * 0 for level 10, index 1 for level 20 and so on, up to index 24 for level 250. Reordering entries
 * therefore changes which boss each level shows, even when the ids stay the same. The ids here run
 * 1 through 25 and equal position plus one, but no code checks this. This list is also the only
 * pool for the seeded fallback past level 1500, and its first entry is the default of
 * getUpcomingBossForLevel. For both reasons it must not be empty.
 */
val WOODLAND_BOSSES = listOf(
    WoodlandBoss(
        id = 1, name = "Raccoon", colorPrimary = ScavengerBlue, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_01_raccoon_1024, midDrawable = R.drawable.boss_01_raccoon_56, miniDrawable = R.drawable.boss_01_raccoon_24,
        didYouKnow = "Raccoons have five dexterous toes on their front paws that function almost like human hands.",
        headquartersLore = "Rummaging through pinecones by the creek trail, washing a shiny river pebble before tucking it away."
    ),
    WoodlandBoss(
        id = 2, name = "Badger", colorPrimary = KeyOrange, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_02_badger_1024, midDrawable = R.drawable.boss_02_badger_56, miniDrawable = R.drawable.boss_02_badger_24,
        didYouKnow = "A badger can dig a burrow faster than a human equipped with a shovel.",
        headquartersLore = "Poking its striped snout out of an embankment burrow, sniffing the evening breeze with quiet resolve."
    ),
    WoodlandBoss(
        id = 3, name = "Fox", colorPrimary = TwinPurple, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_03_fox_1024, midDrawable = R.drawable.boss_03_fox_56, miniDrawable = R.drawable.boss_03_fox_24,
        didYouKnow = "Red foxes can hear a mouse squeaking from over 100 feet away under thick snow.",
        headquartersLore = "Trotting gracefully along the mossy ridgeline, curling its white-tipped bushy brush around its paws."
    ),
    WoodlandBoss(
        id = 4, name = "Owl", colorPrimary = TwoHeadedYellow, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_04_owl_1024, midDrawable = R.drawable.boss_04_owl_56, miniDrawable = R.drawable.boss_04_owl_24,
        didYouKnow = "Owls cannot move their eyes; instead, they rotate their heads up to 270 degrees.",
        headquartersLore = "Perched motionless on an old hemlock limb, blinking huge amber eyes as twilight settles in."
    ),
    WoodlandBoss(
        id = 5, name = "Stag", colorPrimary = PrismCyan, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_05_stag_1024, midDrawable = R.drawable.boss_05_stag_56, miniDrawable = R.drawable.boss_05_stag_24,
        didYouKnow = "A stag's antlers can grow up to half an inch in a single summer day.",
        headquartersLore = "Standing proud in the misty clearing, its crown of antlers catching the early sunbeams through birch branches."
    ),
    WoodlandBoss(
        id = 6, name = "Bear", colorPrimary = LifeArrowPink, colorSecondary = BirchCard,
        fullDrawable = R.drawable.boss_06_bear_1024, midDrawable = R.drawable.boss_06_bear_56, miniDrawable = R.drawable.boss_06_bear_24,
        didYouKnow = "Black bears have a sense of smell seven times stronger than a bloodhound's.",
        headquartersLore = "Lazily scratching its back against a cedar trunk, humming softly while enjoying wild mountain huckleberries."
    ),
    WoodlandBoss(
        id = 7, name = "Wolf", colorPrimary = PrismCyan, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_07_wolf_1024, midDrawable = R.drawable.boss_07_wolf_56, miniDrawable = R.drawable.boss_07_wolf_24,
        didYouKnow = "A wolf pack's howl can travel up to ten miles across open wilderness.",
        headquartersLore = "Watching over the rocky gorge, silver fur ruffled by the crisp mountain gust as the stars emerge."
    ),
    WoodlandBoss(
        id = 8, name = "Boar", colorPrimary = ScavengerBlue, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_08_boar_1024, midDrawable = R.drawable.boss_08_boar_56, miniDrawable = R.drawable.boss_08_boar_24,
        didYouKnow = "Wild boars communicate using over 20 distinct grunts, squeaks, and chirps.",
        headquartersLore = "Snuffling among damp oak roots, turning over fallen bark with its tough snout to find crisp woodland truffles."
    ),
    WoodlandBoss(
        id = 9, name = "Moose", colorPrimary = SequenceGreen, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_09_moose_1024, midDrawable = R.drawable.boss_09_moose_56, miniDrawable = R.drawable.boss_09_moose_24,
        didYouKnow = "Moose are surprisingly powerful swimmers and can dive up to twenty feet underwater for lily pads.",
        headquartersLore = "Wading knee-deep through the willow shallows, crowned in velvet antlers and chewing sweet river reeds."
    ),
    WoodlandBoss(
        id = 10, name = "Lynx", colorPrimary = KeyOrange, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_10_lynx_1024, midDrawable = R.drawable.boss_10_lynx_56, miniDrawable = R.drawable.boss_10_lynx_24,
        didYouKnow = "A lynx's wide, furry paws act as natural snowshoes to keep it buoyant atop deep snow.",
        headquartersLore = "Stepping silently across freshly fallen pine needles, tufted ears twitching at the rustle of a distant vole."
    ),
    WoodlandBoss(
        id = 11, name = "Hawk", colorPrimary = TwoHeadedYellow, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_11_hawk_1024, midDrawable = R.drawable.boss_11_hawk_56, miniDrawable = R.drawable.boss_11_hawk_24,
        didYouKnow = "Hawks possess vision eight times sharper than a human's, spotting prey from a mile high.",
        headquartersLore = "Soaring in lazy updrafts above the canopy, diving like a feathered arrow into the sunlit meadow."
    ),
    WoodlandBoss(
        id = 12, name = "Skunk", colorPrimary = TwinPurple, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_12_skunk_1024, midDrawable = R.drawable.boss_12_skunk_56, miniDrawable = R.drawable.boss_12_skunk_24,
        didYouKnow = "A skunk's defensive scent can be detected by predators more than a mile downwind.",
        headquartersLore = "Waddling calmly through ferns, proud tail arched like a plume as it inspects rotten logs for beetles."
    ),
    WoodlandBoss(
        id = 13, name = "Porcupine", colorPrimary = CampfireAmber, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_13_porcupine_1024, midDrawable = R.drawable.boss_13_porcupine_56, miniDrawable = R.drawable.boss_13_porcupine_24,
        didYouKnow = "A single North American porcupine is covered in over 30,000 defensive quills.",
        headquartersLore = "Happily gnawing sweet cedar cambium high in the canopy, rattling its quills gently in friendly warning."
    ),
    WoodlandBoss(
        id = 14, name = "Beaver", colorPrimary = LifeArrowPink, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_14_beaver_1024, midDrawable = R.drawable.boss_14_beaver_56, miniDrawable = R.drawable.boss_14_beaver_24,
        didYouKnow = "Beaver teeth are fortified with iron, giving them their distinctive orange enamel and chisel strength.",
        headquartersLore = "Tapping its flat leathery tail on the water's surface, hauling a peeled aspen branch toward the lodge."
    ),
    WoodlandBoss(
        id = 15, name = "Otter", colorPrimary = PrismCyan, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_15_otter_1024, midDrawable = R.drawable.boss_15_otter_56, miniDrawable = R.drawable.boss_15_otter_24,
        didYouKnow = "River otters hold paws while napping so they don't drift away in flowing river currents.",
        headquartersLore = "Sliding belly-first down a muddy riverbank into the pool, popping up with a playful splash."
    ),
    WoodlandBoss(
        id = 16, name = "Rabbit", colorPrimary = KeyOrange, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_16_rabbit_1024, midDrawable = R.drawable.boss_16_rabbit_56, miniDrawable = R.drawable.boss_16_rabbit_24,
        didYouKnow = "A cottontail rabbit's ears can rotate 270 degrees independently to detect approaching sounds.",
        headquartersLore = "Thumping its hind foot on packed pine needles, nibbling sweet clover shoots under a thorny briar."
    ),
    WoodlandBoss(
        id = 17, name = "Squirrel", colorPrimary = LifeArrowPink, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_17_squirrel_1024, midDrawable = R.drawable.boss_17_squirrel_56, miniDrawable = R.drawable.boss_17_squirrel_24,
        didYouKnow = "Squirrels plant thousands of new oak and pine trees every year by forgetting where they buried nuts.",
        headquartersLore = "Chattering furiously from an oak bough, frantically hiding acorns under dried leaves for winter."
    ),
    WoodlandBoss(
        id = 18, name = "Deer", colorPrimary = SequenceGreen, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_18_deer_1024, midDrawable = R.drawable.boss_18_deer_56, miniDrawable = R.drawable.boss_18_deer_24,
        didYouKnow = "White-tailed deer can leap over eight-foot hurdles and sprint at up to thirty miles per hour.",
        headquartersLore = "Stepping gently across the woodland path, large soft ears pivoting towards the bubbling stream."
    ),
    WoodlandBoss(
        id = 19, name = "Mountain Lion", colorPrimary = TwoHeadedYellow, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_19_cougar_1024, midDrawable = R.drawable.boss_19_cougar_56, miniDrawable = R.drawable.boss_19_cougar_24,
        didYouKnow = "Mountain lions can leap over forty feet horizontally in a single bound.",
        headquartersLore = "Lounging upon a warm granite ledge overlooking the timberline, tawny tail twitching lazily."
    ),
    WoodlandBoss(
        id = 20, name = "Eagle", colorPrimary = ScavengerBlue, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_20_eagle_1024, midDrawable = R.drawable.boss_20_eagle_56, miniDrawable = R.drawable.boss_20_eagle_24,
        didYouKnow = "Bald eagles build massive stick nests that can weigh over a ton and span ten feet across.",
        headquartersLore = "Watching over the alpine valley from a dead pine snag, bright yellow eyes gleaming in the mountain light."
    ),
    WoodlandBoss(
        id = 21, name = "Weasel", colorPrimary = TwinPurple, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_21_weasel_1024, midDrawable = R.drawable.boss_21_weasel_56, miniDrawable = R.drawable.boss_21_weasel_24,
        didYouKnow = "Least weasels have such high metabolisms they must eat up to a third of their body weight every day.",
        headquartersLore = "Darting in and out of stone crevices like lightning, curious button eyes peering out before vanishing again."
    ),
    WoodlandBoss(
        id = 22, name = "Coyote", colorPrimary = CampfireAmber, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_22_coyote_1024, midDrawable = R.drawable.boss_22_coyote_56, miniDrawable = R.drawable.boss_22_coyote_24,
        didYouKnow = "A highly adaptable survivor found from Alaska to Central America. Listen for its yips and howls at dusk in the canyon.",
        headquartersLore = "A highly adaptable survivor found from Alaska to Central America. Listen for its yips and howls at dusk in the canyon."
    ),
    WoodlandBoss(
        id = 23, name = "Bat", colorPrimary = LifeArrowPink, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_23_bat_1024, midDrawable = R.drawable.boss_23_bat_56, miniDrawable = R.drawable.boss_23_bat_24,
        didYouKnow = "A single little brown bat can catch more than 1,000 mosquito-sized insects in just one hour.",
        headquartersLore = "Hanging upside down from an old barn timber, wrapping leathery wings like a cloak before the dusk flight."
    ),
    WoodlandBoss(
        id = 24, name = "Woodpecker", colorPrimary = KeyOrange, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_24_woodpecker_1024, midDrawable = R.drawable.boss_24_woodpecker_56, miniDrawable = R.drawable.boss_24_woodpecker_24,
        didYouKnow = "A woodpecker drums against tree trunks up to 20 times per second with zero risk of headache.",
        headquartersLore = "Rhythmically hammering on a hollow birch trunk, sending echo signals across the quiet morning valley."
    ),
    WoodlandBoss(
        id = 25, name = "Turkey", colorPrimary = TwoHeadedYellow, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_25_turkey_1024, midDrawable = R.drawable.boss_25_turkey_56, miniDrawable = R.drawable.boss_25_turkey_24,
        didYouKnow = "Wild turkeys can run at speeds of up to 25 mph and fly up to 55 mph in short bursts.",
        headquartersLore = "Strutting proudly across the forest glade, fanning its iridescent tail feathers in the golden afternoon glow."
    )
)

// European woodland bosses.
val EUROPE_WOODLAND_BOSSES = listOf(
    WoodlandBoss(
        id = 26, name = "Hedgehog", colorPrimary = CampfireAmber, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_22_hedgehog_1024, midDrawable = R.drawable.boss_22_hedgehog_56, miniDrawable = R.drawable.boss_22_hedgehog_24,
        didYouKnow = "Its roughly 5,000 spines let it roll into a tight ball when threatened. It hunts beetles and worms at dusk and sleeps through the winter.",
        headquartersLore = "Rooting through damp bracken along the Wicklow Way at twilight."
    ),
    WoodlandBoss(
        id = 27, name = "Stag", colorPrimary = PrismCyan, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_05_stag_1024, midDrawable = R.drawable.boss_05_stag_56, miniDrawable = R.drawable.boss_05_stag_24,
        didYouKnow = "Britain's largest native land mammal. In autumn, stags roar across the Highlands to defend their herds, and they grow a new set of antlers every year.",
        headquartersLore = "Silhouetted against heather and mist above Rannoch Moor and Glen Coe."
    ),
    WoodlandBoss(
        id = 28, name = "Squirrel", colorPrimary = LifeArrowPink, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_17_squirrel_1024, midDrawable = R.drawable.boss_17_squirrel_56, miniDrawable = R.drawable.boss_17_squirrel_24,
        didYouKnow = "Ear tufts and rusty fur set it apart from the gray squirrel, which has pushed it out of much of England. The Lake District is one of its strongholds.",
        headquartersLore = "Darting between mossy larch branches above the Lake District valleys."
    ),
    WoodlandBoss(
        id = 29, name = "Otter", colorPrimary = PrismCyan, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_15_otter_1024, midDrawable = R.drawable.boss_15_otter_56, miniDrawable = R.drawable.boss_15_otter_24,
        didYouKnow = "Dense, waterproof fur keeps it warm while it hunts fish in rivers and along the coast. Look for webbed footprints in the mud at dawn and dusk.",
        headquartersLore = "Slipping silently through clear tidal pools along the Pembrokeshire coast."
    ),
    WoodlandBoss(
        id = 30, name = "Arctic Fox", colorPrimary = PrismCyan, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_30_arcticfox_1024, midDrawable = R.drawable.boss_30_arcticfox_56, miniDrawable = R.drawable.boss_30_arcticfox_24,
        didYouKnow = "Iceland's only native land mammal, with a white coat in winter and a brown one in summer. In Hornstrandir it is protected, so it is often unafraid of hikers.",
        headquartersLore = "Trotting calmly across volcanic scree and coastal bluffs in Hornstrandir."
    ),
    WoodlandBoss(
        id = 31, name = "Reindeer", colorPrimary = SequenceGreen, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_31_reindeer_1024, midDrawable = R.drawable.boss_31_reindeer_56, miniDrawable = R.drawable.boss_31_reindeer_24,
        didYouKnow = "Hardangervidda is home to Europe's largest herd of wild reindeer. Unlike most deer, both males and females grow antlers, and wide hooves spread out on snow and bog.",
        headquartersLore = "Moving steadily across the windswept plateau of Hardangervidda."
    ),
    WoodlandBoss(
        id = 32, name = "Moose", colorPrimary = SequenceGreen, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_09_moose_1024, midDrawable = R.drawable.boss_09_moose_56, miniDrawable = R.drawable.boss_09_moose_24,
        didYouKnow = "Called elk in Europe, it is the largest deer in the world. Sweden's forests hold one of the densest moose populations on Earth.",
        headquartersLore = "Browsing tender birch shoots beside the subarctic waters of Abisko and Sarek."
    ),
    WoodlandBoss(
        id = 33, name = "Bear", colorPrimary = LifeArrowPink, colorSecondary = EspressoInk,
        fullDrawable = R.drawable.boss_06_bear_1024, midDrawable = R.drawable.boss_06_bear_56, miniDrawable = R.drawable.boss_06_bear_24,
        didYouKnow = "The Bear's Trail is named for the brown bears of this forest. They are shy and mostly active at night, so hikers more often find tracks than bears.",
        headquartersLore = "Leaving quiet paw prints along the rushing rivers of Oulanka National Park."
    ),
    WoodlandBoss(
        id = 34, name = "Bison", colorPrimary = CampfireAmber, colorSecondary = EspressoInk,
        fullDrawable = R.drawable.boss_34_bison_1024, midDrawable = R.drawable.boss_34_bison_56, miniDrawable = R.drawable.boss_34_bison_24,
        didYouKnow = "Europe's heaviest land animal. It was extinct in the wild by 1927, and every bison alive today descends from a small number of zoo animals. Białowieża holds the largest free-living herd.",
        headquartersLore = "Standing watchful beneath towering ancient oaks in Białowieża Forest."
    ),
    WoodlandBoss(
        id = 35, name = "Lynx", colorPrimary = KeyOrange, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_10_lynx_1024, midDrawable = R.drawable.boss_10_lynx_56, miniDrawable = R.drawable.boss_10_lynx_24,
        didYouKnow = "Europe's largest wild cat, with tufted ears and a short tail. It hunts alone at dusk and is almost never seen, though its tracks sometimes are.",
        headquartersLore = "Gliding unseen through the steep spruce ridges of the High Tatras."
    ),
    WoodlandBoss(
        id = 36, name = "Wolf", colorPrimary = PrismCyan, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_07_wolf_1024, midDrawable = R.drawable.boss_07_wolf_56, miniDrawable = R.drawable.boss_07_wolf_24,
        didYouKnow = "The Carpathians shelter one of Europe's largest wolf populations. Packs roam huge territories, and their howls carry for kilometers.",
        headquartersLore = "Roaming the high granite ridges and misty passes of Făgăraș."
    ),
    WoodlandBoss(
        id = 37, name = "Eagle", colorPrimary = ScavengerBlue, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_20_eagle_1024, midDrawable = R.drawable.boss_20_eagle_56, miniDrawable = R.drawable.boss_20_eagle_24,
        didYouKnow = "A cliff nester with a wingspan over 2 m (6.5 ft). It soars above the Pindus mountains looking for hares and other prey.",
        headquartersLore = "Circling in thermals above the sheer limestone walls of Vikos Gorge."
    ),
    WoodlandBoss(
        id = 38, name = "Bat", colorPrimary = LifeArrowPink, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_23_bat_1024, midDrawable = R.drawable.boss_23_bat_56, miniDrawable = R.drawable.boss_23_bat_24,
        didYouKnow = "The word \"karst\" comes from this region of Slovenia, where limestone caves shelter many bats. They leave at dusk and find insects by echolocation.",
        headquartersLore = "Fluttering above the subterranean Reka canyon in the Karst plateau."
    ),
    WoodlandBoss(
        id = 39, name = "Woodpecker", colorPrimary = KeyOrange, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_24_woodpecker_1024, midDrawable = R.drawable.boss_24_woodpecker_56, miniDrawable = R.drawable.boss_24_woodpecker_24,
        didYouKnow = "Europe's largest woodpecker is about crow-sized, black with a red crown. Owls and bats later move into the nest holes it drills.",
        headquartersLore = "Drumming across old beech and spruce stands along the Goldsteig."
    ),
    WoodlandBoss(
        id = 40, name = "Owl", colorPrimary = TwoHeadedYellow, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_04_owl_1024, midDrawable = R.drawable.boss_04_owl_56, miniDrawable = R.drawable.boss_04_owl_24,
        didYouKnow = "The famous \"too-wit too-woo\" is really two owls calling: a female's \"kewick\" and a male's hoot. Listen for them at night in the Black Forest.",
        headquartersLore = "Perched silently among tall dark firs along the Westweg ridge."
    ),
    WoodlandBoss(
        id = 41, name = "Weasel", colorPrimary = TwinPurple, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_21_weasel_1024, midDrawable = R.drawable.boss_21_weasel_56, miniDrawable = R.drawable.boss_21_weasel_24,
        didYouKnow = "The stoat, or ermine, turns white in winter except for a black tail tip. These small hunters take on prey much bigger than themselves, even rabbits.",
        headquartersLore = "Weaving swiftly between talus boulders on the Walker's Haute Route."
    ),
    WoodlandBoss(
        id = 42, name = "Chamois", colorPrimary = ScavengerBlue, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_42_chamois_1024, midDrawable = R.drawable.boss_42_chamois_56, miniDrawable = R.drawable.boss_42_chamois_24,
        didYouKnow = "A goat-antelope with hooked horns that bounds across steep scree and cliffs with ease. Look for herds on the high pastures of the Dolomites.",
        headquartersLore = "Bounding effortlessly over pale Dolomite scree near Alta Via 1."
    ),
    WoodlandBoss(
        id = 43, name = "Ibex", colorPrimary = SequenceGreen, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_43_ibex_1024, midDrawable = R.drawable.boss_43_ibex_56, miniDrawable = R.drawable.boss_43_ibex_24,
        didYouKnow = "Hunted almost to extinction by the 1800s, ibex survived in what is now Gran Paradiso, Italy's first national park. Males carry ridged horns up to about 1 m (3 ft).",
        headquartersLore = "Grazing calmly along rocky ledges above Rifugio Sella."
    ),
    WoodlandBoss(
        id = 44, name = "Boar", colorPrimary = ScavengerBlue, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_08_boar_1024, midDrawable = R.drawable.boss_08_boar_56, miniDrawable = R.drawable.boss_08_boar_24,
        didYouKnow = "Tuscany's cinghiale root up the forest floor with their snouts. Piglets are born with pale stripes that fade as they grow.",
        headquartersLore = "Foraging beneath holm oaks along the Via Francigena in Val d'Orcia."
    ),
    WoodlandBoss(
        id = 45, name = "Mouflon", colorPrimary = CampfireAmber, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_45_mouflon_1024, midDrawable = R.drawable.boss_45_mouflon_56, miniDrawable = R.drawable.boss_45_mouflon_24,
        didYouKnow = "A wild sheep with long, curved horns. Its ancestors came to Corsica thousands of years ago with the first farmers, and it now lives on high rocky ridges.",
        headquartersLore = "Keeping watch from granite crags high above the GR20 trail."
    ),
    WoodlandBoss(
        id = 46, name = "Fox", colorPrimary = TwinPurple, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_03_fox_1024, midDrawable = R.drawable.boss_03_fox_56, miniDrawable = R.drawable.boss_03_fox_24,
        didYouKnow = "It can hear mice moving under the snow and pounces nose-first to catch them. The red fox is the most widespread wild carnivore on Earth.",
        headquartersLore = "Trotting softly through high Pyrenean meadows along the GR10."
    ),
    WoodlandBoss(
        id = 47, name = "Rabbit", colorPrimary = KeyOrange, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_16_rabbit_1024, midDrawable = R.drawable.boss_16_rabbit_56, miniDrawable = R.drawable.boss_16_rabbit_24,
        didYouKnow = "Native to Spain and Portugal, it spread around the world from the Iberian Peninsula. Look for it at dawn on the open meseta.",
        headquartersLore = "Nibbling wild thyme beside golden wheatfields on the Camino Francés."
    ),
    WoodlandBoss(
        id = 48, name = "Badger", colorPrimary = KeyOrange, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_02_badger_1024, midDrawable = R.drawable.boss_02_badger_56, miniDrawable = R.drawable.boss_02_badger_24,
        didYouKnow = "It lives in large family groups in underground setts and comes out at dusk. Its black-and-white striped face is unmistakable.",
        headquartersLore = "Exploring wooded limestone slopes above the Cares Gorge at dusk."
    ),
    WoodlandBoss(
        id = 49, name = "Hawk", colorPrimary = TwoHeadedYellow, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_11_hawk_1024, midDrawable = R.drawable.boss_11_hawk_56, miniDrawable = R.drawable.boss_11_hawk_24,
        didYouKnow = "Europe's most common bird of prey. It soars in wide circles on warm air and calls with a mewing cry.",
        headquartersLore = "Riding Atlantic coastal thermals above the Rota Vicentina cliffs."
    ),
    WoodlandBoss(
        id = 50, name = "Marmot", colorPrimary = TwinPurple, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_50_marmot_1024, midDrawable = R.drawable.boss_50_marmot_56, miniDrawable = R.drawable.boss_50_marmot_24,
        didYouKnow = "It whistles a loud alarm at danger and hibernates in a family burrow for about six months each year. Look for it on sunny Alpine meadows.",
        headquartersLore = "Sunbathing on warm boulders below the glaciers of Tour du Mont Blanc."
    )
)

// South American woodland bosses.
val SOUTH_AMERICA_WOODLAND_BOSSES = listOf(
    WoodlandBoss(
        id = 51, name = "Hummingbird", colorPrimary = LifeArrowPink, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_51_hummingbird_1024, midDrawable = R.drawable.boss_51_hummingbird_56, miniDrawable = R.drawable.boss_51_hummingbird_24,
        didYouKnow = "Jamaica's national bird, known as the doctor bird. Males have two long black tail streamers and a red bill, and hover at flowers along the Blue Mountain trails.",
        headquartersLore = "Hovering beside misty highland blossoms along Blue Mountain Peak."
    ),
    WoodlandBoss(
        id = 52, name = "Coyote", colorPrimary = CampfireAmber, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_22_coyote_1024, midDrawable = R.drawable.boss_22_coyote_56, miniDrawable = R.drawable.boss_22_coyote_24,
        didYouKnow = "Its range stretches from Alaska all the way to Panama. At night in the Guatemalan highlands you might hear it yip and howl.",
        headquartersLore = "Trotting along the volcanic ash slopes below Acatenango's ridges."
    ),
    WoodlandBoss(
        id = 53, name = "Sloth", colorPrimary = SequenceGreen, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_53_sloth_1024, midDrawable = R.drawable.boss_53_sloth_56, miniDrawable = R.drawable.boss_53_sloth_24,
        didYouKnow = "It spends nearly its whole life hanging in trees and moves so slowly that algae can grow on its fur. It climbs down only about once a week.",
        headquartersLore = "Cradled high in coastal cecropia branches above Manuel Antonio Trails."
    ),
    WoodlandBoss(
        id = 54, name = "Jaguar", colorPrimary = TwoHeadedYellow, colorSecondary = EspressoInk,
        fullDrawable = R.drawable.boss_54_jaguar_1024, midDrawable = R.drawable.boss_54_jaguar_56, miniDrawable = R.drawable.boss_54_jaguar_24,
        didYouKnow = "The biggest cat in the Americas and a strong swimmer. Corcovado is one of its strongholds in Central America, but hikers very rarely see one.",
        headquartersLore = "Leaving deep pawprints beside wild Pacific beaches on Corcovado Traverse."
    ),
    WoodlandBoss(
        id = 55, name = "Quetzal", colorPrimary = SequenceGreen, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_55_quetzal_1024, midDrawable = R.drawable.boss_55_quetzal_56, miniDrawable = R.drawable.boss_55_quetzal_24,
        didYouKnow = "Males have shimmering green feathers and tail plumes longer than their bodies. The bird was sacred to the ancient Maya and Aztecs.",
        headquartersLore = "Perched in mossy Talamanca cloud-forest oaks along Quetzals Trail."
    ),
    WoodlandBoss(
        id = 56, name = "Toucan", colorPrimary = KeyOrange, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_56_toucan_1024, midDrawable = R.drawable.boss_56_toucan_56, miniDrawable = R.drawable.boss_56_toucan_24,
        didYouKnow = "Its huge bill is surprisingly light and helps it reach fruit on thin branches. Listen for its croaking call from the treetops of the lowland forest.",
        headquartersLore = "Calling from emerald Sierra Nevada treetops along the Lost City Trek."
    ),
    WoodlandBoss(
        id = 57, name = "Bear", colorPrimary = LifeArrowPink, colorSecondary = EspressoInk,
        fullDrawable = R.drawable.boss_06_bear_1024, midDrawable = R.drawable.boss_06_bear_56, miniDrawable = R.drawable.boss_06_bear_24,
        didYouKnow = "South America's only bear, named for the pale rings around its eyes. It lives in cloud forest and high grassland and eats mostly plants.",
        headquartersLore = "Foraging among high páramo bromeliads along the Cocuy Circuit."
    ),
    WoodlandBoss(
        id = 58, name = "Tortoise", colorPrimary = SequenceGreen, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_58_tortoise_1024, midDrawable = R.drawable.boss_58_tortoise_56, miniDrawable = R.drawable.boss_58_tortoise_24,
        didYouKnow = "It can live well over 100 years and weigh more than 200 kg (440 lb). Tortoises roam the slopes of Isabela's volcanoes.",
        headquartersLore = "Grazing slowly on highland grasses near Sierra Negra Volcano."
    ),
    WoodlandBoss(
        id = 59, name = "Fox", colorPrimary = TwinPurple, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_03_fox_1024, midDrawable = R.drawable.boss_03_fox_56, miniDrawable = R.drawable.boss_03_fox_24,
        didYouKnow = "The largest fox in South America. It hunts rabbits and rodents on the high grasslands around Cotopaxi.",
        headquartersLore = "Trotting across windy volcanic tussock grass near Cotopaxi Refuge."
    ),
    WoodlandBoss(
        id = 60, name = "Vicuña", colorPrimary = CampfireAmber, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_60_vicuna_1024, midDrawable = R.drawable.boss_60_vicuna_56, miniDrawable = R.drawable.boss_60_vicuna_24,
        didYouKnow = "A slender wild relative of the llama with the finest wool of any animal. Herds were brought back to Chimborazo, where they graze the high Andes.",
        headquartersLore = "Standing watchful beneath icy ridges on the approach to Chimborazo Refuge."
    ),
    WoodlandBoss(
        id = 61, name = "Cock-of-the-rock", colorPrimary = KeyOrange, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_61_cockrock_1024, midDrawable = R.drawable.boss_61_cockrock_56, miniDrawable = R.drawable.boss_61_cockrock_24,
        didYouKnow = "Peru's national bird. Males are bright orange-red with a round crest, and gather in the forest to display for females.",
        headquartersLore = "Flashing vivid orange plumage in misty cloud forests beside the Inca Trail."
    ),
    WoodlandBoss(
        id = 62, name = "Rabbit", colorPrimary = KeyOrange, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_16_rabbit_1024, midDrawable = R.drawable.boss_16_rabbit_56, miniDrawable = R.drawable.boss_16_rabbit_24,
        didYouKnow = "A rabbit-sized relative of the chinchilla with a long, curved tail. Look for it sunning itself on rocky slopes near Salkantay.",
        headquartersLore = "Basking atop granite moraine boulders along the Salkantay Trek."
    ),
    WoodlandBoss(
        id = 63, name = "Condor", colorPrimary = ScavengerBlue, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_63_condor_1024, midDrawable = R.drawable.boss_63_condor_56, miniDrawable = R.drawable.boss_63_condor_24,
        didYouKnow = "One of the largest flying birds in the world, with a wingspan up to about 3 m (10 ft). Colca Canyon is famous for watching condors rise on the morning air.",
        headquartersLore = "Soaring effortlessly on canyon thermals above the Colca Canyon Trek."
    ),
    WoodlandBoss(
        id = 64, name = "Eagle", colorPrimary = ScavengerBlue, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_20_eagle_1024, midDrawable = R.drawable.boss_20_eagle_56, miniDrawable = R.drawable.boss_20_eagle_24,
        didYouKnow = "A big raptor of the high Andes with broad wings and a black chest. It glides over the Cordillera Blanca hunting small mammals.",
        headquartersLore = "Circling glacial valleys beneath jagged peaks on the Santa Cruz Trek."
    ),
    WoodlandBoss(
        id = 65, name = "Owl", colorPrimary = TwoHeadedYellow, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_04_owl_1024, midDrawable = R.drawable.boss_04_owl_56, miniDrawable = R.drawable.boss_04_owl_24,
        didYouKnow = "White eyebrows and cheek patches look like spectacles. It hunts at night in the cloud forest and calls with a series of low hoots.",
        headquartersLore = "Calling from mossy Yungas cloud-forest branches along the Choro Trail."
    ),
    WoodlandBoss(
        id = 66, name = "Llama", colorPrimary = PrismCyan, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_66_llama_1024, midDrawable = R.drawable.boss_66_llama_56, miniDrawable = R.drawable.boss_66_llama_24,
        didYouKnow = "The Andes' pack animal for thousands of years, bred from the wild guanaco. On Isla del Sol, llamas graze among the island's stone terraces.",
        headquartersLore = "Grazing quietly beside ancient Lake Titicaca terraces on Isla del Sol Trail."
    ),
    WoodlandBoss(
        id = 67, name = "Maned Wolf", colorPrimary = KeyOrange, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_67_manedwolf_1024, midDrawable = R.drawable.boss_67_manedwolf_56, miniDrawable = R.drawable.boss_67_manedwolf_24,
        didYouKnow = "Neither a wolf nor a fox, it is South America's tallest wild canid and walks on very long legs. It roams the cerrado at dusk and eats fruit as well as small animals.",
        headquartersLore = "Stepping silently through golden cerrado grasslands in Chapada dos Veadeiros."
    ),
    WoodlandBoss(
        id = 68, name = "Howler Monkey", colorPrimary = LifeArrowPink, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_68_howler_1024, midDrawable = R.drawable.boss_68_howler_56, miniDrawable = R.drawable.boss_68_howler_24,
        didYouKnow = "Its booming howl can carry for kilometers through the Atlantic forest. It spends most of the day resting high in the trees.",
        headquartersLore = "Echoing through Atlantic cloud forest ridges along Petrópolis-Teresópolis."
    ),
    WoodlandBoss(
        id = 69, name = "Raccoon", colorPrimary = ScavengerBlue, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_01_raccoon_1024, midDrawable = R.drawable.boss_01_raccoon_56, miniDrawable = R.drawable.boss_01_raccoon_24,
        didYouKnow = "The crab-eating raccoon wades in streams and feels for food with its sensitive hands. Coatis, close relatives with long snouts, roam the Iguazú trails in groups.",
        headquartersLore = "Trotting along rainforest boardwalks misted by Iguazú Falls Circuits."
    ),
    WoodlandBoss(
        id = 70, name = "Skunk", colorPrimary = TwinPurple, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_12_skunk_1024, midDrawable = R.drawable.boss_12_skunk_56, miniDrawable = R.drawable.boss_12_skunk_24,
        didYouKnow = "It digs for grubs with a long, pig-like snout. Like other skunks, it warns first and sprays only as a last resort.",
        headquartersLore = "Rooting through monkey-puzzle groves on the slopes of Villarrica Volcano."
    ),
    WoodlandBoss(
        id = 71, name = "Otter", colorPrimary = PrismCyan, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_15_otter_1024, midDrawable = R.drawable.boss_15_otter_56, miniDrawable = R.drawable.boss_15_otter_24,
        didYouKnow = "An endangered otter that lives in the rivers and along the coasts of southern Chile, hunting fish and crabs.",
        headquartersLore = "Gliding through clear Valdivian fjord rivers beside Pumalín Trails."
    ),
    WoodlandBoss(
        id = 72, name = "Deer", colorPrimary = SequenceGreen, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_18_deer_1024, midDrawable = R.drawable.boss_18_deer_56, miniDrawable = R.drawable.boss_18_deer_24,
        didYouKnow = "Chile's national animal, a stocky Andean deer that appears on the country's coat of arms. Only a small number remain, so a sighting is special.",
        headquartersLore = "Stepping carefully across high lenga ridges on the Cerro Castillo Trek."
    ),
    WoodlandBoss(
        id = 73, name = "Hawk", colorPrimary = TwoHeadedYellow, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_11_hawk_1024, midDrawable = R.drawable.boss_11_hawk_56, miniDrawable = R.drawable.boss_11_hawk_24,
        didYouKnow = "Also called the variable hawk, it is one of the most common birds of prey in Patagonia. Watch for it perched on posts and soaring over open steppe.",
        headquartersLore = "Riding fierce Patagonian gusts below Fitz Roy spires on the Fitz Roy Trek."
    ),
    WoodlandBoss(
        id = 74, name = "Mountain Lion", colorPrimary = TwoHeadedYellow, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_19_cougar_1024, midDrawable = R.drawable.boss_19_cougar_56, miniDrawable = R.drawable.boss_19_cougar_24,
        didYouKnow = "The pumas of Torres del Paine are famous for hunting guanacos in the open, and hikers sometimes see them in daylight.",
        headquartersLore = "Prowling golden Patagonian steppe ridges overlooking the W Trek."
    ),
    WoodlandBoss(
        id = 75, name = "Woodpecker", colorPrimary = KeyOrange, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_24_woodpecker_1024, midDrawable = R.drawable.boss_24_woodpecker_56, miniDrawable = R.drawable.boss_24_woodpecker_24,
        didYouKnow = "The largest woodpecker in South America. Males have a bright red head and crest, and they drum on old southern beech trees in Tierra del Fuego.",
        headquartersLore = "Drumming loudly on sub-Antarctic southern beech trees along Dientes de Navarino."
    )
)

// African woodland bosses.
val AFRICA_WOODLAND_BOSSES = listOf(
    WoodlandBoss(
        id = 76, name = "Macaque", colorPrimary = PrismCyan, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_76_macaque_1024, midDrawable = R.drawable.boss_76_macaque_56, miniDrawable = R.drawable.boss_76_macaque_24,
        didYouKnow = "Africa's only wild monkey north of the Sahara. Troops live in the cedar forests and gorges of the Atlas and beg for snacks near Ouzoud Falls.",
        headquartersLore = "Perching on mossy Atlas cedar boughs overlooking the spray of Ouzoud Falls."
    ),
    WoodlandBoss(
        id = 77, name = "Fox", colorPrimary = TwinPurple, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_03_fox_1024, midDrawable = R.drawable.boss_03_fox_56, miniDrawable = R.drawable.boss_03_fox_24,
        didYouKnow = "The smallest fox in the world, with ears almost as long as its body. It sleeps in sand burrows by day and hunts in the Sahara's dunes at night.",
        headquartersLore = "Listening with oversized ears across wind-sculpted Erg Chebbi Dunes at dusk."
    ),
    WoodlandBoss(
        id = 78, name = "Ibex", colorPrimary = SequenceGreen, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_43_ibex_1024, midDrawable = R.drawable.boss_43_ibex_56, miniDrawable = R.drawable.boss_43_ibex_24,
        didYouKnow = "Males carry long, ridged horns that curve back over their shoulders. Herds climb the granite cliffs around Mount Sinai at dawn and dusk.",
        headquartersLore = "Balancing effortlessly along sun-warmed granite ledges near Mount Sinai."
    ),
    WoodlandBoss(
        id = 79, name = "Gelada", colorPrimary = KeyOrange, colorSecondary = EspressoInk,
        fullDrawable = R.drawable.boss_79_gelada_1024, midDrawable = R.drawable.boss_79_gelada_56, miniDrawable = R.drawable.boss_79_gelada_24,
        didYouKnow = "The only grass-eating monkey. The red patch on its chest earned it the name bleeding-heart baboon, and big troops graze the Simien cliff edges.",
        headquartersLore = "Grazing highland tussocks above misty escarpments on the Simien Mountains Trek."
    ),
    WoodlandBoss(
        id = 80, name = "Wolf", colorPrimary = PrismCyan, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_07_wolf_1024, midDrawable = R.drawable.boss_07_wolf_56, miniDrawable = R.drawable.boss_07_wolf_24,
        didYouKnow = "Africa's rarest canine, with fewer than 500 left. It hunts giant mole-rats in the high grasslands of the Bale Mountains.",
        headquartersLore = "Trotting quietly through Afro-alpine moorland on the Bale Mountains Trek."
    ),
    WoodlandBoss(
        id = 81, name = "Chameleon", colorPrimary = SequenceGreen, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_81_chameleon_1024, midDrawable = R.drawable.boss_81_chameleon_56, miniDrawable = R.drawable.boss_81_chameleon_24,
        didYouKnow = "A slow cloud-forest climber with three horns on the male's head. It lives only in the Rwenzori Mountains, which the Greeks called the Mountains of the Moon.",
        headquartersLore = "Gripping giant heather branches in cloud mist along Rwenzori Central Circuit."
    ),
    WoodlandBoss(
        id = 82, name = "Gorilla", colorPrimary = TwinPurple, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_82_gorilla_1024, midDrawable = R.drawable.boss_82_gorilla_56, miniDrawable = R.drawable.boss_82_gorilla_24,
        didYouKnow = "The largest living primate. About half of the world's mountain gorillas live in Bwindi, and trekkers may spend one hour with a family.",
        headquartersLore = "Resting calmly among emerald ferns deep inside the Bwindi Gorilla Trek."
    ),
    WoodlandBoss(
        id = 83, name = "Chimpanzee", colorPrimary = KeyOrange, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_83_chimpanzee_1024, midDrawable = R.drawable.boss_83_chimpanzee_56, miniDrawable = R.drawable.boss_83_chimpanzee_24,
        didYouKnow = "Our closest living relative. Nyungwe's forest holds hundreds of chimpanzees, and hikers sometimes hear their pant-hoots echo through the trees.",
        headquartersLore = "Swinging across ancient canopy vines high above Nyungwe Forest Trails."
    ),
    WoodlandBoss(
        id = 84, name = "Bison", colorPrimary = CampfireAmber, colorSecondary = EspressoInk,
        fullDrawable = R.drawable.boss_34_bison_1024, midDrawable = R.drawable.boss_34_bison_56, miniDrawable = R.drawable.boss_34_bison_24,
        didYouKnow = "A heavy, curved-horned grazer that is among Africa's most dangerous animals. Herds feed in the bamboo and forest on the lower slopes of Mount Kenya.",
        headquartersLore = "Foraging through montane bamboo clearings along Mount Kenya Traverse."
    ),
    WoodlandBoss(
        id = 85, name = "Giraffe", colorPrimary = TwoHeadedYellow, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_85_giraffe_1024, midDrawable = R.drawable.boss_85_giraffe_56, miniDrawable = R.drawable.boss_85_giraffe_24,
        didYouKnow = "The tallest land animal, at up to 5.5 m (18 ft). In Hell's Gate you can walk among giraffes and zebras on foot, which is rare in East African parks.",
        headquartersLore = "Browsing acacia crowns beside volcanic cliffs above Hell's Gate Gorge."
    ),
    WoodlandBoss(
        id = 86, name = "Colobus", colorPrimary = ScavengerBlue, colorSecondary = EspressoInk,
        fullDrawable = R.drawable.boss_86_colobus_1024, midDrawable = R.drawable.boss_86_colobus_56, miniDrawable = R.drawable.boss_86_colobus_24,
        didYouKnow = "A long-tailed monkey with a white cape and tail tuft. It lives in the rainforest on Kilimanjaro's lower slopes and rarely comes down from the trees.",
        headquartersLore = "Leaping between moss-draped figs on the rainforest start of Kilimanjaro Machame Route."
    ),
    WoodlandBoss(
        id = 87, name = "Tortoise", colorPrimary = SequenceGreen, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_58_tortoise_1024, midDrawable = R.drawable.boss_58_tortoise_56, miniDrawable = R.drawable.boss_58_tortoise_24,
        didYouKnow = "One of the longest-lived animals on Earth, with some over 150 years old. On Curieuse Island, tortoises wander freely across the trails.",
        headquartersLore = "Ambling slowly beneath takamaka shade along the Curieuse Island Trail."
    ),
    WoodlandBoss(
        id = 88, name = "Lemur", colorPrimary = LifeArrowPink, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_88_lemur_1024, midDrawable = R.drawable.boss_88_lemur_56, miniDrawable = R.drawable.boss_88_lemur_24,
        didYouKnow = "Its striped black-and-white tail is held high like a flag. Troops sunbathe and hop across the sandstone canyons of Isalo.",
        headquartersLore = "Sunning itself with raised striped tail along the Isalo Canyons Trek."
    ),
    WoodlandBoss(
        id = 89, name = "Hawk", colorPrimary = TwoHeadedYellow, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_11_hawk_1024, midDrawable = R.drawable.boss_11_hawk_56, miniDrawable = R.drawable.boss_11_hawk_24,
        didYouKnow = "Réunion's only native bird of prey, with about 100 pairs left. It drifts over the high forests and cirques of the island, hunting small birds and rats.",
        headquartersLore = "Gliding silently across steep green amphitheaters on the Mafate Cirque Trek."
    ),
    WoodlandBoss(
        id = 90, name = "Bat", colorPrimary = LifeArrowPink, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_23_bat_1024, midDrawable = R.drawable.boss_23_bat_56, miniDrawable = R.drawable.boss_23_bat_24,
        didYouKnow = "A large fruit bat with a wingspan over 80 cm (31 in). It roosts in the gorge forest by day and flies out to feed on fruit at dusk.",
        headquartersLore = "Wheeling over emerald ridge canopies at twilight above Black River Gorges Trails."
    ),
    WoodlandBoss(
        id = 91, name = "Hippo", colorPrimary = CampfireAmber, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_91_hippo_1024, midDrawable = R.drawable.boss_91_hippo_56, miniDrawable = R.drawable.boss_91_hippo_24,
        didYouKnow = "Heavy and fast on land despite its size. It spends the day in the Zambezi and comes out at night to graze, and it kills more people in Africa than lions do.",
        headquartersLore = "Surfacing in calm Zambezi eddies upstream from the spray of Victoria Falls Trail."
    ),
    WoodlandBoss(
        id = 92, name = "Elephant", colorPrimary = ScavengerBlue, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_92_elephant_1024, midDrawable = R.drawable.boss_92_elephant_56, miniDrawable = R.drawable.boss_92_elephant_24,
        didYouKnow = "The largest land animal on Earth, weighing up to 6,000 kg (13,000 lb). Herds cross the Okavango Delta's channels, wading and swimming between islands.",
        headquartersLore = "Wading steadily through sunlit papyrus channels along Okavango Delta Walk."
    ),
    WoodlandBoss(
        id = 93, name = "Oryx", colorPrimary = TwoHeadedYellow, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_93_oryx_1024, midDrawable = R.drawable.boss_93_oryx_56, miniDrawable = R.drawable.boss_93_oryx_24,
        didYouKnow = "A desert antelope with long, straight horns and a black-and-white face mask. It can survive for days without drinking, and crosses the Namib dunes at dawn.",
        headquartersLore = "Silhouetted against apricot sand ridges near Big Daddy Dune at sunrise."
    ),
    WoodlandBoss(
        id = 94, name = "Zebra", colorPrimary = SequenceGreen, colorSecondary = EspressoInk,
        fullDrawable = R.drawable.boss_94_zebra_1024, midDrawable = R.drawable.boss_94_zebra_56, miniDrawable = R.drawable.boss_94_zebra_24,
        didYouKnow = "A zebra with a dewlap under its throat and no stripes on its belly. Small herds climb the rocky slopes above Fish River Canyon.",
        headquartersLore = "Pick-stepping along rocky canyon rims high above Fish River Canyon."
    ),
    WoodlandBoss(
        id = 95, name = "Lion", colorPrimary = KeyOrange, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_95_lion_1024, midDrawable = R.drawable.boss_95_lion_56, miniDrawable = R.drawable.boss_95_lion_24,
        didYouKnow = "The only big cat that lives in groups. On Kruger's guided wilderness trails, lions are heard more often than seen, but a lucky hiker may spot one.",
        headquartersLore = "Resting beneath leadwood shade in bushveld crossed by Kruger Wilderness Trails."
    ),
    WoodlandBoss(
        id = 96, name = "Eagle", colorPrimary = ScavengerBlue, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_20_eagle_1024, midDrawable = R.drawable.boss_20_eagle_56, miniDrawable = R.drawable.boss_20_eagle_24,
        didYouKnow = "A black eagle with a white V on its back that hunts rock hyraxes along the Drakensberg cliffs. A pair can stay together for life.",
        headquartersLore = "Patrolling sheer basalt amphitheater walls along the Drakensberg Traverse."
    ),
    WoodlandBoss(
        id = 97, name = "Otter", colorPrimary = PrismCyan, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_15_otter_1024, midDrawable = R.drawable.boss_15_otter_56, miniDrawable = R.drawable.boss_15_otter_24,
        didYouKnow = "It has no claws on its front paws and uses its sensitive fingers to feel for crabs on the rocks. Look for it along the Otter Trail's rocky shore.",
        headquartersLore = "Slipping into foaming Indian Ocean tidal pools along the rugged Otter Trail."
    ),
    WoodlandBoss(
        id = 98, name = "Leopard", colorPrimary = TwoHeadedYellow, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_98_leopard_1024, midDrawable = R.drawable.boss_98_leopard_56, miniDrawable = R.drawable.boss_98_leopard_24,
        didYouKnow = "A smaller, shyer leopard than those of the savannas. It hunts at night across the rocky Cederberg, so a sighting is rare and well worth bragging about.",
        headquartersLore = "Stealthily crossing weathered orange sandstone slabs by Wolfberg Cracks & Arch."
    ),
    WoodlandBoss(
        id = 99, name = "Ostrich", colorPrimary = LifeArrowPink, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_99_ostrich_1024, midDrawable = R.drawable.boss_99_ostrich_56, miniDrawable = R.drawable.boss_99_ostrich_24,
        didYouKnow = "The largest and heaviest bird, and the fastest on two legs at about 70 km/h (43 mph). Flocks roam the fynbos around the Cape of Good Hope.",
        headquartersLore = "Striding through windswept coastal fynbos along the Cape of Good Hope Trail."
    ),
    WoodlandBoss(
        id = 100, name = "Lynx", colorPrimary = KeyOrange, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_10_lynx_1024, midDrawable = R.drawable.boss_10_lynx_56, miniDrawable = R.drawable.boss_10_lynx_24,
        didYouKnow = "A tufted-eared cat that can leap 3 m (10 ft) to catch a bird in flight. It still lives in Table Mountain National Park, but mostly hides at night.",
        headquartersLore = "Crouching silently amid silver-tree fynbos slopes high on Table Mountain."
    )
)

// Asian woodland bosses.
val ASIA_WOODLAND_BOSSES = listOf(
    WoodlandBoss(
        id = 101, name = "Boar", colorPrimary = ScavengerBlue, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_08_boar_1024, midDrawable = R.drawable.boss_08_boar_56, miniDrawable = R.drawable.boss_08_boar_24,
        didYouKnow = "A sturdy, bristly forager that roots through the pine forest for acorns and tubers. Look for torn-up ground beside the Lycian Way, and hear it before you see it.",
        headquartersLore = "Rooting beneath Mediterranean umbrella pines along Turkey's rugged Lycian coast."
    ),
    WoodlandBoss(
        id = 102, name = "Tur", colorPrimary = KeyOrange, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_102_tur_1024, midDrawable = R.drawable.boss_102_tur_56, miniDrawable = R.drawable.boss_102_tur_24,
        didYouKnow = "A wild goat with thick, curved horns that lives above the tree line. Herds climb the steep cliffs of the Kazbegi mountains.",
        headquartersLore = "Balancing effortlessly along sheer basalt crags above Gergeti Trinity."
    ),
    WoodlandBoss(
        id = 103, name = "Ibex", colorPrimary = SequenceGreen, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_43_ibex_1024, midDrawable = R.drawable.boss_43_ibex_56, miniDrawable = R.drawable.boss_43_ibex_24,
        didYouKnow = "Males carry long, ridged horns that curve back over their shoulders. Herds balance on the sandstone cliffs above Wadi Mujib's canyon.",
        headquartersLore = "Silhouetted against crimson sandstone rims high over the Wadi Mujib gorge."
    ),
    WoodlandBoss(
        id = 104, name = "Tahr", colorPrimary = TwinPurple, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_104_tahr_1024, midDrawable = R.drawable.boss_104_tahr_56, miniDrawable = R.drawable.boss_104_tahr_24,
        didYouKnow = "A rare mountain goat that clings to the cliff faces of Oman's Hajar Mountains. Fewer than 2,000 remain in the wild.",
        headquartersLore = "Stepping lightly across limestone ledges above the Jebel Shams Balcony Walk."
    ),
    WoodlandBoss(
        id = 105, name = "Pika", colorPrimary = LifeArrowPink, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_105_pika_1024, midDrawable = R.drawable.boss_105_pika_56, miniDrawable = R.drawable.boss_105_pika_24,
        didYouKnow = "A small, round, tailless relative of the rabbit. It whistles from the boulders near Ala-Kul and stacks dried grass to eat through the winter.",
        headquartersLore = "Calling from mossy granite talus slopes below glacial Lake Ala-Kul."
    ),
    WoodlandBoss(
        id = 106, name = "Markhor", colorPrimary = CampfireAmber, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_106_markhor_1024, midDrawable = R.drawable.boss_106_markhor_56, miniDrawable = R.drawable.boss_106_markhor_24,
        didYouKnow = "Pakistan's national animal, with spiral horns that twist like a corkscrew. It lives on steep, rocky slopes in the Karakoram.",
        headquartersLore = "Surveying the Baltoro Glacier approaches from sheer Karakoram ridges."
    ),
    WoodlandBoss(
        id = 107, name = "Snow Leopard", colorPrimary = PrismCyan, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_107_snowleopard_1024, midDrawable = R.drawable.boss_107_snowleopard_56, miniDrawable = R.drawable.boss_107_snowleopard_24,
        didYouKnow = "The ghost of the mountains, with a long tail it wraps around itself for warmth. A sighting on the Markha trail is rare and unforgettable.",
        headquartersLore = "Padding silently along snowy ridgelines high above Ladakh's Markha Valley."
    ),
    WoodlandBoss(
        id = 108, name = "Yak", colorPrimary = ScavengerBlue, colorSecondary = EspressoInk,
        fullDrawable = R.drawable.boss_108_yak_1024, midDrawable = R.drawable.boss_108_yak_56, miniDrawable = R.drawable.boss_108_yak_24,
        didYouKnow = "Shaggy cold-weather cattle that carry loads along the Everest Base Camp trail. Wild yaks live higher up and can survive at altitudes above 6,000 m (19,700 ft).",
        headquartersLore = "Plodding steadily across wind-swept moraines toward Everest Base Camp."
    ),
    WoodlandBoss(
        id = 109, name = "Red Panda", colorPrimary = KeyOrange, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_109_redpanda_1024, midDrawable = R.drawable.boss_109_redpanda_56, miniDrawable = R.drawable.boss_109_redpanda_24,
        didYouKnow = "A tree-climbing animal with a ringed tail and reddish fur that eats mostly bamboo. It lives in the forests of the Langtang valley and is shy and rarely seen.",
        headquartersLore = "Curled calmly in mossy rhododendron branches above the Langtang river."
    ),
    WoodlandBoss(
        id = 110, name = "Monal", colorPrimary = TwinPurple, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_110_monal_1024, midDrawable = R.drawable.boss_110_monal_56, miniDrawable = R.drawable.boss_110_monal_24,
        didYouKnow = "Nepal's national bird, with shimmering blue, green and copper plumage. Males flash their colors on steep forest slopes around the Manaslu valley.",
        headquartersLore = "Glistening in iridescent copper and emerald along the Manaslu Circuit."
    ),
    WoodlandBoss(
        id = 111, name = "Wolf", colorPrimary = PrismCyan, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_07_wolf_1024, midDrawable = R.drawable.boss_07_wolf_56, miniDrawable = R.drawable.boss_07_wolf_24,
        didYouKnow = "A pale, woolly-coated wolf that lives above 4,000 m (13,000 ft) in the Himalaya. It hunts blue sheep and marmots along the high Annapurna valleys.",
        headquartersLore = "Trotting effortlessly across arid high passes along the Annapurna Circuit."
    ),
    WoodlandBoss(
        id = 112, name = "Blue Sheep", colorPrimary = ScavengerBlue, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_112_bluesheep_1024, midDrawable = R.drawable.boss_112_bluesheep_56, miniDrawable = R.drawable.boss_112_bluesheep_24,
        didYouKnow = "A gray-blue mountain sheep that clambers over steep slopes in big herds. It is the favorite prey of the snow leopard.",
        headquartersLore = "Grazing sure-footed along steep scree walls above Annapurna Base Camp."
    ),
    WoodlandBoss(
        id = 113, name = "Takin", colorPrimary = CampfireAmber, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_113_takin_1024, midDrawable = R.drawable.boss_113_takin_56, miniDrawable = R.drawable.boss_113_takin_24,
        didYouKnow = "Bhutan's national animal, which looks like a cross between a goat and an ox. Its thick golden coat protects it from the cold on the high Himalayan slopes.",
        headquartersLore = "Browsing bamboo thickets in the misty valleys along Bhutan's Snowman Trek."
    ),
    WoodlandBoss(
        id = 114, name = "Leopard", colorPrimary = TwoHeadedYellow, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_98_leopard_1024, midDrawable = R.drawable.boss_98_leopard_56, miniDrawable = R.drawable.boss_98_leopard_24,
        didYouKnow = "The island's top predator, found only in Sri Lanka. At Horton Plains it hunts sambar deer and rarely shows itself to hikers.",
        headquartersLore = "Stepping quietly out of misty cloud forest onto the plains near World's End."
    ),
    WoodlandBoss(
        id = 115, name = "Tiger", colorPrimary = KeyOrange, colorSecondary = EspressoInk,
        fullDrawable = R.drawable.boss_115_tiger_1024, midDrawable = R.drawable.boss_115_tiger_56, miniDrawable = R.drawable.boss_115_tiger_24,
        didYouKnow = "The largest cat in the world, with a unique stripe pattern on every animal. Periyar's forests are home to tigers, but they are shy, so a sighting is rare.",
        headquartersLore = "Slipping silently through tall lakeside elephant grass in Periyar."
    ),
    WoodlandBoss(
        id = 116, name = "Orangutan", colorPrimary = CampfireAmber, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_116_orangutan_1024, midDrawable = R.drawable.boss_116_orangutan_56, miniDrawable = R.drawable.boss_116_orangutan_24,
        didYouKnow = "Its name means person of the forest in Malay. Orangutans build a new leaf nest in the trees every night.",
        headquartersLore = "Swinging effortlessly through mossy canopy branches below Mount Kinabalu."
    ),
    WoodlandBoss(
        id = 117, name = "Komodo", colorPrimary = SequenceGreen, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_117_komodo_1024, midDrawable = R.drawable.boss_117_komodo_56, miniDrawable = R.drawable.boss_117_komodo_24,
        didYouKnow = "The largest lizard on Earth, up to 3 m (10 ft) long. It lives on only a handful of Indonesian islands, including Padar and Komodo.",
        headquartersLore = "Basking heavily across warm volcanic savannah paths below Padar Island ridges."
    ),
    WoodlandBoss(
        id = 118, name = "Asian Elephant", colorPrimary = PrismCyan, colorSecondary = EspressoInk,
        fullDrawable = R.drawable.boss_118_asianelephant_1024, midDrawable = R.drawable.boss_118_asianelephant_56, miniDrawable = R.drawable.boss_118_asianelephant_24,
        didYouKnow = "Smaller-eared than its African cousin, with a rounded back. Herds visit the streams and waterfalls of Khao Yai, so stay quiet and keep your distance.",
        headquartersLore = "Crossing misty jungle clearings near Khao Yai's roaring waterfalls."
    ),
    WoodlandBoss(
        id = 119, name = "Serow", colorPrimary = LifeArrowPink, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_119_serow_1024, midDrawable = R.drawable.boss_119_serow_56, miniDrawable = R.drawable.boss_119_serow_24,
        didYouKnow = "A goat-antelope with a mane and short, curved horns. It sticks to steep, misty slopes and rocky ridges around Fansipan.",
        headquartersLore = "Pausing alertly amid dwarf bamboo and granite ridges near Fansipan's peak."
    ),
    WoodlandBoss(
        id = 120, name = "Snub-nosed Monkey", colorPrimary = TwinPurple, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_120_snubnosed_1024, midDrawable = R.drawable.boss_120_snubnosed_56, miniDrawable = R.drawable.boss_120_snubnosed_24,
        didYouKnow = "A rare monkey with a pink upturned nose and black-and-white fur. It lives at 3,000 to 4,500 m (9,800 to 14,800 ft) in Yunnan, higher than almost any other primate.",
        headquartersLore = "Peering down from fir branches above the foaming Jinsha River gorge."
    ),
    WoodlandBoss(
        id = 121, name = "Giant Panda", colorPrimary = SequenceGreen, colorSecondary = EspressoInk,
        fullDrawable = R.drawable.boss_121_giantpanda_1024, midDrawable = R.drawable.boss_121_giantpanda_56, miniDrawable = R.drawable.boss_121_giantpanda_24,
        didYouKnow = "Pandas eat bamboo for up to 14 hours a day. The Qinling Mountains are home to a unique subspecies with a brown-and-white coat.",
        headquartersLore = "Munching crisp bamboo stems in mist-wrapped Qinling mountain valleys."
    ),
    WoodlandBoss(
        id = 122, name = "Bear", colorPrimary = LifeArrowPink, colorSecondary = EspressoInk,
        fullDrawable = R.drawable.boss_06_bear_1024, midDrawable = R.drawable.boss_06_bear_56, miniDrawable = R.drawable.boss_06_bear_24,
        didYouKnow = "Taiwan's only bear, with a white V-shaped mark on its chest. It lives deep in the forests around Yushan and is extremely shy.",
        headquartersLore = "Foraging quietly through subalpine hemlock groves along Yushan's slopes."
    ),
    WoodlandBoss(
        id = 123, name = "Deer", colorPrimary = SequenceGreen, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_18_deer_1024, midDrawable = R.drawable.boss_18_deer_56, miniDrawable = R.drawable.boss_18_deer_24,
        didYouKnow = "A small, graceful deer that lives in the forests and meadows around Hallasan. Males grow short three-pronged antlers and shed them each winter.",
        headquartersLore = "Stepping softly through azalea meadows high on volcanic Hallasan."
    ),
    WoodlandBoss(
        id = 124, name = "Macaque", colorPrimary = PrismCyan, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_76_macaque_1024, midDrawable = R.drawable.boss_76_macaque_56, miniDrawable = R.drawable.boss_76_macaque_24,
        didYouKnow = "The snow monkey, the most northerly monkey in the world. Troops live in the forests of the Kii Mountains and keep warm in winter by soaking in hot springs.",
        headquartersLore = "Grooming calmly beside ancient moss-covered stone lanterns along the Kumano Kodo."
    ),
    WoodlandBoss(
        id = 125, name = "Fox", colorPrimary = TwinPurple, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_03_fox_1024, midDrawable = R.drawable.boss_03_fox_56, miniDrawable = R.drawable.boss_03_fox_24,
        didYouKnow = "In Japan it is the kitsune, a clever messenger in folklore. Foxes live on the lower slopes of Mount Fuji and hunt at dawn and dusk.",
        headquartersLore = "Trotting quietly along volcanic ash paths at dawn near Mount Fuji."
    )
)

// Oceania woodland bosses.
val OCEANIA_WOODLAND_BOSSES = listOf(
    WoodlandBoss(
        id = 126, name = "Seal", colorPrimary = ScavengerBlue, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_126_seal_1024, midDrawable = R.drawable.boss_126_seal_56, miniDrawable = R.drawable.boss_126_seal_24,
        didYouKnow = "The largest seal on Earth, with males up to 4 m (13 ft) long and 3,000 kg (6,600 lb). Colonies crowd the beaches of South Georgia, where hikers must keep a few meters away.",
        headquartersLore = "Bellowing across windswept tussock beaches beside the Shackleton Walk."
    ),
    WoodlandBoss(
        id = 127, name = "Penguin", colorPrimary = PrismCyan, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_127_penguin_1024, midDrawable = R.drawable.boss_127_penguin_56, miniDrawable = R.drawable.boss_127_penguin_24,
        didYouKnow = "The second-largest penguin, with bright orange patches on its neck. Thousands gather at Volunteer Point, standing on their feet to keep a single egg warm.",
        headquartersLore = "Standing upright in bustling golden-collared rookeries near Volunteer Point."
    ),
    WoodlandBoss(
        id = 128, name = "Hawk", colorPrimary = TwoHeadedYellow, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_11_hawk_1024, midDrawable = R.drawable.boss_11_hawk_56, miniDrawable = R.drawable.boss_11_hawk_24,
        didYouKnow = "A broad-winged hawk found only in the Azores. It circles above Pico's lava slopes and the island's crater rim.",
        headquartersLore = "Soaring on mid-Atlantic updrafts around the basalt cone of Mount Pico."
    ),
    WoodlandBoss(
        id = 129, name = "Frigatebird", colorPrimary = TwinPurple, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_129_frigatebird_1024, midDrawable = R.drawable.boss_129_frigatebird_56, miniDrawable = R.drawable.boss_129_frigatebird_24,
        didYouKnow = "A seabird with a 2 m (7 ft) wingspan that steals fish from other birds in flight. Males puff out a red throat pouch to attract a mate over the Rapa Nui coast.",
        headquartersLore = "Gliding effortlessly above sheer volcanic cliffs along Rano Kau Crater Rim."
    ),
    WoodlandBoss(
        id = 130, name = "Seal", colorPrimary = ScavengerBlue, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_126_seal_1024, midDrawable = R.drawable.boss_126_seal_56, miniDrawable = R.drawable.boss_126_seal_24,
        didYouKnow = "One of the rarest seals on Earth, found only in Hawaii. Seals rest on the beaches along the Na Pali Coast, and hikers must stay well away.",
        headquartersLore = "Basking peacefully on sun-warmed sands below the emerald cliffs of the Kalalau Trail."
    ),
    WoodlandBoss(
        id = 131, name = "Nene", colorPrimary = CampfireAmber, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_131_nene_1024, midDrawable = R.drawable.boss_131_nene_56, miniDrawable = R.drawable.boss_131_nene_24,
        didYouKnow = "Hawaii's state bird and one of the world's rarest geese. Half-webbed feet let it walk across the rough lava slopes of Haleakalā.",
        headquartersLore = "Stepping nimbly across rust-red cinder slopes beside Sliding Sands Trail."
    ),
    WoodlandBoss(
        id = 132, name = "Iguana", colorPrimary = SequenceGreen, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_132_iguana_1024, midDrawable = R.drawable.boss_132_iguana_56, miniDrawable = R.drawable.boss_132_iguana_24,
        didYouKnow = "A bright green lizard with pale bands, found only in Fiji. It clings to branches in the forest above Lavena's coast.",
        headquartersLore = "Clinging calmly to sunlit coastal hibiscus leaves above the Lavena Coastal Walk."
    ),
    WoodlandBoss(
        id = 133, name = "Bat", colorPrimary = LifeArrowPink, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_23_bat_1024, midDrawable = R.drawable.boss_23_bat_56, miniDrawable = R.drawable.boss_23_bat_24,
        didYouKnow = "A fruit bat with a wingspan close to 1 m (3 ft). It roosts in the forest on Tanna and flies at dusk over Mount Yasur's glow.",
        headquartersLore = "Silhouetted at twilight against the ember sky rising from Mount Yasur."
    ),
    WoodlandBoss(
        id = 134, name = "Bird-of-paradise", colorPrimary = KeyOrange, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_134_birdofparadise_1024, midDrawable = R.drawable.boss_134_birdofparadise_56, miniDrawable = R.drawable.boss_134_birdofparadise_24,
        didYouKnow = "Males have feather plumes in orange and red that they fan out in a dancing display. It is the national bird of Papua New Guinea.",
        headquartersLore = "Displaying cascading flame-gold plumes high in mossy ridges above the Kokoda Track."
    ),
    WoodlandBoss(
        id = 135, name = "Owl", colorPrimary = TwoHeadedYellow, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_04_owl_1024, midDrawable = R.drawable.boss_04_owl_56, miniDrawable = R.drawable.boss_04_owl_24,
        didYouKnow = "New Zealand's only surviving native owl, named for its call. It hunts moths and beetles in the forests around Tongariro at night.",
        headquartersLore = "Calling softly from twisted beech branches along the Tongariro North Circuit."
    ),
    WoodlandBoss(
        id = 136, name = "Kiwi", colorPrimary = TwinPurple, colorSecondary = EspressoInk,
        fullDrawable = R.drawable.boss_136_kiwi_1024, midDrawable = R.drawable.boss_136_kiwi_56, miniDrawable = R.drawable.boss_136_kiwi_24,
        didYouKnow = "A flightless bird that sniffs out worms with its nostrils at the tip of its beak. It lives in the forests of Kahurangi and is active at night.",
        headquartersLore = "Probing mossy rainforest leaf litter at dusk beside the Heaphy Track."
    ),
    WoodlandBoss(
        id = 137, name = "Dolphin", colorPrimary = PrismCyan, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_137_dolphin_1024, midDrawable = R.drawable.boss_137_dolphin_56, miniDrawable = R.drawable.boss_137_dolphin_24,
        didYouKnow = "A social, curious dolphin that hunts in the waters off the Abel Tasman coast in small pods. Look for fins from the beach lookouts.",
        headquartersLore = "Arcing playfully across turquoise coves below the Abel Tasman Coast Track."
    ),
    WoodlandBoss(
        id = 138, name = "Kea", colorPrimary = SequenceGreen, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_138_kea_1024, midDrawable = R.drawable.boss_138_kea_56, miniDrawable = R.drawable.boss_138_kea_24,
        didYouKnow = "The world's only alpine parrot, cheeky enough to unzip backpacks and steal gear at Routeburn huts. It is smart and curious, and it is protected.",
        headquartersLore = "Inspecting alpine hut roofs with olive-green feathers along the Routeburn Track."
    ),
    WoodlandBoss(
        id = 139, name = "Blue Duck", colorPrimary = ScavengerBlue, colorSecondary = EspressoInk,
        fullDrawable = R.drawable.boss_139_blueduck_1024, midDrawable = R.drawable.boss_139_blueduck_56, miniDrawable = R.drawable.boss_139_blueduck_24,
        didYouKnow = "A slate-blue duck that lives in fast mountain rivers and feeds on insects. It is found only in New Zealand, and the Milford valley is one of its homes.",
        headquartersLore = "Riding foaming glacial cascades in clear river pools beside the Milford Track."
    ),
    WoodlandBoss(
        id = 140, name = "Takahē", colorPrimary = PrismCyan, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_140_takahe_1024, midDrawable = R.drawable.boss_140_takahe_56, miniDrawable = R.drawable.boss_140_takahe_24,
        didYouKnow = "A big flightless blue-green bird with a red bill, once thought extinct until it was rediscovered in Fiordland in 1948. About 500 remain.",
        headquartersLore = "Striding through golden snow-tussock basins on the edges of the Kepler Track."
    ),
    WoodlandBoss(
        id = 141, name = "Wombat", colorPrimary = CampfireAmber, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_141_wombat_1024, midDrawable = R.drawable.boss_141_wombat_56, miniDrawable = R.drawable.boss_141_wombat_24,
        didYouKnow = "A stout, burrowing marsupial with a backward-facing pouch and cube-shaped droppings. Look for wombats grazing around Cradle Mountain at dusk.",
        headquartersLore = "Munching button-grass tufts on misty alpine boardwalks along the Overland Track."
    ),
    WoodlandBoss(
        id = 142, name = "Devil", colorPrimary = TwinPurple, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_142_devil_1024, midDrawable = R.drawable.boss_142_devil_56, miniDrawable = R.drawable.boss_142_devil_24,
        didYouKnow = "The largest meat-eating marsupial, known for its loud screech and powerful bite. It lives only in Tasmania and hunts at night.",
        headquartersLore = "Trotting boldly beneath sheer dolerite sea-cliff woods on the Three Capes Track."
    ),
    WoodlandBoss(
        id = 143, name = "Emu", colorPrimary = KeyOrange, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_143_emu_1024, midDrawable = R.drawable.boss_143_emu_56, miniDrawable = R.drawable.boss_143_emu_24,
        didYouKnow = "Australia's tallest bird, up to 1.9 m (6 ft) high, and a fast runner. At Wilsons Promontory, emus often wander along the trails.",
        headquartersLore = "Striding calmly past banksia coastal heaths along the Wilsons Prom Circuit."
    ),
    WoodlandBoss(
        id = 144, name = "Koala", colorPrimary = ScavengerBlue, colorSecondary = PineBoardWood,
        fullDrawable = R.drawable.boss_144_koala_1024, midDrawable = R.drawable.boss_144_koala_56, miniDrawable = R.drawable.boss_144_koala_24,
        didYouKnow = "A tree-dwelling marsupial that sleeps up to 20 hours a day and eats eucalyptus leaves. The Otways are one of the best places in Australia to see wild koalas.",
        headquartersLore = "Dozing wedged comfortably inside tall manna gum forks above the Great Ocean Walk."
    ),
    WoodlandBoss(
        id = 145, name = "Echidna", colorPrimary = LifeArrowPink, colorSecondary = ForestGreen,
        fullDrawable = R.drawable.boss_145_echidna_1024, midDrawable = R.drawable.boss_145_echidna_56, miniDrawable = R.drawable.boss_145_echidna_24,
        didYouKnow = "A spiny egg-laying mammal that curls into a ball or digs into the ground when threatened. It forages for ants and termites in the Blue Mountains.",
        headquartersLore = "Waddling steadily across sunlit sandstone leaf litter along the Six Foot Track."
    ),
    WoodlandBoss(
        id = 146, name = "Coyote", colorPrimary = CampfireAmber, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_22_coyote_1024, midDrawable = R.drawable.boss_22_coyote_56, miniDrawable = R.drawable.boss_22_coyote_24,
        didYouKnow = "Australia's wild dog, tan with a bushy tail. On K'gari it is a protected top predator, and hikers must keep their distance.",
        headquartersLore = "Trotting watchfully along sunlit sand tracks on the K'gari Great Walk."
    ),
    WoodlandBoss(
        id = 147, name = "Cassowary", colorPrimary = TwoHeadedYellow, colorSecondary = EspressoInk,
        fullDrawable = R.drawable.boss_147_cassowary_1024, midDrawable = R.drawable.boss_147_cassowary_56, miniDrawable = R.drawable.boss_147_cassowary_24,
        didYouKnow = "A large, flightless bird with a blue neck and a bony crest on its head. It can run fast, jump high and has a powerful kick, so keep a safe distance.",
        headquartersLore = "Stepping silently through steamy palm-fringed rainforest along the Thorsborne Trail."
    ),
    WoodlandBoss(
        id = 148, name = "Crocodile", colorPrimary = SequenceGreen, colorSecondary = BlockSlate,
        fullDrawable = R.drawable.boss_148_crocodile_1024, midDrawable = R.drawable.boss_148_crocodile_56, miniDrawable = R.drawable.boss_148_crocodile_24,
        didYouKnow = "A slender-snouted crocodile that lives in rivers and pools along the Jatbula Trail. It is shy and less dangerous than its saltwater cousin.",
        headquartersLore = "Basking motionless on warm sandstone ledges beside crystal pools along the Jatbula Trail."
    ),
    WoodlandBoss(
        id = 149, name = "Quokka", colorPrimary = KeyOrange, colorSecondary = ForestMoss,
        fullDrawable = R.drawable.boss_149_quokka_1024, midDrawable = R.drawable.boss_149_quokka_56, miniDrawable = R.drawable.boss_149_quokka_24,
        didYouKnow = "A small marsupial with a permanent smile, called the happiest animal in the world. Rottnest Island holds one of the biggest wild populations.",
        headquartersLore = "Hopping cheerfully beneath shady peppermint trees along the Wadjemup Bidi Trail."
    ),
    WoodlandBoss(
        id = 150, name = "Kangaroo", colorPrimary = CampfireAmber, colorSecondary = SunriseBirch,
        fullDrawable = R.drawable.boss_150_kangaroo_1024, midDrawable = R.drawable.boss_150_kangaroo_56, miniDrawable = R.drawable.boss_150_kangaroo_24,
        didYouKnow = "Red kangaroos can leap 8 m (26 ft) in a single bound. On the Larapinta, you can see them and hill-dwelling euros at dawn and dusk.",
        headquartersLore = "Bounding effortlessly across red spinifex plains at dawn along the Larapinta Trail."
    )
)

/**
 * Returns true only for 10, 20, 30 and so on. The lower bound is what excludes 0 and negative
 * multiples such as -10, because Kotlin's remainder of -10 by 10 is 0 and would otherwise pass. A
 * level like 35 fails the remainder test, since 35 % 10 is 5. Without the lower bound, level 0
 * would reach the catalog lookup with ordinal -1. Every getOrNull would miss it, and the seeded
 * fallback would answer instead of null.
 */
fun isBossLevel(levelId: Int): Boolean = levelId >= 10 && levelId % 10 == 0

/**
 * Returns null for any level that is not a boss level, and a boss for every level that is. Boss
 * level N * 10 maps to catalog position N - 1, counted across the six lists in this order: first
 * list, Europe, South America, Africa, Asia, Oceania. With 25 entries each, the lists cover levels
 * 10 through 1500. Past that, the boss comes from a generator seeded by the level, so repeated
 * calls for one level return the same boss while neighboring levels can differ.
 */
fun getBossForLevel(levelId: Int): WoodlandBoss? {
    // This guard lets every later step assume levelId is at least 10 and a multiple of 10. So
    // bossNumber is at least 1 and the division below has no remainder. Non-boss levels such as 0,
    // 15 or -20 return null at once and are not rounded. Callers that want the boss ahead of a
    // level use getUpcomingBossForLevel instead.
    if (!isBossLevel(levelId)) return null
    // The division is exact because of the guard: level 10 gives 1, level 40 gives 4 and level
    // 1500 gives 150. The result is the 1-based rank of this level among all boss levels.
    val bossNumber = levelId / 10
    // Converts the rank to a zero-based index for the list lookups. Since bossNumber is at least
    // 1, this index is never negative. For the same reason, each regional index below is never
    // negative when it is used. A list is only consulted after every earlier list has proved too
    // short, so each subtraction leaves zero or more.
    val bossOrdinal = bossNumber - 1
    // getOrNull returns null instead of throwing when the index is past the end. An ordinal of 0
    // to 24 returns here; for example, level 40 gives ordinal 3, the Owl. Anything larger falls
    // through to the next list. The return inside let exits the whole function on a hit. Dropping
    // that return would discard the found boss and carry on into the regional lookups.
    WOODLAND_BOSSES.getOrNull(bossOrdinal)?.let { return it }
    // Subtracts the size of the list just tried, so the index becomes relative to the next list.
    // For level 260, ordinal 25 minus 25 gives index 0 here. The live list size is used, so adding
    // or removing entries in the first list shifts every later region's levels by the same amount.
    val europeIndex = bossOrdinal - WOODLAND_BOSSES.size
    // Europe covers ordinals 25 through 49, which are levels 260 to 500. Level 260 returns the
    // Hedgehog (id 26), and level 500 returns the Marmot (id 50, europeIndex 24). Level 510 gives
    // europeIndex 25, which getOrNull rejects, so control moves to the next list.
    EUROPE_WOODLAND_BOSSES.getOrNull(europeIndex)?.let { return it }
    // Rebases again, this time by the Europe list's size. For level 510, ordinal 50 gives
    // europeIndex 25 and then southAmericaIndex 0. Each index in this chain equals the ordinal
    // minus the sizes of all lists before it.
    val southAmericaIndex = europeIndex - EUROPE_WOODLAND_BOSSES.size
    // South America covers ordinals 50 to 74, which are levels 510 to 750. Level 510 returns the
    // Hummingbird (id 51). Level 750 traces ordinal 74, europeIndex 49 and southAmericaIndex 24,
    // returning the Woodpecker (id 75).
    SOUTH_AMERICA_WOODLAND_BOSSES.getOrNull(southAmericaIndex)?.let { return it }
    // Rebases by the South America list's size. For level 760, ordinal 75 runs through indices 50
    // and 25, then arrives here as africaIndex 0.
    val africaIndex = southAmericaIndex - SOUTH_AMERICA_WOODLAND_BOSSES.size
    // Africa covers ordinals 75 to 99, which are levels 760 to 1000. Level 760 returns the Macaque
    // (id 76), and level 1000 returns the Lynx (id 100). That Lynx shares its drawables and both
    // colors with the first-list Lynx (id 10), so the same artwork appears at both level 100 and
    // level 1000.
    AFRICA_WOODLAND_BOSSES.getOrNull(africaIndex)?.let { return it }
    // Rebases by the Africa list's size. Level 1010 arrives here as asiaIndex 0, from ordinal 100.
    val asiaIndex = africaIndex - AFRICA_WOODLAND_BOSSES.size
    // Asia covers ordinals 100 to 124, which are levels 1010 to 1250. Level 1010 returns the Boar
    // (id 101), and level 1250 (asiaIndex 24) returns the Fox (id 125).
    ASIA_WOODLAND_BOSSES.getOrNull(asiaIndex)?.let { return it }
    // Rebases by the Asia list's size. Level 1260 arrives here as oceaniaIndex 0, from ordinal
    // 125. A new regional list would need its own rebase and lookup after the Oceania lookup and
    // before the fallback. Otherwise its entries would never be reached.
    val oceaniaIndex = asiaIndex - ASIA_WOODLAND_BOSSES.size
    // Oceania is the last list and covers ordinals 125 to 149, which are levels 1260 to 1500.
    // Level 1260 returns the Seal (id 126), and level 1500 returns the Kangaroo (id 150). Level
    // 1510 gives oceaniaIndex 25, misses, and goes to the fallback. The fallback seed is computed
    // as a Long: level 1510 gives 1510 * 2654435769 + 17 = 4008198011207. Even at Int.MAX_VALUE,
    // the product stays near 5.7e18, below the Long limit. nextInt(25) yields 0 to 24, so the
    // fallback only ever picks from the first list.
    OCEANIA_WOODLAND_BOSSES.getOrNull(oceaniaIndex)?.let { return it }
    // Past the authored catalog: pick one deterministically per levelId.
    return Random(levelId.toLong() * 2654435769L + 17L)
        .nextInt(WOODLAND_BOSSES.size).let { WOODLAND_BOSSES.getOrNull(it) } ?: WOODLAND_BOSSES.first()
}

/**
 * Unlike getBossForLevel, this accepts any level and always returns a boss. It gives the boss at
 * the end of the current ten-level block, or the first catalog entry when no boss is found. Level
 * 37 looks ahead to boss level 40 and returns the Owl. Level 40 returns the Owl as well, because
 * boss levels map to themselves. Level 41 looks ahead to 50 and returns the Stag.
 */
fun getUpcomingBossForLevel(levelId: Int): WoodlandBoss {
    // A boss level is kept as it is; any other level rounds up to the next multiple of 10. For
    // example, 37 / 10 is 3, and (3 + 1) * 10 is 40. Kotlin division truncates toward zero, so
    // levels -9 through 9 all round to 10 (the Raccoon). Level -15 rounds to 0, which is not a
    // boss level, so the null result is replaced by the first entry. For levels 2147483641 to
    // 2147483647, 214748365 * 10 overflows Int and wraps to -2147483646, which also ends at the
    // first entry.
    val upcomingBossLevel = if (isBossLevel(levelId)) levelId else ((levelId / 10) + 1) * 10
    return getBossForLevel(upcomingBossLevel) ?: WOODLAND_BOSSES.first()
}

