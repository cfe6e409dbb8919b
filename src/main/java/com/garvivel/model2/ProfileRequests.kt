/*
 * Builds API requests for the profile setup and license endpoints. createProfilesRequest
 * serializes the profiles into a JSON array body. It writes each object's uuid itself and leaves
 * the type-specific fields to ProfileWriter. createLicenseRequest sends account and device details
 * as body parameters.
 */
package com.garvivel.model2

import com.google.gson.stream.JsonWriter
import com.garvivel.clock.DeviceType
import com.garvivel.clock.Encodings
import com.garvivel.http.request.ApiRequest
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.util.Locale
import kotlin.jvm.JvmStatic

object ProfileRequests {
    @JvmStatic
    fun createProfilesRequest(authToken: String, profiles: Iterable<LabeledItem>): ApiRequest {
        val request = ApiRequest.create("setup/profiles")
        request.addHeader("X-Software-Token", authToken)
        val out = ByteArrayOutputStream()
        val sw = JsonWriter(OutputStreamWriter(out, Encodings.UTF_8))
        sw.beginArray()
        for (profile in profiles) {
            sw.beginObject()
            // The object is opened here, so ProfileWriter only adds fields to it; an item of a
            // type ProfileWriter does not handle ends up as an object holding only its uuid.
            sw.name("uuid").value(profile.label)
            ProfileWriter.writeProfile(sw, profile)
            sw.endObject()
        }
        sw.endArray()
        // JsonWriter writes through a buffering OutputStreamWriter, so the bytes reach out only
        // after this flush; checking the size before it could see nothing.
        sw.flush()
        if (out.size() > 0) {
            request.setBody(out.toByteArray(), "application/json;charset=UTF-8")
            out.size()
        }
        return request
    }

    @JvmStatic
    fun createLicenseRequest(
        user: String,
        password: String,
        product: String,
        version: String,
        deviceId: String,
        deviceName: String,
        deviceFamily: DeviceType,
        ignored1: String?,
        locale: Locale?,
        ignored2: String?,
        deviceOsVersion: Int
    ): ApiRequest {
        val request = ApiRequest.create("license")
        request.addBodyParameter("email", user)
        request.addBodyParameter("password", password)
        // A null locale falls back to the JVM default, rendered by Locale.toString, so French
        // gives "fr".
        request.addBodyParameter("locale", (locale ?: Locale.getDefault()).toString())
        request.addBodyParameter("product", product)
        request.addBodyParameter("version", version)
        request.addBodyParameter("device_id", deviceId)
        request.addBodyParameter("device_name", deviceName)
        // This when is used as a value and must cover every DeviceType, so a new constant needs a
        // branch here.
        request.addBodyParameter("device_family", when (deviceFamily) {
            DeviceType.PHONE -> "phone"
            DeviceType.TABLET -> "tablet"
            DeviceType.COMPUTER -> "computer"
        })
        request.addBodyParameter("os_version", System.getProperty("os.version"))
        request.addBodyParameter("iccid", "--")
        return request
    }
}
