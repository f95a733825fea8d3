// Android steps that Maven lacks: puts each AAR's classes.jar on the class paths, runs aapt over the
// project's res/ and the libraries' res/ (resources.ap_ and the libraries' R classes), and writes the
// Robolectric test config that points at them.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aarRoot = new File(target, 'aars')
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def libraries = []

project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(aarRoot, "${artifact.groupId}-${artifact.artifactId}-${artifact.version}")
    def aar = artifact.file
    if (!new File(dir, 'classes.jar').exists()) {
        ant.unzip(src: aar, dest: dir)
        // aapt reads the older form of a few aapt2 tags.
        if (new File(dir, 'res').isDirectory()) new File(dir, 'res').eachFileRecurse { file ->
            if (file.name.endsWith('.xml') && file.parentFile.name.startsWith('values')) {
                // android:lStar is newer than the framework-res that aapt links against: a local attribute
                // of the same R field name stands in for it and is never set.
                file.text = file.text.replaceAll(/<id name=/, '<item type="id" name=')
                        .replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            }
        }
    }
    artifact.file = new File(dir, 'classes.jar')
    artifact.artifactHandler = jarHandler
    def manifest = new File(dir, 'AndroidManifest.xml')
    def found = manifest.exists() ? (manifest.text =~ /package="([^"]+)"/) : null
    def pkg = found ? found[0][1] : ''
    libraries << [dir: dir, pkg: pkg, test: artifact.scope == 'test']
}

def res = new File(project.basedir, 'src/main/res')
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def apk = new File(target, 'resources.ap_')
def gen = new File(target, 'generated-sources/aapt')
def committed = ['com.dravetro.app', 'androidx.fragment']
def used = libraries.findAll { !it.test && new File(it.dir, 'res').isDirectory() }
def packages = libraries.findAll { !it.test && it.pkg && !(it.pkg in committed) }*.pkg.unique()

def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--non-constant-id',
           '-M', manifest.path, '-I', project.properties['framework.res'],
           '-F', apk.path, '-m', '-J', gen.path, '--extra-packages', packages.join(':'), '-S', res.path]
used.each { cmd += ['-S', new File(it.dir, 'res').path] }
gen.mkdirs()
def proc = cmd.execute()
def out = new StringBuffer(), err = new StringBuffer()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) {
    throw new IllegalStateException("aapt failed:\n" + err)
}
committed.each { new File(gen, it.replace('.', '/') + '/R.java').delete() }
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-config/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\n" +
        "android_resource_apk=${apk.path}\n" +
        "android_custom_package=com.dravetro.app\n"
