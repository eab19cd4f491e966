// Run by gmavenplus-plugin (goal execute, phase initialize) with `project`, `session`, `log` bound.
// 1. Every resolved artifact of type aar: unzip it under target/aar/, then point the Artifact at the
//    extracted classes.jar and give it a handler that is added to the class path, so that
//    kotlin-maven-plugin, maven-compiler-plugin and surefire all see the AAR's classes.
//    (jars under an AAR's libs/ are added the same way, as extra artifacts)
// 2. aapt (Debian's, v1) compiles app res + all AAR res in one pass: R.java for the app package and,
//    via --extra-packages, for every AAR package that has resources, all with the same ids;
//    and packages the binary resources into target/resources.ap_ for Robolectric.
// 3. Writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.DefaultArtifact
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, "aar")
def genDir = new File(target, "generated-sources/aapt")
def apk = new File(target, "resources.ap_")
def manifest = new File(base, "src/main/AndroidManifest.xml")
def appRes = new File(base, "src/main/res")
def appAssets = new File(base, "src/main/assets")
def frameworkApk = new File(project.properties["android.framework.apk"] ?: "/usr/share/android-framework-res/framework-res.apk")
def aapt = project.properties["aapt.executable"] ?: "aapt"

def classpathHandler = new DefaultArtifactHandler("aar")
classpathHandler.extension = "jar"
classpathHandler.language = "java"
classpathHandler.addedToClasspath = true

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath)) return
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { ins -> out.withOutputStream { it << ins } }
        }
    }
}

// aapt (v1) does not know some aapt2-only syntax that recent AARs use: rewrite it
def sanitizeRes = { File res ->
    if (!res.isDirectory()) return
    res.eachDirMatch(~/values.*/) { d ->
        d.eachFileMatch(~/.*\.xml/) { f ->
            def t = f.getText("UTF-8")
            def n = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                     .replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
                     // framework attributes newer than Debian's framework-res.apk (API 29)
                     .replaceAll(/<attr\s+name="android:(lStar)"\s*\/>/, '')
                     // aapt (v1) refuses a format on a framework attribute
                     .replaceAll(/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/, '<attr name="$1"')
            if (n != t) f.write(n, "UTF-8")
        }
    }
}

def libPackages = []      // [package, resDir] of AARs with resources (main + test scope)
def extraArtifacts = []
project.artifacts.findAll { it.type == "aar" }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}_${a.version}")
    def stamp = new File(dir, ".unpacked")
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        unzip(a.file, dir)
        sanitizeRes(new File(dir, "res"))
        stamp.text = a.file.path
    }
    def classes = new File(dir, "classes.jar")
    if (!classes.exists()) {   // an AAR without code: give it an empty jar so the class path entry exists
        new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close()
    }
    a.artifactHandler = classpathHandler
    a.file = classes
    new File(dir, "libs").listFiles()?.findAll { it.name.endsWith(".jar") }?.sort()?.each { j ->
        def x = new DefaultArtifact(a.groupId, a.artifactId + "-libs-" + j.name.replace(".jar", ""), a.version,
                a.scope, "jar", null, classpathHandler)
        x.file = j
        extraArtifacts << x
    }
    def res = new File(dir, "res")
    def mf = new File(dir, "AndroidManifest.xml")
    if (res.isDirectory() && res.list().length > 0 && mf.exists()) {
        def pkg = new groovy.xml.XmlSlurper().parse(mf).@package.text()
        libPackages << [pkg, res, a.scope]
    }
}
if (extraArtifacts) {
    def all = new LinkedHashSet(project.artifacts); all.addAll(extraArtifacts); project.artifacts = all
}

// ---- aapt: R.java for app + libraries, binary resources for Robolectric
def appPkg = new groovy.xml.XmlSlurper().parse(manifest).@package.text()
def pkgs = libPackages.collect { it[0] }.unique() - [appPkg]
def inputsNewest = ([manifest] + (appRes.exists() ? appRes.listFiles().collectMany { it.listFiles()?.toList() ?: [] } : [])
        + libPackages.collect { it[1] }).collect { it.lastModified() }.max()
if (!apk.exists() || apk.lastModified() < inputsNewest || !new File(genDir, appPkg.replace('.', '/') + "/R.java").exists()) {
    genDir.deleteDir(); genDir.mkdirs()
    def cmd = [aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", manifest.path, "-I", frameworkApk.path, "-J", genDir.path, "-F", apk.path]
    if (appRes.isDirectory()) cmd += ["-S", appRes.path]
    libPackages.each { cmd += ["-S", it[1].path] }   // app first: it overrides libraries
    if (appAssets.isDirectory()) cmd += ["-A", appAssets.path]
    if (pkgs) cmd += ["--extra-packages", pkgs.join(":")]
    log.info("aapt: ${libPackages.size()} library res dirs, extra packages: ${pkgs.size()}")
    def p = cmd.execute()
    def out = new StringBuffer(), err = new StringBuffer()
    p.consumeProcessOutput(out, err)
    if (p.waitFor() != 0) {
        throw new RuntimeException("aapt failed (${p.exitValue()}):\n" + err + "\n" + out + "\ncommand: " + cmd.join(" "))
    }
}
project.addCompileSourceRoot(genDir.path)

// ---- Robolectric: where the manifest / binary resources are
def cfg = new File(project.build.testOutputDirectory, "com/android/tools/test_config.properties")
cfg.parentFile.mkdirs()
def props = new Properties()
props["android_merged_manifest"] = manifest.absolutePath
props["android_resource_apk"] = apk.absolutePath
props["android_custom_package"] = appPkg
if (appAssets.isDirectory()) props["android_merged_assets"] = appAssets.absolutePath
cfg.withWriter { props.store(it, "written by tools/android-prepare.groovy") }
