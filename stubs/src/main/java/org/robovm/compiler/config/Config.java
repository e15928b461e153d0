// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.robovm.compiler.clazz.Clazz;
import org.robovm.compiler.clazz.Clazzes;
import org.robovm.compiler.clazz.Path;
import org.robovm.compiler.log.Logger;
import org.robovm.compiler.target.Target;
import org.robovm.compiler.target.ios.InfoPList;

/** A build's settings; the host sets them with the setters. */
public class Config {
    /** The install of the host tools; a dev home is a source checkout. */
    public static class Home {
        private final boolean dev;

        public Home(boolean dev) {
            this.dev = dev;
        }

        /** From the system property host.home or the environment variable HOST_HOME, else the working dir. */
        public static Home find() {
            String d = System.getProperty("host.home", System.getenv("HOST_HOME"));
            File dir = new File(d != null ? d : System.getProperty("user.dir"));
            return new Home(new File(dir, "pom.xml").exists());
        }

        public boolean isDev() {
            return dev;
        }
    }

    private boolean debug;
    private boolean skipInstall;
    private Logger logger = Logger.NULL_LOGGER;
    private OS os;
    private Arch arch;
    private final Clazzes clazzes = new Clazzes();
    private File cacheDir;
    private File tmpDir;
    private File installDir;
    private String executableName;
    private Target target;
    private String mainClass;
    private final List<String> forceLinkClasses = new ArrayList<>();
    private final List<String> pluginArguments = new ArrayList<>();
    private String iosSdkVersion;
    private InfoPList infoPList;
    private final Properties properties = new Properties();

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isSkipInstall() {
        return skipInstall;
    }

    public void setSkipInstall(boolean skipInstall) {
        this.skipInstall = skipInstall;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public OS getOs() {
        return os;
    }

    public void setOs(OS os) {
        this.os = os;
    }

    public Arch getArch() {
        return arch;
    }

    public void setArch(Arch arch) {
        this.arch = arch;
    }

    public Clazzes getClazzes() {
        return clazzes;
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /** The cache dir of one class path entry. */
    public File getCacheDir(Path path) {
        return new File(cacheDir, path.getFile().getAbsolutePath());
    }

    public File getLlFile(Clazz clazz) {
        return new File(getCacheDir(clazz.getPath()), clazz.getInternalName() + ".class.ll");
    }

    public File getOFile(Clazz clazz) {
        return new File(getCacheDir(clazz.getPath()), clazz.getInternalName() + ".class.o");
    }

    public File getTmpDir() {
        return tmpDir;
    }

    public void setTmpDir(File tmpDir) {
        this.tmpDir = tmpDir;
    }

    public File getInstallDir() {
        return installDir;
    }

    public void setInstallDir(File installDir) {
        this.installDir = installDir;
    }

    public String getExecutableName() {
        return executableName;
    }

    public void setExecutableName(String executableName) {
        this.executableName = executableName;
    }

    /** The file name of the built image: the executable name. */
    public String getImageName() {
        return executableName;
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public Collection<String> getForceLinkClasses() {
        return forceLinkClasses;
    }

    /** Entries such as debug:jdwpport=5005. */
    public List<String> getPluginArguments() {
        return pluginArguments;
    }

    public String getIosSdkVersion() {
        return iosSdkVersion;
    }

    public void setIosSdkVersion(String iosSdkVersion) {
        this.iosSdkVersion = iosSdkVersion;
    }

    public InfoPList getInfoPList() {
        return infoPList;
    }

    public void setInfoPList(InfoPList infoPList) {
        this.infoPList = infoPList;
    }

    public Properties getProperties() {
        return properties;
    }
}
