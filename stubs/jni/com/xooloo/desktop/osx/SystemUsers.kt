/*
 * Stand-in for the native macOS bindings of the service (library "jservice"): the user accounts of
 * this machine from its user database (/etc/passwd), and a placeholder picture for each.
 */
package jni.com.xooloo.desktop.osx

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Paths
import javax.imageio.ImageIO

object SystemUsers {
    /** login name to full name of the people's accounts (user ids from 1000 on, with a login shell) */
    @JvmStatic
    fun getUsers(): Map<String, String> {
        val users = LinkedHashMap<String, String>()
        for (line in Files.readAllLines(Paths.get(System.getProperty("garvivel.passwd", "/etc/passwd")))) {
            val fields = line.split(':')
            if (fields.size < 7) continue
            val uid = fields[2].toIntOrNull() ?: continue
            if (uid < 1000 || uid == 65534 || fields[6].endsWith("nologin") || fields[6].endsWith("false")) continue
            users[fields[0]] = fields[4].substringBefore(',').ifEmpty { fields[0] }
        }
        return users
    }

    /** a plain square PNG, the same for every user */
    @JvmStatic
    fun getUserPicturePNG(userIdentifier: String): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }
}
