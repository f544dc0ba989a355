package com.cydanix.alfred.example

import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.os.storage.StorageManager
import java.io.File
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStorageManager
import org.robolectric.shadows.ShadowStorageStatsManager

/**
 * Stand-in for the device's storage statistics (Robolectric has no queryStatsForUid): this app's
 * sizes measured from its own files, on the internal volume. Registered for every run in
 * robolectric.properties, with [DeviceStorageVolumes].
 */
@Implements(StorageStatsManager::class)
class DeviceStorageStats : ShadowStorageStatsManager() {
	@Implementation
	protected fun queryStatsForUid(storageUuid: UUID, uid: Int): StorageStats {
		val app = RuntimeEnvironment.getApplication()
		return StorageStats().apply {
			codeBytes = File(app.applicationInfo.sourceDir).length()
			dataBytes = size(app.dataDir)
			cacheBytes = size(app.cacheDir)
		}
	}

	private fun size(dir: File): Long = dir.walk().filter { it.isFile }.sumOf { it.length() }
}

/** Stand-in for the device's volumes (Robolectric lists none): the app lives on internal storage. */
@Implements(StorageManager::class)
class DeviceStorageVolumes : ShadowStorageManager() {
	@Implementation
	protected fun getUuidForPath(path: File): UUID = StorageManager.UUID_DEFAULT
}
