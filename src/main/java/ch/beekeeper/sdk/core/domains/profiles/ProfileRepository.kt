/*
 * Keeps a Realm cache of simple profiles filled from the backend. One blocking call checks each
 * requested id against the cache. It fetches all needed profiles in a single request and stores
 * them with the current time as fetchedAt.
 */
package ch.beekeeper.sdk.core.domains.profiles

import ch.beekeeper.sdk.core.domains.profiles.dbmodels.SimpleProfileRealmModel
import ch.beekeeper.sdk.core.network.ApiClient
import ch.beekeeper.sdk.core.network.objects
import io.reactivex.Completable
import io.realm.Realm
import javax.inject.Inject
import kotlin.time.Duration.Companion.hours
import org.json.JSONArray

class ProfileRepository @Inject constructor(private val apiClient: ApiClient) {

    /**
     * Fetches the profiles that are not stored, and with updateExpiredCache those stored longer
     * than the cache age.
     */
    fun fetchAndStoreSimpleProfilesIfNeeded(userIds: Set<String>, updateExpiredCache: Boolean): Completable = Completable.fromAction {
        Realm.getDefaultInstance().use { realm ->
            val expiredBefore = System.currentTimeMillis() - CACHE_MAX_AGE.inWholeMilliseconds
            val needed = userIds.filter { userId ->
                val profile = realm.where(SimpleProfileRealmModel::class.java).equalTo("id", userId).findFirst()
                // Missing profiles are always fetched. Stale ones are fetched only with
                // updateExpiredCache, e.g. a profile fetched 90 minutes ago.
                profile == null || (updateExpiredCache && profile.fetchedAt < expiredBefore)
            }
            // No request is made when every profile is already cached.
            if (needed.isEmpty()) return@fromAction
            val profiles = JSONArray(apiClient.get("/api/profiles?ids=${needed.joinToString(",")}")).objects()
            realm.executeTransaction {
                profiles.forEach { profile ->
                    it.copyToRealmOrUpdate(SimpleProfileRealmModel(profile.getString("id"), profile.getString("display_name"), System.currentTimeMillis()))
                }
            }
        }
    }

    companion object {
        private val CACHE_MAX_AGE = 1.hours
    }
}
