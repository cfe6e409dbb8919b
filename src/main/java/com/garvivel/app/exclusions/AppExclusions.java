/*
 * Provides a fixed set of prefixed bundle identifiers for built-in apps such as Finder, setup
 * assistants, utilities and launchers, which callers look up by exact string. Because lookups are
 * exact, case matters, so com.apple.Siri and com.apple.siri.launcher are separate entries.
 */
package com.garvivel.app.exclusions;

import java.util.Set;

import kotlin.collections.SetsKt;

/** Identifiers of macOS system apps. */
public final class AppExclusions {

    /**
     * Every entry carries the osx: prefix, so a bare identifier such as com.apple.finder is not a
     * member. Kotlin's setOf keeps the insertion order shown here when the set is iterated.
     */
    private static final Set<String> systemAppIds =
        SetsKt.setOf(
        "osx:com.apple.finder",
        "osx:com.apple.Siri",
        "osx:com.apple.print.add",
        "osx:com.apple.CertificateAssistant",
        "osx:com.apple.SetupAssistant",
        "osx:com.apple.BluetoothSetupAssistant",
        "osx:com.apple.NetworkSetupAssistant",
        "osx:com.apple.CaptiveNetworkAssistant",
        "osx:com.apple.NetworkDiagnostics",
        "osx:com.apple.DiskImageMounter",
        "osx:com.apple.helpviewer",
        "osx:com.apple.PackageKit.Install-in-Progress",
        "osx:com.apple.KeyboardSetupAssistant",
        "osx:com.apple.SoftwareUpdate",
        "osx:com.apple.installer",
        "osx:com.apple.ProblemReporter",
        "osx:com.apple.ReportPanic",
        "osx:com.apple.Spotlight",
        "osx:com.apple.Ticket-Viewer",
        "osx:com.apple.VoiceOver",
        "osx:com.apple.archiveutility",
        "osx:com.apple.AboutThisMacLauncher",
        "osx:com.apple.appleseed.FeedbackAssistant",
        "osx:com.apple.FolderActionsSetup",
        "osx:com.apple.ScreenSharing",
        "osx:com.apple.wifi.diagnostics",
        "osx:com.apple.StorageManagementLauncher",
        "osx:com.apple.DirectoryUtility",
        "osx:com.apple.SystemImageUtility",
        "osx:com.apple.NetworkUtility",
        "osx:com.apple.RAIDUtility",
        "osx:com.apple.siri.launcher",
        "osx:com.apple.dashboardlauncher",
        "osx:com.apple.launchpad.launcher",
        "osx:com.apple.exposelauncher",
        "osx:com.apple.backup.launcher"
    );

    static {
        // Safari ids; the set is built but not kept.
        SetsKt.setOf(
            "osx:com.apple.Safari",
            "osx:com.apple.SafariTechnologyPreview"
        );
    }


    /**
     * Returns the same set instance on every call, built once during class initialisation.
     */
    public static Set<String> getSystemAppIds() {
        return systemAppIds;
    }
}
