package com.chartboost.heliumsdk.impl

import org.json.JSONArray
import org.json.JSONObject

/** A set of fetched configs: the values by key, the rollouts metadata and the template version. */
class ConfigContainer(
    @JvmField val configs: JSONObject,
    @JvmField val rolloutMetadata: JSONArray,
    @JvmField val templateVersion: Long
)

/** Holds the config set currently in force, if any. */
class ConfigCacheClient(private val container: ConfigContainer?) {
    fun current(): ConfigContainer? = container
}

data class RolloutAssignment(
    val rolloutId: String,
    val variantId: String,
    val parameterKey: String,
    val parameterValue: String,
    val templateVersion: Long
)

/** Collects the parts of a [RolloutAssignment]; bit 1 of [presenceFlags] marks [templateVersion] as set. */
class RolloutAssignmentBuilder {
    var rolloutId: String? = null
    var variantId: String? = null
    var parameterKey: String? = null
    var parameterValue: String? = null
    var templateVersion: Long = 0L
    var presenceFlags: Int = 0

    fun build(): RolloutAssignment {
        val missing = StringBuilder()
        if (rolloutId == null) missing.append(" rolloutId")
        if (variantId == null) missing.append(" variantId")
        if (parameterKey == null) missing.append(" parameterKey")
        if (parameterValue == null) missing.append(" parameterValue")
        if (presenceFlags and 1 == 0) missing.append(" templateVersion")
        check(missing.isEmpty()) { "Missing required properties:$missing" }
        return RolloutAssignment(rolloutId!!, variantId!!, parameterKey!!, parameterValue!!, templateVersion)
    }
}

class RolloutsStateResult(@JvmField val assignments: Set<*>)

class ConfigException(message: String, cause: Throwable?) : Exception(message, cause)
