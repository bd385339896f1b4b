/* Stand-in for Bukkit's plug-in manager: it loads plug-in jars, enables them and calls their listeners. */
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {

    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<String, JavaPlugin>();
    private final List<Listener> listeners = new ArrayList<Listener>();

    // Loads each jar from its plugin.yml, then enables them. One class loader lets plug-ins see each other.
    public void loadPlugins(File folder) throws Exception {
        folder.mkdirs();
        List<File> jars = new ArrayList<File>();
        List<URL> urls = new ArrayList<URL>();
        for (File file : folder.listFiles()) {
            if (file.getName().endsWith(".jar")) {
                jars.add(file);
                urls.add(file.toURI().toURL());
            }
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
        for (File jar : jars) {
            PluginDescriptionFile description = new PluginDescriptionFile("jar:" + jar.toURI() + "!/plugin.yml");
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main", null)).newInstance();
            plugin.initialize(description, jar);
            plugins.put(description.getName(), plugin);
        }
        for (JavaPlugin plugin : plugins.values()) {
            plugin.onEnable();
        }
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : plugins.values()) {
            plugin.onDisable();
        }
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Collection<JavaPlugin> getPlugins() {
        return plugins.values();
    }

    /**
     * The plugin argument is ignored; Bukkit throws if that plug-in is not enabled.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    // Calls each @EventHandler method whose parameter takes the event.
    public void callEvent(Object event) throws Exception {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }
}
