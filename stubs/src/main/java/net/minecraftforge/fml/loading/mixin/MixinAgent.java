// Stand-in for Forge 1.20.1's mixin loading (FML with ModLauncher), not Forge's code: a Java agent
// that starts the real Mixin library, adds the configs named by the MixinConfigs attribute of every
// manifest on the class path, as Forge does for mod jars, and weaves classes as they load.
package net.minecraftforge.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {

    /** Packages never woven: the JDK and the libraries Mixin itself runs on. */
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/", "com/google/",
        "net/minecraftforge/fml/loading/mixin/", "org/junit/", "org/apache/maven/"
    };

    public static void premain(String args, Instrumentation inst) throws IOException {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Enumeration<URL> manifests = ClassLoader.getSystemClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            try (InputStream in = manifests.nextElement().openStream()) {
                String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                if (configs == null) continue;
                for (String config : configs.split(",")) Mixins.addConfiguration(config.trim());
            }
        }
        StandInMixinService service = (StandInMixinService) MixinService.getService();
        service.startDefaultPhase();
        IMixinTransformer transformer = service.createTransformer();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null) return null;
                for (String p : SKIPPED) if (name.startsWith(p)) return null;
                try {
                    String className = name.replace('/', '.');
                    return transformer.transformClassBytes(className, className, bytes);
                } catch (Throwable t) {
                    // The JVM would swallow this and load the class unwoven.
                    System.err.println("[mixin] could not weave " + name);
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }

    private MixinAgent() {
    }
}
