/*
 * Detects the operating system and CPU architecture once, on first use, and throws
 * UnsupportedOperationException for anything other than Windows, macOS or Linux on x86 or x86_64.
 * It then loads native libraries from the classpath by base name. loadLibrary records each name
 * before searching. findLibrary tries every OS extension, first at the top level and then under
 * the architecture folder, and remembers where it first succeeded. Both methods synchronize on the
 * object, which guards the shared set and cache.
 */
package com.garvivel.clock

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.net.URISyntaxException
import java.util.Locale

/**
 * Class used to select native libraries by OS and architecture.
 */
object NativeLibraryLoader {

    private val logger: Logger = LoggerFactory.getLogger(NativeLibraryLoader::class.java)

    /**
     * Every name requested so far, whether or not loading succeeded; only touched inside
     * synchronized methods.
     */
    private val loadedLibraries = HashSet<String>()

    // Directory and extension of the first library found, reused for later lookups.
    private var libraryDirectory: File? = null
    private var libraryExtension: String? = null

    val architecture: Architecture
    private val operatingSystem: OperatingSystem

    init {
        //detect operating system
        val osName = System.getProperty("os.name")?.lowercase(Locale.getDefault())
        // A missing os.name, or a name matching none of the prefixes, yields null, and the elvis
        // operator then throws; the name is lower-cased with the default locale before the prefix
        // tests.
        operatingSystem = when {
            osName == null -> null
            osName.startsWith("windows") -> OperatingSystem.Windows
            osName.startsWith("mac") || osName.startsWith("darwin") -> OperatingSystem.OSX
            osName.startsWith("linux") -> OperatingSystem.Linux
            else -> null
        } ?: throw UnsupportedOperationException("Unsupported OS family")

        //detect architecture
        var arch = System.getProperty("os.arch")
        // The environment variable is checked before os.arch, so when it is x86 or AMD64 the JVM
        // property is ignored; when it is unset, os.arch decides.
        architecture = if (System.getenv("PROCESSOR_ARCHITECTURE") == "x86") {
            // Expect a 32-bit Windows platform
            Architecture.x86
        } else if (System.getenv("PROCESSOR_ARCHITECTURE") == "AMD64") {
            // Expect a Windows 64 bits OS
            Architecture.x86_64
        } else {
            // For example, os.arch i686 maps to x86 and amd64 to x86_64, while arm64 or a null
            // property reaches the throw.
            when {
                "x86".equals(arch, ignoreCase = true) || "i386".equals(arch,
                    ignoreCase = true
                ) || "i686".equals(arch, ignoreCase = true) -> Architecture.x86
                "x64".equals(arch, ignoreCase = true) || "amd64".equals(arch,
                    ignoreCase = true
                ) || "x86_64".equals(arch, ignoreCase = true) -> Architecture.x86_64
                else -> throw UnsupportedOperationException("Unsupported architecture: $arch")
            }
        }

    }


    /**
     * Catches only UnsatisfiedLinkError and turns a failed link into false; any other throwable
     * from System.load propagates.
     */
    private fun loadFromFile(file: File): Boolean {
        val path = file.absolutePath
        try {
            logger.info("Loading native library \"{}\"", path)
            System.load(path)
        } catch (e: UnsatisfiedLinkError) {
            logger.error("System.load failed to link library {}", path, e)
            return false
        }

        logger.trace("Library \"{}\" loaded.", file.name)
        return true
    }


    @Synchronized
    private fun findLibrary(baseName: String): File? {
        // Once a library has been found, its directory and extension are tried first, and this
        // also finds plain files there that are not classpath resources.
        if (libraryDirectory != null && libraryExtension != null) {
            val fileName = "$baseName.$libraryExtension"
            val file = File(libraryDirectory, fileName)
            if (file.exists()) {
                return file
            }
        }

        // Each extension is looked up as a system resource, first bare as name.ext and then as
        // architecture/name.ext, for example x86_64/name.ext.
        for (extension in operatingSystem.extensions()) {
            val fileName = "$baseName.$extension"
            var url = ClassLoader.getSystemResource(fileName)

            if (url == null) {
                url = ClassLoader.getSystemResource("$architecture/$fileName")
            }

            if (url != null) {
                try {
                    val file = File(url.toURI())
                    // Only the first success sets the cached directory and extension; later hits
                    // elsewhere never move them.
                    if (libraryExtension == null) {
                        libraryExtension = extension
                    }
                    if (libraryDirectory == null) {
                        libraryDirectory = file.parentFile
                    }
                    return file
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                } catch (e: IllegalArgumentException) {
                    // a library inside an archive is not a file that System.load can take
                    logger.error("native library {} is not a file: {}", fileName, url)
                }

            }
        }

        return null
    }

    /**
     * Attempts to dynamically load a native library using [System.load].
     * The library is looked up in the classpath with an
     * 'Operating System dependant' extension based on the current OS,
     * first at the top level, then in a folder named after the architecture.
     *
     * @param baseName name of the library to be loaded (without extension)
     * @return true if the library was requested before or could be loaded
     * @throws IllegalStateException if [failOnNotFound] is set and the classloader
     * could not find any appropriate native library
     */
    @JvmStatic
    @Synchronized
    fun loadLibrary(baseName: String, failOnNotFound: Boolean): Boolean {

        if (loadedLibraries.contains(baseName)) {
            return true
        }
        // The name is marked before the search, so a later call returns true even if this attempt
        // found nothing or failed to link.
        loadedLibraries.add(baseName)

        val lib = findLibrary(baseName)
        return if (lib != null) {
            loadFromFile(lib)
        } else {
            if (failOnNotFound) {
                throw IllegalStateException("Required library $baseName not found in classpath.")
            }
            false
        }
    }
}
