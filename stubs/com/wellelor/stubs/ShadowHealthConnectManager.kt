// Stands in for the phone's Health Connect service: a Robolectric shadow of HealthConnectManager
// that answers reads from the records a run installs. The real connect-client library runs above it.
package com.wellelor.stubs

import android.content.pm.PackageInfo
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.os.OutcomeReceiver
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.Executor

@Implements(value = HealthConnectManager::class, minSdk = 34)
class ShadowHealthConnectManager {
    @Implementation
    protected fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) {
        // Only filter requests with an instant time range are handled here; the platform also
        // takes requests by record id, which would fail this cast.
        val filters = request as ReadRecordsRequestUsingFilters<T>
        val range = filters.timeRangeFilter as TimeInstantRangeFilter
        val window = range.startTime!!..<range.endTime!!
        // Unlike the platform, which applies the request's data-origin filter and time ordering,
        // this stub ignores both and pages through records in the order they were installed.
        val matching = records.filterIsInstance(request.recordType).filter { time(it) in window }
        // The token is the offset of the next page; -1 asks for the first page and ends the last.
        val from = maxOf(filters.pageToken, 0L).toInt()
        val to = minOf(from + filters.pageSize, matching.size)
        val next = if (to < matching.size) to.toLong() else -1L
        executor.execute { callback.onResult(ReadRecordsResponse(matching.subList(from, to), next)) }
    }

    companion object {
        private var records: List<Record> = emptyList()

        private fun time(record: Record) =
            if (record is InstantRecord) record.time else (record as IntervalRecord).startTime

        /** Publishes the service and keeps exactly these records. */
        fun install(vararg records: Record) {
            this.records = records.toList()
            ShadowServiceManager.addBinderService(
                "healthconnect",
                IHealthConnectService::class.java,
                ReflectionHelpers.createDeepProxy(IHealthConnectService::class.java),
            )
        }

        /** Marks these health permissions granted and the app's other ones not, as the permission screen does. */
        fun grant(vararg permissions: String) {
            val app = RuntimeEnvironment.getApplication()
            val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            info.requestedPermissionsFlags = info.requestedPermissions!!.map {
                if (it in permissions) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0
            }.toIntArray()
        }
    }
}
