/*
 * Packages an APK of this app for the update tests: aapt builds it from the manifest, with the
 * versionCode asked for, and src/main/res (no classes.dex: the checks read no code); apksigner
 * signs it (v2/v3: targetSdk 35 takes no v1-only APK) with a key that keytool makes for the run
 * in target/update-apks. The host side, what a device that installed the app would have:
 * installedSigner gives the installed app the run key's certificate, and the two shadows let the
 * framework's own APK parser and signature check run on a desktop JVM.
 */
package ru.obvato.nativeapp

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.os.incremental.IncrementalManager
import java.io.File
import java.io.FileDescriptor
import java.security.KeyStore
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object TestApk {
    val dir = File("target/update-apks").absoluteFile.apply { deleteRecursively(); mkdirs() }
    private const val PASS = "run-pass"

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
    }

    /** The keystore of alias, made at its first use in the run. */
    private fun keystore(alias: String) = File(dir, "$alias.p12").also {
        if (!it.exists()) run(
            "keytool", "-genkeypair", "-keystore", it.path, "-storepass", PASS, "-alias", alias,
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=$alias",
        )
    }

    /** The certificate of alias's key, as PackageManager reports a signer. */
    fun certificate(alias: String): Signature = KeyStore.getInstance("PKCS12").run {
        keystore(alias).inputStream().use { load(it, PASS.toCharArray()) }
        Signature(getCertificate(alias).encoded)
    }

    /** folder/MyMAX-<versionCode>.apk, signed by alias. */
    fun build(folder: File, versionCode: Int, alias: String = "run"): File {
        val manifest = File(File(dir, "$versionCode").apply { mkdirs() }, "AndroidManifest.xml")
        manifest.writeText(
            File("src/main/AndroidManifest.xml").absoluteFile.readText()
                .replace(Regex("android:versionCode=\"\\d+\""), "android:versionCode=\"$versionCode\""),
        )
        val apk = File(folder.apply { mkdirs() }, "MyMAX-$versionCode.apk")
        run(
            "aapt", "package", "-f", "-M", manifest.path, "-S", File("src/main/res").absolutePath,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path,
        )
        run(
            "apksigner", "sign", "--ks", keystore(alias).path, "--ks-pass", "pass:$PASS",
            "--ks-key-alias", alias, "--v4-signing-enabled", "false", apk.path,
        )
        return apk
    }

    /** Gives the installed app alias's certificate, as the device that installed it reports. */
    fun installedSigner(context: Context, alias: String = "run") {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
            SigningInfo(SigningDetails(arrayOf(certificate(alias)), SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V3))
    }
}

/**
 * Robolectric's own SigningInfo shadow answers only what a test set on it; this one shadows
 * nothing, so a SigningInfo reports the signers it was made with, the parser's too.
 */
@Implements(SigningInfo::class)
class RealSigningInfo

/**
 * The signature check hashes the APK through a memory-mapped DataSource that builds a
 * DirectByteBuffer, which a desktop JVM does not allow; the one for IncFS files reads with pread.
 */
@Implements(IncrementalManager::class)
class PreadApkFiles {
    companion object {
        @Implementation @JvmStatic
        fun isIncrementalFileFd(fd: FileDescriptor?): Boolean = true
    }
}
