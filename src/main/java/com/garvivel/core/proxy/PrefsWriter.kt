package com.garvivel.core.proxy

import com.garvivel.shift.ShiftOutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

object PrefsWriter {
    @JvmStatic
    private fun writePref(writer: Writer, name: String, value: String, quoted: Boolean, function: String) {
        // Values are written verbatim, e.g. lockPref("network.proxy.type", 5);
        val q = if (quoted) "\"" else ""
        writer.write("$function(\"$name\", $q$value$q);\n")
    }

    @JvmStatic
    fun writeFirefoxConfig(cfg: Path, js: Path, cfgname: String) {
        Files.newOutputStream(cfg).use { stream ->
            val w = OutputStreamWriter(ShiftOutputStream(stream, 13.toByte()), StandardCharsets.UTF_8)
            w.write("/* Locked Firefox parameters */\n")
            writePref(w, "network.proxy.type", "5", false, "lockPref")
            // use closes only the raw stream, so the writer's buffered text must be flushed
            // through the shift stream first.
            w.flush()
            stream.flush()
        }

        Files.newBufferedWriter(js, StandardCharsets.UTF_8).use { w ->
            writePref(w, "general.config.filename", cfgname, true, "pref")
            w.flush()
        }
    }
}
