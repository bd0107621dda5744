/*
 * Initializes the boss catalog, boss mask and trail catalog repositories with the Application
 * once, before any activity is created.
 */
package com.quaratec.aa

import android.app.Application
import com.quaratec.aa.data.BossCatalogRepository
import com.quaratec.aa.data.BossMaskRepository
import com.quaratec.aa.data.TrailCatalogRepository

class ArrowAmazeApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        BossCatalogRepository.init(this)
        BossMaskRepository.init(this)
        TrailCatalogRepository.init(this)
    }
}
