// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/**
 * Serves the files on the class path as the pack layout places them: a location ns:path of a pack type is the
 * class-path resource <type directory>/ns/path (assets/ for client resources, data/ for server data).
 */
public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    private final ClassLoader loader;

    public MultiPackResourceManager(PackType type) { this(type, MultiPackResourceManager.class.getClassLoader()); }

    public MultiPackResourceManager(PackType type, ClassLoader loader) {
        this.type = type;
        this.loader = loader;
    }

    public PackType getType() { return type; }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        String path = type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath();
        URL url = loader.getResource(path);
        return url == null ? Optional.empty() : Optional.of(new Resource(location.getNamespace(), url::openStream));
    }

    /** The namespaces that have a folder under this pack type's directory on the class path. */
    @Override
    public Set<String> getNamespaces() {
        Set<String> out = new LinkedHashSet<>();
        try {
            var roots = loader.getResources(type.getDirectory());
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (!"file".equals(root.getProtocol())) continue;
                java.io.File[] dirs = new java.io.File(root.toURI()).listFiles(java.io.File::isDirectory);
                if (dirs != null) for (java.io.File dir : dirs) out.add(dir.getName());
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            return out;
        }
        return out;
    }

    /** Walks the folder of each namespace on the file class path; nested folders are included. */
    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (String namespace : getNamespaces()) {
            try {
                var roots = loader.getResources(type.getDirectory() + "/" + namespace + "/" + path);
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    if (!"file".equals(root.getProtocol())) continue;
                    java.nio.file.Path base = java.nio.file.Path.of(root.toURI());
                    try (var files = java.nio.file.Files.walk(base)) {
                        for (java.nio.file.Path file : files.filter(java.nio.file.Files::isRegularFile).toList()) {
                            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path + "/" + base.relativize(file).toString().replace('\\', '/'));
                            if (filter.test(id)) out.putIfAbsent(id, new Resource(namespace, () -> java.nio.file.Files.newInputStream(file)));
                        }
                    }
                }
            } catch (java.io.IOException | java.net.URISyntaxException e) {
                throw new IllegalStateException("Cannot list " + path + " in " + namespace, e);
            }
        }
        return out;
    }
}
