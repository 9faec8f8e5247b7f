/*
 * Builds one JSON document of Health Connect data for a fixed window that ends now, walking the
 * category table in its insertion order. For each category it checks the read permission against
 * the granted set, which is fetched once. It then pages through readRecords and flattens each
 * record into an object with id, source package and type-specific fields. The result holds the
 * per-category entries under "records", alongside export metadata and the granted permissions.
 */
package com.wellelor

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.reflect.KClass

// Снимок последних 30 дней по категориям.
// Категория без разрешения на чтение помечается статусом и не читается.
val categories = linkedMapOf<String, Pair<String, KClass<out Record>>>(
    "weight"   to ("Вес" to WeightRecord::class),
    "bodyFat"  to ("Доля жира" to BodyFatRecord::class),
    "steps"    to ("Шаги" to StepsRecord::class),
    "exercise" to ("Тренировки" to ExerciseSessionRecord::class),
    "nutrition" to ("Питание" to NutritionRecord::class),
)

suspend fun snapshot(hc: HealthConnectClient): JSONObject {
    // One "now" serves as both exportedAt and the range end, so the two match exactly; the start
    // is 30 × 24 = 720 hours earlier.
    val end = Instant.now()
    val start = end.minus(30, ChronoUnit.DAYS)
    val range = TimeRangeFilter.between(start, end)

    val root = JSONObject()
    root.put("exportedAt", end.toString())
    root.put("windowDays", 30)
    val records = JSONObject()

    // Permissions are fetched once and reused for every category, so a grant that changes during
    // the export is not seen.
    val granted = hc.permissionController.getGrantedPermissions()
    root.put("grantedPermissions", JSONArray(granted.toList()))

    for ((key, category) in categories) {
        val recordType = category.second
        val perm = HealthPermission.getReadPermission(recordType)
        // A key without a grant holds a status object instead of an array, so readers must check
        // the value's type per key.
        if (perm !in granted) {
            records.put(key, JSONObject().put("status", "permission_not_granted"))
            continue
        }
        val list = JSONArray()
        var pageToken: String? = null
        // The loop runs at least once. Each response holds up to 1000 records, and its non-null
        // pageToken drives the next request.
        do {
            val req = ReadRecordsRequest(
                recordType = recordType,
                timeRangeFilter = range,
                pageSize = 1000,
                pageToken = pageToken
            )
            val resp = hc.readRecords(req)
            for (r in resp.records) {
                val obj = JSONObject()
                obj.put("id", r.metadata.id)
                obj.put("source", r.metadata.dataOrigin.packageName)
                // A record matching none of these branches keeps only id and source.
                when (r) {
                    is WeightRecord -> {
                        obj.put("time", r.time.toString())
                        obj.put("kg", r.weight.inKilograms)
                    }
                    is BodyFatRecord -> {
                        obj.put("time", r.time.toString())
                        obj.put("percent", r.percentage.value)
                    }
                    is StepsRecord -> {
                        obj.put("start", r.startTime.toString())
                        obj.put("end", r.endTime.toString())
                        obj.put("count", r.count)
                    }
                    is ExerciseSessionRecord -> {
                        obj.put("start", r.startTime.toString())
                        obj.put("end", r.endTime.toString())
                        obj.put("exerciseType", r.exerciseType)
                    }
                    is NutritionRecord -> {
                        obj.put("start", r.startTime.toString())
                        obj.put("end", r.endTime.toString())
                        // A missing name becomes an empty string, but missing energy or protein
                        // becomes JSON null, so an absent nutrient stays distinct from zero.
                        obj.put("name", r.name ?: "")
                        obj.put("energyKcal", r.energy?.inKilocalories ?: JSONObject.NULL)
                        obj.put("proteinG", r.protein?.inGrams ?: JSONObject.NULL)
                    }
                }
                list.put(obj)
            }
            pageToken = resp.pageToken
        } while (pageToken != null)
        records.put(key, list)
    }
    root.put("records", records)
    return root
}
