package com.quaratec.aa.data

import com.quaratec.aa.R
import com.quaratec.aa.engine.BossMaskTool
import com.quaratec.aa.engine.FrozenLevelsRepository
import com.quaratec.aa.engine.LevelGenerator
import java.io.File
import javax.imageio.ImageIO

/**
 * Remakes the data files that the first commit's own tools produce, from the project root:
 * - src/main/assets/masks/boss_<LLL>_<id>.txt for each catalog boss, by BossMaskTool from the
 *   boss's 1024 art (generateMaskFromRgba resamples and runs cleanMask; toAscii writes the file);
 * - src/main/resources/frozen_levels_1_40.json, by LevelGenerator.generateProcedural and
 *   FrozenLevelsRepository.serializeLevels. Boss levels among 1..40 read the masks, so they come first.
 *
 *   mvn -B -q test-compile org.codehaus.mojo:exec-maven-plugin:3.6.4:java \
 *       -Dexec.classpathScope=test -Dexec.mainClass=com.quaratec.aa.data.MakeDataFilesKt
 */
fun main() {
    val drawableNames = R.drawable::class.java.fields.associate { it.getInt(null) to it.name }
    for (boss in BossCatalogRepository.allBosses()) {
        val art = File("src/main/res/drawable/${drawableNames.getValue(boss.woodlandBoss().fullDrawable)}.png")
        val image = ImageIO.read(art)
        val argb = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val mask = BossMaskTool.generateMaskFromRgba(argb, image.width, image.height)
        val check = BossMaskTool.validate(mask)
        check(check.isValid) { "${boss.maskAssetPath} from ${art.name} is not valid: $check" }
        File("src/main/assets/${boss.maskAssetPath}").apply { parentFile.mkdirs() }
            .writeText(BossMaskTool.toAscii(mask))
        println("${boss.maskAssetPath} <- ${art.name}")
    }
    BossMaskRepository.clearCache()

    val levels = (1..FrozenLevelsRepository.FROZEN_MAX_LEVEL).map { LevelGenerator.generateProcedural(it, false) }
    File("src/main/resources/${FrozenLevelsRepository.RESOURCE_NAME}")
        .writeText(FrozenLevelsRepository.serializeLevels(levels))
    println("${FrozenLevelsRepository.RESOURCE_NAME}: ${levels.size} levels")
}
